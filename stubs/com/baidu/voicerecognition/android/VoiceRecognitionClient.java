/*
 * Stand-in for the Baidu voice recognition SDK's client (the SDK and its cloud recogniser are not
 * here, see README). It records 16-bit mono PCM from the microphone at the config's sample rate on a
 * thread of its own, paced in real time, and reports on the main looper: 2 when it starts, 11 with
 * each chunk, and on speakFinish 4, then 5 with no results, as there is no recogniser.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

public class VoiceRecognitionClient {
	public interface VoiceClientStatusChangeListener {
		void onClientStatusChange(int status, Object obj);

		void onNetworkStatusChange(int status, Object obj);

		void onError(int errorType, int errorCode);
	}

	public static final int CLIENT_STATUS_START_RECORDING = 2;
	public static final int CLIENT_STATUS_SPEECH_END = 4;
	public static final int CLIENT_STATUS_FINISH = 5;
	public static final int CLIENT_STATUS_AUDIO_DATA = 11;
	/** Chunks of a tenth of a second. */
	private static final int CHUNKS_PER_SECOND = 10;

	private static VoiceRecognitionClient sInstance = null;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private VoiceRecognitionConfig mConfig = null;
	private VoiceClientStatusChangeListener mListener = null;
	private Thread mRecorder = null;
	private volatile boolean mRecording = false;
	private volatile int mLevel = 0;

	public static synchronized VoiceRecognitionClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VoiceRecognitionClient();
		}
		return sInstance;
	}

	/** The cloud service's keys; there is no service here. */
	public void setTokenApis(String apiKey, String secretKey) {
	}

	/** Starts recording; 0 when it records, -1 when it is recording already or the microphone fails. */
	public int startVoiceRecognition(final VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
		if (mRecorder != null) {
			return -1;
		}
		int sampleRate = config.getSampleRate();
		final int chunkBytes = sampleRate * 2 / CHUNKS_PER_SECOND;
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), chunkBytes * 2);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return -1;
		}
		mConfig = config;
		mListener = listener;
		mLevel = 0;
		mRecording = true;
		record.startRecording();
		report(listener, CLIENT_STATUS_START_RECORDING, null);
		mRecorder = new Thread("VoiceRecognitionClient") {
			@Override
			public void run() {
				// Real time, as the microphone keeps it.
				long start = System.nanoTime() / 1000000;
				long chunks = 0;
				byte[] buffer = new byte[chunkBytes];
				do {
					int read = record.read(buffer, 0, chunkBytes);
					if (read <= 0) {
						break;
					}
					byte[] chunk = Arrays.copyOf(buffer, read);
					mLevel = level(chunk);
					report(listener, CLIENT_STATUS_AUDIO_DATA, chunk);
					chunks++;
					long due = start + chunks * 1000 / CHUNKS_PER_SECOND;
					try {
						Thread.sleep(Math.max(0, due - System.nanoTime() / 1000000));
					} catch (InterruptedException e) {
						break;
					}
				} while (mRecording);
				record.stop();
				record.release();
			}
		};
		mRecorder.start();
		return 0;
	}

	/** Ends recording; the speech is over, so the result follows. */
	public void speakFinish() {
		if (stopRecording()) {
			report(mListener, CLIENT_STATUS_SPEECH_END, null);
			report(mListener, CLIENT_STATUS_FINISH, new ArrayList<String>());
		}
	}

	/** Cancels recording with no result. */
	public void stopVoiceRecognition() {
		stopRecording();
	}

	/** The level of the last chunk in dB while voice power is on, else 0. */
	public int getCurrentDBLevelMeter() {
		return mConfig != null && mConfig.isVoicePowerEnabled() ? mLevel : 0;
	}

	private boolean stopRecording() {
		Thread recorder = mRecorder;
		if (recorder == null) {
			return false;
		}
		mRecording = false;
		try {
			recorder.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mRecorder = null;
		return true;
	}

	private void report(final VoiceClientStatusChangeListener listener, final int status, final Object obj) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onClientStatusChange(status, obj);
			}
		});
	}

	/** 20 log10 of the chunk's RMS amplitude: 0 for silence, about 90 at full scale. */
	private static int level(byte[] pcm) {
		double sum = 0;
		int samples = pcm.length / 2;
		for (int i = 0; i < samples; i++) {
			short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += (double) sample * sample;
		}
		double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
		return rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
	}
}
