/*
 * Exercises the IPBX flow on the main screen under Robolectric, against the request-recording test
 * server from AppTestBase. Activation stores the account and reveals the IPBX call button. A call
 * posts to originate.php and then blocks further calls for twelve seconds before the rating panel
 * appears, and the rating dialog posts to avaliacaoadd.php. telaComIPBX prepares an activated
 * screen, ligarIPBX drives one call and waits for it, and passar moves the main looper's fake
 * clock so the timed lock runs without real waiting. The server's request lists keep growing
 * across calls, so tests index them by a count taken beforehand.
 */
package com.privodex.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.privodex.tools.SalvarNoAparelho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class IpbxTest extends AppTestBase {

    /**
     * Builds a fresh PrincipalActivity only after the activation screen has finished, so the new
     * screen's setup already sees the stored IPBX account.
     */
    private PrincipalActivity telaComIPBX() throws InterruptedException {
        firstRunDone();
        assertTrue(ativarIPBX("482913").isFinishing());
        return Robolectric.buildActivity(PrincipalActivity.class).setup().get();
    }

    private AlertDialog ligarIPBX(PrincipalActivity tela, String numero) throws InterruptedException {
        // Takes the request count and the current dialog before clicking, so the wait below ends
        // only on this call's request and on a dialog newer than any left from an earlier call.
        int antes = server.received("originate.php").size();
        Dialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) tela.findViewById(R.id.edtNumeroDigitado)).setText(numero);
        tela.findViewById(R.id.ligar_ipbx_button).performClick();
        // The toast is read right after the click, before the request has been answered.
        assertEquals("Realizando a requisição para a chamada...", ShadowToast.getTextOfLatestToast());
        // Both conditions are needed because the request can reach the server before the result
        // dialog is shown.
        waitFor(() -> server.received("originate.php").size() > antes
                && ShadowAlertDialog.getLatestAlertDialog() != anterior);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs every main-looper task due within the given seconds; passar(5) followed by passar(7)
     * covers the whole 12 s lock.
     */
    private static void passar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    // The activation code from the menu's screen stores the account and shows the IPBX button.
    @Test
    public void activationFromMenuStoresAccountAndShowsIpbxButton() throws Exception {
        firstRunDone();
        // The controller is kept so the same activity can later be paused, stopped and restarted
        // around the activation screen.
        ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class).setup();
        PrincipalActivity tela = controller.get();
        assertEquals(View.GONE, tela.findViewById(R.id.ligar_ipbx_button).getVisibility());

        shadowOf(tela).clickMenuItem(R.id.action_cad_ipbx);
        assertEquals(CadIPBXActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping imitate leaving the main screen while the activation activity is in
        // front.
        controller.pause().stop();
        assertTrue(ativarIPBX("482913").isFinishing());
        assertEquals("IPBX ativado com sucesso", ShadowToast.getTextOfLatestToast());

        assertEquals("7001", SalvarNoAparelho.getUserIPBXId());
        assertEquals("310", SalvarNoAparelho.getIPBXId());
        assertTrue(SalvarNoAparelho.isAtivarIPBX());
        // The whole preferences map is dumped as text, and the secret must not appear in it, yet
        // the getter below still returns the secret.
        String guardado = SalvarNoAparelho.getSharedPreferences().getAll().toString();
        assertFalse(guardado, guardado.contains("s3nh4-7001"));
        assertEquals("s3nh4-7001", SalvarNoAparelho.getUserIPBXSecret());
        // Takes the newest userinfo.php request, whose codigo field carries the secret.
        Map<String, String> info = server.received("userinfo.php").get(server.received("userinfo.php").size() - 1);
        assertEquals("s3nh4-7001", info.get("codigo"));

        // Restarting and resuming makes the screen read the settings again, which is when the
        // button becomes visible.
        controller.restart().resume();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.ligar_ipbx_button).getVisibility());
    }

    // The IPBX call goes to originate.php, shows the result, locks for 12 s, then offers the rating.
    @Test
    public void ipbxCallLocksTwelveSecondsThenOffersRating() throws Exception {
        PrincipalActivity tela = telaComIPBX();
        int antes = server.received("originate.php").size();
        AlertDialog resultado = ligarIPBX(tela, "11998765432");

        // Index antes selects the first originate.php request sent by this test.
        Map<String, String> pedido = server.received("originate.php").get(antes);
        assertEquals("7001", pedido.get("id"));
        assertEquals("s3nh4-7001", pedido.get("secret"));
        assertEquals("11998765432", pedido.get("numerob"));
        assertEquals("Ligação para 11998765432 solicitada. Aguarde o retorno.", shadowOf(resultado).getMessage().toString());

        // At 5 s the lock is still on: the toast gives the remaining 12 − 5 = 7 seconds padded to
        // two digits, "07", and the rating panel stays hidden.
        passar(5);
        tela.findViewById(R.id.ligar_ipbx_button).performClick();
        assertEquals("Estamos atualizando o status da sua última ligação, por favor aguarde 07 segundos",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tela.findViewById(R.id.avaliar_linearlayout).getVisibility());

        // 5 + 7 = 12 s ends the lock, so the rating panel appears and a second call goes through,
        // giving two requests.
        passar(7);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.avaliar_linearlayout).getVisibility());
        ligarIPBX(tela, "11998765432");
        assertEquals(antes + 2, server.received("originate.php").size());
    }

    // The rating panel opens the rating dialog; its answer goes to avaliacaoadd.php and the panel hides.
    @Test
    public void ratingSentThenPanelHides() throws Exception {
        PrincipalActivity tela = telaComIPBX();
        ligarIPBX(tela, "11998765432");
        // The full 12 s must pass before the rating panel is shown.
        passar(12);
        View painel = tela.findViewById(R.id.avaliar_linearlayout);
        assertEquals(View.VISIBLE, painel.getVisibility());

        painel.performClick();
        // Idling lets the fragment transaction finish, so the dialog fragment can be found by its
        // tag.
        idle();
        DialogFragment fragment = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        assertNotNull(fragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((CheckBox) dialog.findViewById(R.id.chkRetornoRecebido)).setChecked(true);
        ((RatingBar) dialog.findViewById(R.id.ratingAvaliacao)).setRating(4);
        ((EditText) dialog.findViewById(R.id.edtObservacaoAvaliacao)).setText("Retorno rápido");
        int antes = server.received("avaliacaoadd.php").size();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The panel hides only after the rating request has been answered, hence the wait.
        waitFor(() -> painel.getVisibility() == View.GONE);
        Map<String, String> avaliacao = server.received("avaliacaoadd.php").get(antes);
        // The checked box is sent as "1" and the rating as a float string, 4 becoming "4.0"; ipbx
        // and usuario carry the ids stored by activation.
        assertEquals("1", avaliacao.get("retorno_recebido"));
        assertEquals("4.0", avaliacao.get("nota"));
        assertEquals("Retorno rápido", avaliacao.get("comentario"));
        assertEquals("310", avaliacao.get("ipbx"));
        assertEquals("7001", avaliacao.get("usuario"));
        assertEquals("Obrigado pela sua avaliação!", ShadowToast.getTextOfLatestToast());
    }
}
