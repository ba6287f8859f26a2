/*
 * Runs a player fragment under Robolectric against a local HTTP server that serves a generated 20
 * s mono WAV and a one-cue subtitle file. The constructor starts the server. Tests may call store
 * to plant a downloaded item before open. open builds an activity, adds the fragment with its
 * arguments and fires the surface callbacks by hand. The later helpers (touch, swipe, click, key,
 * runUntil) act on the vv and activity fields that open sets, and close releases the fragment's
 * player and stops the server.
 */
package com.bratetix.sdk.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.Singletons;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A player screen in an AppCompat activity, and a local server with a 20 s WAV file at /a.wav. */
class PlayerHarness {
    static final int SECONDS = 20;

    final HttpServer server;
    final String url;
    AppCompatActivity activity;
    VideoView vv;
    /**
     * The same object goes to every fragment this harness opens, so its events pile up until a
     * test clears them.
     */
    final Calls calls = new Calls();

    /** What the player screen told its host. */
    static class Calls implements VideoView.Listener {
        /**
         * Events in arrival order: "error <what>", "normal", "action <uri>" and "complete"; volume
         * changes are not recorded.
         */
        final List<String> events = new ArrayList<>();
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel dest, int flags) { }
        public void onError(int what) { events.add("error " + what); }
        public void onNormalScreen() { events.add("normal"); }
        public void onPlayAction(String uri) { events.add("action " + uri); }
        public void onPlayVolumeDown(int level) { }
        public void onPlayVolumeUp(int level) { }
        public void onPlaybackComplete() { events.add("complete"); }
    }

    PlayerHarness() throws Exception {
        Singletons.forget(BratetixStorage.class, BratetixContentDBHelper.class);
        final byte[] wav = wav();
        // Port 0 lets the system pick a free port; the real port is read back into url after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            try {
                // three seconds at once, then a tenth of a second each 10 ms: playing follows
                int head = 44 + 8000 * 2 * 3;
                // head is 44 + 48000 = 48044 bytes: the header plus 3 s at 16000 bytes a second.
                exchange.getResponseBody().write(wav, 0, head);
                // The remaining 272000 bytes go out as 170 chunks of 1600 bytes, each 0.1 s of
                // audio; 272000 is an exact multiple of 1600, so Math.min never shortens a chunk
                // here.
                for (int i = head; i < wav.length; i += 1600) {
                    // Flushing before the pause pushes out the chunk just written; the final chunk
                    // goes out with close.
                    exchange.getResponseBody().flush();
                    Thread.sleep(10);
                    exchange.getResponseBody().write(wav, i, Math.min(1600, wav.length - i));
                }
            } catch (Exception e) {
                // the player closed the connection
            }
            exchange.close();
        });
        server.createContext("/a.srt", exchange -> {
            byte[] srt = "1\n00:00:00,000 --> 00:00:30,000\nhello\n\n".getBytes();
            exchange.sendResponseHeaders(200, srt.length);
            exchange.getResponseBody().write(srt);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 135);
    }

    /**
     * Builds a 44-byte PCM WAV header (mono, 8000 Hz, 16-bit, byte rate 16000, block align 2) and
     * then 160000 samples, all little-endian as RIFF requires.
     */
    static byte[] wav() {
        int rate = 8000, data = rate * SECONDS * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + data counts everything after that field: the 36 header bytes that
        // follow plus the 320000 data bytes.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        for (int i = 0; i < rate * SECONDS; i++) {
            // Samples cycle through 1000 to 1099, so no sample is ever zero.
            b.putShort((short) (1000 + i % 100));
        }
        return b.array();
    }

    /** Stores a downloaded item the way the download does: a record and the media file it names. */
    void store(String mck, String attrs) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The media file goes into the folder the download path helper returns for mck, and its
        // absolute path is saved on the record below.
        java.io.File media = new java.io.File(Utils.getNoBratetixDownloadPath(app, mck, true), "a.wav");
        java.nio.file.Files.write(media.toPath(), wav());
        // org.json accepts the single quotes. attrs is pasted inside the attr object, so it must
        // be empty or start with a comma, as in ",'play_at':5". uri_index is the key's hash masked
        // to 0..4095, so it is never negative.
        JSONObject info = new JSONObject("{'result':{'common':{'apis':{}},'items':[{'attr':{'media_content_key':'"
                + mck + "','uri_index':" + (mck.hashCode() & 0xfff) + ",'expiration_info':{'expired':false}" + attrs + "},'file':{}}]}}");
        // The raw JSON record is inserted first. A content built from the same JSON is then marked
        // completed, given its local path, and written with set.
        BratetixContentDBHelper.getInstance(app).insert(mck, info);
        BratetixContent content = new BratetixContent();
        content.setByJson(info.toString());
        content.setDownloadCompleted(true);
        content.setLocalMediaUrl(media.getAbsolutePath());
        BratetixContentDBHelper.getInstance(app).set(content);
    }

    /** Opens the player screen with the given source argument and lets its surface appear. */
    VideoView open(String key, String value) throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString(key, value);
        args.putParcelable("FRAGMENT_VIDEO_LISTENER", calls);
        // A port is found by binding port 0 and closing the socket, so the number passed to the
        // fragment is free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            args.putInt("FRAGMENT_PROXY_SERVER_PORT", socket.getLocalPort());
        }
        vv = new VideoView();
        vv.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, vv, "1").addToBackStack("1").commit();
        // The commit is asynchronous; running the main looper for 100 ms carries it out and
        // creates the fragment's views.
        idle(100);
        // Robolectric's fake surface holder does not call its callbacks itself, so they are fired
        // here once the views exist.
        surfaceCreated();
        return vv;
    }

    void surfaceCreated() {
        // Assumes the fragment's root view is a ViewGroup whose first child is the SurfaceView.
        SurfaceView surface = (SurfaceView) ((ViewGroup) vv.getView()).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The list is copied, so a callback that adds or removes callbacks cannot disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** A finger down and up at x, y on the player screen, held for ms. */
    void touch(float x, float y, int ms) {
        // Both events share downTime t. The looper runs for ms between them so timed checks can
        // fire, and the up event is stamped t + ms.
        long t = android.os.SystemClock.uptimeMillis();
        vv.getView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        vv.getView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + ms, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger moved from x1, y1 to x2, y2 in ten steps. */
    void swipe(float x1, float y1, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        View root = vv.getView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten moves 20 ms apart in event time: from x 0 to 100, for example, they land at 10, 20
        // through 100. The looper is not run between them, so only the timestamps advance.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
    }

    void click(int id) {
        // performClick returns true only when a click listener ran, so this also asserts that the
        // view has one.
        assertTrue(view(id).performClick());
    }

    void key(int code) {
        // Calls the fragment's onKeyDown directly instead of going through the activity's key
        // dispatch.
        vv.onKeyDown(code, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
    }

    /** Where the player is, playing or not; -1 without a player. */
    int position() throws Exception {
        // Reads the private mMediaPlayer field by reflection. A null player gives -1, which the
        // error test checks after the dialog is dismissed.
        Field f = VideoView.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        com.bratetix.sdk.media.MediaPlayer player = (com.bratetix.sdk.media.MediaPlayer) f.get(vv);
        return player == null ? -1 : player.getCurrentPosition();
    }

    void idle(int ms) {
        // Advances the paused main looper's fake clock by ms and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the fake clock and the main looper run until the condition holds. */
    interface Check {
        boolean holds() throws Exception;
    }

    void runUntil(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // The 20 s limit is wall-clock time. Each round moves the fake clock 10 ms and sleeps
            // 1 ms of real time so the server and player threads can progress.
            idle(10);
            Thread.sleep(1);
        }
        // The condition is checked once more, so running out of time fails the test here.
        assertTrue(condition.holds());
    }

    @SuppressWarnings("unchecked")
    <T extends View> T find(Class<T> type) {
        return (T) find(vv.getView(), type);
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first with children in index order. The root itself counts, and null
        // means no match.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    <T extends View> T view(int id) {
        return vv.getView().findViewById(id);
    }

    /** The drawable resource a view's background was made from. */
    int background(int id) {
        // Robolectric's drawable shadow records the resource id a drawable was loaded from, so
        // callers compare the result with an R.drawable value.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    void close() {
        try {
            Field f = VideoView.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            if (vv != null && f.get(vv) != null) {
                ((com.bratetix.sdk.media.MediaPlayer) f.get(vv)).release();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        server.stop(0);
    }
}
