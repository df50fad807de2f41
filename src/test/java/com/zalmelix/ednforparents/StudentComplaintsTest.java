/*
 * Checks the Complaints section of Student for child 12. It first reads the child's stored
 * complaints. It then opens the new-complaint screen and presses Save three times: with nothing
 * chosen, with only a type chosen, and with both a type and text. The first two saves must each
 * stop with a snackbar. The third must toast, return to the list with the new row, and leave the
 * other child's list without that row.
 */
package com.zalmelix.ednforparents;

import static com.zalmelix.ednforparents.StudentSectionsTest.open;
import static com.zalmelix.ednforparents.StudentSectionsTest.rows;
import static com.zalmelix.ednforparents.StudentSectionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StudentComplaintsTest extends PortalTest {

    @Test
    public void theChildsComplaintsAndANewOneThatRefusesAMissingTypeOrText() throws Exception {
        App app = signIn("03001234567", "secret1");
        // Drawer item 4 is Complaints, opened through the shared helper from StudentSectionsTest.
        Student student = open(app, "12", 4);
        assertTrue(rows(student).contains("Transport|The van arrives late in the morning.|"));
        // Rows are "title|text|note" lines, so a bare substring check proves that no row of this
        // child carries the text.
        assertFalse(rows(student).contains("Late fine"));
        assertEquals(4, new JSONObject(Common.readFile(app, "complaints.json")).getJSONArray("Types").length());

        student.findViewById(R.id.btnNew).performClick();
        idle();
        assertEquals("ComplaintNew", student.getCurrentFragment());
        // The new-complaint screen keeps drawer item 4 ticked, as it belongs to the Complaints
        // section.
        assertTrue(student.navigationView.getMenu().getItem(4).isChecked());

        student.findViewById(R.id.btnSave).performClick();
        idle();
        // Text is empty too, but the type is checked first, so its message is the one shown.
        assertEquals("Please select the Complaint Type", text(student, R.id.snackbar_text));
        ((Spinner) student.findViewById(R.id.spnrType)).setSelection(1);
        student.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Please enter the Complaint Details", text(student, R.id.snackbar_text));

        // nanoTime makes the text unique per run, so a complaint left by an earlier run cannot
        // satisfy the later checks.
        String sComplaint = "The diary was not checked " + System.nanoTime();
        ((EditText) student.findViewById(R.id.etComplaint)).setText(sComplaint);
        student.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Your Complaint has been Submitted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Complaints", student.getCurrentFragment());
        // Spinner position 1 comes back as the "Academics" title on the new row.
        assertTrue(rows(student).contains("Academics|" + sComplaint + "|"));

        // The complaint must not show under child 15, so it is filed only for the child whose
        // screen sent it.
        assertFalse(rows(open(app, "15", 4)).contains(sComplaint));
    }
}
