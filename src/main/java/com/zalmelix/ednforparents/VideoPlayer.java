/*
 * Plays the video URL passed in the "Video" intent extra full-screen with ExoPlayer, or hands
 * YouTube links to another app through ACTION_VIEW. setupPlayer builds or reuses the player and
 * loads the URL; releasePlayer saves the play flag, window index and position into fields and
 * frees the player, so the next setupPlayer resumes from the same spot. The lifecycle callback
 * that drives these two depends on the API level: from 24 on, onStart and onStop do it, and below
 * 24, onResume and onPause do. Reaching the end of playback finishes the activity, and a playback
 * error shows a dialog whose OK button finishes it.
 */
package com.zalmelix.ednforparents;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class VideoPlayer extends AppCompatActivity implements Player.Listener {

    public PlayerView playerView;
    public String videoUrl;
    public ExoPlayer player;
    public boolean playWhenReady = true;
    public int windowIndex = 0;
    public long playbackPosition = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        videoUrl = getIntent().getStringExtra("Video");

        // A missing or empty URL ends the screen here; calling finish() inside onCreate skips
        // onStart and onResume, so setupPlayer never receives a null URL.
        if (videoUrl == null || videoUrl.equalsIgnoreCase("")) {

            Toast.makeText(this, "No Video Found, please re-try.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Any URL containing one of these substrings goes to an external viewer. If startActivity
        // throws, the exception is dropped and the activity stays open, so the normal lifecycle
        // then loads the same URL into ExoPlayer.
        if (videoUrl.contains("youtube.com") || videoUrl.contains("youtu.be") || videoUrl.contains(".youtube.")) {

            try {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                intent.putExtra("force_fullscreen", true);
                startActivity(intent);
                finish();
            }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // From API 24 on, the release happens in onStop instead, because in multi-window mode a
        // paused activity can still be visible.
        if (Util.SDK_INT < 24) {

            releasePlayer();
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {

        // Closes the screen once playback finishes, because there is nothing more to show.
        if(playbackState == Player.STATE_ENDED) {

            finish();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {

        // The try guards against showing a dialog when the activity window can no longer host one.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Video Play Error");
            builder.setMessage("System is unable to find the requested video.\n\nPlease check if you have the active internet connection, and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onResume() {

        super.onResume();

        hideSystemUi();

        // Below 24 the player was released in onPause, so it is rebuilt on every resume. From 24
        // on, it is rebuilt here only if onStart left no player.
        if ((Util.SDK_INT < 24 || player == null)) {

            setupPlayer();
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        if (Util.SDK_INT >= 24) {

            setupPlayer();
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (Util.SDK_INT >= 24 ) {

            releasePlayer();
        }
    }

    public void setupPlayer() {

        // An existing player is reused. A new one gets a track selector capped at SD video size.
        if (player == null) {

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
            player = new ExoPlayer.Builder(this)
                    .setTrackSelector(trackSelector)
                    .build();
        }

        // The view lookup happens here, so playerView stays null until the first setupPlayer call.
        playerView = findViewById(R.id.exoPlayer);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        playerView.requestFocus();

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(videoUrl))
                .setMimeType(MimeTypes.APPLICATION_MP4)
                .build();

        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(playWhenReady);
        // Restores the state that releasePlayer saved. For example, after a stop at 45000 ms,
        // playback resumes at 45000 ms in the same window. On the first run, both values are 0.
        player.seekTo(windowIndex, playbackPosition);
        player.prepare();
        // releasePlayer removes this listener again before it releases the player.
        player.addListener(this);
    }

    @SuppressLint("InlinedApi")
    public final void hideSystemUi() {

        // Below API 24, the first onResume calls this before setupPlayer has set playerView. The
        // resulting exception is caught here, and the flags are not applied on that pass.
        try {

            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        catch (Exception ignored) {}
    }

    public final void releasePlayer() {

        if (player != null) {

            // The state is read before release(), because the player cannot be queried afterwards.
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            player.removeListener(this);
            player.release();
            // Setting the field to null marks the player as released, so setupPlayer and onResume
            // build a new one.
            player = null;
        }
    }
}
