/*
 * Shows one child's summary screen: a collapsing header with name, registration number, class,
 * section and photo, tinted by enrollment status, above ten tiles that open detail screens. The
 * Child arrives in the arguments bundle and is read before any view is filled. The header title
 * and every tile handler read that same object. Each tile marks its drawer menu item as checked
 * and swaps a new detail fragment, carrying the Child, into the activity's flScreen container,
 * with a back-stack entry so Back returns here.
 */
package com.zalmelix.ednforparents;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;

/**
 * Gets everything it shows from its arguments, so it must be created with a Bundle holding a
 * Serializable Child under the key "Child".
 */
public class StudentDashboard extends Fragment {

    /**
     * Root of the inflated student_dashboard layout; onCreateView hands it back to the fragment
     * manager.
     */
    public View vRoot;

    /**
     * Child read from the arguments; the offset listener and all ten click handlers read this
     * field when they run.
     */
    public Child objChild;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        vRoot = inflater.inflate(R.layout.student_dashboard,container,false);

        // Throws if the fragment has no arguments, and the cast fails if the stored value is not a
        // Child.
        objChild = (Child) getArguments().getSerializable("Child");

        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        // Starts with a blank title (a single space) so that only the offset listener decides when
        // the name appears in the bar.
        collapsingToolbar.setTitle(" ");

        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);

        // Shows the student's name as toolbar title once the app bar starts collapsing
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Records whether the name is currently the title, so the blank is put back once per
            // expand rather than on every offset event.
            public boolean titleShown = false;
            // -1 means the range has not been read yet; the first callback fills it in and later
            // callbacks leave it alone.
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // verticalOffset is 0 when fully expanded and grows more negative as the bar
                // collapses. For example, -3 changes nothing, while -12 sets the name. Past the
                // threshold the name is set again on every callback.
                if (verticalOffset <= -5) {
                    collapsingToolbar.setTitle(objChild.sName);
                    titleShown = true;
                } else if (titleShown) {
                    collapsingToolbar.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        // These views are looked up inside the collapsing toolbar, so they must be descendants of
        // ctLayout in the layout.
        TextView tvName = collapsingToolbar.findViewById(R.id.tvStudentName);
        tvName.setText(objChild.sName);

        TextView tvRegistration = collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        // For example, a registration number of "1042" is shown as "# 1042".
        tvRegistration.setText("# " + objChild.sRegistrationNo);

        TextView tvClass = collapsingToolbar.findViewById(R.id.tvClassSection);
        // For example, class "5" with section "B" is shown as "5 (B)".
        tvClass.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The ObjectKey signature ties Glide's cache entry to the picture string. thumbnail(0.5f)
        // first shows a half-size load. The placeholder is the male image only when sGender equals
        // "Male" ignoring case; any other value gets the female image, and sGender must not be
        // null. dontAnimate sets the result without a transition.
        GlideApp.with(getActivity()).load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture));

        // The status picks one colour, which is applied to the separator, the photo border and the
        // collapsed-bar scrim. Matching ignores case but otherwise needs the exact strings as
        // written here, and sStatus must not be null.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan")){
            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#1e2830"));

            CircularImageView civPicture = collapsingToolbar.findViewById(R.id.civPicture);
            civPicture.setBorderColor(Color.parseColor("#1e2830"));

            // The content scrim is the colour the toolbar fills with once the header collapses, so
            // the collapsed bar keeps the status colour.
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if(objChild.sStatus.equalsIgnoreCase("Graduated")){
            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#00bb00"));

            CircularImageView civPicture = collapsingToolbar.findViewById(R.id.civPicture);
            civPicture.setBorderColor(Color.parseColor("#00bb00"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")){
            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#bb0000"));

            CircularImageView civPicture = collapsingToolbar.findViewById(R.id.civPicture);
            civPicture.setBorderColor(Color.parseColor("#bb0000"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#e96800"));

            CircularImageView civPicture = collapsingToolbar.findViewById(R.id.civPicture);
            civPicture.setBorderColor(Color.parseColor("#e96800"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        // The ten tiles below share one pattern; only the drawer index, the target fragment and
        // the tag differ.
        LinearLayout llProfile = vRoot.findViewById(R.id.llProfile);
        LinearLayout llParents = vRoot.findViewById(R.id.llParents);
        LinearLayout llNotifications = vRoot.findViewById(R.id.llNotifications);
        LinearLayout llComplaints = vRoot.findViewById(R.id.llComplaints);
        LinearLayout llHomework = vRoot.findViewById(R.id.llHomework);
        LinearLayout llTimetable = vRoot.findViewById(R.id.llTimetable);
        LinearLayout llAttendance = vRoot.findViewById(R.id.llAttendance);
        LinearLayout llBilling = vRoot.findViewById(R.id.llBilling);
        LinearLayout llExams = vRoot.findViewById(R.id.llExams);
        LinearLayout llDocuments = vRoot.findViewById(R.id.llDocuments);

        // Tiles map to drawer menu indices 1 to 10 in order, so reordering the drawer menu means
        // updating these indices.
        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The drawer belongs to the hosting activity, so it is looked up there on each
                // click rather than in this fragment's views.
                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // getItem uses a menu position, not an id; a menu with fewer items than the index
                // used here makes this call throw.
                nvDrawer.getMenu().getItem(1).setChecked(true);

                Fragment objFragment = new StudentProfile();

                // Passes the same Child under the same "Child" key, so each detail fragment reads
                // its arguments the way this one does.
                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                // replace removes whatever is in flScreen, including this dashboard. The "Profile"
                // tag allows a later findFragmentByTag lookup. addToBackStack(null) lets Back
                // restore the dashboard. commit is asynchronous, so the swap happens after this
                // handler returns.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Profile")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llParents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 2 of the drawer menu; the rest of this handler mirrors the profile tile.
                nvDrawer.getMenu().getItem(2).setChecked(true);

                Fragment objFragment = new StudentParents();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Parents")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 3; the notifications screen gets the same Child and back-stack handling.
                nvDrawer.getMenu().getItem(3).setChecked(true);

                Fragment objFragment = new StudentNotifications();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Notifications")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llComplaints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 4; same pattern with the "Complaints" tag.
                nvDrawer.getMenu().getItem(4).setChecked(true);

                Fragment objFragment = new StudentComplaints();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Complaints")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 5; same pattern with the "Homework" tag.
                nvDrawer.getMenu().getItem(5).setChecked(true);

                Fragment objFragment = new StudentHomework();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Homework")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llTimetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 6; same pattern with the "Timetable" tag.
                nvDrawer.getMenu().getItem(6).setChecked(true);

                Fragment objFragment = new StudentTimetable();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Timetable")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 7; same pattern with the "Attendance" tag.
                nvDrawer.getMenu().getItem(7).setChecked(true);

                Fragment objFragment = new StudentAttendance();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Attendance")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 8; same pattern with the "Billing" tag.
                nvDrawer.getMenu().getItem(8).setChecked(true);

                Fragment objFragment = new StudentBilling();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Billing")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 9; same pattern with the "Exams" tag.
                nvDrawer.getMenu().getItem(9).setChecked(true);

                Fragment objFragment = new StudentExams();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Exams")
                        .addToBackStack(null)
                        .commit();
            }
        });

        llDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer);
                // Index 10, the highest used, so the drawer menu needs at least eleven items for
                // this tile to work.
                nvDrawer.getMenu().getItem(10).setChecked(true);

                Fragment objFragment = new StudentDocuments();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child",objChild);
                objFragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.flScreen,objFragment,"Documents")
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Returns the fully wired root. All listeners were attached during this call and keep
        // working while the view is alive.
        return vRoot;
    }
}
