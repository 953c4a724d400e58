package com.privodex.principal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.privodex.standin.StandInServer;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server with the setting that points the app at it, the manifest's
 * startup provider (WorkManager), the permissions a user grants, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("standin.server", server.baseUrl());
        }
    }

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a test in another sandbox (native graphics) has its own server; each test points the app at its own
        System.setProperty("standin.server", server.baseUrl());
        // WorkManager keeps its instance in static fields, which outlive each test's application
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // so does androidx.startup, which would otherwise skip WorkManager's initializer after the first test
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.privodex.principal.androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Marks the first-run setup as done, as its "Continuar" does. */
    protected void firstRunDone() {
        SalvarNoAparelho.storeCurrentVersionCode();
        new SalvarNoAparelho(app).inserirDDDAparelho("11");
    }

    /** Types the IPBX activation code on its screen and taps Ativar; returns once the reply is handled. */
    protected static CadIPBXActivity ativarIPBX(String codigo) throws InterruptedException {
        CadIPBXActivity cad = Robolectric.buildActivity(CadIPBXActivity.class).setup().get();
        ((EditText) cad.findViewById(R.id.edtCodigoAtivacao)).setText(codigo);
        cad.findViewById(R.id.btnAtivarIPBX).performClick();
        waitFor(() -> cad.findViewById(R.id.btnAtivarIPBX).isEnabled());
        return cad;
    }

    /** Runs the main looper until the condition holds, giving the app's background threads time. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The geocoder of a phone in Campinas/SP. */
    @Implements(Geocoder.class)
    public static class CampinasGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(new Locale("pt", "BR"));
            a.setSubAdminArea("Campinas");
            a.setAdminArea("São Paulo");
            return List.of(a);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
