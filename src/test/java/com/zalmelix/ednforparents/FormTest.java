package com.zalmelix.ednforparents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the form tests share: the host's connectivity, the newest snackbar, Home's drawer and the
 * date picker as a parent uses them.
 */
public abstract class FormTest extends PortalTest {

    public static void offline(boolean bOffline) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                bOffline ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                bOffline ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED));
    }

    /**
     * The text of the snackbar shown last (each new one is added last to the content view, once
     * the one before has slid out).
     */
    public static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup vgContent = activity.findViewById(android.R.id.content);
        View vLast = vgContent.getChildAt(vgContent.getChildCount() - 1);
        return ((TextView) vLast.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Signs in and opens Home, as the signed-in start does. */
    public static Home home(String sUsername, String sPassword) {
        signIn(sUsername, sPassword);
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /** Picks a drawer item of Home; gives the activity it starts. */
    public static <T extends Activity> T fromDrawer(Home home, Class<T> cForm, int iItem) {
        home.navigationView.getMenu().performIdentifierAction(iItem, 0);
        return open(cForm, shadowOf(home).getNextStartedActivity());
    }

    public static <T extends Activity> T fromDrawer(Class<T> cForm, int iItem) {
        return fromDrawer(home("03001234567", "secret1"), cForm, iItem);
    }

    public static <T extends Activity> T open(Class<T> cForm, Intent intent) {
        T form = Robolectric.buildActivity(cForm, intent).setup().get();
        idle();
        return form;
    }

    /** Taps a date field and picks the day in the picker; gives the field's text. */
    public static String pickDate(View vField, LocalDate day) {
        vField.performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ((EditText) vField).getText().toString();
    }
}
