/*
 * Gives the screen tests shared setup: rows in the app's history table, date strings in the stored
 * format, the parameters of the last request sent to an endpoint, and stored IPBX account values.
 * PhoneProvider answers contacts and call-log queries from an in-memory SQLite database. install()
 * registers one instance for both authorities, and contact() and call() chain to fill it before
 * the app queries.
 */
package com.privodex.principal;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.tools.SalvarNoAparelho;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What the screen tests share: history rows, an active IPBX account, the phone's contacts and call log. */
public abstract class TelaTestBase extends AppTestBase {

    /** A history row as the app stores it (date "yyyy-MM-dd HH:mm:ss"); returns its id. */
    protected static long historico(String numero, String data, int tipoHistorico, int tipoLigacao, String operadora) {
        Historico h = new Historico();
        h.setNumero(numero);
        h.setData(data);
        // Every seeded row gets the same duration of 30.
        h.setDuracao(30);
        h.setTipoHistorico(tipoHistorico);
        h.setTipoLigacao(tipoLigacao);
        h.setOperadora(operadora);
        // Opens and closes its own DAO, so the shared open count of GenericDao returns to its
        // previous level.
        HistoricoDao dao = new HistoricoDao().open();
        long id = dao.insert(h);
        dao.close();
        return id;
    }

    /** "yyyy-MM-dd HH:mm:ss" of the given time of day, days back from today. */
    protected static String diasAtras(int dias, String hora) {
        // The long literal keeps days times 86400000 from overflowing int. Whole days are
        // subtracted from now, so diasAtras(3, "09:00:00") gives the date three days back followed
        // by " 09:00:00", and an empty hora leaves a date prefix ending in a space.
        return new SimpleDateFormat("yyyy-MM-dd ", Locale.ROOT).format(new Date(System.currentTimeMillis() - dias * 86400000L)) + hora;
    }

    /** The params of the last request to an endpoint of the stand-in server. */
    protected static Map<String, String> ultimo(String endpoint) {
        List<Map<String, String>> r = server.received(endpoint);
        // For an endpoint that received no requests, the index is -1 and get fails.
        return r.get(r.size() - 1);
    }

    /** The IPBX account 7001 of the stand-in server, as its activation stores it. */
    protected static void ipbxAtivo() {
        SalvarNoAparelho.storeAtivarIPBX(true);
        SalvarNoAparelho.storeUserIPBXId("7001");
        SalvarNoAparelho.storeUserIPBXSecret("s3nh4-7001");
        SalvarNoAparelho.storeIPBXId("310");
    }

    /** The phone's contacts and call log: the app's queries run on an in-memory database; no read permission, no data. */
    public static class PhoneProvider extends ContentProvider {
        private SQLiteDatabase db;

        public static PhoneProvider install() {
            // setupContentProvider creates the provider and calls onCreate under the contacts
            // authority. The same instance is then registered for the call log, so both
            // authorities read one database.
            PhoneProvider p = Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
            ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, p);
            return p;
        }

        /** A phone number of a contact (one contact may have several). */
        public PhoneProvider contact(long id, String name, String number, int type) {
            ContentValues v = new ContentValues();
            v.put("contact_id", id);
            // The lookup key is derived from the id, so all rows of one contact share it.
            v.put("lookup", "key" + id);
            v.put("display_name", name);
            v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            // Phone rows keep the number in data1 and the type in data2, the columns of the Phone
            // data kind.
            v.put("data1", number);
            v.put("data2", type);
            db.insert("data", null, v);
            return this;
        }

        public PhoneProvider call(String number, int type, long date, int duration) {
            ContentValues v = new ContentValues();
            v.put("number", number);
            v.put("type", type);
            v.put("date", date);
            v.put("duration", duration);
            db.insert("calls", null, v);
            return this;
        }

        @Override
        public boolean onCreate() {
            // create(null) opens a database that lives only in memory. The contacts view folds the
            // data rows into one row per contact_id, uses the display name as sort key and always
            // reports a phone number.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)");
            db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, lookup, display_name, display_name AS sort_key,"
                    + " 1 AS has_phone_number FROM data GROUP BY contact_id");
            db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean calls = CallLog.AUTHORITY.equals(uri.getAuthority());
            // Call-log URIs require READ_CALL_LOG and all others READ_CONTACTS. Without the
            // permission, the query throws a SecurityException naming the URI instead of returning
            // rows.
            if (getContext().checkCallingOrSelfPermission(calls ? Manifest.permission.READ_CALL_LOG
                    : Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException(uri.toString());
            List<String> path = uri.getPathSegments();
            // The call-log authority maps to calls, a first path segment of "contacts" maps to the
            // contacts view, and anything else maps to data.
            String table = calls ? "calls" : path.get(0).equals("contacts") ? "contacts" : "data";
            // The arguments are copied into a mutable list so the values bound by the extra clause
            // can follow the caller's.
            List<String> a = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
            String extra = null;
            // A URI such as contacts/filter/ana matches display names that contain the third
            // segment.
            if (path.size() > 2 && path.get(1).equals("filter")) {
                extra = "display_name LIKE ?";
                a.add("%" + path.get(2) + "%");
            } else if (path.get(0).equals("phone_lookup")) {
                // A phone_lookup keeps only the digits and matches stored numbers, stripped of
                // spaces, dashes and parentheses, by their last 8 digits. For "(11) 99123-4567"
                // the pattern is "%91234567", and a number shorter than 8 digits uses all its
                // digits.
                String digits = path.get(1).replaceAll("\\D", "");
                extra = "replace(replace(replace(replace(data1,' ',''),'-',''),'(',''),')','') LIKE ?";
                a.add("%" + digits.substring(Math.max(0, digits.length() - 8)));
            } else if (path.size() > 1 && path.get(1).equals("phones")) {
                // A second segment of "phones" keeps only phone rows. The MIME type is written
                // into the SQL, so this branch adds no argument.
                extra = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            }
            if (extra != null)
                selection = selection == null ? extra : "(" + selection + ") AND " + extra;
            return db.query(table, projection, selection, a.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
