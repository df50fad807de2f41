/*
 * Shows a child's header (name, registration number, class, picture and a status colour) above a
 * form for filing a complaint. onCreateView reads the "Child" argument, fills the collapsing
 * toolbar, gives the spinner a prompt entry with an empty key, and starts LoadComplaintTypesTask.
 * That task fills the spinner from the cached complaints.json file or from complaints.php. The
 * save button checks the type, the text and connectivity, then runs SaveComplaintTask, which posts
 * to save-complaint.php and appends the returned complaint to the cache. Both tasks read the
 * fields set in onCreateView (vRoot, typeAdapter, objSnackbar, objChild, cActivity), so they
 * depend on it having run first.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentComplaintNew extends Fragment
{
    /**
     * Root of the inflated layout; both tasks find the spinner and the save button through it.
     */
    public View vRoot;
    /**
     * Container passed to onCreateView, used as the anchor view for every snackbar in this class.
     */
    public ViewGroup vgContainer;

    /**
     * Replaced by a new snackbar whenever a message is shown, so a later dismiss acts only on the
     * most recent one.
     */
    public Snackbar objSnackbar;
    /**
     * Read from the "Child" argument; supplies the header values and the iStudent value posted
     * with the complaint.
     */
    public Child objChild;

    /**
     * Context used for the file cache, the progress boxes, the offline check and the success
     * toast.
     */
    public Context cActivity;

    /**
     * Spinner entries; position 0 is always the prompt with key "", which the save handler treats
     * as no type chosen.
     */
    public ArrayAdapter<KeyValue> typeAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.student_complaint_new, container, false);

        //save reference to the container
        vgContainer = container;

        //save arguments passed to this fragment
        objChild = (Child)getArguments().getSerializable("Child");

        // Created as indefinite but not shown here; LoadComplaintTypesTask dismisses it on success
        // if no other snackbar has replaced it.
        objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();


        //set collapsing tool bar title and scroll listener

        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        // The title stays blank while the bar is expanded; the offset listener puts the child's
        // name in only once the bar scrolls up.
        collapsingToolbar.setTitle(" ");

        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // Set when the name is shown, so the blank title is restored only once per return to
            // the expanded state rather than on every offset callback.
            public boolean collapsed = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if(this.totalScrollRange == -1) this.totalScrollRange = appBarLayout.getTotalScrollRange();

                // Offsets are 0 when fully expanded and grow negative as the bar collapses. An
                // offset of -5 or lower (e.g. -40) shows the name; -4 to 0 blanks it again only if
                // collapsed is true.
                if(verticalOffset <= -5)
                {
                    collapsingToolbar.setTitle(objChild.sName);

                    this.collapsed = true;
                }
                else if(this.collapsed)
                {
                    collapsingToolbar.setTitle(" ");

                    this.collapsed = false;
                }
            }
        });

        //set values in layout
        ((TextView)collapsingToolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)collapsingToolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView)collapsingToolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The signature is keyed on the picture string itself, so Glide's cache entry follows that
        // value. Any gender other than "Male" (case-insensitive) gets the female placeholder.
        GlideApp
            .with(getActivity())
            .load(objChild.sPicture)
            .signature(new ObjectKey(objChild.sPicture))
            .thumbnail(0.5f)
            .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
            .dontAnimate()
            .into((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture));

        // Each status paints the separator, the picture border and the collapsed scrim in one
        // colour. Statuses are matched ignoring case, and any unmatched status falls through to
        // the orange default branch.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        //create adapter for spinner
        typeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner);

        //set layout to use when the list of choices appear
        typeAdapter.setDropDownViewResource(R.layout.spinner_item);
        // Added before the task runs, so the prompt always sits at position 0 ahead of the loaded
        // types.
        typeAdapter.add(new KeyValue("", "Select Complaint Type"));

        //set the adapter onto the spinner view
        ((Spinner) vRoot.findViewById(R.id.spnrType)).setAdapter(typeAdapter);

        //load complaint types
        new LoadComplaintTypesTask(cActivity).execute();


        //validate input and save the complaint on click

        vRoot.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Spinner spnrType = vRoot.findViewById(R.id.spnrType);

                // The prompt entry yields an empty key here, which triggers the type warning
                // below.
                final String sType = typeAdapter.getItem(spnrType.getSelectedItemPosition()).getKey();
                final String sComplaint = ((EditText)vRoot.findViewById(R.id.etComplaint)).getText().toString();


                // The checks run in order (type, text, then connectivity). Each failure shows a
                // long snackbar and returns, so nothing is sent.
                if(sType == null || sType.equalsIgnoreCase(""))
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText("Please select the Complaint Type");

                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.show();

                    return;
                }

                // Only an exactly empty string is rejected; there is no trimming, so text made
                // only of spaces passes.
                if(sComplaint == null || sComplaint.equalsIgnoreCase(""))
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText("Please enter the Complaint Details");

                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.show();

                    // Moves focus to the complaint field so the user can type straight away.
                    vRoot.findViewById(R.id.etComplaint).requestFocus();

                    return;
                }


                //hide key board
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);



                // When Common.isOffline reports true, the red snackbar replaces the request and
                // SaveComplaintTask is not started.
                if(Common.isOffline(cActivity))
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText("Please connect to Internet first");

                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    return;
                }



                //save complaint
                new SaveComplaintTask(cActivity).execute(sType, sComplaint);
            }
        });


        return vRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the types as JSON array text, tried first from the cache and then from the network,
     * or "" when both fail.
     */
    public class LoadComplaintTypesTask extends AsyncTask<Void, Void, String>
    {
        public final ProgressBox progressBox;

        public LoadComplaintTypesTask(Context context)
        {
            // The progress box is built in the constructor, which runs on the calling UI thread
            // before execute.
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            progressBox.show();
        }

        @Override
        public String doInBackground(Void... voids)
        {
            // When the cached file parses and has a non-empty "Types" array, that array is
            // returned without any network call. Any parse error is swallowed, and the code falls
            // through to the request.
            String sComplaints = Common.readFile(cActivity, "complaints.json");
            if(sComplaints != null && !sComplaints.equalsIgnoreCase(""))
            {
                try
                {
                    JSONArray arrTypes = new JSONObject(sComplaints).getJSONArray("Types");

                    if(arrTypes != null && arrTypes.length() > 0) return arrTypes.toString();
                }
                catch (Exception e) { }
            }


            // Network path: the account id is posted to complaints.php.
            ContentValues postData = new ContentValues();
            postData.put("AccountId", App.sAccountId);

            String sResponse = API.POST("complaints.php", postData);
            try
            {
                JSONObject objJson = new JSONObject(sResponse);

                // The whole response is cached only when Status is OK, so the next opening of this
                // screen can use the cache path.
                if(objJson.getString("Status").equalsIgnoreCase("OK"))
                {
                    Common.writeFile(cActivity, "complaints.json", sResponse);

                    JSONArray arrTypes = objJson.getJSONArray("Types");

                    if(arrTypes != null && arrTypes.length() > 0) return arrTypes.toString();
                }
            }
            catch (Exception e) { }


            // With "" the onPostExecute parse new JSONArray("") throws JSONException, so a total
            // failure ends in the error snackbar.
            return "";
        }

        @Override
        public void onPostExecute(String sData)
        {
            try
            {
                JSONArray arrTypes = new JSONArray(sData);
                // Each object supplies "Id" as the key and "Type" as the label. If an entry lacks
                // either, the exception stops the loop, and entries added before it remain in the
                // spinner.
                for(int iCounter = 0; iCounter < arrTypes.length(); iCounter++)
                {
                    String sKey = arrTypes.getJSONObject(iCounter).getString("Id");
                    String sValue = arrTypes.getJSONObject(iCounter).getString("Type");

                    typeAdapter.add(new KeyValue(sKey, sValue));
                }

                //if we have only one type, choose it for the user
                if(typeAdapter.getCount() == 2) ((Spinner) vRoot.findViewById(R.id.spnrType)).setSelection(1);

                // Reached only when every entry parsed. It dismisses whatever snackbar objSnackbar
                // holds at this point.
                objSnackbar.dismiss();
            }
            catch (Exception e)
            {
                // This snackbar keeps the default text colour, unlike the other error snackbars,
                // which set white text.
                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }


            // Runs on both the success and the error path, so the progress box never stays open
            // after the task.
            progressBox.dismiss();
        }
    }

    /**
     * Takes the type key as params[0] and the complaint text as params[1], in the order the save
     * handler passes them.
     */
    public class SaveComplaintTask extends AsyncTask<String, Void, String>
    {
        public final ProgressBox progressBox;

        public SaveComplaintTask(Context context)
        {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            progressBox.show();

            // Disabling the button blocks a second submission while this one runs. It is
            // re-enabled only on failure, because success leaves the screen.
            vRoot.findViewById(R.id.btnSave).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params)
        {
            ContentValues postData = new ContentValues();
            postData.put("AccountId", App.sAccountId);
            // The numeric student id is sent as a string, as ContentValues is filled with strings
            // here.
            postData.put("Student", String.valueOf(objChild.iStudent));

            postData.put("Type", params[0]);
            postData.put("Complaint", params[1]);

            String sResponse = API.POST("save-complaint.php", postData);
            try
            {
                JSONObject objJson = new JSONObject(sResponse);

                // Only on OK is the "Complaint" object returned by the server appended to the
                // cached "Complaints" array.
                if(objJson.getString("Status").equalsIgnoreCase("OK"))
                {
                    //load json from cache
                    String sComplaints = Common.readFile(cActivity, "complaints.json");

                    //start with empty defaults when there is no cache
                    JSONObject objComplaints = new JSONObject();
                    JSONArray arrComplaints = new JSONArray();


                    // If the cache exists but has no "Complaints" array, getJSONArray throws, the
                    // catch below swallows it and the file is left unchanged. With no cache, the
                    // new file holds only "Complaints". The next load then finds no "Types", so it
                    // falls through to the network request.
                    if(sComplaints != null && !sComplaints.equalsIgnoreCase(""))
                    {
                        objComplaints = new JSONObject(sComplaints);
                        arrComplaints = objComplaints.getJSONArray("Complaints");
                    }

                    //add complaint object to main complaints array
                    arrComplaints.put(objJson.getJSONObject("Complaint"));

                    //add complaints array to complaints object
                    objComplaints.put("Complaints", arrComplaints);

                    //save the cache on disk
                    Common.writeFile(cActivity, "complaints.json", objComplaints.toString());
                }
            }
            catch (JSONException e) { }


            // The raw response is returned whether or not the cache update succeeded;
            // onPostExecute parses it again to decide the outcome.
            return sResponse;
        }

        @Override
        public void onPostExecute(String sResponse)
        {
            try
            {
                JSONObject objJson = new JSONObject(sResponse);

                // On OK, a toast confirms the submission and the back press leaves this fragment.
                if(objJson.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast.makeText(cActivity, "Your Complaint has been Submitted successfully", Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
                else
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    // The server's "Message" is shown. If that key is missing, getString throws
                    // and the catch below shows the generic error instead.
                    objSnackbar.setText(objJson.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    vRoot.findViewById(R.id.btnSave).setEnabled(true);
                }
            }
            catch (JSONException e)
            {
                // A response that isn't valid JSON with a "Status" lands here. The button is
                // re-enabled so the user can retry.
                vRoot.findViewById(R.id.btnSave).setEnabled(true);

                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }


            // Dismissed after either outcome so the progress box closes whether the save worked or
            // failed.
            progressBox.dismiss();
        }
    }
}
