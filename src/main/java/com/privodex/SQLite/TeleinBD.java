package com.privodex.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import br.com.telein.androidframework.util.DateUtil;

import com.privodex.models.Agenda;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Classe utilizada para o controle do banco de dados SQLite da aplicacao
 * Contendo todas as funcoes para adicionar, delete, set e get.
 *
 * 
 */
public class TeleinBD
{
	/**
	 * Each public method opens and closes the connection itself. A method that calls another
	 * public method must call open() again before touching database, because the inner call has
	 * closed it.
	 */
	private final Context context;
	private DbHelper myhelper;
	/**
	 * Raising this value makes SQLiteOpenHelper run onUpgrade, which drops both tables, so every
	 * stored contact and history row is lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "teleindb.sqlite";
	private static final String DATABASE_TABLE_HISTORICO = "Historico";
	private static final String DATABASE_TABLE_AGENDA = "Agenda";

	private static final String CAMPO_TELEFONE_AGENDA = "Telefone";
	private static final String CAMPO_OPERADORA_AGENDA = "Operadora";
	private static final String CAMPO_DATA_AGENDA = "Data";
	private static final String CAMPO_NOME_AGENDA = "Nome";
	private static final String CAMPO_ISMIGRADO_AGENDA = "IsMigrado";
	private static final String CAMPO_ISPORTADO_AGENDA = "IsPortado";
	private static final String CAMPO_NONODIGITO_AGENDA = "NonoDigito";
	private static final String CAMPO_TIPO_AGENDA = "Tipo";
	private static final String CAMPO_IDAGENDA_AGENDA = "IdAgenda";
	
	private static final String CAMPO_TELEFONE_HISTORICO = "Telefone";
	private static final String CAMPO_OPERADORA_HISTORICO = "Operadora";
	private static final String CAMPO_DATA_HISTORICO = "Data";
	private static final String CAMPO_DURACAO_HISTORICO = "Duracao";
	private static final String CAMPO_TIPOLIGACAO_HISTORICO = "TipoLigacao";
	private static final String CAMPO_IDHISTORICO_HISTORICO = "IdHistorico";
	private static final String CAMPO_ISLIGACAO_HISTORICO = "IsLigacao";
	
	
	private SQLiteDatabase database;

	public TeleinBD(Context c)
	{
		this.context = c;
	}

	public TeleinBD open()
	{
		// The helper is built once per instance, while database is fetched again on every open(),
		// so open() is also how a closed connection is brought back.
		if(myhelper == null)
		{
			myhelper = new DbHelper(context);
		}
		database = myhelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		if (database != null)
			if (database.isOpen()) {
				database.close();
			}
	}

	/**
	 * Recria o Banco de Dados.
	 */
	public void reMakeDB()
	{
		try {
			open();
			// onUpgrade ignores the version numbers and always drops and recreates both tables, so
			// this empties the database.
			myhelper.onUpgrade(database, 1, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		close();

	}

	private class DbHelper extends SQLiteOpenHelper
	{
		private static final String TABLE_CREATE_HISTORICO = "CREATE TABLE Historico(IdHistorico INTEGER PRIMARY KEY AUTOINCREMENT, Telefone TEXT NOT NULL, Operadora TEXT , IsLigacao INTEGER , Duracao INTEGER , TipoLigacao INTEGER ,Data TEXT NOT NULL);";
		/**
		 * Telefone and Data are NOT NULL. SQLiteDatabase.insert returns -1 for a violating row
		 * instead of throwing, and the callers below ignore that value, so they still report
		 * success.
		 */
		private static final String TABLE_CREATE_AGENDA = "CREATE TABLE Agenda(IdAgenda INTEGER PRIMARY KEY AUTOINCREMENT, Telefone TEXT NOT NULL, Operadora TEXT , Nome TEXT , IsMigrado INTEGER ,IsPortado INTEGER ,NonoDigito INTEGER ,Tipo INTEGER ,Data TEXT NOT NULL);";


		DbHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(TABLE_CREATE_HISTORICO);
			db.execSQL(TABLE_CREATE_AGENDA);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_AGENDA);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_HISTORICO);
			onCreate(db);
		}
	}

	/**
	 * Consulta a quantidade de numeros na agenda do aparelho
	 * @return Quantidade de registros.
	 */
	public int getQuantidadeAgenda() {
		Cursor countCursor = null;
		// -1 is returned only when the query fails, which keeps a failure apart from an empty
		// table (0).
		int quantidade = -1;
		try{
			open();
			
			String sql = "SELECT * FROM Agenda";
			countCursor = database.rawQuery(sql,null);
			quantidade = countCursor.getCount();
			
		}catch(Exception e){
			Toast.makeText(context, "Problemas ao consultar registros na agenda TeleIn", Toast.LENGTH_LONG).show();
		}finally{
			close();
			if(countCursor != null)
				countCursor.close();
		}

		return quantidade;
	}

	/**
	 * Insere todos os registros da agenda do aparelho para a agenda do aplicativo
	 * @param listAgenda Lista com a agenda atual
	 * @param verificarExistente TRUE -> Caso o numero ja tiver registro no banco, o mesmo nao sera inserido. 
	 * FALSE -> Insere os numeros independente de existir ou nao.
	 * @return TRUE para sucesso, FALSE para erro.
	 */
	public boolean inserirNaAgenda(List<Agenda> listAgenda, boolean verificarExistente){
		boolean resultado = false;

		try{
			// Inserts are not wrapped in a transaction, so rows written before an exception remain
			// even though false is returned.
			resultado = true;
			open();

			// The prefix set is read once and reused for every entry in the loop.
			Set<String> prefixosSME = SalvarNoAparelho.getPrefixosSME();

			for(Agenda aAgenda : listAgenda){
				ContentValues initialValues;

				if(verificarExistente) {
					// The duplicate check compares Telefone for exact equality, so the same number
					// stored with different formatting counts as new.
					List<Agenda> temp = verificaMigracaoParaAgenda(aAgenda.getTelefone());
					if(temp.size() == 0) {

						initialValues = putValuesAgenda(aAgenda);
						database.insert(DATABASE_TABLE_AGENDA, null, initialValues);	
					}
				}else{
					// Without the existence check, only entries with IsMigado == 1 are inserted,
					// and an existing number can be inserted again.
					if(aAgenda.getIsMigado() == 1){
						//O replaceall era pra tirar os caracteres especiais
						String resultadoTemp = Common.getOnlyNumber(aAgenda.getTelefone(), true, true, prefixosSME, null);

						if(!TextUtils.isEmpty(resultadoTemp))
							aAgenda.setTelefone(resultadoTemp);
						else
							aAgenda.setTelefone(aAgenda.getTelefone().replaceAll("[^\\d]", ""));
						// Both branches rewrite the caller's Agenda, so the list holds the
						// converted numbers after return. For example, the digit-only form turns
						// "(11) 98765-4321" into "11987654321".
						initialValues = putValuesAgenda(aAgenda);
						database.insert(DATABASE_TABLE_AGENDA, null, initialValues);
					}					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			resultado = false;
		}

		close();
		return resultado;
	}

	/**
	 * Monta o valor a ser inserido no Banco para a tabela de agenda
	 * @param aAgenda Objeto da tabela agenda a ser inserido
	 * @return Objeto ja montado com os valores para a insercao
	 */
	private ContentValues putValuesAgenda(Agenda aAgenda) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(CAMPO_TELEFONE_AGENDA, aAgenda.getTelefone());
		initialValues.put(CAMPO_OPERADORA_AGENDA, aAgenda.getOperadora());
		initialValues.put(CAMPO_DATA_AGENDA, aAgenda.getData());
		initialValues.put(CAMPO_NOME_AGENDA, aAgenda.getNome());
		initialValues.put(CAMPO_ISMIGRADO_AGENDA, aAgenda.getIsMigado());
		initialValues.put(CAMPO_ISPORTADO_AGENDA, aAgenda.getIsPortado());
		initialValues.put(CAMPO_NONODIGITO_AGENDA, aAgenda.getNonoDigito());
		initialValues.put(CAMPO_TIPO_AGENDA, aAgenda.getTipo());
		return initialValues;
	}

	/**
	 * Funcao para atualizar a operadora de todos os numeros que estao na agenda TeleIn
	 * @param listAgenda Lista com os numeros da agenda do usuario do aparelho com a operadora definida pela portabilidade
	 * @return TRUE para sucesso, FALSE para FALHA.
	 */
	public boolean atualizarOperadoraAgenda(List<Agenda> listAgenda){
		boolean resultado = false;
		try{
			// Every row's IsPortado is reset to 0 first, so only the rows changed in this run end
			// up flagged as 1. limparPortados closes the database, which is why open() is called
			// inside the loop.
			limparPortados();

			boolean houvePortados = false;
			for(Agenda aAgenda : listAgenda){
				open();
				List<Agenda> temp = verificaMigracaoParaAgenda(aAgenda.getTelefone());
				
				if(temp.size() > 0) {//caso seja zero, quer dizer que o numero nao foi migrado para a agenda Telein
					for(Agenda afterOperadora : temp){//para a atualizacao, itero a lista de idAgenda para atualizar essas operadoras
						
						// A row whose operator already matches is skipped, so it keeps IsPortado =
						// 0 and does not trigger the notification. A stored row with a null
						// Operadora throws here, and the call returns false with the flags already
						// cleared.
						if(afterOperadora.getOperadora().equals(aAgenda.getOperadora()))
							continue;
						
						ContentValues args = new ContentValues();
						args.put(CAMPO_OPERADORA_AGENDA, aAgenda.getOperadora());
						args.put(CAMPO_DATA_AGENDA, Common.getDataAtual(true));
						args.put(CAMPO_ISPORTADO_AGENDA, 1);
						// The update is keyed by IdAgenda, so every row sharing the phone number
						// is updated.
						database.update(DATABASE_TABLE_AGENDA, args, "" + CAMPO_IDAGENDA_AGENDA + " = ?", 
								new String[] { String.valueOf(afterOperadora.getIdAgenda()) });
						houvePortados = true;
					}					
				}
			}
			
			if(houvePortados){
				Common.gerarNotificacaoPortabilizados(context);
			}
			
			resultado = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		close();
		return resultado;
	}
	
	/**
	 * Atualiza as operadoras que entraram como parâmetro
	 * 
	 * @param numerosComOperadoras mapa de números com as operadoras.
	 * @return sempre false
	 */
	public boolean updateContactOperator(Map<String, String> numerosComOperadoras) {

		// open the database
		open();

		// where clause
		String whereClause = String.format("%s = ?", CAMPO_TELEFONE_AGENDA);

		// current datetime
		String currentDate = DateUtil.getTimestampAsString(true);

		// iterate
		for (Map.Entry<String, String> entry : numerosComOperadoras.entrySet()) {

			// skip empty numbers
			if (TextUtils.isEmpty(entry.getKey()))
				continue;

			// values to put
			ContentValues args = new ContentValues();
			// The match is on exact Telefone. A number absent from the table updates nothing and
			// is not inserted.
			args.put(CAMPO_OPERADORA_AGENDA, entry.getValue());
			args.put(CAMPO_DATA_AGENDA, currentDate);

			// update
			database.update(
					DATABASE_TABLE_AGENDA, 
					args, 
					whereClause, 
					new String[] {entry.getKey()}
			);
		}

		// close the database
		close();

		// This is always false, whatever the updates did, so callers cannot learn from it whether
		// anything changed.
		return false;
	}

	/**
	 * Busca de um AgendaItem, pelo numero do telefone
	 * @param numeroMigrado Telefone para consulta
	 * @return Coleta de AgendaItens com os valores da tabela do BD
	 */
	private List<Agenda> verificaMigracaoParaAgenda(String numeroMigrado){

		// This does not open the database, so callers must have called open() first. Any error
		// leaves the list empty, and callers read an empty list as "number not in the agenda".
		List<Agenda> resultado = new ArrayList<Agenda>();

		try{

			String[]  columns = {CAMPO_IDAGENDA_AGENDA,CAMPO_TELEFONE_AGENDA,CAMPO_OPERADORA_AGENDA,CAMPO_DATA_AGENDA,CAMPO_NOME_AGENDA};
			String selection = CAMPO_TELEFONE_AGENDA+" = ?";		
			String[] selectionArgs2 = new String[]{numeroMigrado};
			// Rows come newest first, since IdAgenda grows with each insert.
			Cursor        cursor2 = database.query(DATABASE_TABLE_AGENDA, columns, selection, selectionArgs2, null, null, CAMPO_IDAGENDA_AGENDA+" DESC");

			if (cursor2 != null) {
				cursor2.moveToFirst();

				while (!cursor2.isAfterLast()) {
					Agenda agenda = new Agenda();
					agenda.setIdAgenda(cursor2.getInt(cursor2.getColumnIndex(CAMPO_IDAGENDA_AGENDA)));
					agenda.setTelefone(cursor2.getString(cursor2.getColumnIndex(CAMPO_TELEFONE_AGENDA)));
					agenda.setOperadora(cursor2.getString(cursor2.getColumnIndex(CAMPO_OPERADORA_AGENDA)));
					agenda.setData(cursor2.getString(cursor2.getColumnIndex(CAMPO_DATA_AGENDA)));
					agenda.setNome(cursor2.getString(cursor2.getColumnIndex(CAMPO_NOME_AGENDA)));
					resultado.add(agenda);
			        cursor2.moveToNext();
			    }
				cursor2.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return resultado;
	}

	/**
	 * Método para consultar a operadora do numero na agenda TeleIn
	 * @param numero Telefone que sera usado para consulta
	 * @return Objeto de agenda com a operadora vinda do banco
	 */
	public Agenda consultarNumeroAgenda(String numero) {
		Cursor             mCursor = null;
		Agenda agenda = new Agenda();

		try {
			open();
			String sql = "SELECT * FROM " + DATABASE_TABLE_AGENDA
					+ " WHERE " + CAMPO_TELEFONE_AGENDA
					+ " LIKE ?";

			// The leading % makes this a suffix match, so "987654321" finds a row stored as
			// "11987654321". A % or _ inside numero also acts as a wildcard. With no ORDER BY,
			// which matching row is read first is not fixed.
			mCursor = database.rawQuery(sql, new String[] { "%" + numero });

			if(mCursor != null)
			{
				if (mCursor.moveToFirst()){

					agenda.setIdAgenda(mCursor.getInt(mCursor
							.getColumnIndex(CAMPO_IDAGENDA_AGENDA)));
					agenda.setTelefone(mCursor.getString(mCursor
							.getColumnIndex(CAMPO_TELEFONE_AGENDA)));
					agenda.setOperadora(mCursor.getString(mCursor
							.getColumnIndex(CAMPO_OPERADORA_AGENDA)));
					agenda.setData(mCursor.getString(mCursor
							.getColumnIndex(CAMPO_DATA_AGENDA)));
					agenda.setNome(mCursor.getString(mCursor
							.getColumnIndex(CAMPO_NOME_AGENDA)));
					agenda.setNonoDigito(mCursor.getInt(mCursor
							.getColumnIndex(CAMPO_NONODIGITO_AGENDA)));
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
			if(mCursor != null)
				mCursor.close();
		}

		return agenda;
	}


	/**
	 * Insere um item para a agenda
	 * @param aAgenda Item no formado objeto de agenda a ser inserido
	 * @return TRUE para sucesso, FALSE para Falha.
	 */
	public boolean inserirNaAgenda(Agenda aAgenda){
		boolean resultado = false;

		try{
			ContentValues initialValues = new ContentValues();
			Agenda temp = consultarNumeroAgenda(aAgenda.getTelefone());
			
			// An id of 0 is taken to mean no row matched, since AUTOINCREMENT ids begin at 1.
			// consultarNumeroAgenda has already closed the database, so the insert branch reopens
			// it.
			if(temp.getIdAgenda() == 0){
				//se nao existir numero, faz o insert
				open();
				
				initialValues.put(CAMPO_TELEFONE_AGENDA, aAgenda.getTelefone());
				initialValues.put(CAMPO_OPERADORA_AGENDA, aAgenda.getOperadora());
				initialValues.put(CAMPO_DATA_AGENDA, aAgenda.getData());
				initialValues.put(CAMPO_NOME_AGENDA, aAgenda.getNome());
				initialValues.put(CAMPO_ISMIGRADO_AGENDA, aAgenda.getIsMigado());
				initialValues.put(CAMPO_ISPORTADO_AGENDA, aAgenda.getIsPortado());
				// NonoDigito is not written here and stays NULL for rows inserted this way.
				initialValues.put(CAMPO_TIPO_AGENDA, aAgenda.getTipo());
				
				database.insert(DATABASE_TABLE_AGENDA, null, initialValues);
				
			}else{
				
				//caso exista o numero, so atualiza quando a operadora ou o nome mudaram
				if(!temp.getOperadora().equals(aAgenda.getOperadora()) || !temp.getNome().equals(aAgenda.getNome())){
					// Copying the stored id makes atualizarAgendaNumero update the existing row
					// instead of one keyed by the caller's id.
					aAgenda.setIdAgenda(temp.getIdAgenda());
					atualizarAgendaNumero(aAgenda);					
				}
			}
			resultado = true;
		}catch(Exception e){
			e.printStackTrace();
			resultado = false;
		}finally{
			close();
		}
		return resultado;
	}

	/**
	 * Funcao para atualizar telefone, operadora, tipo, data e nome de um registro na agenda.
	 * @param aAgenda Agenda com o ID gerado pelo banco para fazer a atualizacao.
	 */
	public void atualizarAgendaNumero(Agenda aAgenda){

		try{
			open();
			ContentValues memberValues = new ContentValues();

			memberValues.put(CAMPO_TELEFONE_AGENDA, aAgenda.getTelefone());
			memberValues.put(CAMPO_OPERADORA_AGENDA, aAgenda.getOperadora());
			memberValues.put(CAMPO_TIPO_AGENDA, aAgenda.getTipo());
			memberValues.put(CAMPO_DATA_AGENDA, aAgenda.getData());
			memberValues.put(CAMPO_NOME_AGENDA, aAgenda.getNome());

			int atualizou =  database.update(DATABASE_TABLE_AGENDA, memberValues, CAMPO_IDAGENDA_AGENDA + " = ?", 
					new String[] { String.valueOf(aAgenda.getIdAgenda()) });

			// The message appears only when a row with that id existed.
			if(atualizou > 0)
				Toast.makeText(context, "Operadora atualizada", Toast.LENGTH_SHORT).show();

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}

	}

	/**
	 * Funcao para excluir todos os numeros que foram inseridos no banco de dados para servir na agenda TeleIn
	 * @return TRUE para sucesso, FALSE para erro.
	 */
	public boolean excluirContatosAgenda(){
		boolean resultado = false;

		try{
			open();
			// Only rows with IsMigrado = 1 are removed. Rows inserted through inserirAgenda carry
			// that flag, so they are removed too.
			database.execSQL("DELETE FROM " + DATABASE_TABLE_AGENDA + " WHERE " + CAMPO_ISMIGRADO_AGENDA + " = 1");
			resultado = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}

		return resultado;
	}

	/**
	 * Retorna a lista de numeros que precisam de verificacao, por que, tiverem a flag IsMigrado
	 * com o valor 1
	 * @param isPortados TRUE para trazer os Migrados e portados (flag portados) ou Falso para os migrados
	 * @param flagsMigrado Flag para filtrar quais numeros aplicar o retorno. 0 => so antigos . 1=>so novos
	 * @return Lista de itens de agenda, que serao usados para verificacao da portabilidade
	 */
	public List<Agenda> consultarAgenda(boolean isPortados, Integer flagsMigrado) {
		// isPortados takes precedence, and flagsMigrado is then ignored. Any error ends the scan
		// silently and returns the rows read so far.
		List<Agenda> retornoList = new ArrayList<Agenda>();
		Cursor             mCursor = null;
		String query = "";

		try {
			open();

			if(isPortados){
				query = "SELECT * FROM " + DATABASE_TABLE_AGENDA
						+ " WHERE " + CAMPO_ISPORTADO_AGENDA
						+ " = 1";

			}else {
				
				if(flagsMigrado != null){
					query = "SELECT * FROM " + DATABASE_TABLE_AGENDA
							+ " WHERE " + CAMPO_ISMIGRADO_AGENDA + " = " + flagsMigrado;
					
				}else{
					// GROUP BY keeps one row per Nome, and SQLite takes the other columns from an
					// arbitrary row of each group. All rows with a NULL Nome collapse into one.
					query = "SELECT * FROM " + DATABASE_TABLE_AGENDA + " GROUP BY "+ CAMPO_NOME_AGENDA + " ORDER BY "+ CAMPO_NOME_AGENDA;	
				}
				
			}

			mCursor = database.rawQuery(query,null);

			mCursor.moveToFirst();

			while (!mCursor.isAfterLast()) {
				Agenda agenda = new Agenda();
				agenda.setIdAgenda(mCursor.getInt(mCursor
						.getColumnIndex(CAMPO_IDAGENDA_AGENDA)));
				agenda.setTelefone(mCursor.getString(mCursor
						.getColumnIndex(CAMPO_TELEFONE_AGENDA)));
				agenda.setOperadora(mCursor.getString(mCursor
						.getColumnIndex(CAMPO_OPERADORA_AGENDA)));
				agenda.setData(mCursor.getString(mCursor
						.getColumnIndex(CAMPO_DATA_AGENDA)));
				agenda.setNome(mCursor.getString(mCursor
						.getColumnIndex(CAMPO_NOME_AGENDA)));
				agenda.setIsPortado(mCursor.getInt(mCursor
						.getColumnIndex(CAMPO_ISPORTADO_AGENDA)));
				agenda.setIsMigado(mCursor.getInt(mCursor
						.getColumnIndex(CAMPO_ISMIGRADO_AGENDA)));
				agenda.setNonoDigito(mCursor.getInt(mCursor
						.getColumnIndex(CAMPO_NONODIGITO_AGENDA)));
				agenda.setTipo(mCursor.getInt(mCursor
						.getColumnIndex(CAMPO_TIPO_AGENDA)));
				retornoList.add(agenda);
				mCursor.moveToNext();
			}
		} catch(Exception e){
			
		}finally{
			close();
			if(mCursor != null)
				mCursor.close();
		}

		return retornoList;
	}

	/**
	 * Consulta a operadora de um numero na agenda TeleIn
	 * @param telefone Telefone para buscar no banco de dados
	 * @return Operadora salva no banco de dados do aplicativo
	 */
	public Agenda getOperadoraAgenda(String telefone) {
		Agenda result = new Agenda();
		Cursor cur = null; 

		try{
			open();
			String sql = "SELECT " +
					CAMPO_OPERADORA_AGENDA + "," + CAMPO_DATA_AGENDA +
					" FROM " + DATABASE_TABLE_AGENDA +
					" WHERE " + CAMPO_TELEFONE_AGENDA +
					" = ?";

			// String.valueOf turns a null telefone into the text "null", which is then searched
			// for as a number instead of throwing.
			cur = database.rawQuery(sql, new String[] { String.valueOf(telefone) }); 

			if(cur != null)
			{
				if (cur.moveToFirst()){
					// Indexes 0 and 1 follow the SELECT order Operadora, Data, so the column list
					// and these reads must change together.
					result.setOperadora(cur.getString(0));
					result.setData(cur.getString(1));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally { 
			if (cur != null)
				cur.close(); 
			close(); 
		}

		return result;
	}

	/**
	 * Funcao para limpar a flag de portados da agenda antes da atualizacao
	 * @return TRUE para sucesso, FALSE para erro.
	 */
	public boolean limparPortados() {
		boolean retorno = false;
		try {
			open();
			// There is no WHERE clause, so every row in Agenda is cleared.
			database.execSQL("UPDATE " + DATABASE_TABLE_AGENDA + " SET " + CAMPO_ISPORTADO_AGENDA + " = 0");
			retorno = true;
		}catch(Exception e){
		}finally{
			close();
		}
		return retorno;
	}

	/**
	 * 
	 * Método criado para consultar o Item procurado na agenda, no qual está sendo usado
	 * na Tela de Procura de Contato, para saber qual contato foi clicado.
	 * 
	 * @param termo Termo digitado na tela de procurar contato
	 * @return ArrayList de AgendaItem
	 * podendo ocorrer o retorno de alguns registros necessarios.
	 */
	public  List<Agenda>  geItemAgendaProcura(String termo) {
		List<Agenda> retorno = new ArrayList<Agenda>();
		Cursor                      cursor = null;

		try {
			open();
			String query = "SELECT * FROM " + DATABASE_TABLE_AGENDA + " WHERE "
					+ CAMPO_NOME_AGENDA + " LIKE ?";

			// This is a contains match on Nome. Only IdAgenda and Nome are filled in the returned
			// items.
			cursor = database.rawQuery(query, new String[] { "%" + termo + "%" });

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Agenda agenda = new Agenda();
				agenda.setIdAgenda(cursor.getInt(cursor
						.getColumnIndex(CAMPO_IDAGENDA_AGENDA)));
				agenda.setNome(cursor.getString(cursor
						.getColumnIndex(CAMPO_NOME_AGENDA)));
				retorno.add(agenda);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}
		return retorno;
	}

	/**
	 * Método utilizado para atualizar o nono dígito da agenda.
	 * @param listaVerificados Lista com a agenda atualizada
	 * @param reVerificados nao utilizada
	 * @return TRUE para sucesso, FALSE para erro.
	 */
	public boolean nonoDigitoAgenda(List<Agenda> listaVerificados, List<String> reVerificados) {

		boolean atualizou = false;

		try{

			open();

			for(Agenda aAgenda : listaVerificados){
				ContentValues memberValues = new ContentValues();
				// Telefone is overwritten along with NonoDigito, so each item must carry the full
				// current number.
				memberValues.put(CAMPO_TELEFONE_AGENDA, aAgenda.getTelefone());
				memberValues.put(CAMPO_NONODIGITO_AGENDA, aAgenda.getNonoDigito());

				database.update(DATABASE_TABLE_AGENDA, memberValues, CAMPO_IDAGENDA_AGENDA + " = ?", 
						new String[] { String.valueOf(aAgenda.getIdAgenda()) });
			}

			atualizou = true;
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(context, "Erro ao atualizar nono dígito, por favor tente novamente", Toast.LENGTH_LONG).show();
		}finally{
			close();
		}

		return atualizou;
	}

	/**
	 * Verifica se existe a operadora na tabela agenda, caso nao, inclui
	 * @param portadosBD 
	 */
	public void atualizarOperadoraContato(List<Agenda> portadosBD){

		Cursor cursor = null;
		try{
			open();
			for(Agenda aAgenda : portadosBD){
				if(cursor != null)
					cursor.close();
				cursor = database.rawQuery("SELECT * FROM " + DATABASE_TABLE_AGENDA + " WHERE "
						+ CAMPO_TELEFONE_AGENDA + " = ?", new String[] { String.valueOf(aAgenda.getTelefone()) });

				if(cursor != null)
				{//caso o cursor nao seja nulo, entao verifico se existe numero no BD
					// When several rows share the number, only the first one returned is updated.
					if(cursor.moveToFirst()){
						//se existe o registro, so atualiza a operadora
						int idAgenda = cursor.getInt(cursor
								.getColumnIndex(CAMPO_IDAGENDA_AGENDA));

						ContentValues args = new ContentValues();
						args.put(CAMPO_OPERADORA_AGENDA, aAgenda.getOperadora());
						args.put(CAMPO_DATA_AGENDA, aAgenda.getData());
						
						database.update(DATABASE_TABLE_AGENDA, args, CAMPO_IDAGENDA_AGENDA + " = ?", 
								new String[] { String.valueOf(idAgenda) });

					}else{
						//caso nao exista o numero, faco um insert
						inserirAgenda(aAgenda);
					}
				}else{
					//caso o cursor seja nulo facamos o insert
					inserirAgenda(aAgenda);
				}

			}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
			close();
		}

	}

	/**
	 * This needs database already open and does not close it. IsMigrado is set to 1, so
	 * excluirContatosAgenda will delete rows added here.
	 */
	private void inserirAgenda(Agenda aAgenda) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(CAMPO_OPERADORA_AGENDA, aAgenda.getOperadora());
		initialValues.put(CAMPO_TELEFONE_AGENDA, aAgenda.getTelefone());
		initialValues.put(CAMPO_ISMIGRADO_AGENDA, 1);
		initialValues.put(CAMPO_DATA_AGENDA, aAgenda.getData());
		initialValues.put(CAMPO_NOME_AGENDA, aAgenda.getNome());
		
		database.insert(DATABASE_TABLE_AGENDA, null, initialValues);
	}

	public void atualizaDataAtualizacaoContato(List<Agenda> numerosInvalidos) {

		try {
			open();

			for (Agenda aAgenda : numerosInvalidos) {

				ContentValues args = new ContentValues();
				args.put(CAMPO_DATA_AGENDA, aAgenda.getData());

				database.update(DATABASE_TABLE_AGENDA, args,
						CAMPO_IDAGENDA_AGENDA + " = ?",
						new String[] { String.valueOf(aAgenda.getIdAgenda())});
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

	}
}
