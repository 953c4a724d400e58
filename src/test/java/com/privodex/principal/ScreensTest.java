/*
 * Drives the settings, main, about, charts and messages screens under Robolectric and checks what
 * they leave in SalvarNoAparelho, in the DAOs and in the started intents. Most tests begin with
 * settings(), then click rows by title through tap() and answer dialogs through pick() and
 * press(). Every dialog helper acts on ShadowAlertDialog's latest AlertDialog, so each step must
 * come after the one that opened its dialog. Each click is followed by idle() or waitFor(),
 * inherited from the base classes, so that queued main-thread and background work finishes before
 * the asserts.
 */
package com.privodex.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.telein.androidframework.dao.WebServiceTask;

import com.privodex.Ws.WebServiceTelein;
import com.privodex.dao.HistoricoDao;
import com.privodex.dao.MensagemDao;
import com.privodex.models.ConfigList;
import com.privodex.models.Mensagem;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreensTest extends TelaTestBase {

    private ConfigActivity settings() {
        firstRunDone();
        // The call DDD is stored before the activity is built, so the screen creates its rows with
        // a call DDD already set.
        new SalvarNoAparelho(app).inserirDDDLigacaoAparelho("11");
        return Robolectric.buildActivity(ConfigActivity.class, new Intent(app, ConfigActivity.class)).setup().get();
    }

    /**
     * Scans the settings list for the row whose ConfigList title equals titulo exactly and clicks
     * it, returning true. It returns false when no row matches, and the tests use that to prove a
     * row is hidden.
     */
    private static boolean tap(ConfigActivity a, String titulo) {
        ListView lv = a.findViewById(R.id.lsvConfiguracao);
        for (int i = 0; i < lv.getCount(); i++) {
            if (titulo.equals(((ConfigList) lv.getItemAtPosition(i)).getTitulo())) {
                // getView with a null convertView builds a fresh row, so the list's item listener
                // receives position i and id i.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Every dialog helper reads the most recently shown AlertDialog, so a step that opens no new
     * dialog keeps acting on the previous one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int botao) {
        dialog().getButton(botao).performClick();
        idle();
    }

    /**
     * Returns the index of the first item whose label starts with prefixo, so with several matches
     * the earliest wins. When nothing matches, it throws an AssertionError carrying the prefix,
     * which fails the test.
     */
    private static int item(String prefixo) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(prefixo))
                return i;
        throw new AssertionError(prefixo);
    }

    /**
     * Clicks each prefixed item in the given order and idles once at the end. On a multi-choice
     * list each click toggles, so picking an already checked item unchecks it.
     */
    private static void pick(String... prefixos) {
        for (String p : prefixos)
            shadowOf(dialog()).clickOnItem(item(p));
        idle();
    }

    @Test // 13: the check rows store their option; audio off hides the audio carriers row, on opens its picker
    public void settingsCheckRows() {
        ConfigActivity a = settings();
        // The starting values of both flags depend on defaults, so they are read first and the
        // asserts compare against their inverses.
        boolean porLocalizacao = SalvarNoAparelho.isCallDDDByLocation(), local = SalvarNoAparelho.isLocalCallFormat();
        tap(a, "Desabilitar código de operadora");
        tap(a, "CSP e DDD Ligação Local");
        tap(a, "DDD de Ligação por Localização");
        tap(a, "Gravação Chamada IPBX (BETA)");
        assertTrue(new SalvarNoAparelho(app).desabilitarCSP());
        assertEquals(!local, SalvarNoAparelho.isLocalCallFormat());
        assertEquals(!porLocalizacao, SalvarNoAparelho.isCallDDDByLocation());
        // diasAtras(0, "") gives today's "yyyy-MM-dd " with a trailing space, so only the date
        // part of the stored stamp is compared.
        assertTrue(SalvarNoAparelho.getRecorgingEnableDate().startsWith(diasAtras(0, "")));
        // A second tap turns recording off, which must clear the stored date to null.
        tap(a, "Gravação Chamada IPBX (BETA)");
        assertNull(SalvarNoAparelho.getRecorgingEnableDate());

        tap(a, "Desabilitar Audio");
        assertTrue(SalvarNoAparelho.isAudioDisabled());
        // While audio is disabled, the audio carriers row is absent, so tap finds nothing.
        assertFalse(tap(a, "Operadoras para informar via áudio"));
        tap(a, "Desabilitar Audio");
        assertFalse(SalvarNoAparelho.isAudioDisabled());
        // Turning audio back on must open the carrier picker at once, so the latest dialog is
        // checked by its title.
        assertEquals("Operadoras que deseja receber mensagem de audio.", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().isShowing());
    }

    @Test // 13: DDD pickers for the contacts and the calls; the contacts DDD found by location through ddd.php
    @Config(shadows = CampinasGeocoder.class)
    public void settingsDddRows() throws Exception {
        ConfigActivity a = settings();
        tap(a, "DDD padrão dos números de sua agenda");
        pick("21");
        // Picking 21 must reach both the saved setting and the static Common.DDDUsuario.
        assertEquals("21", new SalvarNoAparelho(app).verificaDDD());
        assertEquals("21", Common.DDDUsuario);

        tap(a, "DDD de ligação");
        pick("31");
        assertEquals("31", new SalvarNoAparelho(app).getDDDLigacao());
        assertEquals("31", Common.DDDLigacao);
        // Choosing a call DDD also stamps the time, which must carry today's date.
        assertTrue(new SalvarNoAparelho(app).getHoraDDD().startsWith(diasAtras(0, "")));

        // A fresh last known GPS fix gives the location path of the contacts DDD row a position to
        // use.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-22.9);
        l.setLongitude(-47.06);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        tap(a, "DDD padrão dos números de sua agenda");
        // The positive button of the contacts DDD dialog starts the lookup by location.
        press(AlertDialog.BUTTON_POSITIVE);
        // The lookup is asynchronous, so the test waits until the dialog message shows the DDD
        // returned for the position sent to ddd.php.
        waitFor(() -> "DDD encontrado: 19".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertEquals("Campinas", ultimo("ddd.php").get("municipio"));
        // Confirming the found DDD stores 19 as the contacts DDD.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("19", new SalvarNoAparelho(app).verificaDDD());
    }

    @Test // 13: CSP choice (at most 3, carriers join the audio list), audio carriers and toast positions
    public void settingsCarrierRows() {
        ConfigActivity a = settings();
        tap(a, "Seleciona as operadoras nesse aparelho");
        // Four CSPs exceed the limit of three, so the positive button only shows a toast and the
        // stored value stays empty.
        pick("15", "21", "25", "41");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Você pode selecionar até no máximo 3 CSPS", ShadowToast.getTextOfLatestToast());
        assertEquals("", new SalvarNoAparelho(app).getCSPAparelho());
        // Clicking 41 again unchecks it and leaves three CSPs. The saved value joins their "code -
        // name" labels with commas, and the carrier names alone join the audio list.
        pick("41");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("15 - Vivo,21 - Claro,25 - GVT", new SalvarNoAparelho(app).getCSPAparelho());
        assertEquals("Vivo,Claro,GVT", SalvarNoAparelho.getOperadorasAudio());

        tap(a, "Operadoras para informar via áudio");
        // Each pick toggles: the first prefix unchecks a carrier already chosen and the second
        // adds a new one, so two old carriers plus the new one remain.
        pick("Vivo", "Oi");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Claro,GVT,Oi", SalvarNoAparelho.getOperadorasAudio());

        // These two rows take their titles from string resources, and each chosen label is stored
        // as text.
        tap(a, app.getString(R.string.toast_ligacao_recebida_titulo));
        pick("Topo");
        tap(a, app.getString(R.string.toast_ligacao_realizada_titulo));
        pick("Inferior");
        assertEquals("Topo", SalvarNoAparelho.getPosicaoToastLigacaoRecebida());
        assertEquals("Inferior", SalvarNoAparelho.getPosicaoToastLigacaoRealizada());
    }

    @Test // 13: "Desabilitar código de operadora" leaves the chosen CSP out of the number typed and dialled; off puts it back
    public void settingsDisableCsp() throws Exception {
        ConfigActivity a = settings();
        tap(a, "Seleciona as operadoras nesse aparelho");
        // With these CSPs and call DDD 41, numbers with DDD 11 become long distance, so their dial
        // strings carry a prefix and the DDD.
        pick("15", "31", "41");
        press(AlertDialog.BUTTON_POSITIVE);
        tap(a, "DDD de ligação");
        pick("41");
        // Flags the history for refresh and runs the contacts update before any main screen is
        // built.
        SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
        new SalvarNoAparelho(app).inserirAtualizarAgenda();
        // Each round first toggles the disable-CSP row. The first case therefore runs with it on
        // and expects a bare 0, and the second runs with it off and expects the CSP 015.
        for (String[] caso : new String[][]{{"11991234567", "0(11)99123-4567"}, {"11998765432", "015(11)99876-5432"}}) {
            tap(a, "Desabilitar código de operadora");
            // A new main activity each round reads the setting as it stands after the toggle.
            PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
            EditText campo = p.findViewById(R.id.edtNumeroDigitado);
            campo.setText(caso[0]);
            // Advances the main looper by 2 seconds so the delayed formatting of the typed digits
            // can run, then waits for the formatted text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            waitFor(() -> caso[1].equals(campo.getText().toString()));
            p.findViewById(R.id.btnLigacao).performClick();
            waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
            // The dial intent's URI, minus its scheme, must equal the text shown in the field.
            assertEquals(caso[1], shadowOf(p).getNextStartedActivity().getData().getSchemeSpecificPart());
        }
    }

    @Test // 13: call-through rows (number, wait, mode) appear when enabled; clear history empties it
    public void settingsCallthruAndHistoryRows() {
        ConfigActivity a = settings();
        // The call-through rows stay hidden until call-through is enabled.
        assertFalse(tap(a, "Modo do Callthru"));
        tap(a, "Ativar Callthru");
        assertTrue(SalvarNoAparelho.isEnableCallthru());
        // Enabling opens a dialog whose view is the number field. Seven digits are rejected with a
        // toast, and the stored number stays empty.
        EditText numero = (EditText) shadowOf(dialog()).getView();
        numero.setText("1234567");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Número Inválido", ShadowToast.getTextOfLatestToast());
        assertEquals("", SalvarNoAparelho.getCallthruDialNumber());
        // The number row exists now, and a ten-digit number is accepted.
        tap(a, "Callthru Número");
        ((EditText) shadowOf(dialog()).getView()).setText("1140041234");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1140041234", SalvarNoAparelho.getCallthruDialNumber());
        tap(a, "Tempo de Espera");
        pick("Pequeno");
        tap(a, "Modo do Callthru");
        pick("DTMF");
        // The "Pequeno" wait option is stored as 1.
        assertEquals(1, SalvarNoAparelho.getCallthruWaitTime());
        assertEquals("DTMF", SalvarNoAparelho.getCallthruMode());

        // One history row gives the clear action something to remove.
        historico("11998765432", diasAtras(0, "10:00:00"), 1, 2, "");
        tap(a, "Limpar Histórico");
        // The confirmation is a plain Dialog with its own layout, so it is reached through
        // ShadowDialog and its accept button.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnAceitar).performClick();
        HistoricoDao dao = new HistoricoDao().open();
        assertTrue(dao.findAll().isEmpty());
        dao.close();
    }

    @Test // 15: the main screen's menu opens About, which shows the version
    public void aboutFromMenu() {
        firstRunDone();
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // The SUPORTE menu item starts SobreActivity, and the captured intent is reused to build
        // that screen.
        shadowOf(p).clickMenuItem(R.id.SUPORTE);
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(SobreActivity.class.getName(), i.getComponent().getClassName());
        SobreActivity s = Robolectric.buildActivity(SobreActivity.class, i).setup().get();
        assertEquals("Versão 2.6.2", ((TextView) s.findViewById(R.id.txtSobreVersao)).getText().toString());
    }

    @Test // 21: day and week tabs list the call groups and chart them; the menu filters by call kind
    public void chartsTabsAndFilters() throws Exception {
        firstRunDone();
        SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
        // Five rows, dated today, 3 days back and 10 days back. The tabs count groups rather than
        // rows, so the day tab expects 1 and the week tab 2.
        historico("11998765432", diasAtras(0, "00:00:01"), 1, 2, "101-Vivo-Movel");
        historico("11998765432", diasAtras(0, "00:00:02"), 1, 1, "101-Vivo-Movel");
        historico("2122334455", diasAtras(3, "09:00:00"), 1, 3, "203-Oi-Fixo");
        historico("4133445566", diasAtras(10, "09:00:00"), 1, 2, "204-GVT-Fixo");
        historico("1133334444", diasAtras(0, "00:00:03"), 2, 0, "201-Telefônica-Fixo");
        GraficoActivity g = Robolectric.buildActivity(GraficoActivity.class).setup().get();
        // The fragments load asynchronously, so the test polls the record-count labels, which come
        // in fragment manager order with the day tab first.
        waitFor(() -> counts(charts(g)).equals(Arrays.asList("1 registro", "2 registros")));
        List<View> dia = charts(g);
        assertEquals(1, ((ListView) dia.get(0).findViewById(R.id.lsvGrafico)).getCount());
        assertEquals(1, ((FrameLayout) dia.get(0).findViewById(R.id.linearChart)).getChildCount());

        // The missed-calls filter leaves the day tab empty, and its chart frame then has no child
        // view.
        shadowOf(g).clickMenuItem(R.id.PERDIDAS_LIGACOES);
        waitFor(() -> counts(charts(g)).equals(Arrays.asList("0 registros", "2 registros")));
        assertEquals(0, ((FrameLayout) charts(g).get(0).findViewById(R.id.linearChart)).getChildCount());
        shadowOf(g).clickMenuItem(R.id.ENTRADA_LIGACOES);
        waitFor(() -> counts(charts(g)).equals(Arrays.asList("1 registro", "2 registros")));
        ((ViewPager) g.findViewById(R.id.container)).setCurrentItem(1);
        shadowOf(g).clickMenuItem(R.id.SAIDA_LIGACOES);
        waitFor(() -> counts(charts(g)).equals(Arrays.asList("1 registro", "1 registro")));
        shadowOf(g).clickMenuItem(R.id.ENTRADA_SAIDA_LIGACOES);
        waitFor(() -> counts(charts(g)).equals(Arrays.asList("1 registro", "2 registros")));
    }

    /**
     * Collects the root views of the GraficoFragment instances that have one, skipping every other
     * fragment.
     */
    private static List<View> charts(GraficoActivity g) {
        List<View> views = new ArrayList<>();
        for (Fragment f : g.getSupportFragmentManager().getFragments())
            if (f instanceof GraficoFragment && f.getView() != null)
                views.add(f.getView());
        return views;
    }

    /**
     * Reads each chart view's record-count label, keeping the order of the views passed in.
     */
    private static List<String> counts(List<View> views) {
        List<String> r = new ArrayList<>();
        for (View v : views)
            r.add(((TextView) v.findViewById(R.id.txvQtdRegistrosText)).getText().toString());
        return r;
    }

    @Test // 22: server messages from the sync's notification, newest first; opening one marks it read
    public void messagesListAndRead() throws Exception {
        firstRunDone();
        boolean[] done = {false};
        // Runs the message sync and waits for its callback. The one-element array lets the lambda
        // set the flag.
        WebServiceTask.start(app, Common.ACTION_SYNC_MESSAGES, WebServiceTelein.getInstance(), m -> done[0] = true, null);
        waitFor(() -> done[0]);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Builds the messages screen from the intent saved in the first notification's
        // PendingIntent, as a tap on the notification would.
        Intent i = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MensagensActivity m = Robolectric.buildActivity(MensagensActivity.class, i).setup().get();
        ListView lv = m.findViewById(R.id.lstMensagens);
        assertEquals(2, lv.getCount());
        TextView titulo = lv.getAdapter().getView(0, null, lv).findViewById(R.id.titulo_textview);
        assertEquals("Novidade", titulo.getText().toString());
        // An unread message shows its title in black.
        assertEquals(app.getColor(R.color.preto), titulo.getCurrentTextColor());

        // Opening the first row shows its body in a dialog and marks message 2 as viewed in the
        // database, which also shows that the newest message is listed first.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals("Agora você pode ligar pelo seu PABX.", shadowOf(dialog()).getMessage().toString());
        MensagemDao dao = new MensagemDao().open();
        Mensagem lida = dao.findById(2L);
        dao.close();
        assertTrue(lida.isVisualizado());
        // After a fresh render, the read message's title turns light grey.
        titulo = lv.getAdapter().getView(0, null, lv).findViewById(R.id.titulo_textview);
        assertEquals(app.getColor(R.color.cinza_claro), titulo.getCurrentTextColor());
    }
}
