package com.raldadex.ScanIt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import scanitserver.ScanItServer;

/**
 * What the tests share: the server stand-in started in-process on a free port, the address setting
 * pointed at it, the runtime permissions granted, and waiting for the app's background tasks.
 */
abstract class AppHost {
    ScanItServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = ScanItServer.start(0, Paths.get("stubs/server/seed.json"));
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("txtServerURL", "http://localhost:" + server.port() + "/").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each test gets a new data folder, but the database helpers keep the folder they first
        // saw in a static; point them at this test's folder.
        String databases = app.getFilesDir().getParent() + "/databases/";
        ReflectionHelpers.setStaticField(DatabaseSystemClass.class, "DB_PATH", databases);
        ReflectionHelpers.setStaticField(DatabaseUserClass.class, "DB_PATH", databases);
        CommonClass.isLogin = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches the app as the launcher does: SplashScreen, which opens Main. */
    static Main launch() {
        return launchMain().get();
    }

    static ActivityController<Main> launchMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether a visible view under root shows the text. */
    static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }
}
