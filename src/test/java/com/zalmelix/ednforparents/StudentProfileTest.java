/*
 * Tests the Profile and Parents sections of Student and the edit screens that send a revision
 * request to the portal. Helpers build a Child from students.json and force its RevisionRequest
 * flags. Other helpers open Student on a drawer item, save an edit screen, and read back what a
 * fresh sign-in stores. A refused save shows a snackbar and keeps the edit screen. An accepted
 * save returns to the section with the edit option hidden and the stored flag set to "Y". The edit
 * option is also checked as hidden for a pending revision, for child 18 as stored, and for a child
 * marked Graduated.
 */
package com.zalmelix.ednforparents;

import static com.zalmelix.ednforparents.StudentTest.assertShown;
import static com.zalmelix.ednforparents.StudentTest.child;
import static com.zalmelix.ednforparents.StudentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StudentProfileTest extends PortalTest {

    /**
     * Assumes iId names a TextView under vRoot; any other view fails the cast.
     */
    static String text(View vRoot, int iId) {
        return ((TextView) vRoot.findViewById(iId)).getText().toString();
    }

    /** The portal keeps earlier runs' requests: each run starts from a child with none pending. */
    static Child pending(Child objChild, String sRevisionRequest) throws Exception {
        // All three info strings are rewritten, so Profile and both Parents pages see the same
        // flag whatever the portal last stored; the Child passed in is changed and returned.
        objChild.sPersonalInfo = new JSONObject(objChild.sPersonalInfo).put("RevisionRequest", sRevisionRequest).toString();
        objChild.sFatherInfo = new JSONObject(objChild.sFatherInfo).put("RevisionRequest", sRevisionRequest).toString();
        objChild.sMotherInfo = new JSONObject(objChild.sMotherInfo).put("RevisionRequest", sRevisionRequest).toString();
        return objChild;
    }

    static JSONObject stored(String sId, String sInfo) throws Exception {
        // Calls signIn again and then reads the students.json present afterwards.
        App app = signIn("03001234567", "secret1");
        JSONArray jStudents = new JSONArray(Common.readFile(app, "students.json"));
        // The loop has no bound, so an id not in the file ends in a JSONException from
        // getJSONObject, not a null result.
        for (int i = 0; ; i++)
            if (jStudents.getJSONObject(i).getString("Id").equals(sId)) return jStudents.getJSONObject(i).getJSONObject(sInfo);
    }

    static Student section(Child objChild, int iItem) {
        App app = signIn("03001234567", "secret1");
        Student student = open(app, objChild, null);
        // Goes through the menu's identifier action, as a tap on item iItem would, not by calling
        // Student's handler directly.
        student.navigationView.getMenu().performIdentifierAction(student.navigationView.getMenu().getItem(iItem).getItemId(), 0);
        idle();
        return student;
    }

    static void save(Student student) {
        student.findViewById(R.id.btnSave).performClick();
        idle();
        // The extra 100 ms of main-looper time lets posts that Student delays, such as moving the
        // drawer tick, run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The tab's page as shown: back on Parents, the pager shows the pages it made first. */
    static View page(StudentParents parents, int iTab) {
        return parents.getChildFragmentManager().getFragments().get(iTab).getView();
    }

    @Test
    public void profileShowsTheDetailsAndSendsARevision() throws Exception {
        App app = signIn("03001234567", "secret1");
        // Flag "N" means no revision is pending, so editing is offered whatever earlier runs sent.
        Child objChild = pending(child(app, "12"), "N");
        Student student = section(objChild, 1);
        View vProfile = student.getSupportFragmentManager().findFragmentByTag("Profile").getView();

        assertEquals("Ms. Hina Akhtar", text(vProfile, R.id.tvIncharge));
        assertEquals("12-B Gulberg III\nLahore 54660", text(vProfile, R.id.tvAddress));
        assertEquals("Kamran Raza", text(vProfile, R.id.tvEmergencyName));
        assertEquals("7 Model Town\nLahore", text(vProfile, R.id.tvEmergencyAddress));
        assertEquals(Color.parseColor("#e96800"), ((ColorDrawable) vProfile.findViewById(R.id.llSeparator).getBackground()).getColor());
        // The edit option shows because the forced flag is "N".
        assertEquals(View.VISIBLE, vProfile.findViewById(R.id.llEditOption).getVisibility());

        vProfile.findViewById(R.id.ivEdit).performClick();
        idle();
        assertTrue(student.getSupportFragmentManager().findFragmentByTag("ProfileEdit") instanceof StudentProfileEdit);
        assertEquals("ahmed.raza@example.com", ((EditText) student.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("54660", ((EditText) student.findViewById(R.id.etPostalCode)).getText().toString());
        // The work block is hidden on the child's own edit screen; a parent's edit screen shows
        // it.
        assertEquals(View.GONE, student.findViewById(R.id.llWork).getVisibility());
        ((EditText) student.findViewById(R.id.etMobile)).setText("0333-1112223");

        // another parent's account may not revise this child: the portal's refusal shows
        App.sAccountId = "102";
        save(student);
        assertEquals("Invalid Student", text(student.getWindow().getDecorView(), R.id.snackbar_text));
        // After the refusal Save is enabled again, so the user can retry.
        assertTrue(student.findViewById(R.id.btnSave).isEnabled());

        App.sAccountId = "101";
        save(student);
        assertEquals("Your Revision Request has been Submitted successfully", ShadowToast.getTextOfLatestToast());
        // Looked up again after the return, because the profile may have a new view by now.
        vProfile = student.getSupportFragmentManager().findFragmentByTag("Profile").getView();
        assertTrue(vProfile.isShown());
        // With a revision now pending, the edit option is hidden.
        assertEquals(View.GONE, vProfile.findViewById(R.id.llEditOption).getVisibility());
        assertShown(student, 1);
        // The portal recorded the request against this child's personal info.
        assertEquals("Y", stored("12", "PersonalInfo").getString("RevisionRequest"));

        // the homework button opens Homework with its own item ticked
        vProfile.findViewById(R.id.fabHomework).performClick();
        idle();
        assertShown(student, 5);
    }

    @Test
    public void editIsHiddenWhileARevisionIsPendingOrTheChildHasLeft() throws Exception {
        App app = signIn("03001234567", "secret1");
        // Three cases: a pending revision, child 18 as stored, and a Graduated child with nothing
        // pending; saColours gives each case's status colour in the same order.
        Child[] children = {pending(child(app, "12"), "Y"), child(app, "18"), pending(child(app, "12"), "N")};
        children[2].sStatus = "Graduated";
        String[] saColours = {"#222222", "#1e2830", "#00bb00"};

        for (int i = 0; i < children.length; i++) {
            Student student = section(children[i], 1);
            View vProfile = student.getSupportFragmentManager().findFragmentByTag("Profile").getView();
            assertEquals(View.GONE, vProfile.findViewById(R.id.llEditOption).getVisibility());
            assertEquals(Color.parseColor(saColours[i]), ((TextView) vProfile.findViewById(R.id.tvStatus)).getCurrentTextColor());

            student = section(children[i], 2);
            // Item 2 is Parents; findViewById returns the first llEditOption in the tree, which
            // must be hidden too.
            assertEquals(View.GONE, student.findViewById(R.id.llEditOption).getVisibility());
        }
    }

    @Test
    public void parentsShowBothTabsAndSendTheMothersRevision() throws Exception {
        App app = signIn("03001234567", "secret1");
        Student student = section(pending(child(app, "12"), "N"), 2);
        StudentParents parents = (StudentParents) student.getSupportFragmentManager().findFragmentByTag("Parents");
        ViewPager viewPager = parents.viewPager;
        assertEquals(2, parents.tabLayout.getTabCount());
        assertEquals("Father Profile", parents.objAdapter.getPageTitle(0));
        // The selected tab's text must not use colorPrimary; only TextView children of the tab
        // view are checked.
        ViewGroup vSelected = parents.tabLayout.getTabAt(parents.tabLayout.getSelectedTabPosition()).view;
        for (int i = 0; i < vSelected.getChildCount(); i++)
            if (vSelected.getChildAt(i) instanceof TextView)
                assertTrue(((TextView) vSelected.getChildAt(i)).getCurrentTextColor() != student.getResources().getColor(R.color.colorPrimary));

        // The pages are taken from the fragment manager, so both exist even while only one tab is
        // shown.
        View vFather = page(parents, 0), vMother = page(parents, 1);
        assertEquals("Imran Raza", text(vFather, R.id.tvName));
        assertEquals("Sana Raza", text(vMother, R.id.tvName));
        assertEquals("City College", text(vMother, R.id.tvCompany));

        // Switches to the mother's tab before tapping her edit button.
        viewPager.setCurrentItem(1);
        idle();
        vMother.findViewById(R.id.ivEdit).performClick();
        idle();
        assertTrue(student.getSupportFragmentManager().findFragmentByTag("ParentsEdit") instanceof StudentParentsEdit);
        assertEquals("0301-7654321", ((EditText) student.findViewById(R.id.etMobile)).getText().toString());
        assertEquals("Lecturer", ((EditText) student.findViewById(R.id.etDesignation)).getText().toString());
        // Unlike the child's own edit screen, a parent's shows the work block.
        assertEquals(View.VISIBLE, student.findViewById(R.id.llWork).getVisibility());

        // Saved with no changes; the prefilled values are still sent.
        save(student);
        assertShown(student, 2);
        parents = (StudentParents) student.getSupportFragmentManager().findFragmentByTag("Parents");
        // Only the mother's page hides its edit option; the father's, still "N", keeps it.
        assertEquals(View.VISIBLE, page(parents, 0).findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.GONE, page(parents, 1).findViewById(R.id.llEditOption).getVisibility());
        assertEquals("Y", stored("12", "MotherInfo").getString("RevisionRequest"));
        assertEquals("N", stored("12", "FatherInfo").getString("RevisionRequest"));
    }
}
