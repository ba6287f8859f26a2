/*
 * Passes recording events to one optional listener on the thread that runs the handler's looper.
 * START and END are signals without data, while each SEND message carries a byte array in obj and
 * a level in arg1. An END message also drops any SEND messages still queued before it reports the
 * stop.
 */
package com.bratetix.sdk.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AudioRecorderHandler extends Handler {

    public static final int RECORD_AUDIO_START = 0;
    public static final int RECORD_AUDIO_SEND = 1;
    public static final int RECORD_AUDIO_END = 2;

    private static final String TAG = AudioRecorderHandler.class.getSimpleName();

    // Variables
    private CallbackAmplitudeListener mCallbackAmplitudeListener;

    /**
     * Messages are handled on the thread running this looper, so every listener callback runs
     * there.
     */
    public AudioRecorderHandler(Looper looper) {
        super(looper);
    }

    /**
     * Replaces any earlier listener; passing null turns callbacks off, since each case checks for
     * null first.
     */
    public void setOnAmplitudeListenerListener(CallbackAmplitudeListener listener) {
        mCallbackAmplitudeListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case RECORD_AUDIO_START:

                if (mCallbackAmplitudeListener != null) {
                    mCallbackAmplitudeListener.onAudioRecorderAmplitudeStartListener();
                }
                break;
            case RECORD_AUDIO_SEND:

                if (mCallbackAmplitudeListener != null) {
                    // The cast needs obj to hold a byte array, or it throws ClassCastException;
                    // arg1 is passed on as the level.
                    mCallbackAmplitudeListener.onAudioRecorderAmplitudeReceiveListener((byte[])msg.obj, msg.arg1);
                }
                break;
            case RECORD_AUDIO_END:

                // Queued SEND messages are removed first, so chunks still waiting are dropped
                // rather than delivered after the stop callback.
                removeMessages(RECORD_AUDIO_SEND);
                if (mCallbackAmplitudeListener != null) {
                    mCallbackAmplitudeListener.onAudioRecorderAmplitudeStopListener();
                }
                break;
        }
    }
    public interface CallbackAmplitudeListener {
        void onAudioRecorderAmplitudeStartListener();
        void onAudioRecorderAmplitudeReceiveListener(byte[] data, int db);
        void onAudioRecorderAmplitudeStopListener();
    }
}
