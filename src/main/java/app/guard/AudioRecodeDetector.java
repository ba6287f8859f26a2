/*
 * Keeps the active flag in step with whether the audio service lists any recording, and reports
 * only when that flag flips. enable registers one callback on the main looper and then reads the
 * current recordings. pause unregisters the callback before the base class pauses.
 */
package app.guard;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Reports while any app records audio, through the audio service's recording callback.
 */
final class AudioRecodeDetector extends Detector {

	private AudioManager audioManager = null;
	private AudioManager.AudioRecordingCallback recordingCallback = null;
	private boolean captureFlag = false;

	protected AudioRecodeDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(17, context, engine, config, useRetry);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	final void setCaptureFlag(boolean flag) {
		this.captureFlag = flag;
	}

	private void onRecordings(List<AudioRecordingConfiguration> configs) {
		// A null or empty list both count as no recording.
		boolean recording = configs != null && !configs.isEmpty();
		if (this.active != recording) {
			this.active = recording;
			this.reportCurrent();
		}
	}

	@Override
	protected final void enable() {
		super.enable();
		// Registering only while the field is null keeps a second enable from adding a second
		// callback.
		if (this.recordingCallback == null) {
			this.recordingCallback = new AudioManager.AudioRecordingCallback() {
				@Override
				public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
					onRecordings(configs);
				}
			};
			this.audioManager.registerAudioRecordingCallback(this.recordingCallback, new Handler(Looper.getMainLooper()));
		}
		// The callback fires only on later changes, so the current recordings are read here to set
		// the starting state.
		onRecordings(this.audioManager.getActiveRecordingConfigurations());
	}

	/**
	 * Drops the recording callback.
	 */
	final void release() {
		// Calling release again after a release does nothing, because the field is cleared below.
		if (this.recordingCallback != null) {
			this.audioManager.unregisterAudioRecordingCallback(this.recordingCallback);
		}
		this.recordingCallback = null;
	}

	@Override
	protected final void pause() {
		// The callback is dropped before the base pause, so no recording change arrives after it.
		release();
		super.pause();
	}
}
