/*
 * Tests the admission inquiry form as a visitor opens it from the login screen and as a signed-in
 * parent opens it from Home's drawer. A visitor gets an empty form, while a parent finds their
 * details filled in. Both finish through submitted, which completes the rest and checks that the
 * confirmation replaces the form. Other tests check the order in which submit refuses fields, and
 * that the screen closes itself when offline or when the portal refuses the account.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InquiryFormTest extends FormTest {

    /** Opens the form from the login screen's link, before sign-in. */
    public static InquiryForm fromLoginScreen() {
        // Builds a fresh login screen with no extras and calls its inquiry link handler directly,
        // passing no view.
        App app = Robolectric.buildActivity(App.class).setup().get();
        app.inquiryForm(null);
        return open(InquiryForm.class, shadowOf(app).getNextStartedActivity());
    }

    public static String text(InquiryForm form, int iId) {
        return ((TextView) form.findViewById(iId)).getText().toString();
    }

    public static String error(InquiryForm form, int iId) {
        return ((TextInputLayout) form.findViewById(iId)).getError().toString();
    }

    public static void type(InquiryForm form, int iId, String sText) {
        ((EditText) form.findViewById(iId)).setText(sText);
    }

    public static String items(Spinner spinner) {
        String sItems = "";
        // Each item is followed by "|", so a list ends with one: items A and B give "A|B|".
        for (int i = 0; i < spinner.getCount(); i++) sItems += spinner.getItemAtPosition(i) + "|";
        return sItems;
    }

    /** Completes what the prefill leaves open, picks the second class and submits. */
    public static void submitted(InquiryForm form) {
        // Gender position 1 and class position 2 skip the prompt at position 0, so class 2 is the
        // second real class.
        type(form, R.id.etStudent, "Hamza Raza");
        ((Spinner) form.findViewById(R.id.spnrGender)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spnrClass)).setSelection(2);
        form.submit(form.findViewById(R.id.btnSubmit));
        idle();
        assertEquals("Inquiry Submitted", text(form, R.id.tvHeading));
        // The inquiry number varies per submission, so only its digits are matched.
        assertTrue(text(form, R.id.tvMessage).matches("Your inquiry #\\d+ has been received, the school will contact you soon"));
        // The form layout is hidden once the confirmation is shown.
        assertEquals(View.GONE, form.findViewById(R.id.llForm).getVisibility());
    }

    @Test
    public void aVisitorSendsAnInquiryFromTheLoginScreen() {
        InquiryForm form = fromLoginScreen();

        assertEquals("Admissions are open for the session 2026-27. Fill in the form and the school will contact you.", text(form, R.id.tvMessage));
        // Schools and classes follow their positions, not the portal's order.
        assertEquals("Select School|Green Valley School - Main Campus|Green Valley School - Model Town|Green Valley School - Gulberg|",
                items(form.findViewById(R.id.spnrSchool)));
        assertEquals("Select Class|Playgroup|Nursery|Grade 1|Grade 2|Grade 3|Grade 4|Grade 5|Grade 8|",
                items(form.findViewById(R.id.spnrClass)));
        assertEquals("", text(form, R.id.etFather));

        type(form, R.id.etFather, "Kashif Mehmood");
        type(form, R.id.etAddress, "7 Model Town, Lahore");
        type(form, R.id.etMobileNo, "03214567890");
        type(form, R.id.etCnicNo, "3520298765431");
        ((Spinner) form.findViewById(R.id.spnrSchool)).setSelection(3);
        submitted(form);
    }

    @Test
    public void aSignedInParentFindsTheirDetailsFilledIn() {
        InquiryForm form = fromDrawer(InquiryForm.class, R.id.iInquiry);

        assertEquals("Imran Raza", text(form, R.id.etFather));
        assertEquals("12-B Gulberg III, Lahore", text(form, R.id.etAddress));
        assertEquals("0421234567", text(form, R.id.etPhoneNo));
        assertEquals("03001234567", text(form, R.id.etMobileNo));
        assertEquals("3520112345671", text(form, R.id.etCnicNo));
        // The parent's school is selected by its key, checked here as "3", not by its position.
        assertEquals("3", ((KeyValue) ((Spinner) form.findViewById(R.id.spnrSchool)).getSelectedItem()).getKey());
        submitted(form);
    }

    @Test
    public void submitRefusesOneFaultAtATimeInOrder() {
        InquiryForm form = fromLoginScreen();
        View btnSubmit = form.findViewById(R.id.btnSubmit);

        // Each step fixes the field refused just before and submits again, so each message shows
        // that every earlier check passed.
        type(form, R.id.etStudent, "Ali ");
        form.submit(btnSubmit);
        assertEquals("Please enter the valid Child Name", error(form, R.id.tilStudent));
        type(form, R.id.etStudent, "Ali Hassan");
        form.submit(btnSubmit);
        // Gender, and later school and class, refusals show as snackbars rather than as field
        // errors.
        assertEquals("Please select the Gender", snackbar(form));
        ((Spinner) form.findViewById(R.id.spnrGender)).setSelection(2);
        type(form, R.id.etFather, "Ali");
        form.submit(btnSubmit);
        assertEquals("Please enter the valid Father Name", error(form, R.id.tilFather));
        type(form, R.id.etFather, "Hassan Ali");
        type(form, R.id.etAddress, "Lhr");
        form.submit(btnSubmit);
        assertEquals("Please enter the valid Home Address", error(form, R.id.tilAddress));
        type(form, R.id.etAddress, "5 Mall Road, Lahore");
        type(form, R.id.etMobileNo, "0300123456");
        form.submit(btnSubmit);
        assertEquals("Please enter the valid Mobile No", error(form, R.id.tilMobileNo));
        type(form, R.id.etMobileNo, "03001234567");
        type(form, R.id.etCnicNo, "352011234567");
        form.submit(btnSubmit);
        assertEquals("Please enter your valid CNIC Number", error(form, R.id.tilCnicNo));
        type(form, R.id.etCnicNo, "3520112345671");
        form.submit(btnSubmit);
        assertEquals("Please select the School", snackbar(form));
        ((Spinner) form.findViewById(R.id.spnrSchool)).setSelection(1);
        form.submit(btnSubmit);
        assertEquals("Please select the Class", snackbar(form));
        ((Spinner) form.findViewById(R.id.spnrClass)).setSelection(1);
        // Connectivity is checked last, after every field passes.
        offline(true);
        form.submit(btnSubmit);
        assertEquals("Please connect to Internet first", snackbar(form));
    }

    @Test
    public void theScreenClosesWhenOfflineOrRefused() {
        offline(true);
        // Opening the form offline shows two toasts, the connection message and a
        // check-your-connection message, and finishes the screen.
        InquiryForm form = fromLoginScreen();
        assertTrue(ShadowToast.showedToast("Please connect to Internet first"));
        assertEquals("Please check your Internet Connection and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        offline(false);
        // An account id the portal does not know makes the form refuse with "Invalid Account" and
        // finish.
        App.sAccountId = "999";
        // The finished form still serves as the context for the next intent.
        form = open(InquiryForm.class, new Intent(form, InquiryForm.class));
        assertEquals("Invalid Account", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }
}
