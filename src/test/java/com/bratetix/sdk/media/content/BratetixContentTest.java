/*
 * Checks that BratetixContent parses media-info JSON into the values callers read, carries
 * download state through copy(), and fills itself from a Parcel reply. It also checks that
 * BratetixBookmark survives Java serialization with a Bitmap thumbnail.
 */
package com.bratetix.sdk.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BratetixContentTest {
    /**
     * Time fields are in seconds here: duration 90, play_at 12 and play_section 10 to 40 are read
     * back as 90000, 12000, 10000 and 40000 ms.
     */
    static final String INFO = "{\"result\":{\"common\":{\"env\":{\"content_provider_key\":\"cpk1\"},"
            + "\"qoe\":{\"session_url\":\"http://127.0.0.1/s\"}},\"items\":[{"
            + "\"attr\":{\"media_content_key\":\"MCK-1\",\"course\":\"Math\",\"sub_course\":\"Ch1\",\"duration\":90,"
            + "\"play_at\":12,\"file_size\":1000,\"upload_file_key\":\"ufk\",\"cenc_proxy_url\":{\"siteid\":\"S1\"},"
            + "\"play_section\":{\"start\":10,\"end\":40},"
            + "\"subtitles\":[{\"url\":\"http://127.0.0.1/ko.srt\",\"name\":\"Korean\",\"language_code\":\"ko\"}],"
            + "\"expiration_info\":{\"count\":0,\"total_count\":3,\"date\":1700000000}},"
            + "\"file\":{\"media_url\":\"http://127.0.0.1/a.mpd\"},"
            + "\"drm\":{\"license_url\":\"http://127.0.0.1/lic\",\"custom_header\":{\"key\":\"k\",\"value\":\"token\"}}}]}}";

    @Test
    public void mediaInfoGivesWhatCallersRead() {
        BratetixContent c = new BratetixContent();
        c.setByJson(INFO);
        assertEquals("MCK-1", c.getMediaContentKey());
        assertEquals(Utils.makeMD5("MCK-1"), c.getMediaContentKeyMD5());
        assertEquals("cpk1", c.getContentProvierKey());
        assertEquals("Math", c.getCourse());
        assertEquals(90000, c.getDuration());
        assertEquals(12000, c.getPlaytime());
        assertEquals(10000, c.getPlaySectionStart());
        assertEquals(40000, c.getPlaySectionEnd());
        assertEquals("S1", c.getCencSiteId());
        assertEquals("token", c.getLicenseToken());
        assertEquals("http://127.0.0.1/a.mpd", c.getMediaUrl());
        assertEquals(3, c.getTotalExpirationCount());
        // The expiration date comes back unscaled, unlike the time fields.
        assertEquals(1700000000L, c.getExpirationDate());
        assertEquals("ko", c.getSubtitleInfo().get(0).languageCode);
        // Media info with a drm block parses as EXT_DRM_CONTENT.
        assertEquals(BratetixContent.ContentType.EXT_DRM_CONTENT, c.getContentType());
        // Absent fields give defaults: an empty watermark code, and -1 for the seekable end.
        assertEquals("", c.getVideoWaterMarkCode());
        assertEquals(-1, c.getSeekableEnd());

        // download state written by the downloader travels with copy()
        c.setDownloadPercent(50);
        c.setReceivingSize(500);
        c.setDownloadCompleted(true);
        BratetixContent dst = new BratetixContent();
        c.copy(dst);
        assertEquals(50, dst.getDownloadPercent());
        assertEquals(500, dst.getReceivingSize());
        assertTrue(dst.isCompleted());
        assertEquals(BratetixContent.ContentType.EXT_DRM_CONTENT, dst.getContentType());
    }

    @Test
    public void serverReplyFillsContentAndEmptyReplyThrows() {
        Parcel reply = Parcel.obtain();
        // The reply holds an int 1 followed by the JSON bytes with the licence URL set to null,
        // and is rewound to the start before it is read.
        reply.writeInt(1);
        reply.writeByteArray(INFO.replace("\"http://127.0.0.1/lic\"", "null").getBytes(StandardCharsets.UTF_8));
        reply.setDataPosition(0);
        BratetixContent c = new BratetixContent();
        // The type set before setForPlay() is kept and not replaced by one parsed from the JSON.
        c.setContentType(BratetixContent.ContentType.BRATETIX_CONTENT);
        c.setForPlay(reply);
        assertEquals("MCK-1", c.getMediaContentKey());
        assertEquals(BratetixContent.ContentType.BRATETIX_CONTENT, c.getContentType());

        // a failed invoke leaves the reply empty: reads give 0, so no content
        Parcel empty = Parcel.obtain();
        try {
            c.setForPlay(empty);
            // Reached only if setForPlay() did not throw, and fails the test.
            assertFalse("no exception", true);
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void bookmarkWithThumbnailSerializes() throws Exception {
        BratetixBookmark bookmark = new BratetixBookmark();
        bookmark.setLabel("two");
        bookmark.setTime(2000);
        bookmark.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the bookmark through ObjectOutputStream and ObjectInputStream, so the Bitmap
        // thumbnail must not break serialization.
        new ObjectOutputStream(bytes).writeObject(bookmark);
        BratetixBookmark copy = (BratetixBookmark) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("two", copy.getLabel());
        assertEquals(2000, copy.getTime());
    }
}
