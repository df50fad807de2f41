/*
 * Shows a child's mother details and the same edit entry point as the father page. The differences
 * are the JSON source (objChild.sMotherInfo), the layout and the "M" edit type. onCreateView reads
 * the Child from the "Child" argument and fills the text views from that JSON. It then decides the
 * edit row's visibility from the RevisionRequest flag and the child's status, and wires the edit
 * button to StudentParentsEdit. onCreate only defers to the superclass.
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

public class StudentParentsMother extends Fragment {

    /**
     * Taken from the "Child" argument. sMotherInfo feeds the fields, sStatus gates editing, and
     * the object is passed unchanged to the edit screen.
     */
    public Child objChild;
    public View vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_parents_mother, container, false);

        // The arguments must carry a serialized Child under "Child"; the cast relies on that.
        objChild = (Child)getArguments().getSerializable("Child");

        // Stays "N" when sMotherInfo is not valid JSON. In that case only a "Withdrawan" or
        // "Graduated" status hides the edit row.
        String sRevisionRequest = "N";
        // The first missing key aborts the rest. Later fields keep their layout text.
        try {
            JSONObject jDetail = new JSONObject(objChild.sMotherInfo);
            // Read before the getString calls, so a stored "Y" still hides the edit row even if a
            // later field lookup throws.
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

        // Matching ignores case. Example: status "GRADUATED" hides the row even when
        // RevisionRequest is "N".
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
                // "M" selects the mother's record in the shared StudentParentsEdit screen; the
                // father page sends "F".
                bArgs.putString("Type", "M");
                frFragment.setArguments(bArgs);

                // The result is delivered to the parent fragment with PROFILE_REVISION_REQUEST.
                frFragment.setTargetFragment(getParentFragment(), App.PROFILE_REVISION_REQUEST);

                // Swaps flScreen through the activity's fragment manager under the tag
                // "ParentsEdit" and adds to the back stack, so Back undoes the swap.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, frFragment, "ParentsEdit").addToBackStack(null).commit();
            }
        });

        return vRoot;
    }

}
