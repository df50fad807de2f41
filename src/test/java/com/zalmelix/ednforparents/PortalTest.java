package com.zalmelix.ednforparents;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests: the app's tasks run in place, against the portal replacement (stubs/) that
 * the api.server setting points at; App's signed-in copies and Material's snackbar queue (a
 * process-wide singleton that would wait on a snackbar of an earlier test) start blank in every
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    @Before
    public void runTasksInPlace() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        App.sUsername = App.sType = App.sAccountId = App.sBlog = App.sEvents = App.sTokenId = "";
        Field snackbarQueue = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbarQueue.setAccessible(true);
        snackbarQueue.set(null, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void login(App app, String sUsername, String sPassword) {
        ((EditText) app.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) app.findViewById(R.id.etPassword)).setText(sPassword);
        app.login(app.findViewById(R.id.btnLogin));
        idle();
    }

    /**
     * Signs in on the login screen, as a parent does, which stores AppInfo and students.json.
     */
    public static App signIn(String sUsername, String sPassword) {
        App app = Robolectric.buildActivity(App.class).setup().get();
        login(app, sUsername, sPassword);
        return app;
    }
}
