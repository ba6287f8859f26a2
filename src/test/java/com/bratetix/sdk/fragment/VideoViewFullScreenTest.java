/*
 * Opens a stream and puts it in landscape with ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, not the
 * Configuration constant the other player tests use. After playing starts, back presses must bring
 * "action back" to the host listener.
 */
package com.bratetix.sdk.fragment;

import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Full screen asked the way the web page asks it (an ActivityInfo value) counts as landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoViewFullScreenTest {
    private PlayerHarness h;

    @Before
    public void setUp() throws Exception {
        h = new PlayerHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void backFromFullScreenTellsThePage() throws Exception {
        VideoView vv = h.open("FRAGMENT_STREAM_URL", h.url);
        vv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        h.runUntil(() -> vv.WebUpdateCurrentTime() > 0);
        // Two presses are sent, and the events are checked only after both, with 100 ms of looper
        // time.
        vv.onBackPressed();
        vv.onBackPressed();
        h.idle(100);
        assertTrue(h.calls.events.toString(), h.calls.events.contains("action back"));
    }
}
