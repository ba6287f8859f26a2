package com.bratetix.sdk.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.bratetix.sdk.video.download.DownloadService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start: runs MainActivity under Robolectric on the page URL -Dpage (in SoftN mode
 * with -Dsoftn=true), fetches the page as the WebView would (a failure reaches the client as a
 * load error), hands each command of -Dcommands (space separated, in order; a bare one gets the
 * page's scheme in front) to the page's client as the page would, a second of real time each,
 * prints what the page receives back (its javascript: calls) and which screens are up, and writes
 * a picture of the window to -Dpng. Audio plays and the microphone records at their real pace.
 * Not named *Test, so a plain build does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPageWebView.class, Start.PacedAudioTrack.class})
public class Start {
    private static final Set<SurfaceHolder.Callback> created = new HashSet<>();

    @Test
    public void run() throws Exception {
        String page = System.getProperty("page");
        // Robolectric's recorder fills each read at once: this microphone hears silence at its real rate.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(size * 1000000000L / (record.getSampleRate() * record.getChannelCount() * 2L));
                Arrays.fill(data, offset, offset + size, (byte) 0);
                return size;
            }
        });
        // Robolectric runs no service on bindService: the download home gets the real one.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)).putExtra(MainActivity.EXTRA_SOFT_N,
                        Boolean.getBoolean("softn"))).setup().get();
        BratetixView view = (BratetixView) activity.findViewById(R.id.fragment_layout);
        BratetixWebView web = view.mWebView;
        Field scheme = BratetixWebViewClient.class.getDeclaredField("BratetixScheme");
        scheme.setAccessible(true);
        String prefix = scheme.get(view.mWebViewClient) + "://";
        load(view, page);
        for (String command : System.getProperty("commands", "").trim().split("\\s+")) {
            if (command.isEmpty()) {
                continue;
            }
            if (!command.contains(":")) {
                command = prefix + command;
            }
            System.out.println("page sends " + command);
            int seen = ShadowPageWebView.calls.size();
            if (!view.mWebViewClient.shouldOverrideUrlLoading(web, command)) {
                web.loadUrl(command);
                load(view, command);
            }
            shadowOf(Looper.getMainLooper()).idle();
            surfaces(activity.getWindow().getDecorView());
            for (long start = System.nanoTime(), done = 0; done < 1000; ) {
                Thread.sleep(10);
                long now = (System.nanoTime() - start) / 1000000;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now, 1000) - done));
                done = Math.min(now, 1000);
            }
            for (String call : ShadowPageWebView.calls.subList(seen, ShadowPageWebView.calls.size())) {
                System.out.println("  page receives " + (call.length() > 160 ? call.substring(0, 160) + "..." : call));
            }
        }

        System.out.println("screens up:");
        System.out.println("  page " + ShadowPageWebView.page + (web.isFocusable() ? "" : " (beneath)"));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("  " + fragment.getClass().getSimpleName() + " (tag " + fragment.getTag() + ")");
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  other app: " + intent);
        }
        if (activity.isFinishing()) {
            System.out.println("  none: the activity has finished");
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: " + png);
    }

    /**
     * Robolectric's audio track counts what it is given as played at once: this one plays it at
     * its real pace, on the clock the player reads, while it is playing.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long played;
        private long last;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.elapsedRealtime();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                played += now - last;
            }
            last = now;
            return (int) Math.min(played * track.getSampleRate() / 1000, super.getPlaybackHeadPosition());
        }

        @Implementation
        @Override
        protected void play() {
            getPlaybackHeadPosition();
            super.play();
        }

        @Implementation
        @Override
        protected void flush() {
            played = 0;
            super.flush();
        }
    }

    /** Robolectric makes no surfaces: each new SurfaceView of the window gets its surface, as on a device. */
    private static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created.add(callback)) {
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The WebView's part of a page load: started, then finished, or an error if it cannot be fetched. */
    private static void load(BratetixView view, String url) {
        view.mWebViewClient.onPageStarted(view.mWebView, url, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode();
            connection.disconnect();
            view.mWebViewClient.onPageFinished(view.mWebView, url);
        } catch (IOException e) {
            view.mWebViewClient.onReceivedError(view.mWebView, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
