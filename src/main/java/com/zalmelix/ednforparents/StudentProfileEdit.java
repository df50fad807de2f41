package com.zalmelix.ednforparents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a parent to request a revision of the child's contact details. It needs the "Child"
 * argument; with a "Type" argument (F or M, see StudentParentsEdit) it revises that parent's contact
 * and work details instead. On OK the target fragment gets request 6666 with RevisionRequest "Y"
 * (and the Type), and the screen goes back.
 */
public class StudentProfileEdit extends Fragment
{
    // Each field is prefilled from, and posted under, the key of the same position. A parent has
    // all ten, the child's own profile the first six.
    public static final String[] FIELDS = {"Phone", "Mobile", "Email", "StreetAddress", "TownCity", "PostalCode", "Occupation", "Company", "Department", "Designation"};
    public static final int[] VIEWS = {R.id.etPhone, R.id.etMobile, R.id.etEmail, R.id.etStreetAddress, R.id.etTownCity, R.id.etPostalCode, R.id.etOccupation, R.id.etCompany, R.id.etDepartment, R.id.etDesignation};

    public View vRoot;
    public ViewGroup vgContainer;
    public Snackbar objSnackbar;
    public Child objChild;
    public Context cActivity;
    public String sType;
    public int iFields = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.student_profile_edit, container, false);
        vgContainer = container;
        cActivity = getContext();

        objChild = (Child) getArguments().getSerializable("Child");
        // null for the child's own profile
        sType = getArguments().getString("Type");

        String sInfo = objChild.sPersonalInfo;
        String sHeading = "Revise Profile";

        if (sType != null)
        {
            iFields = FIELDS.length;
            sInfo = sType.equalsIgnoreCase("M") ? objChild.sMotherInfo : objChild.sFatherInfo;
            sHeading = sType.equalsIgnoreCase("M") ? "Revise Mother's Details" : "Revise Father's Details";
            vRoot.findViewById(R.id.llWork).setVisibility(View.VISIBLE);
        }

        ((TextView) vRoot.findViewById(R.id.tvHeading)).setText(sHeading + " - " + objChild.sName);

        // A missing key leaves that field and the ones after it empty.
        try
        {
            JSONObject jDetail = new JSONObject(sInfo);

            for (int i = 0; i < iFields; i++)
                ((EditText) vRoot.findViewById(VIEWS[i])).setText(jDetail.getString(FIELDS[i]));
        }
        catch (Exception ex) {   }

        vRoot.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ContentValues postData = new ContentValues();
                postData.put("AccountId", App.sAccountId);
                postData.put("Student", String.valueOf(objChild.iStudent));

                if (sType != null)
                    postData.put("Type", sType);

                for (int i = 0; i < iFields; i++)
                    postData.put(FIELDS[i], ((EditText) vRoot.findViewById(VIEWS[i])).getText().toString());

                new SaveRevisionTask(cActivity).execute(postData);
            }
        });

        return vRoot;
    }

    /**
     * Posts the revision; the portal keeps it and marks the child's (or parent's) details as
     * pending.
     */
    public class SaveRevisionTask extends AsyncTask<ContentValues, Void, String>
    {
        public final ProgressBox progressBox;

        public SaveRevisionTask(Context context)
        {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            progressBox.show();

            vRoot.findViewById(R.id.btnSave).setEnabled(false);
        }

        @Override
        public String doInBackground(ContentValues... params)
        {
            return API.POST(sType == null ? "save-profile-revision.php" : "save-parents-revision.php", params[0]);
        }

        @Override
        public void onPostExecute(String sResponse)
        {
            progressBox.dismiss();

            String sMessage = "An ERROR occurred, please re-try";

            try
            {
                JSONObject objJson = new JSONObject(sResponse);

                if (objJson.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast.makeText(cActivity, "Your Revision Request has been Submitted successfully", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    intent.putExtra("RevisionRequest", "Y");
                    intent.putExtra("Type", sType);

                    // Request code 6666 (App.PROFILE_REVISION_REQUEST), set by the screen that
                    // opened this one.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    getActivity().onBackPressed();

                    return;
                }

                sMessage = objJson.getString("Message");
            }
            catch (JSONException e) { }

            objSnackbar = Snackbar.make(vgContainer, sMessage, Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();

            vRoot.findViewById(R.id.btnSave).setEnabled(true);
        }
    }
}
