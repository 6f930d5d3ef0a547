/*
 * Stand-in for the Baidu voice recognition SDK's settings (the SDK and its cloud service are not
 * here, see README). Only the sample rate and voice power are used by the stand-in client.
 */
package com.baidu.voicerecognition.android;

public class VoiceRecognitionConfig {
	private String language = "";
	private boolean compress = false;
	private int speechMode = 0;
	private int resourceType = 0;
	private int sampleRate = 8000;
	private boolean voicePower = false;

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setmEnableCompress(boolean compress) {
		this.compress = compress;
	}

	public void setSpeechMode(int speechMode) {
		this.speechMode = speechMode;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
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
