/*
 * Drives CPVideoPlayer through its whole life under Robolectric: sizing, the close-button timer,
 * clicks, back, pause and resume, and errors. Each test loads a stream and starts it from a host
 * activity, replays the started intent into a controller, and fires the surface callbacks by hand.
 * The main looper is then advanced by exact milliseconds. Unity messages are read back from the
 * log lines that the UnityPlayer stub writes under its tag.
 */
package com.lannozo.cpads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CPVideoPlayerTest {
    private static final String SOURCE = "https://example.com/promo.mp4";

    private ActivityController<CPVideoPlayer> controller;
    private MediaPlayer player;
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void registerVideo() {
        // The media is 10000 ms long with no preparation delay, so it is prepared as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Runs for every new MediaPlayer, so after a rebuild player and shadowPlayer point at the
        // newest one; the resume test relies on this to compare instances.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = mediaPlayer;
            shadowPlayer = shadow;
            // A 16:9 video size; the layout assertions are derived from it.
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
    }

    @After
    public void destroyPlayer() {
        if (controller != null)
            controller.destroy();
    }

    /**
     * Stops before any surface exists, so the spinner is still shown and nothing plays yet.
     */
    private CPVideoPlayer open(String source, String exitTime, String loop) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CPVideoPlayerPlugin.LoadStream(source, "10", exitTime, loop);
        CPVideoPlayerPlugin.StartVideo(host);
        controller = Robolectric.buildActivity(CPVideoPlayer.class, shadowOf(host).getNextStartedActivity()).setup();
        return controller.get();
    }

    private CPVideoPlayer play(String source, String exitTime, String loop) {
        CPVideoPlayer activity = open(source, exitTime, loop);
        createSurface(activity);
        return activity;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(CPVideoPlayer activity) {
        return shadowOf((SurfaceView) activity.findViewById(R.id.surfView)).getFakeSurfaceHolder();
    }

    private static void createSurface(CPVideoPlayer activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        // Iterating a copy keeps the loop valid if a callback changes the callback list; idle(0)
        // then runs the work that is due now.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the fake clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // The messages of all activities in one test accumulate here, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            messages.add(item.msg);
        return messages;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void preparedVideoPlaysFittedToPortraitWidthAndShowsCloseAfterExitTime() {
        CPVideoPlayer activity = open(SOURCE, "3", "true");
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar1));
        assertEquals(View.GONE, visibility(activity, R.id.cvpCloseBtn));

        createSurface(activity);
        View video = activity.findViewById(R.id.surfView);
        // Fitting the width of 320 gives a height of 320·1080/1920 = 180.
        assertEquals(320, video.getLayoutParams().width);
        assertEquals(180, video.getLayoutParams().height);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(video.getKeepScreenOn());
        assertEquals(View.GONE, visibility(activity, R.id.progressBar1));
        // The close button appears at exactly 3000 ms: it is still hidden at 2999 ms.
        idle(2999);
        assertEquals(View.GONE, visibility(activity, R.id.cvpCloseBtn));
        idle(1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.cvpCloseBtn));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFitsHeightAndExitTimeThatIsNoNumberMeansTwoSeconds() {
        // "soon" is not a number, so the close button waits the default 2 s.
        CPVideoPlayer activity = play(SOURCE, "soon", "false");
        View video = activity.findViewById(R.id.surfView);
        // Fitting the height of 320 gives a width of 320·1920/1080 ≈ 568.9, which is truncated to
        // 568.
        assertEquals(568, video.getLayoutParams().width);
        assertEquals(320, video.getLayoutParams().height);
        assertFalse(player.isLooping());
        idle(1999);
        assertEquals(View.GONE, visibility(activity, R.id.cvpCloseBtn));
        idle(1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.cvpCloseBtn));
    }

    @Test
    public void tapOnVideoReportsClickAndCloses() {
        CPVideoPlayer activity = play(SOURCE, "2", "false");
        activity.findViewById(R.id.surfView).performClick();
        assertEquals(List.of("CrossPromoAdsManager VideoClicked "), messages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeWhilePlayingCancelsAndAfterTheEndSucceeds() {
        CPVideoPlayer activity = play(SOURCE, "2", "false");
        // At 2000 ms the close button is visible; clicking it while the video plays cancels.
        idle(2000);
        activity.findViewById(R.id.cvpCloseBtn).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();

        activity = play(SOURCE, "2", "false");
        // After the full 10 s of non-looping media, playback has stopped, so closing now reports
        // success. Both messages appear because the log persists across the two activities.
        idle(10000);
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.cvpCloseBtn).performClick();
        assertEquals(List.of("CrossPromoAdsManager VideoCanceled ", "CrossPromoAdsManager VideoSuccess "), messages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhilePlayingCancels() {
        CPVideoPlayer activity = play(SOURCE, "2", "false");
        activity.onBackPressed();
        assertEquals(List.of("CrossPromoAdsManager VideoCanceled "), messages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseReleasesThePlayerAndReturnResumesAtTheSavedPosition() {
        CPVideoPlayer activity = play(SOURCE, "2", "false");
        idle(4000);
        MediaPlayer first = player;
        controller.pause();
        // Pausing releases the player: its shadow state is END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder(activity).getCallbacks()))
            callback.surfaceDestroyed(holder(activity));

        // Without a surface, resume alone builds no player, so player still holds the released one
        // until the surface is created again.
        controller.resume();
        assertSame(first, player);
        createSurface(activity);
        assertNotSame(first, player);
        assertTrue(player.isPlaying());
        // The new player resumes at the 4000 ms position saved before the pause.
        assertEquals(4000, player.getCurrentPosition());

        // Paused while still visible: the surface stays, so the return itself rebuilds the player.
        idle(1000);
        MediaPlayer second = player;
        controller.pause();
        controller.resume();
        // Runs the rebuild that the resume posted while the surface was kept.
        idle(0);
        assertNotSame(second, player);
        assertTrue(player.isPlaying());
        // The 4000 ms from before plus the further 1000 ms of playback give 5000.
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void sourceThatCannotBeOpenedFails() {
        // This URL has no media info, so opening it fails at once.
        CPVideoPlayer activity = play("https://example.com/missing.mp4", "2", "false");
        assertEquals(List.of("CrossPromoAdsManager VideoFail "), messages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamingErrorShowsCloseAndAnAlertThatFails() {
        CPVideoPlayer activity = play(SOURCE, "5", "false");
        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.VISIBLE, visibility(activity, R.id.cvpCloseBtn));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        // MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004; both numbers appear in the alert
        // text.
        assertEquals("what 1 extra -1004", shadowOf(alert).getMessage().toString());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure is reported only after the positive button is clicked and the looper runs.
        idle(0);
        assertEquals(List.of("CrossPromoAdsManager VideoFail "), messages());
        assertTrue(activity.isFinishing());
    }
}
