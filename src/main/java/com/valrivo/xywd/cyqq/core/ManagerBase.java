/*
 * Holds an activity and one Lua function handle; pushMessage sends a string to that handle on the
 * GL thread. A handle of zero or below means no listener.
 */
package com.valrivo.xywd.cyqq.core;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class ManagerBase {
	private int mListenerForMessage = -1;
	private Cocos2dxActivity mContext = null;
	
	public void Clean(){
		mContext = null;
		// Only positive ids are released; the handle is then reset to -1.
		if(mListenerForMessage > 0){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mListenerForMessage);
		}
		mListenerForMessage = -1;
	}

	public Cocos2dxActivity getContext() {
		return mContext;
	}
	
	public void init(Cocos2dxActivity context){
		mContext = context;
	}
	
	public void pushMessage(final String strResult){
		// With no listener the message is dropped. init must have run first, because the call goes
		// through mContext.
		if(mListenerForMessage > 0){
			mContext.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mListenerForMessage, strResult);
						}
			});
		}
	}
	
	public void setMsgListener(int id){
		mListenerForMessage = id;
	}
}
