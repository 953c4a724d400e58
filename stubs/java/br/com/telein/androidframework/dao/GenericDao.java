// Stand-in for the library class br.com.telein.androidframework.dao.GenericDao, written for this project.
package br.com.telein.androidframework.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dominio.GenericEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base DAO over one table whose key column is "_id". DAOs of the same database share one open
 * helper with a count of open DAOs; the database is closed when the last one closes. Call open()
 * before any other method.
 */
public abstract class GenericDao<T extends GenericEntity<?>> {

    private static final class Shared {
        final SQLiteOpenHelper helper;
        final Context app;
        int count;

        Shared(SQLiteOpenHelper helper) {
            this.helper = helper;
            this.app = App.getContext();
        }
    }

    private static final Map<String, Shared> SHARED = new HashMap<>();

    protected SQLiteDatabase mDatabase;
    private String mKey;

    protected abstract SQLiteOpenHelper getNewInstanceSQLiteOpenHelper();

    protected abstract String getTableName();

    /** Builds one entity from the cursor's current row; columns null means all columns. */
    public abstract T convertToEntity(Cursor cursor, String[] columns);

    public abstract long insert(T entity, SQLiteDatabase db);

    public abstract int update(T newEntity, T oldEntity, SQLiteDatabase db);

    /** Opens the database (shared with the other open DAOs); does nothing when already open. */
    public GenericDao<T> open() {
        if (mDatabase == null) {
            SQLiteOpenHelper helper = getNewInstanceSQLiteOpenHelper();
            String key = helper.getClass().getName() + "/" + helper.getDatabaseName();
            synchronized (SHARED) {
                Shared shared = SHARED.get(key);
                // A new application (as between tests) starts over with a new helper.
                if (shared == null || shared.app != App.getContext()) {
                    shared = new Shared(helper);
                    SHARED.put(key, shared);
                }
                mDatabase = shared.helper.getWritableDatabase();
                shared.count++;
                mKey = key;
            }
        }
        return this;
    }

    /** Releases this DAO's use of the database; a second call does nothing. */
    public void close() {
        if (mDatabase == null) {
            return;
        }
        synchronized (SHARED) {
            Shared shared = SHARED.get(mKey);
            if (shared != null && --shared.count <= 0) {
                shared.helper.close();
                SHARED.remove(mKey);
            }
            mDatabase = null;
        }
    }

    public long insert(T entity) {
        return insert(entity, mDatabase);
    }

    /** Updates the row with the entity's id when there is one, else inserts. */
    public long save(T entity) {
        T old = findById(entity.getId());
        return old == null ? insert(entity, mDatabase) : update(entity, old, mDatabase);
    }

    public void delete(T entity) {
        delete(entity, mDatabase);
    }

    public void delete(T entity, SQLiteDatabase db) {
        db.delete(getTableName(), "_id = ?", new String[]{String.valueOf(entity.getId())});
    }

    public void deleteAll() {
        mDatabase.delete(getTableName(), null, null);
    }

    /** The entity whose "_id" equals id, or null. */
    public T findById(Object id) {
        if (id == null) {
            return null;
        }
        List<T> list = getEntities(null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> findAll() {
        return getEntities(null, null, null, null, null, null);
    }

    protected List<T> getEntities(String[] columns, String selection, String[] selectionArgs,
                                  String groupBy, String having, String orderBy) {
        Cursor cursor = mDatabase.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
        return convertToEntities(cursor, columns);
    }

    /** Converts every row from the first one and closes the cursor. */
    protected List<T> convertToEntities(Cursor cursor, String[] columns) {
        List<T> list = new ArrayList<>();
        if (cursor != null) {
            try {
                for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
                    list.add(convertToEntity(cursor, columns));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /** 0 for a NULL or absent column. */
    protected long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /** 0 for a NULL or absent column. */
    protected int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    /** null for a NULL or absent column. */
    protected String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
