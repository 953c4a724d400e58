package com.privodex.principal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.privodex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start on its host here, Robolectric (not a test: the normal test run does not pick it up).
 * Does the host's part: starts the stand-in server and points the app at it, gives the device a SIM
 * (line number and carrier), installs the manifest's content providers, starts the launcher activity (and
 * the screens it starts) to resumed, prints the visible texts and writes target/start.png.
 * What a user does is given by -Dtap=id1,id2: views tapped in turn (android:id/button1 is the shown
 * dialog's positive button); -Daccept=true answers yes to the system's role and permission requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("standin.server", server.baseUrl());
        Robolectric.setupContentProvider(InitializationProvider.class, "com.privodex.principal.androidx-startup");

        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setLine1Number(System.getProperty("line", "+5511987654321"));
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName(System.getProperty("carrier", "TIM")).buildSubscriptionInfo());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        Activity activity = follow(launch(intent));
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty())
                continue;
            if (tap.startsWith("android:id/"))
                ShadowDialog.getLatestDialog().findViewById(app.getResources().getIdentifier(tap, null, null)).performClick();
            else
                activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            activity = follow(activity);
        }

        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: target/start.png");
        server.stop();
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * As the host does: brings up the screens that the app starts, up to the last one, and with -Daccept
     * gives the app the dialer role and the permissions it asks for; lets the app's background work end.
     */
    private static Activity follow(Activity activity) throws Exception {
        boolean accept = Boolean.getBoolean("accept");
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                activity = launch(next.intent);
            } else if (next != null && accept && next.requestCode >= 0) {
                shadowOf(activity.getSystemService(TelecomManager.class)).setDefaultDialerPackage(activity.getPackageName());
                shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
            } else if (asked != null && asked != answered && accept) {
                answered = asked;
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
        }
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
