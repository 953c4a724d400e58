package com.privodex.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.principal.R;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

/**
 * Receives outgoing-call broadcasts. The shared Common state is reset on every broadcast, whatever
 * its action.
 */
public class LigacaoBroadCast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // reinicializa variaveis
        Common.Desligou = false;
        Common.NumeroSalvarBanco = "";

        //Obtem a operadora
        String operadora = Common.OperadoraCerta;
        // The operator is taken and cleared, so it serves this one call only. If it is empty,
        // CallMonitorTask looks it up.
        Common.OperadoraCerta = "";

        // Verifica se a ligacao eh nova
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            Common.LAST_STATUS_CALL = "OUTGOING";

            //Valida o numero e da o start na rotina
            String numero = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (!TextUtils.isEmpty(numero)) {

                //Obtem o ultimo numero, se tiver uma sequencia de numeros TURBO
                if (numero.contains(",")) {
                    // Keeps only the part after the last comma, e.g. "123,456,789" gives "789".
                    numero = numero.substring(numero.lastIndexOf(',') + 1);
                }

                //Salva o historico de ligacoes
                SalvarNoAparelho.storeLastNumberCalled(numero);

                //Obtem o numero da ligacao (retira todos os formatos social, fixo, celular e turbo
                String numeroValido = Common.getOnlyNumber(numero, true, false, SalvarNoAparelho.getPrefixosSME(), null);
                // An empty result means the number was not accepted. The raw digits may still be
                // saved as offline history.
                if (!TextUtils.isEmpty(numeroValido)) {
                    //Configura o monitoramento de ligacao realizada
                    CallMonitorTask.start(context, numeroValido, operadora, CallMonitorTask.TYPE_OUTGOING);

                } else {
                    //Valida o numero coletado do sistema
                    numero = numero.replaceAll("[^\\d]", "");
                    // Only numbers with more than 7 digits are saved. The invalid-number toast is
                    // shown either way.
                    if (numero.length() > 7) {
                        //Grava as informacoes da ligacao Ligacao OFFLINE
                        Historico historico = new Historico();
                        historico.setNumero(numero);
                        historico.setOperadora("");
                        historico.setData(Common.getDataAtual(true));
                        historico.setTipoHistorico(Historico.TIPO_HISTORICO_LIGACAO);
                        historico.setTipoLigacao(Historico.TIPO_LIGACAO_FEITA); // OFFLINE

                        //Salva no banco
                        HistoricoDao mDao = new HistoricoDao().open();
                        mDao.insert(historico);
                        mDao.close();
                    }

                    //Impede a conexao em caso de numero invalido
                    Toast.makeText(context, R.string.ligacaobroadcast_numero_invalido, Toast.LENGTH_LONG).show();
                }
            }
        } // Fim isNew
    }
}
