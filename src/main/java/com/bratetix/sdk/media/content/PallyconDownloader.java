/*
 * Downloads one DRM-protected content item with the PallyCon Widevine SDK and keeps a
 * BratetixContent in step with SDK events. init builds the SDK object from the content's key, URL,
 * site id and token, plus the download path, and registers an event listener. download then
 * requests the track list, chooses one video, one audio and one text track, and starts the
 * transfer half a second later on the main thread. The listener copies progress and completion
 * into mBratetixContent and forwards them, and failures as error codes, to Callback.
 */
package com.bratetix.sdk.media.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.util.Util;

import com.bratetix.sdk.media.util.Log;
import com.pallycon.widevine.exception.PallyConException;
import com.pallycon.widevine.exception.PallyConLicenseServerException;
import com.pallycon.widevine.model.ContentData;
import com.pallycon.widevine.model.DownloadState;
import com.pallycon.widevine.model.PallyConCallback;
import com.pallycon.widevine.model.PallyConDrmConfigration;
import com.pallycon.widevine.model.PallyConEventListener;
import com.pallycon.widevine.sdk.PallyConWvSDK;
import com.pallycon.widevine.track.AudioTrackInfo;
import com.pallycon.widevine.track.PallyConDownloaderTracks;
import com.pallycon.widevine.track.TextTrackInfo;
import com.pallycon.widevine.track.VideoTrackInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Drives one Widevine download for a single BratetixContent and reports results through Callback.
 * Call init() first, because download, cancel, delete and isCompleted all use mWvSDK.
 */
public class PallyconDownloader {
    private final String TAG = PallyconDownloader.class.getSimpleName();
    private PallyConWvSDK mWvSDK;
    private Context mContext;
    /**
     * Bound to the main looper. It delays the start of a download, and cancel clears its pending
     * posts.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the track-info callback in download and read later by the delayed runnable it posts.
     */
    private PallyConDownloaderTracks mDownloadTracks;
    private BratetixContent mBratetixContent;

    private Callback mCallback;
    private String mDownloadPath;

    /**
     * onError receives a negative code chosen by exception type, or the license server's own code.
     */
    public interface Callback {
        void onComplete(BratetixContent bratetixContent);
        void onError(BratetixContent bratetixContent, int errorCode);
        void onProgress(BratetixContent bratetixContent);
    }

    public PallyconDownloader(Context context, BratetixContent bratetixContent, Callback callback, String downloadPath) {
        mContext = context;
        mBratetixContent = bratetixContent;
        mCallback = callback;
        mDownloadPath = downloadPath;
        Log.d(TAG, "PallyconDownloader " + mBratetixContent);
    }

