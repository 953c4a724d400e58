/*
 * Looks up phone carriers and runs the dialer actions that go with them, plus bulk imports of
 * device contacts and recent call log. Init either dials the raw number through ACTION_CALL or
 * starts PesquisaNumero, which reads a local contact name, asks Common.getOperator for the
 * carrier, saves a history row and fills the screen's views. The migration methods load device
 * rows into instance lists, send their numbers in batches of up to 40 to ConsultaNumerosWs, and
 * write the returned carriers back to local storage. Instance fields (actv, lstAgenda, teleinBD,
 * salvar, lstHistoricoTelefone, posicaoAtualizarAgenda) are filled by the setup methods before
 * their AsyncTasks read them, and the static currentSearchingTask is what AbortaRequisicaoTask
 * cancels.
 */
package com.privodex.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresPermission;
import androidx.core.app.NotificationCompat;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.SQLite.TeleinBD;
import com.privodex.Ws.ConsultaNumerosWs;
import com.privodex.dao.HistoricoDao;
import com.privodex.dao.TelefoneIPBXDao;
import com.privodex.models.Agenda;
import com.privodex.models.Historico;
import com.privodex.principal.CustomKeyboard;
import com.privodex.principal.GraficoActivity;
import com.privodex.principal.HistoryActivity;
import com.privodex.principal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each constructor sets at most one field, so views, teleinBD and salvar stay null until Init or
 * one of the migration methods assigns them.
 */
public class ConsultaOperadora {

    /**
     * Opened once at construction; every use below still calls open() before and close() after its
     * own query or insert.
     */
    private HistoricoDao mDao = new HistoricoDao().open();
    private EditText edtNumero;
    private TextView txvOperadora;
    private TextView txvOperadoraCompleta;
    private View linearPesquisando;
    private ImageView imgvOperadora;
    private TeleinBD teleinBD;
    private SalvarNoAparelho salvar;
    /**
     * Overwritten by Init, migrarAgendaExterna and migrarHistoricoAparelho, so background tasks
     * use whichever context was set last; MigrarHistoricoTask casts it to Activity when it opens
     * the next screen.
     */
    private Context actv;
    private List<Agenda> lstAgenda;
    /**
     * Index into MigrarAgendaTask.enviados that advances with each reply entry;
     * migrarAgendaExterna resets it to 0 before a migration.
     */
    private int posicaoAtualizarAgenda = 0;
    /**
     * Normalized form produced by Common.getOnlyNumber, used for the lookup, while numeroInteiro
     * keeps the number as typed so it can be reformatted from the lookup result.
     */
    private String numeroConsultar;
    private String numeroInteiro = "";
    private TextView contatoNomeTextView;
    private boolean isHistorico;

    /**
     * Static so that AbortaRequisicaoTask, a static nested class, can reach the most recent
     * search; each Init call with ligar false replaces it.
     */
    private static PesquisaNumero currentSearchingTask;

    private List<Historico> lstHistoricoTelefone;
    private CustomKeyboard mCustomKeyboard;
    /**
     * Shared by the permission-denied notification and MigrarAgendaTask's progress notification,
     * so the latter replaces the former; MigrarHistoricoTask uses its own id 2.
     */
    private final int NOTIFY_ID = 1;

    /**
     * Inicia a classe de consulta de operadora informando as possibilidades de cada tipo de view
     *
     * @param activity
     */
    public ConsultaOperadora(Context activity) {
        this.actv = activity;
    }

    /**
     * Inicia a classe de consulta de operadora informando as possibilidades de cada tipo de view
     *
     * @param customKeyboard
     */
    public ConsultaOperadora(CustomKeyboard customKeyboard) {
        this.mCustomKeyboard = customKeyboard;
    }

    public ConsultaOperadora() {
    }


