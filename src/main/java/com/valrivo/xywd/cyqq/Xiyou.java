/*
 * Runs the game's Cocos2d-x activity: it loads the native "game" library and passes lifecycle
 * events to ActivityBridge, SFOnlineHelper and YJInter. The static isActive flag tracks the whole
 * app moving to the foreground or background. onResume reports "active" only when the flag is
 * false. onStop reports "background" only when no process of this package is still at foreground
 * importance. onCreate sets things up in a fixed order: crash handler, bridge, SFOnlineHelper,
 * then YJInter.
 */
package com.valrivo.xywd.cyqq;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.valrivo.xywd.cyqq.channel.YJInter;
import com.valrivo.xywd.cyqq.core.ActivityBridge;
import com.valrivo.xywd.cyqq.core.CrashHandler;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Xiyou extends Cocos2dxActivity {
	public static boolean isActive =false;
	
	static {
        // Runs once when the class loads, so the native code is present before any instance is
        // created.
        System.loadLibrary("game");
    }
	
	/**
	 * Checks every running process and returns true only when one matches this package name and
	 * has IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground()
	{
		ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if(appProcesses == null)
			return false;
		for(final RunningAppProcessInfo appProcess : appProcesses)
		{
			if(appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityBridge.getInstance().onActivityResult(requestCode, resultCode, data);
		YJInter.getInstance().ActivityResult(requestCode, resultCode, data);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty path makes CrashHandler write its log file under the external storage root, or
		// under the app's files directory when storage is not mounted.
		CrashHandler.getInstance().init("");
		
		// Passes this activity to the core helpers before YJInter starts.
		ActivityBridge.getInstance().init(this);
		SFOnlineHelper.onCreate(this);
		
		
		YJInter.getInstance().init(this);
	}

	@Override
	protected void onDestroy() {		
		// The bridge first clears SYNative and the recorder, then Clean drops the bridge
		// singleton, so a later getInstance builds a new one.
		ActivityBridge.getInstance().onDestroy();
		ActivityBridge.getInstance().Clean();
		super.onDestroy();
		
		SFOnlineHelper.onDestroy(this);		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	    ActivityBridge.getInstance().onLowMemory() ;
	}

	@Override
	public void onPause() {
	    super.onPause();
	    SFOnlineHelper.onPause(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		SFOnlineHelper.onRestart(this);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();		
		SFOnlineHelper.onResume(this);
		
		// Because isActive is static and starts false, the first resume counts as becoming active;
		// resumes that follow without a background report are ignored.
		if(!isActive)
		{
			ActivityBridge.getInstance().appBecomeActive();
			
			 YJInter.getInstance().appBecomeActive();
			
			 System.out.println("进入前台isActive=="+isActive);
	     
			 isActive = true;
		}

	}	

	@Override
	public void onSoftKeyBoardChange(int paramInt) {
	}
	@Override
	protected void onStop() {		
		super.onStop();
		SFOnlineHelper.onStop(this);
		
		// Stopping while another window of the same package is still in the foreground does not
		// report background or reset isActive.
		if(!isAppOnForeground())
		{
			 ActivityBridge.getInstance().appBecomeBackground();
			 
			 YJInter.getInstance().appBecomeBackground();
			 
			 isActive = false;
			 
			 System.out.println("推到后台isActive=="+isActive);
			 
			 
		}
		
	
		
		}

	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	    // Every trim level is handled like low memory and ends in SYNative's Lua memory warning.
	    ActivityBridge.getInstance().onTrimMemory(level) ;
	}
}
