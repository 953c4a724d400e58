/*
 * Stores call history in HISTORICO and reads it back either as Historico objects or as groups of
 * one number's entries. Reads and updates built here run on mDatabase, the connection held by the
 * GenericDao base, so open must be called first; insert and update instead take a database from
 * the caller. DATA is stored as text, and every date filter compares it as a string against a
 * 'yyyy-MM-dd 00:00:00' midnight value. That comparison orders correctly only when stored dates
 * use the same zero-padded layout. OPERADORA is filled in later: getHistoricosSemOperadora lists
 * the numbers still lacking an operator, and updateHistory writes operators back per number.
 */
package com.privodex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.GenericDao;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.Historico;
import com.privodex.tools.GrupoHistorico;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoricoDao extends GenericDao<Historico> {

    @Override
    public HistoricoDao open() {
        return (HistoricoDao) super.open();
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DiscadorSQLiteOpenHelper(App.getContext());
    }

    @Override
    protected String getTableName() {
        return "HISTORICO";
    }

    @NonNull
    @Override
    public Historico convertToEntity(Cursor cursor, String[] columns) {
        // Follows the same column rule as EmailIPBXDao: a list reads only the named columns, and
        // null reads all eight.
        Historico historico = new Historico();

        if (columns != null) {
            for (String column : columns) {
                switch (column) {
                    case "_id":
                        historico.setId(getLong(cursor, "_id"));
                        break;
                    case "NUMERO":
                        historico.setNumero(getString(cursor, "NUMERO"));
                        break;
                    case "DATA":
                        historico.setData(getString(cursor, "DATA"));
                        break;
                    case "DURACAO":
                        historico.setDuracao(getInt(cursor, "DURACAO"));
                        break;
                    case "TIPO_HISTORICO":
                        historico.setTipoHistorico(getInt(cursor, "TIPO_HISTORICO"));
                        break;
                    case "TIPO_LIGACAO":
                        historico.setTipoLigacao(getInt(cursor, "TIPO_LIGACAO"));
                        break;
                    case "OPERADORA":
                        historico.setOperadora(getString(cursor, "OPERADORA"));
                        break;
                    case "GRAVACAO":
                        historico.setGravacao(getString(cursor, "GRAVACAO"));
                        break;
                }
            }
        } else {
            historico.setId(getLong(cursor, "_id"));
            historico.setNumero(getString(cursor, "NUMERO"));
            historico.setData(getString(cursor, "DATA"));
            historico.setDuracao(getInt(cursor, "DURACAO"));
            historico.setTipoHistorico(getInt(cursor, "TIPO_HISTORICO"));
            historico.setTipoLigacao(getInt(cursor, "TIPO_LIGACAO"));
            historico.setOperadora(getString(cursor, "OPERADORA"));
            historico.setGravacao(getString(cursor, "GRAVACAO"));
        }

        return historico;
    }

    @Override
    public long insert(Historico entity, SQLiteDatabase db) throws SQLiteException {
        // _id is omitted so SQLite assigns it. The new row id is returned, or -1 on failure.
        ContentValues values = new ContentValues();
        values.put("NUMERO", entity.getNumero());
        values.put("DATA", entity.getData());
        values.put("DURACAO", entity.getDuracao());
        values.put("TIPO_HISTORICO", entity.getTipoHistorico());
        values.put("TIPO_LIGACAO", entity.getTipoLigacao());
        values.put("OPERADORA", entity.getOperadora());
        values.put("GRAVACAO", entity.getGravacao());
        return db.insert("HISTORICO", null, values);
    }

    @Override
    public int update(Historico entity, Historico old, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();

        if (Util.isNotEquals(old.getNumero(), entity.getNumero())) {
            values.put("NUMERO", entity.getNumero());
        }

        if (Util.isNotEquals(old.getData(), entity.getData())) {
            values.put("DATA", entity.getData());
        }

        if (Util.isNotEquals(old.getDuracao(), entity.getDuracao())) {
            values.put("DURACAO", entity.getDuracao());
        }

        if (Util.isNotEquals(old.getTipoHistorico(), entity.getTipoHistorico())) {
            values.put("TIPO_HISTORICO", entity.getTipoHistorico());
        }

        if (Util.isNotEquals(old.getTipoLigacao(), entity.getTipoLigacao())) {
            values.put("TIPO_LIGACAO", entity.getTipoLigacao());
        }

        if (Util.isNotEquals(old.getOperadora(), entity.getOperadora())) {
            values.put("OPERADORA", entity.getOperadora());
        }

        if (Util.isNotEquals(old.getGravacao(), entity.getGravacao())) {
            values.put("GRAVACAO", entity.getGravacao());
        }

        int update = values.size();

        if (update > 0) {
            String whereClause = String.format("%s = ?", "_id");
            String[] whereArgs = {String.valueOf(old.getId())};
            update = db.update("HISTORICO", values, whereClause, whereArgs);
        }

        return update;
    }

    public List<Historico> getHistoricosSemOperadora() throws SQLiteException {
        // DISTINCT yields one row per number whose operator is missing, either NULL or empty, so
        // each number appears once however many calls it has.
        String sql = "SELECT " + "distinct(NUMERO)" + " FROM " + getTableName() + " WHERE OPERADORA IS NULL OR " +
                "OPERADORA = ''";
        Cursor cursor = mDatabase.rawQuery(sql, null);
        // Passing only NUMERO makes convertToEntity set just that field, so the other fields of
        // each returned Historico keep their defaults.
        return new ArrayList<>(convertToEntities(cursor, new String[]{"NUMERO"}));
    }

    /**
     * Removes every entry of one number within one history type, the same rows that form that
     * number's group in getHistoryGroup when no day limit is given.
     */
    public void deleteHistoryGroup(String numero, int tipoHistorico) {
        String whereClause = String.format("%s = ? AND %s = ?", "NUMERO", "TIPO_HISTORICO");
        String[] whereArgs = {numero, String.valueOf(tipoHistorico)};
        mDatabase.delete(getTableName(), whereClause, whereArgs);
    }

    public void deleteHistoryLost() {
        String whereClause = String.format("%s = ? AND %s = ?", "TIPO_HISTORICO", "TIPO_LIGACAO");
        String[] whereArgs = {String.valueOf(Historico.TIPO_HISTORICO_LIGACAO), String.valueOf(0)};

        mDatabase.delete(getTableName(), whereClause, whereArgs);
    }

    public List<Historico> getHistoryFromLast7Days() {
        // 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms. The format then cuts the result to midnight,
        // so the window starts at the beginning of the day seven days back; any time on day 10
        // gives day 3 at 00:00:00.
        Date date = new Date(new Date().getTime() - 7 * 24 * 60 * 60 * 1000L);
        String strData = DateUtil.format(date, "yyyy-MM-dd 00:00:00");
        String whereClause = String.format("%s >= ?", "DATA");
        String[] whereArgs = {strData};
        return getEntities(null, whereClause, whereArgs, null, null, null);
    }

    public void updateHistory(Map<String, String> operadorasNumeros) {
        String whereClause = String.format("%s = ?", "NUMERO");
        for (Map.Entry<String, String> historico : operadorasNumeros.entrySet()) {
            // Null or empty numbers are skipped. Each remaining number sets OPERADORA on all of
            // its rows, and a null operator value clears the column to NULL.
            if (!TextUtils.isEmpty(historico.getKey())) {
                ContentValues values = new ContentValues();
                values.put("OPERADORA", historico.getValue());
                String[] whereArgs = {historico.getKey()};
                mDatabase.update(getTableName(), values, whereClause, whereArgs);
            }
        }
    }

    @Nullable
    public String getOperatorHistoryToday(String numero) {
        String date = DateUtil.format(new Date(), "yyyy-MM-dd 00:00:00");
        // Matches entries of this number dated from today's midnight on whose operator is not
        // null; an empty operator also passes and would come back as an empty string. No ORDER BY
        // is given, so when several rows match, SQLite decides whose operator is returned.
        String whereClause = String.format(" %s is not null AND %s >= ? AND %s = ?", "OPERADORA", "DATA", "NUMERO");
        String[] whereArgs = {date, numero};
        List<Historico> entities = getEntities(null, whereClause, whereArgs, null, null, null);
        return entities.isEmpty() ? null : entities.get(0).getOperadora();
    }

    public void updateLastCallInfo(int tipoLigacao, int duracao) {
        // Picks the newest row by _id with TIPO_HISTORICO 1 and TIPO_LIGACAO 0. If there is none,
        // nothing changes.
        String sql = "SELECT * FROM " + getTableName() + " WHERE TIPO_HISTORICO = 1" +
                " AND TIPO_LIGACAO = 0" + " ORDER BY _id DESC LIMIT 1";
        Cursor cursor = mDatabase.rawQuery(sql, null);
        List<Historico> historicoEntities = convertToEntities(cursor, null);

        if (cursor != null) {
            cursor.close();
        }

        if (!historicoEntities.isEmpty()) {
            Historico historicoEntity = historicoEntities.get(0);
            historicoEntity.setTipoLigacao(tipoLigacao);
            historicoEntity.setDuracao(duracao);
            // Hands the row, still carrying its id, to the base class's save.
            save(historicoEntity);
        }
    }

    public List<Historico> findHistory(int historyType) {
        String whereClause = String.format("%s = ?", "TIPO_HISTORICO");
        String[] whereArgs = {String.valueOf(historyType)};
        return getEntities(null, whereClause, whereArgs, null, null, null);
    }

    public List<Historico> findHistory(String numero, int tipoHistorico) {
        String whereClause = String.format("%s = ? AND %s = ?", "NUMERO", "TIPO_HISTORICO");
        String[] whereArgs = {numero, String.valueOf(tipoHistorico)};
        // Returns the newest entries first by DATA compared as text; findHistory(int) gives no
        // order.
        String orderBy = "DATA DESC";
        return getEntities(null, whereClause, whereArgs, null, null, orderBy);
    }

    public List<GrupoHistorico> getHistoryGroup(int tipoHistorico, @Nullable Integer dias) {
        List<GrupoHistorico> grupoHistoricos = new ArrayList<>();
        Cursor c = null;

        try {
            // dias null takes every row of the type. Any value below 2, such as 0 or 1, means from
            // today's midnight. 2 or more counts back that many days, so dias 3 gives midnight
            // three days ago.
            if (dias != null) {
                Date lastHistory;

                if (dias < 2) {
                    lastHistory = new Date();
                    String date = DateUtil.format(lastHistory, "yyyy-MM-dd 00:00:00");
                    String whereClause = String.format("%s >= ? AND %s = ?", "DATA", "TIPO_HISTORICO");
                    String[] whereArgs = {date, String.valueOf(tipoHistorico)};
                    // All three branches order by NUMERO then DATA. The grouping loop below relies
                    // on this so that one number's rows arrive together, oldest first.
                    c = mDatabase.query(getTableName(), null, whereClause, whereArgs, null, null, " NUMERO,DATA");
                } else {
                    // dias * 24 * 60 * 60 is an int product before 1000L makes it a long, so it
                    // stays exact only up to 24855 days.
                    lastHistory = new Date(new Date().getTime() - dias * 24 * 60 * 60 * 1000L);
                    String date = DateUtil.format(lastHistory, "yyyy-MM-dd 00:00:00");
                    String whereClause = String.format("%s >= ? AND %s = ?", "DATA", "TIPO_HISTORICO");
                    String[] whereArgs = {date, String.valueOf(tipoHistorico)};
                    c = mDatabase.query(getTableName(), null, whereClause, whereArgs, null, null, " NUMERO,DATA");
                }
            } else {
                String whereClause = String.format("%s = ?", "TIPO_HISTORICO");
                String[] whereArgs = {String.valueOf(tipoHistorico)};
                c = mDatabase.query(getTableName(), null, whereClause, whereArgs, null, null, " NUMERO,DATA");
            }

            // Seeded with ""; the first row opens the first group whatever its number, "" (a hidden
            // caller) included.
            String numerocmp = "";
            GrupoHistorico grupoHistorico = new GrupoHistorico();
            // On an empty result isAfterLast is already true after moveToFirst, so the loop is
            // skipped and an empty list is returned.
            c.moveToFirst();

            while (!c.isAfterLast()) {
                // Rows are read directly here, not through convertToEntity, so a new column must
                // be added both here and there.
                Historico historico = new Historico();
                historico.setId(getLong(c, "_id"));
                historico.setNumero(getString(c, "NUMERO"));
                historico.setData(getString(c, "DATA"));
                historico.setDuracao(getInt(c, "DURACAO"));
                historico.setTipoHistorico(getInt(c, "TIPO_HISTORICO"));
                historico.setTipoLigacao(getInt(c, "TIPO_LIGACAO"));
                historico.setOperadora(getString(c, "OPERADORA"));
                historico.setGravacao(getString(c, "GRAVACAO"));

                // rows are ordered by number, so a new number starts a new group
                if (grupoHistoricos.isEmpty() || !numerocmp.equals(historico.getNumero())) {
                    grupoHistorico = new GrupoHistorico();
                    grupoHistoricos.add(grupoHistorico);
                    numerocmp = historico.getNumero();
                }

                // The group object is already in the list, so adding to it keeps the list current.
                // For example, numbers A, A, B give two groups, one of two entries and one of one.
                grupoHistorico.addHistorico(historico);
                c.moveToNext();
            }

            c.close();
        } catch (Exception ex) {
            Log.d("DiscadorInteligente", ex.getMessage(), ex);
            if (c != null)
                c.close();
        }

        return grupoHistoricos;
    }
}
