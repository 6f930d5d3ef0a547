/*
 * A singleton that holds the activity and a Lua memory-warning function id, plus static helpers
 * that return plain strings. Callbacks to Lua are posted to the GL thread through the stored
 * activity, so init must come first. The bridge calls ReceiveMemoryWarning on memory events, which
 * calls whatever id startListenMemoryWarning stored.
 */
package com.valrivo.xywd.cyqq.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SYNative{
	static private SYNative s_Instance = null;
	private Cocos2dxActivity mContext = null;
	/**
	 * Stays 0 until startListenMemoryWarning sets it.
	 */
	private int mMemoryWarningFuncId = 0;
	
	static public SYNative getInstance(){
		if ( s_Instance == null )
			s_Instance = new SYNative() ;
		
		return s_Instance ;
	} 
	
	public void Clean(){
		mContext = null;
		// Dropping the singleton means the next getInstance has no context and a memory-warning id
		// of 0.
		if(s_Instance != null)
			s_Instance = null ;
	}

	public Cocos2dxActivity getContext() {
		return mContext;
	}
	
	public void init(Cocos2dxActivity context){
		mContext = context;
	}
	
	public void callbackLuaFunc(final int luaFunctionId,final String strResult){
		mContext.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, strResult);
					}
		});
	}
	
	/**
	 * For one-shot callbacks: the handle is released right after its call, so the id must not be
	 * used again.
	 */
	public  void callbackLuaFuncNRelease(final int luaFunctionId,final String strResult){
		mContext.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, strResult);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
					}
		});
	}
		
	public static String getDeviceName(){
		return Build.MODEL ;
	}
	
	/**
	 * Opens a payment page through a VIEW intent on the stored activity and returns "1" straight
	 * away, without waiting for a result.
	 */
	public static String jinzhuPay(String username ,String fee,String jinzhub ,String jinzhuc ,String jinzhud ,String jinzhua) 
	{
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		String payUrl = "http://pay.example/wap/?m=PFO4&username=%s&fee=%s&jinzhua=%s&jinzhub=%s" ;
		// Placeholders are filled in this order: username, fee, jinzhua, jinzhub.
		payUrl = String.format(payUrl, username,fee,jinzhua,jinzhub) ;
		Log.i("===========>>> jinzhuPay_ ",payUrl );
		intent.setData(Uri.parse(payUrl));
		SYNative.getInstance().getContext().startActivity(intent);
		
		return "1" ;
	}
	
	public static String canPlayCG()
	{
		return "1" ;
	}
	
	public static String logcatPrint( String str )
	{
		Log.i("md logcatPrint" , str) ;
		return "1" ;
	}
	
	public static String getAppChannelInfo( String appname , String title )
	{
		// Returns the same fixed channel string whatever the arguments are.
		return "40013";	
	}
	
	
	/**
	 * Returns "total,available,app" memory: device total and available in MB, app total PSS in MB.
	 */
	public static String getMemoryInfo() {
		SYNative nativeInstance = SYNative.getInstance();
		Cocos2dxActivity cocosactivity = nativeInstance.getContext();
        ActivityManager activityManager = (ActivityManager) cocosactivity.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo amInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(amInfo);
		    
        long availMem = amInfo.availMem;
        
        Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(debugMemoryInfo);
        int pss = debugMemoryInfo.getTotalPss();
        
	// Total and available are bytes divided by 1048576, and PSS is kB divided by 1024; for
	// example, 515192 kB total gives 527556608 bytes, which prints as "503.12".
	return String.format("%.2f,%.2f,%.2f", nativeInstance.getTotalMemory()/(1024.0*1024), availMem/(1024.0*1024), pss/1024.0);
	}
	
	 /** Total device memory in bytes, read from /proc/meminfo. */
    public long getTotalMemory() {
        long total = 0;
        // First line of /proc/meminfo, e.g. "MemTotal:         515192 kB"
        String path = "/proc/meminfo";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path), 8192);
            String line = br.readLine();
            String memNum = "";
            // Joins every digit on the first line, so "MemTotal: 515192 kB" becomes "515192".
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    memNum = memNum + ch;
                }
            }
            // Multiplying by 1024L keeps the product in long; if reading fails with an
            // IOException, the method returns 0.
            total = Integer.parseInt(memNum) * 1024L;
            br.close();
        } catch (IOException e) {
        }
        return total;
    }
	
    public static String startListenMemoryWarning( int funcId )
    {
    	// Replaces any earlier id; the old handle is not released.
    	getInstance().setMemoryWarningFuncId( funcId ) ;
    	return "1" ;
    }
       
    public void ReceiveMemoryWarning()
    {      
		// Posts an empty string to the stored id, which is 0 if no listener was registered.
		callbackLuaFunc( mMemoryWarningFuncId , "" ) ;
    }
    
    public void setMemoryWarningFuncId(int mMemoryWarningFuncId) {
		this.mMemoryWarningFuncId = mMemoryWarningFuncId;
	}
}
