/*
 * Checks Student's navigation: the drawer header, the twelve drawer items, the options menu, the
 * "Section" extra, recreation and the back stack of sections. TAGS and CLASSES are parallel arrays
 * indexed by drawer position. assertShown uses them to check both the fragment found by tag and
 * the ticked menu item. child builds a full Child from students.json, and open starts Student with
 * it. open keeps the controller in a static field so that a test can recreate the same activity.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StudentTest extends PortalTest {

    /**
     * Index i of TAGS and CLASSES is drawer item i; both arrays must follow the menu's order.
     */
    static final String[] TAGS = {"Dashboard", "Profile", "Parents", "Notifications", "Complaints", "Homework", "Timetable", "Attendance", "Billing", "Exams", "Documents", "Comments"};
    static final Class<?>[] CLASSES = {StudentDashboard.class, StudentProfile.class, StudentParents.class, StudentNotifications.class, StudentComplaints.class, StudentHomework.class,
            StudentTimetable.class, StudentAttendance.class, StudentBilling.class, StudentExams.class, StudentDocuments.class, StudentComments.class};

    /** The child as HomeChilds builds it from the students.json that signing in stored. */
    static Child child(App app, String sId) throws Exception {
        JSONArray jStudents = new JSONArray(Common.readFile(app, "students.json"));
        // The loop has no bound, so an unknown id ends in a JSONException rather than null.
        for (int i = 0; ; i++) {
            JSONObject j = jStudents.getJSONObject(i);
            if (j.getString("Id").equals(sId))
                return new Child(Integer.valueOf(sId), j.getString("Name"), j.getString("RegistrationNo"), j.getString("Class"), j.getString("Section"), j.getString("School"),
                        j.getString("Gender"), j.getString("Status"), j.getString("Picture"), j.getJSONObject("PersonalInfo").toString(), j.getJSONObject("EmergencyInfo").toString(),
                        j.getJSONObject("FatherInfo").toString(), j.getJSONObject("MotherInfo").toString(), 0, 0, 0, j.getString("Message"));
        }
    }

    /**
     * Each call to open replaces this, so recreate acts on the most recently opened Student.
     */
    static ActivityController<Student> controller;

    static Student open(App app, Child objChild, String sSection) {
        Intent intent = new Intent(app, Student.class).putExtra("Child", objChild);
        if (sSection != null) intent.putExtra("Section", sSection);
        // setup runs create, start and resume, so the section is in place when open returns.
        controller = Robolectric.buildActivity(Student.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Back, then the 100 ms after which Student moves the drawer tick. */
    static void back(Student student) {
        student.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void assertShown(Student student, int iItem) {
        Fragment fragment = student.getSupportFragmentManager().findFragmentByTag(TAGS[iItem]);
        // The tag is the failure message, naming which section did not match.
        assertEquals(TAGS[iItem], CLASSES[iItem], fragment.getClass());
        assertTrue(TAGS[iItem], student.navigationView.getMenu().getItem(iItem).isChecked());
    }

    @Test
    public void drawerHeaderItemsAndOptionsMenuOpenTheSections() throws Exception {
        App app = signIn("03001234567", "secret1");
        Student student = open(app, child(app, "15"), null);
        NavigationView nvDrawer = student.navigationView;

        assertEquals("Ayesha Raza", ((TextView) nvDrawer.getHeaderView(0).findViewById(R.id.tvStudentName)).getText().toString());
        assertEquals("# GV-2021-215", ((TextView) nvDrawer.getHeaderView(0).findViewById(R.id.tvRegistrationNo)).getText().toString());
        assertEquals("Grade 3 (B)", ((TextView) nvDrawer.getHeaderView(0).findViewById(R.id.tvClassSection)).getText().toString());
        ImageView civPicture = nvDrawer.getHeaderView(0).findViewById(R.id.civPicture);
        // Child 15's header shows the female_student picture resource.
        assertEquals(R.mipmap.female_student, shadowOf(civPicture.getDrawable()).getCreatedFromResId());
        assertShown(student, 0);

        Menu menu = nvDrawer.getMenu();
        assertEquals(12, menu.size());
        // Item 0 is shown on opening, so the loop starts at 1.
        for (int i = 1; i < 12; i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            idle();
            assertShown(student, i);
        }

        // The options menu opens Notifications and Complaints, and iBack finishes the activity.
        shadowOf(student).clickMenuItem(R.id.iNotifications);
        idle();
        assertShown(student, 3);
        shadowOf(student).clickMenuItem(R.id.iComplaints);
        idle();
        assertShown(student, 4);
        shadowOf(student).clickMenuItem(R.id.iBack);
        assertTrue(student.isFinishing());
    }

    @Test
    public void sectionExtraOpensItsSectionAndBackRestoresTheTick() throws Exception {
        App app = signIn("03001234567", "secret1");
        Child objChild = child(app, "12");
        // The extra holds the section's tag, which selects both the fragment and the ticked item.
        assertShown(open(app, objChild, "Notifications"), 3);
        assertShown(open(app, objChild, "Billing"), 8);
        assertShown(open(app, objChild, "Homework"), 5);

        Student student = open(app, objChild, null);
        Menu menu = student.navigationView.getMenu();
        // Opens items 1 to 3 in turn, each going onto the back stack.
        for (int i = 1; i <= 3; i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            idle();
        }
        // Recreated, as on rotation: the restored screen is the one shown.
        student = controller.recreate().get();
        idle();
        assertEquals("Notifications", student.getCurrentFragment());
        // Each back returns one section, from 2 down to 0, with the tick following.
        for (int i = 2; i >= 0; i--) {
            back(student);
            assertShown(student, i);
        }
        // Back from the dashboard finishes the activity.
        student.onBackPressed();
        assertTrue(student.isFinishing());
    }

    @Test
    public void dashboardTilesOpenTheirSections() throws Exception {
        App app = signIn("03001234567", "secret1");
        Student student = open(app, child(app, "12"), null);
        // Tiles are listed in drawer order from Profile, so tile i opens item i + 1; Comments has
        // no tile here.
        int[] iaTiles = {R.id.llProfile, R.id.llParents, R.id.llNotifications, R.id.llComplaints, R.id.llHomework, R.id.llTimetable, R.id.llAttendance, R.id.llBilling, R.id.llExams, R.id.llDocuments};

        for (int i = 0; i < iaTiles.length; i++) {
            student.findViewById(iaTiles[i]).performClick();
            idle();
            assertShown(student, i + 1);
            back(student);
            assertShown(student, 0);
        }
    }
}
