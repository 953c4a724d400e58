/*
 * Robolectric tests of the background side: the outgoing-call and phone-state receivers, the
 * daily, history-update and contacts-update workers, and the push messaging service. Each test
 * drives a component with a built intent, a one-off work request or a push bundle. It then polls
 * the history and message tables, the fake server's recorded requests, toasts, notifications and
 * media players until the expected state appears. A Geocoder shadow and a recent GPS fix place the
 * device in Rio de Janeiro, and media players are captured by a create listener so the announced
 * clips can be matched back to raw resources by offset. freshProcess clears the static call fields
 * of Common before every test, since statics carry over between tests.
 */
package com.privodex.listeners;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.privodex.SQLite.TeleinBD;
import com.privodex.dao.HistoricoDao;
import com.privodex.dao.MensagemDao;
import com.privodex.models.Historico;
import com.privodex.models.Mensagem;
import com.privodex.principal.AppTestBase;
import com.privodex.principal.MensagensActivity;
import com.privodex.principal.R;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every Geocoder in these tests is replaced by GeocoderRio, so any reverse lookup answers with the
 * same place.
 */
@Config(shadows = BackgroundTest.GeocoderRio.class)
public class BackgroundTest extends AppTestBase {

    @Before
    public void freshProcess() {
        // These statics keep their values across tests in one JVM; clearing them stops a carrier
        // or DDD from one test leaking into the next.
        Common.LAST_STATUS_CALL = "";
        Common.OperadoraCerta = "";
        Common.DDDLigacao = "";
        firstRunDone();
    }

    /** An outgoing call shows the carrier banner, plays the announcement and stores a history row; a radio (SME) number keeps its 8 digits, so it is looked up and announced as the radio carrier. */
    @Test
    public void outgoingCall() throws Exception {
        // Columns: dialed text, stored number, expected carrier code, banner name, type clip,
        // carrier clip. The second case is dialed with a space and a dash, yet 1178012345 is
        // expected stored with 10 digits and no digit added.
        String[][] casos = {{"1133334444", "1133334444", "201-Telefônica-Fixo", "Telefônica", "fixo", "telefonica"},
                {"11 7801-2345", "1178012345", "105-Nextel-Radio", "Nextel", "radio", "nextel"}};
        for (String[] c : casos) {
            // Toasts and players are reset for each case, so the second case cannot pass on the
            // first case's banner or clips.
            ShadowToast.reset();
            List<ShadowMediaPlayer> players = audio();
            new LigacaoBroadCast().onReceive(app, outgoing(c[0]));
            waitFor(() -> calls(c[1]).size() == 1);
            assertEquals(c[2], calls(c[1]).get(0).getOperadora());
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Operadora: " + c[3], bannerText());
            // Five 200 ms steps give the main looper 1 s, enough for the four 100 ms clips set up
            // by audio() to play one after another.
            for (int i = 0; i < 5; i++)
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(Arrays.asList("discador_telein_informa", "chamada_para", c[4], c[5]), played(players));
        }
    }

