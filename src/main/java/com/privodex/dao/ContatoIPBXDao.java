/*
 * Stores contacts in CONTATO_IPBX together with their phone numbers in TELEFONE_IPBX and email
 * addresses in EMAIL_IPBX, keeping the three tables in step inside database transactions. insert,
 * update and delete open TelefoneIPBXDao and EmailIPBXDao and hand them the same SQLiteDatabase,
 * so their writes join the contact's transaction, then close them. Reading converts cursor rows
 * into ContatoIPBX objects and, when asked, loads each contact's phones and emails through those
 * DAOs. Searches find contacts by a substring of the name or by an exact phone number.
 * deleteContactsNotIn prunes all three tables down to a set of contact ids.
 */
package com.privodex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.GenericDao;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.ContatoIPBX;
import com.privodex.principal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContatoIPBXDao extends GenericDao<ContatoIPBX> {

    /**
     * Narrows the inherited open to this type so calls can be chained on it.
     */
    @Override
    public ContatoIPBXDao open() {
        return (ContatoIPBXDao) super.open();
    }

    /**
     * Inserts the contact row, then its phones and emails, in one transaction that is committed
     * only if the contact insert returned a positive id. Every failure, including the
     * SQLiteException thrown here for a non-positive id, is caught, rolls the transaction back and
     * returns -1 instead of throwing.
     */
    @Override
    public long insert(ContatoIPBX entity, SQLiteDatabase db) throws SQLiteException {
        long id;
        ContentValues values = new ContentValues();
        values.put("_id", entity.getId());
        values.put("NOME", entity.getNome());
        values.put("DETALHE", entity.getDetalhe());

        db.beginTransaction();

        try {
            id = db.insert(getTableName(), null, values);

            if (id > 0) {
                TelefoneIPBXDao telefoneDao = new TelefoneIPBXDao().open();
                telefoneDao.insertAll(entity.getNumeros(), db);

                EmailIPBXDao emailDao = new EmailIPBXDao().open();
                emailDao.insertAll(entity.getEmails(), db);

                // Marks the transaction for commit before the DAOs are closed; the actual commit
                // happens in endTransaction in finally.
                db.setTransactionSuccessful();

                telefoneDao.close();
                emailDao.close();
            } else {
                throw new SQLiteException(App.getContext().getString(R.string.erro_contato_insert, entity.getNome()));
            }
        } catch (Exception e) {
            id = -1;
        } finally {
            db.endTransaction();
        }

        return id;
    }

    /**
     * Returns the updated row count, or 0 on any failure, with the transaction rolled back. Phones
     * and emails are rewritten when no column changed or the contact row was updated.
     */
    @Override
    public int update(ContatoIPBX entity, ContatoIPBX entityLast, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();

        if (Util.isNotEquals(entityLast.getNome(), entity.getNome())) {
            values.put("NOME", entity.getNome());
        }

        if (Util.isNotEquals(entityLast.getDetalhe(), entity.getDetalhe())) {
            values.put("DETALHE", entity.getDetalhe());
        }

        int rows = 0;

        db.beginTransaction();

        try {
            // rows first holds the number of changed columns. With none changed it stays 0 and no
            // row update runs, which the check below still treats as success.
            rows = values.size();

            if (rows > 0) {
                rows = db.update(getTableName(), values, String.format("%s = ?", "_id"),
                        new String[]{String.valueOf(entityLast.getId())});
            }

            // Proceeds when the contact row was updated or when no column changed. For example,
            // the same name and detail with a new phone list gives values.size() 0 and rows 0; the
            // phones are deleted and reinserted, and 0 is returned.
            if (rows > 0 || values.size() == 0) {
                // atualizar telefones e e-mails
                if (!entityLast.isNumerosEquals(entity.getNumeros())) {
                    // Phones are replaced wholesale: every row for entityLast's id is deleted and
                    // the new list inserted, rather than diffed.
                    TelefoneIPBXDao telefoneDao = new TelefoneIPBXDao().open();
                    telefoneDao.excluirTelefonesPorContatoId(entityLast.getId(), db);
                    telefoneDao.insertAll(entity.getNumeros(), db);
                    telefoneDao.close();
                }

                if (!entityLast.isEmailsEquals(entity.getEmails())) {
                    // Emails get the same delete-then-insert replacement, independently of whether
                    // the phones changed.
                    EmailIPBXDao emailDao = new EmailIPBXDao().open();
                    emailDao.excluirEmailsPorContatoId(entityLast.getId(), db);
                    emailDao.insertAll(entity.getEmails(), db);
                    emailDao.close();
                }
                db.setTransactionSuccessful();
            } else {
                // Reached when the column update matched no row. The exception is caught just
                // below, so the caller sees 0 and the transaction rolls back.
                throw new SQLiteException(App.getContext().getString(R.string.erro_contato_update, entityLast.getNome()));
            }
        } catch (Exception e) {
            rows = 0;
        } finally {
            db.endTransaction();
        }

        return rows;
    }

    /**
     * Deletes phones and emails before the contact row, all in one transaction, so no child rows
     * remain for a removed contact. On any error the transaction is ended uncommitted, rolling
     * everything back, and the error is rethrown as an SQLiteException with only its message.
     */
    @Override
    public void delete(ContatoIPBX entity, SQLiteDatabase db) throws SQLiteException {
        db.beginTransaction();

        try {
            TelefoneIPBXDao telefoneDao = new TelefoneIPBXDao().open();
            telefoneDao.excluirTelefonesPorContatoId(entity.getId(), db);

            EmailIPBXDao emailDao = new EmailIPBXDao().open();
            emailDao.excluirEmailsPorContatoId(entity.getId(), db);

            super.delete(entity, db);

            db.setTransactionSuccessful();
            db.endTransaction();
            emailDao.close();
            telefoneDao.close();
        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro ao excluir entidade contato", e);
            db.endTransaction();

            throw new SQLiteException(e.getMessage());
        }
    }

    @NonNull
    @Override
    public ContatoIPBX convertToEntity(Cursor cursor, String[] fieldsNames) {
        // Always loads phones and emails, so each converted row costs two more lookups.
        return convertToEntity(cursor, fieldsNames, true);
    }

    /**
     * Phones and emails are loaded only when consultaNumeros is true, and their DAOs are opened
     * only then and closed again. An error while loading them is logged and leaves those fields
     * unset.
     */
    @NonNull
    private ContatoIPBX convertToEntity(Cursor cursor, String[] fieldsNames, boolean consultaNumeros) {
        ContatoIPBX result = new ContatoIPBX();

        if (fieldsNames != null) {
            for (String field : fieldsNames) {
                switch (field) {
                    case "_id":
                        result.setId(getLong(cursor, "_id"));
                        break;
                    case "NOME":
                        result.setNome(getString(cursor, "NOME"));
                        break;
                    case "DETALHE":
                        result.setDetalhe(getString(cursor, "DETALHE"));
                        break;
                }
            }
        } else {
            result.setId(getLong(cursor, "_id"));
            result.setNome(getString(cursor, "NOME"));
            result.setDetalhe(getString(cursor, "DETALHE"));
        }

        if (consultaNumeros) {
            TelefoneIPBXDao telefoneDao = new TelefoneIPBXDao().open();
            EmailIPBXDao emailDao = new EmailIPBXDao().open();
            try {
                // The lookups use result.getId(), which is read from the cursor only when
                // fieldsNames is null or includes _id.
                result.setNumeros(telefoneDao.getTelefonesPorContatoId(result.getId()));
                result.setEmails(emailDao.getEmailsPorContatoId(result.getId()));
            } catch (Exception e) {
                Log.e("DiscadorInteligente", "Erro ao carregar Telefone ou E-mails", e);
            } finally {
                emailDao.close();
                telefoneDao.close();
            }
        }

        return result;
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DiscadorSQLiteOpenHelper(App.getContext());
    }

    /**
     * Reads every row with all columns; a null or empty cursor yields an empty list. The cursor is
     * left open for the caller to close.
     */
    private List<ContatoIPBX> convertToEntidades(Cursor cursor, boolean consultarTelefoneEmail) {
        List<ContatoIPBX> list = new ArrayList<>();

        if (cursor != null) {
            // moveToFirst on an empty cursor leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ContatoIPBX entity = convertToEntity(cursor, null, consultarTelefoneEmail);
                list.add(entity);
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * An empty or null text returns every contact. Otherwise the text is bound as %text%, so "ana"
     * matches any name containing ana, and any % or _ in the text acts as a LIKE wildcard. Results
     * are sorted by NOME ascending.
     */
    public List<ContatoIPBX> findContatoByName(String text, boolean consultarTelefoneEmail) throws SQLiteException {
        String selection;
        String[] selectionArgs;

        if (!TextUtils.isEmpty(text)) {
            selection = String.format("%s LIKE ?", "NOME");
            selectionArgs = new String[]{"%" + text + "%"};
        } else {
            selection = null;
            selectionArgs = null;
        }

        Cursor cursor = mDatabase.query(getTableName(), null, selection, selectionArgs, null,
                null, "NOME ASC");
        List<ContatoIPBX> result = convertToEntidades(cursor, consultarTelefoneEmail);

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns contacts that have a phone whose NUMERO equals the escaped number exactly. The WHERE
     * on t keeps only joined rows, and a contact holding the same number twice appears twice.
     * Phones and emails are not loaded on the results.
     */
    public List<ContatoIPBX> findContactByNumber(String number) {
        StringBuilder sql = new StringBuilder("SELECT c.* FROM ");
        sql.append(getTableName());
        sql.append(" c LEFT JOIN TELEFONE_IPBX t ON t.CONTATO_ID = c._id");
        sql.append(" WHERE t.NUMERO = ");
        sql.append(number != null ? DatabaseUtils.sqlEscapeString(number) : "NULL");

        Cursor cursor = mDatabase.rawQuery(sql.toString(), null);
        List<ContatoIPBX> result = convertToEntidades(cursor, false);

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * A null or empty set empties all three tables. Otherwise the same NOT IN clause is appended
     * to each statement, so {"5","9"} gives DELETE FROM EMAIL_IPBX WHERE CONTATO_ID NOT IN
     * ('5','9'). Emails and phones are deleted before contacts, all in one transaction; an error
     * rolls everything back, is logged and is rethrown as an SQLiteException.
     */
    public void deleteContactsNotIn(Set<String> ids) throws SQLiteException {
        mDatabase.beginTransaction();
        try {
            String sqlTelefone = "DELETE FROM TELEFONE_IPBX";
            String sqlEmail = "DELETE FROM EMAIL_IPBX";
            String sqlContato = "DELETE FROM CONTATO_IPBX";

            if (!Util.isEmpty(ids)) {
                StringBuilder sql = new StringBuilder();
                sql.append(" NOT IN (");

                for (final String id : ids) {
                    sql.append(id != null ? DatabaseUtils.sqlEscapeString(id) : "NULL");
                    sql.append(",");
                }

                // Removes the trailing comma after the last id.
                sql.deleteCharAt(sql.length() - 1);
                sql.append(")");

                sqlEmail = "DELETE FROM EMAIL_IPBX WHERE CONTATO_ID" + sql.toString();
                sqlTelefone = "DELETE FROM TELEFONE_IPBX WHERE CONTATO_ID" + sql.toString();
                sqlContato = "DELETE FROM CONTATO_IPBX WHERE _id" + sql.toString();
            }

            mDatabase.execSQL(sqlEmail);
            mDatabase.execSQL(sqlTelefone);
            mDatabase.execSQL(sqlContato);
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro ao excluir entidade contato", e);
            mDatabase.endTransaction();

            throw new SQLiteException(e.getMessage());
        }
    }

    /**
     * Returns the contact table name, the same one written literally in deleteContactsNotIn.
     */
    @Override
    protected String getTableName() {
        return "CONTATO_IPBX";
    }

}
