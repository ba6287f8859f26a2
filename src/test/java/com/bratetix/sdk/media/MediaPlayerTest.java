/*
 * Drives the SDK's MediaPlayer end to end against a local HttpServer that serves a built
 * four-second WAV clip and a one-cue SRT file. Each test opens a player through open(), which
 * wires every listener to one Events recorder. It then uses runUntil() to advance Robolectric's
 * main looper and fake clock until a recorded flag flips. Downloaded items are written by store()
 * into the storage and database singletons, which setUp() forgets so each test starts empty.
 * tearDown() releases every player that open() added to the shared list, then stops the server.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.qoe.NetworkQoE;
import com.bratetix.sdk.media.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * MediaPlayer over ExoMediaPlayer and the local media server, with a WAV file served by an HTTP
 * server in the test. 16-bit PCM needs no decoder: media3 hands it to the audio sink directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaPlayerTest {
    /**
     * 8000 samples per second of mono 16-bit audio. The audio-delay test relies on this: 250 ms of
     * silence is RATE / 4 = 2000 zero samples.
     */
    private static final int RATE = 8000;
    /**
     * Length of the test clip; once prepared, getDuration() is expected to report SECONDS * 1000 =
     * 4000 ms.
     */
    private static final int SECONDS = 4;

    private Application app;
    private HttpServer origin;
    private String url;
    /**
     * Every player made by open(), kept so tearDown() can release them all even when a test fails
     * part way.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** What the listeners saw. */
    private static class Events implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, BratetixPlayerBookmarkListener,
            MediaPlayer.OnTimedTextDetectListener, MediaPlayer.OnTimedTextListener {
        /**
         * The player this recorder was attached to; onPrepared only counts a callback whose
         * argument is this same player.
         */
        MediaPlayer player;
        String caption;
        boolean prepared, completed, seeked;
        int errorExtra;
        List<BratetixBookmark> bookmarks;
        /**
         * Start at -1 so a reported code of 0 can be told apart from no callback at all.
         */
        int updated = -1, deleted = -1;

        public void onPrepared(MediaPlayer mp) { prepared = mp == player; }
        public void onCompletion(MediaPlayer mp) { completed = true; }
        public void onSeekComplete(MediaPlayer mp) { seeked = true; }
        public boolean onError(MediaPlayer mp, int what, int extra) { errorExtra = extra; return true; }
        public void onBookmark(List<BratetixBookmark> list, boolean writable) { bookmarks = list; }
        public void onBookmarkUpdated(int errorCode, boolean writable) { updated = errorCode; }
        public void onBookmarkDeleted(int errorCode, boolean writable) { deleted = errorCode; }
        public void onGetBookmarkError(int errorCode) { }
        /**
         * Selects each detected timed-text track at once, so its captions flow to onTimedText
         * without the test doing it.
         */
        public void onTimedTextDetect(MediaPlayer mp, int track) { mp.selectTrack(false, track); }
        public void onSubTimedTextDetect(MediaPlayer mp, int track) { }
        public void onTimedText(MediaPlayer mp, String text) { caption = text; }
        public void onTimedImage(MediaPlayer mp, byte[] image, int width, int height) { }
        public void onSubTimedText(MediaPlayer mp, String text) { }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The store and its database are singletons; each test has a new application.
        Singletons.forget(BratetixStorage.class, BratetixContentDBHelper.class);
        final byte[] wav = wav();
        // Port 0 lets the system pick a free port, which getAddress() reads back below.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/a.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length equals the bytes written, so the player sees a complete, sized
            // response.
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            } catch (Exception e) {
                // the player closed the connection
            }
        });
        origin.createContext("/a.srt", exchange -> {
            // One cue spanning 0 to 9 s with two text lines; the subtitle test expects them joined
            // as hello<br>there.
            byte[] srt = "1\n00:00:00,000 --> 00:00:09,000\nhello\nthere\n\n".getBytes();
            exchange.sendResponseHeaders(200, srt.length);
            exchange.getResponseBody().write(srt);
            exchange.close();
        });
        origin.start();
        url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/a.wav";
    }

    @After
    public void tearDown() {
        for (MediaPlayer player : players) {
            player.release();
        }
        origin.stop(0);
    }

    /** Mono 16-bit PCM with no zero sample, so inserted silence can be counted. */
    private static byte[] wav() {
        // 4 s × 8000 samples × 2 bytes = 64000 data bytes, following the 44-byte header.
        int data = RATE * SECONDS * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF/WAVE header: the RIFF size is 36 + data, then a 16-byte fmt chunk with format 1
        // (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits per sample, then
        // the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        for (int i = 0; i < RATE * SECONDS; i++) {
            // Samples cycle through 1000..1099 and are never 0, so any zero sample read back was
            // inserted by the player.
            b.putShort((short) (1000 + i % 100));
        }
        return b.array();
    }

    private static int freePort() throws Exception {
        // Binding to port 0 and closing at once yields a port that was free at that moment; it is
        // handed to a player, or used as a URL nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Lets the fake clock and the main looper run until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws Exception {
        // At most 3000 rounds of 10 ms fake time, about 30 s of looper time; the 1 ms real sleep
        // lets the server and player threads run between rounds.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(condition.getAsBoolean());
    }

    private Events open(String source, boolean byKey) throws Exception {
        Events events = new Events();
        // Each player gets its own free port and the shared storage singleton.
        MediaPlayer player = new MediaPlayer(app, BratetixStorage.getInstance(app), freePort());
        players.add(player);
        events.player = player;
        // All listeners are set before a source is chosen and prepareAsync() is called, so
        // callbacks raised during preparation reach Events.
        player.setOnPreparedListener(events);
        player.setOnCompletionListener(events);
        player.setOnSeekCompleteListener(events);
        player.setOnErrorListener(events);
        player.setBratetixPlayerBookmarkListener(events);
        player.setOnTimedTextDetectListener(events);
        player.setOnTimedTextListener(events);
        // With byKey the source is a content key as written by store(); otherwise it is a media
        // URL.
        if (byKey) {
            player.setDataSourceByKey(source, null);
        } else {
            player.setDataSourceByUrl(source, null);
        }
        player.prepareAsync();
        return events;
    }

    @Test
    public void playsProgressiveFileByUrl() throws Exception {
        Events events = open(url, false);
        // Until preparation finishes, the duration reads 0.
        assertEquals(0, events.player.getDuration());
        runUntil(() -> events.prepared);
        MediaPlayer player = events.player;
        assertEquals(SECONDS * 1000, player.getDuration());
        player.start();
        assertTrue(player.isPlaying());
        // Waits for more than 500 ms of playback before pausing.
        runUntil(() -> player.getCurrentPosition() > 500);
        player.pause();
        assertTrue(!player.isPlaying());
        player.seekTo(3000);
        runUntil(() -> events.seeked);
        // Once the seek callback has fired, the position is at or past the 3000 ms target.
        assertTrue(player.getCurrentPosition() >= 3000);
        player.start();
        runUntil(() -> events.completed);
    }

    /** Stores a downloaded item the way the download does: a record and the media file it names. */
    private void store(String mck, boolean expired) throws Exception {
        // The media file is written under the download path derived from this key.
        File media = new File(Utils.getNoBratetixDownloadPath(app, mck, true), "a.wav");
        Files.write(media.toPath(), wav());
        // The expiration_info.expired flag decides whether opening this key later plays or fails.
        JSONObject info = new JSONObject("{\"result\":{\"common\":{\"apis\":{}},\"items\":[{\"attr\":{\"media_content_key\":\""
                + mck + "\",\"uri_index\":" + mck.length() + ",\"expiration_info\":{\"expired\":" + expired + "}},\"file\":{}}]}}");
        // insert creates the record and set then updates it with the download state. set writes
        // nothing when no row exists, so the order matters.
        BratetixContentDBHelper.getInstance(app).insert(mck, info);
        BratetixContent content = new BratetixContent();
        content.setByJson(info.toString());
        content.setDownloadCompleted(true);
        content.setLocalMediaUrl(media.getAbsolutePath());
        BratetixContentDBHelper.getInstance(app).set(content);
    }

    @Test
    public void playsDownloadedItemByContentKeyUnlessExpired() throws Exception {
        store("mck-1", false);
        // Both records exist at once, so each open by key has to find its own record.
        store("mck-old", true);
        Events events = open("mck-1", true);
        runUntil(() -> events.prepared);
        BratetixContent played = new BratetixContent();
        events.player.getBratetixContent(played);
        assertEquals("mck-1", played.getMediaContentKey());
        assertEquals(SECONDS * 1000, events.player.getDuration());
        events.player.start();
        runUntil(() -> events.completed);

        Events expired = open("mck-old", true);
        // The expired item is expected to end in onError with extra -7000 instead of being
        // prepared.
        runUntil(() -> expired.errorExtra != 0);
        assertEquals(-7000, expired.errorExtra);
    }

    @Test
    public void downloadedItemStoppedPartWayResumesThere() throws Exception {
        store("mck-1", false);
        Events events = open("mck-1", true);
        runUntil(() -> events.prepared);
        // Seeks to 3000 ms so the stored playtime can be checked against that target.
        events.player.seekTo(3000);
        runUntil(() -> events.seeked);
        // stop() is expected to write the position back to the stored record.
        events.player.stop();
        BratetixContent stored = new BratetixContent();
        BratetixStorage.getInstance(app).getBratetixContent(stored, "mck-1");
        assertEquals(3000, stored.getPlaytime());

        Events again = open("mck-1", true);
        runUntil(() -> again.prepared);
        // Reopening the same key starts from the saved 3000 ms.
        assertEquals(3000, again.player.getPlayAt());
    }

    @Test
    public void subtitleSourceAddedShowsItsCaption() throws Exception {
        Events events = open(url, false);
        runUntil(() -> events.prepared);
        // The SRT URL is derived from url by swapping the file name, and is served by the /a.srt
        // context.
        events.player.addTimedTextSource(false, url.replace("a.wav", "a.srt"));
        events.player.start();
        runUntil(() -> events.caption != null);
        assertEquals("hello<br>there", events.caption);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the named field must be
        // declared there, not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void preparingAgainReleasesThePlayerAndQoeSessionBefore() throws Exception {
        // Uses ExoMediaPlayer directly so its private fields can be read; the media info gives it
        // a QoE session URL on the test server.
        ExoMediaPlayer exo = new ExoMediaPlayer(app, freePort());
        exo.setBratetixStorage(BratetixStorage.getInstance(app));
        exo.setMediaInfo("{\"result\":{\"common\":{\"env\":{\"content_provider_key\":\"cpk\"},\"qoe\":{\"session_url\":\""
                + url.replace("a.wav", "qoe") + "\"}},\"items\":[{\"attr\":{},\"file\":{\"media_url\":\"" + url + "\"}}]}}");
        exo.initialize();
        exo.setDataSourceByUrl(url, null);
        exo.prepareAsync();
        // Runs the tasks prepareAsync() posted to the main looper before waiting for a duration.
        shadowOf(Looper.getMainLooper()).idle();
        runUntil(() -> exo.getDuration() > 0);
        // The first player and QoE session are captured before preparing again, so they can be
        // checked after the second prepareAsync().
        ExoPlayer first = (ExoPlayer) field(exo, "mExoPlayer");
        NetworkQoE firstQoe = (NetworkQoE) field(exo, "mNetworkQoE");
        exo.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        NetworkQoE secondQoe = (NetworkQoE) field(exo, "mNetworkQoE");
        exo.release();
        // The first ExoPlayer must be released and the first QoE scheduler shut down. The second
        // session must be a new object whose scheduler is shut down by release().
        assertTrue(first != null && first.isReleased());
        assertTrue(((ExecutorService) field(firstQoe, "scheduler")).isShutdown());
        assertTrue(secondQoe != firstQoe && ((ExecutorService) field(secondQoe, "scheduler")).isShutdown());
    }

    @Test
    public void unreachableUrlEndsInMappedError() throws Exception {
        // freePort() gives a port nothing listens on, so the connection fails; the test expects
        // onError extra -8007.
        Events events = open("http://127.0.0.1:" + freePort() + "/a.wav", false);
        runUntil(() -> events.errorExtra != 0);
        assertEquals(-8007, events.errorExtra);
    }

    @Test
    public void bookmarkAddedIsListedThenDeleted() throws Exception {
        Events first = open(url, false);
        // Bookmarks are reported after the player opens the URL; on the first open there are none.
        runUntil(() -> first.bookmarks != null);
        assertEquals(0, first.bookmarks.size());
        // Adds a bookmark at 2500 ms labelled two, then waits for the update to report code 0.
        first.player.updateBratetixBookmark(2500, "two");
        runUntil(() -> first.updated == 0);

        Events second = open(url, false);
        runUntil(() -> second.bookmarks != null);
        assertEquals(1, second.bookmarks.size());
        // The bookmark requested at 2500 ms is listed at 2000 ms, so the stored time is coarser
        // than the one asked for; the deletion below uses the listed time.
        assertEquals(2000, second.bookmarks.get(0).getTime());
        assertEquals("two", second.bookmarks.get(0).getLabel());
        second.player.deleteBratetixBookmark(2000);
        runUntil(() -> second.deleted == 0);

        Events third = open(url, false);
        runUntil(() -> third.bookmarks != null);
        assertEquals(0, third.bookmarks.size());
    }

    @Test
    public void audioDelayInsertsSilenceInTheAudioWritten() throws Exception {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte the shadow audio track receives. Writes and the final scan both
        // synchronize on the buffer, since the listener and the scan may run on different threads.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        });
        Events events = open(url, false);
        runUntil(() -> events.prepared);
        // The shadow track takes all audio at once, so a seek (which flushes the sink) makes the
        // rest of the audio pass the delay.
        events.player.setAudioDelay(250);
        events.player.seekTo(1000);
        runUntil(() -> events.seeked);
        events.player.start();
        runUntil(() -> events.completed);
        // silent keeps the longest run of zero samples seen; run counts the current run and resets
        // on any non-zero sample.
        int silent = 0;
        int run = 0;
        synchronized (written) {
            ByteBuffer pcm = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.remaining() >= 2) {
                run = pcm.getShort() == 0 ? run + 1 : 0;
                silent = Math.max(silent, run);
            }
        }
        // 250 ms at 8000 Hz is 2000 samples, so the longest zero run must be exactly RATE / 4.
        assertEquals(RATE / 4, silent);
    }
}
