/*
 * When the form is submitted, submit checks the username and packs it, post hides the keyboard and
 * stops if the device is offline, and PostTask sends the values to the portal. On an OK answer,
 * onPostExecute shows the portal's message in green and hides the form. On any other answer it
 * re-enables the button and shows a red snackbar. onCreate and PostTask read iLayout and sURI at
 * run time, so changing them changes both the screen and the script. The layout must contain every
 * view id used here.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgotten password: the username is posted to reset-password.php, which sends a new password
 * by SMS. On success the form is replaced by the portal's message. Account posts its form the
 * same way.
 */
public class ResetPassword extends AppCompatActivity {
    /**
     * This layout is inflated in onCreate, and it must hold toolbar, llContents, btnSubmit,
     * tvMessage and llForm.
     */
    public int iLayout = R.layout.reset_password;
    /**
     * PostTask.doInBackground reads this when it runs, not when the task is built.
     */
    public String sURI = "reset-password.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(iLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected handles by
        // finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The username is checked as App.login checks it.
     */
    public void submit(View view) {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText etUsername = findViewById(R.id.etUsername);

        String sUsername = etUsername.getText().toString().trim();

        // The check accepts any trimmed value of at least 11 characters that starts with 03. For
        // example, "03001234567" passes, while "0300123456" (10 characters) and "04001234567"
        // fail. Longer values are not rejected.
        if ((sUsername.length() < 11) || !sUsername.startsWith("03")) {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();

            return;
        }

        // This clears any error left from an earlier attempt before posting.
        tilUsername.setErrorEnabled(false);
        tilUsername.setError("");

        ContentValues cv = new ContentValues();
        cv.put("Username", sUsername);
        post(view, cv);
    }

    public void post(View view, ContentValues cv) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the tapped view's window token, even when the offline check
        // then stops the post.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            showError("No internet connection found");
            return;
        }

        // Each tap builds a new task, because an AsyncTask instance can execute only once.
        // onPreExecute disables the button while the task runs.
        new PostTask(this).execute(cv);
    }

    public void showError(String sMessage) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.llContents), sMessage, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        snackbar.show();
    }

    public class PostTask extends AsyncTask<ContentValues, Void, String> {
        public final ProgressBox progressBox;

        public PostTask(Context context) {
            // The spinner is built on the UI thread, with the activity as its context, before
            // execute is called.
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();
            // On success the button stays disabled, because the form is hidden; only the failure
            // branches enable it again.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        public String doInBackground(ContentValues... params) {
            // This runs off the main thread and returns the raw response text; parsing happens in
            // onPostExecute.
            return API.POST(sURI, params[0]);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // If the text is not valid JSON, or lacks Status or Message, the code falls into
                // the JSONException branch and shows App.ERROR_MSG.
                JSONObject jResponse = new JSONObject(result);

                // Status is compared ignoring case, so "ok" also counts as success.
                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    ((TextView) findViewById(R.id.tvMessage)).setText(jResponse.getString("Message"));
                    ((TextView) findViewById(R.id.tvMessage)).setTextColor(Color.parseColor("#006600"));
                    findViewById(R.id.llForm).setVisibility(View.GONE);
                }
                else {
                    findViewById(R.id.btnSubmit).setEnabled(true);
                    showError(jResponse.getString("Message"));
                }
            } catch (JSONException e) {
                findViewById(R.id.btnSubmit).setEnabled(true);
                showError(App.ERROR_MSG);
            }

            // The spinner is dismissed only after the outcome is on screen, in both branches.
            progressBox.dismiss();
        }
    }
}
