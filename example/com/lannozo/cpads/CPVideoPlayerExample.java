package com.lannozo.cpads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example that does Unity's part under Robolectric: LoadStream with the inputs given as -Dsource,
 * -Dduration, -DexitTime and -Dloop (absent ones are null), then StartVideo from a host activity.
 * -Dsize=WIDTHxHEIGHT is the picture size of the video at the source; without it the media player
 * stand-in can't play the source. Prints each Unity message and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CPVideoPlayerExample {
    /**
     * The most recently created MediaPlayer, set by the create listener; show() queries it.
     */
    private MediaPlayer player;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String source = System.getProperty("source");
        String size = System.getProperty("size");
        String exitTime = System.getProperty("exitTime");
        if (source != null && size != null)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The shadow reports a video size only through these private fields, so "1920x1080" splits
        // into 1920 and 1080, which are written there by reflection.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = mediaPlayer;
            if (size != null) {
                ReflectionHelpers.setField(shadow, "videoWidth", Integer.parseInt(size.split("x")[0]));
                ReflectionHelpers.setField(shadow, "videoHeight", Integer.parseInt(size.split("x")[1]));
            }
        });

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CPVideoPlayerPlugin.LoadStream(source, System.getProperty("duration"), exitTime, System.getProperty("loop"));
        CPVideoPlayerPlugin.StartVideo(host);
        // Robolectric does not launch the started activity itself, so the intent the host recorded
        // is replayed into a built CPVideoPlayer.
        CPVideoPlayer activity = Robolectric.buildActivity(CPVideoPlayer.class, shadowOf(host).getNextStartedActivity()).setup().get();

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfView)).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own. Iterating a copy keeps the loop
        // valid if a callback changes the callback list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        // Runs the tasks that are due now on the main looper, such as the completion of
        // preparation with zero delay.
        shadowOf(Looper.getMainLooper()).idle();
        show("once prepared", activity);

        int seconds;
        try {
            // A null or non-numeric exitTime such as "soon" throws NumberFormatException, and the
            // wait then falls back to 2 seconds.
            seconds = Integer.parseInt(exitTime);
        } catch (Exception e) {
            seconds = 2;
        }
        // Advancing the fake clock by the exit time lets the timed close-button task run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        show("after " + seconds + " s", activity);
    }

    private void show(String when, CPVideoPlayer activity) {
        View video = activity.findViewById(R.id.surfView);
        // Once the activity is finishing, the && short-circuits, so the player is never queried.
        boolean open = !activity.isFinishing();
        System.out.println("Screen " + when + ": spinner " + shown(activity, R.id.progressBar1)
                + ", close button " + shown(activity, R.id.cvpCloseBtn)
                + ", VideoView " + video.getLayoutParams().width + "x" + video.getLayoutParams().height
                + ", playing " + (open && player.isPlaying())
                + ", looping " + (open && player.isLooping())
                + (open ? "" : ", player closed"));
    }

    private static String shown(Activity activity, int id) {
        // INVISIBLE and GONE both print as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
