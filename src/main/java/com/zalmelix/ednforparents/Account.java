package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Sets up a parent's account: the mobile number and CNIC are posted to setup-account.php, which
 * checks them against the school's records and sends the password by SMS.
 */
public class Account extends ResetPassword {

    public Account() {
        iLayout = R.layout.account;
        sURI = "setup-account.php";
    }

    /**
     * The mobile number and CNIC are checked as InquiryForm checks them.
     */
    @Override
    public void submit(View view) {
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

        ContentValues cv = new ContentValues();
        cv.put("Username", sUsername);
        cv.put("CnicNo", sCnic);
        post(view, cv);
    }
}
