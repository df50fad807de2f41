/*
 * Tests the list sections of Student: homework, timetable, attendance, billing, exams, documents
 * and comments. Helpers open a section for a given child id, flatten the shown records into
 * strings, read a view's text, and check for the empty view. Tests compare those strings for
 * children 12, 15 and 18 and check the cache files left in app storage. Homework is checked both
 * with the portal refusing and answering. Documents are driven through Robolectric's
 * DownloadManager shadow and a download-complete broadcast.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class StudentSectionsTest extends PortalTest {

    /** Student built with the "Child" from students.json, then the drawer's item iItem opened. */
    static Student open(App app, String sId, int iItem) throws Exception {
        // Unlike StudentTest.child, the info fields are passed as empty strings, which these list
        // sections do not need.
        JSONArray jStudents = new JSONArray(Common.readFile(app, "students.json"));
        Child objChild = new Child();
        for (int i = 0; i < jStudents.length(); i++) {
            JSONObject j = jStudents.getJSONObject(i);
            // If no entry matches sId, objChild stays the default Child.
            if (j.getString("Id").equals(sId))
                objChild = new Child(Integer.valueOf(sId), j.getString("Name"), j.getString("RegistrationNo"), j.getString("Class"), j.getString("Section"), j.getString("School"),
                        j.getString("Gender"), j.getString("Status"), j.getString("Picture"), "", "", "", "", 0, 0, 0, j.getString("Message"));
        }
        Student student = Robolectric.buildActivity(Student.class, new Intent(app, Student.class).putExtra("Child", objChild)).setup().get();
        // Calls Student's handler directly with item iItem instead of sending a "Section" extra.
        student.onNavigationItemSelected(student.navigationView.getMenu().getItem(iItem));
        idle();
        return student;
    }

    /** The shown rows, one "title|text|note" line each, "*" after a marked one. */
    static String rows(Student student) {
        LinearLayout llRecords = student.findViewById(R.id.llRecords);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < llRecords.getChildCount(); i++) {
            View vRow = llRecords.getChildAt(i);
            sb.append(((TextView) vRow.findViewById(R.id.tvTitle)).getText()).append('|').append(((TextView) vRow.findViewById(R.id.tvText)).getText()).append('|')
                    .append(((TextView) vRow.findViewById(R.id.tvNote)).getText()).append(((ColorDrawable) vRow.getBackground()).getColor() == 0xffffcc80 ? "*" : "").append('\n');
        }
        return sb.toString();
    }

    /** The text of a view on the shown section (flScreen), or anywhere for the snackbar. */
    static String text(Student student, int iId) {
        // The snackbar is outside flScreen, so for it the whole decor view is searched.
        View vScreen = iId == R.id.snackbar_text ? student.getWindow().getDecorView() : student.findViewById(R.id.flScreen);
        return ((TextView) vScreen.findViewById(iId)).getText().toString();
    }

    static boolean empty(Student student) {
        // Needs both: the empty view visible and no rows at all.
        return student.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE && rows(student).isEmpty();
    }

    @Test
    public void homeworkShowsTheCacheThenTheChildsOwnNewestFirstWithTodaysMarked() throws Exception {
        App app = signIn("03001234567", "secret1");
        // The same "dd-MMM-yyyy" pattern as the records, so today's rows can be predicted.
        String sToday = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        // A cache written oldest first, with one old row and one row for today.
        Common.writeFile(app, "homework-12.json", "[{\"Date\":\"01-Jan-2020\",\"Subject\":\"History\",\"Homework\":\"Old\"},{\"Date\":\"" + sToday + "\",\"Subject\":\"Art\",\"Homework\":\"Draw\"}]");

        // The portal refuses: the cache stays, newest first, with the red snackbar.
        App.sAccountId = "999";
        Student student = open(app, "12", 5);
        assertEquals("Ahmed Raza", text(student, R.id.tvStudentName));
        assertEquals("# GV-2019-112", text(student, R.id.tvStudentRegNo));
        assertEquals("Grade 5 (A)", text(student, R.id.tvClassSection));
        assertEquals(0xffe96800, ((ColorDrawable) student.findViewById(R.id.llSeparator).getBackground()).getColor());
        // The cache is shown sorted newest first, with today's row marked "*".
        assertEquals("Art|Draw|" + sToday + "*\nHistory|Old|01-Jan-2020\n", rows(student));
        assertEquals("An ERROR occurred, please re-try", text(student, R.id.snackbar_text));

        App.sAccountId = "101";
        student = open(app, "12", 5);
        assertTrue(rows(student).startsWith("Mathematics|Exercise 4.2, questions 1 to 10.|" + sToday + "*\nEnglish|"));
        // The last row is dated 86400000 ms, one day, before now.
        assertTrue(rows(student).endsWith("|Learn the parts of a plant.|" + new SimpleDateFormat("dd-MMM-yyyy").format(new Date(System.currentTimeMillis() - 86400000L)) + "\n"));
        // Three entries and no old cached row left, so the fetched list replaced the cache instead
        // of being merged into it.
        assertEquals(3, new JSONArray(Common.readFile(app, "homework-12.json")).length());

        // A row with a Video opens VideoPlayer with its address; a row without one starts nothing.
        LinearLayout llRecords = student.findViewById(R.id.llRecords);
        // Clears earlier starts, so the next check sees only what this click started.
        shadowOf(student).clearNextStartedActivities();
        llRecords.getChildAt(2).performClick();
        Intent video = shadowOf(student).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        // The Video extra is the portal files address from VideoPlayerTest.FILES plus the file
        // name.
        assertEquals(VideoPlayerTest.FILES + "parts-of-a-plant.mp4", video.getStringExtra("Video"));
        llRecords.getChildAt(1).performClick();
        assertNull(shadowOf(student).getNextStartedActivity());

        assertEquals("Urdu|Write page 12 neatly.|" + sToday + "*\n", rows(open(app, "15", 5)));
        // Child 18 has no homework, so both the empty view and no rows are expected.
        assertTrue(empty(open(app, "18", 5)));
    }

    @Test
    public void timetableExamsAndCommentsListTheChildsOwnRecords() throws Exception {
        App app = signIn("03001234567", "secret1");
        // Items 6, 9 and 11 are Timetable, Exams and Comments; each shows only the given child's
        // records, and a child without any gets the empty view.
        assertEquals("Mathematics|Mr. Asif Ali|Monday, 08:00 - 08:40\nEnglish|Ms. Hina Akhtar|Monday, 08:40 - 09:20\nScience|Mr. Naveed Iqbal|Tuesday, 08:00 - 08:40\n", rows(open(app, "12", 6)));
        assertTrue(empty(open(app, "18", 6)));
        assertEquals("Mathematics|Marks: 42 / 50|Mid Term 2026\nEnglish|Marks: 38 / 50|Mid Term 2026\n", rows(open(app, "12", 9)));
        assertTrue(empty(open(app, "15", 9)));
        assertTrue(rows(open(app, "15", 11)).contains("Ms. Sadia Khan|Lovely drawing work.|"));
        assertTrue(empty(open(app, "18", 11)));
    }

    @Test
    public void attendanceCountsEachStatus() throws Exception {
        App app = signIn("03001234567", "secret1");
        Student student = open(app, "12", 7);
        // Child 12 has four records: 2 present, 1 absent and 1 on leave.
        assertEquals("Present: 2   Absent: 1   Leave: 1", text(student, R.id.tvSummary));
        assertTrue(rows(student).contains("|Absent|"));
        assertEquals("Present: 1   Absent: 1   Leave: 0", text(open(app, "15", 7), R.id.tvSummary));
    }

    @Test
    public void billingMarksUnpaidVouchersAndKeepsThem() throws Exception {
        App app = signIn("03001234567", "secret1");
        // Unpaid vouchers carry "*", paid ones do not.
        assertEquals("Dec-2026|Amount: 6500|Due Date: 10-Dec-2026   UNPAID*\nNov-2026|Amount: 6500|Due Date: 10-Nov-2026   Paid\n", rows(open(app, "12", 8)));
        // Both vouchers are cached in billing-12.json.
        assertEquals(2, new JSONArray(Common.readFile(app, "billing-12.json")).length());
        assertEquals("Dec-2026|Amount: 5200|Due Date: 10-Dec-2026   UNPAID*\nNov-2026|Amount: 5200|Due Date: 10-Nov-2026   UNPAID*\n", rows(open(app, "15", 8)));
    }

    @Test
    public void aDocumentDownloadsIntoTheAppDirAndOpensWhenCompleted() throws Exception {
        App app = signIn("03001234567", "secret1");
        assertTrue(empty(open(app, "15", 10)));
        Student student = open(app, "12", 10);
        // Documents rows have no note, so each line ends with "|".
        assertEquals("Timetable Grade 5|Tap to download|\nReport Card Mid Term|Tap to download|\n", rows(student));

        ((LinearLayout) student.findViewById(R.id.llRecords)).getChildAt(1).performClick();
        // Clicking row 1 queues request 0 with DownloadManager.
        ShadowDownloadManager shadowManager = shadowOf((DownloadManager) student.getSystemService(DownloadManager.class));
                DownloadManager.Request request = shadowManager.getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/report-card.pdf"));
        Uri uFile = Uri.fromFile(new File(App.APP_DIR, "report-card.pdf"));
        // The destination is the document's file name under App.APP_DIR.
        assertEquals(uFile, shadowOf(request).getDestination());

        // Ids count from 0. The host's part: the download completes and the system says so.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast id matches request 0, so Student opens that file with ACTION_VIEW typed
        // application/pdf and toasts.
        student.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent view = shadowOf(student).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uFile, view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());

        ((LinearLayout) student.findViewById(R.id.llRecords)).getChildAt(0).performClick();
        // Row 0's download is request 1; marking it failed leads to the failure toast.
        shadowOf(shadowManager.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        student.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertEquals("Download failed, please re-try", ShadowToast.getTextOfLatestToast());
    }
}