    /**
     * Inicia as variáveis e dispara tarefas de pesquisar operadora ou ligar para o numero automatico
     *
     * @param actv
     * @param numero
     * @param ligar
     */
    public void Init(Activity actv, String numero, boolean ligar) {
        // The views must be looked up before txvOperadoraCompleta is read below.
        this.actv = actv;
        salvar = new SalvarNoAparelho(actv);
        this.numeroInteiro = numero;
        teleinBD = new TeleinBD(actv);
        txvOperadora = actv.findViewById(R.id.txvRespOperadora);
        txvOperadoraCompleta = actv.findViewById(R.id.txvOperadoraCompleta);
        edtNumero = actv.findViewById(R.id.edtNumeroDigitado);
        imgvOperadora = actv.findViewById(R.id.imgvLogoOperadora);
        linearPesquisando = actv.findViewById(R.id.linearPesquisando);
        contatoNomeTextView = actv.findViewById(R.id.contato_nome_textview);

        // Formatar numero sem tirar a mascara da 99
        Set<String> prefixosSME = SalvarNoAparelho.getPrefixosSME();
        // The text PesquisaNumero last wrote here, in the form "a-b-c", serves both as the default
        // carrier for normalizing the number and as the carrier recorded when dialing.
        String operadoraPadrao = txvOperadoraCompleta.getText().toString();
        numeroConsultar = Common.getOnlyNumber(numero, true, false, prefixosSME, operadoraPadrao);

        // With ligar set no search starts, and the raw numero, not numeroConsultar, is dialed.
        if (ligar) {
            ligar(numero, operadoraPadrao);
        } else {
            // The thread pool executor lets this search run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            currentSearchingTask = new PesquisaNumero();
            currentSearchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Liga para um determinado numero usando o intent padrao do celular
     *
     * @param numero
     * @param operadoraCompletaDiscagem
     */
    private void ligar(String numero, String operadoraCompletaDiscagem) {

        try {
            // Cancela a requisicao em andamento, se houver
            new AbortaRequisicaoTask().execute();
            ligarIntent(numero, operadoraCompletaDiscagem);
        } catch (ActivityNotFoundException activityException) {
            // Only ActivityNotFoundException is caught here; any other exception goes to the
            // caller, but the finally block still runs.
            Log.e("DiscadorInteligente", activityException.getMessage(), activityException);

        } finally {
            // The consulting flag is cleared on every path, including a failed call.
            Common.ISCONSULTANDO = false;
        }
    }

    private void ligarIntent(String numero, String operadoraCompletaDiscagem) {

        // Set before startActivity, so it holds the new carrier even if the call intent fails.
        Common.OperadoraCerta = operadoraCompletaDiscagem;// atualiza a operadora usada na ligacao
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Uri.encode escapes characters such as '#' and '*', so they stay part of the dialed
        // number instead of being parsed as URI syntax.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(numero)));

        actv.startActivity(callIntent);

    }

    /**
     * Pesquisa a OPERADORA de um determinado numero
     */
    @SuppressLint("StaticFieldLeak")
    private class PesquisaNumero extends AsyncTask<String, Void, String[]> {

        /**
         * Runs on the UI thread; the indicator is hidden again by either onCancelled or
         * onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            linearPesquisando.setVisibility(View.VISIBLE);
        }

        @Override
        protected String[] doInBackground(String... strings) {
            // Result shape: null when there is nothing to show, five elements on success {name,
            // icon resource id as text, three carrier parts}, and two elements on failure {name,
            // message}.
            String[] respPesquisa = null;
            // An empty normalized number or an early cancel returns null, and onPostExecute then
            // only hides the indicator.
            if (!TextUtils.isEmpty(numeroConsultar) && !isCancelled()) {
                Message messageOperadora;

                // The local contact name is fetched first so that it is shown with either outcome;
                // it stays "" when there is no contact or the contact has no name.
                Agenda contatoAgenda = teleinBD.consultarNumeroAgenda(numeroConsultar);

                String resposta = "";

                if (contatoAgenda != null && !TextUtils.isEmpty(contatoAgenda.getNome())) {
                    resposta = contatoAgenda.getNome();
                }

                try {
                    // The returned Message carries the status in arg1 and the carrier or error
                    // text in obj.
                    messageOperadora = Common.getOperator(numeroConsultar, true);

                    if (!isCancelled()) {
                        if (messageOperadora.arg1 == Common.SUCCESS) {
                            // Splitting on '-' turns "A-B-C" into {"A","B","C"}; a success text
                            // with fewer than three parts throws here, and the catch below turns
                            // that into the error result.
                            String[] operadoras = messageOperadora.obj.toString().split("[-]");
                            // Stored in a static field that onPostExecute later puts into
                            // edtNumero.
                            Common.NumeroConsultar = Common.formatarNumeroParaLigacao(numeroInteiro, 0, messageOperadora.obj.toString());
                            respPesquisa = new String[]{
                                    resposta,
                                    String.valueOf(Common.getIconOperadora(messageOperadora.obj.toString(), true)),
                                    operadoras[0],
                                    operadoras[1],
                                    operadoras[2]};
                        } else if (messageOperadora.arg1 == Common.FAIL) {
                            // When arg1 is neither SUCCESS nor FAIL, respPesquisa stays null, yet
                            // the history row below is still saved.
                            respPesquisa = new String[]{resposta, messageOperadora.obj.toString()};
                        }

                        // Salva os numeros que foram pesquisados
                        if (!isCancelled()) {
                            // Each lookup that is not cancelled, whether it succeeded or failed,
                            // is saved as a consultation row; only a success stores the carrier
                            // text.
                            Historico mHistorico = new Historico();
                            mHistorico.setData(Common.getDataAtual(true));
                            mHistorico.setNumero(numeroConsultar);
                            mHistorico.setTipoHistorico(Historico.TIPO_HISTORICO_CONSULTA);

                            if (messageOperadora.arg1 == Common.SUCCESS)
                                mHistorico.setOperadora(messageOperadora.obj.toString());
                            else
                                mHistorico.setOperadora("");

                            // The shared DAO is opened and closed around this single insert.
                            mDao.open();
                            mDao.insert(mHistorico);
                            mDao.close();
                        }
                    }
                    // The Message is recycled after its last read; obj is not used after this
                    // point.
                    messageOperadora.recycle();

                } catch (Exception e) {
                    // Any exception during lookup or saving gives the two-element error form and
                    // keeps the contact name.
                    respPesquisa = new String[]{resposta, App.getContext().getString(R.string.erro_geral)};
                }

            }
            return respPesquisa;
        }

        @Override
        protected void onCancelled(String[] results) {
            // Once cancel is called this runs instead of onPostExecute, so the indicator is still
            // hidden.
            linearPesquisando.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(String[] respPesquisa) {
            linearPesquisando.setVisibility(View.GONE);
            // Checked again because the task may have been cancelled after doInBackground
            // returned.
            if (!isCancelled() && respPesquisa != null) {
                // A length above 2 marks the five-element success form; the other forms have
                // length 2.
                if (respPesquisa.length > 2) {

                    int iconResourceId = Integer.valueOf(respPesquisa[1]);
                    // For {n, id, "A", "B", "C"} this gives defaultViewText "B-C" and
                    // operadoraCompletaDiscagem "A-B-C", the same form Init reads back as
                    // operadoraPadrao.
                    String defaultViewText = respPesquisa[3] + "-" + respPesquisa[4];
                    String operadoraCompletaDiscagem = respPesquisa[2] + "-" + defaultViewText;

                    // With the fixed-line icon both parts are shown ("B-C"); every other icon
                    // shows only "B".
                    if (iconResourceId == R.drawable.fixo_logo) {
                        txvOperadora.setText(defaultViewText);
                    } else {
                        txvOperadora.setText(respPesquisa[3]);
                    }
                    txvOperadoraCompleta.setText(operadoraCompletaDiscagem);
                    imgvOperadora.setBackgroundResource(iconResourceId);
                    imgvOperadora.setContentDescription(defaultViewText);
                    edtNumero.setText(Common.NumeroConsultar);

                    // Fecha o teclado personalizado se estiver aberto
                    if (mCustomKeyboard != null) {
                        if (mCustomKeyboard.isCustomKeyboardVisible()) {
                            mCustomKeyboard.hideCustomKeyboard();
                        }
                    }
                } else {
                    // The error form carries its message at index 1 and shows it as a toast.
                    Toast.makeText(actv, respPesquisa[1], Toast.LENGTH_SHORT).show();
                }
                // Set for both forms, so it is "" when no contact matched.
                contatoNomeTextView.setText(respPesquisa[0]);
            }
        }
    }

    /**
     * Runs on the default serial executor and stops both the current search task and the web
     * service connection, if either exists.
     */
    public static class AbortaRequisicaoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (currentSearchingTask != null && !currentSearchingTask.isCancelled()) {
                // cancel(true) also interrupts the worker thread; PesquisaNumero's isCancelled
                // checks then skip the result and the history save.
                currentSearchingTask.cancel(true);
            }

            // Cancela a requisicao ao servico se estiver ativa
            if (ConsultaNumerosWs.mConn != null)
                ConsultaNumerosWs.mConn.cancel();
            return null;
        }
    }

    /**
     * Abre a tela de envio de SMS para o numero informado
     *
     * @param numero
     */
    public void telaEnviarSms(String numero) {
        Intent intentSendSms;
        try {
            // Uri.fromParts encodes the number as the scheme-specific part; any failure, including
            // having no app that handles the intent, ends in the toast below.
            Uri sms_uri = Uri.fromParts("sms", numero, null);
            intentSendSms = new Intent(Intent.ACTION_VIEW, sms_uri);
            actv.startActivity(intentSendSms);
        } catch (Exception e) {
            Log.d("DiscadorInteligente", e.getMessage(), e);
            Toast.makeText(actv, R.string.enviarsms_msg_semapp, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Migra a agenda do celular para o banco de dados sqlite
     */
    @SuppressLint("StaticFieldLeak")
    public void migrarAgendaExterna(final Context context) {

        // Result codes: 0 no connection, 1 success, 2 empty list, 3 clearing failed, 4 read
        // permission denied; only 1 and 4 lead to further action in onPostExecute.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                // 0: sem conexao
                int response = 0;
                // Resets the reply counter that MigrarAgendaTask uses to match reply entries to
                // sent numbers.
                posicaoAtualizarAgenda = 0;

                // Without a connection nothing is read or cleared, and the result is 0.
                if (AndroidUtil.isConnected()) {
                    // Replaces the shared context, and salvar and teleinBD are created here when
                    // this runs without Init.
                    actv = context;
                    if (salvar == null) {
                        salvar = new SalvarNoAparelho(actv);
                    }
                    if (teleinBD == null) {
                        teleinBD = new TeleinBD(actv);
                    }

                    lstAgenda = new ArrayList<>();
                    // The agenda rows not imported from the phone (IsMigrado 0) are loaded; the
                    // clear below removes only the imported ones. They stay in lstAgenda with the
                    // device contacts appended, MigrarAgendaTask looks up the carriers of all of
                    // them and writes the device contacts back.
                    lstAgenda = teleinBD.consultarAgenda(false, 0);
                    // The count taken before device contacts are appended shows whether any were
                    // read.
                    int armazenados = lstAgenda.size();

                    // Caso a permissao de ler contatos esteja desativada, a consulta vai gerar um
                    // erro de SecurityException, dessa forma devemos exibir uma mensagem para o
                    // usuario
                    boolean permissaoReadModificada = false;

                    try {
                        // Only a SecurityException leaves this call; other read errors are logged
                        // inside and keep whatever contacts were appended up to that point.
                        carregarContatosExterno();

                    } catch (SecurityException e) {
                        permissaoReadModificada = true;
                    }

                    // The stored contacts are cleared only once the phone's contacts were read,
                    // so a denied or failed read keeps them. If clearing the contacts fails,
                    // nothing is imported and the result is 3.
                    if (permissaoReadModificada || lstAgenda.size() == armazenados || teleinBD.excluirContatosAgenda()) {

                        // Worked cases: 5 stored rows and 0 device contacts keep size 5, skip the
                        // clear and give 1; 0 stored and 0 read give 2; 5 stored plus 3 read clear
                        // the imported rows and then give 1.
                        if (permissaoReadModificada) {
                            // permissao negada
                            response = 4;
                        } else if (Util.isEmpty(lstAgenda)) {
                            // agenda vazia
                            response = 2;
                        } else {
                            // sucesso
                            response = 1;
                        }
                    } else {
                        // erro ao excluir os contatos
                        response = 3;
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(Integer response) {
                super.onPostExecute(response);

                if (response == 1) {
                    // MigrarAgendaTask reads the lstAgenda, salvar and teleinBD prepared above.
                    new MigrarAgendaTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else if (response == 4) {
                    if (actv != null) {
                        Intent iProximaTela = new Intent();
                        iProximaTela.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        iProximaTela.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Uri uri = Uri.fromParts("package", actv.getPackageName(), null);
                        iProximaTela.setData(uri);

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending
                        // intent and replaces its extras.
                        PendingIntent pIntent = PendingIntent.getActivity(actv, 0, iProximaTela, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(actv, "notification_channel_defautl")
                                .setContentTitle("Erro ao migrar agenda")
                                .setContentText("O Discador Telein está sem permissão. Não foi possível migrar a agenda")
                                .setSmallIcon(R.drawable.ic_stat_atualizando_agenda)
                                .setContentIntent(pIntent);

                        NotificationManager manager = (NotificationManager) actv.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(NOTIFY_ID, mBuilder.build());
                        Common.scheduleContactsUpdate(1);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Faz a importacao dos contatos do aparelho
     */
    @RequiresPermission(anyOf = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    private void carregarContatosExterno() {
        // The SecurityException is held here so the cursor is closed in finally before the
        // exception is rethrown.
        Cursor cursor = null;
        SecurityException unallowedPermission = null;
        try {

            // A null projection returns all columns; rows are ordered by display name.
            cursor = actv.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            if (cursor != null) {
                int nomeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // The return value is not checked, so on an empty cursor the first getString
                // throws; the catch below logs it and lstAgenda is left unchanged.
                cursor.moveToFirst();
                do {
                    // A null name or number makes replaceAll throw, which ends the loop; rows
                    // added before it stay in lstAgenda.
                    String nome = cursor.getString(nomeColumn);
                    String telefone = cursor.getString(phoneColumn);
                    Agenda mAgenda = new Agenda();
                    // Removes the literal "&amp;" from contact names.
                    mAgenda.setNome(nome.replaceAll("&amp;", ""));
                    mAgenda.setOperadora("");
                    // Keeps digits only, e.g. "+55 (11) 9876-5432" becomes "551198765432", 12
                    // digits, which is within the accepted range.
                    telefone = telefone.replaceAll("[^\\d]", "");
                    mAgenda.setTelefone(telefone);
                    // Rows built here are marked as imported (1), the kind that
                    // excludeContatosAgenda is expected to remove on the next run.
                    mAgenda.setIsMigado(1);
                    mAgenda.setData(Common.getDataAtual(true));

                    // Numbers with fewer than 8 or more than 17 digits are dropped; the call log
                    // import uses the same range.
                    if (telefone.length() >= 8 && telefone.length() <= 17) {
                        lstAgenda.add(mAgenda);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro ao carregar os contatos do telefone", e);
            // Only a SecurityException is kept for rethrowing; other failures end here with just
            // the log entry.
            if (e instanceof SecurityException)
                unallowedPermission = (SecurityException) e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // Se a permissao estiver negada, isso ira gerar um SecurityException, dessa forma
            // devemos romper o fluxo para sinalizar o usuario uma mensagem alertando sobre isso
            if (unallowedPermission != null) {
                throw unallowedPermission;
            }
        }
    }

    /**
     * Sends lstAgenda numbers in batches of up to 40 to
     * ConsultaNumerosWs.atualizarNumerosOperadora, matches reply entries to list positions, then
     * rewrites the agenda and updates carriers in the agenda and phone tables.
     */
    @SuppressLint("StaticFieldLeak")
    private class MigrarAgendaTask extends AsyncTask<Boolean, Integer, Void> {

        private NotificationCompat.Builder mBuilder;
        private NotificationManager mNotifyManager;
        /**
         * telefones holds the current batch as "n1,n2,"; telefones99 and telefones999 collect the
         * numbers whose reply code is 99 or 999.
         */
        String telefones99 = "", telefones999 = "", telefones = "";
        /**
         * quantidade counts the numbers in the current batch; pos is the next lstAgenda index to
         * read.
         */
        int quantidade = 0, pos = 0;

        /**
         * Keyed by the number text from each reply entry and holding only carriers that changed.
         */
        Map<String, String> operatorByNumber;
        // lstAgenda positions of the numbers sent, in the order they were sent.
        List<Integer> enviados = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mNotifyManager = (NotificationManager) actv.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(actv, "notification_channel_toast");
            mBuilder.setContentTitle("Atualizando agenda")
                    .setContentText("O Discador Telein está atualizando as operadoras dos contatos")
                    .setSmallIcon(R.drawable.ic_stat_atualizando_agenda);
            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Created on the worker thread before any batch is sent, since
            // atualizarOperadoraNumeros writes into it.
            operatorByNumber = new HashMap<>();
            try {
                // When quantidade reaches 40 the else branch sends the batch without moving pos,
                // so the same entry is read on the next pass.
                while (pos < lstAgenda.size()) {
                    if (quantidade < 40) {
                        String telefone = lstAgenda.get(pos).getTelefone();
                        // Numbers shorter than 8 digits are passed over: pos moves on but they are
                        // not sent or added to enviados.
                        if (telefone.length() >= 8) {
                            String telefoneMascara = Common.adicionarMascara(telefone);
                            // A masked value such as "x (11) 9876-5432" keeps the part after "(",
                            // and stripping non-digits then gives "1198765432".
                            if (telefoneMascara.contains("-") && telefoneMascara.contains(")")) {
                                telefone = telefoneMascara.substring(telefoneMascara.indexOf("(") + 1);
                            }
                            telefone = telefone.replaceAll("[^\\d]", "");
                            if (!telefone.equals("")) {
                                //Se o telefone tiver 8 digitos ou se tiver 9 digitos e não for 400 ou 3003, deve conter o DDD do usuario
                                if (telefone.length() == 8 ||
                                        (telefone.length() == 9) && !(telefone.startsWith("400")) && !(telefone.startsWith("3003"))) {
                                    telefone = Common.DDDUsuario + telefone;
                                }

                                // The normalized number replaces the stored one, so
                                // inserirNaAgenda later writes it in this form.
                                lstAgenda.get(pos).setTelefone(telefone);
                                quantidade++;
                                // Records the list position in send order, which
                                // atualizarOperadoraNumeros needs to match reply entries.
                                enviados.add(pos);
                                telefones += lstAgenda.get(pos).getTelefone() + ",";
                            }
                        }
                        pos++;
                    } else {

                        // Progress is posted only when a reply came back; when offline, pesquisaWS
                        // keeps telefones, those numbers go out with a later batch, and the reply
                        // counter still points at the first unsent entry.
                        if (pesquisaWS()) {
                            publishProgress(pos);
                        }
                    }
                }
                // Sends the last, partial batch.
                if (!"".equals(telefones)) {
                    pesquisaWS();

                }
            } catch (Exception e) {
                // An exception stops further lookups, but the list is still written below.
                Log.e("DiscadorInteligente", "Errro ao atualizar a agenda", e);
            }

            // The whole list is written, including rows that got no carrier.
            salvar.inserirPrimeiraVezAgenda(true);
            teleinBD.inserirNaAgenda(lstAgenda, false);

            // Salva a operadora dos numeros na tabela da agenda e das chamadas
            if (!operatorByNumber.isEmpty()) {
                TelefoneIPBXDao mTelefoneDao = new TelefoneIPBXDao().open();
                mTelefoneDao.updateOperator(operatorByNumber);
                mTelefoneDao.close();

                teleinBD.updateContactOperator(operatorByNumber);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            if (mBuilder != null) {
                mNotifyManager.cancel(NOTIFY_ID);
            }

            //Define um intervalo maior de atualização de contatos
            if (lstAgenda.size() > 0) {
                Common.scheduleContactsUpdate(30);
                salvar.inserirAtualizarAgenda();
            } else {

                // Caso a lista esteja vazia, deve-se atualizar a agenda em um curto espaço de tempo
                // isso pode acontecer quando nao se conseguiu fazer a migracao dos contatos
                Common.scheduleContactsUpdate(1);
            }
        }

        @Override
        public void onProgressUpdate(Integer... update) {
            // The progress bar's maximum is the list size and its value is the next index to read.
            mBuilder.setProgress(lstAgenda.size(), update[0], false);
            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
        }

        /**
         * The reply is a comma-separated list of "code#number" entries. Each entry is matched to
         * the sent number at the running counter posicaoAtualizarAgenda in enviados, not by its
         * number, so the reply must list one entry per number in the order the numbers were sent.
         * migrarAgendaExterna resets the counter to 0 before a migration.
         */
        private void atualizarOperadoraNumeros(String retorno) {
            String[] telefones = retorno.split(",");
            for (String telefone : telefones) {
                // Each entry has the form "code#number"; the number part is used only when a
                // carrier text is found.
                String[] operadora = telefone.split("#");
                // Entries with code 99 or 999 only add the number to these strings; the contact
                // keeps its current carrier.
                if ("99".equals(operadora[0])) {
                    telefones99 += lstAgenda.get(enviados.get(posicaoAtualizarAgenda))
                            .getTelefone() + ",";
                } else if ("999".equals(operadora[0])) {
                    telefones999 += lstAgenda.get(enviados.get(posicaoAtualizarAgenda))
                            .getTelefone() + ",";
                } else {
                    // A code with no carrier text leaves the contact unchanged.
                    String operadoraTexto = Common.procuraOperadoraTexto(operadora[0], actv);
                    if (!TextUtils.isEmpty(operadoraTexto)) {
                        // Stored as "code-text", e.g. code "X" with text "Y" becomes "X-Y".
                        operadoraTexto = operadora[0] + "-" + operadoraTexto;
                        // Only a changed carrier is recorded, so unchanged contacts add nothing to
                        // operatorByNumber.
                        if (!lstAgenda.get(enviados.get(posicaoAtualizarAgenda)).getOperadora().equals(
                                operadoraTexto)) {
                            // The map uses the reply's number, while the list entry is found by
                            // position.
                            operatorByNumber.put(operadora[1], operadoraTexto);
                            lstAgenda.get(enviados.get(posicaoAtualizarAgenda)).setOperadora(operadoraTexto);
                        }
                    }
                }
                // The counter moves for every entry, including 99, 999 and unresolved ones, so
                // later entries stay aligned with enviados.
                posicaoAtualizarAgenda++;
            }
        }

        private boolean pesquisaWS() {
            // Reset even when offline, so the main loop keeps collecting numbers into the same
            // telefones.
            quantidade = 0;
            boolean realizarAtualizacao = false;

            if (AndroidUtil.isConnected()) {
                // Drops the trailing comma, e.g. "a,b," becomes "a,b"; callers send only when
                // telefones is non-empty.
                telefones = telefones.substring(0, telefones.length() - 1);

                String retorno = ConsultaNumerosWs.atualizarNumerosOperadora(telefones);
                // Cleared once the batch is sent, whether or not a reply came back.
                telefones = "";

                if (!TextUtils.isEmpty(retorno)) {
                    atualizarOperadoraNumeros(retorno);
                    realizarAtualizacao = true;
                }
                // A batch with no reply is skipped; the next one starts at its own numbers.
                posicaoAtualizarAgenda = enviados.size();
            }
            return realizarAtualizacao;
        }

    }

    /**
     * Atualiza o historico do aparelho do usuário de acordo com a preferencia de pesquisar operadora ao
     * iniciar o aplicativo ou ao realizar alguma ligação.
     *
     * @param context
     */
    public void migrarHistoricoAparelho(Context context, boolean initConsultaOperadora, boolean isHistorico) {
        // Sets the shared fields that the import tasks read later and empties lstAgenda.
        actv = context;
        this.isHistorico = isHistorico;
        salvar = new SalvarNoAparelho(actv);
        lstAgenda = new ArrayList<>();
        teleinBD = new TeleinBD(actv);
        mDao.open();
        // Checks whether any call history rows are already stored.
        List<Historico> historicoLista = mDao.findHistory(Historico.TIPO_HISTORICO_LIGACAO);
        mDao.close();

        if (historicoLista.size() > 0) {

            // With stored history, contacts migrate only when requested and only on the first run
            // per SalvarNoAparelho; otherwise the history update flag is set. With no stored
            // history, the device call log is imported instead.
            if (initConsultaOperadora) {
                if (SalvarNoAparelho.isPrimeiraVezConsultaAgenda()) {
                    migrarAgendaExterna(actv);
                }
            } else {
                SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
            }

        } else {
            iniciaMigracaoHistorico(initConsultaOperadora);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void iniciaMigracaoHistorico(final boolean initConsultaOperadora) {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            @SuppressLint("MissingPermission")
            protected Integer doInBackground(Void... params) {
                // 0: sem conexao, 1: sucesso, 2: historico vazio, 3: permissao negada
                int resultadoMigracao = 0;

                if (AndroidUtil.isConnected()) {

                    try {
                        // This assigns a new empty list before querying, so after a
                        // SecurityException the list is empty rather than null.
                        carregarHistoricoAparelho();
                    } catch (Exception e) {
                        if (e instanceof SecurityException)
                            resultadoMigracao = 3;
                        Log.e("DiscadorInteligente", "Erro ao migrar o historico", e);
                    }

                    if (lstHistoricoTelefone.size() > 0) {
                        resultadoMigracao = 1;
                    } else {
                        // With no rows MigrarHistoricoTask will not start, so the first-run
                        // contact migration it would trigger is started here instead.
                        if (initConsultaOperadora && SalvarNoAparelho.isPrimeiraVezConsultaAgenda()) {
                            migrarAgendaExterna(actv);
                        }
                        // Keeps code 3 when a denied permission is what left the list empty.
                        if (resultadoMigracao != 3)
                            resultadoMigracao = 2;
                    }
                }

                return resultadoMigracao;
            }

            @Override
            protected void onPostExecute(Integer resultadoMigracaoHistorico) {
                super.onPostExecute(resultadoMigracaoHistorico);

                // Only code 1 continues, passing initConsultaOperadora as primeiraVez; the other
                // codes just show a toast.
                switch (resultadoMigracaoHistorico) {
                    case 0:
                        Toast.makeText(actv, "Você está sem conexão com a internet no momento.", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        new MigrarHistoricoTask(initConsultaOperadora).execute();
                        break;
                    case 2:
                        Toast.makeText(actv, "A lista de números está vazia, verifique se há números em seu histórico e tente mais tarde! ", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(actv, "Não foi possível migrar o histórico pois o Discador Telein está sem permissão", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Migra o historico do aparelho
     */
    @RequiresPermission(anyOf = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG})
    private void carregarHistoricoAparelho() {
        lstHistoricoTelefone = new ArrayList<>();

        String[] proj = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION};

        // The cutoff is the current date minus seven calendar days, passed to the query as epoch
        // milliseconds.
        Date dataAtual = Common.formatarDataString(Common.getDataAtual(true));
        Calendar dataCal = Calendar.getInstance();
        dataCal.setTime(dataAtual);
        dataCal.add(Calendar.DAY_OF_MONTH, -7);

        String[] arrayChamadas = new String[]{String.valueOf(dataCal.getTimeInMillis())};
        // No sort order is given, so rows come back in the provider's default order.
        Cursor cursor = actv.getContentResolver().query(CallLog.Calls.CONTENT_URI, proj, CallLog.Calls.DATE + " >= ?", arrayChamadas, null);

        if (cursor != null) {

            int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = cursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
            Set<String> prefixosSME = SalvarNoAparelho.getPrefixosSME();

            try {
                if (cursor.moveToFirst()) {
                    do {
                        String phNumber = cursor.getString(number);
                        // A null default carrier is passed here, unlike Init, which uses the
                        // carrier shown on screen.
                        phNumber = Common.getOnlyNumber(phNumber, true, false, prefixosSME, null);

                        // Se falhou em formatar o número, remove todos os caracteres que não são
                        // numericos, descartando os códigos com # ou *
                        if (TextUtils.isEmpty(phNumber)) {
                            // Raw numbers containing '#' or '*' become "" and fail the length
                            // check below; others keep their digits only.
                            if (cursor.getString(number).contains("#") || cursor.getString(number).contains("*"))
                                phNumber = "";
                            else
                                phNumber = cursor.getString(number).replaceAll("[^\\d]", "");
                        }
                        if (phNumber.length() >= 8 && phNumber.length() <= 17) {
                            Historico mHistorico = new Historico();
                            long callDate = cursor.getLong(date);

                            // The call time is written as "yyyy-MM-dd HH:mm:ss" using the locale
                            // from Util.getBRLocale and the default time zone.
                            mHistorico.setData(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.getBRLocale()).format(new Date(callDate)));
                            mHistorico.setDuracao(cursor.getInt(duration));
                            mHistorico.setTipoHistorico(Historico.TIPO_HISTORICO_LIGACAO);
                            mHistorico.setOperadora("");
                            mHistorico.setNumero(phNumber);

                            int tipoLigacao = cursor.getInt(type);
                            // Call types above MISSED_TYPE, such as voicemail or rejected, are
                            // stored as missed.
                            if (tipoLigacao > CallLog.Calls.MISSED_TYPE) {
                                tipoLigacao = CallLog.Calls.MISSED_TYPE;
                            }

                            mHistorico.setTipoLigacao(tipoLigacao);

                            lstHistoricoTelefone.add(mHistorico);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed in finally so that an exception while reading still releases the cursor.
                cursor.close();
            }
        } else {
            Log.i("DiscadorInteligente", "Nao foi possivel importar o historico cursor nulo");
        }
    }

    /**
     * Sends the imported call log numbers in batches of up to 40, collects carriers by number, and
     * inserts each history row with its carrier once any carrier was found.
     */
    @SuppressLint("StaticFieldLeak")
    private class MigrarHistoricoTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Current batch as "n1,n2,", sent and cleared by pesquisaWS.
         */
        String telefones = "";

        /**
         * notifyId 2 keeps this notification apart from the contacts one, which uses NOTIFY_ID 1.
         */
        int quantidade = 0, pos = 0, notifyId = 2;

        Map<String, String> operadorasPorNumero = new HashMap<>();
        /**
         * primeiraVez selects a notification (true) or a progress dialog (false); temInternet
         * turns false when a connection check fails.
         */
        boolean temInternet = true, primeiraVez;
        private ProgressDialog progDialog = null;
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;

        private MigrarHistoricoTask(boolean primeiraVez) {
            this.primeiraVez = primeiraVez;
        }

        @Override
        protected void onPreExecute() {
            // The dialog's maximum is the list size; cancelling it cancels the task with an
            // interrupt.
            if (!primeiraVez) {
                progDialog = new ProgressDialog(actv);
                progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progDialog.setTitle("Pesquisando operadora dos números no histórico");
                progDialog.setIndeterminate(false);
                progDialog.setCancelable(true);
                progDialog.setMax(lstHistoricoTelefone.size());
                progDialog.show();
                progDialog.setOnCancelListener(dialog -> cancel(true));
            } else {
                mNotifyManager = (NotificationManager) actv.getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(actv, "notification_channel_defautl");
                mBuilder.setContentTitle("Atualizando histórico")
                        .setContentText("Pesquisando operadora dos contatos")
                        .setSmallIcon(R.drawable.ic_stat_update_history);

                mNotifyManager.notify(notifyId, mBuilder.build());
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Stays true unless the connection is lost during the loop.
            boolean realizarAtualizacao = true;
            try {
                // Offline at the start: the map stays empty, so nothing is saved and the result is
                // false.
                if (!AndroidUtil.isConnected()) {
                    temInternet = false;
                    return false;
                }

                while (pos < lstHistoricoTelefone.size()) {
                    if (temInternet) {
                        if (quantidade < 40) {
                            String numero = lstHistoricoTelefone.get(pos).getNumero();
                            // Skips numbers starting with 400, 3003, 0800 or 0300, and duplicates
                            // within the current batch; e.g. ",111,222," contains ",222,", and the
                            // leading comma lets the first entry match too.
                            if (!numero.startsWith("400")
                                    && !numero.startsWith("3003")
                                    && !numero.startsWith("0800")
                                    && !numero.startsWith("0300")
                                    && !("," + telefones).contains("," + numero + ",")) {
                                quantidade++;
                                telefones += numero + ",";
                            }
                            // pos moves past skipped numbers as well.
                            pos++;
                        } else {
                            // Progress is posted after every full batch, whether or not a reply
                            // came back.
                            pesquisaWS();
                            publishProgress(pos);
                        }
                    } else {
                        // pesquisaWS found no connection, so the loop stops and the result is
                        // false.
                        realizarAtualizacao = false;
                        break;
                    }
                }

                if (!"".equals(telefones)) {
                    pesquisaWS();
                    publishProgress(pos);
                }

            } catch (Exception e) {
                // An exception ends the lookups, but any carriers already found are still saved
                // below.
                Log.e("DiscadorInteligente", "Erro migrando historico", e);
            }

            // Rows are inserted only when at least one carrier is known; then every row is
            // inserted, and rows without a carrier get "".
            if (!operadorasPorNumero.isEmpty()) {
                mDao.open();
                try {
                    for (Historico historico : lstHistoricoTelefone) {
                        String operadora = operadorasPorNumero.get(historico.getNumero());
                        if (!TextUtils.isEmpty(operadora)) {
                            historico.setOperadora(operadora);
                        } else {
                            historico.setOperadora("");
                        }
                        mDao.insert(historico);
                    }
                } catch (Exception e) {
                    Log.e("DiscadorInteligente", "Erro atualizando operadora dos historicos", e);
                }
                mDao.close();
            }

            return realizarAtualizacao;
        }

        @Override
        protected void onPostExecute(Boolean realizadoAtualizacao) {

            // On success the notification or dialog is closed and a toast is shown; when not first
            // run, the history or chart screen is opened next, chosen by isHistorico.
            if (realizadoAtualizacao) {
                if (primeiraVez) {
                    if (mBuilder != null) {
                        mNotifyManager.cancel(notifyId);
                    }
                } else {
                    if (progDialog != null) {
                        progDialog.cancel();
                    }
                }
                Toast.makeText(actv, "Pesquisa de operadora dos números para o histórico foi completa", Toast.LENGTH_SHORT).show();
                if (!primeiraVez) {
                    Intent startHistoryActivity;

                    if (isHistorico) {
                        startHistoryActivity = new Intent(actv, HistoryActivity.class);
                    } else {
                        startHistoryActivity = new Intent(actv, GraficoActivity.class);
                    }

                    // CLEAR_TOP is set, and the cast needs actv to be an Activity on this path.
                    startHistoryActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) actv).startActivityForResult(startHistoryActivity, 0);
                }
                // The flag is set true on success, and set false only when a first-run update
                // fails.
                SalvarNoAparelho.sinalizarAtualizacaoHistorico(true);
            } else {
                if (primeiraVez) {
                    SalvarNoAparelho.sinalizarAtualizacaoHistorico(false);
                } else {
                    if (progDialog != null) {
                        progDialog.cancel();
                    }
                }

                if (!temInternet) {
                    Toast.makeText(actv, "É necessário estar conectando a internet para pesquisar as operadoras de seus contatos", Toast.LENGTH_SHORT).show();
                }

            }

            // On the first run contact migration follows the history update, whether the update
            // succeeded or not.
            if (primeiraVez && SalvarNoAparelho.isPrimeiraVezConsultaAgenda()) {
                migrarAgendaExterna(actv);
            }
        }

        @Override
        public void onProgressUpdate(Integer... integers) {
            Log.d("DiscadorInteligente", "Posicao da lista de historico atual: " + integers[0]);

            if (primeiraVez) {
                // Notification progress uses the list size as maximum and the next index as value.
                mBuilder.setProgress(lstHistoricoTelefone.size(), integers[0], false);
                mNotifyManager.notify(notifyId, mBuilder.build());
            } else {
                progDialog.setProgress(integers[0]);
            }
        }


        /**
         * Sends the current batch and merges the returned carriers; when offline it drops the
         * batch and sets temInternet false, which ends the main loop on its next pass.
         */
        private void pesquisaWS() {
            quantidade = 0;

            if (AndroidUtil.isConnected()) {
                // Drops the trailing comma before the batch is sent.
                telefones = telefones.substring(0, telefones.length() - 1);
                String resp = ConsultaNumerosWs.consultaNumerosHistorico(telefones, ConsultaNumerosWs.TipoHistorico.MENOS60);
                telefones = "";

                if (!TextUtils.isEmpty(resp)) {
                    // putAll lets a later batch overwrite the carrier for a number that was sent
                    // again in an earlier batch.
                    operadorasPorNumero.putAll(Common.analisarRetornoServico(resp, actv));
                }
            } else {
                telefones = "";
                temInternet = false;
            }
        }
    }
}
