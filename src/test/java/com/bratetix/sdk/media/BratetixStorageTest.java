/*
 * Tests the download storage singleton against records and media files planted by the store
 * helper: listing, lookup, used size and removal, then DRM update reporting. Before each test the
 * storage and DB helper classes are passed to Singletons.forget, and the instances the test then
 * gets are built on its own application context.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BratetixStorageTest {
    private Context context;

    @Before
    public void freshSingletons() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.forget(BratetixStorage.class, BratetixContentDBHelper.class);
    }

    /** Stores a content the way the download does: a record, and the media in the content folder. */
    private File store(String mck, int bytes, boolean expired) throws Exception {
        // The record carries no uri_index, yet the test below reads one back, so the index comes
        // from code outside this helper.
        JSONObject info = new JSONObject("{\"result\":{\"common\":{\"apis\":{}},\"items\":[{\"attr\":{\"media_content_key\":\"" + mck
                + "\",\"expiration_info\":{\"expired\":" + expired + "}},\"file\":{}}]}}");
        BratetixContentDBHelper db = BratetixContentDBHelper.getInstance(context);
        db.insert(mck, info);
        File media = new File(Utils.getNoBratetixDownloadPath(context, mck, true), "media.mp4");
        try (FileOutputStream out = new FileOutputStream(media)) {
            // The file holds exactly bytes zero bytes, which the used-size checks add up.
            out.write(new byte[bytes]);
        }
        BratetixContent content = new BratetixContent();
        content.setByJson(info.toString());
        content.setDownloadCompleted(true);
        content.setLocalMediaUrl(media.getAbsolutePath());
        db.set(content);
        return media;
    }

    @Test
    public void listsGetsSizesAndRemoves() throws Exception {
        BratetixStorage storage = BratetixStorage.getInstance(context);
        File media = store("mck-a", 300, false);
        store("mck-b", 200, false);

        assertEquals(2, storage.getDownloadContentList().size());
        BratetixContent b = new BratetixContent();
        // getBratetixContent fills the object passed in and returns whether the key was found.
        assertTrue(storage.getBratetixContent(b, "mck-b"));
        // b, stored second, reads index 1 here; after a is removed it reads 0 at the recheck
        // below.
        assertEquals(1, b.getUriIndex());
        BratetixContent a = new BratetixContent();
        assertTrue(storage.getBratetixContent(a, "mck-a"));
        assertTrue(a.isCompleted());
        assertEquals(media.getAbsolutePath(), a.getLocalMediaUrl());
        // 300 + 200 bytes of media.
        assertEquals(500, storage.getUsedSize(1));

        storage.remove("mck-a");
        assertFalse(storage.getBratetixContent(new BratetixContent(), "mck-a"));
        // Removal deletes the whole content folder, not just the media file.
        assertFalse(media.getParentFile().exists());
        assertEquals(200, storage.getUsedSize(1));
        assertTrue(storage.getBratetixContent(b, "mck-b"));
        assertEquals(0, b.getUriIndex());
        assertEquals(null, storage.getLastError());
    }

    @Test
    public void drmUpdateReportsChosenContentAndRefusesUnknownKey() throws Exception {
        BratetixStorage storage = BratetixStorage.getInstance(context);
        store("old", 1, true);
        store("new", 1, false);

        final List<String> calls = new ArrayList<String>();
        // The latch is counted down in onDRMUpdateComplete, so the wait also covers completion
        // reported from another thread.
        final CountDownLatch done = new CountDownLatch(1);
        BratetixPlayerDRMUpdateListener listener = new BratetixPlayerDRMUpdateListener() {
            public void onDRMUpdateStart() { calls.add("start"); }
            public void onDRMUpdateProcess(String request, String response) { calls.add(request); }
            public void onDRMUpdateComplete() { calls.add("complete"); done.countDown(); }
        };
        storage.updateDownloadDRMInfo(listener, false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Only the expired record, old, is processed, and its request string is its key.
        assertEquals(Arrays.asList("start", "old", "complete"), calls);

        try {
            // A list that names an unknown key must throw IllegalArgumentException; if the call
            // returns, assertTrue(false) fails the test.
            storage.updateDownloadDRMInfo(listener, new ArrayList<String>(Arrays.asList("new", "missing")));
            assertTrue("no exception", false);
        } catch (IllegalArgumentException expected) {
        }
    }
}
