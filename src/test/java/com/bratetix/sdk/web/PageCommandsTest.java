/*
 * Drives MainActivity under Robolectric against a local HttpServer, handing each page command as a
 * URL to the view's client through shouldOverrideUrlLoading, as the page would. What comes back is
 * checked in several places: the javascript: calls kept by ShadowPageWebView, the fragments tagged
 * by screen type, the intents started for other apps, and whether the activity is finishing. Each
 * test starts with a fresh server, a bound DownloadService and a new activity, in SoftN mode only
 * for tests whose names begin with softN. The scheme is read from the client by reflection. The
 * helpers that send commands idle the main looper, and the ones that wait give background threads
 * real time, because player and microphone answers arrive from other threads.
 */
package com.bratetix.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.bratetix.sdk.audio.AudioRecorderThread;
import com.bratetix.sdk.fragment.VideoView;
import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.Singletons;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.sdk.video.download.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

/** Each command of the page goes through BratetixWebViewClient into the program started by MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class PageCommandsTest {
    /**
     * Listens on a port the OS picks. It is started in the setup method and stopped after each
     * test.
     */
    private HttpServer server;
    /**
     * URL of main.html on the local server. Other paths on the same server are made from it by
     * replacing "main.html".
     */
    private String page;
    private MainActivity activity;
    private BratetixView view;
    /**
     * The client's private scheme followed by "://", which is put in front of each command name.
     */
    private String scheme;
    /**
     * The running method's name decides whether the activity starts in SoftN mode.
     */
    @Rule
    public TestName test = new TestName();

    /** The page runs in SoftN mode in the tests named softN*, as MainActivity's intent asks. */
    @Before
    public void startOnLocalPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] wav = wav();
        // Streams the WAV in 1600-byte chunks 20 ms apart. At 16000 bytes per second, each chunk
        // is 100 ms of audio, so the file arrives about five times faster than it plays: 101
        // chunks take about 2 s.
        server.createContext("/a.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            try {
                for (int i = 0; i < wav.length; i += 1600) {
                    exchange.getResponseBody().write(wav, i, Math.min(1600, wav.length - i));
                    exchange.getResponseBody().flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the player went away
            }
            // The exchange is closed even when writing failed part way.
            exchange.close();
        });
        // This context takes every path but /a.wav, so main.html and info/none both get this small
        // page with status 200.
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>main page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Singletons.forget(BratetixStorage.class, BratetixContentDBHelper.class);
        // Robolectric runs no service on bindService. Registering the real service's binder here
        // means a bind for DownloadService receives it.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.html";
        // The list is static and shared by all tests. It is cleared before the activity loads
        // anything, so calls.get(0) is the first call of this test.
        ShadowPageWebView.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))
                .putExtra(MainActivity.EXTRA_SOFT_N, test.getMethodName().startsWith("softN"))).setup().get();
        view = activity.findViewById(R.id.fragment_layout);
        // Confirms that the SoftN extra reached the view.
        assertEquals(test.getMethodName().startsWith("softN"), view.isSupportSoftN());
        Field field = BratetixWebViewClient.class.getDeclaredField("BratetixScheme");
        field.setAccessible(true);
        scheme = field.get(view.mWebViewClient) + "://";
        // Asks the OS for a free port number. The socket closes when the try block ends, so the
        // port is free again before the test goes on.
        try (ServerSocket socket = new ServerSocket(0)) {
            view.setProxyServerPort(socket.getLocalPort());
        }
        // The first page loaded is the intent's URL, as recorded by the shadow.
        assertEquals(page, ShadowPageWebView.page);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns true when the client consumed the URL rather than letting the WebView load it.
     * Idling the main looper runs what the command posted before the caller asserts.
     */
    private boolean send(String command) {
        boolean consumed = view.mWebViewClient.shouldOverrideUrlLoading(view.mWebView, command);
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private boolean send(String command, String params) {
        // The params are Base64 without line breaks and then URI-encoded, because Base64 can
        // contain "+", "/" and "=". For example, "[]" becomes "W10=", which is sent as "W10%3D".
        return send(scheme + command + "?params="
                + Uri.encode(Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    private Fragment screen(int type) {
        // Screens are fragments tagged with their type number as text. Here 1 is the player and 2
        // is the download home. The result is null when that screen is not up.
        return activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(type));
    }

    private String lastCall() {
        // Throws if the page has received no call yet.
        return ShadowPageWebView.calls.get(ShadowPageWebView.calls.size() - 1);
    }

    @Test
    public void downloadCommands() throws Exception {
        // Opened by command, the download home carries a false main-page-error flag.
        send(scheme + "download_home");
        assertFalse(screen(2).getArguments().getBoolean("FRAGMENT_MAIN_PAGE_ERROR"));
        // The back key closes the top screen first and reports the key as handled.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(screen(2));
        String list = "[{\"url\":\"" + page.replace("main.html", "info/none") + "\",\"folder\":\"a/b\"}]";
        // The download command is consumed, and its list reaches the screen unchanged as an
        // argument.
        assertTrue(send("download", list));
        assertEquals(list, screen(2).getArguments().getString("FRAGMENT_DOWNLOAD_URL_LIST"));

        send(scheme + "download_list");
        // Answers come through BratetixMobile.callback(name, payload), with the payload as an
        // escaped JavaScript string. An empty download list is "[]", and an unknown content key
        // gives "{}".
        assertEquals("javascript:BratetixMobile.callback(\"download_list\", \"[]\")", lastCall());
        send("content_info", "{\"media_content_key\":\"none\"}");
        assertEquals("javascript:BratetixMobile.callback(\"content_info\", \"{}\")", lastCall());
        send(scheme + "player_info");
        assertTrue(lastCall().startsWith("javascript:BratetixMobile.callback(\"player_info\", \"{\\\"general\\\""));
        assertTrue(lastCall().contains("\\\"version\\\":\\\"1.0\\\""));
        send(scheme + "getplayerid");
        assertEquals("javascript:BratetixMobile.callback(\"getplayerid\", \"" + Utils.getPlayerId(activity) + "\")", lastCall());
        send("refresh_drm", "{\"is_expired\":true}");
        // This answer is not yet there after send's looper idle, so the test polls for it.
        waitForCall("javascript:BratetixMobile.callback(\"refresh_drm\")");
        send("refresh_drm_list", "[]");
        waitForCall("javascript:BratetixMobile.callback(\"refresh_drm_list\")");
        send(scheme + "remove_contents");
        // remove_contents answers with the name alone and no payload.
        assertEquals("javascript:BratetixMobile.callback(\"remove_contents\")", lastCall());
    }

    @Test
    public void linksOpenOtherAppsAndCloseFinishes() {
        // webview_url opens its address in another app as a browsable view.
        send("webview_url", "http://127.0.0.1/help.html");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://127.0.0.1/help.html", intent.getDataString());

        // The url parameter of mediateller is decoded and then opened in another app.
        assertTrue(send(scheme + "mediateller?url=" + Uri.encode("http://127.0.0.1/teller")));
        assertEquals("http://127.0.0.1/teller", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(send("mailto:someone@example.com"));
        // The started intent carries the send intent inside EXTRA_INTENT, with the mail address as
        // its first recipient.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("someone@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertTrue(send("tel:0123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // An ordinary page URL is not consumed, so the WebView loads it itself and the activity
        // stays open.
        assertFalse(send("http://127.0.0.1/other.html"));
        assertFalse(activity.isFinishing());
        send(scheme + "close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageThatFailsOpensDownloadHome() {
        // A page that starts and never finishes opens the download home, with its error flag set,
        // within 10 seconds of looper time.
        view.mWebViewClient.onPageStarted(view.mWebView, page, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(screen(2).getArguments().getBoolean("FRAGMENT_MAIN_PAGE_ERROR"));
        // Closes that screen so the second case starts without it.
        activity.getSupportFragmentManager().popBackStackImmediate();

        view.mWebViewClient.onPageStarted(view.mWebView, page, null);
        // A load error right after the start opens the same screen without waiting.
        view.mWebViewClient.onReceivedError(view.mWebView, WebViewClient.ERROR_CONNECT, "refused", page);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(2).getArguments().getBoolean("FRAGMENT_MAIN_PAGE_ERROR"));
    }

    @Test
    public void untrustedCertificateIsNotLoaded() {
        List<String> answers = new ArrayList<>();
        // Records which answer the client gives the handler.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        view.mWebViewClient.onReceivedSslError(view.mWebView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), page));
        // Even after the positive button is clicked, the only answer is cancel, and proceed is
        // never called.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void paramsNotBase64OrNotJsonAreRefused() {
        List<Integer> errors = new ArrayList<>();
        BratetixWebViewClient.Listener listener = view.mWebViewClientListener;
        // Wraps the real listener, records the first argument of every onPlayerError call, and
        // forwards each call unchanged, so the view behaves as before.
        view.mWebViewClient.setListener((BratetixWebViewClient.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BratetixWebViewClient.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPlayerError")) {
                        errors.add((Integer) args[0]);
                    }
                    return method.invoke(listener, args);
                }));
        for (String command : new String[] {"start", "content_info", "refresh_drm", "refresh_drm_list"}) {
            errors.clear();
            // The "A=B" params are expected to give -3001, yet the command is still reported as
            // consumed. Valid Base64 of text that is not JSON gives -1000.
            assertTrue(send(scheme + command + "?params=A=B"));
            send(command, "not json");
            assertEquals(command, List.of(-3001, -1000), errors);
        }
        // Bad params must reach nothing: no call to the page, no screen and no other app.
        assertTrue(ShadowPageWebView.calls.isEmpty());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void waitForCall(String prefix) throws InterruptedException {
        // Polls up to 300 times, 10 ms each, which is about 3 s. It looks for a call anywhere in
        // the list, not only the last one, starting with the prefix, and idles the main looper
        // between polls.
        for (int i = 0; i < 300 && ShadowPageWebView.calls.stream().noneMatch(c -> c.startsWith(prefix)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefix, ShadowPageWebView.calls.stream().anyMatch(c -> c.startsWith(prefix)));
    }

    @Test
    public void softNMicAndKeys() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // The first two reads fill the whole buffer, with its first byte set to 1. After that,
        // each read returns 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (reads.incrementAndGet() > 2) {
                    return 0;
                }
                data[offset] = 1;
                return size;
            }
        });
        send(scheme + "mic_start");
        waitForCall("javascript:audioRecorderUpdate");
        // The microphone reports its setup first: 44100 Hz and one channel, followed by a buffer
        // size. Updates carrying the data read come after it.
        assertTrue(ShadowPageWebView.calls.get(0).startsWith("javascript:audioRecorderStart(\"{\\\"recorder_info\\\":{"
                + "\\\"recorder_sample_rate\\\":44100,\\\"recorder_channel\\\":1,\\\"recorder_audio_buffer_size\\\":"));
        assertTrue(ShadowPageWebView.calls.get(1).startsWith("javascript:audioRecorderUpdate(\"AQAA"));
        send(scheme + "mic_stop");
        // The stop is answered with audioRecorderStop() and no arguments. It is awaited because it
        // arrives later.
        waitForCall("javascript:audioRecorderStop");
        assertEquals("javascript:audioRecorderStop()", lastCall());

        // In SoftN mode, the back key is consumed and forwarded to the page as onBackPressed().
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:onBackPressed()", lastCall());
        send(scheme + "app_exit");
        assertTrue(activity.isFinishing());
        // Ends the microphone thread with the view. The next test checks this.
        view.onDestroy();
    }

    /** The microphone stops when stopped before its thread has made the recorder, and when the view goes. */
    @Test
    public void softNMicStopsEarlyAndAtDestroy() throws Exception {
        // Each read takes 10 ms and returns 0 when interrupted, so the recorder keeps reading
        // until it is stopped.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        AudioRecorderThread early = new AudioRecorderThread(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A null amplitude listener must not stop the thread from starting or ending.
        early.setAmplitudeListener(null);
        // The stop comes before start, so the thread must still end on its own within the 2 s
        // join.
        early.stopAudioRecording();
        early.start();
        early.join(2000);
        assertFalse(early.isAlive());

        send(scheme + "mic_start");
        waitForCall("javascript:audioRecorderUpdate");
        // The running recorder thread is held in a private field after mic_start.
        Field field = BratetixView.class.getDeclaredField("mAudioRecorderThread");
        field.setAccessible(true);
        Thread recorder = (Thread) field.get(view);
        view.onDestroy();
        recorder.join(2000);
        assertFalse(recorder.isAlive());
        // Runs whatever stopping the recorder posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activityResultGoesBackToTheFileInput() {
        List<Uri[]> picked = new ArrayList<>();
        // The chrome client starts the chooser's intent for a result. The picked Uri then returns
        // to the callback as a one-element array.
        shadowOf(view.mWebView).getWebChromeClient().onShowFileChooser(view.mWebView, picked::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[0]; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
                });
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), picked.get(0)[0]);
    }

    @Test
    public void keysGoToTheTopScreenThenThePageThenTheSystem() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(view.mWebView).setCanGoBack(true);
        // While the page has history, the back key goes to the WebView's goBack exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view.mWebView).getGoBackInvocations());
        shadowOf(view.mWebView).setCanGoBack(false);
        // With no history and no screen up, the view leaves the key to the system. Volume keys are
        // also left to the system outside SoftN mode.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    /** Ten seconds of mono 16-bit PCM at 8 kHz: the player needs no decoder for it. */
    private static byte[] wav() {
        // The 44-byte header is followed by 160000 data bytes. That is 80000 16-bit samples, which
        // at 8000 Hz is 10 s.
        ByteBuffer b = ByteBuffer.allocate(44 + 160000).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the RIFF size (36 plus the data size) and a 16-byte fmt chunk: PCM format 1, one
        // channel, 8000 Hz, 16000 bytes per second (8000 × 1 × 2), 2-byte blocks and 16 bits. Then
        // comes the data chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + 160000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(160000);
        for (int i = 0; i < 80000; i++) {
            // A repeating ramp from 1000 to 1099, so the audio is never silent.
            b.putShort((short) (1000 + i % 100));
        }
        return b.array();
    }

    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 3000 rounds, each advancing the looper by 10 ms, which is 30 s of looper time
        // at most. A 1 ms real sleep each round lets the server and player threads move on.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The playing position stands still. */
    private int held(VideoView video) {
        // Reads the position, lets 300 ms of looper time pass, and allows less than 100 ms of
        // movement.
        int at = video.WebUpdateCurrentTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(video.WebUpdateCurrentTime() - at < 100);
        return at;
    }

    private VideoView startVideo(String params) {
        // The start command opens screen 1, a VideoView whose first child is its SurfaceView.
        send("start", params);
        VideoView video = (VideoView) screen(1);
        SurfaceView surface = (SurfaceView) ((ViewGroup) video.getView()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric makes no surfaces, so each callback is told by hand that its surface exists.
        // The callbacks are copied first because a callback may change the holder's list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return video;
    }

    @Test
    public void playerCommands() throws Exception {
        String media = page.replace("main.html", "a.wav");
        VideoView video = startVideo("{\"media_url\":\"" + media + "\"}");
        View area = activity.findViewById(R.id.video_layout);
        // The player is placed inside video_layout.
        assertEquals(area, video.getView().getParent());
        float density = activity.getResources().getDisplayMetrics().density;
        // The default size is 640 by 480 dp, converted to pixels with the screen density and cut
        // to an int.
        assertEquals((int) (640 * density), area.getLayoutParams().width);
        assertEquals((int) (480 * density), area.getLayoutParams().height);
        // Waits until playback has reached a position past 0.
        runUntil(() -> video.WebUpdateCurrentTime() > 0);

        send(scheme + "get_current_time");
        // The current time comes back as a positive whole number.
        assertTrue(lastCall().matches("javascript:BratetixMobile.callback\\(\"get_current_time\", \"[1-9][0-9]*\"\\)"));
        send(scheme + "pause");
        int paused = held(video);
        send(scheme + "resume");
        // After resume, the position must move more than 500 past where it was held.
        runUntil(() -> video.WebUpdateCurrentTime() > paused + 500);

        send(scheme + "hide");
        // Hiding makes the player invisible and also holds its position.
        assertEquals(View.INVISIBLE, video.getView().getVisibility());
        int hidden = held(video);
        send(scheme + "show");
        assertEquals(View.VISIBLE, video.getView().getVisibility());
        runUntil(() -> video.WebUpdateCurrentTime() > hidden + 500);
        send(scheme + "seek?player_seek_time=4");
        // The seek time is in seconds and positions are in milliseconds, so a seek to 4 is checked
        // as a position past 4000.
        runUntil(() -> video.WebUpdateCurrentTime() > 4000);
        send(scheme + "fullscreen");
        // Fullscreen makes the area match its parent's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, area.getLayoutParams().width);

        view.setOrientation(android.content.res.Configuration.ORIENTATION_PORTRAIT);
        // A second start while playing keeps screen 1 and applies its position option in dp: 320
        // dp wide with a 20 dp top margin.
        send("start", "{\"media_url\":\"" + media + "\",\"options\":{\"position\":{\"left\":10,\"top\":20,\"width\":320,\"height\":180}}}");
        assertNotNull(screen(1));
        assertEquals((int) (320 * density), area.getLayoutParams().width);
        assertEquals((int) (20 * density), ((ViewGroup.MarginLayoutParams) area.getLayoutParams()).topMargin);
        send(scheme + "stop");
        assertNull(screen(1));
        // After stop, the requested orientation is the portrait set before.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void softNPlayerCommandsAndKeys() throws Exception {
        // Asked for before the start, the SoftN controller is passed to the player as an argument.
        send(scheme + "controller_show");
        VideoView video = startVideo("{\"media_url\":\"" + page.replace("main.html", "a.wav") + "\"}");
        assertTrue(video.getArguments().getBoolean("FRAGMENT_SOFT_N_CONTROL"));
        send(scheme + "controller_hide");
        send(scheme + "mute");
        send(scheme + "is_mute");
        // The mute state is answered as "1" or "0".
        assertEquals("javascript:isMute(\"1\")", lastCall());
        send(scheme + "unmute");
        send(scheme + "is_mute");
        assertEquals("javascript:isMute(\"0\")", lastCall());
        send(scheme + "set_volume?volume_level=5.0");
        send(scheme + "current_volume");
        // Volume 5.0 is reported as the whole number "5".
        assertEquals("javascript:getCurrentVolume(\"5\")", lastCall());
        send(scheme + "max_volume");
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        assertEquals("javascript:getMaxVolume(\"" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "\")", lastCall());
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // In SoftN mode, volume up is consumed and reported one step higher, going from 5 to 6.
        assertEquals("javascript:keyVolume(\"6\")", lastCall());
        // Ends the player and its threads with the view.
        view.onDestroy();
    }
}
