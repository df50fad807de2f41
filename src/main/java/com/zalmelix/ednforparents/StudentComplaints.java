/*
 * These overrides of StudentSection's hooks change four things. file names one complaints.json
 * shared by all of the account's children. save writes the whole answer object and cached reads
 * the array back out of it. keep drops other children's records. onCreateView also reveals a New
 * button that opens StudentComplaintNew for the same child.
 */
package com.zalmelix.ednforparents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The child's own complaints from complaints.json, refreshed from complaints.php, which answers
 * for all the account's children. The file keeps the whole answer (Types too), as
 * StudentComplaintNew reads and updates it. The button opens StudentComplaintNew.
 */
public class StudentComplaints extends StudentSection
{
    public StudentComplaints() { sEndpoint = "complaints.php"; sKey = "Complaints"; }

    @Override
    public String file() { return "complaints.json"; }

    /**
     * The file holds the whole answer object, so the array is taken out by sKey. The base version
     * parses the text as a bare array.
     */
    @Override
    public JSONArray cached(String sText) throws JSONException { return new JSONObject(sText).getJSONArray(sKey); }

    /**
     * This writes the entire answer, unlike StudentSection.save, which stores only the sKey array.
     */
    @Override
    public void save(JSONObject jResponse) { Common.writeFile(cActivity, file(), jResponse.toString()); }

    @Override
    public boolean keep(JSONObject jRecord) throws JSONException
    {
        // Student is read as a string and compared as text with the child's number. For example,
        // child 42 matches "42" but not "042".
        return jRecord.getString("Student").equals(String.valueOf(objChild.iStudent));
    }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Type"), jRecord.getString("Complaint"), jRecord.getString("Date") + "   " + jRecord.getString("Status") };
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance )
    {
        // The base method builds vRoot, shows the cache and starts loading; that same vRoot is
        // returned below.
        super.onCreateView(layoutInflater, viewGroup, savedInstance);

        vRoot.findViewById(R.id.btnNew).setVisibility(View.VISIBLE);
        vRoot.findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // This checks the drawer item at index 4, the fifth item in the menu.
                nvDrawer.getMenu().getItem(4).setChecked(true);

                Fragment objFragment = new StudentComplaintNew();

                Bundle bundle = new Bundle();
                // The same Serializable child goes along under the "Child" key.
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                // Adding to the back stack makes Back return to this list.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"ComplaintNew")
                        .addToBackStack(null)
                        .commit();
            }
        });

        return vRoot;
    }
}
