package com.bratetix.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;

import com.bratetix.sdk.video.TimeBar;
import com.bratetix.sdk.web.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoViewTest {
    private PlayerHarness h;

    @Before
    public void setUp() throws Exception {
        h = new PlayerHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void streamUrlPlaysAndShowsTimeAndDuration() throws Exception {
        VideoView vv = h.open("FRAGMENT_STREAM_URL", h.url);
        vv.setRequestedOrientation(Configuration.ORIENTATION_LANDSCAPE);
        h.runUntil(() -> vv.WebUpdateCurrentTime() > 0);
        h.touch(100, 100, 50);
        h.runUntil(() -> h.find(TimeBar.class) != null
                && String.valueOf(h.find(TimeBar.class).getContentDescription()).matches("0:00:0[1-9] / 0:00:20"));
        assertTrue(vv.WebUpdateCurrentTime() > 0);
        assertEquals(R.drawable.btn_pause, h.background(R.id.btn_play_pause));
    }

    @Test
    @Config(qualifiers = "land")
    public void storedItemByContentKeyPlaysInLandscape() throws Exception {
        h.store("mck-1");
        VideoView vv = h.open("FRAGMENT_MEDIA_CONTENT_KEY", "mck-1");
        vv.setRequestedOrientation(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(h.find(TimeBar.class) != null);
        h.runUntil(() -> h.calls.events.contains("complete"));
    }
}
