/*
 * Stores the phone numbers of contacts in the TELEFONE_IPBX table, one row per number linked by
 * CONTATO_ID, with an operator code and the time that code was last set. Rows are written one at a
 * time by insert or in bulk by insertAll, found or deleted per contact, and read back through
 * convertToEntity, which fills a TelefoneIPBX from all columns or from a chosen subset. update
 * writes only the fields that changed between two copies of an entity. updateOperator stamps
 * operator codes onto every row with a matching number. The methods that take a SQLiteDatabase
 * work on the caller's handle, while getTelefonesPorContatoId and updateOperator go through the
 * DAO's own inherited database.
 */
package com.privodex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.GenericDao;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.TelefoneIPBX;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TelefoneIPBXDao extends GenericDao<TelefoneIPBX> {

    @SuppressWarnings("RedundantCast")
    @Override
    public TelefoneIPBXDao open() {
        // The cast only narrows the return type for chaining; it holds only while super.open()
        // returns this same DAO object.
        return (TelefoneIPBXDao) super.open();
    }

    @Override
    public long insert(TelefoneIPBX entity, SQLiteDatabase database) throws SQLiteException {

        // cria valores para inserir
        ContentValues values = new ContentValues();

        // No _id is put, so its value is left to the table, unlike CONTATO_ID, which must already
        // hold the owning contact's id.
        values.put("CONTATO_ID", entity.getContatoId());
        values.put("NUMERO", entity.getNumero());
        values.put("TIPO", entity.getTipo());
        values.put("COD_OPERADORA", entity.getCodOperadora());
        values.put("DATA_ATUALIZACAO_OPERADORA", entity.getDataAtualizacaoOperadora());

        return database.insert(getTableName(), null, values);
    }

    @Override
    public int update(TelefoneIPBX newEntity, TelefoneIPBX oldEntity, SQLiteDatabase database) throws SQLiteException {
        // cria valores para alterar
        ContentValues values = new ContentValues();

        // compara valores de cada campo e adicionas os alterados para atualizar
        if (Util.isNotEquals(oldEntity.getNumero(), newEntity.getNumero())){
            values.put("NUMERO", newEntity.getNumero());
        }
        // CONTATO_ID is never compared or written here, so update cannot move a number to another
        // contact.
        if (Util.isNotEquals(oldEntity.getTipo(), newEntity.getTipo())){
            values.put("TIPO", newEntity.getTipo());
        }
        if (Util.isNotEquals(oldEntity.getCodOperadora(), newEntity.getCodOperadora())){
            values.put("COD_OPERADORA", newEntity.getCodOperadora());
        }
        if (Util.isNotEquals(oldEntity.getDataAtualizacaoOperadora(), newEntity.getDataAtualizacaoOperadora())){
            values.put("DATA_ATUALIZACAO_OPERADORA", newEntity.getDataAtualizacaoOperadora());
        }

        // variável para identificar quantas linhas foram atualizadas
        int row = 0;

        // se tiver ao menos um campo alterado altera
        if (values.size() > 0){
            // The row is matched by the old entity's id; when no field differs the method returns
            // 0 without a database call.
            String whereClause = String.format("%s = ?", "_id");
            String[] whereArgs = new String[] {String.valueOf(oldEntity.getId())};

            // atualiza os dados pela id
            row = database.update(getTableName(), values, whereClause, whereArgs);
        }

        return row;
    }

    @NonNull
    @Override
    public TelefoneIPBX convertToEntity(Cursor cursor, String[] columns) {
        TelefoneIPBX entity = new TelefoneIPBX();

        // verifica se fez uma seleção específica de colunas
        if (columns != null){
            // para cada coluna utilizado na seleção converte para o objeto
            for (String column : columns){
                // obtém o índice da coluna
                int index = -1;
                switch (column){
                    case "_id":
                        index = 0;
                        break;
                    case "CONTATO_ID":
                        index = 1;
                        break;
                    case "NUMERO":
                        index = 2;
                        break;
                    case "TIPO":
                        index = 3;
                        break;
                    case "COD_OPERADORA":
                        index = 4;
                        break;
                    case "DATA_ATUALIZACAO_OPERADORA":
                        index = 5;
                        break;
                }

                // Names outside the list leave index at -1 and fall through every case, so those
                // columns are ignored and their fields keep the values a new TelefoneIPBX starts
                // with.
                switch (index){
                    case 0:
                        entity.setId(getLong(cursor, "_id"));
                        break;
                    case 1:
                        entity.setContatoId(getLong(cursor, "CONTATO_ID"));
                        break;
                    case 2:
                        entity.setNumero(getString(cursor, "NUMERO"));
                        break;
                    case 3:
                        entity.setTipo(getString(cursor, "TIPO"));
                        break;
                    case 4:
                        entity.setCodOperadora(getString(cursor, "COD_OPERADORA"));
                        break;
                    case 5:
                        entity.setDataAtualizacaoOperadora(getString(cursor, "DATA_ATUALIZACAO_OPERADORA"));
                        break;
                }
            }
        } else {
            // não fez seleção específica de colunas então converte todas as colunas para o objeto
            entity.setId(getLong(cursor, "_id"));
            // With no column list every column is read by name, so the cursor must contain all
            // six.
            entity.setContatoId(getLong(cursor, "CONTATO_ID"));
            entity.setNumero(getString(cursor, "NUMERO"));
            entity.setTipo(getString(cursor, "TIPO"));
            entity.setCodOperadora(getString(cursor, "COD_OPERADORA"));
            entity.setDataAtualizacaoOperadora(getString(cursor, "DATA_ATUALIZACAO_OPERADORA"));
        }

        return entity;
    }

    @Override
    protected String getTableName() {
        return "TELEFONE_IPBX";
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DiscadorSQLiteOpenHelper(App.getContext());
    }

    public Set<TelefoneIPBX> getTelefonesPorContatoId(Long id) throws SQLiteException {
        String whereClause = String.format("%s = ?", "CONTATO_ID");
        // A null id fails here on toString before any query runs.
        String[] whereArgs = new String[]{id.toString()};

        // The columns argument is null, as for a full read, and the list is copied into a HashSet,
        // so entities that TelefoneIPBX's equals counts as equal collapse into one.
        return new HashSet<>(getEntities(
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null));
    }

    /**
     * Builds a single multi-row INSERT for the whole set and runs it on the caller's database;
     * null or empty input returns without touching the database.
     */
    public void insertAll(@Nullable Set<TelefoneIPBX> telefones, SQLiteDatabase database) throws SQLiteException {
        if (Util.isEmpty(telefones)){
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("INSERT INTO ");
        stringBuilder.append(getTableName());
        stringBuilder.append("(");
        stringBuilder.append("CONTATO_ID");
        stringBuilder.append(",");
        stringBuilder.append("NUMERO");
        stringBuilder.append(",");
        stringBuilder.append("TIPO");
        stringBuilder.append(",");
        stringBuilder.append("COD_OPERADORA");
        stringBuilder.append(",");
        stringBuilder.append("DATA_ATUALIZACAO_OPERADORA");
        stringBuilder.append(") VALUES ");

        // os textos são escapados para não quebrar o SQL montado
        for (TelefoneIPBX telefone : telefones){
            stringBuilder.append("(");
            // The contact id is a number appended as is, while every text column below goes
            // through DatabaseUtils.sqlEscapeString, which wraps the value in single quotes and
            // doubles any quote inside, so O'Neil becomes 'O''Neil'.
            stringBuilder.append(telefone.getContatoId());
            stringBuilder.append(",");

            if (telefone.getNumero() != null){
                stringBuilder.append(DatabaseUtils.sqlEscapeString(telefone.getNumero()));
                stringBuilder.append(",");
            } else {
                // Null text values are written as the SQL literal NULL, not as the quoted string
                // 'null'.
                stringBuilder.append("NULL,");
            }

            if (telefone.getTipo() != null){
                stringBuilder.append(DatabaseUtils.sqlEscapeString(telefone.getTipo()));
                stringBuilder.append(",");
            } else {
                stringBuilder.append("NULL,");
            }

            if (telefone.getCodOperadora() != null){
                stringBuilder.append(DatabaseUtils.sqlEscapeString(telefone.getCodOperadora()));
                stringBuilder.append(",");
            } else {
                stringBuilder.append("NULL,");
            }

            if (telefone.getDataAtualizacaoOperadora() != null){
                // The last column gets no comma of its own because the closing "),"  follows.
                stringBuilder.append(DatabaseUtils.sqlEscapeString(telefone.getDataAtualizacaoOperadora()));
            } else {
                stringBuilder.append("NULL");
            }

            stringBuilder.append("),");
        }

        // Drops the trailing comma after the last tuple, so one phone gives INSERT INTO
        // TELEFONE_IPBX(CONTATO_ID,NUMERO,TIPO,COD_OPERADORA,DATA_ATUALIZACAO_OPERADORA) VALUES
        // (5,'1133334444','M',NULL,NULL).
        database.execSQL(stringBuilder.substring(0, stringBuilder.length() - 1));
    }

    public int excluirTelefonesPorContatoId(Long contatoId, SQLiteDatabase database) throws SQLiteException {
        String whereClause = String.format("%s = ?", "CONTATO_ID");
        String[] whereArgs = new String[]{contatoId.toString()};

        // Returns how many rows were deleted, 0 if the contact had no numbers.
        return database.delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Each map key is a phone number and each value an operator code; every row holding that
     * number gets the code and a fresh timestamp, and a number found in no row just updates
     * nothing.
     */
    public void updateOperator(Map<String, String> operadoras){
        String whereClause = String.format("%s = ?", "NUMERO");

        for (Map.Entry<String,String> operadora : operadoras.entrySet()){
            // Null or empty numbers are skipped so they never become the match value of an UPDATE.
            if (TextUtils.isEmpty(operadora.getKey())){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("COD_OPERADORA", operadora.getValue());
            // The timestamp is taken anew for each entry, so numbers in one call may get slightly
            // different times.
            values.put("DATA_ATUALIZACAO_OPERADORA", DateUtil.getTimestampAsString(true));

            String[] whereArgs = {operadora.getKey()};
            mDatabase.update(getTableName(), values, whereClause, whereArgs);
        }
    }
}