    private class LocalPallyconCallback implements PallyConCallback {
        @Override
        public byte[] executeKeyRequest(String url, byte[] request, Map<String, String> customHttpHeader) {
            try {
                URL licenseURL = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) licenseURL.openConnection();
                byte[] bytesResponse = null;
                connection.setRequestMethod("POST");
                for (String key : customHttpHeader.keySet()) {
                    connection.addRequestProperty(key, customHttpHeader.get(key));
                }
                connection.getOutputStream().write(request, 0, request.length);
                InputStream is = connection.getInputStream();
                bytesResponse = Util.toByteArray(is);
                Log.d(TAG, String.format("executeKeyRequest url:%s return size:%d",
                        url,
                        bytesResponse.length));
                return bytesResponse;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Mirrors SDK events into mBratetixContent, then notifies the callback.
     */
    private class LocalPallyConEventListener implements PallyConEventListener {
        @Override
        public void onCompleted(String contentId) {
            Log.d(TAG, "onCompleted " + contentId);
            mBratetixContent.setDownloadCompleted(true);
            mBratetixContent.setLocalMediaUrl(mBratetixContent.getMediaContentKey());
            if(mCallback != null && mBratetixContent.isCompleted()) {
                mCallback.onComplete(mBratetixContent);
            }
        }

        @Override
        public void onFailed(String contentId, PallyConException e) {
            Log.d(TAG, "onFailed " + e.getMsg());
            // -7000 is the default for exception types not matched below.
            int errorCode = -7000;
            e.printStackTrace();
            if (e instanceof PallyConException.DrmException) {
                Log.d(TAG, "onFailed >>> DrmException");
                errorCode = -7001;
            } else if(e instanceof PallyConException.DownloadException) {
                Log.d(TAG, "onFailed >>> DownloadException");
                errorCode = -8602;
            } else if(e instanceof PallyConException.DetectedDeviceTimeModifiedException) {
                Log.d(TAG, "onFailed >>> DetectedDeviceTimeModifiedException");
                errorCode = -8664;
            } else if(e instanceof PallyConException.NetworkConnectedException) {
                Log.d(TAG, "onFailed >>> NetworkConnectedException");
                errorCode = -8028;
            } else if(e instanceof PallyConException.PallyConLicenseCipherException) {
                Log.d(TAG, "onFailed >>> PallyConLicenseCipherException");
                // A code of 0 means no onError call for this exception type.
                errorCode = 0;
            } else {
                Log.d(TAG, "onFailed >>> else Exception");
            }

            if(mCallback != null && errorCode != 0) {
                mCallback.onError(mBratetixContent, errorCode);
            }
        }

        @Override
        public void onFailed(String contentId, PallyConLicenseServerException e) {
            Log.d(TAG, "onFailed " + contentId);
            e.printStackTrace();
            if(mCallback != null) {
                mCallback.onError(mBratetixContent, e.errorCode());
            }
        }

        @Override
        public void onPaused(String contentId) {
            Log.d(TAG, "onPaused " + contentId);
        }

        @Override
        public void onProgress(String contentId, float percent, long downloadedBytes) {
            Log.d(TAG, "onProgress " + contentId + " percent " + percent + " downloadedBytes " + downloadedBytes);
            // The float percent is truncated, so 42.9 is stored as 42.
            mBratetixContent.setDownloadPercent((int)percent);
            // Received bytes are recorded only when the file size is already known to be positive.
            if(mBratetixContent.getFileSize() > 0) {
                mBratetixContent.setReceivingSize(downloadedBytes);
            }
            if(mCallback != null) {
                mCallback.onProgress(mBratetixContent);
            }

        }

        @Override
        public void onRemoved(String contentId) {
            Log.d(TAG, "onRemoved " + contentId);
        }

        @Override
        public void onRestarting(String contentId) {
            Log.d(TAG, "onRestarting " + contentId);
        }

        @Override
        public void onStopped(String contentId) {
            Log.d(TAG, "onStopped " + contentId);
        }
    }

    /**
     * Compares media content keys without regard to case, so "AbC" matches "abc".
     */
    public boolean same(BratetixContent mc) {
        return mc.getMediaContentKey().equalsIgnoreCase(mBratetixContent.getMediaContentKey());
    }

    /**
     * Always returns 0. Each call creates a new SDK object and listener and replaces the previous
     * ones.
     */
    public int init() {
        ContentData contentData = new ContentData(
                mBratetixContent.getUploadFileKey(),
                mBratetixContent.getMediaUrl(),
                mDownloadPath,
                new PallyConDrmConfigration(mBratetixContent.getCencSiteId(), mBratetixContent.getLicenseToken()),
                null,
                null);
        Log.d(TAG, "Download ContentData:" + contentData);
        mWvSDK = PallyConWvSDK.createPallyConWvSDK(mContext, contentData);

        mWvSDK.setPallyConEventListener(new LocalPallyConEventListener());

        return 0;
    }

    public void download() {

        // The first function runs with the track list on success, and the second maps a failure to
        // an error code.
        mWvSDK.getContentTrackInfo(new Function1<PallyConDownloaderTracks, Unit>() {
            @Override
            public Unit invoke(PallyConDownloaderTracks pallyConDownloaderTracks) {
                // select the last video track with a known bitrate
                ArrayList<VideoTrackInfo> videoTrackInfos = pallyConDownloaderTracks.getVideo();
                int videoRep = -1;
                // Every video track is first cleared, so at most one ends up selected. With
                // bitrates [0, 800000, 1500000, 0], videoRep ends at 2.
                for(int i = 0; i < videoTrackInfos.size(); i++) {
                    videoTrackInfos.get(i).setDownload(false);
                    if(videoTrackInfos.get(i).getBitrate() > 0) {
                        videoRep = i;
                    }
                }
                if(videoRep >= 0) {
                    Log.d(TAG, String.format("Video %d/%dth Track Selected", videoRep + 1, videoTrackInfos.size()));
                    videoTrackInfos.get(videoRep).setDownload(true);
                }

                // Uses the same rule as for video: the last audio track with a positive bitrate is
                // the only one downloaded.
                int audioRep = -1;
                ArrayList<AudioTrackInfo> audioTrackInfos = pallyConDownloaderTracks.getAudio();
                for(int i = 0; i < audioTrackInfos.size(); i++) {
                    audioTrackInfos.get(i).setDownload(false);
                    if(audioTrackInfos.get(i).getBitrate() > 0) {
                        audioRep = i;
                    }
                }

                if(audioRep >= 0) {
                    Log.d(TAG, String.format("Audio %d/%dth Track Selected", audioRep + 1, audioTrackInfos.size()));
                    audioTrackInfos.get(audioRep).setDownload(true);
                }

                ArrayList<TextTrackInfo> textTrackInfos = pallyConDownloaderTracks.getText();
                // The first text track is chosen whatever its language or type.
                for(int i = 0; i < textTrackInfos.size(); i++) {
                    textTrackInfos.get(i).setDownload(false);
                }
                if(textTrackInfos.isEmpty() == false) {
                    Log.d(TAG, String.format("Text 1/%dth Track Selected", textTrackInfos.size()));
                    textTrackInfos.get(0).setDownload(true);
                }

                Log.d(TAG, "DownloadTracks is Selected. Thread:" + Thread.currentThread().getName());
                // The tracks are kept in a field because the runnable below runs later and reads
                // them from there.
                mDownloadTracks = pallyConDownloaderTracks;

                // Posted to the main thread with a 500 ms delay, so a cancel within that time
                // stops the download before it starts.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<VideoTrackInfo> videoTrackInfos = mDownloadTracks.getVideo();
                        DownloadState state = mWvSDK.getDownloadState();

                        Log.d(TAG, "download " + mBratetixContent.getMediaContentKey() + " state " + state);

                        // Content the SDK already reports as COMPLETED is returned through
                        // onComplete without downloading again.
                        if(state == DownloadState.COMPLETED) {
                            Log.d(TAG, "Already download completed.");
                            if(mCallback != null) {
                                mCallback.onComplete(mBratetixContent);
                            }
                            return;
                        }

                        Log.d(TAG, "Video Info [");
                        for(int i = 0; i < videoTrackInfos.size(); i++) {
                            VideoTrackInfo videoTrackInfo = videoTrackInfos.get(i);
                            Log.d(TAG, String.format("\t%dth ==> download %b w %d h %d fps %f bts %d",
                                    i,
                                    videoTrackInfo.isDownload(),
                                    videoTrackInfo.getWidth(),
                                    videoTrackInfo.getHeight(),
                                    videoTrackInfo.getFrameRate(),
                                    videoTrackInfo.getBitrate()));
                        }
                        Log.d(TAG, "Video Info ]");

                        Log.d(TAG, "Audio Info [");

                        ArrayList<AudioTrackInfo> audioTrackInfos = mDownloadTracks.getAudio();
                        for(int i = 0; i < audioTrackInfos.size(); i++) {
                            AudioTrackInfo audioTrackInfo = audioTrackInfos.get(i);
                            Log.d(TAG, String.format("\t%dth ==> download %b ch %d rate %d bts %d",
                                    i,
                                    audioTrackInfo.isDownload(),
                                    audioTrackInfo.getChannelCount(),
                                    audioTrackInfo.getSampleRate(),
                                    audioTrackInfo.getBitrate()));
                        }
                        Log.d(TAG, "Audio Info ]");
                        Log.d(TAG, "Text Info [");
                        ArrayList<TextTrackInfo> textTrackInfos = mDownloadTracks.getText();
                        for(int i = 0; i < textTrackInfos.size(); i++) {
                            TextTrackInfo textTrackInfo = textTrackInfos.get(i);
                            Log.d(TAG, String.format("\t%dth ==> download %b lang %s mime %s",
                                    i,
                                    textTrackInfo.isDownload(),
                                    textTrackInfo.getLanguage(),
                                    textTrackInfo.getSampleMimeType()));
                        }
                        Log.d(TAG, "Text Info ]");
                        // Starts the transfer with the tracks selected above. Progress and the end
                        // state then arrive through LocalPallyConEventListener.
                        mWvSDK.download(mDownloadTracks);
                    }
                }, 500);


                return Unit.INSTANCE;
            }
        }, new Function1<PallyConException, Unit>() {
            @Override
            public Unit invoke(PallyConException pallyConException) {
                pallyConException.printStackTrace();
                if(mCallback != null) {
                    int errorCode;

                    if (pallyConException instanceof PallyConException.DrmException) {
                        Log.d(TAG, "download >>> DrmException");
                        errorCode = -7001;
                    } else if(pallyConException instanceof PallyConException.DownloadException) {
                        Log.d(TAG, "download >>> DownloadException");
                        errorCode = -8602;
                    } else if(pallyConException instanceof PallyConException.DetectedDeviceTimeModifiedException) {
                        Log.d(TAG, "download >>> DetectedDeviceTimeModifiedException");
                        errorCode = -8664;
                    } else if(pallyConException instanceof PallyConException.NetworkConnectedException) {
                        Log.d(TAG, "download >>> NetworkConnectedException");
                        errorCode = -8028;
                    } else if(pallyConException instanceof PallyConException.PallyConLicenseCipherException) {
                        Log.d(TAG, "download >>> PallyConLicenseCipherException");
                        errorCode = 0;
                    } else {
                        Log.d(TAG, "download >>> else Exception");
                        errorCode = -7000;
                    }
                    mCallback.onError(mBratetixContent, errorCode);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Cancelling drops a download start still pending and pauses through pauseAll; delete()
     * removes the content.
     */
    public void cancel() {
        Log.d(TAG, "cancel " + mBratetixContent.getMediaContentKey());
        mHandler.removeCallbacksAndMessages(null);
        // pauseAll runs whether or not the download has started.
        mWvSDK.pauseAll();
    }

    /**
     * Any exception from remove is caught and only printed, so the caller gets no signal that
     * removal failed.
     */
    public void delete() {
        try {
            Log.d(TAG, "delete " + mBratetixContent.getMediaContentKey());
            mWvSDK.remove();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the SDK's state, not the completed flag on BratetixContent.
     */
    public boolean isCompleted() {
        DownloadState state = mWvSDK.getDownloadState();
        return state == DownloadState.COMPLETED;
    }
}
