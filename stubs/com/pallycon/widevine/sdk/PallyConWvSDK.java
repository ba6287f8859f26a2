/*
 * Builds a media3 source from the content URL and reads a DASH manifest's video, audio and text
 * tracks into lists, posting results and download events to the main thread through one Handler,
 * while download, pauseAll and remove each set a single state field. Unlike the real SDK, which
 * gets licences from a licence server and saves the chosen tracks for offline play, download here
 * writes no files and only reports failure, so remove just deletes whatever already sits under the
 * local path.
 */
package com.pallycon.widevine.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;

import com.pallycon.widevine.exception.PallyConException;
import com.pallycon.widevine.model.ContentData;
import com.pallycon.widevine.model.DownloadState;
import com.pallycon.widevine.model.PallyConDrmInformation;
import com.pallycon.widevine.model.PallyConEventListener;
import com.pallycon.widevine.track.AudioTrackInfo;
import com.pallycon.widevine.track.PallyConDownloaderTracks;
import com.pallycon.widevine.track.TextTrackInfo;
import com.pallycon.widevine.track.VideoTrackInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry). It reads the tracks of a
 * DASH manifest and builds a media3 source for the content, but there is no licence server behind
 * it: every licence is refused. A download ends in onFailed with a DrmException, and playback ends
 * in a DrmSessionException before any media is read.
 */
public class PallyConWvSDK {
    private static final String REFUSED = "licence refused: no licence server behind the PallyCon stand-in";

    private final Context context;
    private final ContentData contentData;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PallyConEventListener listener;
    private DownloadState state = DownloadState.NOT;

    private PallyConWvSDK(Context context, ContentData contentData) {
        this.context = context;
        this.contentData = contentData;
    }

    public static PallyConWvSDK createPallyConWvSDK(Context context, ContentData contentData) {
        return new PallyConWvSDK(context, contentData);
    }

    public void setPallyConEventListener(PallyConEventListener listener) {
        this.listener = listener;
    }

    public DownloadState getDownloadState() {
        return state;
    }

    /** No licence is ever held, so no time is left on one. */
    public PallyConDrmInformation getDrmInformation() {
        return new PallyConDrmInformation(0, 0);
    }

    /**
     * The content's source. Its licence is asked for first, when the player prepares it, and is
     * refused: the source never reads the media and reports a DrmSessionException.
     */
    public MediaSource getMediaSource() {
        MediaSource content = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(contentData.getUrl()));
        return new WrappingMediaSource(content) {
            @Override
            protected void prepareSourceInternal() {
            }

            @Override
            public void maybeThrowSourceInfoRefreshError() throws IOException {
                throw new DrmSession.DrmSessionException(new PallyConException.DrmException(REFUSED),
                        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED);
            }
        };
    }

    /** Reads the manifest on a worker thread; either function is then called on the main thread. */
    public void getContentTrackInfo(Function1<PallyConDownloaderTracks, Unit> onTracks,
                                    Function1<PallyConException, Unit> onError) {
        new Thread(() -> {
            try {
                PallyConDownloaderTracks tracks = readTracks();
                handler.post(() -> onTracks.invoke(tracks));
            } catch (PallyConException e) {
                handler.post(() -> onError.invoke(e));
            } catch (IOException e) {
                handler.post(() -> onError.invoke(new PallyConException.NetworkConnectedException(e.toString())));
            }
        }).start();
    }

    private PallyConDownloaderTracks readTracks() throws IOException, PallyConException {
        Uri uri = Uri.parse(contentData.getUrl());
        if (androidx.media3.common.util.Util.inferContentType(uri) != C.CONTENT_TYPE_DASH) {
            throw new PallyConException.DownloadException("not a DASH manifest: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(contentData.getUrl()).openConnection();
        DashManifest manifest;
        try (InputStream in = connection.getInputStream()) {
            manifest = new DashManifestParser().parse(uri, in);
        } finally {
            connection.disconnect();
        }
        PallyConDownloaderTracks tracks = new PallyConDownloaderTracks();
        for (int p = 0; p < manifest.getPeriodCount(); p++) {
            for (AdaptationSet set : manifest.getPeriod(p).adaptationSets) {
                for (Representation representation : set.representations) {
                    if (set.type == C.TRACK_TYPE_VIDEO) {
                        tracks.getVideo().add(new VideoTrackInfo(representation.format));
                    } else if (set.type == C.TRACK_TYPE_AUDIO) {
                        tracks.getAudio().add(new AudioTrackInfo(representation.format));
                    } else if (set.type == C.TRACK_TYPE_TEXT) {
                        tracks.getText().add(new TextTrackInfo(representation.format));
                    }
                }
            }
        }
        return tracks;
    }

    /** The licence comes first, and it is refused, so nothing is downloaded. */
    public void download(PallyConDownloaderTracks tracks) {
        state = DownloadState.DOWNLOADING;
        handler.post(() -> {
            state = DownloadState.FAILED;
            if (listener != null) {
                listener.onFailed(contentData.getContentId(), new PallyConException.DrmException(REFUSED));
            }
        });
    }

    public void pauseAll() {
        if (state == DownloadState.DOWNLOADING) {
            state = DownloadState.PAUSED;
            handler.post(() -> {
                if (listener != null) listener.onPaused(contentData.getContentId());
            });
        }
    }

    /** Deletes the content's folder. */
    public void remove() {
        if (contentData.getLocalPath() != null) {
            delete(new File(contentData.getLocalPath()));
        }
        state = DownloadState.NOT;
        handler.post(() -> {
            if (listener != null) listener.onRemoved(contentData.getContentId());
        });
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
