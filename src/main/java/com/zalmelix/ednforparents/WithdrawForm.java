/*
 * Shows a withdrawal request form: the parent picks one or more children, a date, a reason and
 * details, then sends them to the server. onCreate sets up the toolbar and a placeholder reason
 * list, reads an optional preselected student id from the intent and starts LoadDetailsTask. That
 * task posts the account id, fills a checkbox per child and the reasons sorted by position, and
 * only then enables Submit. submit validates the inputs and starts SubmitTask, which posts them
 * and, on success, replaces the form with the server's message. DatePickerFragment writes the
 * chosen date into the EditText named after its fragment tag.
 */
package com.zalmelix.ednforparents;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawForm extends AppCompatActivity {

    public LinearLayout contentLayout;
    /**
     * Holds the student id from the intent, used to pre-check that child's box. 0 means no
     * preselection.
     */
    public int studentId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_form);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // Configure the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // This check only warns the user. The load still starts, and LoadDetailsTask returns its
        // own error when offline.
        if (Common.isOffline(this)) {

            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        contentLayout = findViewById(R.id.llContents);

        // The "0" placeholder makes the spinner usable before the load finishes; submit treats key
        // "0" as no reason chosen.
        ArrayAdapter<KeyValue> spinnerAdapter = new ArrayAdapter<KeyValue>(this, R.layout.spinner_inquiry);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item_inquiry);
        spinnerAdapter.add(new KeyValue("0", "Select Reason"));

        Spinner spinner = findViewById(R.id.spnrReason);
        spinner.setAdapter(spinnerAdapter);

        try {

            studentId = this.getIntent().getIntExtra("Student", 0);
        }
        catch (Exception ignored) {}

        // LoadDetailsTask is an inner class, so it fills this activity's views once the response
        // arrives.
        new LoadDetailsTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void selectDate(View view) {

        DatePickerFragment fragment = new DatePickerFragment();

        String date = ((EditText) findViewById(R.id.etDate)).getText().toString();

        // With no date entered yet, the picker opens on today in year-MM-DD form. Calendar months
        // start at 0, so month 0 becomes "01".
        if (date.equalsIgnoreCase("")) {

            Calendar c = Calendar.getInstance();
            date = c.get(Calendar.YEAR) + "-" + String.format("%02d", (c.get(Calendar.MONTH) + 1))
                    + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
        }

        Bundle bundle = new Bundle();
        bundle.putString("Date", date);

        fragment.setArguments(bundle);
        // The tag "Date" is what makes onDateSet write into etDate.
        fragment.show(getSupportFragmentManager(), "Date");
    }

    public void submit(View view) {

        LinearLayout llStudents = findViewById(R.id.llStudents);

        // The list starts with the sentinel "0", and each checked child appends ",id". For
        // example, checking children 12 and 15 gives "0,12,15", and checking none leaves exactly
        // "0", which the test below rejects.
        String studentsChecked = "0";
        for (int index = 0; index < llStudents.getChildCount(); index++) {

            LinearLayout student = (LinearLayout) llStudents.getChildAt(index);
            if (((CheckBox) student.findViewById(R.id.cbStudent)).isChecked()) {

                // The id comes from the content description that LoadDetailsTask stored on each
                // checkbox.
                studentsChecked += "," + student.findViewById(R.id.cbStudent).getContentDescription().toString();
            }
        }

        if (studentsChecked.equalsIgnoreCase("0")) {

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please select a Child", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        String date = ((EditText) findViewById(R.id.etDate)).getText().toString();
        if (date.equalsIgnoreCase("")) {

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please select the Withdrawal Date", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        Spinner reasonSpnr = findViewById(R.id.spnrReason);
        // Every spinner item is a KeyValue, and key "0" is the "Select Reason" placeholder.
        String reason = ((KeyValue) reasonSpnr.getSelectedItem()).getKey();
        if (reason.equalsIgnoreCase("0")) {

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please select the Withdrawal Reason", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            reasonSpnr.requestFocus();
            return;
        }

        // The text is trimmed, so details made only of spaces count as empty.
        String details = ((EditText) findViewById(R.id.etDetails)).getText().toString().trim();
        if (details.equalsIgnoreCase("")) {

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter the Application Details", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard so that it does not cover the snackbar or the result.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Connectivity is checked again at submit time, because it may have changed since the
        // screen opened.
        if (Common.isOffline(this)) {

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // The argument order must match the strings[0..3] indices that SubmitTask.doInBackground
        // reads.
        new SubmitTask(this).execute(studentsChecked, date, reason, details);
    }

    /**
     * The fragment is static so the framework can re-create it without an enclosing activity
     * instance.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String date = getArguments().getString("Date");

            // "0000-00-00" is handled like an empty value, and today's date is used instead.
            if (date == null || date.equalsIgnoreCase("") || date.equalsIgnoreCase("0000-00-00")) {

                Calendar c = Calendar.getInstance();
                date = c.get(Calendar.YEAR) + "-" + String.format("%02d", (c.get(Calendar.MONTH) + 1)) + "-"
                        + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
            }

            // The text must be three dash-separated numbers; any other shape makes the parsing
            // below throw.
            String[] parts = date.split("-");
            int year = Integer.valueOf(parts[0]);
            int month = Integer.valueOf(parts[1]);
            int day = Integer.valueOf(parts[2]);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, this, year, (month - 1), day);
            // The dialog above receives month - 1 because DatePicker months are zero-based. A
            // minimum of now minus one second lets today be picked but not earlier days.
            dpDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            return dpDialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // The tag names the field written into: "Date" fills etDate, "DateFrom" etDateFrom.
            int field = getResources().getIdentifier("et" + getTag(), "id", getActivity().getPackageName());
            // getIdentifier returns 0 when no view named "et" + tag exists, and the date is then
            // dropped.
            if (field != 0) {

                // month + 1 converts back to 1-based. For example, month 2 and day 5 give "-03-05"
                // after the year.
                String date = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
                ((EditText) getActivity().findViewById(field)).setText(date);
            }
        }
    }

    /**
     * The task is an inner class so it can call the activity's findViewById and onBackPressed.
     */
    public class LoadDetailsTask extends AsyncTask<String, Void, String> {

        public Context context;
        public final ProgressBox progressBox;

        public LoadDetailsTask(Context context){

            this.context = context;
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... strings) {

            // The offline reply uses single quotes, which org.json accepts. It therefore takes the
            // normal "not OK" path in onPostExecute.
            if (Common.isOffline(context)) {

                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            }

            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);

            // The raw response string is handed to onPostExecute on the main thread.
            return API.POST("get-withdrawal-details.php", values);
        }

        @Override
        public void onPostExecute(String result) {

            try {

                JSONObject json = new JSONObject(result);
                if (json.getString("Status").equalsIgnoreCase("OK")) {

                    LinearLayout llStudents = findViewById(R.id.llStudents);

                    LayoutInflater inflater = (LayoutInflater) WithdrawForm.this.getSystemService(LAYOUT_INFLATER_SERVICE);

                    // Looks up the framework checkbox drawable by name. getIdentifier returns 0 if
                    // it is absent.
                    int resID = Resources.getSystem().getIdentifier("btn_check_holo_light" , "drawable", "android");

                    JSONArray students = json.getJSONArray("Students");
                    for (int index = 0; index < students.length(); index++) {

                        // Each entry needs "id" and "name". If either is missing, a JSONException
                        // is thrown, which leads to the error toast and leaving the screen.
                        String studentId = students.getJSONObject(index).getString("id");
                        String student = students.getJSONObject(index).getString("name");

                        LinearLayout llStudent = (LinearLayout) inflater.inflate(R.layout.withdraw_form_student, null, false);
                        llStudents.addView(llStudent);

                        // The content description carries the student id that submit reads back.
                        llStudent.findViewById(R.id.cbStudent).setContentDescription(studentId);
                        ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setText(student);
                        ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setButtonDrawable(resID);

                        // A box is pre-checked when there is only one child, or when its id
                        // matches the id passed in the intent.
                        if ((index == 0 && students.length() == 1)
                                || WithdrawForm.this.studentId == Integer.valueOf(studentId)) {

                            ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setChecked(true);
                        }
                    }

                    JSONArray withdrawalReasons = json.getJSONArray("Reasons");

                    // Reasons are collected first so they can be ordered by their "position" value
                    // before they are added to the spinner.
                    List<ReasonItem> reasons = new ArrayList<ReasonItem>();

                    // A fresh adapter replaces the one from onCreate, again starting with the "0"
                    // placeholder.
                    ArrayAdapter<KeyValue> spinnerAdapter = new ArrayAdapter<KeyValue>(context, R.layout.spinner);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spinnerAdapter.add(new KeyValue("0", "Select Reason"));

                    for (int index = 0; index < withdrawalReasons.length(); index++) {

                        String key = withdrawalReasons.getJSONObject(index).getString("id");
                        String reason = withdrawalReasons.getJSONObject(index).getString("reason");
                        int position = withdrawalReasons.getJSONObject(index).getInt("position");

                        reasons.add(new ReasonItem(key, reason, position));
                    }

                    // Collections.sort uses compareTo, so position ascends. For example, positions
                    // 3, 1, 2 become 1, 2, 3.
                    Collections.sort(reasons);

                    for (int index = 0; index <  reasons.size(); index++) {

                        spinnerAdapter.add(new KeyValue(reasons.get(index).key, reasons.get(index).reason));
                    }

                    Spinner spinner = findViewById(R.id.spnrReason);
                    spinner.setAdapter(spinnerAdapter);

                    // Submit is enabled only after a successful load, which keeps a request from
                    // being sent without the student and reason lists.
                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
                else {

                    Toast.makeText(context, "An ERROR occurred, please try again.", Toast.LENGTH_LONG).show();
                    // A non-OK status ends the screen, because the form cannot work without the
                    // lists.
                    onBackPressed();
                }
            }
            catch (JSONException e) {

                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                onBackPressed();
            }

            // The dismiss runs after the try/catch, so the progress box closes on every path,
            // including after onBackPressed.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            progressBox.show();

            // Submit stays disabled while the details are loading.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }
    }

    public class SubmitTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public SubmitTask(Context context){

            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... strings) {

            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            values.put("Students", strings[0]);
            values.put("Date", strings[1]);
            values.put("Reason", strings[2]);
            values.put("Details", strings[3]);

            // The server receives the students string with its leading "0", plus the date, reason
            // key and trimmed details.
            return API.POST("save-withdrawal-request.php", values);
        }

        @Override
        public void onPostExecute(String result) {

            try {

                JSONObject json = new JSONObject(result);
                // On success, the form is hidden and the server's message is shown. Submit is
                // never re-enabled, so a second request cannot be sent.
                if (json.getString("Status").equalsIgnoreCase("OK")) {

                    ((TextView) findViewById(R.id.tvHeading)).setText("Withdrawal Request Submitted");
                    ((TextView) findViewById(R.id.tvMessage)).setText(json.getString("Message"));
                    findViewById(R.id.llForm).setVisibility(View.GONE);
                }
                else {

                    // A rejected request shows the server's message and re-enables Submit so the
                    // user can correct the form and retry.
                    Snackbar snackbar = Snackbar.make(contentLayout, json.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
            }
            catch (JSONException e) {

                // An unparseable reply also re-enables Submit, so the user can try again.
                findViewById(R.id.btnSubmit).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            progressBox.show();

            // Disabling Submit while the request runs prevents a double submission.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }
    }

    /**
     * Orders reasons by position. compareTo sorts ascending and is what Collections.sort uses,
     * while compare gives the reverse order.
     */
    public class ReasonItem implements Comparator<ReasonItem>, Comparable<ReasonItem> {

        public String key, reason;
        public int position;

        public ReasonItem(String key, String reason, int position) {

            this.key = key;
            this.reason = reason;
            this.position = position;
        }

        public int compare(ReasonItem first, ReasonItem second) {

            int position1 = first.position;
            int position2 = second.position;
            if (position1 > position2) {

                return -1;
            }
            else if (position1 < position2) {

                return 1;
            }
            else {

                return 0;
            }
        }

        public int compareTo(ReasonItem other) {

            int position1 = position;
            int position2 = other.position;
            if (position1 < position2) {

                return -1;
            }
            else if (position1 > position2) {

                return 1;
            }
            else {

                return 0;
            }
        }

        @Override
        public String toString() {

            // The reason text is what ArrayAdapter-style views would display for this item.
            return reason;
        }
    }
}
