/*
 * Robolectric tests of the landscape player's controls, run through a PlayerHarness that opens a
 * VideoView on a served stream. setUp starts playback, waits until the player reports a current
 * time past zero, pauses it and records the position in at, which is the baseline for every later
 * position check. Tests press buttons and keys, send touches and swipes, or call
 * MovieControllerLand directly. They then check positions, button drawables, shared preferences
 * and AudioManager state. land() reads the controller from VideoView by reflection so tests can
 * call it directly.
 */
package com.bratetix.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.sdk.media.util.SkinManager;
import com.bratetix.sdk.video.MovieControllerLand;
import com.bratetix.sdk.video.TimeBar;
import com.bratetix.sdk.web.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.imageio.ImageIO;


/** The controls of the landscape player over a served 20 s stream, from the moment it plays. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayerControlsTest {
    private PlayerHarness h;
    private VideoView vv;
    private int at;

    @Before
    public void setUp() throws Exception {
        h = new PlayerHarness();
        vv = h.open("FRAGMENT_STREAM_URL", h.url);
        vv.setRequestedOrientation(Configuration.ORIENTATION_LANDSCAPE);
        h.runUntil(() -> vv.WebUpdateCurrentTime() > 0);
        // Pausing here keeps the position still, so each test's expected offsets from at are not
        // blurred by playback.
        vv.PlayerPause();
        at = h.position();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void playPauseByButtonAndKey() throws Exception {
        h.click(R.id.btn_play_pause);
        assertEquals(R.drawable.btn_pause, h.background(R.id.btn_play_pause));
        // Waiting until the position moves past at proves that playback really resumed before the
        // key pauses it.
        h.runUntil(() -> h.position() > at);
        h.key(KeyEvent.KEYCODE_SPACE);
        assertEquals(R.drawable.btn_play, h.background(R.id.btn_play_pause));
        int paused = h.position();
        h.idle(500);
        // A 100 ms allowance over 500 ms of idling tells a pause apart from ongoing playback.
        assertTrue(h.position() < paused + 100);
    }

    @Test
    public void fastForwardAndRewindByTheInterval() throws Exception {
        h.click(R.id.btn_ff);
        // One fast-forward moves at least 10 s. DPAD_LEFT then steps back by the same amount, to
        // within 1 s of at.
        assertTrue(h.position() >= at + 10000);
        h.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(h.position() < at + 1000);
    }

    @Test
    public void timeBarDragSeeks() throws Exception {
        // The touch brings up the controls so the time bar has a size and takes events.
        h.touch(200, 150, 50);
        h.idle(400);
        TimeBar bar = h.find(TimeBar.class);
        long t = android.os.SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
        // A drag to 3/4 of the bar on a 20 s stream lands near 15 s, so more than 11 s shows that
        // the drag seeked.
        assertTrue(h.position() > 11000);
    }

    @Test
    public void swipeSeeksAndDoubleTapPauses() throws Exception {
        int width = vv.getView().getWidth();
        // the whole width is 90 s
        h.swipe(width / 4f, 150, width / 4f + width / 9f, 152);
        // A swipe of width/9 is 90 s / 9 = 10 s; asserting 9 s leaves slack for rounding.
        assertTrue(h.position() >= at + 9000);
        h.runUntil(() -> vv.WebUpdateCurrentTime() > at + 9100);
        // With the double-tap preference set to 1, the double tap below leaves the play icon
        // showing. By default the same gesture changes the screen ratio, as
        // screenRatioCyclesByButtonAndDoubleTap shows.
        PreferenceManager.getDefaultSharedPreferences(h.activity).edit()
                .putInt(h.activity.getString(R.string.preference_double_tab_key), 1).commit();
        // Two 20 ms touches 60 ms apart form the double tap.
        h.touch(200, 150, 20);
        h.idle(60);
        h.touch(200, 150, 20);
        assertEquals(R.drawable.btn_play, h.background(R.id.btn_play_pause));
    }

    @Test
    public void speedUpDownAndReset() throws Exception {
        TextView rate = h.view(R.id.current_rate);
        // Each step is 0.1x: two ups give 1.2x and one down 1.1x; tapping the rate text resets to
        // 1.0x, and the X key steps down to 0.9x.
        h.click(R.id.btn_rate_up);
        h.click(R.id.btn_rate_up);
        assertEquals("1.2x", rate.getText().toString());
        h.click(R.id.btn_rate_down);
        assertEquals("1.1x", rate.getText().toString());
        h.click(R.id.current_rate);
        assertEquals("1.0x", rate.getText().toString());
        h.key(KeyEvent.KEYCODE_X);
        assertEquals("0.9x", rate.getText().toString());
    }

    @Test
    public void screenRatioCyclesByButtonAndDoubleTap() throws Exception {
        // Each press advances the ratio mode: stretch, then real size, and the double tap moves on
        // to fit.
        h.click(R.id.btn_screen_size);
        assertEquals(R.drawable.ic_screen_fullscreen_stretch, h.background(R.id.btn_screen_size));
        h.click(R.id.btn_screen_size);
        assertEquals(R.drawable.ic_screen_realsize, h.background(R.id.btn_screen_size));
        h.touch(200, 150, 20);
        h.idle(60);
        h.touch(200, 150, 20);
        assertEquals(R.drawable.ic_screen_fit, h.background(R.id.btn_screen_size));
    }

    @Test
    public void bookmarkAddedListedAndDeleted() throws Exception {
        h.click(R.id.btn_bookmark);
        assertEquals(View.VISIBLE, h.view(R.id.bookmark_list_layout).getVisibility());
        h.click(R.id.bookmark_add);
        ViewGroup list = h.view(R.id.bookmark_list_layer);
        assertEquals(1, list.getChildCount());
        // The bookmark is taken at the paused position at and shown in H:MM:SS.
        assertEquals(com.bratetix.sdk.video.Utils.stringForTimeHMMSS(at),
                ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_time)).getText().toString());
        // The preferences file "BratetixMediaServer" is keyed by the stream URL; the bookmark
        // reaches it later, hence the wait for "position" to appear and, after removal, disappear.
        h.runUntil(() -> h.activity.getSharedPreferences("BratetixMediaServer", 0).getString(h.url, "").contains("position"));
        h.click(R.id.bookmark_delete);
        View remove = list.getChildAt(0).findViewById(R.id.bookmark_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(0, list.getChildCount());
        h.runUntil(() -> !h.activity.getSharedPreferences("BratetixMediaServer", 0).getString(h.url, "").contains("position"));
    }

    @Test
    public void abRepeatSetsBothEndsAndGoesBackToA() throws Exception {
        // The first press marks A at at; after a 10 s skip, the second marks B and jumps back to
        // A; the third clears the repeat.
        h.click(R.id.btn_ab_repeat);
        assertEquals(R.drawable.repeat_ab_a, h.background(R.id.btn_ab_repeat));
        h.click(R.id.btn_ff);
        h.click(R.id.btn_ab_repeat);
        assertEquals(R.drawable.repeat_ab_b, h.background(R.id.btn_ab_repeat));
        assertTrue(h.position() < at + 1000);
        h.click(R.id.btn_ab_repeat);
        assertEquals(R.drawable.repeat_ab, h.background(R.id.btn_ab_repeat));
    }

    @Test
    public void screenLockHoldsTheOrientation() throws Exception {
        h.click(R.id.btn_rotate_lock);
        assertEquals(R.drawable.rotation_lock_on, h.background(R.id.btn_rotate_lock));
        // While locked, the requested orientation is sensor portrait; unlocking returns to sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, h.activity.getRequestedOrientation());
        h.click(R.id.btn_rotate_lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, h.activity.getRequestedOrientation());
    }

    @Test
    public void audioDelayStepsAndIsKept() throws Exception {
        h.click(R.id.btn_av_sync_plus);
        h.click(R.id.btn_av_sync_plus);
        h.click(R.id.btn_av_sync_minus);
        // Two steps up and one down leave one 0.1 s step, stored in the preference as 100 ms.
        assertEquals("0.1s", ((TextView) h.view(R.id.av_sync_text)).getText().toString());
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(h.activity)
                .getInt(h.activity.getString(R.string.preference_audio_delay_key), 0));
    }

    @Test
    public void volumeAndBrightnessByGestureAndKeys() throws Exception {
        AudioManager audio = (AudioManager) h.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Starting at 7 leaves room for the volume to move both up and down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int width = vv.getView().getWidth(), height = vv.getView().getHeight();
        // An upward swipe of 100 px on the right side raises the volume. The same swipe on the
        // left side raises the window brightness.
        h.swipe(width * 3 / 4f, height * 3 / 4f, width * 3 / 4f, height * 3 / 4f - 100);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertEquals(String.valueOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)),
                ((TextView) h.view(R.id.volume_string)).getText().toString());
        int raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        vv.onVolumeDown();
        // The volume-down key lowers it by exactly one step.
        assertEquals(raised - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        float brightness = h.activity.getWindow().getAttributes().screenBrightness;
        h.swipe(width / 4f, height * 3 / 4f, width / 4f, height * 3 / 4f - 100);
        assertTrue(h.activity.getWindow().getAttributes().screenBrightness > brightness);
    }

    @Test
    public void muteByButtonAndKey() throws Exception {
        AudioManager audio = (AudioManager) h.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        h.click(R.id.btn_vol_mute);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.vol_mute_am, h.background(R.id.btn_vol_mute));
        h.key(KeyEvent.KEYCODE_M);
        assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.vol_am, h.background(R.id.btn_vol_mute));
    }

    @Test
    public void backTwiceClosesThePlayer() throws Exception {
        // The first back is consumed, shows the toast and keeps the player open, so a position is
        // still reported.
        assertTrue(vv.onBackPressed());
        assertEquals(h.activity.getString(R.string.repress_backkey_for_play), ShadowToast.getTextOfLatestToast());
        assertTrue(h.position() >= 0);
        vv.onBackPressed();
        h.idle(100);
        // After the second back the harness reports -1 and has recorded the "action back" event.
        assertEquals(-1, h.position());
        assertTrue(h.calls.events.contains("action back"));
    }

    @Test
    public void skinLogoIsReadWholeOffTheUiThread() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 image, so a bitmap width of 3 can only come from this image fully decoded.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        CountDownLatch asked = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        h.server.createContext("/logo.png", exchange -> {
            try {
                asked.await(5, TimeUnit.SECONDS);
                answered.set(true);
                // the head first, the rest a moment later, as a network may deliver it
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray(), 0, 20);
                exchange.getResponseBody().flush();
                Thread.sleep(200);
                exchange.getResponseBody().write(png.toByteArray(), 20, png.size() - 20);
            } catch (InterruptedException e) {
                // the test ended
            }
            exchange.close();
        });
        // The logo URL is the stream URL with "a.wav" replaced by "logo.png", so the image is
        // served by the same server.
        land().setSkinManager(new SkinManager("{\"ci_uri\":\"" + h.url.replace("a.wav", "logo.png") + "\"}"));
        // the UI thread that sets the skin did not wait for the network
        assertFalse(answered.get());
        // The handler is released only after checking that setSkinManager returned without an
        // answer from the server.
        asked.countDown();
        // Both logo views must end up with the whole image; waiting for width 3 rules out a bitmap
        // decoded from the first 20 bytes alone.
        for (int id : new int[] {R.id.ci, R.id.no_title_ci}) {
            ImageView logo = h.view(id);
            h.runUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null
                    && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 3);
        }
        assertEquals(View.VISIBLE, h.view(R.id.ci).getVisibility());
    }

    @Test
    public void hiddenControlsGiveTheStatusBarRowBack() throws Exception {
        // The parent of title_layout carries the top margin that leaves room for the status bar;
        // hiding the controls sets that margin to 0.
        View main = (View) h.view(R.id.title_layout).getParent();
        vv.PlayerControllerShow();
        assertTrue(((ViewGroup.MarginLayoutParams) main.getLayoutParams()).topMargin > 0);
        vv.PlayerControllerHide();
        assertEquals(0, ((ViewGroup.MarginLayoutParams) main.getLayoutParams()).topMargin);
    }

    @Test
    public void streamNoLongerSeekableCannotBeScrubbed() throws Exception {
        // With seeking switched off, the A-B repeat and repeat buttons are disabled.
        land().setSeekable(false, false);
        assertFalse(h.view(R.id.btn_ab_repeat).isEnabled());
        assertFalse(h.view(R.id.btn_repeat).isEnabled());
        h.touch(200, 150, 50);
        h.idle(400);
        TimeBar bar = h.find(TimeBar.class);
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        // A tap at 3/4 of the bar would land near 15 s, so a position still within 1 s of at shows
        // that the bar no longer seeks.
        assertTrue(h.position() < at + 1000);
    }

    private MovieControllerLand land() throws Exception {
        // The controller is read from VideoView's field mControllerLand by reflection;
        // setAccessible lets a private field be read.
        java.lang.reflect.Field f = VideoView.class.getDeclaredField("mControllerLand");
        f.setAccessible(true);
        return (MovieControllerLand) f.get(vv);
    }
}
