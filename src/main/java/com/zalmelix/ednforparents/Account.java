package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up a parent's account: the mobile number and CNIC are posted to setup-account.php, which
 * checks them against the school's records and sends the password by SMS.
 */
public class Account extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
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
     * The mobile number and CNIC are checked as InquiryForm checks them.
     */
    public void setup(View view) {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText etUsername = findViewById(R.id.etUsername);
        TextInputLayout tilCnic = findViewById(R.id.tilCnicNo);
        EditText etCnic = findViewById(R.id.etCnicNo);

        String sUsername = etUsername.getText().toString().trim();
        String sCnic = etCnic.getText().toString().trim();

        if (sUsername.length() < 11) {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter the valid Mobile No");
            etUsername.requestFocus();

            return;
        }

        tilUsername.setErrorEnabled(false);
        tilUsername.setError("");

        if (sCnic.length() < 13) {
            tilCnic.setErrorEnabled(true);
            tilCnic.setError("Please enter your valid CNIC Number");
            etCnic.requestFocus();

            return;
        }

        tilCnic.setErrorEnabled(false);
        tilCnic.setError("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            showError("No internet connection found");
            return;
        }

        new SetupTask(this).execute(sUsername, sCnic);
    }

    public void showError(String sMessage) {
        Snackbar snackbar = Snackbar.make((LinearLayout) findViewById(R.id.llContents), sMessage, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        snackbar.show();
    }

    public class SetupTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public SetupTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();
            ((Button) findViewById(R.id.btnSetup)).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues cv = new ContentValues();
            cv.put("Username", params[0]);
            cv.put("CnicNo", params[1]);
            return API.POST("setup-account.php", cv);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jResponse = new JSONObject(result);

                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    ((TextView) findViewById(R.id.tvMessage)).setText(jResponse.getString("Message"));
                    ((TextView) findViewById(R.id.tvMessage)).setTextColor(Color.parseColor("#006600"));
                    findViewById(R.id.llForm).setVisibility(View.GONE);
                }
                else {
                    ((Button) findViewById(R.id.btnSetup)).setEnabled(true);
                    showError(jResponse.getString("Message"));
                }
            } catch (JSONException e) {
                ((Button) findViewById(R.id.btnSetup)).setEnabled(true);
                showError(App.ERROR_MSG);
            }

            progressBox.dismiss();
        }
    }
}
