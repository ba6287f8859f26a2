package com.bratetix.sdk.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bratetix.sdk.media.util.Log;

public class AudioRecorderThread  extends Thread {
    private static final String TAG = AudioRecorderThread.class.getSimpleName();

    public interface AmplitudeListener {
        void onAmplitudeStartListener(byte[] data, int db);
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

        // Ends when read returns 0 or less, or on the stop flag, which is checked after each
        // chunk.
        while (audioRecord.read(nAudioData[i], 0, nAudioData[i].length) > 0) {

            int db = calculateDecibel(nAudioData[i], iMinBufferSize);

            Log.d(TAG, "audioRecord.read decibel == " + db);

            if (mAmplitudeListener != null) {
                mAmplitudeListener.onAmplitudeStartListener(nAudioData[i], db);
            }

            i++;

            if (i == 1000 ) {
                i = 0;
            }

            if (stopThread) {
                break;
            }
        }

        Log.d(TAG, "AudioThread Finished, release audioRecord");
    }

    public void setAmplitudeListener(AmplitudeListener listener) {
        Log.d(TAG, "AudioRecorderThread ,setAmplitudeListener");
        mAmplitudeListener = listener;
    }

    public void stopAudioRecording() {
        Log.d(TAG, "AudioRecorderThread ,stopAudioRecording");

        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // The stop callback fires before recording stops, and only while recording.
                // Nulling audioRecord makes later calls do nothing.
                if (mAmplitudeListener != null) {
                    mAmplitudeListener.onAmplitudeStopListener();
                }

                stopThread = true;
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }
}
