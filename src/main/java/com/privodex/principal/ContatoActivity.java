/*
 * Shows one contact's phone numbers, e-mails, name and photo, loaded either from the device
 * contacts (action LOAD_AGENDA_TELEFONE, by lookup key) or from the local IPBX contact table
 * (action LOAD_AGENDA_IPBX, by id). onStart picks the loader from the intent action, and each
 * loader runs an AsyncTask that builds the shared mPhones and mEmails lists of Agenda items. Each
 * number's operator is filled from today's call history or from the local agenda. When phones
 * exist, the loader's onPostExecute starts updateOperator, which asks the operator web service
 * about stale numbers and writes the answers to history, IPBX phones and the local agenda. Tapping
 * a number opens PrincipalActivity with it, and tapping an e-mail opens a mail chooser.
 */
package com.privodex.principal;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.SQLite.TeleinBD;
import com.privodex.Ws.ConsultaNumerosWs;
import com.privodex.dao.ContatoIPBXDao;
import com.privodex.dao.HistoricoDao;
import com.privodex.dao.TelefoneIPBXDao;
import com.privodex.models.Agenda;
import com.privodex.models.ContatoIPBX;
import com.privodex.models.EmailIPBX;
import com.privodex.models.TelefoneIPBX;
import com.privodex.tools.Common;
import com.privodex.tools.ItemListContato;
import com.privodex.tools.SalvarNoAparelho;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity que mostra os detalhes do contato, seja pela agenda do celular ou do IPBX.
 */
public class ContatoActivity extends Activity implements AdapterView.OnItemClickListener {

    private final String LOG_TAG = ContatoActivity.class.getSimpleName();
    // ID do contato a ser carregado.
    public final static String EXTRA_ID = "CONTACT_ID";
    // Chave de lookup do contato na agenda do celular.
    public final static String EXTRA_LOOKUP_KEY = "LOOKUP_KEY";
    /** O nome do contato, caso seja passado. */
    public static final String EXTRA_NAME = "NAME";

	/**
	 * Holds whichever background task was started last: first a loader, then the operator update
	 * that replaces it, so onDestroy cancels only that latest task.
	 */
	private AsyncTask mContentLoader;
	private ListView mPhonesListView;
	/**
	 * Stays true until an operator update finishes, and onStart reloads everything while it is
	 * true, so a contact whose loader never starts the update is loaded again on each onStart.
	 */
	private boolean mNotLoaded;
	/** Ação que esta activity deverá executar ao receber uma intent. */
	private String mAction;
	/**
	 * Lookup URI of the device contact, set only for the device-contacts action; the edit menu
	 * item opens it.
	 */
	private Uri mContactUri;
	/** Lista com os telefones do contato. */
	private List<Agenda> mPhones;
	/** Lista com os emails do contato. */
	private List<Agenda> mEmails;
	/** Texto com o nome do contato carregado. */
	private TextView mNameTextView;
	/** View que mostra o status da atualização da operadora dos telefones do contato. */
	private View mStatusUpdateView;

