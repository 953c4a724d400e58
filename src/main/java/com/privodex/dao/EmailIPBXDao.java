/*
 * Maps EMAIL_IPBX rows, each an e-mail tied to a contact by CONTATO_ID, to EmailIPBX objects for
 * the generic DAO base. Reads go through getEntities and come back as rows turned into entities by
 * convertToEntity. Writes take a SQLiteDatabase from the caller, so deleting a contact's e-mails
 * with excluirEmailsPorContatoId and re-adding them with insertAll run on whatever connection and
 * transaction the caller holds.
 */
package com.privodex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.GenericDao;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.EmailIPBX;

import java.util.HashSet;
import java.util.Set;

public class EmailIPBXDao extends GenericDao<EmailIPBX> {

    @Override
    public EmailIPBXDao open() {
        return (EmailIPBXDao) super.open();
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        // Each call builds a new helper on the application context, so this DAO opens the same
        // database file as the other DAOs.
        return new DiscadorSQLiteOpenHelper(App.getContext());
    }

    @Override
    protected String getTableName() {
        return "EMAIL_IPBX";
    }

    @NonNull
    @Override
    public EmailIPBX convertToEntity(Cursor cursor, String[] columns) {
        EmailIPBX email = new EmailIPBX();

        // With a column list only the named columns are read and unknown names are skipped. With
        // null all four columns are read, so the cursor must then hold all of them.
        if (columns != null) {
            for (String column : columns) {
                switch (column) {
                    case "_id":
                        email.setId(getLong(cursor, "_id"));
                        break;
                    case "CONTATO_ID":
                        email.setContatoId(getLong(cursor, "CONTATO_ID"));
                        break;
                    case "EMAIL":
                        email.setEmail(getString(cursor, "EMAIL"));
                        break;
                    case "TIPO":
                        email.setTipo(getString(cursor, "TIPO"));
                        break;
                }
            }
        } else {
            email.setId(getLong(cursor, "_id"));
            email.setContatoId(getLong(cursor, "CONTATO_ID"));
            email.setEmail(getString(cursor, "EMAIL"));
            email.setTipo(getString(cursor, "TIPO"));
        }

        return email;
    }

    @Override
    public long insert(EmailIPBX entity, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();
        // _id is left out so SQLite assigns it. As with SQLiteDatabase.insert, the new row id is
        // returned, or -1 on failure.
        values.put("CONTATO_ID", entity.getContatoId());
        values.put("EMAIL", entity.getEmail());
        values.put("TIPO", entity.getTipo());
        return db.insert("EMAIL_IPBX", null, values);
    }

    /**
     * id must not be null, since its toString supplies the bound argument. Null columns make
     * convertToEntity read all four fields, and duplicates collapse as far as EmailIPBX's equals
     * and hashCode judge them.
     */
    public Set<EmailIPBX> getEmailsPorContatoId(Long id) throws SQLiteException {
        String selection = String.format("%s = ?", "CONTATO_ID");
        String[] selectionArgs = {id.toString()};
        return new HashSet<>(getEntities(null, selection, selectionArgs, null, null, null));
    }

    public void insertAll(@Nullable Set<EmailIPBX> emails, SQLiteDatabase db) throws SQLiteException {
        // Returning early matters: with no rows the statement would end at VALUES and be invalid
        // SQL.
        if (Util.isEmpty(emails)) {
            return;
        }

        StringBuilder query = new StringBuilder("INSERT INTO ");
        query.append(getTableName());
        query.append("(");
        query.append("CONTATO_ID");
        query.append(",");
        query.append("EMAIL");
        query.append(",");
        query.append("TIPO");
        query.append(") VALUES ");

        for (EmailIPBX email : emails) {
            query.append("(");
            query.append(email.getContatoId());
            query.append(",");

            if (email.getEmail() != null) {
                // sqlEscapeString wraps the text in single quotes and doubles any quote inside, so
                // it's becomes 'it''s'.
                query.append(DatabaseUtils.sqlEscapeString(email.getEmail()));
                query.append(",");
            } else {
                query.append("NULL,");
            }

            if (email.getTipo() != null) {
                query.append(DatabaseUtils.sqlEscapeString(email.getTipo()));
            } else {
                query.append("NULL");
            }

            query.append("),");
        }

        // Drops the trailing comma left by the last row.
        db.execSQL(query.substring(0, query.length() - 1));
    }

    public int excluirEmailsPorContatoId(Long id, SQLiteDatabase db) throws SQLiteException {
        String selection = String.format("%s = ?", "CONTATO_ID");
        String[] selectionArgs = {id.toString()};
        return db.delete(getTableName(), selection, selectionArgs);
    }

    @Override
    public int update(EmailIPBX entity, EmailIPBX old, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();

        if (Util.isNotEquals(old.getEmail(), entity.getEmail())) {
            values.put("EMAIL", entity.getEmail());
        }

        if (Util.isNotEquals(old.getTipo(), entity.getTipo())) {
            values.put("TIPO", entity.getTipo());
        }

        int update = values.size();

        if (update > 0) {
            String whereClause = String.format("%s = ?", "_id");
            String[] whereArgs = {String.valueOf(old.getId())};
            update = db.update("EMAIL_IPBX", values, whereClause, whereArgs);
        }

        return update;
    }
}
