// Stand-in for the library class br.com.telein.androidframework.app.App, written for this project.
package br.com.telein.androidframework.app;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. Keeps the application context for static access.
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
