/*
 * Maps Advertisement objects to rows of ADS_ADVERTISEMENT in the app's SQLite database and back,
 * as a GenericDao subclass. insert writes every column, while update writes only the columns whose
 * values differ from the previous copy and finds the row by that copy's id. convertToEntity reads
 * either all columns or only the requested ones from a cursor. deleteNotIn removes every
 * advertisement whose id is not in a given set, clearing the table when the set is empty. The
 * contact-me flag is stored as the integer 1 or 0.
 */
package com.privodex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.GenericDao;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.Advertisement;

import java.util.Set;

public class AdvertisementDao extends GenericDao<Advertisement> {

    /**
     * Narrows the inherited open to this type so calls can be chained, as in new
     * AdvertisementDao().open().
     */
    @Override
    public AdvertisementDao open() {
        return (AdvertisementDao) super.open();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, for
     * example on a duplicate _id.
     */
    @Override
    public long insert(Advertisement entity, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("_id", entity.getId());
        values.put("ADS_NAME", entity.getName());
        values.put("ADS_CONTENT", entity.getContent());
        values.put("ADS_LINK", entity.getLink());
        values.put("ADS_CONTACT_ME", entity.isContactMe() ? 1 : 0);

        return db.insert(getTableName(), null, values);
    }

    /**
     * Compares each field with entityLast and puts only the differing ones into values; the id is
     * never rewritten. When nothing differs, no query runs and 0 is returned, so 0 can mean either
     * no change or no matching row.
     */
    @Override
    public int update(Advertisement entity, Advertisement entityLast, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();

        if (Util.isNotEquals(entityLast.getName(), entity.getName())) {
            values.put("ADS_NAME", entity.getName());
        }

        if (Util.isNotEquals(entityLast.getContent(), entity.getContent())) {
            values.put("ADS_CONTENT", entity.getContent());
        }

        if (Util.isNotEquals(entityLast.getLink(), entity.getLink())) {
            values.put("ADS_LINK", entity.getLink());
        }

        if (entityLast.isContactMe() != entity.isContactMe()) {
            values.put("ADS_CONTACT_ME", entity.isContactMe() ? 1 : 0);
        }

        // When values.size() is 0 it also serves as the result, and the database call is skipped.
        int rows = values.size();

        if (rows > 0) {
            // The WHERE uses entityLast's id, so the row being changed is found by its stored id.
            rows = db.update(getTableName(), values, String.format("%s = ?", "_id"),
                    new String[]{String.valueOf(entityLast.getId())});
        }

        return rows;
    }

    @NonNull
    @Override
    public Advertisement convertToEntity(Cursor cursor, String[] fieldsNames) {
        Advertisement result = new Advertisement();

        if (fieldsNames != null) {
            for (String field : fieldsNames) {
                switch (field) {
                    case "_id":
                        result.setId(getString(cursor, "_id"));
                        break;
                    case "ADS_NAME":
                        result.setName(getString(cursor, "ADS_NAME"));
                        break;
                    case "ADS_CONTENT":
                        result.setContent(getString(cursor, "ADS_CONTENT"));
                        break;
                    case "ADS_LINK":
                        result.setLink(getString(cursor, "ADS_LINK"));
                        break;
                    case "ADS_CONTACT_ME":
                        result.setContactMe(getInt(cursor, "ADS_CONTACT_ME") == 1);
                        break;
                }
            }
        } else {
            result.setId(getString(cursor, "_id"));
            result.setName(getString(cursor, "ADS_NAME"));
            result.setContent(getString(cursor, "ADS_CONTENT"));
            result.setLink(getString(cursor, "ADS_LINK"));
            result.setContactMe(getInt(cursor, "ADS_CONTACT_ME") == 1);
        }
        return result;
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DiscadorSQLiteOpenHelper(App.getContext());
    }

    /**
     * A null or empty set clears the whole table. Otherwise ids are quoted with sqlEscapeString
     * and null entries become NULL, so {"a","b"} gives DELETE FROM ADS_ADVERTISEMENT WHERE _id NOT
     * IN ('a','b'). Any error is logged and rethrown as an SQLiteException carrying only the
     * message.
     */
    public void deleteNotIn(Set<String> ids) throws SQLiteException {
        if (Util.isEmpty(ids)) {
            deleteAll();
        } else {
            try {
                StringBuilder sql = new StringBuilder("DELETE FROM ");
                sql.append(getTableName());
                sql.append(" WHERE ");
                sql.append("_id");
                sql.append(" NOT IN (");

                for (final String id : ids) {
                    sql.append(id != null ? DatabaseUtils.sqlEscapeString(id) : "NULL");
                    sql.append(",");
                }

                // Drops the comma left after the last id; the set is non-empty on this branch, so
                // that comma is always there.
                sql.deleteCharAt(sql.length() - 1);
                sql.append(")");

                mDatabase.execSQL(sql.toString());
            } catch (Exception e) {
                Log.e("DiscadorInteligente", "Erro ao excluir entidades advertisement", e);
                throw new SQLiteException(e.getMessage());
            }
        }
    }

    @Override
    protected String getTableName() {
        return "ADS_ADVERTISEMENT";
    }

}
