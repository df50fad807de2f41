/*
 * Checks the dashboard's children list on Home: each child's row, its three counters and border
 * colour, the dashboard pages and their URLs, and where taps on a row lead. Helpers read a row's
 * state back by child name. idleFor(1000) lets the sync run after Home opens, so each test
 * compares the list before and after it. Counters first come from files already stored for the
 * child, then from the sync.
 */
package com.zalmelix.ednforparents;

import static com.zalmelix.ednforparents.HomeTest.homeAsAppStartsIt;
import static com.zalmelix.ednforparents.HomeTest.idleFor;
import static com.zalmelix.ednforparents.HomeTest.snackbar;
import static com.zalmelix.ednforparents.HomeTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A tall screen, so every child's row is laid out. */
@Config(qualifiers = "h1200dp")
public class HomeChildsTest extends PortalTest {

    /**
     * Looks only at rows the RecyclerView has laid out, so a child out of sight is not found and
     * the lookup throws AssertionError rather than returning null; the tall screen set on the
     * class keeps every row laid out.
     */
    static View row(Home home, String sName) {
        RecyclerView rvChilds = home.findViewById(R.id.rvChilds);
        for (int i = 0; i < rvChilds.getChildCount(); i++) {
            TextView tvName = rvChilds.getChildAt(i).findViewById(R.id.tvName);
            if (tvName != null && tvName.getText().toString().equals(sName)) return rvChilds.getChildAt(i);
        }
        throw new AssertionError("no row for " + sName);
    }

    /** The row's unread notifications, unpaid vouchers and today's homework; "-" when not shown. */
    static String counts(View vRow) {
        // Joins the three counters with single spaces, a hidden one as "-": notifications hidden,
        // unpaid 1 and homework 2 give "- 1 2".
        String sCounts = "";
        for (int iCount : new int[] { R.id.tvNotifications, R.id.tvBilling, R.id.tvHomework }) {
            TextView tvCount = vRow.findViewById(iCount);
            sCounts += (sCounts.isEmpty() ? "" : " ") + (tvCount.getVisibility() == View.VISIBLE ? tvCount.getText() : "-");
        }
        return sCounts;
    }

    static int border(View vRow) {
        // The border colour is read from the ColorDrawable background; a background of another
        // drawable type would make this cast throw.
        return ((ColorDrawable) vRow.findViewById(R.id.llBorder).getBackground()).getColor();
    }

    static String pageLoaded(Home home, int iPage) {
        // Finds the dashboard fragment by its "Dashboard" tag, then the WebView of the given page,
        // and gives the URL its shadow last saw loaded; page 0 is Children, 1 Blog and 2 Events,
        // as the titles show.
        HomeDashboard fDashboard = (HomeDashboard) home.getSupportFragmentManager().findFragmentByTag("Dashboard");
        return shadowOf((WebView) fDashboard.objAdapter.getItem(iPage).getView()).getLastLoadedUrl();
    }

    @Test
    public void dashboardListsTheChildrenSyncsTheirCountsAndOpensThem() {
        // The "Tab" extra (Events) passes from App through Home to the dashboard.
        Home home = startHome("03001234567", "secret1", 2);
        ViewPager viewPager = home.findViewById(R.id.viewPager);
        // Tab 2 passed to startHome must land on the Events page.
        assertEquals(2, viewPager.getCurrentItem());
        assertEquals("Children Blog Events", viewPager.getAdapter().getPageTitle(0) + " " + viewPager.getAdapter().getPageTitle(1) + " " + viewPager.getAdapter().getPageTitle(2));
        assertEquals(App.sEvents, pageLoaded(home, 2));
        assertEquals(App.sBlog, pageLoaded(home, 1));
        // The blog URL is also kept in the app's preferences under "Blog".
        assertEquals(App.sBlog, home.getSharedPreferences(App.APP_INFO, 0).getString("Blog", ""));

        viewPager.setCurrentItem(0);
        idle();
        // Only students.json is stored yet: no counts.
        assertEquals("- - -", counts(row(home, "Ahmed Raza")));

        // One simulated second lets the sync run and its results reach the announcement bar and
        // the rows.
        idleFor(1000);
        TextView stvAnnouncements = home.findViewById(R.id.stvAnnouncements);
        assertEquals(View.VISIBLE, stvAnnouncements.getVisibility());
        assertEquals("School will remain closed on Friday due to the parent teacher meeting preparations.", stvAnnouncements.getText().toString());
        // Synced: unpaid vouchers and today's homework (yesterday's is not counted).
        assertEquals("- 1 2", counts(row(home, "Ahmed Raza")));
        assertEquals("- 2 1", counts(row(home, "Ayesha Raza")));
        assertEquals("- - -", counts(row(home, "Bilal Raza")));
        // Each border colour follows the child's synced state; the red one goes with the
        // overdue-fee message checked below.
        assertEquals(Color.parseColor("#eeeeee"), border(row(home, "Ahmed Raza")));
        assertEquals(Color.parseColor("#cc0000"), border(row(home, "Ayesha Raza")));
        assertEquals(Color.parseColor("#1e2830"), border(row(home, "Bilal Raza")));
        assertEquals("Fee of Nov-2026 is overdue, please pay it soon.", ((TextView) row(home, "Ayesha Raza").findViewById(R.id.tvMessage)).getText().toString());

        row(home, "Ahmed Raza").performClick();
        // Tapping the row body opens Student for that child with no Section extra; the icon taps
        // below name the section to open instead.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Student.class.getName(), next.getComponent().getClassName());
        assertEquals(12, ((Child) next.getSerializableExtra("Child")).iStudent);
        assertNull(next.getStringExtra("Section"));
        int[] iIcons = { R.id.ivNotifications, R.id.ivBilling, R.id.ivHomework };
        String[] sSections = { "Notifications", "Billing", "Homework" };
        for (int i = 0; i < iIcons.length; i++) {
            row(home, "Ayesha Raza").findViewById(iIcons[i]).performClick();
            next = shadowOf(home).getNextStartedActivity();
            assertEquals(Student.class.getName(), next.getComponent().getClassName());
            assertEquals(15, ((Child) next.getSerializableExtra("Child")).iStudent);
            assertEquals(sSections[i], next.getStringExtra("Section"));
        }
        // The leave icon opens LeaveForm and passes only the student id, as an int extra, rather
        // than the whole Child.
        row(home, "Ayesha Raza").findViewById(R.id.ivLeaves).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(LeaveForm.class.getName(), next.getComponent().getClassName());
        assertEquals(15, next.getIntExtra("Student", 0));
    }

