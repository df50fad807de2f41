/*
 * Shows a student's profile for the Child passed under "Child". It builds a collapsing header with
 * name, registration number, class and photo, and colours its accents by status. It also fills
 * personal and emergency details parsed from the JSON in objChild.sPersonalInfo and
 * sEmergencyInfo. onCreateView decides the edit row's visibility from the RevisionRequest flag and
 * status, and wires buttons to StudentHomework and StudentProfileEdit. The edit screen targets
 * this fragment, so its result returns through onActivityResult. There a confirmed revision
 * request marks RevisionRequest "Y" in sPersonalInfo after a short delay. objChild and vRoot are
 * shared between onCreateView, the click handlers and that result path.
 */
package com.zalmelix.ednforparents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

public class StudentProfile extends Fragment {

    /**
     * Set in onCreateView from the "Child" argument. onActivityResult later writes the revision
     * flag back into its sPersonalInfo string.
     */
    public Child objChild;
    /**
     * Kept as a field because onActivityResult and the delayed Runnable reach it after
     * onCreateView has returned. It is null until onCreateView runs.
     */
    public View vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives the result of StudentProfileEdit (PROFILE_REVISION_REQUEST). The edit option is
     * hidden on every result, including a cancel.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The row stays hidden until onCreateView runs again and recomputes visibility from
        // sPersonalInfo and sStatus.
        vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == App.PROFILE_REVISION_REQUEST) {
                // On RESULT_OK with that request the "RevisionRequest" extra must be present; a null
                // here throws.
                String sRevisionRequest = data.getStringExtra("RevisionRequest");
                // Matching ignores case. Any other value, such as "N", leaves objChild untouched
                // and only the immediate hide above applies.
                if (sRevisionRequest.equalsIgnoreCase("Y")) {
                    // The no-argument Handler posts to the current thread's looper. The Runnable
                    // therefore runs 100 ms later on the same thread that delivered the result.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);

                            try {
                                JSONObject jDetail = new JSONObject(objChild.sPersonalInfo);
                                // After this, any later read of RevisionRequest from this
                                // objChild's sPersonalInfo returns "Y". The check in onCreateView
                                // would then keep the edit row hidden. If sPersonalInfo is not
                                // valid JSON, the catch leaves it unchanged.
                                jDetail.put("RevisionRequest", "Y");
                                objChild.sPersonalInfo = jDetail.toString();
                            } catch (Exception ex) {   }
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_profile, container, false);

        // The arguments must contain a Child serialized under "Child"; every later step reads from
        // it.
        objChild = (Child)getArguments().getSerializable("Child");

        final CollapsingToolbarLayout ctlLayout = vRoot.findViewById(R.id.ctLayout);
        // Starts with a blank title so the name appears only after the header has collapsed a
        // little.
        ctlLayout.setTitle(" ");

        ((AppBarLayout)vRoot.findViewById(R.id.abLayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset is 0 when fully expanded and becomes more negative as the bar
                // collapses. At -5 or below the title becomes the child's name. isShow makes the
                // title reset to blank only on the first offset above -5 after it was shown.
                // Example: -10 shows the name, -3 then clears it, and 0 afterwards does nothing.
                if (verticalOffset <= -5) {
                    ctlLayout.setTitle(objChild.sName);
                    isShow = true;
                } else if (isShow) {
                    ctlLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

        ((TextView)ctlLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)ctlLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView)ctlLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Glide loads sPicture into the circular image. Using the same string as the signature
        // ties the cache entry to that value. The placeholder is the male image when sGender
        // equals "Male" (ignoring case), otherwise the female image.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into((CircularImageView)ctlLayout.findViewById(R.id.civPicture));

        // Read only after every personal field before it has been set. A missing personal key, or
        // invalid JSON, therefore leaves this "N", and the edit row is then shown unless the
        // status hides it.
        String sRevisionRequest = "N";
        try {
            ((TextView)vRoot.findViewById(R.id.tvRegistrationNo)).setText(objChild.sRegistrationNo);
            ((TextView)vRoot.findViewById(R.id.tvStatus)).setText(objChild.sStatus);
            ((TextView)vRoot.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");
            ((TextView)vRoot.findViewById(R.id.tvSchool)).setText(objChild.sSchool);

            // The status picks one colour for the status text, separator, picture border and
            // collapsed scrim. "Withdrawan", "Graduated" and "Active (Defaulter)" each have their
            // own, matched ignoring case. Any other status gets #222222 text and #e96800 for the
            // other three.
            if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
                ((TextView)vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#1e2830"));

                ctlLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
                CircularImageView civ = ctlLayout.findViewById(R.id.civPicture);
                civ.setBorderColor(Color.parseColor("#1e2830"));
                ctlLayout.setContentScrimColor(Color.parseColor("#1e2830"));
            } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
                ((TextView)vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#00bb00"));

                ctlLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
                CircularImageView civ = ctlLayout.findViewById(R.id.civPicture);
                civ.setBorderColor(Color.parseColor("#00bb00"));
                ctlLayout.setContentScrimColor(Color.parseColor("#00bb00"));
            } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
                ((TextView)vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#bb0000"));

                ctlLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
                CircularImageView civ = ctlLayout.findViewById(R.id.civPicture);
                civ.setBorderColor(Color.parseColor("#bb0000"));
                ctlLayout.setContentScrimColor(Color.parseColor("#bb0000"));
            } else {
                ((TextView)vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#222222"));

                ctlLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
                CircularImageView civ = ctlLayout.findViewById(R.id.civPicture);
                civ.setBorderColor(Color.parseColor("#e96800"));
                ctlLayout.setContentScrimColor(Color.parseColor("#e96800"));
            }

            // A parse failure or missing key here jumps to the catch. The rest of the personal
            // fields and all emergency fields then keep their layout text.
            JSONObject jPersonal = new JSONObject(objChild.sPersonalInfo);
            ((TextView)vRoot.findViewById(R.id.tvRegistrationDate)).setText(jPersonal.getString("RegistrationDate"));
            ((TextView)vRoot.findViewById(R.id.tvJoiningDate)).setText(jPersonal.getString("JoiningDate"));
            ((TextView)vRoot.findViewById(R.id.tvSession)).setText(jPersonal.getString("Session"));
            ((TextView)vRoot.findViewById(R.id.tvClassSection2)).setText(objChild.sClass + " (" + objChild.sSection + ")");
            ((TextView)vRoot.findViewById(R.id.tvIncharge)).setText(jPersonal.getString("ClassIncharge"));
            ((TextView)vRoot.findViewById(R.id.tvPhone)).setText(jPersonal.getString("Phone"));
            ((TextView)vRoot.findViewById(R.id.tvMobile)).setText(jPersonal.getString("Mobile"));
            ((TextView)vRoot.findViewById(R.id.tvEmail)).setText(jPersonal.getString("Email"));
            ((TextView)vRoot.findViewById(R.id.tvAddress)).setText(jPersonal.getString("StreetAddress") + "\n" + jPersonal.getString("TownCity") + " " + jPersonal.getString("PostalCode"));
            ((TextView)vRoot.findViewById(R.id.tvDateOfBirth)).setText(jPersonal.getString("DateOfBirth"));
            ((TextView)vRoot.findViewById(R.id.tvDisability)).setText(jPersonal.getString("Disability"));
            ((TextView)vRoot.findViewById(R.id.tvBloodGroup)).setText(jPersonal.getString("BloodGroup"));
            ((TextView)vRoot.findViewById(R.id.tvHand)).setText(jPersonal.getString("Hand"));
            ((TextView)vRoot.findViewById(R.id.tvReligion)).setText(jPersonal.getString("Religion"));
            ((TextView)vRoot.findViewById(R.id.tvNationality)).setText(jPersonal.getString("Nationality"));

            sRevisionRequest = jPersonal.getString("RevisionRequest");

            // Parsed only after RevisionRequest has been read, so emergency data problems never
            // affect the edit decision. Unlike the other address fields, this one has no postal
            // code.
            JSONObject jEmergency = new JSONObject(objChild.sEmergencyInfo);
            ((TextView)vRoot.findViewById(R.id.tvEmergencyName)).setText(jEmergency.getString("ContactName"));
            ((TextView)vRoot.findViewById(R.id.tvEmergencyRelation)).setText(jEmergency.getString("Relation"));
            ((TextView)vRoot.findViewById(R.id.tvEmergencyPhone)).setText(jEmergency.getString("Phone"));
            ((TextView)vRoot.findViewById(R.id.tvEmergencyMobile)).setText(jEmergency.getString("Mobile"));
            ((TextView)vRoot.findViewById(R.id.tvEmergencyAddress)).setText(jEmergency.getString("StreetAddress") + "\n" + jEmergency.getString("TownCity"));
        } catch (Exception ex) {   }

        // The homework button is always wired, regardless of status or revision flag, and passes
        // the same Child to StudentHomework.
        FloatingActionButton fabHomework = vRoot.findViewById(R.id.fabHomework);
        fabHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Drawer item 5 is checked to match the homework screen.
                nvDrawer.getMenu().getItem(5).setChecked(true);

                Fragment frFragment = new StudentHomework();
                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);
                frFragment.setArguments(bundle);

                // Replaces flScreen through this fragment's manager under the tag "Homework" and
                // adds to the back stack, so Back returns to the profile.
                getFragmentManager().beginTransaction().replace(R.id.flScreen, frFragment, "Homework").addToBackStack(null).commit();
            }
        });

        // Same gate as the parent pages: a pending revision or a "Withdrawan" or "Graduated"
        // status hides editing. Example: status "Active" with RevisionRequest "N" shows the row.
        if (sRevisionRequest.equalsIgnoreCase("Y") || objChild.sStatus.equalsIgnoreCase("Withdrawan") || objChild.sStatus.equalsIgnoreCase("Graduated"))
            vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
        else
            vRoot.findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);

        vRoot.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                nvDrawer.getMenu().getItem(1).setChecked(true);

                Fragment frFragment = new StudentProfileEdit();
                Bundle bArgs = new Bundle();
                // Only the Child is passed. StudentProfileEdit gets no "Type" argument, unlike the
                // parent edit screen.
                bArgs.putSerializable("Child", objChild);
                frFragment.setArguments(bArgs);

                // Targets this fragment, so onActivityResult above receives the result.
                frFragment.setTargetFragment(StudentProfile.this, App.PROFILE_REVISION_REQUEST);

                // Uses the tag "ProfileEdit" and the back stack, so after the edit screen closes
                // this fragment is shown again and receives its result.
                getFragmentManager().beginTransaction().replace(R.id.flScreen, frFragment, "ProfileEdit").addToBackStack(null).commit();
            }
        });

        return vRoot;
    }
}
