/*
 * Shows the stored username and account type and lets the parent change the password. A tap on the
 * button runs changePassword, which checks both fields and connectivity on the UI thread and only
 * then starts ChangePasswordTask. The task posts to the server off the UI thread and reports the
 * reply in a coloured Snackbar.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Shows the signed-in account and changes its password through change-password.php.
 */
public class HomeSettings extends Fragment {

    public View vRoot;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = layoutInflater.inflate(R.layout.home_settings, container, false);

        ((TextView) vRoot.findViewById(R.id.tvUsername)).setText(App.sUsername);
        ((TextView) vRoot.findViewById(R.id.tvType)).setText(App.sType);

        vRoot.findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        return vRoot;
    }

    /**
     * Both fields are trimmed before checking, so "  abc  " counts as 3 characters and is
     * rejected. The first failing field stops the check, and a field that passes has its earlier
     * error cleared.
     */
    public void changePassword() {
        TextInputLayout tilPassword = vRoot.findViewById(R.id.tilPassword);
        TextInputLayout tilNewPassword = vRoot.findViewById(R.id.tilNewPassword);
        String sPassword = ((EditText) vRoot.findViewById(R.id.etPassword)).getText().toString().trim();
        String sNewPassword = ((EditText) vRoot.findViewById(R.id.etNewPassword)).getText().toString().trim();

        // The same 5-character rule as the login form.
        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Please enter your current Password");
            return;
        }
        tilPassword.setErrorEnabled(false);

        if (sNewPassword.length() < 5) {
            tilNewPassword.setErrorEnabled(true);
            tilNewPassword.setError("The new Password must be at least 5 characters long");
            return;
        }
        tilNewPassword.setErrorEnabled(false);

        // This is checked before the task starts, so no progress box appears when offline.
        if (Common.isOffline(getActivity())) {
            showMessage("No internet connection found", "#cc0000");
            return;
        }

        new ChangePasswordTask().execute(sPassword, sNewPassword);
    }

    /**
     * sColor is a #rrggbb string for Color.parseColor, and the message text is always set to
     * white.
     */
    public void showMessage(String sMessage, String sColor) {
        Snackbar objSnackbar = Snackbar.make(vRoot, sMessage, Snackbar.LENGTH_LONG);
        objSnackbar.getView().setBackgroundColor(Color.parseColor(sColor));
        ((TextView) objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        objSnackbar.show();
    }

    public class ChangePasswordTask extends AsyncTask<String, Void, String> {
        /**
         * The box is built with the fragment's activity when the task object is created, before
         * onPreExecute shows it.
         */
        public ProgressBox progressBox = ProgressBox.setup(getActivity());

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
        }

        /**
         * This runs off the UI thread; params are the current and the new password, in the order
         * changePassword passes them.
         */
        @Override
        public String doInBackground(String... params) {
            ContentValues objValues = new ContentValues();
            objValues.put("AccountId", App.sAccountId);
            objValues.put("Password", params[0]);
            objValues.put("NewPassword", params[1]);
            return API.POST("change-password.php", objValues);
        }

        @Override
        public void onPostExecute(String sResponse) {
            // A reply that is not JSON, including the "" of a failed request, or one lacking
            // Status or Message, throws, and the generic error is shown instead.
            try {
                JSONObject jObject = new JSONObject(sResponse);
                // Both password fields are emptied only on success; on a refusal the entries stay
                // so they can be corrected.
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                    ((EditText) vRoot.findViewById(R.id.etPassword)).setText("");
                    ((EditText) vRoot.findViewById(R.id.etNewPassword)).setText("");
                    showMessage(jObject.getString("Message"), "#092942");
                } else {
                    showMessage(jObject.getString("Message"), "#cc0000");
                }
            } catch (Exception e) {
                showMessage(App.ERROR_MSG, "#cc0000");
            }
            // The box is dismissed after the message on either path, and only while it is still
            // showing.
            if (progressBox.isShowing()) progressBox.dismiss();
        }
    }
}
