/*
 * Feeds Firebase messages to FcmNotificationService and checks what it stores and posts. Data
 * messages become unread entries in each matching child's notifications file and appear as system
 * notifications, and a birthday message opens FcmBirthday. A notification message is stored for
 * every child only while a user is signed in, and dismissing FcmNotification marks the matching
 * entries read. push builds the data message, file and statuses read each child's file, posted
 * finds a notification's content intent, and dismiss opens and closes the screen.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

public class PushTest extends PortalTest {

    /**
     * These school and class lists match all three children of the signed-in account, so only a
     * Students list narrows the audience.
     */
    static final String SCHOOLS = "3,5,7", CLASSES = "31,52,73";

    /**
     * The host's part: a data message as Firebase hands it to the service.
     */
    static void push(String sTitle, String sMessage, String sDateTime, String sSchools, String sClasses, String sStudents) {
        // The sender address only serves as the builder's required argument; each field goes in as
        // a data entry, with Summary repeating the title.
        Robolectric.setupService(FcmNotificationService.class).onMessageReceived(new RemoteMessage.Builder("edn-for-parents@fcm.googleapis.com")
            .addData("Title", sTitle).addData("Message", sMessage).addData("Summary", sTitle).addData("Website", "campus-site.example")
            .addData("DateTime", sDateTime).addData("Schools", sSchools).addData("Classes", sClasses).addData("Students", sStudents).build());
    }

    static JSONArray file(int iStudent) throws Exception {
        String sJSON = Common.readFile(RuntimeEnvironment.getApplication(), "notifications-" + iStudent + ".json");
        // A child without a file reads as empty text, which is treated as having no entries.
        return sJSON.equals("") ? new JSONArray() : new JSONArray(sJSON);
    }

    /**
     * The status of the entry with this DateTime in the files of children 12, 15 and 18.
     */
    static String statuses(String sDateTime) throws Exception {
        String sStatuses = "";
        for (int iStudent : new int[] { 12, 15, 18 }) {
            JSONArray jNotifications = file(iStudent);
            for (int n = 0; n < jNotifications.length(); n++)
                if (jNotifications.getJSONObject(n).getString("DateTime").equals(sDateTime)) sStatuses += jNotifications.getJSONObject(n).getString("Status");
            // Gives one comma-separated slot per child, e.g. U,, when only child 12 holds the
            // entry; an empty slot means that child has no entry with this DateTime.
            sStatuses += iStudent == 18 ? "" : ",";
        }
        return sStatuses;
    }

    /**
     * The content intent of the system notification posted with this title.
     */
    static ShadowPendingIntent posted(String sTitle) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications())
            if (sTitle.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return shadowOf(notification.contentIntent);
        throw new AssertionError("No notification " + sTitle);
    }

    @Test
    public void dataMessageIsSavedForMatchingChildrenAndNotified() throws Exception {
        signIn("03001234567", "secret1");

        // Schools 3,5 and classes 31,73 match only child 12, so the entry is stored there alone,
        // with Index 1 and status U.
        push("Sports Day", "Sports day on Friday", "2026-12-01 09:00:00", "3,5", "31,73", "");
        assertEquals("{\"Index\":1,\"Title\":\"Sports Day\",\"Message\":\"Sports day on Friday\",\"DateTime\":\"2026-12-01 09:00:00\",\"Status\":\"U\"}", file(12).getJSONObject(0).toString());
        assertEquals("U,,", statuses("2026-12-01 09:00:00"));
        Intent intent = posted("Sports Day").getSavedIntent();
        assertEquals(FcmNotification.class.getName(), intent.getComponent().getClassName());
        // Tapping the notification opens FcmNotification carrying the message's class list.
        assertEquals("31,73", intent.getStringExtra("Classes"));

        // A Students list narrows the audience to that child, here 15, even though every school
        // and class matches.
        push("Fee", "Fee is due", "2026-12-02 09:00:00", SCHOOLS, CLASSES, "15");
        assertEquals(",U,", statuses("2026-12-02 09:00:00"));

        // The birthday message carries a link on the portal, which the birthday screen loads into
        // its WebView.
        String sLink = System.getProperty("api.server").replace("api/parents/", "events.php");
        push("Happy Birthday", sLink, "2026-12-03 09:00:00", SCHOOLS, CLASSES, "18");
        assertEquals(",,U", statuses("2026-12-03 09:00:00"));
        ShadowPendingIntent birthday = posted("Happy Birthday");
        // Birthday notifications use their own request code and open FcmBirthday instead of
        // FcmNotification.
        assertEquals(App.BIRTHDAY_NOTIFICATION, birthday.getRequestCode());
        assertEquals(FcmBirthday.class.getName(), birthday.getSavedIntent().getComponent().getClassName());

        FcmBirthday screen = Robolectric.buildActivity(FcmBirthday.class, birthday.getSavedIntent()).setup().get();
        assertEquals("Happy Birthday", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(sLink, shadowOf((WebView) screen.findViewById(R.id.wvMessage)).getLastLoadedUrl());
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());

        // An Index that no earlier entry of the file has, whatever their order or gaps.
        Common.writeFile(screen, "notifications-15.json", "[{\"Index\":3,\"DateTime\":\"B\",\"Status\":\"R\"},{\"Index\":1,\"DateTime\":\"A\",\"Status\":\"U\"}]");
        push("One", "One", "2026-12-04 09:00:00", "5", "52", "");
        push("Two", "Two", "2026-12-05 09:00:00", "5", "52", "");
        HashSet<Integer> indexes = new HashSet<>();
        for (int n = 0; n < file(15).length(); n++) indexes.add(file(15).getJSONObject(n).getInt("Index"));
        assertEquals(4, indexes.size());
    }

    @Test
    public void notificationMessageIsStoredForEveryChildWhileSignedIn() throws Exception {
        Bundle bundle = new Bundle();
        // Keys under gcm.n. make RemoteMessage a notification message with a title and a body,
        // unlike the data messages above.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Holiday");
        bundle.putString("gcm.n.body", "School is closed on Monday");

        Robolectric.setupService(FcmNotificationService.class).onMessageReceived(new RemoteMessage(bundle));
        // While signed out, the service still posts the notification but stores nothing in
        // AppInfo.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, 0).getString("NotificationTitle", ""));
        assertEquals(FcmNotification.class.getName(), posted("Holiday").getSavedIntent().getComponent().getClassName());

        App app = signIn("03001234567", "secret1");
        Robolectric.setupService(FcmNotificationService.class).onMessageReceived(new RemoteMessage(bundle));
        // While signed in, the message goes into every child's file, and its title and message are
        // kept in AppInfo for FcmNotification.
        for (int iStudent : new int[] { 12, 15, 18 })
            assertEquals("School is closed on Monday", file(iStudent).getJSONObject(0).getString("Message"));
        assertEquals("Holiday", app.getSharedPreferences(App.APP_INFO, 0).getString("NotificationTitle", ""));

        // Started without extras, the screen shows the stored title and message, and Dismiss
        // clears the stored message.
        FcmNotification screen = Robolectric.buildActivity(FcmNotification.class).setup().get();
        assertEquals("Holiday", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.wvMessage)).getLastLoadData().data.contains("School is closed on Monday"));
        screen.findViewById(R.id.btnDismiss).performClick();
        assertEquals("", app.getSharedPreferences(App.APP_INFO, 0).getString("NotificationMessage", ""));
        assertTrue(screen.isFinishing());
    }

    static FcmNotification dismiss(Intent intent) {
        FcmNotification screen = Robolectric.buildActivity(FcmNotification.class, intent).setup().get();
        screen.findViewById(R.id.btnDismiss).performClick();
        // Idling lets the work that the click posts to the main looper finish before the caller
        // reads the statuses.
        idle();
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void dismissMarksTheMessageReadInTheMatchingChildrensFiles() throws Exception {
        signIn("03001234567", "secret1");
        String sDateTime = "2026-12-05 10:00:00";
        push("Exams", "Mid term <b>exams</b> from Monday", sDateTime, SCHOOLS, CLASSES, "");
        assertEquals("U,U,U", statuses(sDateTime));

        Intent tap = posted("Exams").getSavedIntent();
        // The Schools and Classes extras limit the read marking to child 12, and the message's
        // HTML reaches the WebView with its tags.
        FcmNotification screen = dismiss(new Intent(tap).putExtra("Schools", "3,5").putExtra("Classes", "31,73"));
        assertEquals("Exams", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.wvMessage)).getLastLoadData().data.contains("Mid term <b>exams</b> from Monday"));
        assertEquals("R,U,U", statuses(sDateTime));

        // A Students extra marks only that child, here 18.
        dismiss(new Intent(tap).putExtra("Students", "18"));
        assertEquals("R,U,R", statuses(sDateTime));

        // The notification's own intent marks the remaining child read as well.
        dismiss(tap);
        assertEquals("R,R,R", statuses(sDateTime));
    }
}
