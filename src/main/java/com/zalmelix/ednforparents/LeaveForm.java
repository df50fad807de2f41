/*
 * Lets a parent apply for leave for one or more children. onCreate starts LoadDetailsTask, which
 * fetches the account's children and adds one checkbox per child, keeping the child's id in its
 * content description; submit is enabled only after a good reply. submit reads those boxes, the
 * dates and the details, and rejects the first missing entry with an amber Snackbar. Otherwise
 * SubmitTask posts them and either replaces the form with the server's confirmation or enables
 * submit again. A failed load shows the reason and leaves the screen.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leave application form, in WithdrawForm's pattern: it loads the parent's children from the
 * server, then validates and submits the leave's dates and details.
 */
public class LeaveForm extends AppCompatActivity {

    /**
     * Id of the child to pre-check; 0 matches no child.
     */
    public int studentId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_form);

        // Crash reports from this screen carry the account id, username and type.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's up arrow arrives as android.R.id.home, and onOptionsItemSelected closes
        // the screen on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only a warning here; LoadDetailsTask reports the failure and closes the screen.
        if (Common.isOffline(this)) {

            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
        }

        // Keeps the keyboard closed when the screen opens; submit hides it again once the fields
        // pass.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // HomeChilds' leave icon names the child to pre-check; from Home's drawer it stays 0.
        studentId = getIntent().getIntExtra("Student", 0);

        // studentId is read before the task starts, and onPostExecute uses it to pre-check a box.
        new LoadDetailsTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == android.R.id.home) {

            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Both date fields call this. The picker's tag is the field's name ("DateFrom" or "DateTo"),
     * which DatePickerFragment writes the chosen date into; an empty field opens at today.
     */
    public void selectDate(View view) {

        Bundle bundle = new Bundle();
        bundle.putString("Date", ((EditText) view).getText().toString());

        WithdrawForm.DatePickerFragment fragment = new WithdrawForm.DatePickerFragment();
        fragment.setArguments(bundle);
        // For example, tapping etDateTo opens the picker tagged "DateTo"; any view other than
        // etDateFrom also gets "DateTo".
        fragment.show(getSupportFragmentManager(), view.getId() == R.id.etDateFrom ? "DateFrom" : "DateTo");
    }

    public void submit(View view) {

        // As in WithdrawForm: "0" followed by each checked child's id, such as "0,12".
        LinearLayout llStudents = findViewById(R.id.llStudents);
        String studentsChecked = "0";
        for (int index = 0; index < llStudents.getChildCount(); index++) {

            // Each row holds one cbStudent whose content description is the child's id, set when
            // the list was loaded.
            CheckBox cbStudent = llStudents.getChildAt(index).findViewById(R.id.cbStudent);
            if (cbStudent.isChecked()) {

                studentsChecked += "," + cbStudent.getContentDescription().toString();
            }
        }

        String dateFrom = ((EditText) findViewById(R.id.etDateFrom)).getText().toString();
        String dateTo = ((EditText) findViewById(R.id.etDateTo)).getText().toString();
        String details = ((EditText) findViewById(R.id.etDetails)).getText().toString().trim();

        // A value still equal to "0" means no box was checked.
        if (studentsChecked.equalsIgnoreCase("0")) {

            showSnackbar("Please select a Child", "#da9f00");
            return;
        }

        // The dates are checked only for emptiness; the details are trimmed first, so spaces alone
        // count as empty.
        if (dateFrom.equalsIgnoreCase("")) {

            showSnackbar("Please select the Leave From Date", "#da9f00");
            return;
        }

        if (dateTo.equalsIgnoreCase("")) {

            showSnackbar("Please select the Leave To Date", "#da9f00");
            return;
        }

        if (details.equalsIgnoreCase("")) {

            showSnackbar("Please enter the Application Details", "#da9f00");
            return;
        }

        // The keyboard is hidden once all fields pass, whether or not the post then goes ahead.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (Common.isOffline(this)) {

            showSnackbar("Please connect to Internet first", "#da9f00");
            return;
        }

        // Order matters: SubmitTask reads the ids, the from date, the to date and the details as
        // strings[0] to strings[3].
        new SubmitTask(this).execute(studentsChecked, dateFrom, dateTo, details);
    }

    /**
     * colour is a #rrggbb string; here amber #da9f00 marks a missing entry and red #cc0000 a
     * refused or unreadable reply.
     */
    public void showSnackbar(String message, String colour) {

        Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor(colour));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        snackbar.show();
    }

    public class LoadDetailsTask extends AsyncTask<String, Void, String> {

        public Context context;
        public final ProgressBox progressBox;

        public LoadDetailsTask(Context context) {

            this.context = context;
            // The progress box is built in the constructor, before onPreExecute shows it.
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            progressBox.show();
            // Submit stays disabled until the children list has loaded successfully.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        public String doInBackground(String... strings) {

            // When offline, a fixed reply with Status ERROR is returned instead of posting.
            // org.json accepts its single quotes, so onPostExecute shows its message and leaves
            // the screen.
            if (Common.isOffline(context)) {

                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            }

            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);

            return API.POST("get-leave-details.php", values);
        }

        @Override
        public void onPostExecute(String result) {

            try {

                JSONObject json = new JSONObject(result);
                if (json.getString("Status").equalsIgnoreCase("OK")) {

                    LinearLayout llStudents = findViewById(R.id.llStudents);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Looks up the platform's holo checkbox drawable by name and gives every box
                    // that same look.
                    int resID = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

                    JSONArray students = json.getJSONArray("Students");
                    for (int index = 0; index < students.length(); index++) {

                        // The id arrives as a string; it becomes the box's content description and
                        // is compared with studentId as a number.
                        String student = students.getJSONObject(index).getString("id");

                        // The row is inflated without a parent and then added to llStudents, which
                        // gives it default layout parameters.
                        LinearLayout llStudent = (LinearLayout) inflater.inflate(R.layout.withdraw_form_student, null, false);
                        llStudents.addView(llStudent);

                        CheckBox cbStudent = llStudent.findViewById(R.id.cbStudent);
                        cbStudent.setContentDescription(student);
                        cbStudent.setText(students.getJSONObject(index).getString("name"));
                        cbStudent.setButtonDrawable(resID);

                        // A lone child, or the one named by the "Student" extra, is pre-checked.
                        cbStudent.setChecked(students.length() == 1 || studentId == Integer.valueOf(student));
                    }

                    // Reached only when every row was added without a JSON error.
                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
                else {

                    Toast.makeText(context, json.getString("Message"), Toast.LENGTH_LONG).show();
                    // A failed load leaves the screen, since there are no children to choose from.
                    onBackPressed();
                }
            }
            catch (JSONException e) {

                // This covers a reply that is not JSON, such as the "" a failed request gives, or
                // one that lacks Status, Message or Students.
                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                onBackPressed();
            }

            // The box is dismissed on every path, after the toast and the back navigation.
            progressBox.dismiss();
        }
    }

    public class SubmitTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public SubmitTask(Context context) {

            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            progressBox.show();
            // Submit is disabled while posting so a second tap cannot send the application twice;
            // both failure branches enable it again.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        public String doInBackground(String... strings) {

            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            values.put("Students", strings[0]);
            values.put("DateFrom", strings[1]);
            values.put("DateTo", strings[2]);
            values.put("Details", strings[3]);

            // Students is the "0,<id>,..." list built in submit.
            return API.POST("save-leave-application.php", values);
        }

        @Override
        public void onPostExecute(String result) {

            try {

                JSONObject json = new JSONObject(result);
                // On success the form is hidden and submit stays disabled.
                if (json.getString("Status").equalsIgnoreCase("OK")) {

                    ((TextView) findViewById(R.id.tvHeading)).setText("Leave Application Submitted");
                    ((TextView) findViewById(R.id.tvMessage)).setText(json.getString("Message"));
                    // Hiding llForm leaves the heading and message set above as the confirmation.
                    findViewById(R.id.llForm).setVisibility(View.GONE);
                }
                else {

                    showSnackbar(json.getString("Message"), "#cc0000");
                    // A refused application keeps the entered data so it can be changed and sent
                    // again.
                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
            }
            catch (JSONException e) {

                // This is handled like a refusal, with a generic message when the reply cannot be
                // read.
                showSnackbar("An ERROR occurred, please re-try", "#cc0000");
                findViewById(R.id.btnSubmit).setEnabled(true);
            }

            progressBox.dismiss();
        }
    }
}
