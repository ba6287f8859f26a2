/*
 * Reports player errors by HTTP GET. sendError drops one code range and wraps the content, code
 * and message in a message. A Handler on the main looper passes it to sendInternalError, which
 * builds a User-Agent and a query URL and enqueues the request on OkHttp. The target is the
 * content's error report URL, else its UAL error report URL, else BASE_URL, and the content's
 * extra query text is appended when present. Responses are only logged or printed.
 */
package com.bratetix.sdk.media.util;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratetix.sdk.media.content.BratetixContent;

import java.io.IOException;

public class ErrorReportHandler implements Handler.Callback
{
    private static final String TAG = ErrorReportHandler.class.getSimpleName();

    /**
     * Set on the first getInstance call, which is not synchronized; the Context passed then is the
     * one kept.
     */
    private static ErrorReportHandler instance;

    private Context mContext = null;
    private Handler handler;

    private static final String BASE_URL = "https://errors.example/report/preerror";
    private static final int SEND_ERROR = 1;

    /**
     * Carries one error from sendError across to the main-thread handler.
     */
    private class Report
    {
        BratetixContent content;
        String msg;
        int code;
    }

    public ErrorReportHandler(Context context)
    {
        mContext = context;
        // The Handler uses the main looper, so handleMessage runs there whatever thread
        // called sendError.
        handler = new Handler(Looper.getMainLooper(), this);
    }
    public static ErrorReportHandler getInstance( Context context )
    {
        if (instance == null)
            instance = new ErrorReportHandler( context );
        return instance;
    }


    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case SEND_ERROR:
                Report report = (Report) msg.obj;
                sendInternalError( report );
            break;
        }
        // Returning true marks every message as handled, so the Handler's own handleMessage is not
        // called.
        return true;
    }

    private boolean isEmptyString( String str )
    {
        return (str == null || str.isEmpty());
    }


    private void sendInternalError( Report report )
    {
        try
        {

            // 앱 버전
            String appVersion = "unknown";
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignore) {}
            boolean isChromeOS = mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

            // Front part, e.g. "SamplePlayer Android/<release> <package>/<version> 3.0.8_r6"; the
            // back part adds "/<cpk> kp-mobile/-" or the tablet tag.
            String userAgentFront = String.format("SamplePlayer %s/%s %s/%s %s",
                    isChromeOS ? "ChromeOS" : "Android",
                    Build.VERSION.RELEASE,
                    mContext.getPackageName(),
                    appVersion,
                    "3.0.8_r6");

            String baseUrl = BASE_URL;
            // Stays "-" when there is no content or its provider key is empty.
            String cpkString = "-";
            if (report.content != null)
            {
                if (!isEmptyString( report.content.getErrorReportUrl() ))
                    baseUrl = report.content.getErrorReportUrl();
                else if (!isEmptyString(report.content.getUalErrorReportUrl()) )
                    baseUrl =  report.content.getUalErrorReportUrl();
                if (!isEmptyString(report.content.getContentProvierKey()))
                    cpkString = report.content.getContentProvierKey();
            }
            String userAgentBack = String.format("/%s %s/-",
                    cpkString,
                    Utils.getDeviceType( mContext ) == Utils.DEVICE_TYPE.DEVICE_TABLET ? "kp-tablet" : "kp-mobile");
            final String userAgent = userAgentFront + userAgentBack;
            // Only the message is URL-encoded; code -1001 with message "bad url" gives
            // "?i_err=-1001&n_msg=bad%20url&n_tag=kmpa".
            final String sendAddr = baseUrl + "?i_err=" + report.code + "&n_msg=" + android.net.Uri.encode(report.msg) + "&n_tag=kmpa";
            // The additional info is appended as-is after '&', without encoding.
            final String url = (report.content == null || isEmptyString(report.content.getErrorAdditionalInfo())) ?
                sendAddr : (sendAddr +"&"+ report.content.getErrorAdditionalInfo());

            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .header("User-Agent", userAgent)
                    .url(url)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Log.d(TAG, String.format("sendError failed userAgent '%s' url '%s'", call.request().header("User-Agent"), call.request().url()));
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // try-with-resources closes the body on every path, including the IOException
                    // thrown for a non-2xx code.
                    try(ResponseBody responseBody = response.body()) {
                        if(!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }

                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }

                        Log.d(TAG, String.format("sendError userAgent '%s' url '%s' res %d", call.request().header("User-Agent"), call.request().url(), response.code()));
                    }
                }
            });

        }catch ( Exception e ){
            e.printStackTrace();
        }
    }

    public void sendError( BratetixContent content, int code, String msg ){

        // Codes from -10999 through -9000 are dropped; -11000 and -8999 are still sent.
        if( code <= -9000 && code > -11000){
            Log.w(TAG,"Unhandled error codes "+code);
            return;
        }

        Report report = new Report();
        report.content = content;
        report.code = code;
        // A null message becomes "" so the URL builder always has text to encode.
        report.msg = msg == null ? "" : msg;
        // Hands the report to the main thread; sendError returns without waiting for the request.
        handler.obtainMessage(SEND_ERROR, report).sendToTarget();

    }

}
