package com.zalmelix.ednforparents;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: connectivity, the app's own JSON files, finished downloads and
 * the per-child notification files (notifications-<id>.json).
 */
public class Common {

    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
        return (networkInfo == null) || !networkInfo.isConnected();
    }

    /**
     * Returns the text of a file in the app's own storage, or "" when it does not exist or
     * cannot be read.
     */
    public static String readFile(Context context, String sName) {
        File file = new File(context.getFilesDir(), sName);
        if (!file.exists()) return "";
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int iRead = 0;
            while (iRead < data.length) iRead += in.read(data, iRead, data.length - iRead);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean writeFile(Context context, String sName, String sText) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), sName))) {
            out.write(sText.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void downloadCompleted(Activity activity, Context context, long downloadId) {
        downloadCompleted(activity, context, downloadId, false);
    }

    /**
     * Opens a finished download with the app that handles its type. With bNotify a toast tells
     * that the download has finished.
     */
    public static void downloadCompleted(Activity activity, Context context, long downloadId, boolean bNotify) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) return;
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                Toast.makeText(context, "Download failed, please re-try", Toast.LENGTH_LONG).show();
                return;
            }
            String sFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // A cursor without COLUMN_MEDIA_TYPE (Robolectric's) leaves the type to the file's extension.
            int iType = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            String sType = iType >= 0 ? cursor.getString(iType) : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(sFile));
            if (bNotify) Toast.makeText(context, "Download completed", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(sFile), sType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "No App found to open this file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores a data message from Firebase as unread in the child's notification file.
     */
    public static void saveNotification(Context context, int iStudent, RemoteMessage remoteMsg) {
        addNotification(context, iStudent, remoteMsg.getData().get("Title"), remoteMsg.getData().get("Message"), remoteMsg.getData().get("DateTime"));
    }

    /**
     * Stores a notification message as unread for every child in students.json.
     */
    public static void writeNotification(Context context, String sTitle, String sMessage, String sDateTime) {
        try {
            JSONArray jStudents = new JSONArray(readFile(context, "students.json"));
            for (int s = 0; s < jStudents.length(); s++)
                addNotification(context, Integer.valueOf(jStudents.getJSONObject(s).getString("Id")), sTitle, sMessage, sDateTime);
        } catch (JSONException ignored) { }
    }

    /**
     * Appends {Index, Title, Message, DateTime, Status "U"}; the Index is one above the highest in
     * the file, so no earlier entry has it.
     */
    public static void addNotification(Context context, int iStudent, String sTitle, String sMessage, String sDateTime) {
        String sName = "notifications-" + iStudent + ".json";
        try {
            String sJSON = readFile(context, sName);
            JSONArray jNotifications = sJSON.equals("") ? new JSONArray() : new JSONArray(sJSON);
            int iIndex = 0;
            for (int n = 0; n < jNotifications.length(); n++)
                iIndex = Math.max(iIndex, jNotifications.getJSONObject(n).getInt("Index"));
            if (sDateTime == null) sDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JSONObject jNotification = new JSONObject();
            jNotification.put("Index", iIndex + 1);
            jNotification.put("Title", sTitle);
            jNotification.put("Message", sMessage);
            jNotification.put("DateTime", sDateTime);
            jNotification.put("Status", "U");
            writeFile(context, sName, jNotifications.put(jNotification).toString());
        } catch (JSONException ignored) { }
    }
}
