/*
 * Collects QoE records in a concurrent queue and posts them as JSON over HTTP, signed with an
 * HMAC-SHA256 of the body's session_id and timestamp. The first non-empty send posts one queued
 * record alone. Every later send drains the whole queue into one batch whose network_info array
 * holds each record under the shared session id. So the session record goes out alone only if
 * enqueueSessionInfo is called before any enqueueNetworkInfo. All sends run on the single
 * scheduler thread, so sendToServer never overlaps itself, while the enqueue methods may be called
 * from any thread.
 */
package com.bratetix.sdk.media.qoe;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.KJsonObject;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buffers QoE records and uploads them from one scheduler thread, once a minute, at once after
 * session info is enqueued, and a last time at release.
 */
public class NetworkQoE
{
    private final String TAG = NetworkQoE.class.getSimpleName();

    private Context context;
    private String secretKey;
    private final OkHttpClient httpClient;
    /**
     * Shared between caller threads, which offer, and the scheduler thread, which is the only one
     * that polls.
     */
    private final Queue<NetworkQoEInfo> qoeQueue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Random per instance; goes into the session record, every batch and the signed text.
     */
    private final String sessionId;
    /**
     * Keeps enqueueSessionInfo from scheduling a second immediate send while one is still pending;
     * periodic runs neither read nor set it.
     */
    private final AtomicBoolean isSending;
    /**
     * Read and written only on the scheduler thread, so a plain get/set is enough here.
     */
    private final AtomicBoolean hasSentSessionData;

    public NetworkQoE(Context context, String secretKey)
    {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
        this.sessionId = UUID.randomUUID().toString();
        this.isSending = new AtomicBoolean(false);
        this.hasSentSessionData = new AtomicBoolean(false);

        this.context = context;
        this.secretKey = secretKey;

        // The first periodic upload comes 60 seconds after construction.
        scheduler.scheduleAtFixedRate(this::sendToServer, 60, 60, TimeUnit.SECONDS);
    }

    private void sendToServer()
    {
        // With nothing queued, no request is made, and hasSentSessionData stays false until a
        // record arrives.
        if (qoeQueue.isEmpty()) return;

        String url = "";
        KJsonObject data;

        // 최초 1회는 별개의 패킷으로 전송한다.
        if (!hasSentSessionData.get())
        {
            NetworkQoEInfo info = qoeQueue.poll();
            if (info == null) return;
            url = info.url;
            data = info.json;
            hasSentSessionData.set(true);
        }
        else
        {
            // Batch envelope: session_id, timestamp and network_info, the array of queued records.
            data = new KJsonObject();
            JSONArray networkInfoArray = new JSONArray();
            while (!qoeQueue.isEmpty())
            {
                NetworkQoEInfo info = qoeQueue.poll();
                // The whole batch goes to the URL of the last polled record; records queued for
                // URLs A then B are all posted to B.
                url = info.url; // 마지막 값 덮어도됨
                networkInfoArray.put(info.json.getOrigin());
            }

            data.put("session_id", sessionId);
            data.put("timestamp", System.currentTimeMillis());
            data.put("network_info", networkInfoArray);
        }

        Log.d(TAG, String.format("SendQoE url '%s' data '%s'", url, data.toString()));
        try
        {
            String jsonData = data.toString();
            String jsonForHmac;
            // The TreeMap supplies the keys in sorted order, session_id then timestamp, so the
            // signed text has a fixed key order. Only these two fields are signed, not the rest of
            // the body.
            Map<String, Object> hmacValues = new TreeMap<>();
            hmacValues.put("session_id", data.getOrigin().get("session_id"));
            hmacValues.put("timestamp", data.getOrigin().get("timestamp"));
            jsonForHmac = new JSONObject(hmacValues).toString();
            String signature = Utils.generateHmacSHA256(secretKey, jsonForHmac);

            // No media type is passed here; the Content-Type header below states it.
            RequestBody requestBody = RequestBody.create(jsonData, null);

            // HTTP POST 요청 생성
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .header("X-Signature", signature)
                    .post(requestBody)
                    .build();

            // The call is asynchronous, so sendToServer returns at once. The drained records are
            // already out of the queue whatever the upload's outcome.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure >>> QoE upload failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try
                    {
                        Log.d(TAG, "onResponse >>> QoE Response Code : " + response.code());
                        if (response.code() != 200)
                            Log.d(TAG, "onResponse >>> QoE Response Fail : " + response.body().string());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Runs after the try as well as when reading the error body throws, so the
                    // response is released on both paths.
                    response.close();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the record; it goes out with the next periodic run or the next send that
     * enqueueSessionInfo triggers.
     */
    public void enqueueNetworkInfo(String url, KJsonObject data)
    {
        NetworkQoEInfo info = new NetworkQoEInfo( url, data );
        qoeQueue.offer(info);
    }

    public void enqueueSessionInfo(BratetixContent content)
    {
        // The presence of this system feature is what marks the device as ChromeOS in the os
        // field.
        boolean isChromeOS = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

        // 앱 버전
        String appVersion = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {}

        // Media3 infers the type from the URL path, e.g. a path ending in ".mpd" gives DASH and
        // ".m3u8" gives HLS.
        int type = Util.inferContentType(Uri.parse(content.getMediaUrl()));

        KJsonObject data = new KJsonObject();
        data.put("session_id", this.sessionId);
        // Lowercased label from CpuInfo, e.g. family ARM with neon in its features gives "arm
        // (neon)".
        data.put("architecture", CpuInfo.getInstance().getCpuName().toLowerCase());
        data.put("os", isChromeOS ? "ChromeOS" : "Android");
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("app_name", context.getPackageName());
        data.put("app_version", appVersion);
        data.put("player_id", "kmpa");
        data.put("sdk_version", "3.0.8_r6");

        // 0: DASH, 2: HLS
        switch (type)
        {
            case C.CONTENT_TYPE_DASH:
                data.put("streaming_protocol", "Dash");
                break;
            case C.CONTENT_TYPE_HLS:
                data.put("streaming_protocol", "HLS");
                break;
            default:
                data.put("streaming_protocol", "Other");
                break;
        }

        data.put("kind", content.isLive() ? "Live" : "VOD");
        data.put("cpk", content.getContentProvierKey());
        data.put("mck", content.getMediaContentKey());
        data.put("ufkey", content.getUploadFileKey());
        data.put("channel_key", content.getChannelKey());
        // The same timestamp and session_id are what sendToServer signs when this record goes out
        // alone.
        data.put("timestamp", System.currentTimeMillis());

        NetworkQoEInfo info = new NetworkQoEInfo( content.getQoeSessionUrl(), data );
        qoeQueue.offer(info);
        // If an earlier immediate send has not started yet, no second one is scheduled; the record
        // stays queued for the next run.
        if(isSending.compareAndSet(false, true))
            scheduler.execute(() -> {
                sendToServer();
                // Cleared as soon as the request is enqueued, not when the HTTP response arrives.
                isSending.set(false);
            });
        else
            Log.e(TAG, "SessionInfo >>> isSending false.");
    }

    /**
     * Sends what is queued once more, then ends the scheduler thread; later records are not sent.
     */
    public void release()
    {
        // execute after shutdown would be rejected, so the final send is submitted only while the
        // scheduler still accepts tasks. shutdown still lets it run but cancels the periodic task.
        if (!scheduler.isShutdown())
            scheduler.execute(this::sendToServer);
        scheduler.shutdown();
    }
}
