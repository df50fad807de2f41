/*
 * Shows one school notification as an HTML page and, when the user dismisses it, marks it read in
 * each matching student's stored notification list before closing. onCreate reads the title,
 * message, timestamp and the comma-separated school, class and student id lists from the launching
 * intent. When the title and message are both empty, it uses the pair last saved under "AppInfo".
 * It then loads the page behind a progress box, which the WebViewClient hides. dismiss clears that
 * saved pair and, when all four targeting extras arrived, runs MarkReadTask, whose post-execute
 * step finishes the activity.
 */
package com.zalmelix.ednforparents;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

public class FcmNotification extends Activity {
    /**
     * Values copied from the launching intent; the three id lists are later wrapped in leading and
     * trailing commas so membership can be tested with a plain contains.
     */
    public String sTitle, sMessage, sDateTime, sSchools, sSections, sStudents;
    /**
     * Created and shown in onCreate; hidden by the WebViewClient when the page finishes or fails.
     */
    public ProgressBox progressBox;
    /**
     * Click handler for the dismiss button; disabling the button first stops a second tap from
     * starting another MarkReadTask while one is still running.
     */
    public void dismiss(View v) {
        findViewById(R.id.btnDismiss).setEnabled(false);

        final SharedPreferences prefs = getSharedPreferences("AppInfo", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Blanking the stored pair stops a later launch without extras from showing this message
        // again, because onCreate reads these two keys as its fallback.
        editor.putString("NotificationTitle", "");
        editor.putString("NotificationMessage", "");
        // commit writes synchronously, so the cleared values are stored before the task starts or
        // the activity finishes.
        editor.commit();

        // Only a launch that carried all four targeting extras can be matched to stored entries; a
        // title-and-message-only launch just closes.
        if (sDateTime != null && sSchools != null && sSections != null && sStudents != null) new MarkReadTask().execute();
        else finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Intent receiverIntent = getIntent();

        sTitle = receiverIntent.getStringExtra("Title");
        sMessage = receiverIntent.getStringExtra("Message");
        sDateTime = receiverIntent.getStringExtra("DateTime");
        sSchools = receiverIntent.getStringExtra("Schools");
        // The intent key is "Classes", but MarkReadTask compares this list with each student's
        // SectionId.
        sSections = receiverIntent.getStringExtra("Classes");
        sStudents = receiverIntent.getStringExtra("Students");

        if (sTitle == null) sTitle = "";
        if (sMessage == null) sMessage = "";

        // Example: "3,7" becomes ",3,7,", so contains(",3,") matches id 3, while a list holding 37
        // does not match 3. An empty extra becomes ",,", which the student check in MarkReadTask
        // treats as every student.
        if (sSchools != null) sSchools = "," + sSchools + ",";
        if (sSections != null) sSections = "," + sSections + ",";
        if (sStudents != null) sStudents = "," + sStudents + ",";

        // With both extras empty, the pair that the messaging service last saved is shown instead.
        if (sTitle.equalsIgnoreCase("") && sMessage.equalsIgnoreCase("")) {
            final SharedPreferences prefs = getSharedPreferences("AppInfo", Activity.MODE_PRIVATE);

            sTitle = prefs.getString("NotificationTitle", "");
            sMessage = prefs.getString("NotificationMessage", "");
        }

        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);

        // finish only schedules closing, so the rest of onCreate still runs and builds the page.
        if (sTitle.equalsIgnoreCase("") && sMessage.equalsIgnoreCase("")) finish();

        WebView wvMessage = findViewById(R.id.wvMessage);
        WebSettings wsWebViewSettings = wvMessage.getSettings();
        wsWebViewSettings.setJavaScriptEnabled(true);
        wsWebViewSettings.setAppCacheEnabled(false);
        wsWebViewSettings.setUseWideViewPort(true);
        wsWebViewSettings.setLoadWithOverviewMode(true);
        wsWebViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wsWebViewSettings.setBuiltInZoomControls(false);
        wsWebViewSettings.setLoadsImagesAutomatically(true);
        wsWebViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        wsWebViewSettings.setDomStorageEnabled(true);

        wvMessage.clearCache(true);
        wvMessage.clearHistory();

        wvMessage.setVerticalScrollBarEnabled(false);
        wvMessage.setHorizontalScrollBarEnabled(false);
        wvMessage.setInitialScale(100);

        String mimeType = "text/html";
        String encoding = "UTF-8";
        // The message is placed as HTML inside the body; the base tag resolves relative links and
        // images against the portal, and the portal stylesheet styles the page.
        String htmlText = "<!DOCTYPE html>" +
            "<html lang=\"en\">" +
            "<head>" +
            "  <title>EDN Notification</title>" +
            "  <meta charset=\"UTF-8\" />" +
            "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
            "  <base href=https://www.portal.example/ />" +
            "  <link type=\"text/css\" rel=\"stylesheet\" href=\"https://www.portal.example/css/default.css\" />" +
            "</head>" +
            "<body style=\"margin:0px; padding:20px;\">" +
            "  <div>" + sMessage + "</div>" +
            "</body>" +
            "</html>";

        // The page comes from this string, so only the resources it references are fetched over
        // the network.
        wvMessage.loadData(htmlText, mimeType, encoding);

        // Shown after loadData is called; one of the two WebViewClient callbacks below hides it.
        progressBox = ProgressBox.setup(this);
        progressBox.show();

        wvMessage.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(progressBox != null && progressBox.isShowing()) progressBox.dismiss();
            }
            // A load failure hides the progress box, shows a toast and closes the activity.
            public void onReceivedError(WebView view, int nErrorCode, String sErrorMessage, String sFailUrl) {
                super.onReceivedError(view, nErrorCode, sErrorMessage, sFailUrl);
                if(progressBox != null && progressBox.isShowing()) progressBox.dismiss();
                Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Notification.\n\nPlease re-try.", Toast.LENGTH_LONG).show();
                finish();
            }
            // Every tapped link goes to an ACTION_VIEW intent, and returning true keeps the
            // message in the WebView; if no app can open the URI, the exception is swallowed and
            // the tap does nothing.
            public boolean shouldOverrideUrlLoading(WebView view, String strLoadUrl) {
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLoadUrl));
                    startActivity(viewIntent);
                }
                catch (Exception ex) {
                    //Do Nothing
                }
                return true;
            }
        });
    }
    /**
     * Runs the file reads and writes off the main thread; onPostExecute finishes the activity
     * whether or not the work succeeded.
     */
    public class MarkReadTask extends AsyncTask<Void, Void, String> {
        public String doInBackground(Void... arg) {
            String sJSONArray;
            JSONArray jsStudentArray;

            try {
                sJSONArray = Common.readFile(FcmNotification.this, "students.json");
                jsStudentArray = new JSONArray(sJSONArray);
                for (int s = 0; s < jsStudentArray.length(); s++) {
                    // Ids are stored as JSON strings and parsed to int; a non-numeric value
                    // throws, and the catch below then ends the whole loop.
                    int iStudentId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("Id"));
                    int iSchoolId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("SchoolId"));
                    int iSectionId = Integer.valueOf(jsStudentArray.getJSONObject(s).getString("SectionId"));

                    // Example: schools ",4,", sections ",12,", students ",," selects every stored
                    // student with SchoolId 4 and SectionId 12; a non-empty student list also
                    // requires that student's Id to be in it.
                    if (sSchools.contains("," + iSchoolId + ",") && sSections.contains("," + iSectionId + ",")) {
                        if (sStudents.equalsIgnoreCase(",,") || sStudents.contains("," + iStudentId + ",")) {
                            //Load Notification JSONArray
                            JSONArray jsNotificationArray = new JSONArray();
                            sJSONArray = Common.readFile(FcmNotification.this, "notifications-" + iStudentId + ".json");
                            // A missing or empty file counts as an empty list, and the write below
                            // then stores "[]".
                            if (sJSONArray != null && !sJSONArray.equalsIgnoreCase("")) jsNotificationArray = new JSONArray(sJSONArray);

                            for (int n = 0; n < jsNotificationArray.length(); n++) {
                                // Entries are matched by exact DateTime text, and every entry with
                                // that timestamp is set to "R", including duplicates.
                                if (jsNotificationArray.getJSONObject(n).getString("DateTime").equalsIgnoreCase(sDateTime)) {
                                    jsNotificationArray.getJSONObject(n).put("Status", "R");
                                }
                            }
                            Common.writeFile(FcmNotification.this, "notifications-" + iStudentId + ".json", jsNotificationArray.toString());
                        }
                    }
                }

            } catch (Exception ignored) { }

            // The result is not read; it exists only to satisfy the AsyncTask signature.
            return "";
        }
        public void onPostExecute(String result) {
            finish();
        }
    }
}
