/*
 * Drives the leave application form as a parent reaches it, from the home drawer or from a child's
 * leave icon. It checks which children start checked, what a successful submission shows, that
 * repeated submissions get consecutive application numbers, and the order in which missing fields
 * are refused. child and apply are reused helpers: child finds the checkbox in a given row of the
 * students list, and apply fills both dates and the details, submits, then returns the message
 * line.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;

import org.junit.Test;

public class LeaveFormTest extends FormTest {

    public static CheckBox child(LeaveForm form, int iIndex) {
        // Rows are indexed by their position in llStudents, and each row carries its own cbStudent
        // checkbox.
        return ((LinearLayout) form.findViewById(R.id.llStudents)).getChildAt(iIndex).findViewById(R.id.cbStudent);
    }

    /** Picks both dates (each written into its own field), fills the details and submits. */
    public static String apply(LeaveForm form, int iFrom, int iTo, String sDetails) {
        // Offsets are in days from today, so the dates move with the run date; the assertions
        // require each field to end up holding its date in LocalDate's ISO text.
        LocalDate from = LocalDate.now().plusDays(iFrom), to = LocalDate.now().plusDays(iTo);
        assertEquals(from.toString(), pickDate(form.findViewById(R.id.etDateFrom), from));
        assertEquals(to.toString(), pickDate(form.findViewById(R.id.etDateTo), to));
        ((EditText) form.findViewById(R.id.etDetails)).setText(sDetails);
        form.submit(form.findViewById(R.id.btnSubmit));
        // The submission's result reaches the screen through the main looper, so idling is needed
        // before the message line reflects the portal's reply.
        idle();
        return ((TextView) form.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void aParentAppliesForLeaveFromHomesDrawer() {
        LeaveForm form = fromDrawer(LeaveForm.class, R.id.iLeave);

        // This account has three children, and none starts checked, so a parent with several
        // children must pick one.
        assertEquals(3, ((LinearLayout) form.findViewById(R.id.llStudents)).getChildCount());
        assertEquals("Bilal Raza", child(form, 2).getText().toString());
        assertFalse(child(form, 0).isChecked() || child(form, 1).isChecked() || child(form, 2).isChecked());

        child(form, 0).setChecked(true);
        // Dates two and four days ahead make a valid range; the reply carries a number assigned by
        // the portal, hence the pattern match.
        assertTrue(apply(form, 2, 4, "Family wedding").matches("Your leave application #\\d+ has been submitted"));
        assertEquals("Leave Application Submitted", ((TextView) form.findViewById(R.id.tvHeading)).getText().toString());
        // After success the form block is hidden, leaving only the heading and the message.
        assertEquals(View.GONE, form.findViewById(R.id.llForm).getVisibility());
    }

    @Test
    public void aChildsLeaveIconPreChecksThatChildAndEachApplicationIsStored() {
        Home home = home("03001234567", "secret1");
        home.getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, new HomeChilds()).commitNow();
        idle();
        RecyclerView rvChilds = home.findViewById(R.id.rvChilds);
        // Measuring and laying the list out at a tall size makes the RecyclerView create its rows,
        // so the loop below can reach each child's row.
        rvChilds.measure(0, 0);
        rvChilds.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rvChilds.getChildCount(); i++) {
            View vRow = rvChilds.getChildAt(i);
            if (((TextView) vRow.findViewById(R.id.tvName)).getText().toString().equals("Ayesha Raza")) {
                // Only the matching child's leave icon is clicked, which starts the next screen
                // with that child's Student number.
                vRow.findViewById(R.id.ivLeaves).performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        // 15 is the Student number the home list attaches for that child, and the opened form
        // pre-checks the second row from it.
        assertEquals(15, intent.getIntExtra("Student", 0));

        LeaveForm form = open(LeaveForm.class, intent);
        assertTrue(child(form, 1).isChecked());
        assertFalse(child(form, 0).isChecked() || child(form, 2).isChecked());
        // The same application sent twice makes two records.
        String sFirst = apply(form, 1, 1, "Doctor's appointment");
        String sSecond = apply(open(LeaveForm.class, intent), 1, 1, "Doctor's appointment");
        // The number is recovered by stripping every non-digit from the message, e.g. a message
        // with #7 gives 7, and the second submission must then read #8.
        int iFirst = Integer.parseInt(sFirst.replaceAll("\\D", ""));
        assertEquals("Your leave application #" + (iFirst + 1) + " has been submitted", sSecond);
    }

    @Test
    public void aLoneChildIsPreCheckedInBothForms() {
        Home home = home("03007654321", "secret2");
        // This account has a single child, and both the leave form and the withdraw form check it
        // up front.
        assertTrue(child(fromDrawer(home, LeaveForm.class, R.id.iLeave), 0).isChecked());
        assertTrue(WithdrawFormTest.child(fromDrawer(home, WithdrawForm.class, R.id.iWithdraw), 0).isChecked());
    }

    @Test
    public void submitRefusesOneMissingFieldAtATimeInOrder() {
        LeaveForm form = fromDrawer(LeaveForm.class, R.id.iLeave);
        View btnSubmit = form.findViewById(R.id.btnSubmit);

        // Each submit reports only the first failing check, in a fixed order: child, from date, to
        // date, details, then connection.
        form.submit(btnSubmit);
        assertEquals("Please select a Child", snackbar(form));
        child(form, 1).setChecked(true);
        form.submit(btnSubmit);
        assertEquals("Please select the Leave From Date", snackbar(form));
        pickDate(form.findViewById(R.id.etDateFrom), LocalDate.now().plusDays(5));
        form.submit(btnSubmit);
        assertEquals("Please select the Leave To Date", snackbar(form));
        // A to date three days before the from date still gets past this step, so the next refusal
        // is about the details.
        pickDate(form.findViewById(R.id.etDateTo), LocalDate.now().plusDays(2));
        ((EditText) form.findViewById(R.id.etDetails)).setText("  ");
        form.submit(btnSubmit);
        assertEquals("Please enter the Application Details", snackbar(form));
        ((EditText) form.findViewById(R.id.etDetails)).setText("Travelling");
        // Going offline makes the connection check refuse the submission before anything reaches
        // the portal's answer.
        offline(true);
        form.submit(btnSubmit);
        assertEquals("Please connect to Internet first", snackbar(form));

        // The portal refuses an end before the start; its message shows and submit stays open.
        offline(false);
        form.submit(btnSubmit);
        assertEquals("DateTo can not be before DateFrom", snackbar(form));
        // The button stays enabled after a refused submission, so the parent can correct the form
        // and send it again.
        assertTrue(btnSubmit.isEnabled());
    }
}
