/*
 * Checks the SDK's network jobs against one local HttpServer that records every request it gets.
 * Covered are the signed QoE session post, the error report and which codes it skips, the content
 * database's record life cycle, and PallyconDownloader's failure codes. info() builds one
 * media-info JSON whose QoE, error-report and licence URLs all point back at this server, and
 * content() parses it into a BratetixContent. Tests take recorded requests from the blocking queue
 * with a timeout, so a missing request fails the test instead of hanging it.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.content.PallyconDownloader;
import com.bratetix.sdk.media.qoe.NetworkQoE;
import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.ErrorReportHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {
    /**
     * A static 10 s DASH manifest with two video representations (640x360 and 1280x720) and one
     * English audio representation, served only for /c.mpd.
     */
    private static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period>"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Representation id=\"v1\" bandwidth=\"300000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"><BaseURL>v1.mp4</BaseURL></Representation>"
            + "<Representation id=\"v2\" bandwidth=\"800000\" width=\"1280\" height=\"720\" codecs=\"avc1.4d401f\"><BaseURL>v2.mp4</BaseURL></Representation>"
            + "</AdaptationSet><AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">"
            + "<Representation id=\"a1\" bandwidth=\"64000\" audioSamplingRate=\"44100\" codecs=\"mp4a.40.2\"><BaseURL>a1.mp4</BaseURL></Representation>"
            + "</AdaptationSet></Period></MPD>";

    private Context context;
    private HttpServer server;
    private String base;
    /** Each request as {method, path?query, User-Agent, X-Signature, body}. */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database and the error report handler are singletons tied to an application;
        // forgetting them gives each test fresh ones.
        Singletons.forget(BratetixContentDBHelper.class, ErrorReportHandler.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read in full before replying, so POSTed data is recorded whole.
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("User-Agent"),
                    exchange.getRequestHeaders().getFirst("X-Signature"), body});
            boolean mpd = exchange.getRequestURI().getPath().equals("/c.mpd");
            byte[] reply = (mpd ? MPD : "ok").getBytes(StandardCharsets.UTF_8);
            // Only /c.mpd gets the manifest. Any other path ending in .mpd gets 404, and every
            // other path gets 200 with ok: /gone.mpd answers 404, while /lic and /qoe/session
            // answer ok.
            exchange.sendResponseHeaders(mpd || !exchange.getRequestURI().getPath().endsWith(".mpd") ? 200 : 404, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private BratetixContent content(String mck, String mediaUrl) {
        BratetixContent c = new BratetixContent();
        c.setByJson(info(mck, mediaUrl).toString());
        return c;
    }

    private JSONObject info(String mck, String mediaUrl) {
        try {
            // The JSON also carries version, html5player and common.mobile, which the database
            // test expects insert to drop.
            return new JSONObject("{\"result\":{\"version\":2,\"html5player\":{},\"common\":{\"mobile\":{},\"apis\":{\"capture\":\"c\"},"
                    + "\"env\":{\"content_provider_key\":\"cpk1\"},"
                    + "\"qoe\":{\"session_url\":\"" + base + "/qoe/session\",\"secret_key\":\"s3cret\"},"
                    + "\"error_report\":{\"url\":\"" + base + "/report\",\"additional_info\":\"extra=1\"}},"
                    + "\"items\":[{\"attr\":{\"media_content_key\":\"" + mck + "\",\"upload_file_key\":\"ufk\","
                    + "\"cenc_proxy_url\":{\"siteid\":\"S1\"}},\"file\":{\"media_url\":\"" + mediaUrl + "\"},"
                    + "\"drm\":{\"license_url\":\"" + base + "/lic\",\"custom_header\":{\"key\":\"k\",\"value\":\"token\"}}}]}}");
        } catch (Exception e) {
            // Wraps the checked JSONException so info() can be used inside expressions.
            throw new IllegalStateException(e);
        }
    }

    private static String hmacHex(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        // %02x prints each byte as two lowercase hex digits, so a 32-byte SHA-256 MAC becomes 64
        // characters.
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void qoeSessionRecordArrivesSigned() throws Exception {
        BratetixContent content = content("MCK-Q", base + "/v.mpd");
        // The secret key read from the content signs the session record; the test recomputes the
        // signature from the body it received.
        new NetworkQoE(context, content.getQoeSecretKey()).enqueueSessionInfo(content);

        String[] req = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(req);
        assertEquals("POST", req[0]);
        assertEquals("/qoe/session", req[1]);
        JSONObject body = new JSONObject(req[4]);
        // The signed text is compact JSON of only session_id and timestamp, rebuilt from the
        // received body. X-Signature must equal its HMAC with s3cret.
        String signed = "{\"session_id\":\"" + body.getString("session_id") + "\",\"timestamp\":" + body.getLong("timestamp") + "}";
        assertEquals(hmacHex("s3cret", signed), req[3]);
        assertEquals("MCK-Q", body.getString("mck"));
        // A .mpd media URL is expected to be reported as Dash.
        assertEquals("Dash", body.getString("streaming_protocol"));
        assertEquals(CpuInfo.getInstance().getCpuName().toLowerCase(), body.getString("architecture"));
    }

    @Test
    public void errorReportArrivesWithItsQueryAndReservedCodesStayHome() throws Exception {
        BratetixContent content = content("MCK-E", base + "/v.mpd");
        // Two reports are sent, but only the -8404 one is expected on the wire; the -9500 one is
        // never sent.
        ErrorReportHandler.getInstance(context).sendError(content, -9500, "reserved");
        ErrorReportHandler.getInstance(context).sendError(content, -8404, "not found & gone #1");
        // Runs pending main-looper tasks before polling for the request.
        shadowOf(Looper.getMainLooper()).idle();

        String[] req = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(req);
        Uri uri = Uri.parse(req[1]);
        assertEquals("/report", uri.getPath());
        assertEquals("-8404", uri.getQueryParameter("i_err"));
        // The message contains & and #, so it reads back whole only if the query was encoded.
        assertEquals("not found & gone #1", uri.getQueryParameter("n_msg"));
        assertEquals("kmpa", uri.getQueryParameter("n_tag"));
        // additional_info extra=1 from the media info is appended as its own query parameter.
        assertEquals("1", uri.getQueryParameter("extra"));
        assertTrue(req[2], req[2].startsWith("SamplePlayer Android/") && req[2].contains("/cpk1 kp-"));
        // A short wait that must find no second request, showing the -9500 report was not sent.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void recordIsInsertedReadUpdatedListedAndDeleted() throws Exception {
        BratetixContentDBHelper db = BratetixContentDBHelper.getInstance(context);
        db.insert("MCK-D", info("MCK-D", base + "/v.mpd"));
        JSONObject stored = new JSONObject(db.getJsonString("MCK-D")).getJSONObject("result");
        // insert stores a trimmed copy without version, html5player and common.mobile.
        assertFalse(stored.has("version") || stored.has("html5player") || stored.getJSONObject("common").has("mobile"));

        BratetixContent c = new BratetixContent();
        db.get("MCK-D", c);
        assertEquals("ufk", c.getUploadFileKey());
        c.setDownloadPercent(40);
        db.set(c);
        assertEquals(1, db.list().size());
        assertEquals(40, db.list().get(0).getDownloadPercent());

        db.delete("MCK-D");
        assertNull(db.getJsonString("MCK-D"));
        assertEquals(0, db.list().size());
        db.set(c); // no row: logged, nothing written
        assertNull(db.getJsonString("MCK-D"));
    }

    private int download(String mediaUrl) throws Exception {
        // 1 means no callback yet; onComplete sets 0 and onError sets the error code.
        int[] code = {1};
        BratetixContent content = content("MCK-P", mediaUrl);
        PallyconDownloader downloader = new PallyconDownloader(context, content, new PallyconDownloader.Callback() {
            @Override public void onComplete(BratetixContent c) { code[0] = 0; }
            @Override public void onError(BratetixContent c, int errorCode) { code[0] = errorCode; }
            @Override public void onProgress(BratetixContent c) { }
        }, context.getFilesDir() + "/pallycon");
        downloader.init();
        downloader.download();
        // At most 100 rounds of 20 ms real sleep plus 100 ms of looper time, stopping as soon as a
        // callback has arrived.
        for (int i = 0; i < 100 && code[0] == 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Neither case may leave the download marked complete.
        assertFalse(downloader.isCompleted());
        return code[0];
    }

    @Test
    public void pallyconDownloadEndsInLicenceRefusal() throws Exception {
        // The manifest loads but the licence URL answers a plain ok, which is expected to end in
        // -7001; a manifest answering 404 ends in -8028.
        assertEquals(-7001, download(base + "/c.mpd"));
        assertEquals(-8028, download(base + "/gone.mpd"));
    }
}
