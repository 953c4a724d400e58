/*
 * Runs the main dialer screen, where the user types a number or receives one from an intent and
 * then dials it, sends an SMS or saves it as a contact. Each edit resets the carrier display. Once
 * the digits reach eight and do not start with 0800, a carrier lookup through ConsultaOperadora
 * runs after a two-second pause that any further edit cancels. Calls go out directly, through a
 * PBX web request, or through a configured callthrough number. Static fields in Common
 * (NumeroConsultar, IPBXCallingState, DDDLigacao, ISCONSULTANDO) carry state between the text
 * watcher, the delayed lookup and the call paths. Web-service replies return through onFinish
 * keyed by message.what, and PrincipalTask settles the calling area code (DDD) at startup.
 */
package com.privodex.principal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.WebServiceTask;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.DateUtil;

import com.privodex.SQLite.TeleinBD;
import com.privodex.Ws.WebServiceTelein;
import com.privodex.dao.AdvertisementDao;
import com.privodex.models.Advertisement;
import com.privodex.models.Agenda;
import com.privodex.tools.CallRatingDialogFragment;
import com.privodex.tools.Common;
import com.privodex.tools.ConsultaOperadora;
import com.privodex.tools.Cronometro;
import com.privodex.tools.CronometroListener;
import com.privodex.tools.SalvarNoAparelho;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Receives rating-dialog callbacks, clicks on the rating bar, and the onFinish result of every web
 * request started with this activity as its listener.
 */
public class PrincipalActivity extends FragmentActivity implements CallRatingDialogFragment.CallRatingDialogListener, View.OnClickListener, WebServiceTask.ResultListener {
    /**
     * Extra keys read by handleIntent when the screen is opened with a bundle rather than a view
     * or dial URI.
     */
    public static final String EXTRA_NUMBER = "telefone";
    public static final String EXTRA_LOGO = "logo";
    public static final String EXTRA_UPDATED = "isAtualizado";
    private final String LOG_TAG = PrincipalActivity.class.getSimpleName();
    /**
     * Request codes that let onRequestPermissionsResult retry the same call action once CALL_PHONE
     * is granted.
     */
    private final int PERM_REQUEST_CALL = 1, PERM_REQUEST_CALLTHRU = 2;
    TextView ligarTextView, smsTextView, salvarTextView, ligarIPBXTextView, ligarCallthruTextView;
    ImageView imgOperadora;
    Button btnLigar;
    Button btnSms;
    Button btnSave;
    Button ligarIPBXButton, ligarCallthruButton;
    TextView txvOperadora;
    TextView txvOperadoraCompleta;
    EditText edtNumeroDigitado;
    CustomKeyboard mCustomKeyboard;
    RelativeLayout relativeHistorico;
    Menu menuPrincipal;
    AlertDialog alerta;
    /**
     * Set by handleIntent when an incoming number has no carrier logo, so the next
     * afterTextChanged runs a lookup even though the text already equals Common.NumeroConsultar.
     */
    private boolean numeroEnviado = false;
    private Handler handler;
    private TextView linearPesquisando;
    /**
     * Keeps handleIntent to one run per activity instance, since onStart fires again each time the
     * screen returns to the foreground.
     */
    private boolean carregado;
    private PrincipalTask mPrincipalTask;
    private LinearLayout avaliarLinearLayout;
    /**
     * Created on the first successful PBX request and reused afterwards; its stop callback
     * releases the counter that doActionCallIPBX uses to block back-to-back PBX requests.
     */
    private Cronometro bloquearChamadaIPBX;
    private SalvarNoAparelho salvarAparelho;
    /**
     * Prefix set loaded once in onCreate and passed to every Common.getOnlyNumber call so number
     * normalisation treats these prefixes consistently.
     */
    private Set<String> mPrefixosSME;
    String erro = "";

    public LinearLayout getAvaliarLinearLayout() {
        return avaliarLinearLayout;
    }

    /**
     * Handles of in-flight web requests; onDestroy cancels any still set, and the matching result
     * handlers clear the ad, rate and PBX handles when their reply arrives.
     */
    private WebServiceTask mRateService = null, mCallIPBXService = null, mAdService = null, mEmailService = null;

    public Cronometro getBloquearChamadaIPBX() {
        return bloquearChamadaIPBX;
    }

    public void setBloquearChamadaIPBX(Cronometro bloquearChamadaIPBX) {
        this.bloquearChamadaIPBX = bloquearChamadaIPBX;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.principal_view);
        // Clearing the last consulted number makes the first text change count as new input in
        // afterTextChanged.
        Common.NumeroConsultar = "";
        imgOperadora = findViewById(R.id.imgvLogoOperadora);
        edtNumeroDigitado = findViewById(R.id.edtNumeroDigitado);
        Typeface font = Common.getFont(this);
        if (font != null) {
            edtNumeroDigitado.setTypeface(font);
        }
        relativeHistorico = findViewById(R.id.linearHistorico);
        txvOperadora = findViewById(R.id.txvRespOperadora);
        txvOperadoraCompleta = findViewById(R.id.txvOperadoraCompleta);
        btnLigar = findViewById(R.id.btnLigacao);
        btnSms = findViewById(R.id.btnSms);
        btnSave = findViewById(R.id.btnSave);
        ligarIPBXButton = findViewById(R.id.ligar_ipbx_button);
        ligarCallthruButton = findViewById(R.id.ligar_callthru_button);
        ligarTextView = findViewById(R.id.ligar_textview);
        smsTextView = findViewById(R.id.sms_textview);
        salvarTextView = findViewById(R.id.salvar_textview);
        ligarIPBXTextView = findViewById(R.id.ligar_ipbx_textview);
        ligarCallthruTextView = findViewById(R.id.ligar_callthru_textview);
        linearPesquisando = findViewById(R.id.linearPesquisando);

