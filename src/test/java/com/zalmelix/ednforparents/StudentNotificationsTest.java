/*
 * Exercises StudentNotifications, which shows the notifications-<child id>.json file from app
 * storage in a RecyclerView. Each test writes these files directly and opens Student on the
 * Notifications section. The tests check that rows come newest first. They check that a tap on the
 * status marks a row read on screen and in the file, and that the read state holds after rows are
 * recycled. They check that an empty or missing file shows the empty layout. MarkReadTask is also
 * run by hand, to check its "OK,<count>" result, where the count covers unread items across
 * children, and its failure path.
 */
package com.zalmelix.ednforparents;

import static com.zalmelix.ednforparents.StudentTest.assertShown;
import static com.zalmelix.ednforparents.StudentTest.child;
import static com.zalmelix.ednforparents.StudentTest.open;
import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class StudentNotificationsTest extends PortalTest {

    /**
     * The index fills the title, the bold message and the day of the date, which is "0" followed
     * by the index, so only 1 to 9 give a two-digit day.
     */
    static String item(int iIndex, String sStatus) {
        return "{\"Index\":" + iIndex + ",\"Title\":\"Notice " + iIndex + "\",\"Message\":\"Text <b>" + iIndex + "</b>\",\"DateTime\":\"2026-11-0" + iIndex + " 09:00:00\",\"Status\":\"" + sStatus + "\"}";
    }

    static StudentNotifications notifications(Student student) {
        // Student tags each section's fragment with its name, so this returns null while another
        // section is shown.
        return (StudentNotifications) student.getSupportFragmentManager().findFragmentByTag("Notifications");
    }

    @Test
    public void listShowsTheNewestOnTopAndATapMarksOneRead() throws Exception {
        App app = signIn("03001234567", "secret1");
        // File order 1, 3, 2 keeps the newest-first check from passing by keeping file order.
        Common.writeFile(app, "notifications-12.json", "[" + item(1, "U") + "," + item(3, "U") + "," + item(2, "R") + "]");
        // Child 15 has a file too, so the row count shows that only child 12's file is listed.
        Common.writeFile(app, "notifications-15.json", "[" + item(1, "U") + "]");

        Student student = open(app, child(app, "12"), "Notifications");
        assertShown(student, 3);
        RecyclerView rvNotifications = notifications(student).rvNotifications;
        assertEquals(3, rvNotifications.getChildCount());
        // top to bottom on the screen
        View[] vRows = new View[3];
        for (int i = 0; i < 3; i++) vRows[i] = rvNotifications.getChildAt(i);
        // RecyclerView child order need not match screen order, so rows are sorted by their top
        // edge before comparing.
        Arrays.sort(vRows, (a, b) -> Integer.compare(a.getTop(), b.getTop()));
        // Row i must be "Notice 3 - i": index 3 is the newest and lands on top.
        for (int i = 0; i < 3; i++) assertEquals("Notice " + (3 - i), ((TextView) vRows[i].findViewById(R.id.tvTitle)).getText().toString());
        // The message is HTML, so "<b>3</b>" is shown as plain "3".
        assertEquals("Text 3", ((TextView) vRows[0].findViewById(R.id.tvMessage)).getText().toString());
        // Only unread rows show the status strip: row 0 is Notice 3 ("U"), row 1 is Notice 2
        // ("R").
        assertEquals(View.VISIBLE, vRows[0].findViewById(R.id.llStatus).getVisibility());
        assertEquals(View.GONE, vRows[1].findViewById(R.id.llStatus).getVisibility());

        vRows[0].findViewById(R.id.tvStatus).performClick();
        idle();
        assertEquals(View.GONE, vRows[0].findViewById(R.id.llStatus).getVisibility());
        JSONArray jFile = new JSONArray(Common.readFile(app, "notifications-12.json"));
        // File order is 1, 3, 2, so Notice 3 sits at array position 1: only that entry turns "R",
        // and position 0 keeps "U".
        assertEquals("U", jFile.getJSONObject(0).getString("Status"));
        assertEquals("R", jFile.getJSONObject(1).getString("Status"));
    }

    @Test
    public void aRowMarkedReadStaysReadWhenScrolledBackTo() throws Exception {
        App app = signIn("03001234567", "secret1");
        String sItems = item(1, "U");
        // Nine items make a list long enough for rows to be recycled while scrolling.
        for (int i = 2; i <= 9; i++) sItems += "," + item(i, "U");
        Common.writeFile(app, "notifications-12.json", "[" + sItems + "]");
        RecyclerView rvNotifications = notifications(open(app, child(app, "12"), "Notifications")).rvNotifications;
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // position 8 must be on screen when the list opens.
        rvNotifications.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.tvStatus).performClick();
        idle();
        // down to the oldest and back up, so the newest row is bound again
        for (int iPosition : new int[] { 0, 3, 8 }) {
            rvNotifications.scrollToPosition(iPosition);
            idle();
        }
        // Position 8 has been bound again by now, and its strip must stay gone, so the read state
        // has to come from the data, not the reused view.
        assertEquals(View.GONE, rvNotifications.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.llStatus).getVisibility());
    }

    @Test
    public void emptyFileShowsTheEmptyLayoutAndMarkReadCountsEveryChild() throws Exception {
        App app = signIn("03001234567", "secret1");
        Common.writeFile(app, "notifications-18.json", "[]");
        Common.writeFile(app, "notifications-12.json", "[" + item(1, "U") + "," + item(2, "U") + "]");
        Common.writeFile(app, "notifications-15.json", "[" + item(1, "U") + "," + item(2, "R") + "]");

        Student student = open(app, child(app, "18"), "Notifications");
        StudentNotifications fragment = notifications(student);
        // An empty list shows one child, the empty-message view, instead of rows.
        assertEquals(1, fragment.rvNotifications.getChildCount());
        assertEquals("No notifications yet.", ((TextView) fragment.rvNotifications.getChildAt(0)).getText().toString());

        // a missing file for this child: read as empty, and the badge counts all children's unread
        new File(app.getFilesDir(), "notifications-18.json").delete();
        LinearLayout llRow = (LinearLayout) LayoutInflater.from(student).inflate(R.layout.student_notifications_item, null);
        // For index 1 on a missing file the task writes "[]" and counts unread items: 0 for child
        // 18, 2 for child 12 and 1 for child 15, which gives "OK,3".
        assertEquals("OK,3", fragment.new MarkReadTask(llRow, 1).doInBackground());
        assertEquals("[]", Common.readFile(app, "notifications-18.json"));

        // without students.json the count fails and a red snackbar asks to re-try
        new File(app.getFilesDir(), "students.json").delete();
        StudentNotifications.MarkReadTask task = fragment.new MarkReadTask(llRow, 1);
        // Calling doInBackground and then onPostExecute runs the task on the test thread, with no
        // executor involved.
        task.onPostExecute(task.doInBackground());
        idle();
        assertEquals("An ERROR occurred, please re-try", ((TextView) student.findViewById(R.id.snackbar_text)).getText().toString());
        // On failure the row's progress bar ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, llRow.findViewById(R.id.llProgressBar).getVisibility());
    }
}
