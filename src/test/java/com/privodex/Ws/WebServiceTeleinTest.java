/*
 * Drives the app against the server object inherited from AppTestBase and checks the request rules
 * of WebServiceTelein through real screens and direct WebServiceTask runs. Each test first calls
 * firstRunDone. Tests that count requests take a per-endpoint baseline before acting and assert on
 * the difference, so requests made earlier do not disturb the checks. Toasts, alert dialogs,
 * stored flags and the carriers saved through HistoricoDao are read back to confirm what each
 * reply did.
 */
package com.privodex.Ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;

import br.com.telein.androidframework.dao.WebService;
import br.com.telein.androidframework.dao.WebServiceTask;
import br.com.telein.androidframework.util.DateUtil;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.principal.AppTestBase;
import com.privodex.principal.CadIPBXActivity;
import com.privodex.principal.PrincipalActivity;
import com.privodex.principal.R;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class WebServiceTeleinTest extends AppTestBase {

    /**
     * One hour in milliseconds, stored as the clock offset so that signed requests draw the
     * clock-skew reply.
     */
    private static final long UMA_HORA = 3_600_000L;

    private static int pedidos(String endpoint) {
        return server.received(endpoint).size();
    }

    private Message executar(int action, Bundle extras) throws InterruptedException {
        // A one-element array lets the lambda store the reply. Message.obtain(msg) copies it so
        // the test keeps its fields after the callback returns, and waitFor blocks until it is
        // set.
        Message[] resposta = new Message[1];
        WebServiceTask.start(app, action, WebServiceTelein.getInstance(), msg -> resposta[0] = Message.obtain(msg), extras);
        waitFor(() -> resposta[0] != null);
        return resposta[0];
    }

    private static void historico(HistoricoDao dao, String numero, int duracao) {
        Historico h = new Historico();
        h.setNumero(numero);
        // Stamped with the current time and saved as an outgoing call, the kind of row the action
        // 19 lookup fills with a carrier.
        h.setData(DateUtil.getTimestampAsString(true));
        h.setDuracao(duracao);
        h.setTipoHistorico(Historico.TIPO_HISTORICO_LIGACAO);
        h.setTipoLigacao(Historico.TIPO_LIGACAO_FEITA);
        dao.insert(h);
    }

    private static Map<String, String> operadoras() {
        HistoricoDao dao = new HistoricoDao().open();
        Map<String, String> r = new HashMap<>();
        // A number saved twice keeps the carrier of whichever of its rows findAll returns last.
        for (Historico h : dao.findAll()) r.put(h.getNumero(), h.getOperadora());
        dao.close();
        return r;
    }

    // Rule: activation refuses an empty code before any request and shows the server's refusal, leaving IPBX off.
    @Test
    public void activationRefusalsLeaveIpbxOff() throws Exception {
        firstRunDone();
        int antes = pedidos("ativar.php");
        ativarIPBX("");
        assertEquals("Informe o código de ativação", ShadowToast.getTextOfLatestToast());
        // An unchanged count shows the empty code never reached ativar.php.
        assertEquals(antes, pedidos("ativar.php"));

        CadIPBXActivity cad = ativarIPBX("000000");
        assertEquals("Dados inválidos", ShadowToast.getTextOfLatestToast());
        // After the refusal the activity stays open and nothing of the IPBX is stored: the flag is
        // off and the IPBX user id is still empty.
        assertFalse(cad.isFinishing());
        assertFalse(SalvarNoAparelho.isAtivarIPBX());
        assertEquals("", SalvarNoAparelho.getUserIPBXId());
    }

    // Rule: a refused IPBX call (100101) shows its message and frees the lock at once; an 8-digit mobile gets the ninth digit.
    @Test
    public void refusedIpbxCallFreesLockAndMobileGetsNinthDigit() throws Exception {
        firstRunDone();
        ativarIPBX("482913");
        PrincipalActivity tela = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        EditText campo = tela.findViewById(R.id.edtNumeroDigitado);
        int antes = pedidos("originate.php");
        campo.setText("*#");
        tela.findViewById(R.id.ligar_ipbx_button).performClick();
        waitFor(() -> pedidos("originate.php") > antes && ShadowAlertDialog.getLatestAlertDialog() != null);
        // "*#" is sent to originate.php and refused, and the alert shows the erro_discagem text
        // from resources.
        assertEquals(app.getString(R.string.erro_discagem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        campo.setText("2187654321");
        tela.findViewById(R.id.ligar_ipbx_button).performClick();
        assertEquals("Realizando a requisição para a chamada...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> pedidos("originate.php") == antes + 2);
        // The second request sits at index antes + 1. The 10-digit "2187654321" goes out as
        // "21987654321", with 9 placed after the first two digits.
        assertEquals("21987654321", server.received("originate.php").get(antes + 1).get("numerob"));
    }

    // Rule: a 93 (clock skew) on activation and on rating re-reads timestamp.php, stores the offset and retries once.
    @Test
    public void clockSkewRereadsServerTimeAndRetries() throws Exception {
        firstRunDone();
        SalvarNoAparelho.storeTimestampDiff(UMA_HORA);
        int ativacoes = pedidos("ativar.php");
        int horas = pedidos("timestamp.php");
        assertTrue(ativarIPBX("482913").isFinishing());
        // Two activation requests are made: the first gets 93, and the retry after reading
        // timestamp.php succeeds. The stored offset then ends within 120000 ms, two minutes, of
        // zero.
        assertEquals(ativacoes + 2, pedidos("ativar.php"));
        assertTrue(pedidos("timestamp.php") > horas);
        assertTrue(Math.abs(SalvarNoAparelho.getTimestampDiff()) < 120_000);

        SalvarNoAparelho.storeTimestampDiff(UMA_HORA);
        int avaliacoes = pedidos("avaliacaoadd.php");
        Bundle extras = new Bundle();
        extras.putFloat(WebServiceTelein.EXTRA_RATE, 5f);
        extras.putString(WebServiceTelein.EXTRA_NOTE, "ok");
        Message msg = executar(8, extras);
        assertEquals(1, msg.arg1);
        assertEquals("Obrigado pela sua avaliação!", WebService.getMessage(msg));
        // Rating is action 8 and follows the same rule: one refused request and one retried
        // request to avaliacaoadd.php.
        assertEquals(avaliacoes + 2, pedidos("avaliacaoadd.php"));
    }

    // Rule: history lookups (action 19) keep each known carrier, drop 99, 999 and unknown codes, and sign with the stored offset.
    @Test
    public void historyRepliesKeepKnownCarriersSignedWithStoredOffset() throws Exception {
        firstRunDone();
        HistoricoDao dao = new HistoricoDao().open();
        historico(dao, "11998765432", 30);
        historico(dao, "11987654321", 120);
        historico(dao, "3133334444", 30);
        historico(dao, "12345", 30);
        dao.close();
        // An arg1 of 1 means the lookup as a whole succeeded, even though two of the four numbers
        // get no carrier.
        assertEquals(1, executar(19, null).arg1);
        Map<String, String> operadoras = operadoras();
        assertEquals("101-Vivo-Movel", operadoras.get("11998765432"));
        assertEquals("102-TIM-Movel", operadoras.get("11987654321"));
        assertNull(operadoras.get("3133334444"));
        assertNull(operadoras.get("12345"));

        SalvarNoAparelho.storeTimestampDiff(UMA_HORA);
        dao = new HistoricoDao().open();
        historico(dao, "2122334455", 30);
        dao.close();
        executar(19, null);
        // With the hour offset stored, the lookup leaves the new number without a carrier, since
        // action 19 signs with the stored offset and makes no retry.
        assertNull(operadoras().get("2122334455"));

        // Activation goes through the 93 retry, which stores a corrected offset, so the next
        // lookup gets the carrier.
        ativarIPBX("482913");
        executar(19, null);
        assertEquals("203-Oi-Fixo", operadoras().get("2122334455"));
    }
}