	/**
	 * Only binds views and marks the content as not loaded; the intent is read and loading starts
	 * in onStart.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.contato_view);
        
        // Seta a ActionBar para exibir o botão "home" e navegar para o topo.
        try {
            // A failure while configuring the action bar is logged and ignored so the screen still
            // opens.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);    
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Erro ao configurar Action Bar na tela de contatos", e);
        }
        
        mPhonesListView = findViewById(R.id.lsvNumerosContato);
        // This activity is the click listener for the phone list and later for the e-mail list
        // too; onItemClick tells them apart by the parent view id.
        mPhonesListView.setOnItemClickListener(this);
        
        mStatusUpdateView = findViewById(R.id.txvAtualizaOperadoraContatoInfo);
        mNameTextView = findViewById(R.id.txvNomeContato);
        mNotLoaded = true;
    }

	
	@Override
	protected void onStart() {
	    super.onStart();
	    if (mNotLoaded) {
	        Intent intent = getIntent();
	        mAction = intent.getAction();
	        // The action string chooses the data source; any other action loads nothing and leaves
	        // both lists null.
	        if ("br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE".equals(mAction)) {
	            // Builds a lookup URI from the contact id and lookup key; the id defaults to 0
	            // when the extra is missing.
	            mContactUri = ContactsContract.Contacts.getLookupUri(intent.getLongExtra(EXTRA_ID, 0L), intent
	                    .getStringExtra(EXTRA_LOOKUP_KEY));
	            
	            loadFromPhone();
	        } else if ("br.com.telein.discadortelein.LOAD_AGENDA_IPBX".equals(mAction)) {
	            loadFromIPBX();
	        }
	        
	        // A name passed in the intent is shown at once; for an IPBX contact the loader later
	        // replaces it with the stored name.
	        String contactName = intent.getStringExtra(EXTRA_NAME);
	        if (!TextUtils.isEmpty(contactName)) {
	            ((TextView) findViewById(R.id.txvNomeContato)).setText(intent.getStringExtra(EXTRA_NAME));
	        }
	    }
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption lets the doInBackground loops stop early through their
        // isCancelled checks.
        if (mContentLoader != null && !mContentLoader.isCancelled()) {
            mContentLoader.cancel(true);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The edit item is offered only for device contacts, since only they have mContactUri.
	    if ("br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE".equals(mAction)) {
	        getMenuInflater().inflate(R.menu.menu_contato_detalhado, menu);
	    }
	    return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_contact) {
            // Opens the system contact editor; the finishActivityOnSaveCompleted extra asks it to
            // close after saving so the user returns here.
            Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Agenda telefone;
        // Both lists share this listener; the parent id decides whether position indexes mEmails
        // or mPhones.
        switch (parent.getId()) {
            case R.id.emails_listview:
                // loadEmails stores each e-mail address in the Agenda telefone field.
                String[] emailDestination = { mEmails.get(position).getTelefone() };
                
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps, while
                // the address travels in EXTRA_EMAIL.
                intent.setData(Uri.parse("mailto:"));
                
                intent.putExtra(Intent.EXTRA_EMAIL,
                        emailDestination);

                // Checks that some app can handle the intent before starting it, and shows a toast
                // otherwise.
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(Intent.createChooser(intent, "Enviando e-mail..."));
                } else {
                    Toast.makeText(this, R.string.erro_send_email,
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.lsvNumerosContato:
                // obtém o telefone
                telefone = mPhones.get(position);
                
                // inicia a outra activity copiando o telefone e a operadora
                Intent i = new Intent(this, PrincipalActivity.class);
                i.putExtra("telefone", telefone.getTelefone());
                i.putExtra("logo", telefone.getOperadora());
                // informa que a operadora já está atualizada para não procurar novamente
                if (!TextUtils.isEmpty(telefone.getData()) && 
                        DateUtil.format(new Date(), "yyyy-MM-dd").equals(telefone.getData().substring(0, 10))) {
                    i.putExtra("isAtualizado", true);
                }
                // CLEAR_TOP returns to an existing PrincipalActivity instead of stacking a new one
                // on top of this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
        }
    }
	
	/**
	 * Builds the Agenda entry for one raw number. The number is first normalized with the SME
	 * prefixes; if that yields nothing, a blank Agenda keeps the raw text. Otherwise an operator
	 * from today's history wins, and only without one is the local agenda row read, which may
	 * carry an id and an older operator and date. In every branch the telefone field is
	 * overwritten with the normalized or raw number, which callers use as the duplicate key.
	 */
	private Agenda getAgendaWithOperator(String telefone, HistoricoDao historicoDao, TeleinBD teleinBD,
            Set<String> prefixosSME) {
	    Agenda contato;
        String numero = Common.getOnlyNumber(telefone, true, true, prefixosSME, null);
        if (TextUtils.isEmpty(numero)) {
            contato = new Agenda();
            numero = telefone;
        } else {
            // Consulta na tabela de histórico
            String operadora = historicoDao.getOperatorHistoryToday(numero);
            if (TextUtils.isEmpty(operadora)) {
                // Consulta na tabela de contatos (Agenda)
                contato = teleinBD.consultarNumeroAgenda(numero);
            } else {
                // Atualiza o campo data e operadora do contato
                contato = new Agenda();
                contato.setOperadora(operadora);
                // An operator taken from today's history is stamped with the current date, so
                // later checks treat it as up to date.
                contato.setData(Common.getDataAtual(true));
            }
        }
        contato.setTelefone(numero);
	    return contato;
	}
	
	@SuppressLint("StaticFieldLeak")
    private void loadFromPhone() {
        // Runs the device query and the local lookups off the main thread and returns the contact
        // photo; onPostExecute then shows the list and the photo.
        mContentLoader = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // The lookup key from the intent selects this contact's Data rows.
                String lookupKey = getIntent().getStringExtra(EXTRA_LOOKUP_KEY);
                
                // retira os numeros dessa pessoa
                String[] PROJECTION_CONTATOS = { Phone.NUMBER, Phone.TYPE,
                        Phone.LABEL };

                // data2 is the column behind Phone.TYPE, so the numbers come ordered by phone
                // type.
                String sortOrder = "data2";

                // Inicia o cursor para os contatos
                Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
                        PROJECTION_CONTATOS,
                        Data.LOOKUP_KEY + " = ? AND " + Data.MIMETYPE
                                + " = '" + Phone.CONTENT_ITEM_TYPE + "'",
                        new String[] { lookupKey }, sortOrder);

