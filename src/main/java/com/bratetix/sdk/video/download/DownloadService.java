/*
 * Handles requests on the main looper. A load fetches the JSON media info on one single-thread
 * executor. queue() then records the content and creates a Task, whose transfer runs on a second
 * single-thread executor. Worker threads never touch mTasks or sTaskCount; they post back to
 * mHandler, where finish() removes the task, saves the content and sends the last reply.
 * Cancelling sets a volatile flag and stops the HTTP call or the DRM download. finish() ignores a
 * task that has already been removed, so each task ends once even when cancel and completion
 * overlap.
 */
package com.bratetix.sdk.video.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.content.PallyconDownloader;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.sdk.video.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads content for DownloadHome, which binds it in-process and talks to it by Messenger.
 * In: 0 registers the reply handler (obj; it gets progress until it pauses), 10 downloads a
 * DownloadInfo, 20 cancels a media content key, 70/71 the client resumed/paused (no progress goes
 * out while paused). Out: 0 registered,
 * 11 loaded (obj DownloadInfo), 12 already downloaded, 13 started, 14 load failed (arg2 code),
 * 30 download failed (obj content, arg2 code), 40 progress, 50 complete, 61 DRM refused
 * (arg2 0, obj content), 21 cancelled (obj key).
 * The media info at the URL is recorded in the store when it loads, and the finished file updates
 * it, so the download list and playback by key find the content. Downloads run one at a time.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Progress replies are throttled to at most one per 200 ms of transfer, plus a final one.
     */
    private static final int PROGRESS_INTERVAL_MS = 200;

    // Downloads queued or running; bookkeeping happens on the main thread only.
    private static int sTaskCount;

    /**
     * Static, so the count covers every instance and can be read without binding.
     */
    public static boolean isDownloading() {
        return sTaskCount > 0;
    }

    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
    private final ExecutorService mDownloader = Executors.newSingleThreadExecutor();
    /**
     * Keyed by media content key. A key that is present means the content is queued or
     * transferring, and queue() refuses such a key.
     */
    private final HashMap<String, Task> mTasks = new HashMap<String, Task>();
    private Handler mReplyTo;
    private boolean mPaused;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The reply target is a plain Handler taken from obj, so this only works in
                    // the same process. Registering also clears the paused flag.
                    mReplyTo = (Handler) msg.obj;
                    mPaused = false;
                    reply(0, 0, null);
                    break;
                case 10:
                    load((DownloadInfo) msg.obj);
                    break;
                case 20:
                    cancel((String) msg.obj);
                    break;
                case 70:
                    mPaused = false;
                    break;
                case 71:
                    mPaused = true;
                    break;
            }
        }
    };

    private final Messenger mMessenger = new Messenger(mHandler);

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void reply(int what, int code, Object obj) {
        // Replies sent before registration are dropped. The code travels in arg2, and arg1 is
        // always 0.
        if (mReplyTo != null)
            mReplyTo.sendMessage(Message.obtain(mReplyTo, what, 0, code, obj));
    }

    private class Task {
        final BratetixContent content;
        boolean started;
        /**
         * Set on the main thread and read on the download thread, hence volatile.
         */
        volatile boolean cancelled;
        volatile Call call;
        PallyconDownloader drm;

        Task(BratetixContent content) {
            this.content = content;
        }
    }

    /**
     * Fetches the media info, then records and queues the content on the main thread.
     */
    private void load(final DownloadInfo info) {
        mLoader.execute(() -> {
            int code = 0;
            JSONObject json = null;
            try (Response response = mClient.newCall(new Request.Builder().url(info.getUrl()).build()).execute()) {
                // A status other than 200 becomes a code offset from -8000, so 404 gives -8404. A
                // network failure gives -8028.
                if (response.code() != 200)
                    code = -8000 - response.code();
                else
                    json = new JSONObject(response.body().string());
            } catch (IOException e) {
                code = -8028;
            } catch (JSONException e) {
                code = ErrorCode.ERROR_JSON_DATA;
            }
            final int error = code;
            final JSONObject mediaInfo = json;
            // Back on the main thread, so queue() touches mTasks where the rest of the bookkeeping
            // happens.
            mHandler.post(() -> {
                if (mediaInfo == null) {
                    reply(14, error, null);
                } else {
                    queue(info, mediaInfo);
                }
            });
        });
    }

    private void queue(DownloadInfo info, JSONObject json) {
        BratetixContent content = new BratetixContent();
        content.setByJson(json.toString());
        String mck = content.getMediaContentKey();
        // Info without a media content key is treated as bad JSON.
        if (mck == null) {
            reply(14, ErrorCode.ERROR_JSON_DATA, null);
            return;
        }

        BratetixContent stored = new BratetixContent();
        boolean exist = BratetixStorage.getInstance(this).getBratetixContent(stored, mck);
        // Content that is complete in the store, or already has a task, gets reply 12 and no new
        // task.
        if ((exist && stored.isCompleted()) || mTasks.containsKey(mck)) {
            reply(12, 0, null);
            return;
        }
        if (exist) {
            // a download stopped before: carry on from what was received
            content = stored;
        } else {
            // Only new content is inserted. A stored partial entry keeps its recorded state.
            BratetixContentDBHelper.getInstance(this).insert(mck, json);
        }

        final Task task = new Task(content);
        mTasks.put(mck, task);
        // The map and the counter change together here and in finish(), so isDownloading agrees
        // with mTasks.
        sTaskCount++;
        info.setBratetixContent(content);
        reply(11, 0, info);

        // The transfer goes to the download executor. Tasks behind a running one wait there with
        // started still false.
        mDownloader.execute(() -> run(task));
    }

    private void cancel(String mck) {
        Task task = mTasks.get(mck);
        if (task == null)
            return;
        task.cancelled = true;
        // A DRM download is stopped and ended at once. A later callback finds the task gone, so
        // finish() returns early.
        if (task.drm != null) {
            task.drm.cancel();
            finish(task, 21, 0);
        } else if (task.call != null) {
            // The HTTP case ends in run(): the cancelled call throws, and the posted result sees
            // the flag and sends 21.
            task.call.cancel();
        } else if (!task.started) {
            // A task still waiting in the executor is ended now. When run() reaches it, the flag
            // makes it return immediately.
            finish(task, 21, 0);
        }
    }

    /**
     * Ends a task on the main thread and sends its last reply.
     */
    private void finish(Task task, int what, int code) {
        // A task that was already removed, or replaced under the same key, is ignored.
        if (mTasks.get(task.content.getMediaContentKey()) != task)
            return;
        mTasks.remove(task.content.getMediaContentKey());
        sTaskCount--;
        // The content is saved on failure and cancel too, so the recorded state outlives the task.
        BratetixContentDBHelper.getInstance(this).set(task.content);
        // The cancel reply carries the key string, while the others carry the content.
        if (what == 21)
            reply(21, 0, task.content.getMediaContentKey());
        else
            reply(what, code, task.content);
    }

    /**
     * Runs on the download thread.
     */
    private void run(final Task task) {
        final BratetixContent content = task.content;
        // Cancelled while queued; cancel() has already finished it.
        if (task.cancelled)
            return;
        mHandler.post(() -> {
            // started lets cancel() tell a task that has begun from one still waiting.
            if (!task.cancelled) {
                task.started = true;
                reply(13, 0, null);
            }
        });

        if (content.getContentType() == BratetixContent.ContentType.EXT_DRM_CONTENT) {
            // DRM content leaves the download thread at once, and startDRM runs on the main
            // thread.
            mHandler.post(() -> startDRM(task));
            return;
        }

        File file = getDownloadFile(content);
        // Resumes from a partial file. For example, 5242880 bytes on disk sends "Range:
        // bytes=5242880-".
        long received = file.exists() ? file.length() : 0;
        int code = 0;
        Request.Builder builder = new Request.Builder().url(content.getMediaUrl());
        if (received > 0)
            builder.header("Range", "bytes=" + received + "-");
        Call call = mClient.newCall(builder.build());
        task.call = call;
        // Covers a cancel() that ran after started was set but before the call existed. A
        // cancelled call makes execute() throw.
        if (task.cancelled)
            call.cancel();

        try (Response response = call.execute()) {
            if (response.code() != 200 && response.code() != 206) {
                code = -8000 - response.code();
            } else {
                // 200 means the server ignored the Range header and sent the whole file, so the
                // count restarts at 0 and the file is overwritten instead of appended.
                if (response.code() == 200)
                    received = 0;
                file.getParentFile().mkdirs();
                InputStream in = response.body().byteStream();
                try (OutputStream out = new FileOutputStream(file, received > 0)) {
                    byte[] buffer = new byte[16 * 1024];
                    long lastReport = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        received += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            progress(task, received);
                        }
                    }
                }
                // Reports the exact final size in case the last chunks fell inside the throttle
                // window.
                progress(task, received);
            }
        } catch (IOException e) {
            code = -8028;
        }

        final int error = code;
        mHandler.post(() -> {
            // Cancel is checked before error, because a cancelled call surfaces as an IOException
            // with code -8028.
            if (task.cancelled) {
                finish(task, 21, 0);
            } else if (error != 0) {
                finish(task, 30, error);
            } else {
                // Plain downloads mark completion and set the local path here. DRM ones end
                // through their callback instead.
                content.setDownloadCompleted(true);
                content.setDownloadPercent(100);
                content.setLocalMediaUrl(file.getAbsolutePath());
                finish(task, 50, 0);
            }
        });
    }

    private void progress(final Task task, final long received) {
        mHandler.post(() -> {
            BratetixContent content = task.content;
            // The received size is updated even while paused or cancelled; only the reply is held
            // back.
            content.setReceivingSize(received);
            if (!task.cancelled && !mPaused)
                reply(40, 0, content);
        });
    }

    /**
     * The media file goes into the content's folder under the name the media URL gives it.
     */
    private File getDownloadFile(BratetixContent content) {
        // Uses the URL's last path segment, so ".../v/abc.mp4" saves as "abc.mp4", or "media" when
        // there is none.
        String name = Uri.parse(content.getMediaUrl()).getLastPathSegment();
        return new File(Utils.getNoBratetixDownloadPath(this, content.getMediaContentKey(), true),
                name == null ? "media" : name);
    }

    /**
     * DRM content is downloaded by the DRM SDK into the path playback reads it from.
     */
    private void startDRM(final Task task) {
        if (task.cancelled) {
            finish(task, 21, 0);
            return;
        }
        final String mck = task.content.getMediaContentKey();
        // Each callback posts to the main thread before touching tasks or sending replies.
        task.drm = new PallyconDownloader(this, task.content, new PallyconDownloader.Callback() {
            @Override
            public void onComplete(BratetixContent content) {
                mHandler.post(() -> finish(task, 50, 0));
            }

            @Override
            public void onError(BratetixContent content, int errorCode) {
                // An error code of 0 is reported as refused (61, arg2 0); any other code is a
                // failed download (30).
                mHandler.post(() -> finish(task, errorCode == 0 ? 61 : 30, errorCode));
            }

            @Override
            public void onProgress(BratetixContent content) {
                mHandler.post(() -> {
                    if (!task.cancelled && !mPaused)
                        reply(40, 0, content);
                });
            }
        }, Utils.getNoBratetixDownloadPath(this, mck, true));
        // init() runs before download().
        task.drm.init();
        task.drm.download();
    }
}
