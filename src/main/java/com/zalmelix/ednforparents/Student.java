/*
 * Hosts one child's screens as fragments inside a navigation drawer, all sharing one Child object.
 * onCreate restores the Child, fills the drawer header, and adds a first screen under a string
 * tag: the dashboard, or a section named by the intent. Drawer and toolbar selections replace the
 * visible screen with a new fragment that gets the Child as its "Child" argument, and push the
 * change on the back stack. getCurrentFragment finds the visible screen by checking known tags in
 * a fixed order; its answer is used to skip reopening the same screen and, after a back press, to
 * move the drawer's check mark. While resumed, a receiver passes finished-download ids to
 * Common.downloadCompleted.
 */
package com.zalmelix.ednforparents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Implementing the drawer listener lets onCreate register this activity itself, so drawer taps
 * arrive in onNavigationItemSelected.
 */
public class Student extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Set once in onCreate, from saved state if present and otherwise from the intent. It is
     * handed to every fragment under the "Child" key and written back in onSaveInstanceState. The
     * header code reads its fields directly, so it must not be null when onCreate reaches the
     * header.
     */
    public Child objChild;
    /**
     * Menu items are addressed by position throughout: 0 Dashboard, 1 Profile, 2 Parents, 3
     * Notifications, 4 Complaints, 5 Homework, 6 Timetable, 7 Attendance, 8 Billing, 9 Exams, 10
     * Documents, 11 Comments. Reordering the drawer menu means updating every getItem index in
     * this class.
     */
    public NavigationView navigationView;
    /**
     * Registered in onResume and unregistered in onPause, so it only hears download completions
     * while this activity is in the foreground.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the id extra yields -1, which is passed on unchanged.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Both the activity and the application context are passed, so the handler can use
            // either one.
            Common.downloadCompleted(Student.this, getApplicationContext(), downloadId, true);
        }
    };


    /**
     * Returns the tag of the first screen in a fixed list of fifteen tags whose fragment exists
     * and is visible, or "" if none matches. Each tag is tied to one fragment class by a cast. A
     * fragment of another class stored under a listed tag would throw ClassCastException here.
     * Callers compare the result with equalsIgnoreCase.
     */
    public String getCurrentFragment()
    {
        // The empty string means "no match yet"; each later block runs only while the value is
        // still "".
        String sCurrentFragment = "";


        //---------------------------------------------------------------------------------------------------
        // CHECK IF DASHBOARD IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        sCurrentFragment = "Dashboard";
        // findFragmentByTag can also return a fragment that was replaced and kept on the back
        // stack, so existence alone does not mean it is on screen.
        StudentDashboard fragmentDashboard = (StudentDashboard)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

        // The isVisible check screens out such replaced or hidden instances, and the tag is
        // cleared so the next block is tried.
        if (fragmentDashboard == null || fragmentDashboard.isVisible() == false)
        {
            sCurrentFragment = "";
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF STUDENT PROFILE IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "Profile";
            StudentProfile fragmentProfile = (StudentProfile)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentProfile == null || fragmentProfile.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF STUDENT PROFILE EDIT IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // The edit screen has its own tag; onBackPressed maps it to the same drawer item as
            // "Profile".
            sCurrentFragment = "ProfileEdit";
            StudentProfileEdit fragmentProfileEdit = (StudentProfileEdit)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentProfileEdit == null || fragmentProfileEdit.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF STUDENT PARENTS IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // Same pattern as above: keep the tag only if a StudentParents under it is present and
            // visible.
            sCurrentFragment = "Parents";
            StudentParents fragmentParents = (StudentParents)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentParents == null || fragmentParents.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF STUDENT PARENTS EDIT IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // "ParentsEdit" shares drawer item 2 with "Parents" when the check mark is restored.
            sCurrentFragment = "ParentsEdit";
            StudentParentsEdit fragmentParentsEdit = (StudentParentsEdit)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentParentsEdit == null || fragmentParentsEdit.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF NOTIFICATIONS IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "Notifications";
            StudentNotifications fragmentNotifications = (StudentNotifications)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentNotifications == null || fragmentNotifications.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF COMPLAINTS IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // "Complaints" and "ComplaintNew" below both map to drawer item 4.
            sCurrentFragment = "Complaints";
            StudentComplaints fragmentComplaints = (StudentComplaints)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentComplaints == null || fragmentComplaints.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF COMPLAINT NEW IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "ComplaintNew";
            StudentComplaintNew fragmentComplaintNew = (StudentComplaintNew)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentComplaintNew == null || fragmentComplaintNew.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF HOMEWORK IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "Homework";
            StudentHomework fragmentHomework = (StudentHomework)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentHomework == null || fragmentHomework.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF ATTENDANCE IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // Attendance is tested here before Timetable, while in the drawer Timetable comes
            // first (6) and Attendance second (7); the order only matters if both were visible.
            sCurrentFragment = "Attendance";
            StudentAttendance fragmentAttendance = (StudentAttendance)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentAttendance == null || fragmentAttendance.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF TIMETABLE IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "Timetable";
            StudentTimetable fragmentTimetable = (StudentTimetable)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentTimetable == null || fragmentTimetable.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF BILLING IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // Billing can also be the first screen, when onCreate gets the "Billing" section.
            sCurrentFragment = "Billing";
            StudentBilling fragmentBilling = (StudentBilling)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentBilling == null || fragmentBilling.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF EXAMS IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "Exams";
            StudentExams fragmentExams = (StudentExams)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentExams == null || fragmentExams.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF DOCUMENTS IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            sCurrentFragment = "Documents";
            StudentDocuments fragmentDocuments = (StudentDocuments)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentDocuments == null || fragmentDocuments.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CHECK IF COMMENTS IS THE CURRENT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            // Comments is the last tag tested; if it is not visible either, the method returns "".
            sCurrentFragment = "Comments";
            StudentComments fragmentComments = (StudentComments)getSupportFragmentManager().findFragmentByTag(sCurrentFragment);

            if (fragmentComments == null || fragmentComments.isVisible() == false)
            {
                sCurrentFragment = "";
            }
        }


        // Example: on the profile edit screen, the Dashboard and Profile checks clear the value,
        // "ProfileEdit" finds a visible fragment, and every later block is skipped, so
        // "ProfileEdit" is returned.
        return sCurrentFragment;
    }


    /**
     * Back goes through three levels in order: close an open drawer, else pop one fragment
     * transaction, else fall back to the default behaviour.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.dlDrawer);

        // While the drawer is open, back only closes it and leaves the screen stack alone.
        if ((drawer.isDrawerOpen(GravityCompat.START)))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            // Each drawer or toolbar navigation adds one back stack entry, so this count says
            // whether there is a previous screen to return to.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                // popBackStack is asynchronous, so the restored fragment is not yet visible when
                // this call returns. Reading the current tag right away would still see the screen
                // being left.
                getSupportFragmentManager().popBackStack();

                // The 100 ms delay gives the pop time to run before the tag is read. The Handler
                // is created on the main thread, so run() posts back to that thread, where view
                // access is allowed.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String sCurrentFragment = getCurrentFragment();

                        // Translates the visible tag back to a drawer position. Edit and new-item
                        // screens check their parent entry. An empty result matches no branch, so
                        // the check mark stays where it was.
                        if (sCurrentFragment.equalsIgnoreCase("Dashboard"))
                        {
                            navigationView.getMenu().getItem(0).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Profile") || sCurrentFragment.equalsIgnoreCase("ProfileEdit"))
                        {
                            // Example: popping back to "ProfileEdit" checks item 1, the same item
                            // as "Profile".
                            navigationView.getMenu().getItem(1).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Parents") || sCurrentFragment.equalsIgnoreCase("ParentsEdit"))
                        {
                            navigationView.getMenu().getItem(2).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Notifications"))
                        {
                            navigationView.getMenu().getItem(3).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Complaints") || sCurrentFragment.equalsIgnoreCase("ComplaintNew"))
                        {
                            navigationView.getMenu().getItem(4).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Homework"))
                        {
                            navigationView.getMenu().getItem(5).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Timetable"))
                        {
                            // Timetable is drawer position 6 and Attendance position 7, matching
                            // onNavigationItemSelected.
                            navigationView.getMenu().getItem(6).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Attendance"))
                        {
                            navigationView.getMenu().getItem(7).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Billing"))
                        {
                            navigationView.getMenu().getItem(8).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Exams"))
                        {
                            navigationView.getMenu().getItem(9).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Documents"))
                        {
                            navigationView.getMenu().getItem(10).setChecked(true);
                        }
                        else if (sCurrentFragment.equalsIgnoreCase("Comments"))
                        {
                            navigationView.getMenu().getItem(11).setChecked(true);
                        }
                    }
                }, 100);
            }
            else
            {
                // With no entries left, the default back handling runs, which finishes this
                // activity.
                super.onBackPressed();
            }
        }
    }


    /**
     * Setup order matters. The toolbar must be the action bar before the drawer toggle uses it.
     * objChild must be loaded before the header and fragment arguments read it. The navigation
     * view must exist before any item is checked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student);


        //---------------------------------------------------------------------------------------------------
        // INITIALIZE FIREBASE CRASHLYTICS
        //---------------------------------------------------------------------------------------------------

        FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // Crash collection is switched on and tagged with the account id, username and type from
        // App before the rest of setup, so a crash during setup is already attributed.
        mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        mFirebaseCrashlytics.setUserId(App.sAccountId);
        mFirebaseCrashlytics.setCustomKey("Username", App.sUsername);
        mFirebaseCrashlytics.setCustomKey("Type", App.sType);


        //---------------------------------------------------------------------------------------------------
        // SETUP TOOLBAR
        //---------------------------------------------------------------------------------------------------

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns this toolbar only after this call, which the next step
        // depends on.
        setSupportActionBar(toolbar);


        //---------------------------------------------------------------------------------------------------
        // SETUP SUPPORT ACTION BAR
        //---------------------------------------------------------------------------------------------------

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        //---------------------------------------------------------------------------------------------------
        // GET CHILD OBJECT
        //---------------------------------------------------------------------------------------------------

        // CHECK IF SAVED INSTANCE STATE IS AVAILABLE
        if (savedInstanceState != null)
        {
            // After recreation, the copy saved in onSaveInstanceState is used instead of the
            // launching intent's extra.
            objChild = (Child)savedInstanceState.getSerializable("Child");
        }
        // SAVED INSTANCE STATE IS NOT AVAILABLE
        else
        {
            // On first launch, the caller must supply a Child under the "Child" extra. Without it
            // objChild stays null, and the header code below would throw a NullPointerException.
            objChild = (Child)getIntent().getSerializableExtra("Child");
        }


        //---------------------------------------------------------------------------------------------------
        // SETUP DRAWER LAYOUT
        //---------------------------------------------------------------------------------------------------

        DrawerLayout drawerLayout = findViewById(R.id.dlDrawer);
        // Passing the toolbar puts the drawer toggle button on it. The two string resources are
        // the open and close descriptions the toggle reports.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // As drawer listener, the toggle updates its icon as the drawer slides. syncState then
        // sets the icon to the drawer's current state, which matters after recreation with the
        // drawer open.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();


        //---------------------------------------------------------------------------------------------------
        // SETUP NAVIGATION VIEW
        //---------------------------------------------------------------------------------------------------

        navigationView = findViewById(R.id.nvDrawer);
        // Drawer item taps are routed to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this);


        //---------------------------------------------------------------------------------------------------
        // SETUP DEFAULT MENU
        //---------------------------------------------------------------------------------------------------

        navigationView.getMenu().getItem(0).setChecked(true);


        //---------------------------------------------------------------------------------------------------
        // UPDATE DRAWER HEADER
        //---------------------------------------------------------------------------------------------------

        View headerView = navigationView.getHeaderView(0);

        // Set Student Name
        TextView tvStudentName = headerView.findViewById(R.id.tvStudentName);
        // The header shows the child's name, registration number, class with section, and picture,
        // all taken from objChild.
        tvStudentName.setText(objChild.sName);

        // Set Student Registration No.
        TextView tvRegistrationNo = headerView.findViewById(R.id.tvRegistrationNo);
        // Example: a registration number "R-12" is shown as "# R-12".
        tvRegistrationNo.setText("# " + objChild.sRegistrationNo);

        // Set Student Class Section
        TextView tvClassSection = headerView.findViewById(R.id.tvClassSection);
        // Example: class "5" with section "B" is shown as "5 (B)".
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Set Student Picture
        GlideApp.with(this).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.20f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView)headerView.findViewById(R.id.civPicture));


        //---------------------------------------------------------------------------------------------------
        // LOAD DEFAULT FRAGMENT
        //---------------------------------------------------------------------------------------------------

        String sTag = "Dashboard";
        // The dashboard under the "Dashboard" tag is the starting screen unless the intent's
        // "Section" extra names another one.
        Fragment fragment = new StudentDashboard();


        //---------------------------------------------------------------------------------------------------
        // CHECK IF A SECTION IS REQUESTED BY THE INTENT
        //---------------------------------------------------------------------------------------------------

        String sSection = getIntent().getStringExtra("Section");

        // Only "Notifications", "Billing" and "Homework" (any case) change the fragment and the
        // checked item. Any other non-null value keeps the dashboard fragment but still uses the
        // value as its tag.
        if (sSection != null)
        {
            // The requested section is used as the fragment tag
            sTag = sSection;

            if (sSection.equalsIgnoreCase("Notifications"))
            {
                fragment = new StudentNotifications();

                // Position 3 is the Notifications entry in the drawer mapping.
                navigationView.getMenu().getItem(3).setChecked(true);
            }
            else if (sSection.equalsIgnoreCase("Billing"))
            {
                fragment = new StudentBilling();

                // Position 8 is the Billing entry.
                navigationView.getMenu().getItem(8).setChecked(true);
            }
            else if (sSection.equalsIgnoreCase("Homework"))
            {
                fragment = new StudentHomework();

                // Position 5 is the Homework entry.
                navigationView.getMenu().getItem(5).setChecked(true);
            }
        }


        //---------------------------------------------------------------------------------------------------
        // PASS ARGUMENTS
        //---------------------------------------------------------------------------------------------------

        Bundle bundle = new Bundle();
        // Every screen created in this class gets the same Child under the "Child" key, and
        // fragments read it from their arguments.
        bundle.putSerializable("Child", objChild);

        // Arguments must be attached before the fragment is added to the manager.
        fragment.setArguments(bundle);


        //---------------------------------------------------------------------------------------------------
        // INITIALIZE FRAGMENT
        //---------------------------------------------------------------------------------------------------

        // On recreation the restored screens are already there.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, fragment, sTag).commit();
    }


    /**
     * Inflates the toolbar menu. Selecting its Notifications, Complaints and Back items is handled
     * in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.student, menu);

        // Returning true makes the inflated menu show.
        return true;
    }


    /**
     * Each branch moves the check mark to its drawer position. It then opens a new instance of
     * that screen only if a screen with that tag is not already visible. Opening uses replace plus
     * addToBackStack, so back returns to the previous screen. Example: tapping Profile while on
     * "Profile" only closes the drawer. Tapping it while on "ProfileEdit" opens a new Profile on
     * top.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int nId = item.getItemId();

        // Read before any transaction is started, so it reflects the screen the user saw when
        // tapping.
        String sCurrentFragment = getCurrentFragment();


        //---------------------------------------------------------------------------------------------------
        // DETERMINE WHICH ITEM WAS SELECTED
        //---------------------------------------------------------------------------------------------------

        if (nId == R.id.iDashboard)
        {
            // The item is checked explicitly, so the mark moves even when no transaction follows.
            navigationView.getMenu().getItem(0).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Dashboard") == false)
            {
                // Open Student Dashboard
                Fragment fStudentDashboard = new StudentDashboard();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentDashboard.setArguments(bundle);

                // replace removes whatever fragment is in flScreen. The tag given here is the one
                // getCurrentFragment looks for, and the back stack entry is what onBackPressed
                // pops.
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentDashboard, "Dashboard").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iProfile)
        {
            navigationView.getMenu().getItem(1).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Profile") == false)
            {
                // Open Student Profile
                Fragment fStudentProfile = new StudentProfile();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentProfile.setArguments(bundle);

                // Opens the profile screen under the "Profile" tag, which getCurrentFragment and
                // onBackPressed both map to position 1.
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentProfile, "Profile").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iParents)
        {
            navigationView.getMenu().getItem(2).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Parents") == false)
            {
                // Open Student Parents
                Fragment fStudentParents = new StudentParents();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentParents.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentParents, "Parents").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iNotifications)
        {
            navigationView.getMenu().getItem(3).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Notifications") == false)
            {
                // Open Student Notifications
                Fragment fStudentNotifications = new StudentNotifications();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentNotifications.setArguments(bundle);

                // The "Notifications" tag is shared with the toolbar action and with the
                // "Notifications" section in onCreate.
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentNotifications, "Notifications").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iComplaints)
        {
            navigationView.getMenu().getItem(4).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Complaints") == false)
            {
                // Open Student Complaints
                Fragment fStudentComplaints = new StudentComplaints();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentComplaints.setArguments(bundle);

                // Opened here as "Complaints"; "ComplaintNew" screens also map back to this drawer
                // item.
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentComplaints, "Complaints").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iHomework)
        {
            navigationView.getMenu().getItem(5).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Homework") == false)
            {
                // Open Student Homework
                Fragment fStudentHomework = new StudentHomework();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentHomework.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentHomework, "Homework").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iTimetable)
        {
            // Timetable is position 6, one before Attendance, unlike the tag check order in
            // getCurrentFragment.
            navigationView.getMenu().getItem(6).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Timetable") == false)
            {
                // Open Student Timetable
                Fragment fStudentTimetable = new StudentTimetable();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentTimetable.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentTimetable, "Timetable").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iAttendance)
        {
            // Attendance is position 7.
            navigationView.getMenu().getItem(7).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Attendance") == false)
            {
                // Open Student Attendance
                Fragment fStudentAttendance = new StudentAttendance();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentAttendance.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentAttendance, "Attendance").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iBilling)
        {
            // Billing is position 8.
            navigationView.getMenu().getItem(8).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Billing") == false)
            {
                // Open Student Billing
                Fragment fStudentBilling = new StudentBilling();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentBilling.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentBilling, "Billing").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iExams)
        {
            navigationView.getMenu().getItem(9).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Exams") == false)
            {
                // Open Student Exams
                Fragment fStudentExams = new StudentExams();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentExams.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentExams, "Exams").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iDocuments)
        {
            navigationView.getMenu().getItem(10).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Documents") == false)
            {
                // Open Student Documents
                Fragment fStudentDocuments = new StudentDocuments();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentDocuments.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentDocuments, "Documents").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iComments)
        {
            // Comments is the last position, 11.
            navigationView.getMenu().getItem(11).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Comments") == false)
            {
                // Open Student Comments
                Fragment fStudentComments = new StudentComments();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentComments.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentComments, "Comments").addToBackStack(null).commit();
            }
        }


        //---------------------------------------------------------------------------------------------------
        // CLOSE DRAWER
        //---------------------------------------------------------------------------------------------------

        DrawerLayout drawerLayout = findViewById(R.id.dlDrawer);
        // The drawer closes after every tap, including one whose id matches no branch.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Returning true tells the navigation view the selection was handled.
        return true;
    }


    /**
     * Toolbar actions. Notifications and Complaints open exactly as from the drawer, including the
     * check mark and back stack entry. Back closes the whole activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //---------------------------------------------------------------------------------------------------
        // DETERMINE WHICH ITEM WAS SELECTED
        //---------------------------------------------------------------------------------------------------

        String sCurrentFragment = getCurrentFragment();

        int nId = item.getItemId();

        if (nId == R.id.iNotifications)
        {
            // Keeps the drawer check mark in step with a screen opened from the toolbar.
            navigationView.getMenu().getItem(3).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Notifications") == false)
            {
                // Open Student Notifications
                Fragment fStudentNotifications = new StudentNotifications();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentNotifications.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentNotifications, "Notifications").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iComplaints)
        {
            // Same behaviour as the drawer's Complaints entry: check position 4, then replace only
            // if "Complaints" is not already visible.
            navigationView.getMenu().getItem(4).setChecked(true);

            if (sCurrentFragment.equalsIgnoreCase("Complaints") == false)
            {
                // Open Student Complaints
                Fragment fStudentComplaints = new StudentComplaints();

                Bundle bundle = new Bundle();
                bundle.putSerializable("Child", objChild);

                fStudentComplaints.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fStudentComplaints, "Complaints").addToBackStack(null).commit();
            }
        }
        else if (nId == R.id.iBack)
        {
            // finish closes this activity at once, skipping any screens on the fragment back
            // stack, unlike onBackPressed, which pops them one at a time.
            finish();
        }


        // Every branch, including after finish, falls through to the superclass handler, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Stops download broadcasts while the activity is not in the foreground, pairing with the
     * register in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Any exception from unregistering is swallowed, so a pause without a matching
            // register does not end the activity.
            unregisterReceiver(brFileDownloaded);
        }
        catch (Exception e)
        {

        }
    }


    @Override
    public void onResume()
    {
        // Registration happens on every resume, so onPause must unregister each time to keep
        // exactly one registration active.
        super.onResume();

        // Listens for the system DownloadManager's completion broadcast; each completion reaches
        // brFileDownloaded.onReceive.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    /**
     * Saves objChild so onCreate can restore it from savedInstanceState rather than from the
     * intent after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass saves the fragment manager state, including the back stack. onCreate
        // therefore skips adding a first screen when it is recreated.
        super.onSaveInstanceState(outState);


        //---------------------------------------------------------------------------------------------------
        // SAVE CHILD OBJECT
        //---------------------------------------------------------------------------------------------------

        outState.putSerializable("Child", objChild);
    }
}
