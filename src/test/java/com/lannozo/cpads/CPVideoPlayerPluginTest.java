/*
 * Checks that LoadStream followed by StartVideo launches CPVideoPlayer with the loaded values as
 * intent extras. It also checks which defaults replace null inputs.
 */
package com.lannozo.cpads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPVideoPlayerPluginTest {

    /**
     * Builds a host activity and loads the inputs, then returns the intent that StartVideo
     * recorded on the host's shadow instead of launching it.
     */
    private static Intent start(String source, String duration, String exitTime, String loop) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CPVideoPlayerPlugin.LoadStream(source, duration, exitTime, loop);
        CPVideoPlayerPlugin.StartVideo(host);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void startVideoOpensThePlayerWithTheLoadedStream() {
        Intent intent = start("https://example.com/promo.mp4", "30", "5", "true");
        assertEquals(CPVideoPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/promo.mp4", intent.getStringExtra("source"));
        assertEquals("5", intent.getStringExtra("exitTime"));
        // A loop value of "true" arrives upper-cased as "TRUE".
        assertEquals("TRUE", intent.getStringExtra("loop"));
    }

    @Test
    public void nullInputsFallBackToDefaults() {
        // With all inputs null, the extras become an empty source, an exit time of "2" and a loop
        // of "FALSE"; the duration is not checked.
        Intent intent = start(null, null, null, null);
        assertEquals("", intent.getStringExtra("source"));
        assertEquals("2", intent.getStringExtra("exitTime"));
        assertEquals("FALSE", intent.getStringExtra("loop"));
    }
}