                if (cursor != null) {
                    mPhones = new ArrayList<Agenda>();

                    // The history DAO is opened once for the whole loop and closed after it.
                    HistoricoDao historicoDao = new HistoricoDao().open();
                    TeleinBD teleinBD = new TeleinBD(ContatoActivity.this);

                    Set<String> prefixos = SalvarNoAparelho.getPrefixosSME();
                    // Holds the normalized numbers already added, so two raw rows that normalize
                    // to the same number give only one entry.
                    Set<String> encontrados = new HashSet<String>();
                    Agenda contato;

                    // navega pelo cursor e carrega os numero e tipos
                    for (cursor.moveToFirst(); !cursor.isAfterLast()
                            && !isCancelled(); cursor.moveToNext()) {
                        contato = getAgendaWithOperator(cursor.getString(0), historicoDao, teleinBD, prefixos);
                        if (!encontrados.contains(contato.getTelefone())) {
                            contato.setTipo(cursor.getInt(1));
                            contato.setTipoLabel(cursor.getString(2));
                            
                            // A number with no local agenda row (id 0) and no operator is inserted
                            // into the local agenda with the contact name and the current
                            // timestamp, so later lookups find it.
                            if (contato.getIdAgenda() == 0 && TextUtils.isEmpty(contato.getOperadora())) {
                                contato.setNome(getIntent().getStringExtra(EXTRA_NAME));
                                contato.setData(DateUtil.getTimestampAsString(true));
                                teleinBD.inserirNaAgenda(contato);
                            }
                            encontrados.add(contato.getTelefone());
                            mPhones.add(contato);
                        }
                    }
                    
                    historicoDao.close();
                    
                    // fecha o cursor
                    cursor.close();
                }
                