    @Test
    public void countsOnlyUnreadUnpaidAndTodaysAndTheSyncChangesThem() {
        App app = signIn("03007654321", "secret2");
        // Dates use the form the homework records carry, day, English month abbreviation and year;
        // yesterday is now minus 86400000 ms, exactly 24 hours.
        String sToday = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date());
        String sYesterday = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 86400000L));
        // Each file holds three records of which two count: two "U" statuses, two "No" paid flags
        // and two dated today, hence "2 2 2" before any sync.
        Common.writeFile(app, "notifications-21.json", "[{\"Status\":\"U\"},{\"Status\":\"R\"},{\"Status\":\"U\"}]");
        Common.writeFile(app, "billing-21.json", "[{\"Paid\":\"No\"},{\"Paid\":\"Yes\"},{\"Paid\":\"No\"}]");
        Common.writeFile(app, "homework-21.json", "[{\"Date\":\"" + sToday + "\"},{\"Date\":\"" + sYesterday + "\"},{\"Date\":\"" + sToday + "\"}]");
        Home home = homeAsAppStartsIt(0);
        idle();
        assertEquals("2 2 2", counts(row(home, "Fatima Khan")));

        // The portal has one paid voucher and one homework for today; notifications are kept.
        idleFor(1000);
        // After the sync, billing with no unpaid voucher is hidden ("-"), while notifications stay
        // at the stored 2.
        assertEquals("2 - 1", counts(row(home, "Fatima Khan")));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void childrenThatReplaceTheEmptyLayoutEachShowWhenScrolledTo() {
        App app = signIn("03001234567", "secret1");
        // An empty stored list makes Home open with the empty layout, so the rows found later must
        // come from the sync replacing it.
        Common.writeFile(app, "students.json", "[]");
        Home home = homeAsAppStartsIt(0);
        idle();
        idleFor(1000);
        // The first child is at the bottom, out of sight, until the list is scrolled down.
        ((RecyclerView) home.findViewById(R.id.rvChilds)).scrollToPosition(0);
        idle();
        // row throws when the child's row is not laid out, so this call is itself the assertion.
        row(home, "Bilal Raza");
    }

    @Test
    public void noChildrenShowsTheEmptyLayoutAndARefusedSyncTheRedSnackbar() {
        App app = signIn("03005555555", "secret3");
        // An account the portal no longer knows.
        app.getSharedPreferences(App.APP_INFO, 0).edit().putString("AccountId", "999").commit();
        Home home = homeAsAppStartsIt(0);
        idle();
        RecyclerView rvChilds = home.findViewById(R.id.rvChilds);
        // The empty layout is the list's only child, a bare TextView holding the message.
        assertEquals(1, rvChilds.getChildCount());
        assertEquals("No child is linked to your account yet.", ((TextView) rvChilds.getChildAt(0)).getText().toString());

        idleFor(1000);
        assertEquals("An ERROR occurred, please re-try", snackbar(home));
        // The snackbar text's grandparent is the snackbar view, whose background must carry the
        // red error colour.
        assertEquals(Color.parseColor("#cc0000"), ((ColorDrawable) ((View) home.findViewById(R.id.snackbar_text).getParent().getParent()).getBackground()).getColor());
        assertEquals(1, rvChilds.getChildCount());
    }
}
