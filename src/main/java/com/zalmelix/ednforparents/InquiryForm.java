/*
 * Shows a school inquiry form, fills its school and class choices and saved parent details from
 * the server, then checks the entries and posts them back. onCreate sets up placeholder spinners
 * and starts LoadInquiryTask, which replaces the spinner adapters, enables the submit button and
 * prefills fields. submit validates the fields one at a time and stops at the first failure. Only
 * when every check passes does it start SubmitInquiryTask, which sends the values and swaps the
 * form for the server's reply message. Both tasks post to the server in the background and update
 * the activity's views when the reply arrives.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryForm extends AppCompatActivity
{
    /**
     * Anchor view for the Snackbars SubmitInquiryTask shows after a submit attempt; it is set in
     * onCreate before either task runs.
     */
    public LinearLayout contentsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inquiry_form);

        // Tags crash reports from this screen with the signed-in account id, username and type
        // taken from App's static fields.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username",App.sUsername);
        crashlytics.setCustomKey("Type",App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the Up arrow; a tap on it reaches onOptionsItemSelected as android.R.id.home and
        // closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only warns here; loading still starts below, and LoadInquiryTask makes its own offline
        // check and closes the screen in that case.
        if (Common.isOffline(this))
        {
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
        }

        // Keeps the keyboard closed when the screen opens, so it does not cover the form before
        // the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The placeholder sits at index 0 and is selected by default; submit compares the selected
        // text with it to detect that no gender was chosen.
        String[] genders = {"Select Gender", "Male", "Female"};
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, R.layout.spinner_inquiry, genders);
        genderAdapter.setDropDownViewResource(R.layout.spinner_item_inquiry);

        Spinner genderSpinner = findViewById(R.id.spnrGender);
        genderSpinner.setAdapter(genderAdapter);

        ArrayAdapter<KeyValue> schoolAdapter = new ArrayAdapter<>(this, R.layout.spinner_inquiry);
        schoolAdapter.setDropDownViewResource(R.layout.spinner_item_inquiry);

        // Placeholder with key "0", shown only until LoadInquiryTask swaps in a new adapter whose
        // placeholder has an empty key.
        schoolAdapter.add(new KeyValue("0", "Select School"));

        Spinner schoolSpinner = findViewById(R.id.spnrSchool);
        schoolSpinner.setAdapter(schoolAdapter);

        ArrayAdapter<KeyValue> classAdapter = new ArrayAdapter<>(this, R.layout.spinner_inquiry);
        classAdapter.setDropDownViewResource(R.layout.spinner_item_inquiry);

        classAdapter.add(new KeyValue("0", "Select Class"));

        Spinner classSpinner = findViewById(R.id.spnrClass);
        classSpinner.setAdapter(classAdapter);

        this.contentsLayout = findViewById(R.id.llContents);

        // Submit stays disabled from this task's onPreExecute until a successful reply enables it
        // again.
        new LoadInquiryTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's Up button simply finishes this activity.
            case android.R.id.home: // Respond to the action bar's Up/Home button
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form in screen order: child, gender, father, address, mobile, CNIC, school,
     * class. Each failure shows an error, moves focus to the field and returns, so only the first
     * problem is reported. The view argument supplies the window token used to hide the keyboard.
     */
    public void submit(View view)
    {
        TextInputLayout tilStudent = findViewById(R.id.tilStudent);
        EditText etStudent = findViewById(R.id.etStudent);
        Spinner spnrGender = findViewById(R.id.spnrGender);
        TextInputLayout tilFather = findViewById(R.id.tilFather);
        EditText etFather = findViewById(R.id.etFather);
        TextInputLayout tilAddress = findViewById(R.id.tilAddress);
        EditText etAddress = findViewById(R.id.etAddress);
        TextInputLayout tilPhone = findViewById(R.id.tilPhoneNo);
        EditText etPhone = findViewById(R.id.etPhoneNo);
        TextInputLayout tilMobile = findViewById(R.id.tilMobileNo);
        EditText etMobile = findViewById(R.id.etMobileNo);
        TextInputLayout tilCnic = findViewById(R.id.tilCnicNo);
        EditText etCnic = findViewById(R.id.etCnicNo);
        Spinner spnrSchool = findViewById(R.id.spnrSchool);
        Spinner spnrClass = findViewById(R.id.spnrClass);
        TextInputLayout tilComments = findViewById(R.id.tilComments);
        EditText etComments = findViewById(R.id.etComments);

        // Text fields are trimmed, so leading and trailing spaces count neither toward length
        // checks nor in the values sent.
        String student = etStudent.getText().toString().trim();
        String gender = spnrGender.getSelectedItem().toString();
        String father = etFather.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String cnic = etCnic.getText().toString().trim();
        // Spinner items are KeyValue objects, and the key (the id) is what gets submitted, not the
        // shown name.
        String school = ((KeyValue) spnrSchool.getSelectedItem()).getKey();
        String classId = ((KeyValue) spnrClass.getSelectedItem()).getKey();
        String comments = etComments.getText().toString().trim();

        // A trimmed name needs at least 5 characters: "Ali" (3) fails, while "Ali Raza" (8)
        // passes.
        if (student.equalsIgnoreCase("") || student.length() < 5)
        {
            tilStudent.setErrorEnabled(true);
            tilStudent.setError("Please enter the valid Child Name");

            etStudent.requestFocus();

            return;
        }
        else
        {
            // Clears any error left from an earlier failed attempt once this field passes.
            tilStudent.setErrorEnabled(false);
            tilStudent.setError("");
        }

        // Gender is checked by its shown text, since the gender adapter holds plain strings
        // without keys.
        if (gender.equalsIgnoreCase("Select Gender"))
        {
            ScrollView scrollView = findViewById(R.id.svContents);
            Snackbar snackbar = Snackbar.make(scrollView, "Please select the Gender", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            spnrGender.requestFocus();

            return;
        }

        if (father.equalsIgnoreCase("") || father.length() < 5)
        {
            tilFather.setErrorEnabled(true);
            tilFather.setError("Please enter the valid Father Name");

            etFather.requestFocus();

            return;
        }
        else
        {
            tilFather.setErrorEnabled(false);
            tilFather.setError("");
        }

        if (address.equalsIgnoreCase("") || address.length() < 5)
        {
            tilAddress.setErrorEnabled(true);
            tilAddress.setError("Please enter the valid Home Address");

            etAddress.requestFocus();

            return;
        }
        else
        {
            tilAddress.setErrorEnabled(false);
            tilAddress.setError("");
        }

        // Mobile must be at least 11 characters; the phone and comments fields are not checked and
        // may be empty.
        if (mobile.length() < 11)
        {
            tilMobile.setErrorEnabled(true);
            tilMobile.setError("Please enter the valid Mobile No");

            etMobile.requestFocus();

            return;
        }
        else
        {
            tilMobile.setErrorEnabled(false);
            tilMobile.setError("");
        }

        // CNIC needs 13 or more characters; prefilled values already have their hyphens removed by
        // LoadInquiryTask.
        if (cnic.length() < 13)
        {
            tilCnic.setErrorEnabled(true);
            tilCnic.setError("Please enter your valid CNIC Number");

            etCnic.requestFocus();

            return;
        }
        else
        {
            tilCnic.setErrorEnabled(false);
            tilCnic.setError("");
        }

        // After loading, the "Select School" placeholder has an empty key, so an empty key means
        // no school was picked.
        if (school.equalsIgnoreCase(""))
        {
            ScrollView scrollView = findViewById(R.id.svContents);
            Snackbar snackbar = Snackbar.make(scrollView, "Please select the School", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            spnrSchool.requestFocus();

            return;
        }

        if (classId.equalsIgnoreCase(""))
        {
            ScrollView scrollView = findViewById(R.id.svContents);
            Snackbar snackbar = Snackbar.make(scrollView, "Please select the Class", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            spnrClass.requestFocus();

            return;
        }

        // Hides the keyboard before any network step, so it does not cover the Snackbar or the
        // result.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Connectivity is checked again at submit time, because it may have changed since the
        // screen opened.
        if (Common.isOffline(this))
        {
            ScrollView scrollView = findViewById(R.id.svContents);
            Snackbar snackbar = Snackbar.make(scrollView, "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // The argument order is fixed: SubmitInquiryTask reads items[0] to items[9] by position,
        // so the order here and the order there must change together.
        new SubmitInquiryTask(this).execute(student, gender, father, address, phone, mobile, cnic, school, classId, comments);
    }

    /**
     * Holds one school from the server reply. Its position value sets the order in which schools
     * appear in the spinner.
     */
    public class SchoolItem implements Comparator<SchoolItem>, Comparable<SchoolItem>
    {
        public String id;
        public String name;
        public int position;

        public SchoolItem(String id, String name, int position)
        {
            this.id = id;
            this.name = name;
            this.position = position;
        }

        /**
         * Natural order runs by ascending position; Collections.sort in LoadInquiryTask uses this
         * method.
         */
        @Override
        public int compareTo(SchoolItem other)
        {
            if (this.position > other.position)
                return 1;
            else if (this.position < other.position)
                return -1;
            else
                return 0;
        }

        /**
         * Orders by descending position, the reverse of compareTo; it takes effect only where an
         * item is passed in as a Comparator.
         */
        @Override
        public int compare(SchoolItem one, SchoolItem two)
        {
            if (one.position > two.position)
                return -1;
            else if (one.position < two.position)
                return 1;
            else
                return 0;
        }

        /**
         * Returns the name, so the name is what appears when an item is shown as text.
         */
        @Override
        public String toString()
        {
            return this.name;
        }
    }

    /**
     * Same shape and ordering as SchoolItem, for one class from the server reply.
     */
    public class ClassItem implements Comparator<ClassItem>, Comparable<ClassItem>
    {
        public String id;
        public String name;
        public int position;

        public ClassItem(String id, String name, int position)
        {
            this.id = id;
            this.name = name;
            this.position = position;
        }

        @Override
        public int compareTo(ClassItem other)
        {
            if (this.position > other.position)
                return 1;
            else if (this.position < other.position)
                return -1;
            else
                return 0;
        }

        @Override
        public int compare(ClassItem one, ClassItem two)
        {
            if (one.position > two.position)
                return -1;
            else if (one.position < two.position)
                return 1;
            else
                return 0;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    /**
     * Fetches the inquiry intro text, the school and class lists and any saved details for the
     * account, then fills the form. If the reply is not OK or cannot be parsed, it shows a message
     * and leaves the screen.
     */
    public class LoadInquiryTask extends AsyncTask<String, Void, String>
    {
        public Context context;
        /**
         * The progress dialog is shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        public final ProgressBox progressBox;

        public LoadInquiryTask(Context context)
        {
            this.context = context;
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            this.progressBox.show();

            // Blocks submission while the spinners still hold only their placeholders.
            Button buttonSubmit = findViewById(R.id.btnSubmit);
            buttonSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... items)
        {
            // Returns a reply shaped like the server's error reply. onPostExecute parses it like
            // any other reply and takes the non-OK branch, so the user sees this message.
            if (Common.isOffline(context))
                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";

            ContentValues contentValues = new ContentValues();
            // The account id is the only parameter; the server picks the lists and details from
            // it.
            contentValues.put("AccountId", App.sAccountId);

            return API.POST("get-inquiry-details.php", contentValues);
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // A reply that is not valid JSON, or lacks Status, InquiryText, Schools or
                // Classes, throws JSONException and lands in the catch below.
                JSONObject jsonObject = new JSONObject(result);

                String status = jsonObject.getString("Status");

                if (status.equalsIgnoreCase("OK"))
                {
                    TextView textView = findViewById(R.id.tvMessage);
                    textView.setText(jsonObject.getString("InquiryText"));

                    JSONArray jsonArraySchools = jsonObject.getJSONArray("Schools");
                    ArrayList<SchoolItem> schoolItems = new ArrayList<>();

                    ArrayAdapter<KeyValue> schoolAdapter = new ArrayAdapter<>(context, R.layout.spinner_inquiry);
                    schoolAdapter.setDropDownViewResource(R.layout.spinner_item_inquiry);

                    // Added before the sorted schools so the placeholder always stays at index 0
                    // and is the default selection.
                    schoolAdapter.add(new KeyValue("", "Select School"));

                    for (int i = 0; i < jsonArraySchools.length(); i++)
                    {
                        String id = jsonArraySchools.getJSONObject(i).getString("id");
                        String name = jsonArraySchools.getJSONObject(i).getString("name");
                        // getInt throws if position is missing or not numeric, which sends the
                        // whole load into the error path.
                        int position = jsonArraySchools.getJSONObject(i).getInt("position");

                        schoolItems.add(new SchoolItem(id, name, position));
                    }

                    // Sorts by ascending position: schools with positions 3, 1, 2 are added to the
                    // adapter in the order 1, 2, 3.
                    Collections.sort(schoolItems);

                    for (int i = 0; i < schoolItems.size(); i++)
                    {
                        schoolAdapter.add(new KeyValue(schoolItems.get(i).id, schoolItems.get(i).name));
                    }

                    JSONArray jsonArrayClasses = jsonObject.getJSONArray("Classes");
                    ArrayList<ClassItem> classItems = new ArrayList<>();

                    ArrayAdapter<KeyValue> classAdapter = new ArrayAdapter<>(context, R.layout.spinner_inquiry);
                    classAdapter.setDropDownViewResource(R.layout.spinner_item_inquiry);

                    classAdapter.add(new KeyValue("", "Select Class"));

                    for (int i = 0; i < jsonArrayClasses.length(); i++)
                    {
                        String id = jsonArrayClasses.getJSONObject(i).getString("id");
                        String name = jsonArrayClasses.getJSONObject(i).getString("name");
                        int position = jsonArrayClasses.getJSONObject(i).getInt("position");

                        classItems.add(new ClassItem(id, name, position));
                    }

                    Collections.sort(classItems);

                    for (int i = 0; i < classItems.size(); i++)
                    {
                        classAdapter.add(new KeyValue(classItems.get(i).id,classItems.get(i).name));
                    }

                    // Replaces the placeholder adapters set up in onCreate, which also resets both
                    // selections to index 0.
                    Spinner schoolSpinner = findViewById(R.id.spnrSchool);
                    schoolSpinner.setAdapter(schoolAdapter);

                    Spinner classSpinner = findViewById(R.id.spnrClass);
                    classSpinner.setAdapter(classAdapter);

                    // Reached only after both lists are parsed and set, so submit always sees real
                    // school and class adapters.
                    Button buttonSubmit = findViewById(R.id.btnSubmit);
                    buttonSubmit.setEnabled(true);

                    // Details is optional; each field inside it is filled only when its key is
                    // present, leaving the user's input otherwise.
                    if (jsonObject.has("Details"))
                    {
                        JSONObject details = jsonObject.getJSONObject("Details");

                        if (details.has("Father"))
                        {
                            TextView etFather = findViewById(R.id.etFather);
                            etFather.setText(details.getString("Father"));
                        }

                        if (details.has("Address"))
                        {
                            TextView etAddress = findViewById(R.id.etAddress);
                            etAddress.setText(details.getString("Address"));
                        }

                        if (details.has("Phone"))
                        {
                            TextView etPhone = findViewById(R.id.etPhoneNo);
                            // Hyphens are removed, so "1234-5678901" becomes "12345678901", 11
                            // characters, which passes submit's mobile length check.
                            etPhone.setText(details.getString("Phone").replace("-", ""));
                        }

                        if (details.has("Mobile"))
                        {
                            TextView etMobile = findViewById(R.id.etMobileNo);
                            etMobile.setText(details.getString("Mobile").replace("-", ""));
                        }

                        if (details.has("CnicNo"))
                        {
                            TextView etCnic = findViewById(R.id.etCnicNo);
                            etCnic.setText(details.getString("CnicNo").replace("-", ""));
                        }

                        // Selects the saved school by a case-insensitive match on the id, starting
                        // the scan at the placeholder at index 0. If no id matches, the
                        // placeholder stays selected.
                        if (details.has("School"))
                        {
                            for (int i = 0; i < schoolAdapter.getCount(); i++)
                            {
                                if (schoolAdapter.getItem(i).key.equalsIgnoreCase(details.getString("School")))
                                {
                                    Spinner spinner = findViewById(R.id.spnrSchool);
                                    spinner.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Shows the server's message, or the offline message from doInBackground, then
                    // leaves the screen.
                    Toast.makeText(context, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

                    // Closes this screen, since the form cannot work without the lists.
                    onBackPressed();
                }
            }
            catch (JSONException exception)
            {
                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();

                onBackPressed();
            }

            // Runs after either outcome, because the try and catch both fall through to this line.
            this.progressBox.dismiss();
        }
    }

    /**
     * Sends the validated form values. On success the form is hidden and the server's message is
     * shown; on failure an error is shown and the button is enabled again for a retry.
     */
    public class SubmitInquiryTask extends AsyncTask<String, Void, String>
    {
        public final ProgressBox progressBox;

        public SubmitInquiryTask(Context context)
        {
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            this.progressBox.show();

            // Disabling the button stops a second tap from sending a duplicate inquiry while this
            // one is in flight.
            Button btnSubmit = findViewById(R.id.btnSubmit);
            btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... items)
        {
            // Each index matches the argument order in submit: 0 student, 1 gender, 2 father, 3
            // address, 4 phone, 5 mobile, 6 CNIC, 7 school id, 8 class id, 9 comments.
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Student", items[0]);
            contentValues.put("Gender", items[1]);
            contentValues.put("Father", items[2]);
            contentValues.put("Address", items[3]);
            contentValues.put("PhoneNo", items[4]);
            contentValues.put("MobileNo", items[5]);
            contentValues.put("CnicNo", items[6]);
            contentValues.put("School", items[7]);
            contentValues.put("Class", items[8]);
            contentValues.put("Comments", items[9]);
            // The account id and token id come from App's static state, not from the form.
            contentValues.put("TokenId", App.sTokenId);

            return API.POST("save-inquiry-form.php", contentValues);
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);

                String status = jsonObject.getString("Status");

                // On success the submit button stays disabled and the form is hidden, so the same
                // inquiry cannot be sent twice.
                if (status.equalsIgnoreCase("OK"))
                {
                    TextView textView = findViewById(R.id.tvHeading);
                    textView.setText("Inquiry Submitted");

                    TextView tvMessage = findViewById(R.id.tvMessage);
                    tvMessage.setText(jsonObject.getString("Message"));

                    LinearLayout llForm = findViewById(R.id.llForm);
                    llForm.setVisibility(View.GONE);
                }
                else
                {
                    // Shows the server's own error text, enables the button again for a retry and
                    // moves focus back to the first field.
                    Snackbar snackbar = Snackbar.make(contentsLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    Button btnSubmit = findViewById(R.id.btnSubmit);
                    btnSubmit.setEnabled(true);

                    EditText etStudent = findViewById(R.id.etStudent);
                    etStudent.requestFocus();
                }
            }
            catch (JSONException e)
            {
                // An unreadable reply also enables the button again, so the user can retry without
                // reopening the screen.
                Button btnSubmit = findViewById(R.id.btnSubmit);
                btnSubmit.setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentsLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            this.progressBox.dismiss();
        }
    }
}
