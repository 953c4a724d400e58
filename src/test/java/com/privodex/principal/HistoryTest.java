/*
 * Tests the call-history screens: HistoryActivity's ViewPager tabs, where history type 1 rows
 * appear in tab 0, type 2 in tab 1 and IPBX rows in tab 2; DetailedHistoryActivity for one number
 * and type; and the first import of the system call log. Rows are seeded through historico with
 * times from diasAtras and read back through HistoricoDao. The app loads on background threads, so
 * each check first polls with waitFor on the record count text or the detail adapter.
 * Confirmations are answered by pressing buttons on the latest AlertDialog.
 */
package com.privodex.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.tools.Common;
import com.privodex.tools.HistoricoAdapter;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

public class HistoryTest extends TelaTestBase {

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<id>:<position>", so the tab is found
     * by its tag's suffix; the idle lets the pager attach the page first, and an unmatched
     * position fails with that position.
     */
    private static View tab(HistoryActivity h, int position) {
        ((ViewPager) h.findViewById(R.id.container)).setCurrentItem(position);
        idle();
        for (Fragment f : h.getSupportFragmentManager().getFragments())
            if (f.getTag().endsWith(":" + position))
                return f.getView();
        throw new AssertionError(position);
    }

    /**
     * The count text, e.g. "2 registros", or "1 registro" for one group.
     */
    private static String registros(View tab) {
        return ((TextView) tab.findViewById(R.id.txvQtdRegistrosText)).getText().toString();
    }

    /**
     * Opens and closes a DAO for each query; tipo is the history type the rows were seeded with.
     */
    private static List<Historico> linhas(String numero, int tipo) {
        HistoricoDao dao = new HistoricoDao().open();
        List<Historico> r = dao.findHistory(numero, tipo);
        dao.close();
        return r;
    }

    /**
     * Idles after the click so work the dialog's handler posts to the main looper runs before the
     * next check.
     */
    private static void press(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        idle();
    }

