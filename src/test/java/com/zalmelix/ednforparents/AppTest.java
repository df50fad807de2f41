/*
 * Drives the login screen twice in one activity. A wrong password must leave a snackbar and the
 * login button enabled. The right one must store the account id, save the children list to
 * students.json, start Home and finish the login screen.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends PortalTest {

    @Test
    public void loginRefusesAWrongPasswordAndStoresTheAccountForARightOne() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();

        login(app, "03007654321", "wrong-password");
        assertEquals("Invalid Username or Password", ((TextView) app.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());

        login(app, "03007654321", "secret2");
        assertEquals("102", app.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));
        assertEquals("Fatima Khan", new JSONArray(Common.readFile(app, "students.json")).getJSONObject(0).getString("Name"));
        // Robolectric records started intents instead of launching them; this reads the one the
        // successful login queued.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isFinishing());
    }
}
