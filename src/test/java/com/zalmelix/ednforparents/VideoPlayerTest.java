/*
 * Tests VideoPlayer, an activity driven by its "Video" extra. A plain address is loaded into
 * ExoPlayer and the player is released on stop. A YouTube address is handed to another app through
 * ACTION_VIEW, and the activity finishes. A missing address toasts and finishes. A playback error
 * shows a dialog whose OK finishes the activity. FirebaseApp is set up before each test, and FILES
 * gives the portal's files address.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.firebase.FirebaseApp;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoPlayerTest extends PortalTest {

    /**
     * Derived from the "api.server" system property by replacing "api/parents/" with "files/"; a
     * missing property fails at class load.
     */
    static final String FILES = System.getProperty("api.server").replace("api/parents/", "files/");

    /**
     * The host's part at the process start (Firebase's init provider): VideoPlayer is opened
     * from other screens, after App.
     */
    @Before
    public void startFirebase() {
        // VideoPlayer expects FirebaseApp to exist already, so the test sets it up before each
        // test.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    static Intent video(String sVideo) {
        return new Intent().putExtra("Video", sVideo);
    }

    @Test
    public void playsTheVideoAddressWithExoPlayer() throws Exception {
        // An address that takes its time to answer keeps the player buffering while the test looks.
        try (ServerSocket slow = new ServerSocket(0)) {
            String sVideo = "http://127.0.0.1:" + slow.getLocalPort() + "/lesson.mp4";
            ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, video(sVideo)).setup();
            VideoPlayer player = controller.get();
            assertEquals(sVideo, player.player.getCurrentMediaItem().localConfiguration.uri.toString());
            assertEquals(Player.STATE_BUFFERING, player.player.getPlaybackState());
            assertTrue(player.playerView.getPlayer() == player.player);
            controller.pause().stop();
            // Stopping releases ExoPlayer and clears the player field.
            assertNull(player.player);
            controller.destroy();
        }
    }

    @Test
    public void youTubeGoesToAnotherAppAndNoAddressCloses() {
        String sYouTube = "https://www.youtube.com/watch?v=abc123";
        // Only create runs: the redirect and the finish happen in onCreate.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, video(sYouTube)).create().get();
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(sYouTube, view.getDataString());
        assertTrue(player.isFinishing());

        player = Robolectric.buildActivity(VideoPlayer.class, new Intent()).create().get();
        assertEquals("No Video Found, please re-try.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPlaybackErrorShowsTheDialogWhoseOkCloses() throws Exception {
        // The files address of a text file, which the player cannot play.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, video(FILES + "notice.txt")).setup().get();
        // Up to 100 rounds of 100 ms real sleep plus 100 ms looper time, about 10 seconds at most,
        // ending as soon as a dialog appears.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            // The player's own thread times its work by the clock, which only moves when told.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video Play Error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
    }
}
