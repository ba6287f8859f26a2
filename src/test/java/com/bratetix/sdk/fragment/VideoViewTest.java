/*
 * Plays media through the harness's player fragment and checks what the user sees and what reaches
 * the host. The cases are time bar text and play/pause art, completion of a stored item, the error
 * dialog for a refused connection, the bookmark limit toast, resume or restart from a saved
 * position, an audio delay with a headset, and caption switching. Audio checks count the bytes
 * written to AudioTrack; the harness WAV takes 16000 bytes per second.
 */
package com.bratetix.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratetix.sdk.video.TimeBar;
import com.bratetix.sdk.web.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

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
        // The pattern needs a position from 0:00:01 to 0:00:09 against the full 20 s, for example
        // "0:00:03 / 0:00:20".
        h.runUntil(() -> h.find(TimeBar.class) != null
                && String.valueOf(h.find(TimeBar.class).getContentDescription()).matches("0:00:0[1-9] / 0:00:20"));
        assertTrue(vv.WebUpdateCurrentTime() > 0);
        assertEquals(R.drawable.btn_pause, h.background(R.id.btn_play_pause));
    }

    @Test
    @Config(qualifiers = "land")
    public void storedItemByContentKeyPlaysInLandscape() throws Exception {
        h.store("mck-1", "");
        VideoView vv = h.open("FRAGMENT_MEDIA_CONTENT_KEY", "mck-1");
        vv.setRequestedOrientation(Configuration.ORIENTATION_LANDSCAPE);
        // With the land qualifier the time bar is found right after open, before any touch.
        assertTrue(h.find(TimeBar.class) != null);
        h.runUntil(() -> h.calls.events.contains("complete"));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unreachableUrlShowsTheErrorDialog() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // player's request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        h.open("FRAGMENT_STREAM_URL", "http://127.0.0.1:" + port + "/a.wav");
        h.runUntil(() -> dialog() != null && dialog().isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog());
        assertEquals(h.activity.getString(R.string.ERROR_CODE) + " (-8007)", shadow.getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle(100);
        // After the positive button, the first recorded event is an error, and position gives -1
        // because mMediaPlayer is null.
        assertTrue(h.calls.events.get(0).startsWith("error"));
        assertEquals(-1, h.position());
    }

    @Test
    public void bookmarkPastTheLimitIsRefused() throws Exception {
        StringBuilder marks = new StringBuilder("[");
        // Builds 1000 bookmarks at positions 0 to 999 and commits them to shared preferences under
        // the stream URL before open, so adding one more meets the limit of 1000 named in the
        // toast.
        for (int i = 0; i < 1000; i++) {
            marks.append(i == 0 ? "" : ",").append("{'kind':0,'value':'b','position':").append(i).append('}');
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("BratetixMediaServer", 0).edit()
                .putString(h.url, marks.append(']').toString()).commit();
        VideoView vv = h.open("FRAGMENT_STREAM_URL", h.url);
        vv.setRequestedOrientation(Configuration.ORIENTATION_LANDSCAPE);
        h.runUntil(() -> vv.WebUpdateCurrentTime() > 0);
        h.click(R.id.bookmark_add);
        assertEquals(String.format(h.activity.getString(R.string.ERROR_MAX_BOOKMARK), 1000), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeDialogResumesOrRestarts() throws Exception {
        java.util.concurrent.atomic.AtomicLong written = new java.util.concurrent.atomic.AtomicLong();
        // Counts every byte written to any AudioTrack; the listener stays registered for both
        // halves of this test.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        h.store("mck-r", ",'play_at':5");
        h.open("FRAGMENT_MEDIA_CONTENT_KEY", "mck-r");
        h.runUntil(() -> dialog() != null && dialog().isShowing());
        // Reset once the dialog shows, so only bytes written after the choice are counted.
        written.set(0);
        // 20 s minus the 5 s play_at leaves 240000 bytes. With integer division, anything from
        // 240000 to 255999 still reads 15.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.runUntil(() -> h.calls.events.contains("complete"));
        // 16000 bytes a second: what follows 0:05
        assertEquals(15, written.get() / 16000);

        // Cleared so the first item's complete event cannot satisfy the next wait; a new key gives
        // a second stored item.
        h.calls.events.clear();
        h.store("mck-q", ",'play_at':5");
        written.set(0);
        h.open("FRAGMENT_MEDIA_CONTENT_KEY", "mck-q");
        h.runUntil(() -> dialog() != null && dialog().isShowing());
        // Restarting is expected to write all 320000 data bytes, which divide to exactly 20.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.runUntil(() -> h.calls.events.contains("complete"));
        // from the start, once
        assertEquals(20, written.get() / 16000);
    }

    @Test
    public void savedAudioDelayIsPlayedWithABluetoothHeadset() throws Exception {
        // the longest run of silent samples written: the WAV itself has none
        int[] run = new int[2];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                // A sample counts as silent only when both of its bytes are zero. run[0] is the
                // current run and carries across writes; run[1] is the longest run seen.
                run[0] = data[i] == 0 && data[i + 1] == 0 ? run[0] + 1 : 0;
                run[1] = Math.max(run[1], run[0]);
            }
        });
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.preference_audio_delay_key), 1000)
                .putBoolean(app.getString(R.string.preference_resume_play_key), true).commit();
        // the resume seek flushes the audio already written, so what follows it passes the delay
        h.store("mck-d", ",'play_at':15");
        h.open("FRAGMENT_MEDIA_CONTENT_KEY", "mck-d");
        h.runUntil(() -> h.calls.events.contains("complete"));
        // 8000 zero samples is exactly one second at 8000 Hz, matching the 1000 ms delay.
        assertEquals(8000, run[1]);
    }

    @Test
    public void subtitlesTurnOffAndOn() throws Exception {
        // The subtitle URL is the harness URL with a.wav replaced by a.srt, so the same server
        // serves the one-cue file.
        h.store("mck-s", ",'play_at':1,'subtitles':[{'url':'" + h.url.replace("a.wav", "a.srt") + "','name':'English','language_code':'en'}]");
        VideoView vv = h.open("FRAGMENT_MEDIA_CONTENT_KEY", "mck-s");
        vv.setRequestedOrientation(Configuration.ORIENTATION_LANDSCAPE);
        h.runUntil(() -> dialog() != null && dialog().isShowing());
        h.click(R.id.btn_caption);
        assertEquals(View.VISIBLE, h.view(R.id.caption_list_layout).getVisibility());
        RadioGroup list = h.view(R.id.caption_list);
        assertEquals(2, list.getChildCount());
        TextView caption = h.view(R.id.caption_string);
        // Choosing 0 hides the caption line and choosing 1 shows it again; each check takes effect
        // without idling the looper.
        list.check(0);
        assertEquals(View.GONE, caption.getVisibility());
        list.check(1);
        assertEquals(View.VISIBLE, caption.getVisibility());
    }
}
