/*
 * Robolectric tests that open the withdrawal form from the home drawer and drive it through the
 * helpers inherited from FormTest. One test fills every field and submits, checking the list of
 * children, the order of the reasons, the lower bound of the date picker and the confirmation
 * shown afterwards. The other submits again and again, filling one more field each time, to check
 * that validation names the first missing field in a fixed order and that the connection is
 * checked only once every field is filled.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WithdrawFormTest extends FormTest {

    /**
     * Returns the checkbox inside the row at iIndex of llStudents, counted from 0 in layout order.
     */
    public static CheckBox child(WithdrawForm form, int iIndex) {
        return ((LinearLayout) form.findViewById(R.id.llStudents)).getChildAt(iIndex).findViewById(R.id.cbStudent);
    }

    @Test
    public void aParentRequestsAWithdrawalFromHomesDrawer() {
        WithdrawForm form = fromDrawer(WithdrawForm.class, R.id.iWithdraw);

        assertEquals(3, ((LinearLayout) form.findViewById(R.id.llStudents)).getChildCount());
        assertEquals("Ayesha Raza", child(form, 1).getText().toString());
        assertFalse(child(form, 0).isChecked() || child(form, 1).isChecked() || child(form, 2).isChecked());
        // The reasons follow their positions (3, 1, 4, 2 in the portal's order).
        Spinner spnrReason = form.findViewById(R.id.spnrReason);
        String sReasons = "";
        // Joins every entry with a trailing "|", so one comparison checks both the count and the
        // order, including the prompt at position 0.
        for (int i = 0; i < spnrReason.getCount(); i++) sReasons += spnrReason.getItemAtPosition(i) + "|";
        assertEquals("Select Reason|Relocation to another city|Not satisfied with studies|Financial reasons|Other|", sReasons);

        // The picked day is written as yyyy-MM-dd; the picker starts at this moment (no past day).
        LocalDate day = LocalDate.now().plusDays(9);
        assertEquals(day.toString(), pickDate(form.findViewById(R.id.etDate), day));
        // The lower bound must fall within the last 60000 ms, so it comes from the current time
        // when the dialog opened rather than from a fixed day.
        long lMinDate = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate();
        assertTrue(lMinDate <= System.currentTimeMillis() && lMinDate > System.currentTimeMillis() - 60000);

        child(form, 1).setChecked(true);
        // Position 3 is "Financial reasons", since position 0 holds the "Select Reason" prompt.
        spnrReason.setSelection(3);
        ((EditText) form.findViewById(R.id.etDetails)).setText("Moving to Karachi");
        form.submit(form.findViewById(R.id.btnSubmit));
        idle();
        assertEquals("Withdrawal Request Submitted", ((TextView) form.findViewById(R.id.tvHeading)).getText().toString());
        // Only the shape of the request number is checked, because its value comes from the
        // submission.
        assertTrue(((TextView) form.findViewById(R.id.tvMessage)).getText().toString().matches("Your withdrawal request #\\d+ has been submitted"));
        assertEquals(View.GONE, form.findViewById(R.id.llForm).getVisibility());
    }

    @Test
    public void submitRefusesOneMissingFieldAtATimeInOrder() {
        WithdrawForm form = fromDrawer(WithdrawForm.class, R.id.iWithdraw);
        View btnSubmit = form.findViewById(R.id.btnSubmit);

        form.submit(btnSubmit);
        assertEquals("Please select a Child", snackbar(form));
        child(form, 2).setChecked(true);
        form.submit(btnSubmit);
        assertEquals("Please select the Withdrawal Date", snackbar(form));
        pickDate(form.findViewById(R.id.etDate), LocalDate.now().plusDays(3));
        form.submit(btnSubmit);
        assertEquals("Please select the Withdrawal Reason", snackbar(form));
        ((Spinner) form.findViewById(R.id.spnrReason)).setSelection(1);
        ((EditText) form.findViewById(R.id.etDetails)).setText("   ");
        form.submit(btnSubmit);
        assertEquals("Please enter the Application Details", snackbar(form));
        ((EditText) form.findViewById(R.id.etDetails)).setText("Relocating");
        offline(true);
        form.submit(btnSubmit);
        assertEquals("Please connect to Internet first", snackbar(form));
        // A refusal while offline leaves the button enabled, so the parent can submit again.
        assertTrue(btnSubmit.isEnabled());
    }
}
