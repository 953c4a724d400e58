/*
 * Drives PrincipalActivity through its main uses under Robolectric, checking screen state, started
 * intents, stored settings and requests recorded by the test server. Covered uses are the
 * first-launch setup, number lookup, keypad, direct and call-through dialing, saving, SMS, menu,
 * ads, startup imports and permission handling. Static Common fields and the per-endpoint request
 * counts are reset before each test, and sent() returns only requests made after that point.
 * ready() seeds stored settings for tests that want a plain start, while the startup tests seed
 * their own state instead. Helpers press the soft keyboard by key label and advance the main
 * looper's fake clock to cross the lookup delay.
 */
package com.privodex.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import br.com.telein.androidframework.util.AndroidUtil;

import com.privodex.SQLite.TeleinBD;
import com.privodex.dao.AdvertisementDao;
import com.privodex.dao.HistoricoDao;
import com.privodex.models.Agenda;
import com.privodex.models.Historico;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrincipalActivityTest extends AppTestBase {

    /**
     * The activity under test, replaced by each call to start().
     */
    private PrincipalActivity a;
    private final Map<String, Integer> antes = new HashMap<>();

    /**
     * Common fields are static and outlive a single test, so they are cleared here, and each
     * listed endpoint's current request count is recorded.
     */
    @Before
    public void clearStatics() {
        Common.DDDLigacao = "";
        Common.ISCONSULTANDO = false;
        for (String e : new String[]{"consulta.php", "callthru.php", "propagandas.php", "enviaremail.php", "ddd.php", "historico.php", "agenda.php"})
            antes.put(e, server.received(e).size());
    }

    /**
     * Each call builds a new view from the recorded count to the current end, so it includes every
     * request received up to that moment.
     */
    private List<Map<String, String>> sent(String endpoint) {
        List<Map<String, String>> all = server.received(endpoint);
        // Only the endpoints listed in clearStatics have a count; any other endpoint would unbox a
        // null.
        return all.subList(antes.get(endpoint), all.size());
    }

    /**
     * Stores DDD 11 with the current time and marks history and contacts as already updated, so
     * the startup work has nothing pending.
     */
    private void ready() {
        firstRunDone();
        SalvarNoAparelho s = new SalvarNoAparelho(app);
        s.inserirDDDLigacaoAparelho("11");
        // A current timestamp keeps the DDD fresh, unlike the 65-minute-old one in
        // startUpWorkByLocationAndCallLog.
        s.inserirHoraDDD(Common.getDataAtual(true));
        SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
        s.inserirAtualizarAgenda();
    }

    /**
     * setup() runs create, start and resume, and idle() then runs tasks those steps posted.
     */
    private PrincipalActivity start(Intent intent) {
        a = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Focus goes to the number field first so key presses land in it.
     */
    private void keys(String... labels) throws Exception {
        a.findViewById(R.id.edtNumeroDigitado).requestFocus();
        KeyboardView kv = a.findViewById(R.id.keyboardview);
        // The keyboard listener getter is not public, so it is reached by reflection.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) m.invoke(kv);
        // For each label, every key with that label fires with its first code; a label with no key
        // is skipped silently.
        for (String label : labels) {
            for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
                if (label.equals(String.valueOf(k.label)))
                    listener.onKey(k.codes[0], k.codes);
            }
        }
    }

    private void type(String digits) throws Exception {
        // split("") yields single characters, so "119" becomes "1", "1", "9".
        keys(digits.split(""));
    }

    /**
     * Idles first so pending activity starts are recorded, and returns null when nothing was
     * started.
     */
    private Intent next() {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test // first launch goes through the setup, which finds DDD and CSP and on Continuar stores them
    public void firstLaunchSetup() throws Exception {
        // The setup must later store DDD 21, the area code in this line number after the country
        // code.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+5521987654321");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("TIM").buildSubscriptionInfo());
        start(new Intent());
        // The first launch must redirect to ConfigActivity with EXTRA_INIT and finish itself.
        Intent setup = next();
        assertTrue(setup.getBooleanExtra(ConfigActivity.EXTRA_INIT, false));
        assertTrue(a.isFinishing());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, setup).setup().get();
        // Confirming the first dialog starts a request for the default dialer role, which is
        // answered below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult papel = shadowOf(config).getNextStartedActivityForResult();
        // The app is made the default dialer before RESULT_OK is delivered, so the role check that
        // follows passes.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        shadowOf(config).receiveResult(papel.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest pedido = shadowOf(config).getLastRequestedPermission();
        assertTrue(Arrays.asList(pedido.requestedPermissions).contains(Manifest.permission.READ_CALL_LOG));
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // counts as granted.
        config.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[pedido.requestedPermissions.length]);
        waitFor(() -> "41 - Tim".equals(new SalvarNoAparelho(app).getCSPAparelho()));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Earlier starts are cleared so the next started activity read is the one launched by
        // Continuar.
        shadowOf(config).clearNextStartedActivities();
        config.findViewById(R.id.btnContinuarConfig).performClick();
        assertEquals("21", new SalvarNoAparelho(app).verificaDDD());
        // Continuar also records the app version code; the relaunch below then starts nothing, so
        // the setup is not shown again.
        assertEquals(AndroidUtil.getAppVersionCode(), SalvarNoAparelho.getLastVersionCode());
        Intent principal = shadowOf(config).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), principal.getComponent().getClassName());
        start(principal);
        assertFalse(a.isFinishing());
        assertNull(next());
    }

    @Test // typed digits are masked, then after 2 s the carrier, logo, contact and rewritten number show
    public void typedNumberShowsCarrier() throws Exception {
        ready();
        // Stores a contact with the number that will be typed, so the lookup can show its name.
        Agenda contato = new Agenda();
        contato.setTelefone("11998765432");
        contato.setNome("Ana");
        contato.setData(Common.getDataAtual(true));
        new TeleinBD(app).inserirNaAgenda(contato);
        start(new Intent());
        // Records every state of the field's text, in order.
        List<String> mostrado = new ArrayList<>();
        ((EditText) a.findViewById(R.id.edtNumeroDigitado)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { mostrado.add(s.toString()); }
        });
        type("11998765432");
        // At 1999 ms no query has been sent; one more millisecond reaches the 2 s delay and the
        // lookup runs.
        idleFor(1999);
        assertTrue(sent("consulta.php").isEmpty());
        idleFor(1);
        waitFor(() -> !text(R.id.txvRespOperadora).isEmpty());
        // The last three field states are the raw digits, the masked number and the masked number
        // prefixed with 0 once the lookup has finished.
        assertEquals(Arrays.asList("11998765432", "(11)99876-5432", "0(11)99876-5432"), mostrado.subList(mostrado.size() - 3, mostrado.size()));
        assertEquals("Vivo", text(R.id.txvRespOperadora));
        assertEquals("101-Vivo-Movel", text(R.id.txvOperadoraCompleta));
        assertEquals("Ana", text(R.id.contato_nome_textview));
        assertEquals(R.drawable.vivo_logo, shadowOf(a.findViewById(R.id.imgvLogoOperadora).getBackground()).getCreatedFromResId());
        assertEquals("11998765432", sent("consulta.php").get(0).get("numero"));
        // The lookup is also saved as a history entry of the consulta type with the carrier code.
        List<Historico> consultas = new HistoricoDao().open().findHistory(Historico.TIPO_HISTORICO_CONSULTA);
        assertEquals(1, consultas.size());
        assertEquals("11998765432", consultas.get(0).getNumero());
        assertEquals("101-Vivo-Movel", consultas.get(0).getOperadora());
    }

    @Test // the keypad redraws both keys a setting change swaps between openings (IPBX only, then with callthru)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keypadRedrawsSwappedKeys() throws Exception {
        // Only IPBX is enabled at first, so the keyboard opens with that layout.
        ready();
        SalvarNoAparelho.storeAtivarIPBX(true);
        start(new Intent());
        KeyboardView kv = a.findViewById(R.id.keyboardview);
        View campo = a.findViewById(R.id.edtNumeroDigitado);
        campo.performClick();
        idle();
        // The first draw captures the IPBX-only keyboard on a bitmap the size of the keyboard
        // view.
        Bitmap tela = Bitmap.createBitmap(kv.getWidth(), kv.getHeight(), Bitmap.Config.ARGB_8888);
        kv.draw(new Canvas(tela));
        // Enabling callthru and opening the keyboard again swaps keys; the redraw goes onto the
        // same bitmap.
        SalvarNoAparelho.storeEnableCallthru(true);
        campo.performClick();
        kv.draw(new Canvas(tela));
        Bitmap redesenho = tela.copy(Bitmap.Config.ARGB_8888, true);
        // A copy is fully redrawn after invalidating every key; matching it proves the earlier
        // draw already refreshed both swapped keys.
        kv.invalidateAllKeys();
        kv.draw(new Canvas(redesenho));
        assertTrue(redesenho.sameAs(tela));
    }

    @Test // empty field takes the last number; the call key dials it formatted; the daily count grows
    public void callDialsFormattedNumber() throws Exception {
        ready();
        SalvarNoAparelho.storeLastNumberCalled("(21)98765-4321");
        start(new Intent());
        // With the field empty, the button only fills in the last number's digits and starts
        // nothing.
        a.findViewById(R.id.btnLigacao).performClick();
        assertEquals("21987654321", text(R.id.edtNumeroDigitado));
        assertNull(next());
        keys("Ligar");
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI keeps the mask of the stored number.
        assertEquals("(21)98765-4321", call.getData().getSchemeSpecificPart());
        String hoje = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The daily statistic is JSON keyed by today's date, here with one call.
        waitFor(() -> SalvarNoAparelho.getEstatisticaDiscagem().equals("{\"" + hoje + "\":1}"));
    }

    @Test // call-through dials access number, pauses and number (Ambos, DTMF) or access number only (On-Line)
    public void callThroughModes() throws Exception {
        ready();
        SalvarNoAparelho.storeUserIPBXId("7001");
        SalvarNoAparelho.storeUserIPBXSecret("s3nh4-7001");
        SalvarNoAparelho.storeEnableCallthru(true);
        SalvarNoAparelho.storeCallthruDialNumber("4000");
        SalvarNoAparelho.storeCallthruWaitTime(2);
        start(new Intent());
        ((EditText) a.findViewById(R.id.edtNumeroDigitado)).setText("1133334444");
        // Each row is a mode, the expected dial string and the cumulative callthru.php count after
        // it. Ambos sends one request, DTMF none, On-Line one more; with wait time 2 the first two
        // modes dial two commas between the access number and the digits.
        String[][] modos = {{"Ambos", "4000,,1133334444", "1"}, {"DTMF", "4000,,1133334444", "1"}, {"On-Line", "4000", "2"}};
        for (String[] modo : modos) {
            SalvarNoAparelho.storeCallthruMode(modo[0]);
            a.findViewById(R.id.ligar_callthru_button).performClick();
            Intent call = next();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals(modo[1], call.getData().getSchemeSpecificPart());
            // The count is cumulative across modes, so equality rather than a minimum is checked.
            waitFor(() -> sent("callthru.php").size() == Integer.parseInt(modo[2]));
        }
        // Index 1 is the request sent in On-Line mode.
        Map<String, String> pedido = sent("callthru.php").get(1);
        assertEquals("1133334444", pedido.get("numero"));
        assertEquals("7001", pedido.get("id"));
    }

    @Test // saving writes the agenda row with the carrier shown and opens the contact editor
    public void saveWritesAgendaAndOpensEditor() throws Exception {
        ready();
        start(new Intent());
        type("11987654321");
        // Crossing the 2 s delay starts the lookup whose carrier the save then stores.
        idleFor(2000);
        waitFor(() -> !text(R.id.txvOperadoraCompleta).isEmpty());
        a.findViewById(R.id.btnSave).performClick();
        Intent editor = next();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
        // The contact editor gets the digits prefixed with 0, while the agenda row is keyed by the
        // bare digits.
        assertEquals("011987654321", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("102-TIM-Movel", new TeleinBD(app).consultarNumeroAgenda("11987654321").getOperadora());
    }

    @Test // SMS opens sms: with the digits
    public void smsOpensMessaging() {
        ready();
        start(new Intent());
        ((EditText) a.findViewById(R.id.edtNumeroDigitado)).setText("(11)97654-3210");
        a.findViewById(R.id.btnSms).performClick();
        Intent sms = next();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The mask is stripped, leaving only digits in the sms: URI.
        assertEquals("sms:11976543210", sms.getDataString());
    }

    @Test // menu toggles audio and opens settings, IPBX activation, about and share
    public void menuItems() {
        ready();
        start(new Intent());
        // AUDIOON sets audio as disabled and AUDIOOFF clears it; each other item is checked
        // through the next started activity.
        shadowOf(a).clickMenuItem(R.id.AUDIOON);
        assertTrue(SalvarNoAparelho.isAudioDisabled());
        shadowOf(a).clickMenuItem(R.id.AUDIOOFF);
        assertFalse(SalvarNoAparelho.isAudioDisabled());
        shadowOf(a).clickMenuItem(R.id.CONFIGURACAO);
        assertEquals(ConfigActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_cad_ipbx);
        assertEquals(CadIPBXActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.SUPORTE);
        assertEquals(SobreActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(R.string.share_msg_body), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test // ads sync; a stored contact-me ad shows; touching it sends the form to enviaremail.php
    public void adContactForm() throws Exception {
        ready();
        for (int i = 0; i < 9; i++)
            SalvarNoAparelho.increaseAdsCount(false);
        start(new Intent());
        // The first start syncs ads; a recorded sync time marks it as done.
        waitFor(() -> SalvarNoAparelho.getLastSyncAds() != null);
        assertEquals("1", sent("propagandas.php").get(0).get("ativo"));
        AdvertisementDao dao = new AdvertisementDao().open();
        // The sync stores two ads; deleting ad 2 leaves only ad 1 for the second start to show.
        assertEquals(2, dao.findAll().size());
        dao.delete(dao.findById("2"));
        dao.close();
        start(new Intent());
        WebView ad = a.findViewById(R.id.wbv_advertisement);
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        // The second start shows the stored ad without another propagandas.php request.
        assertEquals(1, sent("propagandas.php").size());
        // A single ACTION_UP at (1, 1) is enough to count as a touch on the ad.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.txv_name)).setText("Ana");
        ((EditText) form.findViewById(R.id.txv_email)).setText("ana@example.com");
        ((EditText) form.findViewById(R.id.txv_phone)).setText("11998765432");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the form opens the ad's page and posts the form to enviaremail.php.
        assertEquals("https://dialer.example/ads.php?ad=1", next().getDataString());
        waitFor(() -> sent("enviaremail.php").size() == 1);
        Map<String, String> email = sent("enviaremail.php").get(0);
        assertEquals("1", email.get("propaganda"));
        assertEquals("ana@example.com", email.get("email"));
        // String.valueOf lets the wait tolerate a null toast text before the toast appears.
        waitFor(() -> "OK".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test // first start schedules the workers, renews a 65-minute-old call DDD by location, imports the call log
    @Config(shadows = CampinasGeocoder.class)
    public void startUpWorkByLocationAndCallLog() throws Exception {
        firstRunDone();
        SalvarNoAparelho s = new SalvarNoAparelho(app);
        s.inserirDDDLigacaoAparelho("11");
        // The stored DDD time is 65 minutes old, which this test expects to trigger a renewal.
        s.inserirHoraDDD(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 65 * 60000)));
        // A fresh GPS fix near Campinas; the geocoder shadow in @Config supplies the municipality
        // sent to ddd.php.
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(-22.9);
        gps.setLongitude(-47.06);
        gps.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // One outgoing call in the call log gives the history import something to send.
        TelaTestBase.PhoneProvider.install().call("11987654321", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 30);
        start(new Intent());
        // The ddd.php answer is stored and copied into Common.DDDLigacao.
        waitFor(() -> "19".equals(new SalvarNoAparelho(app).getDDDLigacao()));
        assertEquals("Campinas", sent("ddd.php").get(0).get("municipio"));
        assertEquals("19", Common.DDDLigacao);
        waitFor(() -> SalvarNoAparelho.isHistoricoAtualizado());
        assertEquals("11987654321", sent("historico.php").get(0).get("numeros"));
        List<Historico> chamadas = new HistoricoDao().open().findHistory(Historico.TIPO_HISTORICO_LIGACAO);
        assertEquals("102-TIM-Movel", chamadas.get(0).getOperadora());
        WorkManager wm = WorkManager.getInstance(app);
        // Each of the three unique works must be enqueued exactly once.
        for (String trabalho : new String[]{"DailyOperation", "HistoryUpdate", "ContactsUpdate"})
            assertEquals(trabalho, 1, wm.getWorkInfosForUniqueWork(trabalho).get().size());
    }

    @Test // without a location the DDD comes from the manual picker; with history imported, contacts are
    public void startUpWorkManualDddAndContacts() throws Exception {
        firstRunDone();
        // No DDD is stored and history is marked done, so the screen asks for a DDD and the
        // contacts import runs.
        SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
        TelaTestBase.PhoneProvider.install().contact(1, "Bia", "(21) 2233-4455", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        start(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog pergunta = ShadowDialog.getLatestDialog();
        pergunta.findViewById(R.id.btnAceitar).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> ddds = Arrays.asList(picker.getItems());
        // Selects the first picker item whose label starts with "21", by its index.
        picker.clickOnItem(ddds.indexOf(ddds.stream().filter(d -> d.toString().startsWith("21")).findFirst().get()));
        assertEquals("21", new SalvarNoAparelho(app).getDDDLigacao());
        assertEquals("21", Common.DDDLigacao);
        waitFor(() -> SalvarNoAparelho.agendaAtualizada());
        // The contact's number is sent with spaces and punctuation removed.
        assertEquals("2122334455", sent("agenda.php").get(0).get("numeros"));
        assertEquals("203-Oi-Fixo", new TeleinBD(app).consultarNumeroAgenda("2122334455").getOperadora());
    }

    @Test // a tel: URI or the extras telefone/logo/isAtualizado fill the field
    public void openedWithNumber() throws Exception {
        ready();
        // A tel: URI fills the field masked with a 0 prefix, and the lookup follows after 2 s.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:11987654321")));
        assertEquals("0(11)98765-4321", text(R.id.edtNumeroDigitado));
        idleFor(2000);
        waitFor(() -> "102-TIM-Movel".equals(text(R.id.txvOperadoraCompleta)));
        // With EXTRA_UPDATED true, the carrier texts come straight from EXTRA_LOGO, so this launch
        // makes no consulta.php request.
        start(new Intent().putExtra(PrincipalActivity.EXTRA_NUMBER, "2122334455")
                .putExtra(PrincipalActivity.EXTRA_LOGO, "203-Oi-Fixo").putExtra(PrincipalActivity.EXTRA_UPDATED, true));
        assertEquals("0(21)2233-4455", text(R.id.edtNumeroDigitado));
        assertEquals("203-Oi-Fixo", text(R.id.txvOperadoraCompleta));
        assertEquals("Fixo", text(R.id.txvRespOperadora));
        idleFor(2000);
        // The single request is the one from the tel: launch.
        assertEquals(1, sent("consulta.php").size());
    }

    @Test // main screen: without CALL_PHONE the call asks for it; denied shows a toast, granted dials or calls through
    public void callPermissionBranches() throws Exception {
        ready();
        SalvarNoAparelho.storeCallthruDialNumber("4000");
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        start(new Intent());
        ((EditText) a.findViewById(R.id.edtNumeroDigitado)).setText("1133334444");
        // Without CALL_PHONE the call button asks for the permission instead of calling.
        a.findViewById(R.id.btnLigacao).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(next().getAction()));
        // Request code 1 is the direct call; a denied result (-1) shows a toast and starts
        // nothing.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        assertEquals(a.getString(R.string.call_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting code 1 dials the masked number.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("(11)3333-4444", next().getData().getSchemeSpecificPart());
        // Code 2 is the call-through path; with no wait time stored here the dial string has three
        // commas.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("4000,,,1133334444", next().getData().getSchemeSpecificPart());
    }
}
