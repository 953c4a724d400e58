/*
 * Maps Mensagem objects to rows of the MENSAGEM table and back, filling in GenericDao's table-name
 * and open-helper hooks. insert and update turn the entity into ContentValues on a database the
 * caller passes in, and update sends only the columns whose values differ between the old and new
 * copies. convertToEntity reads one cursor row into a new Mensagem, taking either all five columns
 * or only those named. deleteNotIn keeps just the rows whose ids are in a given set, running raw
 * SQL on the inherited mDatabase.
 */
package com.privodex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.GenericDao;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.Mensagem;

import java.util.Set;

public class MensagemDao extends GenericDao<Mensagem> {

    @SuppressWarnings("RedundantCast")
    @Override
    public MensagemDao open() {
        // The cast only narrows the return type so callers can chain MensagemDao methods on the
        // result; it holds only while super.open() returns this same DAO object.
        return (MensagemDao) super.open();
    }

    @Override
    public long insert(Mensagem entity, SQLiteDatabase database) throws SQLiteException {

        // cria valores para inserir
        ContentValues values = new ContentValues();

        // _id is taken from the entity and not left to the database, so the stored row keeps the
        // id the Mensagem already carries; the method returns the new row ID, or -1 when
        // SQLiteDatabase.insert fails.
        values.put("_id", entity.getId());
        values.put("TITULO", entity.getTitulo());
        values.put("CORPO", entity.getCorpo());
        values.put("DATA", entity.getData());
        // The boolean is stored by SQLite as the integer 1 or 0, which is why convertToEntity
        // reads it back with getInt(...) == 1.
        values.put("VISUALIZADO", entity.isVisualizado());

        return database.insert(getTableName(), null, values);
    }

    @Override
    public int update(Mensagem newEntity, Mensagem oldEntity, SQLiteDatabase database) throws SQLiteException {
        // cria valores para alterar
        ContentValues values = new ContentValues();

        // compara valores de cada campo e adicionas os alterados para atualizar
        if (Util.isNotEquals(oldEntity.getTitulo(), newEntity.getTitulo())){
            values.put("TITULO", newEntity.getTitulo());
        }
        if (Util.isNotEquals(oldEntity.getCorpo(), newEntity.getCorpo())){
            values.put("CORPO", newEntity.getCorpo());
        }
        if (Util.isNotEquals(oldEntity.getData(), newEntity.getData())){
            values.put("DATA", newEntity.getData());
        }
        // A primitive boolean, so it is compared with != rather than through Util.isNotEquals like
        // the other fields.
        if (oldEntity.isVisualizado() != newEntity.isVisualizado()){
            values.put("VISUALIZADO", newEntity.isVisualizado());
        }

        // variável para identificar quantas linhas foram atualizadas
        int row = 0;

        // se tiver ao menos um campo alterado altera
        if (values.size() > 0){
            // The row is matched by the old entity's id, and _id is never put into values, so
            // update cannot change a message's id; a title-only change gives a single UPDATE
            // MENSAGEM SET TITULO = ? WHERE _id = ?.
            String whereClause = String.format("%s = ?", "_id");
            String[] whereArgs = new String[] {String.valueOf(oldEntity.getId())};

            // atualiza os dados pela id
            row = database.update(getTableName(), values, whereClause, whereArgs);
        }

        // 0 both when no field differed, in which case the database is not touched, and when no
        // row had that id; otherwise it is the count reported by SQLiteDatabase.update.
        return row;
    }

    @NonNull
    @Override
    public Mensagem convertToEntity(Cursor cursor, String[] columns) {
        Mensagem entity = new Mensagem();

        // verifica se fez uma seleção específica de colunas
        if (columns != null){
            // para cada coluna utilizado na seleção converte para o objeto
            for (String column : columns){
                // obtém o índice da coluna
                int index = -1;
                // Each name is first mapped to an index; a name not listed leaves index at -1,
                // which no case below matches, so unknown columns are skipped and their fields
                // keep the values a new Mensagem starts with.
                switch (column){
                    case "_id":
                        index = 0;
                        break;
                    case "TITULO":
                        index = 1;
                        break;
                    case "CORPO":
                        index = 2;
                        break;
                    case "DATA":
                        index = 3;
                        break;
                    case "VISUALIZADO":
                        index = 4;
                        break;
                }

                switch (index){
                    case 0:
                        entity.setId(getLong(cursor, "_id"));
                        break;
                    case 1:
                        entity.setTitulo(getString(cursor, "TITULO"));
                        break;
                    case 2:
                        entity.setCorpo(getString(cursor, "CORPO"));
                        break;
                    case 3:
                        entity.setData(getString(cursor, "DATA"));
                        break;
                    case 4:
                        entity.setVisualizado(getInt(cursor, "VISUALIZADO") == 1);
                        break;
                }
            }
        } else {
            // não fez seleção específica de colunas então converte todas as colunas para o objeto
            entity.setId(getLong(cursor, "_id"));
            // With no column list, all five columns are read by name, so the cursor must contain
            // every one of them.
            entity.setTitulo(getString(cursor, "TITULO"));
            entity.setCorpo(getString(cursor, "CORPO"));
            entity.setData(getString(cursor, "DATA"));
            entity.setVisualizado(getInt(cursor, "VISUALIZADO") == 1);
        }

        return entity;
    }

    @Override
    protected String getTableName() {
        return "MENSAGEM";
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DiscadorSQLiteOpenHelper(App.getContext());
    }

    public void deleteNotIn(Set<Long> ids) throws SQLiteException {
        // An empty set would give the invalid clause NOT IN (), so that case clears the whole
        // table through deleteAll instead.
        if (Util.isEmpty(ids)){
            deleteAll();
            return;
        }

        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("DELETE FROM ");
            stringBuilder.append(getTableName());

            stringBuilder.append(" WHERE ");
            stringBuilder.append("_id");
            stringBuilder.append(" NOT IN (");

            for (Long id : ids){
                stringBuilder.append(id);
                stringBuilder.append(",");
            }

            // Removes the comma left after the last id, so the ids {3, 7} give DELETE FROM
            // MENSAGEM WHERE _id NOT IN (3,7).
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            stringBuilder.append(")");

            //noinspection ConstantConditions
            mDatabase.execSQL(stringBuilder.toString());
        } catch (Exception e){
            Log.e("DiscadorInteligente", "Erro ao excluir entidades mensagens", e);
            // The failure is logged with its stack trace, then rethrown as an SQLiteException that
            // carries only the message, so callers see one exception type whatever went wrong.
            throw new SQLiteException(e.getMessage());
        }
    }
}
