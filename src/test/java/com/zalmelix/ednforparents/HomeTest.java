/*
 * Tests Home's drawer, toolbar menu, logout, settings, about and contact screens after a real
 * sign-in against the portal. startHome signs in and then goes through homeAsAppStartsIt, which
 * builds App as a signed-in start does, takes the Home intent App queues and builds Home from it.
 * The controller is kept in a static field, so a test can recreate that same activity. Small
 * helpers select drawer items, check the shown screen and its ticked item, and read the next
 * started intent.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends PortalTest {

    /** Signs in on the login screen, then starts Home as App starts it for the stored account. */
    public static Home startHome(String sUsername, String sPassword, int iTab) {
        // The Home intent queued by the sign-in is dropped, so only the one App starts below is
        // seen.
        shadowOf(signIn(sUsername, sPassword)).clearNextStartedActivities();
        return homeAsAppStartsIt(iTab);
    }

    public static Home homeAsAppStartsIt(int iTab) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App app = Robolectric.buildActivity(App.class, new Intent().putExtra("Tab", iTab)).setup().get();
        // App must put its Tab extra into this intent; building Home from the same intent carries
        // it on to the dashboard.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        controller = Robolectric.buildActivity(Home.class, home).setup();
        return controller.get();
    }

    /**
     * Set by each homeAsAppStartsIt call and used to recreate Home; it holds only the latest Home
     * and is null until the first call.
     */
    static ActivityController<Home> controller;

    /**
     * Advances the main looper's clock, running the delayed tasks that fall due within that time.
     */
    public static void idleFor(long lMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
    }

    /**
     * Reads the first snackbar text view found in Home, so it expects exactly one snackbar to be
     * showing.
     */
    public static String snackbar(Home home) {
        return ((TextView) home.findViewById(R.id.snackbar_text)).getText().toString();
    }

    static Menu drawer(Home home) {
        return ((NavigationView) home.findViewById(R.id.nvDrawer)).getMenu();
    }

    static void select(Home home, int iItem) {
        drawer(home).performIdentifierAction(iItem, 0);
        idle();
    }

    /**
     * Checks both the screen Home reports as current and that the drawer item at the given
     * position is ticked; positions follow the order asserted at the start of the drawer test.
     */
    static void assertScreen(Home home, String sScreen, int iPosition) {
        assertEquals(sScreen, home.getCurrentFragment());
        assertTrue(sScreen, drawer(home).getItem(iPosition).isChecked());
    }

    static String nextStarted(Home home) {
        Intent next = shadowOf(home).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString();
    }

    @Test
    public void drawerOpensEachScreenTickedAndBackRestoresTheTick() {
        Home home = startHome("03007654321", "secret2", 0);
        int[] iItems = { R.id.iDashboard, R.id.iSettings, R.id.iAbout, R.id.iLeave, R.id.iWithdraw, R.id.iInquiry, R.id.iContact, R.id.iLogout };
        // Fixes the drawer's item order, so the positions passed to assertScreen match the ids.
        for (int i = 0; i < iItems.length; i++) assertEquals(iItems[i], drawer(home).getItem(i).getItemId());
        assertScreen(home, "Dashboard", 0);

        select(home, R.id.iSettings);
        assertScreen(home, "Settings", 1);
        select(home, R.id.iAbout);
        assertScreen(home, "About", 2);
        select(home, R.id.iContact);
        assertScreen(home, "Contact", 6);
        // Recreated, as on rotation: the restored screen is the one shown.
        home = controller.recreate().get();
        idle();
        assertScreen(home, "Contact", 6);

        // Back pops one screen; the tick follows 100 ms later.
        home.onBackPressed();
        idleFor(100);
        assertScreen(home, "About", 2);
        home.onBackPressed();
        idleFor(100);
        assertScreen(home, "Settings", 1);
        select(home, R.id.iDashboard);
        assertScreen(home, "Dashboard", 0);
        // Back from the dashboard returns to Settings, the screen shown before Dashboard was
        // picked.
        home.onBackPressed();
        idleFor(100);
        assertScreen(home, "Settings", 1);

        // Leave, Withdraw and Inquiry start separate activities instead of swapping Home's screen.
        select(home, R.id.iLeave);
        assertEquals(LeaveForm.class.getName(), nextStarted(home));
        select(home, R.id.iWithdraw);
        assertEquals(WithdrawForm.class.getName(), nextStarted(home));
        select(home, R.id.iInquiry);
        assertEquals(InquiryForm.class.getName(), nextStarted(home));
    }

    @Test
    public void optionsMenuOpensInquiryAboutWebsiteAndShare() {
        Home home = startHome("03007654321", "secret2", 0);
        idle();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.iInquiry, 0);
        assertEquals(InquiryForm.class.getName(), nextStarted(home));
        menu.performIdentifierAction(R.id.iAbout, 0);
        idle();
        assertScreen(home, "About", 2);
        menu.performIdentifierAction(R.id.iWebsite, 0);
        // The website item opens a browser view intent whose data is an https link.
        assertTrue(nextStarted(home).startsWith(Intent.ACTION_VIEW + " https://"));
        menu.performIdentifierAction(R.id.iShare, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an intent in a chooser; the inner intent's text is the store link.
        assertEquals(App.PLAYSTORE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToLoginButNotOffline() {
        Home home = startHome("03007654321", "secret2", 0);
        ConnectivityManager cm = home.getSystemService(ConnectivityManager.class);
        // The real network is saved first so it can be restored after simulating no connection.
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        select(home, R.id.iLogout);
        assertEquals("Please connect to Internet first.", ShadowToast.getTextOfLatestToast());
        // Logging out offline must keep the stored account id and leave Home open.
        assertEquals("102", home.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));
        assertFalse(home.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        select(home, R.id.iLogout);
        assertEquals("You have been Logged out successfully.", ShadowToast.getTextOfLatestToast());
        // The "x" default shows the key is kept but emptied, not removed.
        assertEquals("", home.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", "x"));
        assertEquals("", App.sAccountId);
        assertTrue(home.isFinishing());
        assertEquals(App.class.getName(), nextStarted(home));
    }

    static void changePassword(Home home, String sPassword, String sNewPassword) {
        ((EditText) home.findViewById(R.id.etPassword)).setText(sPassword);
        ((EditText) home.findViewById(R.id.etNewPassword)).setText(sNewPassword);
        // Submits through the button's click, so the screen's own checks run.
        home.findViewById(R.id.btnChangePassword).performClick();
        idle();
    }

    static String portalLogin(String sUsername, String sPassword) throws Exception {
        ContentValues objValues = new ContentValues();
        objValues.put("Username", sUsername);
        objValues.put("Password", sPassword);
        // Calls the portal directly, without the app, and returns its Status field, such as "OK"
        // or "ERROR".
        return new JSONObject(API.POST("login.php", objValues)).getString("Status");
    }

    @Test
    public void settingsShowsTheAccountAndChangesThePassword() throws Exception {
        Home home = startHome("03007654321", "secret2", 0);
        select(home, R.id.iSettings);
        assertEquals("03007654321", ((TextView) home.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("Mother", ((TextView) home.findViewById(R.id.tvType)).getText().toString());

        changePassword(home, "secret2", "abc");
        // A three-letter new password is refused on the field before any request.
        assertEquals("The new Password must be at least 5 characters long", ((com.google.android.material.textfield.TextInputLayout) home.findViewById(R.id.tilNewPassword)).getError().toString());
        changePassword(home, "wrong-one", "secret22");
        assertEquals("Your current Password is not correct", snackbar(home));
        try {
            changePassword(home, "secret2", "secret22");
            assertEquals("Your Password has been changed successfully", snackbar(home));
            assertEquals("ERROR", portalLogin("03007654321", "secret2"));
            assertEquals("OK", portalLogin("03007654321", "secret22"));
        } finally {
            ContentValues objValues = new ContentValues();
            objValues.put("AccountId", "102");
            objValues.put("Password", "secret22");
            objValues.put("NewPassword", "secret2");
            API.POST("change-password.php", objValues);
        }
        assertEquals("OK", portalLogin("03007654321", "secret2"));
    }

    @Test
    public void aboutAndContactOpenTheirLinksInTheBrowser() {
        Home home = startHome("03007654321", "secret2", 0);
        select(home, R.id.iAbout);
        // The version shown comes from the build config.
        assertEquals("Version: " + BuildConfig.VERSION_NAME, ((TextView) home.findViewById(R.id.tvVersion)).getText().toString());
        home.findViewById(R.id.tvPlayStore).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + App.PLAYSTORE, nextStarted(home));
        home.findViewById(R.id.tvDeveloper).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + App.SW3_SOLUTIONS, nextStarted(home));

        select(home, R.id.iContact);
        TextView tvWebsite = home.findViewById(R.id.tvWebsite), tvPortal = home.findViewById(R.id.tvPortal);
        // Contact shows the two links as plain text, and each tap opens the same link in a
        // browser.
        assertEquals(App.ESCHOOL_PK, tvWebsite.getText().toString());
        assertEquals(App.DOMAIN, tvPortal.getText().toString());
        tvWebsite.performClick();
        assertEquals(Intent.ACTION_VIEW + " " + App.ESCHOOL_PK, nextStarted(home));
        tvPortal.performClick();
        assertEquals(Intent.ACTION_VIEW + " " + App.DOMAIN, nextStarted(home));
    }
}
