package com.bratetix.sdk.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bratetix.sdk.media.util.Log;

public class AudioRecorderThread  extends Thread {
    private static final String TAG = AudioRecorderThread.class.getSimpleName();

    public interface AmplitudeListener {
        void onAmplitudeReceiveListener(byte[] data, int db);
        void onAmplitudeStopListener();
    }

    /**
     * Static, so one listener is shared by all instances, and setting it on one replaces it for
     * all.
     */
    public static AmplitudeListener mAmplitudeListener;

    private AudioRecord audioRecord;

    /**
     * volatile because it is set from the caller's thread and read by the recording loop.
     */
    private volatile boolean stopThread = false;

    private final int mSampleRate;
    private int mAudioChannelConfig;
    private int mAudioFormat;

    public AudioRecorderThread(int sampleRate, int channel, int format) {

        mSampleRate = sampleRate;
        mAudioChannelConfig = channel;
        mAudioFormat = format;
    }

    private int calculateDecibel(byte[] buffer, int bytesRecorded) {

        int sumVolume = 0;
        for (int i = 0; i < bytesRecorded; i++) {
            // Sum the absolute values
            sumVolume += Math.abs(buffer[i]);
        }
        // Mean absolute byte value, e.g. bytes {-4, 2, 6} give 12 / 3 = 4.
        return sumVolume/bytesRecorded;
    }

    @Override
    public void run() {

        int iMinBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mAudioChannelConfig, mAudioFormat);
            /* Set audio recorder parameters, and start recording */
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mAudioChannelConfig, mAudioFormat,
                iMinBufferSize);

        // This is a ring of 1000 buffers. A buffer handed to the listener is overwritten 1000
        // reads later, so a listener that keeps the data needs its own copy.
        byte[][] nAudioData = new byte[1000][iMinBufferSize];

        audioRecord.startRecording();

        int i = 0;
        int read;

        // Ends when read returns 0 or less, or on the stop flag, which is checked after each
        // chunk.
        while ((read = audioRecord.read(nAudioData[i], 0, nAudioData[i].length)) > 0) {

            int db = calculateDecibel(nAudioData[i], read);

            Log.d(TAG, "audioRecord.read decibel == " + db);

            if (mAmplitudeListener != null) {
                mAmplitudeListener.onAmplitudeReceiveListener(nAudioData[i], db);
            }

            i++;

            if (i == 1000 ) {
                i = 0;
            }

            if (stopThread) {
                break;
            }
        }

        // Released here, on the thread that reads it, however the loop ended; release also stops it.
        audioRecord.release();
        Log.d(TAG, "AudioThread Finished, release audioRecord");
    }

    public void setAmplitudeListener(AmplitudeListener listener) {
        Log.d(TAG, "AudioRecorderThread ,setAmplitudeListener");
        mAmplitudeListener = listener;
    }

    public void stopAudioRecording() {
        Log.d(TAG, "AudioRecorderThread ,stopAudioRecording");

        if (!stopThread) {
            // The stop callback fires before recording stops, on the first call only, even before
            // run has made the recorder. The loop then ends after its chunk and releases it.
            if (mAmplitudeListener != null) {
                mAmplitudeListener.onAmplitudeStopListener();
            }

            stopThread = true;
        }
    }
}
