/*
 * Shows a list of app settings and turns each tapped row into a dialog or a stored preference,
 * through SalvarNoAparelho and the shared DDD values on Common. With EXTRA_INIT true it runs a
 * first-run flow instead: an info dialog, then a default-dialer request, runtime permissions, and
 * InitConfigAsync, which detects the DDD and the SIM carrier codes before the short list and the
 * Continue button appear. Otherwise getMenu builds the full list at once. In both modes getMenu
 * fills lstConfig, an ItemListConfig adapter shows it, and opcaoLista dispatches taps by row id.
 * Dialog handlers share DDDSelecionado, lstAudioOperadora and the alerta handle.
 */
package com.privodex.principal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.ConfigList;
import com.privodex.tools.Common;
import com.privodex.tools.ItemListConfig;
import com.privodex.tools.SalvarNoAparelho;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigActivity extends Activity {

    /**
     * REQUEST_PERMISSION serves both the first-run permission batch and the default-dialer intent
     * started for a result. REQUEST_SEARCH_DDD marks the location permission asked for from the
     * DDD dialog, and onRequestPermissionsResult tells the two apart by this code.
     */
    private final int REQUEST_PERMISSION = 1, REQUEST_SEARCH_DDD = 2;
    /**
     * Row ids set with ConfigList.setId and matched in opcaoLista's switch. They must stay
     * distinct from each other and from INFORME_PROX_ATUALIZACAO (9), or a tap would run the wrong
     * handler.
     */
    private final int SELECIONAR_DDD = 1, SELECIONAR_CSP = 2, DESABILITAR_CSP = 3,
            DESABILITAR_AUDIO = 4, LIMPAR_HISTORICO = 5, ENABLE_IPBX_CALL_RECORDING = 6,
            OPCOES_AUDIO = 8, SELECIONAR_DDD_LIGACAO = 10, POSICAO_TOAST_CHAMADA_RECEBIDA = 11, POSICAO_TOAST_CHAMADA_REALIZADA = 12,
            ENABLE_CALLTHRU = 13, CALLTHRU_WAIT_TIME = 14, CALLTHRU_DIAL_NUMBER = 15, CALLTHRU_MODE = 16, CONF_LOCAL_CALL_FORMAT = 17, ENABLE_CALL_DDD_LOCATION = 18;

    private final String LOG_TAG = ConfigActivity.class.getSimpleName();
    /**
     * Intent extra key. Its boolean value true switches onCreate into the first-run flow.
     */
    public static final String EXTRA_INIT = "br.com.telein.discador.extra.INIT";
    public static final int INFORME_PROX_ATUALIZACAO = 9;

    ListView lsvConfiguracao;
    SalvarNoAparelho salvar;
    /**
     * Handle to the most recently built DDD, CSP, audio or found-DDD dialog. Selection and button
     * listeners call alerta.dismiss(), so each of those dialogs is assigned here before it is
     * shown.
     */
    AlertDialog alerta;
    /**
     * Replaced with a new list on every getMenu call, so any adapter built on the old list has to
     * be recreated afterwards.
     */
    List<ConfigList> lstConfig;
    boolean init = false;
    Button btnContinuar;
    /**
     * An empty string means no DDD is chosen yet, and continuar refuses to leave while it is
     * empty. It is written by the DDD dialogs, by the location search, and from InitConfigAsync's
     * background thread.
     */
    String DDDSelecionado = "";
    /**
     * Carrier names, taken as the text after " - " in a CSP label. The CSP dialog keeps them in
     * step with its checkboxes, and atualizaOperadoraAudio persists them as the audio carrier
     * list.
     */
    private List<String> lstAudioOperadora;


    /**
     * Accessors used by the inner InitConfigAsync task to read and write the detected DDD, the
     * audio list, the row list and the ListView.
     */
    protected String getDDDSelecionado() {
        return DDDSelecionado;
    }


    protected void setDDDSelecionado(String DDDSelecionado) {
        this.DDDSelecionado = DDDSelecionado;
    }


    protected void setLstAudioOperadora(List<String> lstAudioOperadora) {
        this.lstAudioOperadora = lstAudioOperadora;
    }


    protected List<ConfigList> getLstConfig() {
        return lstConfig;
    }


    protected ListView getLsvConfiguracao() {
        return lsvConfiguracao;
    }

    /**
     * Inflates the layout and enables the action-bar Up arrow. It then picks the mode from
     * EXTRA_INIT: the normal settings list, or the first-run info dialog.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_view);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        lsvConfiguracao = findViewById(R.id.lsvConfiguracao);
        btnContinuar = findViewById(R.id.btnContinuarConfig);
        salvar = new SalvarNoAparelho(this);
        // A missing extras bundle leaves init false, which means normal mode.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            init = arguments.getBoolean(EXTRA_INIT);
            // First run shows the Continue button and stores the disable-audio option as false, so
            // audio starts enabled.
            if (init) {
                btnContinuar.setVisibility(View.VISIBLE);
                salvar.inserirOpcaoDesabilitarAudio(false);
            }
        }


        // In normal mode the list is built and wired at once. In first-run mode the same wiring
        // happens later, in InitConfigAsync.onPostExecute, after permissions and detection.
        if (!init) {
            getMenu();

            lsvConfiguracao.setAdapter(new ItemListConfig(this, lstConfig));
            // For checkbox rows the model flag is flipped and the row's CheckBox synced before
            // opcaoLista runs, so every handler reads the new state from item.isSelecionado().
            lsvConfiguracao.setOnItemClickListener((parent, view, position, id) -> {
                ConfigList item = (ConfigList) lsvConfiguracao.getItemAtPosition(position);
                if (item.isMostraCheck()) {
                    CheckBox chk = view.findViewById(R.id.chkListaConfig);
                    item.setSelecionado(!item.isSelecionado());
                    chk.setChecked(item.isSelecionado());
                }
                opcaoLista(item);
            });
        } else {
            mensagemInformativoTelein();
        }

    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // The action-bar Up arrow (android.R.id.home) closes this screen; other items fall through
        // to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied permissions from the first-run batch are collected. If none were denied,
        // detection starts. Otherwise a non-cancelable dialog offers to ask again for only the
        // denied ones, or to close, which still starts detection. InitConfigAsync checks each
        // permission itself, so it copes with partial grants.
        if (requestCode == REQUEST_PERMISSION) {
            List<String> permissionDeny = new ArrayList<>();
            boolean asPermissionsGranted = true;
            // Example: READ_PHONE_STATE granted and ACCESS_FINE_LOCATION denied gives
            // permissionDeny = [ACCESS_FINE_LOCATION], so a retry asks only for location.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionDeny.add(permissions[i]);
                    asPermissionsGranted = false;
                }
            }

            if (asPermissionsGranted) {
                new InitConfigAsync().execute();
            } else {
                @SuppressLint("InlinedApi")
                DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The retry returns into this same method under REQUEST_PERMISSION, so the
                        // cycle repeats until everything is granted or the user picks the negative
                        // button.
                        String[] data = new String[permissionDeny.size()];
                        for (int i = 0; i < permissionDeny.size(); i++) {
                            data[i] = permissionDeny.get(i);
                        }
                        ActivityCompat.requestPermissions(ConfigActivity.this, data, REQUEST_PERMISSION);

                    } else {
                        new InitConfigAsync().execute();
                    }
                };
                new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_config_request_permission_two)
                        .setCancelable(false)
                        .setPositiveButton(R.string.msg_request_permission, onClickListener)
                        .setNegativeButton(R.string.label_fechar, onClickListener).show();

            }
        } else if (requestCode == REQUEST_SEARCH_DDD) {

            // Location permission asked from the "DDD por localização" button: once granted, the
            // search starts directly. On denial nothing happens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pesquisarDDD();
            }

        }
    }


    /**
     * Receives the result of the default-dialer intent that mensagemInformativoTelein and this
     * dialog start. Only resultCode is checked. RESULT_OK moves on to the five-permission request.
     * Any other result shows a dialog: retry the dialer request, or skip, which asks for a shorter
     * set of three permissions under the same request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DiscadorInteligente", resultCode + "-" + requestCode + "-");

        if (resultCode == Activity.RESULT_OK) {
            requestPermissions();
        } else {
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = Common.getDefaultDialerIntent(ConfigActivity.this);
                    startActivityForResult(intent, REQUEST_PERMISSION);
                } else {
                    String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS};
                    ActivityCompat.requestPermissions(ConfigActivity.this, permissions, REQUEST_PERMISSION);
                }
            };
            new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_config_default_dialer)
                    .setCancelable(false)
                    .setPositiveButton(R.string.msg_request_default_dialer, onClickListener)
                    .setNegativeButton(R.string.label_pular, onClickListener).show();
        }
    }


    /**
     * Ends first-run setup. With no DDD it shows a toast and reopens the contacts DDD dialog.
     * Otherwise it saves the DDD, and only if that save returns true does it store the current
     * version code, open PrincipalActivity with CLEAR_TOP and finish this screen.
     */
    public void continuar(View view) {
        if (DDDSelecionado.equals("")) {
            Toast.makeText(this, "Selecione um DDD", Toast.LENGTH_LONG).show();
            SelecionarDDD(false);
        } else {
            if (salvar.inserirDDDAparelho(DDDSelecionado)) {

                SalvarNoAparelho.storeCurrentVersionCode();


                Intent telaPrincipal = new Intent(getApplicationContext(), PrincipalActivity.class);
                telaPrincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(telaPrincipal);
                finish();
            }
        }
    }


    /**
     * Rebuilds lstConfig from the stored settings, so callers set a new adapter afterwards.
     * First-run mode shows only three rows, with their current values: contacts DDD, CSP and
     * received-call toast position. Normal mode builds the full list, and four groups depend on
     * stored state: the calling-DDD rows, the audio-carrier row, the callthru detail rows and the
     * contacts-update row.
     */
    private void getMenu() {
        lstConfig = new ArrayList<>();

        boolean agendaAtualizada = SalvarNoAparelho.agendaAtualizada();

        ConfigList lst = new ConfigList();
        lst.setId(SELECIONAR_DDD);
        lst.setTitulo("DDD padrão dos números de sua agenda");
        lst.setDescricao("Ele é acrescentado nos números da sua agenda que estão sem DDD antes de fazer a identificação da operadora.");
        // Value lines appear only in first-run mode, where InitConfigAsync may already have filled
        // DDDSelecionado and the stored CSP codes.
        if (init && !TextUtils.isEmpty(DDDSelecionado)) {
            lst.setValue("DDD Selecionado automaticamente: " + DDDSelecionado);
        }
        lst.setMostraCheck(false);


        ConfigList lstCSP = new ConfigList();
        lstCSP.setId(SELECIONAR_CSP);
        lstCSP.setTitulo("Seleciona as operadoras nesse aparelho");
        String sCSP = salvar.getCSPAparelho();
        lstCSP.setDescricao("Será selecionado automaticamente o código CSP das operadoras que você selecionar. Para você economizar é necessário acertar na escolha do chip e código CSP.");
        if (init && !TextUtils.isEmpty(sCSP)) {
            lstCSP.setValue("Operadora(s): " + sCSP);
        }
        lstCSP.setMostraCheck(false);


        ConfigList configListPosToast = new ConfigList();
        configListPosToast.setId(POSICAO_TOAST_CHAMADA_RECEBIDA);
        configListPosToast.setTitulo(getString(R.string.toast_ligacao_recebida_titulo));
        configListPosToast.setDescricao(getString(R.string.toast_ligacao_recebida_descricao));
        // The toast position is read here before both positions are reset to "Centro" below. So
        // the row shows whatever was stored before this call.
        if (init) {
            configListPosToast.setValue(SalvarNoAparelho.getPosicaoToastLigacaoRecebida());
        }
        configListPosToast.setMostraCheck(false);


        // First run resets both toast positions to "Centro". Normal mode lists its rows in this
        // order: toast rows, then DDD rows, local-call format, CSP, then audio, CSP-disable,
        // callthru, recording, history and contacts update.
        if (init) {
            lstConfig.add(lst);
            lstConfig.add(lstCSP);
            lstConfig.add(configListPosToast);
            SalvarNoAparelho.storePosicaoToastLigacaoRecebida("Centro");
            SalvarNoAparelho.storePosicaoToastLigacaoRealizada("Centro");
        } else {
            lstConfig.add(configListPosToast);
            ConfigList mensagemTelefoneConectado = new ConfigList();
            mensagemTelefoneConectado.setId(POSICAO_TOAST_CHAMADA_REALIZADA);
            mensagemTelefoneConectado.setTitulo(getString(R.string.toast_ligacao_realizada_titulo));
            mensagemTelefoneConectado.setDescricao(getString(R.string.toast_ligacao_realizada_descricao));
            mensagemTelefoneConectado.setMostraCheck(false);
            lstConfig.add(mensagemTelefoneConectado);
            lstConfig.add(lst);
            String ddd = salvar.getDDDLigacao();
            // The calling-DDD row and its by-location checkbox exist only after a calling DDD has
            // been saved.
            if (!TextUtils.isEmpty(ddd)) {
                ConfigList lstDDDLigacao = new ConfigList();
                lstDDDLigacao.setId(SELECIONAR_DDD_LIGACAO);
                lstDDDLigacao.setTitulo("DDD de ligação");
                lstDDDLigacao.setDescricao("Ele é usado para a busca da operadora do número na hora das ligações e consultas.");
                lstDDDLigacao.setMostraCheck(false);
                lstConfig.add(lstDDDLigacao);

                ConfigList lstDDDLigacaoFromLocation = new ConfigList();
                lstDDDLigacaoFromLocation.setId(ENABLE_CALL_DDD_LOCATION);
                lstDDDLigacaoFromLocation.setTitulo("DDD de Ligação por Localização");
                lstDDDLigacaoFromLocation.setDescricao("O DDD de ligação será atualizado automaticamente a cada 30 min se está opção estiver habilitada");
                lstDDDLigacaoFromLocation.setMostraCheck(true);
                lstDDDLigacaoFromLocation.setSelecionado(SalvarNoAparelho.isCallDDDByLocation());
                lstConfig.add(lstDDDLigacaoFromLocation);
            }
            ConfigList lstCSPLocalFormatCall = new ConfigList();
            lstCSPLocalFormatCall.setId(CONF_LOCAL_CALL_FORMAT);
            lstCSPLocalFormatCall.setTitulo("CSP e DDD Ligação Local");
            lstCSPLocalFormatCall.setDescricao("Adiciona CSP e o DDD em Ligações Locais");
            lstCSPLocalFormatCall.setMostraCheck(true);
            lstCSPLocalFormatCall.setSelecionado(SalvarNoAparelho.isLocalCallFormat());
            lstConfig.add(lstCSPLocalFormatCall);
            lstConfig.add(lstCSP);

            // The audio carrier chooser is hidden while audio is disabled. Toggling
            // DESABILITAR_AUDIO rebuilds the list, so this row appears or disappears at once.
            if (!SalvarNoAparelho.isAudioDisabled()) {
                ConfigList lstOpcoesAudio = new ConfigList();
                lstOpcoesAudio.setId(OPCOES_AUDIO);
                lstOpcoesAudio.setTitulo("Operadoras para informar via áudio");
                lstOpcoesAudio.setDescricao("Selecione as operadoras que deseja mensagem por áudio em ligações.");
                lstOpcoesAudio.setMostraCheck(false);
                lstConfig.add(lstOpcoesAudio);
            }

            ConfigList lstDesabilitarAudio = new ConfigList();
            lstDesabilitarAudio.setId(DESABILITAR_AUDIO);
            lstDesabilitarAudio.setTitulo("Desabilitar Audio");
            lstDesabilitarAudio.setDescricao("Desabilitar áudio informando operadora em ligações");
            lstDesabilitarAudio.setMostraCheck(true);
            lstDesabilitarAudio.setSelecionado(SalvarNoAparelho.isAudioDisabled());
            lstConfig.add(lstDesabilitarAudio);

            ConfigList lstDesabilitarCSP = new ConfigList();
            lstDesabilitarCSP.setId(DESABILITAR_CSP);
            lstDesabilitarCSP.setTitulo("Desabilitar código de operadora");
            lstDesabilitarCSP.setDescricao("Desabilitar código de operadora para viagens internacionais");
            lstDesabilitarCSP.setMostraCheck(true);
            lstDesabilitarCSP.setSelecionado(salvar.desabilitarCSP());
            lstConfig.add(lstDesabilitarCSP);

            boolean enableCallthru = SalvarNoAparelho.isEnableCallthru();

            ConfigList lstEnableCallthru = new ConfigList();
            lstEnableCallthru.setId(ENABLE_CALLTHRU);
            lstEnableCallthru.setTitulo("Ativar Callthru");
            lstEnableCallthru.setDescricao("Habilita a função de callthru");
            lstEnableCallthru.setMostraCheck(true);
            lstEnableCallthru.setSelecionado(enableCallthru);
            lstConfig.add(lstEnableCallthru);

            // Number, wait time and mode rows exist only while callthru is enabled. Toggling
            // ENABLE_CALLTHRU rebuilds the list.
            if (enableCallthru) {
                ConfigList configListCallthruDialNumber = new ConfigList();
                configListCallthruDialNumber.setId(CALLTHRU_DIAL_NUMBER);
                configListCallthruDialNumber.setTitulo("Callthru Número");
                configListCallthruDialNumber.setDescricao("O número que será discado para a realização do callthru");
                configListCallthruDialNumber.setMostraCheck(false);
                lstConfig.add(configListCallthruDialNumber);

                ConfigList configListWaitTime = new ConfigList();
                configListWaitTime.setId(CALLTHRU_WAIT_TIME);
                configListWaitTime.setTitulo("Tempo de Espera");
                configListWaitTime.setDescricao("O tempo para realizar a discagem do número de destino após o atendimento da chamada");
                configListWaitTime.setMostraCheck(false);
                lstConfig.add(configListWaitTime);

                ConfigList configListCallthruMode = new ConfigList();
                configListCallthruMode.setId(CALLTHRU_MODE);
                configListCallthruMode.setTitulo("Modo do Callthru");
                configListCallthruMode.setDescricao("Escolhe o modo que o callthru será realizado, DTMF, on-line ou ambos");
                configListCallthruMode.setMostraCheck(false);
                lstConfig.add(configListCallthruMode);
            }

            ConfigList configListIpbxRecordingEnable = new ConfigList();
            configListIpbxRecordingEnable.setId(ENABLE_IPBX_CALL_RECORDING);
            configListIpbxRecordingEnable.setTitulo("Gravação Chamada IPBX (BETA)");
            configListIpbxRecordingEnable.setDescricao("Ativa a gravação de chamada pela integração IPBX. OBS.: Funcionalidade em fase beta, pode não funcionar em alguns casos");
            // Checked whenever a recording enable date is stored. opcaoLista stores a timestamp
            // when the box is ticked and null when it is cleared.
            configListIpbxRecordingEnable.setSelecionado(!TextUtils.isEmpty(SalvarNoAparelho.getRecorgingEnableDate()));
            configListIpbxRecordingEnable.setMostraCheck(true);
            lstConfig.add(configListIpbxRecordingEnable);

            ConfigList lstExcluirHistorico = new ConfigList();
            lstExcluirHistorico.setId(LIMPAR_HISTORICO);
            lstExcluirHistorico.setTitulo("Limpar Histórico");
            lstExcluirHistorico.setDescricao("Os dados de histórico de consultas e histórico de ligações serão apagados");
            lstExcluirHistorico.setMostraCheck(false);
            lstConfig.add(lstExcluirHistorico);


            // Shown only when SalvarNoAparelho.agendaAtualizada() is true. The interval is wrapped
            // in <b> tags inside the description, and tapping the row does nothing (its case in
            // opcaoLista is empty).
            if (agendaAtualizada) {
                ConfigList configListAgendaAtualizar = new ConfigList();
                configListAgendaAtualizar.setId(INFORME_PROX_ATUALIZACAO);
                configListAgendaAtualizar.setTitulo("Atualizar operadoras dos contatos");
                configListAgendaAtualizar.setDescricao("<b>" + SalvarNoAparelho.getContactsUpdateInterval() + "</b> dias para a proxima atualização das operadoras da agenda");
                configListAgendaAtualizar.setMostraCheck(false);
                lstConfig.add(configListAgendaAtualizar);
            }

        }
    }


    /**
     * Runs the action for a tapped row by its id. Checkbox rows persist item.isSelecionado(),
     * which the click listener has already flipped. Rows without a checkbox open a dialog.
     */
    private void opcaoLista(ConfigList item) {
        switch (item.getId()) {
            case SELECIONAR_DDD:
                SelecionarDDD(false);
                break;
            case SELECIONAR_CSP:
                selecionarCSP();
                break;
            case DESABILITAR_CSP:
                salvar.inserirOpcaoDesabilitarCSP(item.isSelecionado());
                break;
            // Changing the audio option changes which rows exist, so the menu is rebuilt and the
            // adapter replaced. When audio becomes enabled again, the carrier chooser opens at
            // once.
            case DESABILITAR_AUDIO:
                salvar.inserirOpcaoDesabilitarAudio(item.isSelecionado());
                getMenu();
                lsvConfiguracao.setAdapter(new ItemListConfig(ConfigActivity.this, lstConfig));
                if (!item.isSelecionado()) {
                    selecionarOperadoraAudio();
                }
                break;
            case OPCOES_AUDIO:
                selecionarOperadoraAudio();
                break;
            case LIMPAR_HISTORICO:
                excluirHistorico();
                break;
            case INFORME_PROX_ATUALIZACAO:
                break;
            case SELECIONAR_DDD_LIGACAO:
                SelecionarDDD(true);
                break;
            // Same rebuild as for audio. Turning callthru on also asks for the dial number right
            // away, since the detail rows now appear.
            case ENABLE_CALLTHRU:
                SalvarNoAparelho.storeEnableCallthru(item.isSelecionado());
                getMenu();
                lsvConfiguracao.setAdapter(new ItemListConfig(ConfigActivity.this, lstConfig));
                if (item.isSelecionado()) {
                    setCallthruDialNumber();
                }
                break;
            case CALLTHRU_DIAL_NUMBER:
                setCallthruDialNumber();
                break;
            case CALLTHRU_WAIT_TIME:
                setCallthruWaitTime();
                break;
            case CALLTHRU_MODE:
                setCallthruMode();
                break;
            case POSICAO_TOAST_CHAMADA_RECEBIDA:
                setPosicaoToastLigacao(POSICAO_TOAST_CHAMADA_RECEBIDA);
                break;
            case POSICAO_TOAST_CHAMADA_REALIZADA:
                setPosicaoToastLigacao(POSICAO_TOAST_CHAMADA_REALIZADA);
                break;
            case ENABLE_IPBX_CALL_RECORDING:
                // A timestamp string when the box is ticked, null when cleared. getMenu shows the
                // box as ticked only while a non-empty value is stored.
                SalvarNoAparelho.storeRecordingEnableDate(item.isSelecionado() ? DateUtil.getTimestampAsString(true) : null);
                break;
            case CONF_LOCAL_CALL_FORMAT:
                SalvarNoAparelho.storeLocalCallFormat(item.isSelecionado());
                break;
            case ENABLE_CALL_DDD_LOCATION:
                SalvarNoAparelho.storeCallDDDByLocation(item.isSelecionado());
                break;
        }
    }


    /**
     * Shows a single-choice list of DDD labels from Common.getDDDs, used for either the calling
     * DDD or the contacts DDD. The first label starting with the current value is preselected,
     * falling back to index 0. The code is the text before the first "-" with spaces removed: a
     * label "11 - X" yields "11".
     */
    private void SelecionarDDD(boolean dddLigacao) {
        String[] lstDdd = Common.getDDDs(this, init);
        // dddLigacao true edits the calling DDD, and false edits the default DDD for contacts.
        String DDD = dddLigacao ? Common.DDDLigacao : Common.DDDUsuario;
        int itemSelecionado = 0;
        if (!DDD.equals("")) {
            for (int i = 0; i < lstDdd.length; i++) {
                if (lstDdd[i].startsWith(DDD)) {
                    itemSelecionado = i;
                    break;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (dddLigacao) {
            builder.setTitle("DDD para ligação");
        } else {
            builder.setTitle("DDD padrão dos números de sua agenda");
        }
        // The location button is offered only for the contacts DDD. Without fine location
        // permission it requests it under REQUEST_SEARCH_DDD, and onRequestPermissionsResult
        // continues the search. Without a connection it shows a toast instead.
        if (!dddLigacao) {
            builder.setPositiveButton("DDD por localização", (dialog, which) -> {
                if (ContextCompat.checkSelfPermission(ConfigActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String[] data = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                    ActivityCompat.requestPermissions(ConfigActivity.this, data, REQUEST_SEARCH_DDD);
                } else {
                    if (AndroidUtil.isConnected()) {
                        pesquisarDDD();
                    } else {
                        Toast.makeText(ConfigActivity.this, R.string.msg_sem_internet, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());
        builder.setSingleChoiceItems(lstDdd, itemSelecionado, (dialog, item) -> {
            // In first-run mode index 0 is ignored, so no save happens and the dialog stays open.
            // If saving the chosen code fails, the stored DDD is reset to "", and
            // Common.DDDUsuario is cleared only if that reset save succeeds.
            if (init) {
                if (item != 0) {
                    DDDSelecionado = lstDdd[item].split("-")[0].replace(" ", "");

                    if (salvar.inserirDDDAparelho(DDDSelecionado)) {
                        Common.DDDUsuario = DDDSelecionado;
                        alerta.dismiss();
                    } else {
                        if (salvar.inserirDDDAparelho(""))
                            Common.DDDUsuario = "";
                    }
                }

            } else {
                // In normal mode the calling DDD is stored with the current date and time, without
                // checking the result. The contacts DDD updates Common.DDDUsuario only when the
                // save succeeds. Either way the dialog closes at the end.
                DDDSelecionado = lstDdd[item].split("-")[0].replace(" ", "");
                if (dddLigacao) {
                    salvar.inserirHoraDDD(Common.getDataAtual(true));
                    salvar.inserirDDDLigacaoAparelho(DDDSelecionado);
                    Common.DDDLigacao = DDDSelecionado;
                } else {
                    if (salvar.inserirDDDAparelho(DDDSelecionado)) {
                        Common.DDDUsuario = DDDSelecionado;
                        alerta.dismiss();
                    }
                }
                alerta.dismiss();
            }
        });
        // Assigned before show so that the selection listener's alerta.dismiss() closes this
        // dialog and not an older one.
        alerta = builder.create();
        alerta.show();

    }

    /**
     * Looks up the DDD from the device location off the main thread, behind a progress dialog that
     * cannot be cancelled. An empty result gives a toast. A found DDD shows a confirmation dialog
     * whose Confirm button sets Common.DDDUsuario, DDDSelecionado and the stored DDD.
     */
    @SuppressLint("StaticFieldLeak")
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    private void pesquisarDDD() {
        new AsyncTask<Void, String, String>() {
            ProgressDialog dialog;


            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(ConfigActivity.this);
                dialog.setMessage("Procurando DDD...");
                dialog.setCancelable(false);
                dialog.show();
            }


            @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
            @Override
            protected String doInBackground(Void... voids) {
                // Uses the application context from App rather than the activity for the
                // background lookup.
                return Common.getDDDByLocation(App.getContext());
            }


            @Override
            protected void onPostExecute(String s) {
                // Any exception while handling the result, including from the result value itself,
                // is logged at debug level and otherwise swallowed.
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (!s.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
                        builder.setTitle("DDD encontrado");
                        builder.setInverseBackgroundForced(true);
                        builder.setMessage("DDD encontrado: " + s);
                        builder.setNegativeButton("Cancelar", null);
                        builder.setPositiveButton("Confirmar", (dialog, which) -> {
                            Common.DDDUsuario = s;
                            DDDSelecionado = s;
                            salvar.inserirDDDAparelho(s);
                        });
                        alerta = builder.create();
                        alerta.show();
                    } else {
                        Toast.makeText(ConfigActivity.this, "Não foi possível encontrar DDD, por favor tente mais tarde", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * Asks for confirmation in a custom dialog built from alert_message_view, with its image area
     * hidden. On OK it opens a HistoricoDao, deletes all rows and closes the DAO in finally, so
     * the DAO is closed even when the delete throws. The dialog closes after either outcome.
     */
    public void excluirHistorico() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_message_view);
        dialog.setTitle("Deseja excluir o histórico?");
        Button btnCancel = dialog.findViewById(R.id.btnCancelar);
        Button btnOk = dialog.findViewById(R.id.btnAceitar);
        LinearLayout imagem = dialog.findViewById(R.id.linearImage);
        TextView message = dialog.findViewById(R.id.txvCorpoMensagem);
        message.setText("Os dados de histórico de consultas e histórico de ligações serão apagados");
        imagem.setVisibility(View.GONE);
        dialog.setCancelable(true);

        btnOk.setOnClickListener(v -> {
            HistoricoDao dao = new HistoricoDao();
            try {
                dao.open();
                dao.deleteAll();
            } catch (Exception e) {
                Log.e(ConfigActivity.class.getSimpleName(), e.getMessage(), e);
            } finally {
                dao.close();
            }
            dialog.cancel();
        });

        btnCancel.setOnClickListener(v -> dialog.cancel());

        dialog.show();
    }


    /**
     * Multi-choice list of the audio carriers. Every entry starts checked. Each stored audio entry
     * that is a prefix of a label unchecks that label and adds it to operadoras. Unchecking an
     * entry adds it to operadoras and checking removes it, so the saved string always lists the
     * unchecked labels. Example: stored "A" with labels "A - x" and "B - y" leaves B checked and
     * operadoras = ["A - x"].
     */
    private void selecionarOperadoraAudio() {
        final String[] csps = Common.getOperadorasAudio();
        boolean[] checkedBlockedOperator = new boolean[csps.length];
        List<String> operadorasAudio = getOperadorasBloqueadasAudio();
        final List<String> operadoras = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        for (int i = 0; i < checkedBlockedOperator.length; i++) {
            checkedBlockedOperator[i] = true;
            for (int j = 0; j < operadorasAudio.size(); j++) {
                String s = operadorasAudio.get(j);
                String csp = csps[i];
                if (csp.startsWith(s)) {
                    checkedBlockedOperator[i] = false;
                    operadoras.add(csps[i]);
                }
            }
        }

        builder.setTitle("Operadoras que deseja receber mensagem de audio.");
        builder.setNegativeButton("Cancelar", null);
        // The positive button gets a null listener here and is rebound after show() through
        // getButton, which returns the button only once the dialog is showing. This bypasses the
        // builder's automatic dismiss, so the handler decides when to close.
        builder.setPositiveButton("Salvar", null);
        builder.setMultiChoiceItems(csps, checkedBlockedOperator, (dialog, which, isChecked) -> {
            String csp = csps[which];
            if (!isChecked) {
                operadoras.add(csp);
            } else {
                if (operadoras.contains(csp)) {
                    operadoras.remove(csp);
                }
            }
        });

        alerta = builder.create();
        alerta.show();
        Button btn = alerta.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(v -> {
            // Joins with a leading comma and then strips it. For example ["X", "Y"] becomes ",X,Y"
            // and then "X,Y". An empty selection stores "".
            String valor = "";
            for (String op : operadoras) {
                valor += "," + op;
            }
            if (valor.startsWith(",")) {
                valor = valor.substring(1);
            }
            Log.i("AUDIO DESABILITADOS", valor);
            salvar.inserirOperadorasAudio(valor);
            alerta.dismiss();
        });
    }


    /**
     * Multi-choice list of CSP labels, preselecting those that start with a stored code. Each
     * toggle also adds or removes the carrier name taken after " - ", so every label must contain
     * " - " or index 1 throws. Saving is refused while more than three codes are ticked, and the
     * dialog stays open. Otherwise the codes and the audio list are stored.
     */
    private void selecionarCSP() {
        final String[] csps = Common.getCSPS(this, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> lstSelecionado = getCSPSelecionado();
        List<String> list = new ArrayList<>();

        boolean[] checkedCSP = new boolean[csps.length];
        if (lstSelecionado.size() > 0) {
            for (int i = 0; i < checkedCSP.length; i++) {
                for (int j = 0; j < lstSelecionado.size(); j++) {
                    String csp = lstSelecionado.get(j);
                    if (csps[i].startsWith(csp)) {
                        checkedCSP[i] = true;
                        list.add(csps[i]);
                    }
                }
            }
        }

        // Reloads the audio list from storage so the toggles below edit the current saved set. An
        // empty stored string leaves the list empty.
        lstAudioOperadora = new ArrayList<>();
        String opAudio = SalvarNoAparelho.getOperadorasAudio();
        if (!opAudio.equals("")) {
            if (opAudio.contains(",")) {
                lstAudioOperadora.addAll(Arrays.asList(opAudio.split(",")));
            } else {
                lstAudioOperadora.add(opAudio);
            }
        }


        builder.setTitle("Selecione o Código de operadora do seu número");
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Salvar", null);
        builder.setMultiChoiceItems(csps, checkedCSP, (dialog, which, isChecked) -> {
            String csp = csps[which];
            String operadora = csp.split(" - ")[1];
            if (isChecked) {
                list.add(csp);
                if (!lstAudioOperadora.contains(operadora)) {
                    lstAudioOperadora.add(operadora);
                }
            } else if (list.contains(csp)) {
                list.remove(csp);
                if (lstAudioOperadora.contains(operadora)) {
                    lstAudioOperadora.remove(operadora);
                }
            }
        });

        alerta = builder.create();
        alerta.show();
        Button btn = alerta.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(v -> {
            boolean close = true;
            // More than three selected codes keeps close false, so the dialog stays open for the
            // user to untick some.
            if (list.size() > 3) {
                close = false;
                Toast.makeText(ConfigActivity.this, "Você pode selecionar até no máximo 3 CSPS", Toast.LENGTH_SHORT).show();
            } else {
                String valor = "";
                for (String csp : list) {
                    valor += "," + csp;
                }

                if (valor.startsWith(",")) {
                    valor = valor.substring(1);
                }

                salvar.inserirCSPAparelho(valor);
                atualizaOperadoraAudio();
                Toast.makeText(ConfigActivity.this, "CSPS Selecionados com sucesso!", Toast.LENGTH_SHORT).show();
            }

            if (close) {
                alerta.dismiss();
            }

        });
    }


    /**
     * Parses the stored comma-separated CSP string and drops one leading "0" from each code, so
     * that labels can be matched by prefix. Example: "0X,Y" gives ["X", "Y"]. A null or empty
     * string gives an empty list.
     */
    private List<String> getCSPSelecionado() {
        String csp = salvar.getCSPAparelho();
        List<String> list = new ArrayList<>();
        if (csp != null && csp.length() > 0) {
            if (csp.contains(",")) {
                String[] lstCSP = csp.split(",");
                for (String s : lstCSP) {
                    if (s.startsWith("0")) {
                        s = s.substring(1);
                    }
                    list.add(s);
                }
            } else {
                if (csp.startsWith("0")) {
                    csp = csp.substring(1);
                }
                list.add(csp);
            }
        }

        return list;
    }


    /**
     * Persists lstAudioOperadora as a comma-joined string, only when it is non-empty. An empty
     * list leaves the previously stored audio carriers unchanged.
     */
    private void atualizaOperadoraAudio() {
        if (lstAudioOperadora.size() > 0) {
            String operadoras = "";
            for (String s : lstAudioOperadora) {
                operadoras += "," + s;
            }
            operadoras = operadoras.substring(1);
            salvar.inserirOperadorasAudio(operadoras);
        }
    }


    /**
     * Splits the stored audio carrier string on commas. A value without a comma becomes a
     * one-element list, and a null or empty value gives an empty list.
     */
    private List<String> getOperadorasBloqueadasAudio() {
        String operadoras = SalvarNoAparelho.getOperadorasAudio();
        List<String> list = new ArrayList<>();
        if (operadoras != null && operadoras.length() > 0) {
            if (operadoras.contains(",")) {
                String[] lstCSP = operadoras.split(",");
                for (String s : lstCSP) {
                    list.add(s);
                }
            } else {
                list.add(operadoras);
            }
        }

        return list;
    }


    /**
     * Stores "Topo", "Centro" or "Inferior" for list index 0, 1 or 2. idToast selects whether the
     * outgoing-call or the incoming-call position is written; any other id writes nothing.
     */
    private void setPosicaoToastLigacao(int idToast) {
        final String[] lst = {"Topo", "Centro", "Inferior"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.toast_position_dialog_title));
        builder.setItems(lst, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (idToast == POSICAO_TOAST_CHAMADA_REALIZADA) {
                        SalvarNoAparelho.storePosicaoToastLigacaoRealizada("Topo");
                    } else if (idToast == POSICAO_TOAST_CHAMADA_RECEBIDA) {
                        SalvarNoAparelho.storePosicaoToastLigacaoRecebida("Topo");
                    }
                    break;
                case 1:
                    if (idToast == POSICAO_TOAST_CHAMADA_REALIZADA) {
                        SalvarNoAparelho.storePosicaoToastLigacaoRealizada("Centro");
                    } else if (idToast == POSICAO_TOAST_CHAMADA_RECEBIDA) {
                        SalvarNoAparelho.storePosicaoToastLigacaoRecebida("Centro");
                    }
                    break;
                case 2:
                    if (idToast == POSICAO_TOAST_CHAMADA_REALIZADA) {
                        SalvarNoAparelho.storePosicaoToastLigacaoRealizada("Inferior");
                    } else if (idToast == POSICAO_TOAST_CHAMADA_RECEBIDA) {
                        SalvarNoAparelho.storePosicaoToastLigacaoRecebida("Inferior");
                    }
                    break;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Edits the callthru number, prefilled with the stored value. Only text longer than seven
     * characters is saved; shorter or empty input shows a toast. Buttons set on the builder close
     * the dialog after their listener runs, so it closes in both cases.
     */
    public void setCallthruDialNumber() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Número Callthru");

        EditText edtx = new EditText(this);
        edtx.setText(SalvarNoAparelho.getCallthruDialNumber());
        edtx.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(edtx);
        builder.setPositiveButton("Salvar", (dialog, which) -> {
            String number = edtx.getText().toString();
            if (!TextUtils.isEmpty(number) && number.length() > 7) {
                SalvarNoAparelho.storeCallthruDialNumber(number);
                dialog.dismiss();
            } else {
                Toast.makeText(App.getContext(), "Número Inválido", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }


    public void setCallthruWaitTime() {
        final String[] lst = {"Pequeno", "Médio", "Longo"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tempo de Espera Callthru");
        // Stores index plus one: Pequeno gives 1, Médio gives 2, Longo gives 3.
        builder.setItems(lst, (dialog, which) -> SalvarNoAparelho.storeCallthruWaitTime(which + 1));
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Stores the chosen label itself ("Ambos", "DTMF" or "On-Line") as the callthru mode.
     */
    public void setCallthruMode() {
        final String[] lst = {"Ambos", "DTMF", "On-Line"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Modo do Callthru");
        builder.setItems(lst, (dialog, which) -> {
            switch (which) {
                case 0:
                    SalvarNoAparelho.storeCallthruMode("Ambos");
                    break;
                case 1:
                    SalvarNoAparelho.storeCallthruMode("DTMF");
                    break;
                case 2:
                    SalvarNoAparelho.storeCallthruMode("On-Line");
                    break;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Non-cancelable first-run info dialog. On API 23 and up its button uses a different label and
     * leads to the permission flow. If the app is already the default dialer it requests
     * permissions; otherwise it launches the default-dialer intent, whose result lands in
     * onActivityResult. Below API 23, where runtime permissions do not exist, it starts
     * InitConfigAsync directly.
     */
    public void mensagemInformativoTelein() {
        int text = R.string.label_continuar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text = R.string.msg_info_botao;
        }
        AlertDialog informativo = new AlertDialog.Builder(this).setTitle(R.string.msg_info_titulo)
                .setInverseBackgroundForced(true)
                .setCancelable(false)
                .setMessage(R.string.msg_info_corpo)
                .setPositiveButton(text, (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Common.isDefaultDialer(ConfigActivity.this)) {
                            requestPermissions();
                        } else {
                            Intent intent = Common.getDefaultDialerIntent(ConfigActivity.this);
                            startActivityForResult(intent, REQUEST_PERMISSION);
                        }
                    } else {
                        new InitConfigAsync().execute();
                    }

                }).create();


        // Back closes the whole screen when the key is released. Returning false leaves the event
        // to default handling.
        informativo.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
            }
            return false;
        });
        informativo.show();
    }


    /**
     * Asks for the five permissions that first-run detection and call handling use. The answer
     * arrives in onRequestPermissionsResult under REQUEST_PERMISSION.
     */
    public void requestPermissions() {
        String[] permissoes = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.PROCESS_OUTGOING_CALLS};
        ActivityCompat.requestPermissions(this, permissoes, REQUEST_PERMISSION);
    }


    /**
     * Returns true without inflating anything, so no menu items appear; the Up arrow is handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * First-run detection behind a progress dialog. The background step takes the DDD from the SIM
     * line number or, failing that, from location. It maps up to three active SIM subscriptions,
     * or the network operator name before API 22, to CSP labels, then stores the codes and their
     * carrier names for audio. onPostExecute then builds and wires the short list.
     */
    @SuppressLint("StaticFieldLeak")
    private class InitConfigAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Lazily filled cache of the CSP labels, reused across calls to getCSP.
         */
        String[] CSPArray;
        ProgressDialog dialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ConfigActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(ConfigActivity.this.getString(R.string.dialog_msg_config_auto_inicial));
            dialog.show();
        }


        /**
         * Returns the first CSP label that contains the given carrier name, compared
         * case-insensitively. A null or empty name, or no match, returns "".
         */
        private String getCSP(String operadoraPorExtenso) {
            if (CSPArray == null) {
                CSPArray = Common.getCSPS(ConfigActivity.this, false);
            }
            if (!TextUtils.isEmpty(operadoraPorExtenso)) {
                String operador = operadoraPorExtenso.toLowerCase();
                for (String option : CSPArray) {
                    if (option.toLowerCase().contains(operador)) {
                        return option;
                    }
                }
            }
            return "";
        }


        @Override
        protected Void doInBackground(Void... voids) {
            TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            boolean readPhoneState = ContextCompat.checkSelfPermission(ConfigActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            if (readPhoneState) {
                String number = telephonyManager.getLine1Number();

                if (!TextUtils.isEmpty(number)) {
                    // Removes "+55" and keeps only 10- or 11-character results, taking their first
                    // two characters as the DDD. For example "+55" followed by 11 digits leaves 11
                    // digits, and the first two become DDDSelecionado.
                    number = number.replace("+55", "");
                    if (number.length() > 9 && number.length() < 12) {
                        setDDDSelecionado(number.substring(0, 2));
                    }
                }
            }

            // Location is tried only when the line number gave no DDD and fine location is
            // granted. This path also sets Common.DDDUsuario.
            if (TextUtils.isEmpty(getDDDSelecionado()) &&
                    ContextCompat.checkSelfPermission(ConfigActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                String ddd = Common.getDDDByLocation(ConfigActivity.this);
                if (!TextUtils.isEmpty(ddd)) {
                    setDDDSelecionado(ddd);
                    Common.DDDUsuario = ddd;
                }
            }
            List<String> opSim = new ArrayList<>();

            // On API 22 and up every active subscription is checked. The counter limits the loop
            // to the first three subscriptions examined, whether or not each one matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(ConfigActivity.this,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(App.getContext());
                    List<SubscriptionInfo> availableSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                    int limit = 0;
                    if (!Util.isEmpty(availableSubscriptions)) {
                        for (SubscriptionInfo subscription : availableSubscriptions) {
                            if (limit >= 3) {
                                break;
                            } else {

                                // Tries the carrier name first and falls back to the
                                // subscription's display name when the carrier name matches no CSP
                                // label.
                                String operadoraPorExtenso = subscription.getCarrierName() != null ? subscription.getCarrierName().toString() : null;
                                String CSP = getCSP(operadoraPorExtenso);
                                if (TextUtils.isEmpty(CSP)) {
                                    operadoraPorExtenso = subscription.getDisplayName() != null ? subscription.getDisplayName().toString() : null;
                                    CSP = getCSP(operadoraPorExtenso);
                                }
                                if (!TextUtils.isEmpty(CSP)) {
                                    opSim.add(CSP);
                                }
                            }
                            limit++;
                        }
                    }
                }
            } else {
                String operadoraPorExtenso = telephonyManager.getNetworkOperatorName();
                String CSP = getCSP(operadoraPorExtenso);
                if (!TextUtils.isEmpty(CSP)) {
                    opSim.add(CSP);
                }
            }

            // Joins the matched labels with commas and collects the text after " - " of each as
            // the audio carrier list. Both are stored, so later dialogs open with these SIM
            // carriers preselected.
            if (!Util.isEmpty(opSim)) {
                String codigos = "";
                List<String> opAudio = new ArrayList<>();
                for (String csp : opSim) {
                    codigos += "," + csp;
                    String operadora = csp.split(" - ")[1];
                    opAudio.add(operadora);
                }
                if (!TextUtils.isEmpty(codigos)) {
                    codigos = codigos.substring(1);
                    salvar.inserirCSPAparelho(codigos);
                    setLstAudioOperadora(opAudio);
                    atualizaOperadoraAudio();
                }
            }

            return null;
        }


        /**
         * Builds the first-run menu, where init is true, so the rows show the values just
         * detected. It then installs the same tap handling as onCreate and dismisses the progress
         * dialog. Any exception is logged and closes the screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                getMenu();

                ListView lsv = getLsvConfiguracao();
                lsv.setAdapter(new ItemListConfig(ConfigActivity.this, getLstConfig()));

                lsv.setOnItemClickListener((parent, view, position, id) -> {
                    ConfigList item = (ConfigList) getLsvConfiguracao().getItemAtPosition(position);
                    if (item.isMostraCheck()) {
                        CheckBox chk = view.findViewById(R.id.chkListaConfig);
                        item.setSelecionado(!item.isSelecionado());
                        chk.setChecked(item.isSelecionado());
                    }
                    opcaoLista(item);
                });
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                finish();
            }
        }
    }
}
