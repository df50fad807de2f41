/*
 * Serves as the launch and login screen. On create it loads the saved session from the "AppInfo"
 * preferences into static fields that other screens share, subscribes to push messages, stores the
 * messaging token and asks for storage and camera permission. If a username, account id and type
 * are all stored, it forwards to a notification or Home screen and finishes; otherwise it stays
 * and shows the login form. Each resume reloads the session and starts a new version check. A
 * login posts the credentials, saves the returned profile and students list, and then moves on.
 */
package com.zalmelix.ednforparents;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends AppCompatActivity {
    
    /**
     * Assigned in onCreate and read later by onResume and LoginTask, which rely on onCreate having
     * run first.
     */
    public SharedPreferences prefs;
    /**
     * Index of the Home tab to open; it is passed on unchanged to Home and Popup is never given
     * it.
     */
    public int tab = 0;
    public static final String ESCHOOL_PK = "https://www.campus-site.example/";
    public static final String SW3_SOLUTIONS = "https://www.developer-site.example/";
    public static final String LOG_TAG = "CampusApp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);

        // Firebase is initialised before Crashlytics and Messaging instances are requested below,
        // and crash collection is switched on explicitly.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // These flags let this screen wake the device, show over the lock screen and keep the
        // display on while it is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Saved state wins over the launching intent, so a recreated activity keeps its last tab
        // rather than the one it was started with.
        if(savedInstanceState != null)
            tab = savedInstanceState.getInt("Tab", 0);
        else
            tab = getIntent().getIntExtra("Tab", 0);
        
        // Each key defaults to "", so a fresh install reads as logged out at the check below.
        prefs = getSharedPreferences(App.APP_INFO, MODE_PRIVATE);
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");
        sType = prefs.getString("Type", "");
        sBlog = prefs.getString("Blog", "");
        sEvents = prefs.getString("Events", "");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The topic is named after the package, so every install of this app shares one broadcast
        // topic.
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
        // The token arrives asynchronously; until then sTokenId stays "", and a login sent before
        // it arrives posts an empty TokenId.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if(!task.isSuccessful())
                        return;
                    
                    sTokenId = task.getResult();
                }
            });
        
        // Both permissions are requested together when either is missing, and the answer comes
        // back through onRequestPermissionsResult with PERMISSIONS_DIALOG_BOX.
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || 
           (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_DIALOG_BOX);
        
        // If any one of the three session values is empty, the activity stays on the login layout
        // instead of forwarding.
        if(sUsername.equalsIgnoreCase("") || sAccountId.equalsIgnoreCase("") || sType.equalsIgnoreCase("")) //Need to Login
            return;

        // A launch that carries both Title and Message extras is passed on with all its fields to
        // FcmNotification; any other launch goes to Home with the current tab.
        if((getIntent().getExtras() != null) && (getIntent().hasExtra("Title")) && (getIntent().hasExtra("Message"))) {
            Intent fcmNotification = new Intent(getApplicationContext(), FcmNotification.class);
            fcmNotification.putExtra("Title", getIntent().getStringExtra("Title"));
            fcmNotification.putExtra("Message", getIntent().getStringExtra("Message"));
            fcmNotification.putExtra("DateTime", getIntent().getStringExtra("DateTime"));
            fcmNotification.putExtra("Schools", getIntent().getStringExtra("Schools"));
            fcmNotification.putExtra("Classes", getIntent().getStringExtra("Classes"));
            fcmNotification.putExtra("Students", getIntent().getStringExtra("Students"));
            startActivity(fcmNotification);
        }
        else {
            Intent home = new Intent(getApplicationContext(), Home.class);
            home.putExtra("Tab", tab);
            startActivity(home);
        }
        // Finishing here drops this screen from the back stack once the user has been forwarded.
        finish();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        // Only PERMISSIONS_DIALOG_BOX is handled, and any other request code is ignored.
        switch(requestCode) {
            case PERMISSIONS_DIALOG_BOX: {
                    // Only the first result decides, which is WRITE_EXTERNAL_STORAGE given the
                    // request order. If it is granted the app restarts through Splash; if it is
                    // denied a toast is shown and the screen closes.
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {                        
                        finish();
                        startActivity(new Intent(getApplicationContext(), Splash.class));                        
                    } 
                    else {
                        Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
                        this.finish();
                    }
                }
                return;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so that the tab survives recreation.
        outState.putInt("Tab", tab);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reading again on each resume lets a session stored since onCreate send the user straight
        // to Home.
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");
        sType = prefs.getString("Type", "");
        sBlog = prefs.getString("Blog", "");
        sEvents = prefs.getString("Events", "");
        
        // Inverse of the onCreate test: all three values must be present to skip the login form.
        if(!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sType.equalsIgnoreCase("")) {
            Intent home = new Intent(this, Home.class);
            home.putExtra("Tab", tab);
            startActivity(home);
            finish();
        }

        // A pending title and message kept in preferences open FcmNotification, but unlike the
        // launch path no extras are passed with it.
        String sTitle = prefs.getString("NotificationTitle", "");
        String sMessage = prefs.getString("NotificationMessage", "");

        if(!sTitle.equalsIgnoreCase("") && !sMessage.equalsIgnoreCase(""))
            startActivity(new Intent(getApplicationContext(), FcmNotification.class));
        
        //Check whether the installed version is current
        // An AsyncTask runs only once, so each resume needs a new instance.
        new VersionCheckTask().execute();
    }
    
    public void login(View view) {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText etUsername = findViewById(R.id.etUsername);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);
        
        String sUsername = etUsername.getText().toString().trim();
        String sPassword = etPassword.getText().toString().trim();

        // The trimmed username must be at least 11 characters and start with "03", so
        // "03001234567" passes while "3001234567" fails. On a failure the error is shown on the
        // field's layout and focus moves there.
        if((sUsername.length() < 11) || !sUsername.startsWith("03")) {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();

            return;
        }

        // The error is cleared only after the field passes, so an earlier message does not linger.
        tilUsername.setErrorEnabled(false);
        tilUsername.setError("");

        // The password is trimmed first, so leading or trailing spaces do not count toward the
        // five-character minimum.
        if(sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Please enter your correct Password");
            etPassword.requestFocus();

            return;
        }

        tilPassword.setErrorEnabled(false);
        tilPassword.setError("");

        // The keyboard is hidden before any snackbar or progress box appears.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // When offline, a red snackbar is shown and no request is sent.
        if(Common.isOffline(this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // A fresh task is created because an AsyncTask can execute only once, and this activity
        // supplies the context for its progress box.
        new LoginTask(this).execute(sUsername, sPassword);
    }

    public void forgotPassword(View view) {
        startActivity(new Intent(getApplicationContext(), ResetPassword.class));
    }
    
    public void inquiryForm(View view) {
        startActivity(new Intent(getApplicationContext(), InquiryForm.class));
    }

    /**
     * The store app link is tried first; if starting it throws, the web link is tried, and a
     * failure of both is ignored.
     */
    public void openPlayStore(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalmelix.ednforparents")));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalmelix.ednforparents")));
            } catch (Exception ex) {                
            }
        }
    }
    
    public void openSchoolWebsite(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campus-site.example/")));
        } catch (Exception e) {            
        }
    }
    
    public void setupAccount(View view) {
        startActivity(new Intent(getApplicationContext(), Account.class));
    }
    
    /**
     * Fetches version.php in the background and compares the server's Code with the installed
     * versionCode to colour the version label.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, String> {
        
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            
            // A spinner is shown while the request runs and hidden in onPostExecute.
            findViewById(R.id.pbVersion).setVisibility(View.VISIBLE);
        }
        
        @Override
        public String doInBackground(Void... params) {
            return API.GET("version.php");
        }
        
        @Override
        public void onPostExecute(String result) {            
            try {
                // A malformed response throws JSONException, which the catch below turns into red
                // label text.
                JSONObject jResponse = new JSONObject(result);

                // Any status other than OK leaves the label untouched, but the spinner is still
                // hidden.
                if(jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    String sAppVersion = jResponse.getString("Version");
                    int iAppVersion = Integer.parseInt(jResponse.getString("Code"));
                    
                    String sVersion = "";
                    int iCode = 0;
                    
                    try {
                        // If the package lookup fails, iCode stays 0 and sVersion stays "", which
                        // the test below treats as outdated.
                        sVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        iCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {                    
                    }

                    // The label is flagged when either code is non-positive or the installed code
                    // is lower. For example, installed 40 against server 41 shows the installed
                    // version in blinking red, while 41 against 41 shows the server version in
                    // green.
                    if((iCode <= 0) || (iAppVersion <= 0) || (iCode < iAppVersion)) {
                        ((TextView)findViewById(R.id.tvVersion)).setText("Version: " + sVersion);
                        ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));

                        // The alpha fades from 1 to 0 over 600 ms and then reverses without end,
                        // so the text blinks.
                        Animation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(600);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        findViewById(R.id.tvVersion).startAnimation(anim);
                    }
                    else {
                        ((TextView)findViewById(R.id.tvVersion)).setText("Version: " + sAppVersion);
                        ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#006600"));
                    }
                }
            } catch(JSONException e) {
                ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
            }

            // This runs after both the OK branch and the JSON error branch.
            findViewById(R.id.pbVersion).setVisibility(View.GONE);
        }
    }

    /**
     * Posts the credentials and, on success, stores the session and leaves for Popup or Home; on
     * failure it re-enables the form.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;
        
        public LoginTask(Context context) { 
            // The progress box is built in the constructor on the UI thread, before execute is
            // called.
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            
            progressBox.show();            
            // Disabling the button blocks a second submission. It is re-enabled only on the
            // failure paths, because success finishes the activity.
            findViewById(R.id.btnLogin).setEnabled(false);
        }
        
        @Override
        public String doInBackground(String... params) {                
            ContentValues cv = new ContentValues();
            cv.put("Username", params[0]);
            cv.put("Password", params[1]);
            // The value is "" if the messaging token has not arrived yet.
            cv.put("TokenId", sTokenId);
            return API.POST("login.php", cv);
        }

        @Override
        public void onPostExecute(String result) {
            try {                
                JSONObject jResponse = new JSONObject(result);

                // On OK the values are copied into the static fields and into preferences, so the
                // next onCreate or onResume skips login.
                if(jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    sUsername = jResponse.getString("Username");
                    sType = jResponse.getString("Type");
                    sAccountId = jResponse.getString("AccountId");
                    sBlog = jResponse.getString("Blog");
                    sEvents = jResponse.getString("Events"); 

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("AccountId", sAccountId);
                    editor.putString("Username", sUsername);
                    editor.putString("Type", sType);
                    editor.putString("Blog", sBlog);
                    editor.putString("Events", sEvents);
                    editor.putString("Announcements", jResponse.getString("Announcements"));
                    // commit writes synchronously, so the screens started below read the new
                    // values.
                    editor.commit();

                    // The students array is saved as "students.json" through Common.writeFile.
                    Common.writeFile(getBaseContext(), "students.json", jResponse.getJSONArray("Students").toString());

                    // The optional Popup object sends the user to Popup instead of Home, and no
                    // tab is passed.
                    if(jResponse.has("Popup")) {
                        Intent popup = new Intent(getApplicationContext(), Popup.class);
                        popup.putExtra("Picture", jResponse.getJSONObject("Popup").getString("Picture"));
                        popup.putExtra("Link", jResponse.getJSONObject("Popup").getString("Link"));
                        popup.putExtra("Details", jResponse.getJSONObject("Popup").getString("Details"));
                        startActivity(popup);
                        finish();
                    }
                    else {
                        Intent home = new Intent(getApplicationContext(), Home.class);
                        home.putExtra("Tab", tab);
                        startActivity(home);
                        finish();
                    }
                }
                else {
                    // A non-OK reply shows the server's Message and moves focus back to the
                    // username field.
                    findViewById(R.id.etUsername).requestFocus();
                    findViewById(R.id.btnLogin).setEnabled(true);
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), jResponse.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnLogin).setEnabled(true);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // The box is dismissed after both the handled paths and the JSON error path.
            progressBox.dismiss();
        }
    }
    
    /**
     * Name of the preferences file that holds the session and notification keys.
     */
    public static final String APP_INFO = "AppInfo";
    public static final String APP_SCHOOL = "campus-site.example";
    public static final String PLAYSTORE = "https://play.google.com/store/apps/details?id=com.zalmelix.ednforparents";
    public static final String DOMAIN = "https://www.parents-portal.example/";
    /**
     * Computed once at class load from the external storage root.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().toString() + File.separator + "campusapp";
    public static final String WORKING_MSG = "Refreshing ...";
    public static final String ERROR_MSG = "An ERROR occurred, please re-try";

    /**
     * Request codes, kept distinct so that results can be told apart.
     */
    public static final int PERMISSIONS_DIALOG_BOX = 7777;
    public static final int PROFILE_REVISION_REQUEST = 6666;    // Request Code
    public static final int STORAGE_PERMISSIONS = 8888;
    public static final int BIRTHDAY_NOTIFICATION = 9999;

    public static final String API_SERVER = "https://www.parents-portal.example/api/parents/";
    public static final int CACHE_TIME = 0;

    /**
     * Starts at 10000; each atomic increment gives a distinct value, even across threads.
     */
    public static AtomicInteger aiNotification = new AtomicInteger(10000);

    /**
     * Static session fields that live as long as the process and are refilled from preferences in
     * onCreate and onResume, and by LoginTask.
     */
    public static String sUsername = "", sType = "", sAccountId = "", sBlog = "", sEvents = "";
    public static String sTokenId = "";
}