        // A stored version code other than the installed one (0 on a new install) sends the launch
        // through the first-run settings, whose Continuar stores it and reopens this screen.
        if (SalvarNoAparelho.getLastVersionCode() != AndroidUtil.getAppVersionCode()) {
            startActivity(new Intent(this, ConfigActivity.class).putExtra(ConfigActivity.EXTRA_INIT, true));
            finish();
            return;
        }

        // Starts the advertisement sync early; its result comes back through onFinish with
        // ACTION_SYNC_ADVERTISEMENT and is handled in onAdsLoaded.
        loadAdvertisement();

        final String ligarTextIPBX = SalvarNoAparelho.getTextoBotaoIPBX();
        if (!TextUtils.isEmpty(ligarTextIPBX)) ligarIPBXTextView.setText(ligarTextIPBX);
        avaliarLinearLayout = findViewById(R.id.avaliar_linearlayout);
        avaliarLinearLayout.setOnClickListener(this);
        final TextView textoNomeContato = findViewById(R.id.contato_nome_textview);
        // Delayed lookups and dialog dismissals are all posted to this one handler, so
        // removeCallbacksAndMessages(null) cancels every pending one in a single call.
        handler = new Handler();
        carregado = false;
        salvarAparelho = new SalvarNoAparelho(this);
        // The user's home DDD is kept in Common so MsgDDDManualmente and SelecionarDDDManualmente
        // can fall back to it.
        Common.DDDUsuario = salvarAparelho.verificaDDD();
        mPrefixosSME = SalvarNoAparelho.getPrefixosSME();
        // The custom keyboard is bound to the number field so onBackPressed can hide it before
        // leaving the screen.
        mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.mykeyboard);
        mCustomKeyboard.registerEditText(R.id.edtNumeroDigitado);
        edtNumeroDigitado.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the text changes to something other than the last consulted value, or is
                // cleared, the pending lookup is dropped, the running request is aborted and the
                // carrier views are emptied. When consultaWaitTime writes back the masked number,
                // the text equals NumeroConsultar, so this branch is skipped and no new lookup
                // loop starts.
                if (s.toString().equals("") || !Common.NumeroConsultar.equals(s.toString())) {
                    handler.removeCallbacksAndMessages(null);
                    new ConsultaOperadora.AbortaRequisicaoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    linearPesquisando.setVisibility(View.GONE);
                    txvOperadora.setText("");
                    txvOperadoraCompleta.setText("");
                    imgOperadora.setBackgroundResource(0);
                    imgOperadora.setContentDescription("");
                    // Stores the raw text first so condicaoThread checks what the user typed; only
                    // then is it replaced by the masked form.
                    Common.NumeroConsultar = s.toString();

                    // Example: typing the tenth digit of "1198765432" passes condicaoThread,
                    // NumeroConsultar becomes the masked string, and consultaWaitTime schedules
                    // the lookup two seconds later; a seven-digit entry only clears the contact
                    // name.
                    if (condicaoThread(Common.NumeroConsultar)) {
                        Common.NumeroConsultar = Common.adicionarMascara(edtNumeroDigitado.getText().toString());
                        consultaWaitTime();
                    } else
                        textoNomeContato.setText("");
                }

                // handleIntent sets NumeroConsultar before calling setText, so the first branch
                // sees equal text and skips it; this flag forces the lookup for a number that
                // arrived without carrier data, and is reset so it fires once.
                if (numeroEnviado) {
                    numeroEnviado = false;

                    if (condicaoThread(Common.NumeroConsultar)) {
                        Common.NumeroConsultar = Common.adicionarMascara(edtNumeroDigitado.getText().toString());
                        consultaWaitTime();
                    } else
                        textoNomeContato.setText("");
                }

                // Font size follows the current length on every edit, including edits made by
                // code.
                ajustaTamanhoTexto(s.length());
            }
        });

        // Startup work (job scheduling, DDD resolution, history migration) runs off the UI thread;
        // it is cancelled in onDestroy.
        mPrincipalTask = new PrincipalTask();
        mPrincipalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        btnLigar.setOnClickListener(view -> {
            // A lookup still waiting on the handler is dropped so it cannot rewrite the field
            // after the call starts.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            doActionCall(edtNumeroDigitado, PrincipalActivity.this);
        });

        ligarIPBXButton.setOnClickListener(view -> doActionCallIPBX(edtNumeroDigitado, PrincipalActivity.this));

        ligarCallthruButton.setOnClickListener(view -> doActionCallThrough(edtNumeroDigitado, PrincipalActivity.this));

        btnSave.setOnClickListener(view -> doActionSalvar(edtNumeroDigitado, PrincipalActivity.this));

        btnSms.setOnClickListener(view -> {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            ConsultaOperadora operadora = new ConsultaOperadora(PrincipalActivity.this);
            // The SMS screen receives digits only; masks, spaces and symbols are stripped by the
            // regex.
            operadora.telaEnviarSms(edtNumeroDigitado.getText().toString().replaceAll("[^\\d]", ""));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Visibility is re-read from saved settings on every start, so changes made in
        // ConfigActivity show when the user comes back.
        final boolean visivelIPBX = SalvarNoAparelho.isAtivarIPBX();
        final boolean visivelCallthru = SalvarNoAparelho.isEnableCallthru();

        if (visivelIPBX) {
            ligarIPBXButton.setVisibility(View.VISIBLE);
            ligarIPBXTextView.setVisibility(View.VISIBLE);
        } else {
            ligarIPBXButton.setVisibility(View.GONE);
            ligarIPBXTextView.setVisibility(View.GONE);
        }

        if (visivelCallthru) {
            ligarCallthruButton.setVisibility(View.VISIBLE);
            ligarCallthruTextView.setVisibility(View.VISIBLE);
        } else {
            ligarCallthruButton.setVisibility(View.GONE);
            ligarCallthruTextView.setVisibility(View.GONE);
        }

        // Resets the PBX request counter and the last formatted number each time the screen
        // starts, so a counter left raised while away cannot block a new PBX call.
        Common.IPBXCallingState = 0;
        Common.ultimoNumeroFormatado = "";

        if (!carregado) {
            handleIntent();
            carregado = true;
        }

        // The rating bar is only shown here when a rating is pending and callthrough is disabled;
        // onCalledIPBX can still show it after a PBX call.
        if (SalvarNoAparelho.precisarAvaliar() && !visivelCallthru) getAvaliarLinearLayout().setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the audio toggle items with the stored preference, since it may have changed on
        // another screen.
        if (menuPrincipal != null) onPrepareOptionsMenu(menuPrincipal);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending lookups and the PBX alert's auto-dismiss are dropped so they do not run while
        // the screen is hidden.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Interrupts PrincipalTask; its doInBackground checks isCancelled between steps and
        // returns false early.
        if (mPrincipalTask != null && !mPrincipalTask.isCancelled()) mPrincipalTask.cancel(true);
        if (mRateService != null) mRateService.cancel();
        if (mCallIPBXService != null) mCallIPBXService.cancel();
        if (mAdService != null) mAdService.cancel();
        if (mEmailService != null) mEmailService.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_principal, menu);
        this.menuPrincipal = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // AUDIOON is visible while audio is enabled; choosing it stores the disabled flag and
            // swaps which of the two items is shown, and AUDIOOFF does the reverse.
            case R.id.AUDIOON:
                salvarAparelho.inserirOpcaoDesabilitarAudio(true);
                menuPrincipal.findItem(R.id.AUDIOON).setVisible(false);
                menuPrincipal.findItem(R.id.AUDIOOFF).setVisible(true);
                Toast.makeText(this, "Áudio desabilitado", Toast.LENGTH_SHORT).show();
                break;

            case R.id.AUDIOOFF:
                salvarAparelho.inserirOpcaoDesabilitarAudio(false);
                menuPrincipal.findItem(R.id.AUDIOON).setVisible(true);
                menuPrincipal.findItem(R.id.AUDIOOFF).setVisible(false);
                Toast.makeText(this, "Áudio habilitado", Toast.LENGTH_SHORT).show();
                break;

            case R.id.CONFIGURACAO:
                startActivity(new Intent(this, ConfigActivity.class));
                break;

            case R.id.action_cad_ipbx:
                startActivity(new Intent(this, CadIPBXActivity.class));
                break;

            case R.id.SUPORTE:
                startActivity(new Intent(this, SobreActivity.class));
                break;

            case R.id.action_share:
                startActivity(createShareIntent());
                return true;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        new SalvarNoAparelho(this);

        // Shows exactly one of the two audio items, the one that flips the current stored state.
        if (SalvarNoAparelho.isAudioDisabled()) {
            menu.findItem(R.id.AUDIOON).setVisible(false);
            menu.findItem(R.id.AUDIOOFF).setVisible(true);
        } else {
            menu.findItem(R.id.AUDIOON).setVisible(true);
            menu.findItem(R.id.AUDIOOFF).setVisible(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the custom keyboard; the activity finishes on a press
        // while it is hidden.
        if (mCustomKeyboard.isCustomKeyboardVisible()) {
            mCustomKeyboard.hideCustomKeyboard();
        } else this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant re-runs the action that asked for it (request code 1 redials, 2 retries
        // callthrough); a denial or an empty result array shows a toast.
        if (requestCode == PERM_REQUEST_CALL || requestCode == PERM_REQUEST_CALLTHRU) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == PERM_REQUEST_CALL) doActionCall(edtNumeroDigitado, PrincipalActivity.this);
                else doActionCallThrough(edtNumeroDigitado, PrincipalActivity.this);
            } else
                Toast.makeText(this, R.string.call_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDialogPositiveClick(CallRatingDialogFragment dialog, boolean callBackReceived, float rating, String note) {
        // Sends the rating form through the web service; the reply reaches onFinish as
        // ACTION_RATE_LAST_CALL and is handled by onRated.
        Bundle data = new Bundle();
        data.putBoolean("com.privodex.Ws.extra.CALL_BACK_RECEIVED", callBackReceived);
        data.putFloat("com.privodex.Ws.extra.RATING", rating);
        data.putString("com.privodex.Ws.extra.NOTE", note);
        mRateService = WebServiceTask.start(getApplicationContext(), Common.ACTION_RATE_LAST_CALL, WebServiceTelein.getInstance(), this, data);
        Toast.makeText(this, "Avaliando...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDialogNegativeClick(CallRatingDialogFragment dialog) {
    }

    @Override
    public void onClick(View view) {
        // The rating bar opens the rating dialog, whose buttons call back into
        // onDialogPositiveClick or onDialogNegativeClick.
        if (view.getId() == R.id.avaliar_linearlayout) new CallRatingDialogFragment().show(getSupportFragmentManager(), "NoticeDialogFragment");
    }

    @Override
    public void onFinish(@NonNull Message msg) {
        // Routes each web-service reply by its action code; any other code is ignored.
        switch (msg.what) {
            case Common.ACTION_SYNC_ADVERTISEMENT:
                onAdsLoaded(msg);
                break;
            case Common.ACTION_RATE_LAST_CALL:
                onRated(msg);
                break;
            case Common.ACTION_CALL_IPBX:
                onCalledIPBX(msg);
                break;
            case Common.ACTION_SEND_EMAIL:
                Toast.makeText(this, WebServiceTelein.getMessage(msg), Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void loadAdvertisement() {
        mAdService = WebServiceTask.start(getApplicationContext(), Common.ACTION_SYNC_ADVERTISEMENT, WebServiceTelein.getInstance(), this, null);
    }

    @SuppressLint("StaticFieldLeak")
    private void onAdsLoaded(Message msg) {
        // The banner is filled only when the reply's item equals Common.ADS_TELEIN and the device
        // is online; any exception here is logged and the banner stays as it was.
        final WebView adsWebView = findViewById(R.id.wbv_advertisement);

        try {
            int item = msg.getData().getInt("item");

            if (item == Common.ADS_TELEIN && AndroidUtil.isConnected()) {
                adsWebView.getSettings().setSupportZoom(false);

                new AsyncTask<Void, Void, Advertisement>() {
                    @Override
                    protected Advertisement doInBackground(Void... params) {
                        try {
                            AdvertisementDao dao = new AdvertisementDao().open();
                            List<Advertisement> advertisements = dao.findAll();
                            dao.close();

                            int size = advertisements.size();

                            // One stored ad is picked at random: with three ads, a draw of 424242
                            // gives 424242 % 3 = 0, the first ad; an empty table or a read error
                            // returns null and leaves the banner unchanged.
                            if (size > 0) return advertisements.get(new Random().nextInt(1000000) % size);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, ex.getMessage(), ex);
                        }

                        return null;
                    }

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    protected void onPostExecute(final Advertisement advertisement) {
                        super.onPostExecute(advertisement);

                        if (advertisement != null) {
                            // The ad HTML is rendered from memory; the touch listener returns
                            // false so the WebView still handles the touch, and only a finger lift
                            // opens the contact or browser flow.
                            adsWebView.loadData(advertisement.getContent(), "text/html; charset=UTF-8", null);
                            adsWebView.setVisibility(View.VISIBLE);
                            adsWebView.setOnTouchListener((v, event) -> {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    showAdvertisementContactDialog(PrincipalActivity.this, advertisement);
                                }
                                return false;
                            });
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Erro ao mostrar a propaganda", ex);
        }

        // Clears the handle so onDestroy does not cancel a request that has already finished.
        mAdService = null;
    }

    private void onRated(Message msg) {
        Toast.makeText(this, WebServiceTelein.getMessage(msg), Toast.LENGTH_LONG).show();

        // arg1 of 1 marks a successful rating, which hides the rating bar; any other value only
        // shows the server message.
        if (msg.arg1 == 1 && getAvaliarLinearLayout() != null) getAvaliarLinearLayout().setVisibility(View.GONE);

        mRateService = null;
    }
    private void onCalledIPBX(Message msg) {
        try {
            if (msg.arg1 == 1) {
                // On success, the last dialed number is stored for later rating, and the timer is
                // built once and restarted on each later success.
                SalvarNoAparelho.storeNumeroDataAvaliacao(SalvarNoAparelho.getLastNumberCalled());
                if (getBloquearChamadaIPBX() == null) {
                    setBloquearChamadaIPBX(new Cronometro(0, 0, 0, 0, 0, 12, "mm:ss", "00:00", (byte) -1));

                    getBloquearChamadaIPBX().setListner(new CronometroListener() {
                        @Override
                        public void onTimeChange(String timeAtual) {
                        }

                        @Override
                        public void onTimeStart() {
                        }

                        @Override
                        public void onTimeOver() {
                        }

                        @Override
                        public void onTimerStop() {
                            // Releases one unit of the PBX counter raised in doActionCallIPBX, so
                            // a new PBX request is accepted after the timer stops.
                            if (Common.IPBXCallingState > 0) Common.IPBXCallingState -= 1;

                            try {
                                if (SalvarNoAparelho.precisarAvaliar()) {
                                    // The view change is posted through runOnUiThread so it
                                    // happens on the UI thread whatever thread the timer calls
                                    // back on.
                                    runOnUiThread(() -> {
                                        if (getAvaliarLinearLayout() != null) {
                                            getAvaliarLinearLayout().setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.d(LOG_TAG, "Erro cronometro IPBX", ex);
                            }
                        }
                    });
                }

                getBloquearChamadaIPBX().start();
            } else if (Common.IPBXCallingState > 0) Common.IPBXCallingState -= 1;

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(WebServiceTelein.getMessage(msg))
                    .setNegativeButton(R.string.label_fechar, null)
                    .create();

            alert.show();

            // The result dialog closes itself after 17000 ms unless the user closes it first;
            // onPause clears the handler and cancels this dismissal.
            handler.postDelayed(alert::dismiss, 17000);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Erro ao mostrar resultado da requisicao IPBX", ex);
        }

        mCallIPBXService = null;
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        final Bundle b = intent.getExtras();
        String telefone = null;
        String logo = null;
        boolean isAtualizado = false;

        boolean ok = false;

        // A view or dial intent with data supplies the whole URI string, which
        // Common.getOnlyNumber must reduce to digits; otherwise the number, carrier logo and
        // updated flag come from the extras.
        if ((Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_DIAL.equals(intent.getAction())) && intent.getData() != null) {
            ok = true;
            telefone = intent.getData().toString();
        } else if (b != null) {
            ok = true;
            telefone = b.getString(EXTRA_NUMBER);
            logo = b.getString(EXTRA_LOGO);
            isAtualizado = b.getBoolean(EXTRA_UPDATED);
        }

        if (ok) {
            String numero = Common.getOnlyNumber(telefone, false, false, mPrefixosSME, logo);

            if (!TextUtils.isEmpty(numero)) {
                // With a logo the carrier is already known, so no lookup is forced and the logo is
                // drawn straight away.
                if (!TextUtils.isEmpty(logo)) {
                    numeroEnviado = false;

                    try {
                        final int imageResource = Common.getIconOperadora(logo, true);

                        imgOperadora.setBackgroundResource(imageResource);

                        if (!TextUtils.isEmpty(logo)) {
                            imgOperadora.setContentDescription(logo);
                        } else {
                            imgOperadora.setContentDescription("");
                        }

                        if (isAtualizado) {
                            txvOperadoraCompleta.setText(logo);
                            // Logo parts are split on "-": for "A-B-C" a mobile entry shows "C"
                            // and the landline logo shows "B-C"; fewer than three parts throws,
                            // which the catch below logs, leaving the views partly filled.
                            final String[] respLista = logo.split("-");

                            if (imageResource != R.drawable.fixo_logo) {
                                txvOperadora.setText(respLista[2]);
                            } else {
                                txvOperadora.setText(respLista[1] + "-" + respLista[2]);
                            }
                        } else {
                            txvOperadoraCompleta.setText("");
                            txvOperadora.setText("Número com a operadora desatualizada");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // No logo means the carrier is unknown, so numeroEnviado makes the text
                    // watcher run the lookup once.
                    edtNumeroDigitado.requestFocus();
                    numeroEnviado = true;
                }

                // NumeroConsultar is set before setText so the watcher's first branch treats the
                // new text as already consulted.
                Common.NumeroConsultar = Common.formatarNumeroParaLigacao(numero, 0, logo);
                edtNumeroDigitado.setText(Common.NumeroConsultar);
                ajustaTamanhoTexto(edtNumeroDigitado.getText().toString().length());
            } else if (!TextUtils.isEmpty(telefone)) {
                edtNumeroDigitado.setText(telefone);
                ajustaTamanhoTexto(telefone.length());
            } else {
                edtNumeroDigitado.requestFocus();
            }
        }
    }

    public void doActionSalvar(EditText edtNumeroAtual, Activity activity) {
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            final String telefone;
            String dados = edtNumeroAtual.getText().toString();
            // Uses the normalised number when getOnlyNumber returns one and the raw field text
            // otherwise.
            final String formatted = Common.getOnlyNumber(dados, true, false, mPrefixosSME, txvOperadoraCompleta.getText().toString());

            if (!TextUtils.isEmpty(formatted)) {
                telefone = formatted;
            } else {
                telefone = dados;
            }

            // Only numbers with a known carrier are written to the local agenda table, together
            // with the carrier text and the current date.
            if (!txvOperadoraCompleta.getText().toString().equals("")) {
                final Agenda agenda = new Agenda();
                agenda.setTelefone(telefone);
                agenda.setOperadora(txvOperadoraCompleta.getText().toString());
                agenda.setData(Common.getDataAtual(true));
                new TeleinBD(activity).inserirNaAgenda(agenda);
            }

            // The contacts app opens with the number prefixed by "0"; any exception, such as no
            // app handling the intent, is reported with a toast.
            Intent contact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            contact.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            contact.putExtra(ContactsContract.Intents.Insert.PHONE, "0" + telefone);
            contact.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

            startActivity(contact);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.erro_incompatibilidade_sistema_funcionalidade, Toast.LENGTH_LONG).show();
        }
    }

    public void doActionCall(EditText edtNumeroAtual, Activity activity) {
        // Without CALL_PHONE the permission is requested and onRequestPermissionsResult re-enters
        // this method on grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            if (!TextUtils.isEmpty(edtNumeroAtual.getText().toString())) {
                String numero = edtNumeroAtual.getText().toString();
                final String formatted = Common.getOnlyNumber(numero, false, false, mPrefixosSME, null);

                // A number getOnlyNumber cannot normalise is dialed as typed, URI-encoded so
                // symbols survive inside the tel: URI.
                if (TextUtils.isEmpty(formatted)) {
                    numero = Uri.encode(numero);
                    edtNumeroAtual.setText(Common.adicionarMascara(edtNumeroAtual.getText().toString()));
                    Intent call = new Intent(Intent.ACTION_CALL);
                    call.setData(Uri.parse("tel:" + numero));
                    activity.startActivity(call);
                } else if (!Common.ISCONSULTANDO) {
                    Common.ISCONSULTANDO = true;
                    edtNumeroAtual.setText(Common.adicionarMascara(edtNumeroAtual.getText().toString()));
                    edtNumeroAtual.setSelection(edtNumeroAtual.getText().length());
                    new ConsultaOperadora().Init(activity, edtNumeroAtual.getText().toString(), true);
                }

                // Counts the dial attempt in both branches, including a tap ignored while a lookup
                // is running.
                SalvarNoAparelho.addDiscagem();
            } else {
                // Tapping with an empty field only fills in the last dialed number, so a second
                // tap redials it.
                edtNumeroAtual.setText(SalvarNoAparelho.getLastNumberCalled());
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERM_REQUEST_CALL);
        }
    }

    public void doActionCallIPBX(EditText edtNumeroAtual, Context context) {
    	// The shared counter is raised first and checked afterwards: a value above 1 means an
    	// earlier PBX request has not released it. Every path that sends no request lowers it
    	// again here, while a sent request is released by onCalledIPBX on failure or by the
    	// timer's stop on success.
    	Common.IPBXCallingState += 1;
        if (TextUtils.isEmpty(SalvarNoAparelho.getUserIPBXSecret())) {
            Common.IPBXCallingState -= 1;
            startActivity(new Intent(this, CadIPBXActivity.class));
        } else if (Common.IPBXCallingState > 1) {
            // The wait shown is the seconds part of the timer's "mm:ss" text, e.g. "00:07" gives
            // "07"; before any timer exists it falls back to "10".
            Toast.makeText(context, "Estamos atualizando o status da sua última ligação, por favor aguarde " + (getBloquearChamadaIPBX() != null ? getBloquearChamadaIPBX().getTempoAtual().split("[:]")[1] : "10") + " segundos", Toast.LENGTH_SHORT).show();
            Common.IPBXCallingState -= 1;
        } else {
            String numero = edtNumeroAtual.getText().toString();

            if (TextUtils.isEmpty(numero)) {
                edtNumeroAtual.setText(SalvarNoAparelho.getLastNumberCalled());
                Common.IPBXCallingState -= 1;
            } else {
                callIPBXNow(numero, context);
            }
        }
    }

    private void callIPBXNow(String phone, Context context) {
        // Numbers longer than seven characters are reformatted for the PBX, then stripped to
        // digits and the characters | ^ * #, so "(11) 9876-5432" becomes "1198765432"; an empty
        // result keeps the number as typed.
        if (phone.length() > 7) {
            final String formatted = Common.formatarNumeroParaLigacaoIPBX(phone, 0, null);
            if (!TextUtils.isEmpty(formatted)) phone = formatted.replaceAll("[^0-9|^*#]", "");
        }

        final Bundle data = new Bundle();
        data.putString("com.privodex.Ws.extra.NUMBER", phone);
        // The reply reaches onFinish as ACTION_CALL_IPBX and is handled by onCalledIPBX.
        mCallIPBXService = WebServiceTask.start(getApplicationContext(), Common.ACTION_CALL_IPBX, WebServiceTelein.getInstance(), this, data);
        Toast.makeText(context, "Realizando a requisição para a chamada...", Toast.LENGTH_SHORT).show();
    }

    public void doActionCallThrough(EditText edtNumeroAtual, Activity activity) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            if (!TextUtils.isEmpty(edtNumeroAtual.getText().toString())) {
                String number = edtNumeroAtual.getText().toString();

                // Short entries of seven characters or fewer are sent as typed; longer ones use
                // the same PBX formatting as callIPBXNow.
                if (number.length() > 7) {
                    number = Common.formatarNumeroParaLigacaoIPBX(number, 0, null);
                }

                String dialNumber = SalvarNoAparelho.getCallthruDialNumber();

                // Without a configured callthrough number nothing is dialed and no web request is
                // made.
                if (TextUtils.isEmpty(dialNumber)) {
                    Toast.makeText(activity, "Número do call through não está configurado. Vá até as configurações e informe o número", Toast.LENGTH_LONG).show();
                    return;
                }

                final Bundle data = new Bundle();
                data.putString("com.privodex.Ws.extra.NUMBER", number);

                // Each comma adds a dialing pause before the destination number is sent
                switch (SalvarNoAparelho.getCallthruMode()) {
                    // "Ambos" both notifies the server and appends the destination after pauses.
                    // With a wait time of 3 the dial string becomes the callthrough number, then
                    // ",,,", then the destination. These requests pass a null listener, so no
                    // reply reaches onFinish.
                    case "Ambos":
                        WebServiceTask.start(getApplicationContext(), Common.ACTION_CALLTHROUGH, WebServiceTelein.getInstance(), null, data);
                        for (int i = 0; i < SalvarNoAparelho.getCallthruWaitTime(); i++) {
                            dialNumber += ",";
                        }
                        dialNumber += number;
                        break;

                    case "DTMF":
                        for (int i = 0; i < SalvarNoAparelho.getCallthruWaitTime(); i++) {
                            dialNumber += ",";
                        }
                        dialNumber += number;
                        break;

                    // "On-Line" only notifies the server and dials the bare callthrough number; an
                    // unrecognised mode dials that number with no request.
                    case "On-Line":
                        WebServiceTask.start(getApplicationContext(), Common.ACTION_CALLTHROUGH, WebServiceTelein.getInstance(), null, data);
                        break;

                    default:
                        break;
                }

                try {
                    final Uri uri = Uri.parse("tel:" + Uri.encode(dialNumber));
                    final Intent call = new Intent(Intent.ACTION_CALL, uri);
                    startActivity(call);
                } catch (Exception ex) {
                    Toast.makeText(App.getContext(), "Houver um erro inesperado. Contate o suporte!", Toast.LENGTH_LONG).show();
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            } else {
                edtNumeroAtual.setText(SalvarNoAparelho.getLastNumberCalled());
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERM_REQUEST_CALLTHRU);
        }
    }

    private void ajustaTamanhoTexto(int length) {
        // Entries longer than 16 characters drop from 40sp to 30sp so long masked numbers fit the
        // field.
        if (length > 16) {
            edtNumeroDigitado.setTextSize(30);
        } else {
            edtNumeroDigitado.setTextSize(40);
        }
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The share chooser target opens as its own document task instead of stacking on this
        // screen.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_msg_title));
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, (getString(R.string.share_msg_body)));

        return shareIntent;
    }

    private boolean condicaoThread(String numero) {
        // Only digits are counted: "0800 123 4567" is rejected for its prefix, and "9876-543"
        // (seven digits) is too short.
        String somenteNumeros = numero.replaceAll("[^\\d]", "");
        return (somenteNumeros.length() >= 8 && !somenteNumeros.startsWith("0800"));
    }

    private void consultaWaitTime() {
        // After the pause the masked number is written back with the cursor at the end, and the
        // lookup runs with false, unlike the true passed on the call path.
        Runnable rnConsulta = () -> {
            edtNumeroDigitado.setText(Common.NumeroConsultar);
            edtNumeroDigitado.setSelection(edtNumeroDigitado.getText().length());
            new ConsultaOperadora(mCustomKeyboard).Init(this, Common.NumeroConsultar, false);
        };

        // Two-second debounce: each qualifying edit clears the handler in afterTextChanged, so
        // only the last edit's lookup runs.
        handler.postDelayed(rnConsulta, 2000);
    }

    /**
     * This and the next two handlers take a View so they can serve as click handlers; each just
     * opens its screen.
     */
    public void estatisticasClick(View view) {
        startActivity(new Intent(this, GraficoActivity.class));
    }

    public void historicoClick(View view) {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    public void agendaClick(View view) {
        startActivity(new Intent(this, AgendaActivity.class));
    }

    public void showAdvertisementContactDialog(final Context context, final Advertisement advertisement) {
        // Ads flagged for contact ask for name, email and phone first; others go straight to the
        // ad page and record the click date.
        if (advertisement.isContactMe()) {
            final View layout = LayoutInflater.from(context).inflate(R.layout.view_contact_me, null);

            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(layout)
                    .setNegativeButton(R.string.label_pular, (dialog1, i) -> {
                        final Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse("https://dialer.example/ads.php?ad=" + advertisement.getId()));
                        context.startActivity(browser);
                        SalvarNoAparelho.storeBannerClickDate(DateUtil.format(new Date(), "yyyy-MM-dd"));
                    })
                    .setPositiveButton(R.string.msg_contact_me, null)
                    .create();

            // The positive listener is attached after show so that invalid input keeps the dialog
            // open; AlertDialog's default button handler would close it on any click.
            dialog.setOnShowListener(dialog1 -> {
                Button positive = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(v -> {
                    final String name = ((EditText) layout.findViewById(R.id.txv_name)).getText().toString();
                    final String email = ((EditText) layout.findViewById(R.id.txv_email)).getText().toString();
                    final String number = ((EditText) layout.findViewById(R.id.txv_phone)).getText().toString();

                    // All three fields must be filled and the email valid; then the page opens,
                    // the dialog closes, and the contact request's reply reaches onFinish as
                    // ACTION_SEND_EMAIL.
                    if (!TextUtils.isEmpty(name) && Common.isEmailValid(email) && !TextUtils.isEmpty(number)) {
                        final Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse("https://dialer.example/ads.php?ad=" + advertisement.getId()));
                        context.startActivity(browser);
                        SalvarNoAparelho.storeBannerClickDate(DateUtil.format(new Date(), "yyyy-MM-dd"));

                        dialog1.dismiss();

                        final Bundle data = new Bundle();
                        data.putString("com.privodex.Ws.extra.NAME", name);
                        data.putString("com.privodex.Ws.extra.NUMBER", number);
                        data.putString("com.privodex.Ws.extra.EMAIL", email);
                        data.putString("com.privodex.Ws.extra.AD_ID", advertisement.getId());
                        mEmailService = WebServiceTask.start(context, Common.ACTION_SEND_EMAIL, WebServiceTelein.getInstance(), this, data);
                    } else {
                        Toast.makeText(context, R.string.error_invalid_fields, Toast.LENGTH_SHORT).show();
                    }
                });
            });

            dialog.show();
        } else {
            final Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setData(Uri.parse("https://dialer.example/ads.php?ad=" + advertisement.getId()));
            context.startActivity(browser);
            SalvarNoAparelho.storeBannerClickDate(DateUtil.format(new Date(), "yyyy-MM-dd"));
        }
    }

    @SuppressLint("SetTextI18n")
    private void MsgDDDManualmente() {
        try {
            final String DDDLigacao = salvarAparelho.getDDDLigacao();
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.alert_message_view);
            dialog.setTitle("DDD por localização");
            Button btnCancel = dialog.findViewById(R.id.btnCancelar), btnValid = dialog.findViewById(R.id.btnAceitar);
            LinearLayout linearLayout = dialog.findViewById(R.id.linearImage);
            TextView textView = dialog.findViewById(R.id.txvCorpoMensagem);

            // The text and both buttons depend on whether a DDD was saved earlier: with none,
            // accepting opens the manual picker and cancelling uses the home DDD; with one,
            // accepting keeps it and cancelling opens the picker with it preselected.
            if (DDDLigacao == null || DDDLigacao.equals("")) {
                textView.setText("Não foi possível achar o DDD por localização, deseja inseri-lo manualmente? Caso contrário o DDD selecionado para agenda será seu DDD para ligação");
            } else {
                textView.setText("Não foi possível atualizar o DDD por localização, deseja manter o anterior? Seu DDD anterior é o " + DDDLigacao);
            }

            linearLayout.setVisibility(View.GONE);
            dialog.setCancelable(true);
            btnValid.setOnClickListener(view -> {
                if (DDDLigacao == null || DDDLigacao.equals("")) {
                    SelecionarDDDManualmente("");
                } else {
                    // Refreshing the timestamp lets PrincipalTask reuse this DDD without a new
                    // location lookup for the next 30 minutes.
                    salvarAparelho.inserirHoraDDD(Common.getDataAtual(true));
                    salvarAparelho.inserirDDDLigacaoAparelho(DDDLigacao);
                    Common.DDDLigacao = DDDLigacao;
                    Toast.makeText(this, "DDD selecionado " + Common.DDDLigacao, Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            });
            btnCancel.setOnClickListener(view -> {
                if (DDDLigacao == null || DDDLigacao.equals("")) {
                    salvarAparelho.inserirHoraDDD(Common.getDataAtual(true));
                    salvarAparelho.inserirDDDLigacaoAparelho(Common.DDDUsuario);
                    Common.DDDLigacao = Common.DDDUsuario;
                    Toast.makeText(this, "DDD selecionado " + Common.DDDLigacao, Toast.LENGTH_LONG).show();
                } else {
                    SelecionarDDDManualmente(DDDLigacao);
                }
                dialog.cancel();
            });
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

    }

    private void SelecionarDDDManualmente(String inicialDDDPreferido) {
        final String[] DDDsSelecao = Common.getDDDs(this, true);
        int selected = 0;
        // Preselects the first entry starting with the preferred DDD; with no match, or no
        // preference, row 0 stays selected.
        final boolean guardarDDDLigacao = inicialDDDPreferido != null && !inicialDDDPreferido.equals("");

        if (guardarDDDLigacao) {
            for (int i = 0; i < DDDsSelecao.length; i++) {
                if (DDDsSelecao[i].startsWith(inicialDDDPreferido)) {
                    selected = i;
                    break;
                }
            }
        }

        final AlertDialog.Builder alertProvedorProximo = new AlertDialog.Builder(this);
        alertProvedorProximo.setTitle("Selecione o DDD para ligação");
        // The positive button is labelled Cancelar and falls back to the user's home DDD, saving
        // it with a fresh timestamp.
        alertProvedorProximo.setPositiveButton("Cancelar", (dialog, which) -> {
            salvarAparelho.inserirHoraDDD(Common.getDataAtual(true));
            salvarAparelho.inserirDDDLigacaoAparelho(Common.DDDUsuario);
            Common.DDDLigacao = Common.DDDUsuario;
            Toast.makeText(this, "DDD selecionado " + Common.DDDLigacao, Toast.LENGTH_LONG).show();
            dialog.cancel();
        });
        alertProvedorProximo.setSingleChoiceItems(DDDsSelecao, selected, (dialog, which) -> {
            // Tapping row 0 does nothing and leaves the dialog open. Any other row keeps the text
            // before the first "-" without spaces, so an entry like "11 - X" saves "11".
            if (which != 0) {
                final String DDD = DDDsSelecao[which].split("-")[0].replace(" ", "");
                salvarAparelho.inserirHoraDDD(Common.getDataAtual(true));
                salvarAparelho.inserirDDDLigacaoAparelho(DDD);
                Common.DDDLigacao = DDD;
                alerta.dismiss();
                Toast.makeText(this, "DDD selecionado " + DDDsSelecao[which], Toast.LENGTH_LONG).show();
            }
        });

        // The dialog is kept in a field so the item listener above can dismiss it.
        alerta = alertProvedorProximo.create();
        alerta.show();
    }

    @SuppressLint("StaticFieldLeak")
    private class PrincipalTask extends AsyncTask<Void, Void, Boolean> {
        String DDDRetorno;
        boolean temInternet;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Daily operations and history updates are scheduled only when the stored flag says
            // they are not yet scheduled; an interval of 0 schedules contact updates with 30.
            if (SalvarNoAparelho.wasNotScheduled()) {
                Common.scheduleDailyOperations();
                Common.scheduleHistoryUpdate();
            }

            if (SalvarNoAparelho.getContactsUpdateInterval() == 0) Common.scheduleContactsUpdate(30);

            temInternet = AndroidUtil.isConnected();

            if (SalvarNoAparelho.isCallDDDByLocation()) {
                // Example: a stored DDD saved 20 minutes ago is reused, while one saved 45 minutes
                // ago, or one without a timestamp, triggers a new lookup.
                String horaSendoArmazenada = salvarAparelho.getHoraDDD(), dataAtual = Common.getDataAtual(true);
                long diferenca = 0;

                if (!TextUtils.isEmpty(horaSendoArmazenada)) {
                    final long diferencaDatas = Common.diferencaDatas(horaSendoArmazenada, dataAtual);
                    diferenca = Common.getDiferencaMinutos(diferencaDatas);
                }

                String DDDLigacao = salvarAparelho.getDDDLigacao();

                // "30min" marks that the stored DDD is still recent enough to be reused
                if (!horaSendoArmazenada.equals("") && diferenca < 30L && !TextUtils.isEmpty(DDDLigacao)) {
                    DDDRetorno = "30min";
                } else {
                    try {
                        if (temInternet) {
                            // Cancellation is checked before and after the location lookup so
                            // onDestroy can stop the task early.
                            if (isCancelled()) return false;

                            if (ContextCompat.checkSelfPermission(PrincipalActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // The location lookup runs only with fine-location permission;
                                // without it, or when it returns nothing, the stored DDD is used,
                                // which may also be empty.
                                DDDRetorno = Common.getDDDByLocation(PrincipalActivity.this);
                            }

                            if (TextUtils.isEmpty(DDDRetorno)) DDDRetorno = DDDLigacao;

                            if (isCancelled()) return false;
                        }
                    } catch (Exception e) {
                        // Any failure leaves DDDRetorno as it was, so onPostExecute falls through
                        // to the manual-choice or stored-DDD handling.
                        erro = "Erro no carregaDDD() " + e.getMessage();
                    }
                }
            } else {
                // With location-based DDD turned off, the sentinel makes onPostExecute use the
                // stored DDD unchanged.
                DDDRetorno = "30min";
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            final SalvarNoAparelho salvarAparelhoLocal = new SalvarNoAparelho(PrincipalActivity.this);
            String DDDLigacao = salvarAparelhoLocal.getDDDLigacao();

            if (isCancelled()) return;

            // Online: an empty result asks the user, the sentinel uses the stored DDD, and a new
            // value is saved with a fresh timestamp.
            if (temInternet) {
                if (TextUtils.isEmpty(DDDRetorno)) {
                    MsgDDDManualmente();
                } else if ("30min".equals(DDDRetorno)) {
                    Common.DDDLigacao = DDDLigacao;
                } else {
                    Common.DDDLigacao = DDDRetorno;
                    salvarAparelhoLocal.inserirHoraDDD(Common.getDataAtual(true));
                    salvarAparelhoLocal.inserirDDDLigacaoAparelho(DDDRetorno);
                }

                ConsultaOperadora consulta = new ConsultaOperadora();

                // Only one migration runs per start: device history first, and the external agenda
                // import only once history is up to date.
                if (!SalvarNoAparelho.isHistoricoAtualizado()) {
                    consulta.migrarHistoricoAparelho(PrincipalActivity.this, true, false);
                } else if (SalvarNoAparelho.isPrimeiraVezConsultaAgenda()) {
                    consulta.migrarAgendaExterna(PrincipalActivity.this);
                }
            } else {
                Toast.makeText(PrincipalActivity.this, "Você está sem conexão com a internet no momento", Toast.LENGTH_SHORT).show();

                // Offline, no lookup was attempted, so DDDRetorno is empty unless the sentinel was
                // set; the stored DDD is used when present, otherwise the user is asked.
                if (TextUtils.isEmpty(DDDRetorno)) {
                    if (TextUtils.isEmpty(DDDLigacao)) {
                        MsgDDDManualmente();
                    } else {
                        Common.DDDLigacao = salvarAparelhoLocal.getDDDLigacao();
                        Toast.makeText(PrincipalActivity.this, "Não foi possível encontrar DDD por localização. Você poderá alterar o DDD de ligação em configuração do app", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Common.DDDLigacao = DDDLigacao;
                }
            }
        }
    }
}
