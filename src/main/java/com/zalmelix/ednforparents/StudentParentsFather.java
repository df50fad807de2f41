/*
 * Shows a child's father details and offers an edit entry point. onCreateView takes the Child
 * passed under "Child" and parses objChild.sFatherInfo as JSON into the page's text views. It then
 * shows or hides the edit row from the RevisionRequest flag and the child's status. The edit
 * button opens StudentParentsEdit with type "F". onCreate only calls the superclass.
 */
package com.zalmelix.ednforparents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

public class StudentParentsFather extends Fragment {

    /**
     * Set from the fragment arguments in onCreateView. Its sFatherInfo and sStatus decide what the
     * page shows, and the same object is handed on to the edit screen.
     */
    public Child objChild;
    public View vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_parents_father, container, false);

        // The arguments must hold a Child serialized under "Child"; the cast assumes that type.
        objChild = (Child)getArguments().getSerializable("Child");

        // Defaults to "N", so if sFatherInfo cannot be parsed the edit row is still shown unless
        // the status check hides it.
        String sRevisionRequest = "N";
        try {
            JSONObject jDetail = new JSONObject(objChild.sFatherInfo);
            // Read with optString before any getString call. A pending revision is therefore still
            // seen even when a later missing key throws and the catch skips the remaining fields.
            sRevisionRequest = jDetail.optString("RevisionRequest", "N");
            ((TextView)vRoot.findViewById(R.id.tvName)).setText(jDetail.getString("Name"));
            ((TextView)vRoot.findViewById(R.id.tvCnic)).setText(jDetail.getString("CnicNo"));
            ((TextView)vRoot.findViewById(R.id.tvMaritalStatus)).setText(jDetail.getString("MaritalStatus"));
            ((TextView)vRoot.findViewById(R.id.tvPhone)).setText(jDetail.getString("Phone"));
            ((TextView)vRoot.findViewById(R.id.tvMobile)).setText(jDetail.getString("Mobile"));
            ((TextView)vRoot.findViewById(R.id.tvEmail)).setText(jDetail.getString("Email"));
            ((TextView)vRoot.findViewById(R.id.tvAddress)).setText(jDetail.getString("StreetAddress") + "\n" + jDetail.getString("TownCity") + " " + jDetail.getString("PostalCode"));
            ((TextView)vRoot.findViewById(R.id.tvQualification)).setText(jDetail.getString("Qualification"));
            ((TextView)vRoot.findViewById(R.id.tvOccupation)).setText(jDetail.getString("Occupation"));
            ((TextView)vRoot.findViewById(R.id.tvCompany)).setText(jDetail.getString("Company"));
            ((TextView)vRoot.findViewById(R.id.tvDepartment)).setText(jDetail.getString("Department"));
            ((TextView)vRoot.findViewById(R.id.tvDesignation)).setText(jDetail.getString("Designation"));
        } catch (Exception ex) {   }

        // Matching ignores case. Example: RevisionRequest "y" hides the row. Status "Active" with
        // RevisionRequest "N" shows it.
        if (sRevisionRequest.equalsIgnoreCase("Y") || objChild.sStatus.equalsIgnoreCase("Withdrawan") || objChild.sStatus.equalsIgnoreCase("Graduated"))
            vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
        else
            vRoot.findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);

        vRoot.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                nvDrawer.getMenu().getItem(2).setChecked(true);

                Fragment frFragment = new StudentParentsEdit();
                Bundle bArgs = new Bundle();
                bArgs.putSerializable("Child", objChild);
                // "F" tells the shared StudentParentsEdit screen which parent it edits; the mother
                // page passes "M" instead.
                bArgs.putString("Type", "F");
                frFragment.setArguments(bArgs);

                // The edit result goes to the hosting parent fragment under PROFILE_REVISION_REQUEST,
                // not to this page.
                frFragment.setTargetFragment(getParentFragment(), App.PROFILE_REVISION_REQUEST);

                // Replaces the flScreen container through the activity's fragment manager and
                // records the change on the back stack, so Back reverses it.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, frFragment, "ParentsEdit").addToBackStack(null).commit();
            }
        });

        return vRoot;
    }

}
