/*
 * Reads the activation code and refuses an empty one locally with a toast; otherwise it sends the
 * code through WebServiceTask, with WebServiceTelein as the service and this activity as the
 * result listener. The reply comes back in onFinish, which re-enables the button and shows any
 * server text. Only when arg1 is 1 does it store IPBX as switched on and close the screen.
 */
package com.privodex.principal;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.com.telein.androidframework.dao.WebService;
import br.com.telein.androidframework.dao.WebServiceTask;

import com.privodex.Ws.WebServiceTelein;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

/**
 * IPBX activation: sends the activation code (WebServiceTelein stores the user id, secret and
 * IPBX id) and, on success, switches IPBX on.
 */
public class CadIPBXActivity extends AppCompatActivity implements WebServiceTask.ResultListener
{
    private EditText edtCodigoAtivacao;
    private Button btnAtivarIPBX;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cad_ipbx);

        edtCodigoAtivacao = findViewById(R.id.edtCodigoAtivacao);
        btnAtivarIPBX = findViewById(R.id.btnAtivarIPBX);
        btnAtivarIPBX.setOnClickListener(v -> ativar());
    }

    private void ativar()
    {
        // Trimmed, so a code of only spaces counts as empty and no request is made.
        String codigo = edtCodigoAtivacao.getText().toString().trim();
        if (TextUtils.isEmpty(codigo))
        {
            Toast.makeText(this, R.string.cad_ipbx_codigo_vazio, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until the reply, so only one request runs at a time.
        btnAtivarIPBX.setEnabled(false);
        Bundle extras = new Bundle();
        extras.putString(WebServiceTelein.EXTRA_CODE, codigo);
        WebServiceTask.start(getApplicationContext(), Common.ACTION_ATIVAR_IPBX, WebServiceTelein.getInstance(), this, extras);
    }

    @Override
    public void onFinish(@NonNull Message msg)
    {
        // Re-enabled on every reply, success or not, so a refused code can be corrected and sent
        // again.
        btnAtivarIPBX.setEnabled(true);
        String mensagem = WebService.getMessage(msg);
        if (!TextUtils.isEmpty(mensagem))
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();

        // Any other arg1 leaves the screen open and the IPBX flag unchanged.
        if (msg.arg1 == 1)
        {
            SalvarNoAparelho.storeAtivarIPBX(true);
            finish();
        }
    }
}
