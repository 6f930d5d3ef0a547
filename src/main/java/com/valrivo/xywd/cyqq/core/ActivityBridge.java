/*
 * A lazily created singleton that passes activity lifecycle events to the core helpers. init gives
 * the activity to PSNetwork, PSNative, SYNative and the audio recorder. onDestroy clears SYNative
 * and the recorder, and both memory callbacks fire SYNative's memory warning. Clean only nulls the
 * singleton.
 */
package com.valrivo.xywd.cyqq.core;

import android.content.Intent;

import com.valrivo.xywd.cyqq.core.voice.NmgAudioRecorder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;

public class ActivityBridge {
	static ActivityBridge s_Instance = null;
	
	static public ActivityBridge getInstance(){
		if(s_Instance == null)
		{
			s_Instance = new ActivityBridge();
		}
		return s_Instance;
	}
	
	/**
	 * After this, getInstance returns a new bridge; the old one keeps no state of its own.
	 */
	public void Clean(){
		s_Instance = null;
	}

	public void init(final Cocos2dxActivity context){
		PSNetwork.init(context);
		PSNative.init(context);
		SYNative.getInstance().init(context);
		NmgAudioRecorder.getInstance().init(context);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onDestroy() {
		SYNative.getInstance().Clean();
		NmgAudioRecorder.getInstance().Clean();
	}

	public void onLowMemory() {
		SYNative.getInstance().ReceiveMemoryWarning() ;	
	}

	
	public void onTrimMemory(int level) {
		SYNative.getInstance().ReceiveMemoryWarning() ;	
	}
		
	public void appBecomeActive() {
		
	}

	public void appBecomeBackground() {
		
	}
}