    @Test // 18: call groups of the last 7 days with the total duration of all their calls, all history from the menu, tap opens the detail, long-press deletes; lookups go to the dialer
    public void historyGroups() throws Exception {
        firstRunDone();
        SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
        historico("11998765432", diasAtras(1, "10:00:00"), 1, 2, "101-Vivo-Movel");
        historico("11998765432", diasAtras(0, "00:00:01"), 1, 1, "101-Vivo-Movel");
        for (int dia = 2; dia <= 5; dia++)
            historico("11998765432", diasAtras(dia, "08:00:00"), 1, 3, "101-Vivo-Movel");
        historico("2122334455", diasAtras(3, "09:00:00"), 1, 3, "203-Oi-Fixo");
        // Ten days old, this group is outside the last 7 days and only appears once all history is
        // shown.
        historico("4133445566", diasAtras(10, "09:00:00"), 1, 2, "204-GVT-Fixo");
        historico("1133334444", diasAtras(0, "00:00:02"), 2, 0, "201-Telefônica-Fixo");
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View ligacoes = tab(h, 0);
        // Two groups in the last 7 days: the Vivo number and the Oi number; the type 2 row belongs
        // to the other tab.
        waitFor(() -> "2 registros".equals(registros(ligacoes)));
        ListView lv = ligacoes.findViewById(R.id.lsvHistorico);
        View linha = lv.getAdapter().getView(0, null, lv);
        assertEquals("(11)99876-5432", ((TextView) linha.findViewById(R.id.txvHistoricoNumeroLigacoes)).getText().toString());
        assertEquals("101-Vivo-Movel", linha.findViewById(R.id.imgvOperadoraLigacoes).getContentDescription());
        assertEquals("3:00 min", ((TextView) linha.findViewById(R.id.duracao_textview)).getText().toString());
        lv.performItemClick(linha, 0, 0);
        Intent detalhe = shadowOf(h).getNextStartedActivity();
        assertEquals(DetailedHistoryActivity.class.getName(), detalhe.getComponent().getClassName());
        assertEquals("11998765432", detalhe.getStringExtra(DetailedHistoryActivity.EXTRA_NUMBER));
        assertEquals(1, detalhe.getIntExtra(DetailedHistoryActivity.EXTRA_HIS_TYPE, 0));

        shadowOf(h).clickMenuItem(R.id.ic_action_all_history);
        waitFor(() -> "3 registros".equals(registros(ligacoes)));

        // A fake menu item has no real context menu, so this subclass supplies the
        // AdapterContextMenuInfo for row 0 that the activity reads.
        RoboMenuItem excluir = new RoboMenuItem(R.id.action_excluir) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(linha, 0, 0);
            }
        };
        // Activity routes FEATURE_CONTEXT_MENU selections to onContextItemSelected, as a
        // long-press menu would.
        h.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, excluir);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "2 registros".equals(registros(ligacoes)));
        // Deleting the group removes every type 1 row of the number, including those older than 7
        // days, leaving the Oi and GVT groups.
        assertTrue(linhas("11998765432", 1).isEmpty());

        View consultas = tab(h, 1);
        waitFor(() -> "1 registro".equals(registros(consultas)));
        ListView lc = consultas.findViewById(R.id.lsvHistorico);
        // A lookup row opens PrincipalActivity with the number rather than the detail screen.
        lc.performItemClick(lc.getAdapter().getView(0, null, lc), 0, 0);
        Intent discar = shadowOf(h).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), discar.getComponent().getClassName());
        assertEquals("1133334444", discar.getStringExtra(PrincipalActivity.EXTRA_NUMBER));
    }

    @Test // 18: the IPBX tab syncs historicos.php; numbers without a carrier get one through agenda.php
    public void ipbxHistorySync() throws Exception {
        firstRunDone();
        ipbxAtivo();
        SalvarNoAparelho.storeRecordingEnableDate("2024-01-01 00:00:00");
        SalvarNoAparelho.storeLastSyncIPBXHistoryFromServer("2024-01-01 00:00:00");
        SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View ipbx = tab(h, 2);
        // Any count of at least three ends the wait as soon as the synced rows are shown.
        waitFor(() -> ((ListView) ipbx.findViewById(R.id.lsvHistorico)).getCount() >= 3);
        assertEquals("7001", ultimo("historicos.php").get("usuario"));
        List<Historico> vivo = linhas("11998765432", 3);
        // Checks the last of the number's IPBX rows, the one written from the historicos.php
        // reply, with its time, carrier and server recording.
        Historico h1 = vivo.get(vivo.size() - 1);
        assertEquals("2024-05-10 09:15:00", h1.getData());
        assertEquals("101-Vivo-Movel", h1.getOperadora());
        assertEquals("rec-0001@SIP/7001", h1.getGravacao());
        assertEquals("203-Oi-Fixo", linhas("2122334455", 3).get(0).getOperadora());
        // 11987654321 came from the sync without a carrier and was then sent to agenda.php.
        assertTrue(ultimo("agenda.php").get("numeros").contains("11987654321"));
    }

    /**
     * Type 3 matches the rows the recording tests seed, so the detail lists those rows.
     */
    private DetailedHistoryActivity detalhe() {
        Intent i = new Intent(app, DetailedHistoryActivity.class).putExtra(DetailedHistoryActivity.EXTRA_NUMBER, "11998765432")
                .putExtra(DetailedHistoryActivity.EXTRA_HIS_TYPE, 3);
        return Robolectric.buildActivity(DetailedHistoryActivity.class, i).setup().get();
    }

    /**
     * The list wraps its adapter in a HeaderViewListAdapter because it has a header; null until
     * the activity sets the adapter, which waitFor checks before getCount.
     */
    private static HistoricoAdapter adapter(DetailedHistoryActivity d) {
        ListView lv = d.findViewById(R.id.lsv_history);
        return lv.getAdapter() == null ? null : (HistoricoAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private static View linha(DetailedHistoryActivity d, int i) {
        return adapter(d).getView(i, null, d.findViewById(R.id.lsv_history));
    }

    /**
     * Creates an empty file at the path the app derives for this number, type 3 and time;
     * createNewFile returns false, failing the assertion, if the file exists.
     */
    private File gravacao(String data) throws Exception {
        File f = new File(Common.getRecordingFolder(true), Common.getRecordingFileName("11998765432", 3, data));
        assertTrue(f.createNewFile());
        return f;
    }

    @Test // 19: a recording on the phone plays and is shared; one on the server downloads through gravacoes.php
    public void detailedHistoryRecordings() throws Exception {
        firstRunDone();
        ipbxAtivo();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        historico("11998765432", diasAtras(2, "09:15:00"), 3, 2, "101-Vivo-Movel");
        // The oldest row gets a server recording id; "rec-0001@SIP/7001" is sent as uuid rec-0001
        // and interface SIP/7001 in gravacoes.php.
        HistoricoDao dao = new HistoricoDao().open();
        Historico servidor = dao.findAll().get(0);
        servidor.setGravacao("rec-0001@SIP/7001");
        dao.save(servidor);
        dao.close();
        historico("11998765432", diasAtras(0, "00:00:01"), 3, 1, "101-Vivo-Movel");
        File local = gravacao(diasAtras(0, "00:00:01"));
        // Robolectric's media player needs media info for a data source before it can prepare it;
        // here 500 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        DetailedHistoryActivity d = detalhe();
        waitFor(() -> adapter(d) != null && adapter(d).getCount() == 2);

        // Row 0 is the newest call, whose recording file exists on the phone; row 1 has only the
        // server recording, so its share button is disabled.
        linha(d, 0).findViewById(R.id.btn_play_recording).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.rll_player).getVisibility());
        linha(d, 0).findViewById(R.id.btn_share_recording).performClick();
        Intent envio = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("audio/wav", envio.getType());
        assertEquals("file://" + local.getAbsolutePath(), envio.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertFalse(linha(d, 1).findViewById(R.id.btn_share_recording).isEnabled());

        // Only the server recording is missing locally, so one DownloadManager request is made.
        shadowOf(d).clickMenuItem(R.id.ic_action_download_all);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals("rec-0001", ultimo("gravacoes.php").get("uuids[1]"));
        assertEquals("SIP/7001", ultimo("gravacoes.php").get("interfaces[1]"));

        // with every recording on the phone, "download all" asks nothing and the null result reaches no listener
        gravacao(diasAtras(2, "09:15:00"));
        shadowOf(d).clickMenuItem(R.id.ic_action_download_all);
        // No state changes to wait for, so the test sleeps and idles before checking that no new
        // gravacoes.php request was made.
        Thread.sleep(1000);
        idle();
        assertEquals("Baixando a gravação...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.received("gravacoes.php").size());
        assertFalse(d.isFinishing());
    }

    @Test // 19: delete only a recording (row stays), delete a row, delete the group; call back
    public void detailedHistoryDeletes() throws Exception {
        firstRunDone();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        historico("11998765432", diasAtras(1, "10:00:00"), 3, 2, "101-Vivo-Movel");
        historico("11998765432", diasAtras(0, "00:00:01"), 3, 1, "101-Vivo-Movel");
        File local = gravacao(diasAtras(0, "00:00:01"));
        DetailedHistoryActivity d = detalhe();
        waitFor(() -> adapter(d) != null && adapter(d).getCount() == 2);

        // The neutral button deletes only the recording file; both rows of the number stay.
        linha(d, 0).findViewById(R.id.btn_delete).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> !local.exists());
        assertEquals(2, linhas("11998765432", 3).size());
        // The positive button deletes the row itself, here yesterday's, leaving today's row.
        linha(d, 1).findViewById(R.id.btn_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> adapter(d).getCount() == 1);
        List<Historico> restam = linhas("11998765432", 3);
        assertEquals(1, restam.size());
        assertEquals(diasAtras(0, "00:00:01"), restam.get(0).getData());

        // Deleting the whole history removes every row of the number and type and finishes the
        // activity.
        shadowOf(d).clickMenuItem(R.id.ic_action_delete_history);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(d::isFinishing);
        assertTrue(linhas("11998765432", 3).isEmpty());

        // A new detail screen for the now-empty number still offers the call button, which opens
        // PrincipalActivity and finishes this screen.
        DetailedHistoryActivity outra = detalhe();
        outra.findViewById(R.id.imv_call).performClick();
        Intent discar = shadowOf(outra).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), discar.getComponent().getClassName());
        assertEquals("11998765432", discar.getStringExtra(PrincipalActivity.EXTRA_NUMBER));
        assertTrue(outra.isFinishing());
    }

    @Test // 20: first entry imports the last 7 days of the call log with carriers from historico.php
    public void callLogImport() throws Exception {
        firstRunDone();
        // dia is 24 hours in milliseconds, used to place calls 1, 2 and 8 days back.
        long agora = System.currentTimeMillis(), dia = 86400000L;
        PhoneProvider.install().call("11998765432", CallLog.Calls.OUTGOING_TYPE, agora - 2 * dia, 60)
                .call("+55 21 2233-4455", CallLog.Calls.INCOMING_TYPE, agora - dia, 30)
                .call("1133334444", CallLog.Calls.REJECTED_TYPE, agora - dia, 0)
                .call("*123#", CallLog.Calls.OUTGOING_TYPE, agora - dia, 5)
                .call("11987654321", CallLog.Calls.OUTGOING_TYPE, agora - 8 * dia, 60);
        // Makes the app the default dialer before HistoryActivity starts its first import.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(SalvarNoAparelho::isHistoricoAtualizado);
        assertEquals(HistoryActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        // The formatted "+55 21 2233-4455" is sent as 2122334455; the *123# code and the call 8
        // days back are not sent.
        assertEquals("11998765432,2122334455,1133334444", ultimo("historico.php").get("numeros"));
        Historico saida = linhas("11998765432", 1).get(0);
        assertEquals("101-Vivo-Movel", saida.getOperadora());
        // The outgoing call is stored with call type 2 and the rejected call with 3.
        assertEquals(2, saida.getTipoLigacao().intValue());
        assertEquals("203-Oi-Fixo", linhas("2122334455", 1).get(0).getOperadora());
        assertEquals(3, linhas("1133334444", 1).get(0).getTipoLigacao().intValue());
        assertTrue(linhas("11987654321", 1).isEmpty());
        HistoricoDao dao = new HistoricoDao().open();
        // Three imported rows of type 1: the outgoing, incoming and rejected calls.
        assertEquals(3, dao.findHistory(1).size());
        dao.close();
    }
}
