/*
 * Main screen activity: a navigation drawer swaps tagged screens (Dashboard, Settings, About,
 * Contact) into flScreen, and getCurrentFragment reads which one is visible so the drawer's
 * checked item can be re-synced after back presses and on resume. onCreate loads the stored
 * account fields from the "AppInfo" preferences into App's static fields, tags crash reports with
 * them, picks the dashboard tab and adds the first dashboard. The tab value reaches each new
 * dashboard through its arguments and survives recreation through the saved state. A
 * download-complete receiver lives between onResume and onPause, and LogoutTask posts the account
 * id in the background before clearing stored account values and restarting App.
 */
package com.zalmelix.ednforparents;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

/**
 * Drawer taps arrive in onNavigationItemSelected because the activity registers itself as the
 * NavigationView listener in onCreate.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate and read in onResume, which always runs after onCreate, so it is set by
     * then.
     */
    public SharedPreferences prefs;
    /**
     * Dashboard tab index, 0 by default; it comes from the saved state or the launching intent's
     * "Tab" extra and is handed to every HomeDashboard created here.
     */
    public int tab = 0;

    /**
     * Registered in onResume and unregistered in onPause, so completed downloads are only handled
     * while this activity is in the foreground.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1L when the broadcast carries no id; it is passed on unchanged for
            // Common.downloadCompleted to deal with.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            Common.downloadCompleted(Home.this, getApplicationContext(), downloadId);
        }
    };

    public NavigationView navigationView;

    /**
     * The tags are checked in a fixed order and the first visible one wins; the result is "" when
     * none of the four screens is visible, for example while a transaction is still pending.
     */
    public String getCurrentFragment() {
        String currentFragment = "";
        // The cast holds because this class only ever uses the "Dashboard" tag for a
        // HomeDashboard; the same pairing applies to the other tags.
        HomeDashboard fDashboard = (HomeDashboard) getSupportFragmentManager().findFragmentByTag("Dashboard");
        if(fDashboard != null && fDashboard.isVisible()) currentFragment = "Dashboard";
        // The equalsIgnoreCase("") test means each later lookup runs only when no earlier screen
        // matched.
        if(currentFragment.equalsIgnoreCase("")) {
            HomeSettings fSettings = (HomeSettings) getSupportFragmentManager().findFragmentByTag("Settings");
            if(fSettings != null && fSettings.isVisible()) currentFragment = "Settings";
        }
        if(currentFragment.equalsIgnoreCase("")) {
            HomeAbout fAbout = (HomeAbout) getSupportFragmentManager().findFragmentByTag("About");
            if(fAbout != null && fAbout.isVisible()) currentFragment = "About";
        }
        if(currentFragment.equalsIgnoreCase("")) {
            HomeContact fHomeContact = (HomeContact) getSupportFragmentManager().findFragmentByTag("Contact");
            if(fHomeContact != null && fHomeContact.isVisible()) currentFragment = "Contact";
        }
        return currentFragment;
    }

    @Override
    public void onBackPressed() {
        // The drawer takes priority: an open drawer is closed first, then the back stack is
        // popped, and only with an empty stack does the app go to the background.
        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Only drawer or options-menu screen switches are added to the back stack, so popping
            // always returns to an earlier screen.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                // Re-sync the drawer selection once the back stack pop has been applied
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String currentFragment = getCurrentFragment();
                        if (currentFragment.equalsIgnoreCase("Dashboard")) {
                            // These menu positions (0 Dashboard, 1 Settings, 2 About, 6 Contact)
                            // match the ones checked in onNavigationItemSelected; if the lookup
                            // returns "", the checked item is left as it was.
                            navigationView.getMenu().getItem(0).setChecked(true);
                        } else if (currentFragment.equalsIgnoreCase("Settings")) {
                            navigationView.getMenu().getItem(1).setChecked(true);
                        } else if (currentFragment.equalsIgnoreCase("About")) {
                            navigationView.getMenu().getItem(2).setChecked(true);
                        } else if (currentFragment.equalsIgnoreCase("Contact")) {
                            navigationView.getMenu().getItem(6).setChecked(true);
                        }
                    }
                }, 100L);
            } else {
                // The task is sent to the background rather than finished, so returning to the app
                // shows the same dashboard without recreating it.
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // After setSupportActionBar the action bar is the toolbar, so this call has a non-null bar
        // to work on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The empty-string defaults mean a first launch leaves the App fields empty, never null,
        // which the equality checks elsewhere rely on.
        prefs = getSharedPreferences("AppInfo", MODE_PRIVATE);
        App.sUsername = prefs.getString("Username", "");
        App.sAccountId = prefs.getString("AccountId", "");
        App.sType = prefs.getString("Type", "");
        App.sBlog = prefs.getString("Blog", "");
        App.sEvents = prefs.getString("Events", "");

        // The crash user id is the account id, which is "" when nobody is logged in.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // The saved state wins over the intent: launched with Tab=2, tab is 2; after a rotation
        // the value written in onSaveInstanceState is used instead.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("Tab", 0);
        } else {
            tab = getIntent().getIntExtra("Tab", 0);
        }

        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);
        // The dashboard item is checked even on recreation; onResume then corrects it to whichever
        // screen was actually restored.
        navigationView.getMenu().getItem(0).setChecked(true);
        HomeDashboard fDashboard = new HomeDashboard();

        Bundle args = new Bundle();
        args.putInt("Tab", tab);
        fDashboard.setArguments(args);
        // Added, not replaced, and kept off the back stack. That is why onBackPressed sees a count
        // of 0 on the first screen.
        // On recreation the restored screens are already there.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, fDashboard, "Dashboard").commit();
        // STORAGE_PERMISSIONS is matched in onRequestPermissionsResult, where a denial finishes the
        // activity.
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, App.STORAGE_PERMISSIONS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // If the share item or its action provider is missing, the exception is swallowed and the
        // menu still shows; the share item is also handled in onOptionsItemSelected.
        try {
            MenuItem item = menu.findItem(R.id.iShare);
            ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zalmelix.ednforparents");
            intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            actionProvider.setShareIntent(intent);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each screen branch checks its drawer item and then replaces the screen only when it
        // isn't already visible, so tapping the current item adds no back stack entry.
        int id = item.getItemId();
        String currentFragment = getCurrentFragment();
        if (id == R.id.iDashboard) {
            navigationView.getMenu().getItem(0).setChecked(true);
            if(!currentFragment.equalsIgnoreCase("Dashboard")) {
                HomeDashboard fDashboard = new HomeDashboard();
                Bundle args = new Bundle();
                args.putInt("Tab", tab);
                fDashboard.setArguments(args);
                // The new dashboard receives the current tab, and the replace goes on the back
                // stack so back returns to the previous screen.
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fDashboard, "Dashboard").addToBackStack(null).commit();
            }
        } else if (id == R.id.iSettings) {
            navigationView.getMenu().getItem(1).setChecked(true);
            if(!currentFragment.equalsIgnoreCase("Settings")) {
                HomeSettings fSettings = new HomeSettings();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fSettings, "Settings").addToBackStack(null).commit();
            }
        } else if (id == R.id.iAbout) {
            navigationView.getMenu().getItem(2).setChecked(true);
            if(!currentFragment.equalsIgnoreCase("About")) {
                HomeAbout fAbout = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fAbout, "About").addToBackStack(null).commit();
            }
        } else if (id == R.id.iLeave) {
            // The forms open as separate activities, so the checked drawer item and the back stack
            // are left as they were.
            startActivity(new Intent(getApplicationContext(), LeaveForm.class));
        } else if (id == R.id.iWithdraw) {
            startActivity(new Intent(getApplicationContext(), WithdrawForm.class));
        } else if (id == R.id.iInquiry) {
            startActivity(new Intent(getApplicationContext(), InquiryForm.class));
        } else if (id == R.id.iContact) {
            navigationView.getMenu().getItem(6).setChecked(true);
            if(!currentFragment.equalsIgnoreCase("Contact")) {
                HomeContact fHomeContact = new HomeContact();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fHomeContact, "Contact").addToBackStack(null).commit();
            }
        } else if (id == R.id.iLogout) {
            // Logout needs connectivity; offline, only a toast is shown and nothing is cleared.
            if(Common.isOffline(this)) Toast.makeText(getBaseContext(), "Please connect to Internet first.", Toast.LENGTH_LONG).show();
            else new LogoutTask().execute();
        }
        // The drawer closes for every id, including ones no branch matched, and returning true
        // keeps the tapped item shown as selected.
        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The options menu repeats the About and Inquiry behaviour of the drawer, including the
        // check that avoids re-adding a visible About screen.
        String currentFragment = getCurrentFragment();
        if (id == R.id.iInquiry) {
            startActivity(new Intent(getApplicationContext(), InquiryForm.class));
        } else if (id == R.id.iAbout) {
            navigationView.getMenu().getItem(2).setChecked(true);
            if(!currentFragment.equalsIgnoreCase("About")) {
                HomeAbout fAbout = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fAbout, "About").addToBackStack(null).commit();
            }
        } else if (id == R.id.iWebsite) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school.example/"));
            startActivity(intent);
        } else if (id == R.id.iShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zalmelix.ednforparents");
            intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_name)));
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver isn't registered; that exception is ignored
        // here.
        try {
            unregisterReceiver(brFileDownloaded);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled; an empty grantResults, as when the request is
        // cancelled, counts as a denial and finishes the activity.
        if(requestCode == App.STORAGE_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getBaseContext(), "Thank you for granting Write Permissions", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), "Write Permissions are Required for this Application", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt without a default returns 0 when the key is absent; this runs after onCreate and
        // reapplies the value it already read.
        tab = savedInstanceState.getInt("Tab");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending notification screen opens whenever both stored values are non-empty at resume
        // time.
        String title = prefs.getString("NotificationTitle", "");
        String message = prefs.getString("NotificationMessage", "");
        if(!title.equalsIgnoreCase("") && !message.equalsIgnoreCase("")) startActivity(new Intent(getApplicationContext(), FcmNotification.class));
        // Registered on every resume; the matching unregister in onPause keeps registrations from
        // piling up.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Any exception from the lookup or the menu access is ignored, leaving the checked item
        // unchanged.
        try {
            String currentFragment = getCurrentFragment();
            if (currentFragment.equalsIgnoreCase("Dashboard")) navigationView.getMenu().getItem(0).setChecked(true);
            else if (currentFragment.equalsIgnoreCase("Settings")) navigationView.getMenu().getItem(1).setChecked(true);
            else if (currentFragment.equalsIgnoreCase("About")) navigationView.getMenu().getItem(2).setChecked(true);
            else if (currentFragment.equalsIgnoreCase("Contact")) navigationView.getMenu().getItem(6).setChecked(true);
            else if (currentFragment.equalsIgnoreCase("Complaints")) navigationView.getMenu().getItem(7).setChecked(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate and onRestoreInstanceState so the dashboard keeps its tab across
        // recreation.
        outState.putInt("Tab",tab);
    }

    /**
     * onPreExecute shows the progress box on the UI thread, doInBackground does the POST on a
     * worker thread, and onPostExecute parses the reply and dismisses the box back on the UI
     * thread.
     */
    public class LogoutTask extends AsyncTask<Void, Void, String> {
        /**
         * Created together with the task, so every execute() call needs a new LogoutTask.
         */
        public ProgressBox progressBox = ProgressBox.setup(Home.this);

        @Override
        public String doInBackground(Void... params) {
            ContentValues cvList = new ContentValues();
            cvList.put("AccountId", App.sAccountId);
            // Returns the raw response text; all parsing and error handling happen in
            // onPostExecute.
            return API.POST("logout.php", cvList);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // A null or non-JSON result, or a missing "Status" key, throws into the catch and
                // shows the error toast; a "Status" of OK or INFO, in any case, counts as success.
                JSONObject jo = new JSONObject(result);
                if (jo.getString("Status").equalsIgnoreCase("OK") || jo.getString("Status").equalsIgnoreCase("INFO")) {
                    Toast.makeText(getBaseContext(), "You have been Logged out successfully.", Toast.LENGTH_LONG).show();
                    // Only AccountId and Type are cleared in storage; Username stays stored and is
                    // loaded again by the next onCreate, although the in-memory copy is cleared
                    // below.
                    SharedPreferences.Editor editor = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
                    editor.putString("AccountId","");
                    editor.putString("Type","");
                    editor.commit();
                    App.sUsername = "";
                    App.sType = "";
                    App.sAccountId = "";
                    // The activity finishes first, then App is started with CLEAR_TOP and no
                    // animation.
                    finish();
                    Intent intent = new Intent(getApplicationContext(), App.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            } catch(Exception e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            // Runs on the success, failure and exception paths alike, after the toast has been
            // queued.
            if (progressBox != null && progressBox.isShowing()) progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
        }
    }
}