                // The photo is loaded only if the task was not cancelled during the loop.
                if (!isCancelled()) {
                    return Common.getContactPhoto(ContatoActivity.this, lookupKey);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap contactPhoto) {
                super.onPostExecute(contactPhoto);
                // seta em lsvNumerosContato o adapter com os telefones
                if (!Util.isEmpty(mPhones)) {
                    mPhonesListView
                            .setAdapter(new ItemListContato(ContatoActivity.this, mPhones));
                    updateOperator();
                }

                // verifica se tem uma imagem para o contato
                if (contactPhoto != null) { // mostra a imagem do usuário se houver
                    ((ImageView) findViewById(R.id.imgFotoContato))
                        .setImageBitmap(contactPhoto);
                }
            }
        }.execute();
	}
	
	@SuppressLint("StaticFieldLeak")
    private void loadFromIPBX() {
	    // Reads the IPBX contact by id and converts its numbers and e-mails into Agenda lists,
	    // then fills the name, detail, e-mail block and phone list on the main thread.
	    mContentLoader = new AsyncTask<Void, Void, ContatoIPBX>() {
            @Override
            protected ContatoIPBX doInBackground(Void... params) {
                ContatoIPBXDao ipbxDao = new ContatoIPBXDao().open();
                // The id defaults to 0 when the extra is missing; a null result leaves both lists
                // unset, and only the name from the intent is shown.
                ContatoIPBX contato = ipbxDao.findById(getIntent().getLongExtra(EXTRA_ID, 0L));
                ipbxDao.close();
                
                if (contato != null) {
                    if (!Util.isEmpty(contato.getNumeros())) {
                        loadTelefones(contato.getNumeros());
                    }

                    if (!Util.isEmpty(contato.getEmails())) {
                        loadEmails(contato.getEmails());
                    }
                }
                
                return contato;
            }
            
            @Override
            protected void onPostExecute(ContatoIPBX contato) {
                super.onPostExecute(contato);
                // seta em lsvNumerosContato o adapter com os telefones
                try {
                    if (contato != null) {
                        mNameTextView.setText(contato.getNome());
                        if (!TextUtils.isEmpty(contato.getDetalhe())) {
                            TextView detalheView = findViewById(R.id.detalhe_textview);
                            detalheView.setText(contato.getDetalhe());
                            detalheView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (!Util.isEmpty(mEmails)) {
                        // With e-mails present, the phone block gets height 0 and weight 0.6, so
                        // it shares the vertical space with the e-mail block made visible below.
                        findViewById(R.id.bloco_telefone_relativelayout)
                                .setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.6F));

                        View emailRelativeLayout = findViewById(R.id.bloco_email_relativelayout);
                        emailRelativeLayout.setVisibility(View.VISIBLE);
                        ListView emailsListView = emailRelativeLayout
                                .findViewById(R.id.emails_listview);
                        emailsListView.setAdapter(new ItemListContato(ContatoActivity.this, mEmails));
                        emailsListView.setOnItemClickListener(ContatoActivity.this);
                    }

                    if (!Util.isEmpty(mPhones)) {
                        mPhonesListView.setAdapter(new ItemListContato(ContatoActivity.this, mPhones));
                        updateOperator();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Erro ao carrega os contatos do IPBX", e);
                }
            }

            // Each e-mail becomes an Agenda whose telefone field holds the address and whose
            // tipoLabel holds its type; once cancelled, the loop stops after the current item.
            private void loadEmails(Set<EmailIPBX> emails) {
                mEmails = new ArrayList<Agenda>();

                for (EmailIPBX email : emails) {
                    Agenda emailAgenda = new Agenda();
                    emailAgenda.setTelefone(email.getEmail());
                    emailAgenda.setTipoLabel(email.getTipo());
                    mEmails.add(emailAgenda);
                    if (isCancelled()) {
                        break;
                    }
                }
            }

            // For each IPBX number, an operator update date from today keeps the raw number and
            // that date and skips the lookups. Otherwise the history and agenda lookup runs, and
            // if it finds no operator, the IPBX operator code and date fill in. The type label
            // always comes from the IPBX record.
            private void loadTelefones(Set<TelefoneIPBX> telefones) {
                mPhones = new ArrayList<Agenda>();
                HistoricoDao historicoDao = new HistoricoDao().open();
                TeleinBD teleinBD = new TeleinBD(ContatoActivity.this);
                Set<String> prefixos = SalvarNoAparelho.getPrefixosSME();

                Agenda phoneAgenda;
                for (TelefoneIPBX telefone : telefones) {
                    if (!TextUtils.isEmpty(telefone.getDataAtualizacaoOperadora()) &&
                            DateUtil.format(new Date(), "yyyy-MM-dd").equals(
                            telefone.getDataAtualizacaoOperadora().substring(0,10))) {
                        phoneAgenda = new Agenda();
                        phoneAgenda.setTelefone(telefone.getNumero());
                        phoneAgenda.setData(telefone.getDataAtualizacaoOperadora());
                    } else {
                        phoneAgenda = getAgendaWithOperator(telefone.getNumero(), historicoDao, 
                                teleinBD, prefixos);
                        if (TextUtils.isEmpty(phoneAgenda.getOperadora())) {
                            phoneAgenda.setOperadora(telefone.getCodOperadora());
                            phoneAgenda.setData(telefone.getDataAtualizacaoOperadora());
                        }
                    }
                    phoneAgenda.setTipoLabel(telefone.getTipo());
                    mPhones.add(phoneAgenda);
                    
                    if (isCancelled()) {
                        break;
                    }
                }
                historicoDao.close();
            }
        };
        // This task runs on the thread pool, while the phone load and the operator update use
        // execute(). The field is a raw AsyncTask, so the empty parameters are passed as Void[].
        mContentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	@SuppressLint("StaticFieldLeak")
    private void updateOperator() {
	    // Sends the numbers that need an operator to the web service and stores the answers;
	    // onPreExecute shows the status view and onPostExecute hides it.
	    mContentLoader = new AsyncTask<Void, Void, Boolean>() {
	        // Maps each mPhones index that was sent to its Agenda, kept in ascending index order,
	        // so answer entries can be matched back by position.
	        private SparseArray<Agenda> phones;
	        
            @Override
            protected void onPreExecute() {
                mStatusUpdateView.setVisibility(View.VISIBLE);
            }
            
            @Override
            protected Boolean doInBackground(Void... params) {
                phones = new SparseArray<Agenda>();
                Set<String> prefixos = SalvarNoAparelho.getPrefixosSME();
                boolean operatorUpdated = true;
                
                try {
                    // Without a connection, or once cancelled, nothing is sent and the result is
                    // false.
                    if (!isCancelled() && AndroidUtil.isConnected()) {
                        String telefones = "";
                        String operadora;
                        for (int i = 0; i < mPhones.size(); i++) { // navega pela lista de telefones
                            Agenda telefoneAgenda = mPhones.get(i);
                            // valida se tem operadora, se a data esta no dia atual
                            if (TextUtils.isEmpty(telefoneAgenda.getOperadora()) || 
                                    (!TextUtils.isEmpty(telefoneAgenda.getData()) && !DateUtil.format(
                                    new Date(), "yyyy-MM-dd")
                                        .equals(telefoneAgenda.getData().substring(0, 10)))) {
                                // Numbers that normalize to empty are neither sent nor tracked in
                                // phones.
                                String telefone = Common.getOnlyNumber(telefoneAgenda.getTelefone(), true, true, 
                                        prefixos, telefoneAgenda.getOperadora());
                                if (!TextUtils.isEmpty(telefone)) {
                                    phones.put(i, telefoneAgenda);
                                    telefones += telefone + ",";
                                }
                            }
                        }

                        // retira a última virgula
                        String retorno = null;
                        
                        if (!TextUtils.isEmpty(telefones)) {
                            // For example, if entries 0 and 2 need updating and normalize to n0
                            // and n2, telefones is "n0,n2," and cutting the last character gives
                            // "n0,n2".
                            telefones = telefones.substring(0,telefones.length() - 1);

                            // envia os telefones ao webservice de atualização de operadoras
                            retorno = ConsultaNumerosWs.atualizarNumerosOperadora(telefones);
                        }

                        // valida o retorno do webservice
                        if (!TextUtils.isEmpty(retorno)) {
                            // separa as informações por número, no formato codigo#numero
                            String[] numeros = retorno.split("[,]");
                            Map<String, String> operators = new HashMap<String, String>();

                            // separa a operadora do numero
                            for (int i = 0; i < numeros.length; i++) {
                                // Each entry has the form code#number, so an answer "c0#n0,c2#n2"
                                // gives dados ["c0","n0"] and then ["c2","n2"].
                                String[] dados = numeros[i].split("#");
                                // verifica se o codigo não é de numero inválido
                                if (!"999".equals(dados[0]) && !"99".equals(dados[0])) {
                                    // busca no banco, o nome da operadora conforme o código
                                    if (!TextUtils.isEmpty(operadora = Common.procuraOperadoraTexto(dados[0], ContatoActivity.this))) {
                                        // salva no HashMap (Key: telefone - Value: codigo-operadora)
                                        operadora = dados[0] + "-" + operadora;
                                        // The saved value joins the code and the operator name
                                        // with a hyphen, and this string becomes the Agenda
                                        // operator.
                                        operators.put(dados[1], operadora);
                                        // The i-th answer entry is paired with the i-th tracked
                                        // phone, so in the example entry 1 updates mPhones index
                                        // 2; this relies on the service answering in the order the
                                        // numbers were sent.
                                        int index = phones.keyAt(i);
                                        phones.get(index).setOperadora(operadora);
                                        phones.get(index).setData(DateUtil.getTimestampAsString(true));
                                    }
                                }
                            }

                            // Local tables are written only when at least one code was recognized
                            // and the task is not cancelled; the same map then updates the
                            // history, the IPBX phones and the local agenda.
                            if (!operators.isEmpty() && !isCancelled()) {
                                HistoricoDao historicoDao = new HistoricoDao().open();
                                TelefoneIPBXDao telefoneDao = new TelefoneIPBXDao().open();
                                
                                historicoDao.updateHistory(operators);
                                telefoneDao.updateOperator(operators);

                                historicoDao.close();
                                telefoneDao.close();
                                new TeleinBD(ContatoActivity.this).updateContactOperator(operators);
                            } else {
                                operatorUpdated = false;
                            }
                        } else {
                            operatorUpdated = false;
                        }
                    } else {
                        operatorUpdated = false;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Erro ao atualizar operadoras", e);
                    operatorUpdated = false;
                }
                
                // The result is false when offline or cancelled, when no number needed sending,
                // when the answer is empty, when no code was recognized, or after any exception.
                return operatorUpdated;
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                mStatusUpdateView.setVisibility(View.GONE);
                
                // Only after a successful update are the tracked entries written back into mPhones
                // and the adapter rebuilt, so the list shows the new operators.
                if (updated) {
                    int index;
                    for (int i = 0; i < phones.size(); i++) {
                        index = phones.keyAt(i);
                        mPhones.set(index, phones.get(index));
                    }
    
                    mPhonesListView.setAdapter(new ItemListContato(ContatoActivity.this, mPhones));
                }
                
                // Marks the screen as loaded whatever the outcome, so later onStart calls keep the
                // current data.
                mNotLoaded = false;
            }
        }.execute();
    }
}