    /** A rejected number is kept offline only above 7 digits, always with "Número inválido"; a turbo sequence dials its last number; a carrier the dialer already found is not looked up again; a mobile carrier is announced once, with no type clip; a carrier name without a code still gets its banner and row. */
    @Test
    public void outgoingCallRules() throws Exception {
        LigacaoBroadCast receiver = new LigacaoBroadCast();
        // 0800 123 4567 becomes 08001234567, 11 digits, so it is stored with tipoLigacao 2 even
        // though the toast calls it invalid.
        receiver.onReceive(app, outgoing("0800 123 4567"));
        assertEquals(2, (int) calls("08001234567").get(0).getTipoLigacao());
        assertEquals("Número inválido", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // 190 has 3 digits, so it gets the same toast but no row.
        receiver.onReceive(app, outgoing("190"));
        assertEquals("Número inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(calls("190").isEmpty());

        // Counting consulta.php requests before the call lets the test show that a preset carrier
        // sends no lookup.
        int lookups = server.received("consulta.php").size();
        List<ShadowMediaPlayer> players = audio();
        // OperadoraCerta stands for a carrier the dialer already found; the receiver uses it and
        // clears it to empty.
        Common.OperadoraCerta = "102-TIM-Movel";
        // A comma-separated sequence: only the number after the last comma is stored and
        // remembered as the last number called.
        receiver.onReceive(app, outgoing("9090,11987654321"));
        waitFor(() -> calls("11987654321").size() == 1);
        assertEquals("102-TIM-Movel", calls("11987654321").get(0).getOperadora());
        assertEquals("", Common.OperadoraCerta);
        assertEquals(lookups, server.received("consulta.php").size());
        assertEquals("11987654321", SalvarNoAparelho.getLastNumberCalled());
        for (int i = 0; i < 5; i++)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        // For this mobile carrier no type clip plays between the call-to clip and the carrier
        // clip.
        assertEquals(Arrays.asList("discador_telein_informa", "chamada_para", "tim"), played(players));

        ShadowToast.reset();
        // A carrier given as a bare name without a code prefix; it is stored and shown unchanged.
        Common.OperadoraCerta = "Claro";
        receiver.onReceive(app, outgoing("21987654321"));
        waitFor(() -> calls("21987654321").size() == 1 && ShadowToast.getLatestToast() != null);
        assertEquals("Claro", calls("21987654321").get(0).getOperadora());
        assertEquals("Operadora: Claro", bannerText());
    }

    /** An incoming call shows its banner (no audio) and history row; on idle the calling DDD comes from the location and the row takes the call log's type and duration. */
    @Test
    public void phoneState() throws Exception {
        // audio() is installed before the call so any player the incoming call created would be
        // captured; the list staying empty shows nothing was announced.
        List<ShadowMediaPlayer> players = audio();
        atRio();
        // The call log answers with one row, type 1 and 75 seconds, which the idle handling copies
        // into the history row.
        RoboCursor callLog = new RoboCursor();
        callLog.setColumnNames(Arrays.asList(CallLog.Calls.TYPE, CallLog.Calls.DURATION));
        callLog.setResults(new Object[][]{{1, 75}});
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, callLog);
        MonitorarLigacaoBroadCast receiver = new MonitorarLigacaoBroadCast();

        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "11987654321"));
        waitFor(() -> calls("11987654321").size() == 1 && ShadowToast.getLatestToast() != null);
        assertEquals("Operadora: TIM", bannerText());
        assertTrue(players.isEmpty());
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // the receiver's CancelarTask runs at once, so that it can't cancel the DDD request that follows it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        // The executor is restored right after the idle broadcast, so later tasks run the usual
        // paused way.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // 21 is the area code of the Rio location and geocoder shadow; it is stored in shared
        // preferences under DDD_ligacao.
        waitFor(() -> "21".equals(SalvarNoAparelho.getSharedPreferences().getString("DDD_ligacao", "")));
        // Advances the main looper 1.5 s so work posted with a delay after idle can run before the
        // row is polled.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> calls("11987654321").get(0).getTipoLigacao() == Historico.TIPO_LIGACAO_RECEBIDA);
        assertEquals(75, (int) calls("11987654321").get(0).getDuracao());
    }

    /** A ringing without the number is skipped, a repeated ringing is handled once, a rejected number is kept above 7 digits only, an outgoing call's idle (after off-hook) ends the call, a new call after idle is handled again. */
    @Test
    public void phoneStateRules() {
        MonitorarLigacaoBroadCast receiver = new MonitorarLigacaoBroadCast();
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, null));
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0800 123 4567"));
        // A second identical ringing with no idle between is ignored, leaving one row.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0800 123 4567"));
        assertEquals(1, calls("08001234567").size());
        assertEquals(Historico.TIPO_LIGACAO_RECEBIDA, (int) calls("08001234567").get(0).getTipoLigacao());
        // Idle ends the first call, so 190 is taken as a new call; with 3 digits it stores no row.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "190"));
        assertTrue(calls("190").isEmpty());
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        // Off-hook then idle is the sequence that sets Common.Desligou, checked right after.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertTrue(Common.Desligou);
        // After idle the same number ringing again is a new call and adds a second row.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0800 123 4567"));
        assertEquals(2, calls("08001234567").size());
    }

    /** The daily work syncs messages (notification to MensagensActivity), sends the daily counts, stores the SME prefixes, counts ads and reschedules itself. */
    @Test
    public void dailyOperations() throws Exception {
        // One day of counts is pending. After the run it is sent as estatisticas and the store is
        // reset to an empty JSON object.
        SalvarNoAparelho.storeEstatisticaDiscagem("{\"2024-05-01\":3}");
        // An interval of 5 is expected to drop to 4 after one run.
        SalvarNoAparelho.storeContactsUpdateInterval(5);
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(DailyOperationsWorker.class));
        // Messages 1 and 2 come from the fake server's reply to the message sync.
        assertEquals(Arrays.asList(1L, 2L), messageIds());
        assertMessagesNotification("2 novas mensagens");
        assertEquals("{\"2024-05-01\":3}", last("notifydailycall.php").get("estatisticas"));
        assertEquals("{}", SalvarNoAparelho.getEstatisticaDiscagem());
        // The prefix set is exactly what the server sent, stored as a set of strings.
        assertEquals(new HashSet<>(Arrays.asList("117801", "117802", "217701")), SalvarNoAparelho.getPrefixosSME());
        assertEquals(1, SalvarNoAparelho.getAdsCount());
        assertEquals(4, SalvarNoAparelho.getContactsUpdateInterval());
        // The worker re-enqueues itself as the unique work DailyOperation.
        assertTrue(enqueued("DailyOperation"));
    }

    /** Nothing pending sends no daily count; offline no request goes out, yet ads count, interval floor 1 and rescheduling still happen. */
    @Test
    public void dailyOperationsRules() throws Exception {
        // At 1 the interval is already at its floor and stays there after the run.
        SalvarNoAparelho.storeContactsUpdateInterval(1);
        // No counts were stored in this test, so no new notifydailycall.php request should appear.
        int daily = server.received("notifydailycall.php").size();
        runWorker(DailyOperationsWorker.class);
        assertEquals(daily, server.received("notifydailycall.php").size());
        assertEquals(1, SalvarNoAparelho.getContactsUpdateInterval());

        // A null active network makes the device look offline to the worker.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // 0 is raised back to the floor of 1 by the offline run.
        SalvarNoAparelho.storeContactsUpdateInterval(0);
        // The first run left DailyOperation enqueued; cancelling it means the final enqueued check
        // can only pass if this offline run rescheduled again.
        WorkManager.getInstance(app).cancelUniqueWork("DailyOperation").getResult().get();
        int syncs = server.received("mensagens.php").size();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(DailyOperationsWorker.class));
        assertEquals(syncs, server.received("mensagens.php").size());
        assertEquals(1, SalvarNoAparelho.getContactsUpdateInterval());
        // The ad count rose from 1 to 2 across the two runs, so it counts offline too.
        assertEquals(2, SalvarNoAparelho.getAdsCount());
        assertTrue(enqueued("DailyOperation"));
    }

    /** The history update worker fills the carriers of the last 7 days' calls (historico.php under 60 s, historico99.php for longer ones) and reschedules itself. */
    @Test
    public void historyUpdate() throws Exception {
        // Two calls today, 30 s and 90 s, and a 90 s call dated far outside the 7 day window.
        insertCall("11987654321", 30, Common.getDataAtual(true));
        insertCall("1133334444", 90, Common.getDataAtual(true));
        insertCall("2122334455", 90, "2000-01-01 10:00:00");
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(HistoryUpdateWorker.class));
        waitFor(() -> "102-TIM-Movel".equals(calls("11987654321").get(0).getOperadora()));
        waitFor(() -> "201-Telefônica-Fixo".equals(calls("1133334444").get(0).getOperadora()));
        // Each endpoint received only the number of its duration class; the old call was never
        // sent and keeps its empty carrier.
        assertEquals("11987654321", last("historico.php").get("numeros"));
        assertEquals("1133334444", last("historico99.php").get("numeros"));
        assertEquals("", calls("2122334455").get(0).getOperadora());
        assertTrue(enqueued("HistoryUpdate"));
    }

    /** The contacts update worker imports the phone's contacts with their carriers (agenda.php) and schedules the next run in 30 days. */
    @Test
    public void contactsUpdate() throws Exception {
        // Two phone contacts with formatted numbers; the worker is expected to send them as digit
        // strings joined by a comma in cursor order.
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        contacts.setResults(new Object[][]{{"Ana", "(11) 99876-5432"}, {"Bia", "(21) 2233-4455"}});
        shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(ContactsUpdateWorker.class));
        // The interval becomes 30 at the end of the run, so it is polled as the sign the import
        // finished.
        waitFor(() -> SalvarNoAparelho.getContactsUpdateInterval() == 30);
        assertEquals("11998765432,2122334455", last("agenda.php").get("numeros"));
        // Each imported number is stored with the carrier code from the agenda.php reply.
        assertEquals("101-Vivo-Movel", new TeleinBD(app).consultarNumeroAgenda("11998765432").getOperadora());
        assertEquals("203-Oi-Fixo", new TeleinBD(app).consultarNumeroAgenda("2122334455").getOperadora());
        assertTrue(enqueued("ContactsUpdate"));
    }

    /** A sync push confirms its id (confirmarmsg.php), stores the active messages and posts a notification that opens MensagensActivity. */
    @Test
    public void pushSyncMessages() throws Exception {
        // id_confirmacao is expected back as cod in the confirmarmsg.php request.
        push("action", "send-to-sync-messages", "id_confirmacao", "4711");
        // All four conditions are polled together because the sync, the notification and the
        // confirmation may finish in any order.
        waitFor(() -> messageIds().size() == 2 && notifications().size() == 1
                && !server.received("confirmarmsg.php").isEmpty() && "4711".equals(last("confirmarmsg.php").get("cod")));
        assertMessagesNotification("2 novas mensagens");
    }

    /** A new token registers the device with its city (dispositivosadd.php) and marks it registered. */
    @Test
    public void pushNewToken() throws Exception {
        // The city comes from the geocoder shadow, sent as the sub-admin area followed by the
        // abbreviated state after a dash.
        atRio();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-bg-1");
        waitFor(() -> !SalvarNoAparelho.isDispositivoNaoCadastrado());
        Map<String, String> sent = last("dispositivosadd.php");
        assertEquals("tok-bg-1", sent.get("token"));
        assertEquals("Rio de Janeiro-RJ", sent.get("localidade"));
        assertEquals("70", sent.get("versao_codigo"));
    }

    /** An unknown action does nothing, delete-message keeps only the server's active messages, delete-all-messages clears them; each info message gets its own notification. */
    @Test
    public void pushRules() throws Exception {
        // Three local messages, ids 1 to 3, so each push action's effect shows in the remaining
        // ids.
        MensagemDao dao = new MensagemDao().open();
        for (long id = 1; id <= 3; id++) {
            Mensagem m = new Mensagem();
            m.setId(id);
            m.setTitulo("t" + id);
            m.setData("2024-01-01 00:00:00");
            dao.insert(m);
        }
        dao.close();
        push("action", "no-such-action");
        assertEquals(Arrays.asList(1L, 2L, 3L), messageIds());
        // delete-message keeps only what the server lists as active, 1 and 2, so 3 is removed;
        // this runs in the background, hence the poll.
        push("action", "delete-message");
        waitFor(() -> messageIds().equals(Arrays.asList(1L, 2L)));
        // delete-all-messages clears the table at once, as the check without polling shows.
        push("action", "delete-all-messages");
        assertTrue(messageIds().isEmpty());

        push("action", "info-message", "titulo", "Aviso", "msg", "Primeiro");
        push("action", "info-message", "titulo", "Aviso", "msg", "Segundo");
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications())
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Compared as sets so the order is not checked; two entries show the second push did not
        // replace the first notification.
        assertEquals(new HashSet<>(Arrays.asList("Aviso:Primeiro", "Aviso:Segundo")), new HashSet<>(texts));
    }

    // ---------------------------------------------------------------- helpers

    @Implements(Geocoder.class)
    public static class GeocoderRio {
        /**
         * Any coordinates resolve to one pt-BR address whose sub-admin and admin areas are both
         * Rio de Janeiro; latitude, longitude and max are ignored.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(new Locale("pt", "BR"));
            address.setSubAdminArea("Rio de Janeiro");
            address.setAdminArea("Rio de Janeiro");
            return Arrays.asList(address);
        }
    }

    /**
     * Sets a GPS last-known fix near Rio stamped with the current time.
     */
    private void atRio() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-22.9);
        location.setLongitude(-43.2);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Builds the broadcast for a placed call carrying the dialed text exactly as given,
     * unformatted.
     */
    private static Intent outgoing(String numero) {
        return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, numero);
    }

    /**
     * Leaves the number extra out when numero is null, matching a state change that carries no
     * number.
     */
    private static Intent phoneState(String estado, String numero) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, estado);
        return numero == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, numero);
    }

    /**
     * Reads the call-type history rows of one number through a short-lived DAO, so every poll sees
     * the latest writes.
     */
    private static List<Historico> calls(String numero) {
        HistoricoDao dao = new HistoricoDao().open();
        List<Historico> calls = dao.findHistory(numero, Historico.TIPO_HISTORICO_LIGACAO);
        dao.close();
        return calls;
    }

    /**
     * Stores a placed call with an empty carrier, for the history worker to fill.
     */
    private static void insertCall(String numero, int duracao, String data) {
        Historico historico = new Historico();
        historico.setNumero(numero);
        historico.setOperadora("");
        historico.setData(data);
        historico.setDuracao(duracao);
        historico.setTipoHistorico(Historico.TIPO_HISTORICO_LIGACAO);
        historico.setTipoLigacao(Historico.TIPO_LIGACAO_FEITA);
        HistoricoDao dao = new HistoricoDao().open();
        dao.insert(historico);
        dao.close();
    }

    /**
     * Sorts the ids in natural order, since sort(null) uses Comparable, so assertions do not
     * depend on the table's return order.
     */
    private static List<Long> messageIds() {
        MensagemDao dao = new MensagemDao().open();
        List<Long> ids = new ArrayList<>();
        for (Mensagem m : dao.findAll())
            ids.add(m.getId());
        dao.close();
        ids.sort(null);
        return ids;
    }

    /**
     * Parameters of the latest request to an endpoint; with no request recorded, get(-1) throws
     * IndexOutOfBoundsException, so callers wait for one first.
     */
    private static Map<String, String> last(String endpoint) {
        List<Map<String, String>> received = server.received(endpoint);
        return received.get(received.size() - 1);
    }

    /**
     * The banner toast uses its own layout, so the text is read from the message view instead of
     * the toast's plain text.
     */
    private static String bannerText() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.txv_message)).getText().toString();
    }

    /** Media players created from now on; every clip lasts 100 ms and is known by its offset in the package. */
    private static List<ShadowMediaPlayer> audio() {
        // Copy-on-write so the create listener can add players while played() iterates without a
        // concurrent-modification error.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Turns each file-descriptor source into a string keyed by its offset, so played() can
        // match a player to the raw clip with the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip@" + offset);
        // Every source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The clips the players were given, by name, in order. */
    private List<String> played(List<ShadowMediaPlayer> players) {
        List<String> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // For each player every raw clip is opened and its data source compared; the outer
            // loop follows creation order, so clips are listed in the order their players were
            // made.
            for (String clip : new String[]{"discador_telein_informa", "chamada_para", "radio", "fixo", "oi", "vivo",
                    "tim", "claro", "nextel", "embratel", "telefonica", "gvt", "ctbc"}) {
                AssetFileDescriptor afd = app.getResources().openRawResourceFd(
                        app.getResources().getIdentifier(clip, "raw", app.getPackageName()));
                if (player.getDataSource().equals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())))
                    played.add(clip);
            }
        }
        return played;
    }

    /**
     * Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException; each
     * push builds and creates a new service instance.
     */
    private void push(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2)
            bundle.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Checks only the first notification: its title, its body and that its content intent targets
     * MensagensActivity.
     */
    private void assertMessagesNotification(String body) {
        Notification n = notifications().get(0);
        assertEquals("Novas mensagens", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(MensagensActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Enqueues a one-off request and polls until WorkManager reports a finished state, SUCCEEDED,
     * FAILED or CANCELLED; the worker's own rescheduling is separate unique work checked by
     * enqueued.
     */
    private WorkInfo.State runWorker(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager.getInstance(app).enqueue(request);
        waitFor(() -> state(request) != null && state(request).isFinished());
        return state(request);
    }

    /**
     * Null while WorkManager has no info for the id yet. Checked exceptions from the future are
     * rethrown unchecked so this can be called inside waitFor lambdas.
     */
    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            return info == null ? null : info.getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when any work under the unique name is waiting to run; running or finished entries do
     * not count.
     */
    private boolean enqueued(String name) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
            if (info.getState() == WorkInfo.State.ENQUEUED)
                return true;
        return false;
    }
}
