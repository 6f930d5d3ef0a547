/*
 * Stand-in for the Baidu voice recognition SDK's settings (the SDK and its cloud service are not
 * here, see README). Only the sample rate and voice power are used by the stand-in client; the
 * other settings are for the cloud recogniser, so they are taken and dropped.
 */
package com.baidu.voicerecognition.android;

public class VoiceRecognitionConfig {
	private int sampleRate = 8000;
	private boolean voicePower = false;

	public void setLanguage(String language) {
	}

	public void setmEnableCompress(boolean compress) {
	}

	public void setSpeechMode(int speechMode) {
	}

	public void setResourceType(int resourceType) {
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void enableVoicePower(boolean enable) {
		voicePower = enable;
	}

	boolean isVoicePowerEnabled() {
		return voicePower;
	}
}
