// Stand-in for the library class br.com.telein.androidframework.util.AndroidUtil, written for this project.
package br.com.telein.androidframework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import br.com.telein.androidframework.app.App;

import java.util.UUID;

public final class AndroidUtil {

    private AndroidUtil() {
    }

    /** Settings.Secure.ANDROID_ID; without one, an id made once and kept in preferences. */
    public static String getDeviceId() {
        Context context = App.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("androidframework", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /** The installed versionCode, 0 if the package cannot be read. */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        Context context = App.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
