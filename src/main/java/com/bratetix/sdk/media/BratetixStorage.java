package com.bratetix.sdk.media;

import android.content.Context;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The store of downloaded content.
 * <p>
 * Layout of a downloaded item (media content key mck):
 * <ul>
 * <li>Record: one row in {@link BratetixContentDBHelper} (database ext_manage.db, table contents:
 * mck, info_json). info_json is the content's media-info JSON as {@link BratetixContent} reads it
 * ({"result":{"common":{..},"items":[{"attr":{..},"file":{..},"drm":{..}}]}}). The download writes
 * the row with {@code BratetixContentDBHelper.insert(mck, mediaInfo)} when it queues the content
 * and keeps its state with {@code BratetixContentDBHelper.set(content)} (items[0].attr:
 * download_percent, receive_size, file_size, is_completed, play_at; items[0].file.local_media_url).
 * A content is stored exactly when it has a row. Its uri index is its place in
 * {@link #getDownloadContentList()}.</li>
 * <li>Media: the content folder {@code Utils.getNoBratetixDownloadPath(context, mck, true)}, i.e.
 * {@code <files dir>/bratetix/download/<md5(mck)>/}, holds the content's data (the DRM SDK's
 * offline data, and the media file of plain content); items[0].file.local_media_url names the
 * media file by its absolute path (for DRM content it is the mck, and the data is the folder).</li>
 * </ul>
 * Removing a content deletes its row, its folder and the file local_media_url names.
 */
public class BratetixStorage {
    private static BratetixStorage sInstance;

    private final Context mContext;
    private final BratetixContentDBHelper mDB;
    private String mLastError;
    private final List<BratetixPlayerThumbnailListener> mThumbnailListeners = new CopyOnWriteArrayList<BratetixPlayerThumbnailListener>();
    private final List<BratetixPlayerCallbackListener> mCallbackListeners = new CopyOnWriteArrayList<BratetixPlayerCallbackListener>();

    private BratetixStorage(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mDB = BratetixContentDBHelper.getInstance(mContext);
    }

    public static synchronized BratetixStorage getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BratetixStorage(context);
        }
        return sInstance;
    }

    /** The handle the local media server is given (setStorageManager): this storage. */
    public BratetixStorage getNativeInstance() {
        return this;
    }

    /** The text of the last storage failure, or null when the last operation went well. */
    public String getLastError() {
        return mLastError;
    }

    /**
     * Every stored content, each with its place in this list as uri index (the local media server
     * serves it at /&lt;uri index&gt;?type=2).
     */
    public synchronized ArrayList<BratetixContent> getDownloadContentList() {
        mLastError = null;
        ArrayList<BratetixContent> list = new ArrayList<BratetixContent>(mDB.list());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setUriIndex(i);
        }
        return list;
    }

    /** Fills content with the stored content of this key; false when there is none. */
    public synchronized boolean getBratetixContent(BratetixContent content, String mck) {
        for (BratetixContent stored : getDownloadContentList()) {
            if (stored.getMediaContentKey() != null && stored.getMediaContentKey().equals(mck)) {
                stored.copy(content);
                return true;
            }
        }
        return false;
    }

    public synchronized void remove(String mck) {
        mLastError = null;
        BratetixContent content = new BratetixContent();
        boolean stored = getBratetixContent(content, mck);
        mDB.delete(mck);
        if (stored) {
            File media = mediaFile(content);
            if (media != null && !delete(media)) {
                mLastError = "cannot delete " + media;
            }
        }
        File folder = new File(Utils.getNoBratetixDownloadPath(mContext, mck, false));
        if (!delete(folder)) {
            mLastError = "cannot delete " + folder;
        }
    }

    /** Bytes used by downloaded content (type 1) or by the streaming cache (type 0). */
    public synchronized long getUsedSize(int type) {
        if (type == 0) {
            return size(new File(Utils.getNoBratetixStreamPath(mContext)));
        }
        long used = 0;
        for (BratetixContent content : mDB.list()) {
            String folder = content.getMediaContentKey() == null ? null
                    : Utils.getNoBratetixDownloadPath(mContext, content.getMediaContentKey(), false);
            if (folder != null) {
                used += size(new File(folder));
            }
            File media = mediaFile(content);
            if (media != null && (folder == null || !media.getAbsolutePath().startsWith(folder + File.separator))) {
                used += size(media);
            }
        }
        return used;
    }

    /**
     * Reports the DRM information held for downloaded content: onDRMUpdateStart, then per content
     * onDRMUpdateProcess(mck, its expiration_info JSON), then onDRMUpdateComplete, on a worker
     * thread. With allContents false only expired content is reported.
     */
    public void updateDownloadDRMInfo(final BratetixPlayerDRMUpdateListener listener, final boolean allContents) {
        final ArrayList<BratetixContent> contents = new ArrayList<BratetixContent>();
        for (BratetixContent content : getDownloadContentList()) {
            if (allContents || content.isContentExpirated()) {
                contents.add(content);
            }
        }
        update(listener, contents);
    }

    /** As above for these keys; a key that is not stored throws IllegalArgumentException. */
    public void updateDownloadDRMInfo(BratetixPlayerDRMUpdateListener listener, ArrayList<String> mcks) {
        ArrayList<BratetixContent> contents = new ArrayList<BratetixContent>();
        for (String mck : mcks) {
            BratetixContent content = new BratetixContent();
            if (!getBratetixContent(content, mck)) {
                throw new IllegalArgumentException("no downloaded content " + mck);
            }
            contents.add(content);
        }
        update(listener, contents);
    }

    private void update(final BratetixPlayerDRMUpdateListener listener, final ArrayList<BratetixContent> contents) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onDRMUpdateStart();
                for (BratetixContent content : contents) {
                    JSONObject expiration = new JSONObject();
                    try {
                        JSONObject item = new JSONObject(content.toJson()).getJSONObject("result")
                                .getJSONArray("items").getJSONObject(0).getJSONObject("attr");
                        expiration = item.optJSONObject("expiration_info") != null ? item.getJSONObject("expiration_info") : expiration;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onDRMUpdateProcess(content.getMediaContentKey(), expiration.toString());
                }
                listener.onDRMUpdateComplete();
            }
        }, "BratetixStorage-DRM").start();
    }

    public void registerBratetixPlayerThumbnailListener(BratetixPlayerThumbnailListener listener) {
        mThumbnailListeners.add(listener);
    }

    public void unregisterBratetixPlayerThumbnailListener(BratetixPlayerThumbnailListener listener) {
        mThumbnailListeners.remove(listener);
    }

    public void registerBratetixPlayerCallbackListener(BratetixPlayerCallbackListener listener) {
        mCallbackListeners.add(listener);
    }

    public void unregisterBratetixPlayerCallbackListener(BratetixPlayerCallbackListener listener) {
        mCallbackListeners.remove(listener);
    }

    /** For the local media server: a thumbnail sheet was cached (errorCode 0) or failed. */
    void notifyThumbnailCached(int index, int errorCode, String path) {
        for (BratetixPlayerThumbnailListener listener : mThumbnailListeners) {
            listener.onCached(index, errorCode, path);
        }
    }

    /** For the local media server: a provider callback was sent and answered. */
    void notifyCallbackMessage(String request, String response) {
        for (BratetixPlayerCallbackListener listener : mCallbackListeners) {
            listener.onCallbackMessage(request, response);
        }
    }

    private static File mediaFile(BratetixContent content) {
        String local = content.getLocalMediaUrl();
        if (local == null || !local.startsWith(File.separator)) {
            return null;
        }
        return new File(local);
    }

    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += size(child);
            }
        }
        return size;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
