/*
 * Runs an HTTP server whose accept loop, and every accepted connection after it, run as tasks on
 * one cached thread pool, so stop() ends serving by closing the socket and interrupting that pool.
 * loadPlayList also runs on the pool, and the calling thread blocks on its result. Three paths set
 * which content is current (mContent, mContentKey and mStored): setMediaInfo, a playlist load, and
 * a request for a stored file. A later setState(103) writes the playing position back only when
 * the last of these was a stored file. Cue lists are replaced and read under the mCueTimes lock,
 * because the cues are loaded on a pool thread while setCurrentTime reads them from the caller's
 * thread.
 */
package com.bratetix.sdk.media;

import static com.bratetix.sdk.media.MediaPlayerBase.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * Stand-in for the local media server, which is native code in the full product. A small HTTP
 * server on 127.0.0.1 at the player's port: item i of the playlist made from the URL given to
 * loadPlayList is served at /i?type=1, a downloaded item whose uri index is n at /n?type=2 from the
 * file the storage holds (where it stops is written to its record's play_at). invoke() answers
 * content info, bookmarks (kept per content in shared preferences) and timed text (an SRT source)
 * from what it was given, and events go to the player's handler as MEDIA_* messages.
 */
class BratetixMediaServer {
    private static final String TAG = "BratetixMediaServer";

    private static final Pattern REQUEST = Pattern.compile("^(GET|HEAD) /(\\d+)\\?type=(\\d+) HTTP/1\\.[01]$");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern SRT_TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    private final Context mContext;
    private final Handler mHandler;
    private final int mPort;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private ServerSocket mServerSocket;

    private final List<String> mPlayList = new ArrayList<>();
    private Object mStorageManager;
    private String mMediaInfo;
    private String mUserAgent = "BratetixMediaServer";
    private int mNetworkTimeout = 5;
    private String mStoragePath;

    /** The content playing: its record and the key its bookmarks are kept under. */
    private volatile BratetixContent mContent;
    private volatile String mContentKey;
    /** The content playing is a stored one: where it stops is kept as its play_at. */
    private volatile boolean mStored;

    private volatile int mErrorCode;
    private volatile int mCurrentTime;
    private volatile int mState;

    private final List<int[]> mCueTimes = new ArrayList<>();
    private final List<String> mCueTexts = new ArrayList<>();
    private boolean mTimedTextSelected;
    private int mCueShown = -1;

    BratetixMediaServer(Context context, Handler handler, int port) {
        mContext = context;
        mHandler = handler;
        mPort = port;
    }

    void start(boolean isBratetixVod) {
        try {
            mServerSocket = new ServerSocket(mPort, 16, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            android.util.Log.e(TAG, "start: " + e);
            mErrorCode = -1000;
            return;
        }
        final ServerSocket serverSocket = mServerSocket;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    void stop() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
        }
        mExecutor.shutdownNow();
    }

    void setStorageManager(Object storageManager) {
        mStorageManager = storageManager;
    }

    void setMediaInfo(String mediaInfo) {
        mMediaInfo = mediaInfo;
        BratetixContent content = new BratetixContent();
        content.setByJson(mediaInfo);
        mContent = content;
        mContentKey = content.getMediaContentKey();
        mStored = false;
    }

    /**
     * Reads the URL: a text or m3u playlist gives one item per line (relative lines resolved
     * against it), anything else is the one item. Returns the item count, or the error code when
     * the URL can't be read.
     */
    int loadPlayList(final String url) {
        try {
            return mExecutor.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return loadPlayList_l(url);
                }
            }).get();
        } catch (Exception e) {
            mErrorCode = -1000;
            return mErrorCode;
        }
    }

    private int loadPlayList_l(String url) {
        mErrorCode = 0;
        synchronized (mPlayList) {
            mPlayList.clear();
        }
        HttpURLConnection connection = null;
        try {
            connection = open(url, null);
            int code = connection.getResponseCode();
            if (code >= 400) {
                mErrorCode = -8000 - code;
                return mErrorCode;
            }
            List<String> items = new ArrayList<>();
            String type = connection.getContentType();
            if (type != null && (type.contains("mpegurl") || type.startsWith("text/plain"))) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new URL(new URL(url), line).toString());
                    }
                }
            } else {
                items.add(url);
            }
            synchronized (mPlayList) {
                mPlayList.addAll(items);
            }
            BratetixContent content = new BratetixContent();
            content.setByJson(String.format("{\"result\":{\"items\":[{\"file\":{\"media_url\":%s}}]}}", JSONObject.quote(url)));
            mContent = content;
            mContentKey = url;
            mStored = false;
            return items.size();
        } catch (IOException e) {
            mErrorCode = errorCodeOf(e);
            return mErrorCode;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void setCurrentTime(int msec) {
        mCurrentTime = msec;
        showTimedText(msec);
    }

    void setSeekedTime(int msec) {
        setCurrentTime(msec);
    }

    /** 100 prepared, 101 started, 102 paused, 103 stopped or skipped, 104 error. */
    void setState(int state) {
        mState = state;
        if (state == 103 && mStored) {
            mContent.setPlaytime(mCurrentTime);
            BratetixContentDBHelper.getInstance(mContext).set(mContent);
        }
    }

    int getErrorCode() {
        return mErrorCode;
    }

    /** The server has no text of its own for its codes. */
    String getErrorString() {
        return null;
    }

    /** Where a stored content was last played up to. */
    int getPlayAt() {
        BratetixContent content = mContent;
        return content == null ? 0 : content.getPlaytime();
    }

    /** Returns 0 when the request was answered. */
    int invoke(Parcel request, Parcel reply) {
        int id = request.readInt();
        switch (id) {
            case INVOKE_ID_ADD_EXTERNAL_SOURCE:
                request.readInt();
                loadTimedText(request.readString());
                return 0;
            case INVOKE_ID_SELECT_TRACK:
            case INVOKE_ID_DESELECT_TRACK:
                if (request.readInt() == 0 && request.readInt() == 0) {
                    setTimedTextSelected(id == INVOKE_ID_SELECT_TRACK);
                }
                return 0;
            case INVOKE_ID_SET_STORAGE_PATH:
                mStoragePath = request.readString();
                return 0;
            case INVOKE_ID_SET_DEVICE_GUID:
            case INVOKE_ID_REPORT:
            case INVOKE_ID_SET_LMS_OFF_DOWNLOAD_CONTENT:
            case INVOKE_ID_SET_NOTIFY_LAST_REPORT:
            case INVOKE_ID_SET_AI_PLAYRATE_ENABLE:
            case INVOKE_ID_SET_APP_STATUS:
                return 0;
            case INVOKE_ID_GET_CONTENT_INFO:
                BratetixContent content = mContent;
                if (content == null) {
                    return -1;
                }
                reply.writeInt(1);
                reply.writeByteArray(content.toJson().getBytes(StandardCharsets.UTF_8));
                return 0;
            case INVOKE_ID_CHECK_BOOKMARK_INFO:
                mHandler.obtainMessage(MEDIA_INFO, MEDIA_INFO_BOOKMARK_INFO_DETECTED, mContentKey == null ? -1 : 1).sendToTarget();
                return 0;
            case INVOKE_ID_GET_BOOKMARK_INFO:
                if (mContentKey == null) {
                    return -1;
                }
                try {
                    JSONObject result = new JSONObject().put("bookmark_positions", loadBookmarks());
                    byte[] json = new JSONObject().put("error", 0).put("result", result).toString().getBytes(StandardCharsets.UTF_8);
                    reply.writeInt(1);
                    reply.writeByteArray(json);
                } catch (JSONException e) {
                    return -1;
                }
                return 0;
            case INVOKE_ID_UPDATE_BOOKMARK_INFO:
                return updateBookmark(request.readInt(), request.readString(), true);
            case INVOKE_ID_DELETE_BOOKMARK_INFO:
                return updateBookmark(request.readInt(), null, false);
            case INVOKE_ID_SET_PREPERENCE:
                int key = request.readInt();
                if (key == PREFERENCE_NETWORK_TIMEOUT) {
                    mNetworkTimeout = request.readInt();
                }
                return 0;
            case INVOKE_ID_SET_USER_AGENT:
                mUserAgent = request.readString();
                return 0;
            default:
                return -1;
        }
    }

    private JSONArray loadBookmarks() throws JSONException {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return new JSONArray(preferences.getString(mContentKey, "[]"));
    }

    /** Adds or relabels (or deletes) the user bookmark at the given second and reports it. */
    private int updateBookmark(int position, String label, boolean add) {
        if (mContentKey == null) {
            return -1;
        }
        int error = 1;
        try {
            JSONArray bookmarks = loadBookmarks();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < bookmarks.length(); i++) {
                if (bookmarks.getJSONObject(i).getInt("position") == position) {
                    error = 0;
                } else {
                    kept.put(bookmarks.getJSONObject(i));
                }
            }
            if (add) {
                kept.put(new JSONObject().put("kind", 0).put("label", label).put("value", label).put("position", position));
                error = 0;
            }
            mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(mContentKey, kept.toString()).apply();
        } catch (JSONException e) {
            return -1;
        }
        mHandler.obtainMessage(MEDIA_INFO, add ? MEDIA_INFO_BOOKMARK_INFO_UPDATED : MEDIA_INFO_BOOKMARK_INFO_DELETED, 0x8000000 | error).sendToTarget();
        return 0;
    }

    /** Loads an SRT source (URL or file) and reports it as timed text track 0. */
    private void loadTimedText(final String path) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<int[]> times = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                HttpURLConnection connection = null;
                try {
                    InputStream in;
                    if (path.startsWith("http://") || path.startsWith("https://")) {
                        connection = open(path, null);
                        in = connection.getInputStream();
                    } else {
                        in = new FileInputStream(path);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    StringBuilder text = null;
                    while ((line = reader.readLine()) != null) {
                        Matcher m = SRT_TIME.matcher(line);
                        if (m.find()) {
                            times.add(new int[] { msOf(m, 1), msOf(m, 5) });
                            text = new StringBuilder();
                            texts.add("");
                        } else if (text != null && !line.trim().isEmpty()) {
                            text.append(text.length() > 0 ? "<br>" : "").append(line.trim());
                            texts.set(texts.size() - 1, text.toString());
                        }
                    }
                    in.close();
                } catch (IOException e) {
                    android.util.Log.e(TAG, "timed text " + path + ": " + e);
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                synchronized (mCueTimes) {
                    mCueTimes.clear();
                    mCueTimes.addAll(times);
                    mCueTexts.clear();
                    mCueTexts.addAll(texts);
                    mCueShown = -1;
                }
                mHandler.obtainMessage(MEDIA_INFO_TIMED_TEXT_DETECTED, 0, 0).sendToTarget();
            }
        });
    }

    private static int msOf(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    private void setTimedTextSelected(boolean selected) {
        synchronized (mCueTimes) {
            mTimedTextSelected = selected;
            mCueShown = -1;
        }
        if (!selected) {
            mHandler.obtainMessage(MEDIA_TIMED_TEXT).sendToTarget();
        }
    }

    /** Sends the cue at msec (or a clear) when it differs from the one shown. */
    private void showTimedText(int msec) {
        synchronized (mCueTimes) {
            if (!mTimedTextSelected) {
                return;
            }
            int cue = -1;
            for (int i = 0; i < mCueTimes.size(); i++) {
                if (msec >= mCueTimes.get(i)[0] && msec < mCueTimes.get(i)[1]) {
                    cue = i;
                    break;
                }
            }
            if (cue == mCueShown) {
                return;
            }
            mCueShown = cue;
            if (cue < 0) {
                mHandler.obtainMessage(MEDIA_TIMED_TEXT).sendToTarget();
                return;
            }
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(KEY_LOCAL_SETTING);
            parcel.writeInt(KEY_START_TIME);
            parcel.writeInt(mCueTimes.get(cue)[0]);
            parcel.writeInt(KEY_STRUCT_TEXT);
            parcel.writeByteArray("UTF-8".getBytes(StandardCharsets.US_ASCII));
            parcel.writeByteArray(mCueTexts.get(cue).getBytes(StandardCharsets.UTF_8));
            mHandler.obtainMessage(MEDIA_TIMED_TEXT, parcel).sendToTarget();
        }
    }

    private HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(mNetworkTimeout * 1000);
        connection.setReadTimeout(mNetworkTimeout * 1000);
        connection.setRequestProperty("User-Agent", mUserAgent);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /** The codes the player maps network failures to. */
    private static int errorCodeOf(IOException e) {
        if (e instanceof UnknownHostException) return -8006;
        if (e instanceof SocketTimeoutException) return -8028;
        if (e instanceof SSLHandshakeException) return -8035;
        if (e instanceof ConnectException) return -8007;
        return -1000;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Matcher request = REQUEST.matcher(readLine(in));
            String range = null;
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            if (!request.matches()) {
                respond(out, "400 Bad Request", "");
                return;
            }
            boolean head = request.group(1).equals("HEAD");
            int index = Integer.parseInt(request.group(2));
            if (request.group(3).equals("1")) {
                serveItem(out, index, range, head);
            } else if (request.group(3).equals("2")) {
                serveDownload(out, index, range, head);
            } else {
                respond(out, "404 Not Found", "");
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "serve: " + e);
        }
    }

    private void serveItem(OutputStream out, int index, String range, boolean head) throws IOException {
        String url;
        synchronized (mPlayList) {
            url = index < mPlayList.size() ? mPlayList.get(index) : null;
        }
        if (url == null) {
            respond(out, "404 Not Found", "");
            return;
        }
        HttpURLConnection connection = null;
        boolean sent = false;
        try {
            connection = open(url, range);
            int code = connection.getResponseCode();
            if (code >= 400) {
                mErrorCode = -8000 - code;
                respond(out, code + " " + connection.getResponseMessage(), "");
                return;
            }
            StringBuilder headers = new StringBuilder();
            for (String name : new String[] { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" }) {
                String value = connection.getHeaderField(name);
                if (value != null) {
                    headers.append(name).append(": ").append(value).append("\r\n");
                }
            }
            respond(out, code + " " + connection.getResponseMessage(), headers.toString());
            sent = true;
            if (!head) {
                copy(connection.getInputStream(), out, Long.MAX_VALUE);
            }
        } catch (IOException e) {
            // A failure after the headers went out is the player closing the connection.
            if (!sent) {
                mErrorCode = errorCodeOf(e);
                respond(out, "502 Bad Gateway", "");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void serveDownload(OutputStream out, int index, String range, boolean head) throws IOException {
        BratetixContent found = null;
        for (BratetixContent content : BratetixStorage.getInstance(mContext).getDownloadContentList()) {
            if (content.getUriIndex() == index) {
                found = content;
                break;
            }
        }
        File file = found == null ? null : new File(found.getLocalMediaUrl());
        if (found == null || !file.isFile()) {
            mErrorCode = -8638;
            respond(out, "404 Not Found", "");
            return;
        }
        if (found.isContentExpirated()) {
            mErrorCode = -7000;
            respond(out, "403 Forbidden", "");
            return;
        }
        mContent = found;
        mContentKey = found.getMediaContentKey();
        mStored = true;
        long length = file.length();
        long start = 0;
        long end = length - 1;
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                respond(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
                return;
            }
            respond(out, "206 Partial Content", String.format("Content-Length: %d\r\nContent-Range: bytes %d-%d/%d\r\nAccept-Ranges: bytes\r\n",
                    end - start + 1, start, end, length));
        } else {
            respond(out, "200 OK", "Content-Length: " + length + "\r\nAccept-Ranges: bytes\r\n");
        }
        if (!head) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                copy(new FileInputStream(raf.getFD()), out, end - start + 1);
            }
        }
    }

    private static void respond(OutputStream out, String status, String headers) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + headers + (headers.contains("Content-Length") ? "" : "Content-Length: 0\r\n")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while (count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0) {
            out.write(buffer, 0, n);
            count -= n;
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
