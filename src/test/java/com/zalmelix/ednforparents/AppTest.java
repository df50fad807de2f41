package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void login(App app, String sUsername, String sPassword) {
        ((EditText) app.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) app.findViewById(R.id.etPassword)).setText(sPassword);
        app.login(app.findViewById(R.id.btnLogin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginRefusesAWrongPasswordAndStoresTheAccountForARightOne() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();

        login(app, "03007654321", "wrong-password");
        assertEquals("Invalid Username or Password", ((TextView) app.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());

        login(app, "03007654321", "secret2");
        assertEquals("102", app.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));
        assertEquals("Fatima Khan", new JSONArray(Common.readFile(app, "students.json")).getJSONObject(0).getString("Name"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isFinishing());
    }
}
