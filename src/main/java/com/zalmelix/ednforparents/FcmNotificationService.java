/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification. For a
 * data message, it saves the message through Common.saveNotification for each stored student whose
 * school, class and optional student id are in the message's comma lists. It then rescans every
 * per-student file and sets the launcher badge to the number of entries whose Status is "U". For a
 * notification-only message, it writes the message through Common.writeNotification when an
 * account id is set, and keeps the title and body in "AppInfo" preferences, which FcmNotification
 * reads as its fallback. In both branches, tapping the notification opens FcmNotification, or
 * FcmBirthday when the text starts with an http or https URL, and the screen is briefly woken.
 */
package com.zalmelix.ednforparents;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;

public class FcmNotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMsg) {
        String sJSONArray;
        JSONArray jsStudentArray;
        final SharedPreferences prefs = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        String sChannelId = "EDN";

        // Notification channels exist only from Android 8.0 (API 26); the channel is built again
        // on every message with the same id, which the platform accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Create Notification Channel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(sChannelId, "EdnChannel", importance);
            channel.setDescription("eSchool Notifications");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        if (remoteMsg.getData().size() > 0) { //Message Received
            try {
                // Wrapping in commas enables exact-id contains checks. A missing key gives
                // ",null,", which matches no numeric id. An empty value gives ",,", which matches
                // no school or class, but for students means everyone in the matched classes.
                String sNotificationSchools = "," + remoteMsg.getData().get("Schools") + ",";
                String sNotificationSections = "," + remoteMsg.getData().get("Classes") + ",";
                String sNotificationStudents = "," + remoteMsg.getData().get("Students") + ",";

                // Any exception while saving or counting skips the rest of this block, but the
                // system notification below is still built and posted.
                jsStudentArray = new JSONArray(Common.readFile(getBaseContext(), "students.json"));
                for (int s = 0; s < jsStudentArray.length(); s++) {
                    int iStudentId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("Id"));
                    int iSchoolId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("SchoolId"));
                    int iSectionId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("SectionId"));

