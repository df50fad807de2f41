/*
 * Tests the login screen App and the screens it leads to, against the portal replacement. It
 * covers the version line's styling, field and connection checks before any sign-in, a sign-in
 * that stores the account and forwards to Popup and then Home, forwarding of a signed-in start or
 * a notification launch, permission answers, the screen's links, and password reset and account
 * setup. click finds a view by its shown text, error and snackbar read the shown messages, and
 * next skips permission requests to reach the screen started last.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest extends PortalTest {

    static void click(Activity activity, String sText) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, sText, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view found with that text, so a missing text throws here; idle then
        // lets the click's work finish.
        views.get(0).performClick();
        idle();
    }

    static String error(Activity activity, int iField) {
        CharSequence error = ((TextInputLayout) activity.findViewById(iField)).getError();
        // A field without an error gives an empty string, so a cleared error compares equal to "".
        return error == null ? "" : error.toString();
    }

    static String snackbar(Activity activity) {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /**
     * The screen started last, past the host's permission dialog.
     */
    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Permission requests are started as activities with this action; skipping them leaves the
        // next real screen, or null when none was started.
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
            intent = shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    @Test
    public void versionLineIsGreenWhenCurrentAndRedBlinkingWhenOlder() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        assertTrue(app.findViewById(R.id.etUsername).isShown());
        assertEquals("Version: 1.0.13.05.2022", tvVersion.getText().toString());
        // When the app is current, the line shows in opaque green with no animation running.
        assertEquals(0xff006600, tvVersion.getCurrentTextColor());
        assertNull(tvVersion.getAnimation());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Rewriting the package's own info to version code 40 and an earlier name makes the next
        // App show that name in opaque red with an animation running.
        info.versionCode = 40;
        info.versionName = "1.0.01.01.2022";
        shadowOf(pm).installPackage(info);
        tvVersion = Robolectric.buildActivity(App.class).setup().get().findViewById(R.id.tvVersion);
        assertEquals("Version: 1.0.01.01.2022", tvVersion.getText().toString());
        assertEquals(0xffd60000, tvVersion.getCurrentTextColor());
        assertNotNull(tvVersion.getAnimation());
    }

    @Test
    public void loginRefusesBadFieldsAndOfflineWithoutAsking() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // A ten-digit number and an eleven-digit number with a different prefix are both refused
        // as usernames.
        login(app, "0300765432", "secret2");
        assertEquals("Please enter your correct Username", error(app, R.id.tilUsername));
        login(app, "04007654321", "secret2");
        assertEquals("Please enter your correct Username", error(app, R.id.tilUsername));
        // A valid username clears its error, while this padded short password is refused.
        login(app, "03007654321", " abc ");
        assertEquals("", error(app, R.id.tilUsername));
        assertEquals("Please enter your correct Password", error(app, R.id.tilPassword));

        // With no active network, login stops at a snackbar and no screen is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(app, "03007654321", "secret2");
        assertEquals("No internet connection found", snackbar(app));
        assertNull(next(app));
    }

    @Test
    public void loginWithAPopupOpensPopupWhichShowsItAndGoesOnToHome() throws Exception {
        App app = signIn("03001234567", "secret1");
        // Signing in stores the account type in AppInfo and writes students.json with the
        // account's three children.
        assertEquals("Father", app.getSharedPreferences(App.APP_INFO, 0).getString("Type", ""));
        assertEquals(3, new JSONArray(Common.readFile(app, "students.json")).length());
        Intent intent = next(app);
        assertEquals(Popup.class.getName(), intent.getComponent().getClassName());
        // App finishes once it has forwarded to the next screen.
        assertTrue(app.isFinishing());

        Popup popup = Robolectric.buildActivity(Popup.class, intent).setup().get();
        assertEquals("Parent Teacher Meeting next week, please attend.", ((TextView) popup.findViewById(R.id.tvDetails)).getText().toString());
        ImageView ivPicture = popup.findViewById(R.id.ivPicture);
        // The picture arrives asynchronously, so the loop polls up to 100 times at 100 ms, about
        // ten seconds in all, idling each time so the result reaches the view.
        for (int i = 0; i < 100 && ivPicture.getDrawable() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(ivPicture.getDrawable().getIntrinsicWidth() > 0);

        String sLink = intent.getStringExtra("Link");
        // The link is shown as clickable text, and clicking it opens the link's address with
        // ACTION_VIEW.
        click(popup, sLink);
        Intent view = next(popup);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(sLink, view.getDataString());
        click(popup, "Continue");
        assertEquals(Home.class.getName(), next(popup).getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void signedInStartForwardsAndPermissionAnswersLeadOnOrClose() {
        // A stored notification title and message make App forward straight to FcmNotification
        // when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, 0).edit().putString("NotificationTitle", "Fee").putString("NotificationMessage", "Due on 10th").commit();
        App app = Robolectric.buildActivity(App.class).setup().get();
        assertEquals(FcmNotification.class.getName(), next(app).getComponent().getClassName());

        // A start that finishes in onCreate goes no further on the host: create() alone.
        signIn("03007654321", "secret2");
        // For a signed-in user, App forwards to Home and passes on the Tab extra from its launch
        // intent.
        app = Robolectric.buildActivity(App.class, new Intent().putExtra("Tab", 2)).create().get();
        Intent home = next(app);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("Tab", 0));
        assertTrue(app.isFinishing());

        // A launch intent carrying Title and Message forwards to FcmNotification and keeps extras
        // such as Classes.
        Intent launch = new Intent().putExtra("Title", "Sports Day").putExtra("Message", "On Friday").putExtra("Classes", "11");
        Intent notification = next(Robolectric.buildActivity(App.class, launch).create().get());
        assertEquals(FcmNotification.class.getName(), notification.getComponent().getClassName());
        assertEquals("11", notification.getStringExtra("Classes"));

        // Clearing AppInfo signs the user out, so App stays on login and the permission answer
        // decides what follows.
        app.getSharedPreferences(App.APP_INFO, 0).edit().clear().commit();
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
        app = Robolectric.buildActivity(App.class).setup().get();
        // With every permission granted App starts Splash, and Splash waits about two seconds on
        // the main looper before it starts App and finishes.
        app.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals(Splash.class.getName(), next(app).getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(App.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        app = Robolectric.buildActivity(App.class).setup().get();
        // One denied permission is enough for a toast and for App to close.
        app.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, permissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        assertEquals("Requested Permissions are required for this App to Operate.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isFinishing());
    }

    @Test
    public void loginScreenLinksOpenTheirScreensAndAddresses() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // Each pair holds a link's text and the class of the screen it must start.
        String[][] links = { { "Forgot Password?", ResetPassword.class.getName() }, { "Set up your Account", Account.class.getName() }, { "Admission Inquiry", InquiryForm.class.getName() } };
        for (String[] link : links) {
            click(app, link[0]);
            assertEquals(link[1], next(app).getComponent().getClassName());
        }
        click(app, "Rate us on Play Store");
        Intent store = next(app);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalmelix.ednforparents", store.getDataString());
        click(app, "School Website");
        // The website link opens the App.ESCHOOL_PK address.
        assertEquals(App.ESCHOOL_PK, next(app).getDataString());
    }

    /**
     * Runs the step on a portal replacement of the test's own, so that the shared one keeps its
     * accounts as they were, then signs in with the password that its SMS log gives.
     */
    static void onOwnPortal(Runnable step, String sUsername, String sAccountId) throws Exception {
        // The shared address is saved so that the finally block can restore it even when a step
        // fails.
        String sShared = System.getProperty("api.server");
        int iPort;
        // Binding to port 0 has the system choose a free port, which is released again for the
        // portal to use.
        try (ServerSocket socket = new ServerSocket(0)) { iPort = socket.getLocalPort(); }
        Process portal = new ProcessBuilder("python3", "stubs/portal.py", "--port", "" + iPort).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(portal.getErrorStream()));
            // Blocks until the portal writes its first line to stderr, so the step does not start
            // before the process is running.
            log.readLine();
            System.setProperty("api.server", "http://127.0.0.1:" + iPort + "/api/parents/");
            step.run();
            // The next stderr line is the SMS log, and its last space-separated word is the
            // password, e.g. a line ending in " x9Y" gives x9Y.
            String sSms = log.readLine();
            App app = signIn(sUsername, sSms.substring(sSms.lastIndexOf(' ') + 1));
            // The sign-in must land on the expected account, which shows that the step changed
            // that account's password.
            assertEquals(sAccountId, app.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));
        } finally {
            // The portal is stopped and api.server restored even when the step or the sign-in
            // fails.
            portal.destroy();
            System.setProperty("api.server", sShared);
        }
    }

    @Test
    public void resetPasswordChecksTheUsernameAndSendsANewPassword() throws Exception {
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class).setup().get();
        EditText etUsername = reset.findViewById(R.id.etUsername);
        // A ten-digit number is refused on the screen itself, while a well-formed number with no
        // account reaches the portal and shows its error.
        etUsername.setText("0300555555");
        click(reset, "Reset Password");
        assertEquals("Please enter your correct Username", error(reset, R.id.tilUsername));
        etUsername.setText("03001239999");
        click(reset, "Reset Password");
        assertEquals("No account found against this Mobile No", snackbar(reset));

        // Resetting changes the account's password, so it runs on the separate portal; success
        // hides the submit button and the new password must work for sign-in.
        onOwnPortal(() -> {
            etUsername.setText("03005555555");
            click(reset, "Reset Password");
            assertEquals("A new Password has been sent by SMS to 03005555555", ((TextView) reset.findViewById(R.id.tvMessage)).getText().toString());
            assertFalse(reset.findViewById(R.id.btnSubmit).isShown());
        }, "03005555555", "103");
    }

    @Test
    public void accountChecksMobileAndCnicAndSetsTheAccountUp() throws Exception {
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        EditText etUsername = account.findViewById(R.id.etUsername);
        EditText etCnic = account.findViewById(R.id.etCnicNo);
        // The mobile number and a 13-digit CNIC are both checked on the screen before the portal
        // is asked, and a 12-digit CNIC is refused.
        etUsername.setText("0300999999");
        etCnic.setText("3520212345671");
        click(account, "Set up Account");
        assertEquals("Please enter the valid Mobile No", error(account, R.id.tilUsername));
        etUsername.setText("03009999999");
        etCnic.setText("352021234567");
        click(account, "Set up Account");
        assertEquals("Please enter your valid CNIC Number", error(account, R.id.tilCnicNo));
        // A well-formed pair that matches no record gets its refusal from the portal.
        etCnic.setText("3520212345679");
        click(account, "Set up Account");
        assertEquals("No record found against this Mobile No and CNIC", snackbar(account));

        onOwnPortal(() -> {
            etCnic.setText("3520212345671");
            click(account, "Set up Account");
            assertEquals("Your account has been set up, the Password has been sent by SMS to 03009999999", ((TextView) account.findViewById(R.id.tvMessage)).getText().toString());
        }, "03009999999", "104");
    }
}