                    if (sNotificationSchools.contains("," + iSchoolId + ",") && sNotificationSections.contains("," + iSectionId + ",")) {
                        // Same selection rule as MarkReadTask: matching school and class, plus
                        // either an empty student list or this student's id.
                        if (sNotificationStudents.equalsIgnoreCase(",,") || sNotificationStudents.contains("," + iStudentId + ",")) {
                            //Save Notification to App Storage
                            Common.saveNotification(getBaseContext(), iStudentId, remoteMsg);
                        }
                    }
                }

                //Update Badge with Unread Notifications Count
                int iUnRead = 0;
                JSONArray jsNotificationArray = new JSONArray();

                // The badge counts unread entries across every stored student, not only the
                // students that just received this message.
                jsStudentArray = new JSONArray(Common.readFile(getBaseContext(), "students.json"));
                for (int s = 0; s < jsStudentArray.length(); s++) {
                    int iStudentId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("Id"));

                    //Load Notification JSONArray
                    jsNotificationArray = new JSONArray();
                    sJSONArray = Common.readFile(getBaseContext(), "notifications-" + iStudentId + ".json");
                    // A missing or empty file counts as no notifications for that student.
                    if (sJSONArray != null && !sJSONArray.equalsIgnoreCase("")) jsNotificationArray = new JSONArray(sJSONArray);

                    for (int n = 0; n < jsNotificationArray.length(); n++) {
                        if (jsNotificationArray.getJSONObject(n).getString("Status").equalsIgnoreCase("U")) iUnRead++;
                    }
                }
                // Sets the count as a launcher icon badge, on launchers that ShortcutBadger
                // supports.
                ShortcutBadger.applyCount(getBaseContext(), iUnRead);
            }
            catch (Exception ignored) { }

            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(FcmNotificationService.this)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setChannelId(sChannelId)
                .setAutoCancel(!remoteMsg.getData().get("Message").startsWith("https://"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentTitle(remoteMsg.getData().get("Title"))
                .setTicker(remoteMsg.getData().get("Title"))
                .setContentText(Html.fromHtml(remoteMsg.getData().get("Summary")))
                .setSubText(remoteMsg.getData().get("Website"))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(remoteMsg.getData().get("Message"))));

            // A message whose text is a web URL opens FcmBirthday instead of the HTML viewer.
            Intent msgIntent = new Intent(getBaseContext(), FcmNotification.class);
            if (remoteMsg.getData().get("Message").startsWith("https://") || remoteMsg.getData().get("Message").startsWith("http://")) {
                msgIntent = new Intent(getApplicationContext(), FcmBirthday.class);
            }
            // The raw comma lists are passed on; FcmNotification adds the wrapping commas itself.
            msgIntent.putExtra("Title", remoteMsg.getData().get("Title"));
            msgIntent.putExtra("Message", remoteMsg.getData().get("Message"));
            msgIntent.putExtra("DateTime", remoteMsg.getData().get("DateTime"));
            msgIntent.putExtra("Schools", remoteMsg.getData().get("Schools"));
            msgIntent.putExtra("Classes", remoteMsg.getData().get("Classes"));
            msgIntent.putExtra("Students", remoteMsg.getData().get("Students"));

            // Each ordinary message gets a fresh id from the shared counter, so its notification
            // and PendingIntent replace no other. All URL messages share
            // App.BIRTHDAY_NOTIFICATION, so a newer one replaces the previous one, and
            // FLAG_UPDATE_CURRENT swaps in its extras.
            int notificationId = App.aiNotification.incrementAndGet();
            if (remoteMsg.getData().get("Message").startsWith("https://") || remoteMsg.getData().get("Message").startsWith("http://")) notificationId = App.BIRTHDAY_NOTIFICATION;
            // The id doubles as the request code, and FLAG_IMMUTABLE supplies the mutability flag
            // that newer Android versions require for PendingIntents.
            PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, msgIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notBuilder.setContentIntent(pIntent);

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the notification arrives; the lock
            // given a timeout releases itself after 15000 ms (15 s), so no explicit release
            // follows.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getApplicationContext().getPackageName() + ":eSchool");
            wakeLock.acquire(15000);

            //noinspection ConstantConditions
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notBuilder.build());
        }
        else { //Notification Received
            // Reached only when the message has no data keys; a message with neither payload is
            // ignored.
            if (remoteMsg.getNotification() != null) {
                // Storage and the preference fallback need a signed-in account id; the system
                // notification below is posted either way.
                if (!App.sAccountId.equalsIgnoreCase("")) {
                    //Write Notification to Storage
                    Common.writeNotification(getBaseContext(), remoteMsg.getNotification().getTitle(), remoteMsg.getNotification().getBody(), remoteMsg.getData().get("DateTime"));

                    // FcmNotification shows this pair when it is opened without a title or
                    // message.
                    editor.putString("NotificationTitle", remoteMsg.getNotification().getTitle());
                    editor.putString("NotificationMessage", remoteMsg.getNotification().getBody());
                    editor.commit();
                }

                NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this, sChannelId)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(!remoteMsg.getNotification().getBody().startsWith("https://"))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentTitle(remoteMsg.getNotification().getTitle())
                    .setTicker(remoteMsg.getNotification().getTitle())
                    .setContentText(Html.fromHtml(remoteMsg.getNotification().getBody()))
                    .setSubText("")
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(remoteMsg.getNotification().getBody())));

                // Only title and message extras are sent, so dismissing FcmNotification for this
                // message closes it without running MarkReadTask.
                Intent msgIntent = new Intent(getApplicationContext(), FcmNotification.class);
                if (remoteMsg.getNotification().getBody().startsWith("https://") || remoteMsg.getNotification().getBody().startsWith("http://")) {
                    msgIntent = new Intent(getApplicationContext(), FcmBirthday.class);
                }
                msgIntent.putExtra("Title", remoteMsg.getNotification().getTitle());
                msgIntent.putExtra("Message", remoteMsg.getNotification().getBody());

                // Same id scheme as the data branch: a fresh counter value for ordinary messages
                // and one shared id for URL messages.
                int notificationId = App.aiNotification.incrementAndGet();
                if (remoteMsg.getNotification().getBody().startsWith("https://") || remoteMsg.getNotification().getBody().startsWith("http://")) notificationId = App.BIRTHDAY_NOTIFICATION;
                PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, msgIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notBuilder.setContentIntent(pIntent);

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Wakes the screen for 15 s, with the same timed self-release as the data branch.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getApplicationContext().getPackageName() + ":eSchool");
                wakeLock.acquire(15000);

                //noinspection ConstantConditions
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notBuilder.build());
            }
        }
    }
}
