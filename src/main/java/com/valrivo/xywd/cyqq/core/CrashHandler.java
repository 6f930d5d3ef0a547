package com.valrivo.xywd.cyqq.core;

import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {	   
	   private static CrashHandler m_instance = null;  
	   // File that crash reports are appended to
	   private static String LOGPATH = ""; 
	   // The handler that was in place before init; each crash goes on to it once logged
	   private Thread.UncaughtExceptionHandler m_previousHandler = null;

	   public static CrashHandler getInstance()   
	   {
		   if (m_instance == null) 
		  		  m_instance = new CrashHandler() ;  
		   
		   return m_instance ;   
	   }
	   
	   // External storage root if mounted, otherwise the app's files directory
	   public static  String getSDCardPath(){
	       boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());  
           if(sdCardExist){
	           return Environment.getExternalStorageDirectory().toString();
           }else{
                // Needs the Cocos2dx context to be set already.
                return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
	        }
	   }
	   
	   public void init(String path)
	   {
		 	// Becomes the default handler for every thread as soon as init runs, keeping the one
		 	// before it (not itself, when init runs again) to hand each crash on to.
		 	if (Thread.getDefaultUncaughtExceptionHandler() != this)
		 		m_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		 	Thread.setDefaultUncaughtExceptionHandler(this);
			// A null or blank path falls back to the storage root plus the file name, adding a
			// slash only when the root lacks one, e.g. "/storage/emulated/0" gives
			// "/storage/emulated/0/xiyouCrashLog.log".
			if(path == null || "".equals(path.trim())){
				LOGPATH = getSDCardPath();
				if(LOGPATH.endsWith("/") || LOGPATH.endsWith("\\"))
				{
					LOGPATH += "xiyouCrashLog.log";
				}
				else
				{
					LOGPATH += "/xiyouCrashLog.log";
				}
			}
			else{
				LOGPATH = path;
			}

	   }
	   
	   
		public void uncaughtException(Thread thread, Throwable ex) 
		{
			// Writes nothing if getInstance was never called.
			if ( m_instance == null )
				return ;

			try {
                Log.i("Android ====>.. ", " \u95c2\u509a\u5038\u934a\u6401\u5d10\u93bc\u4f78\u78f9\u599e\u5b2a\u6d77\u942d\u55d7\u3012\u59d8\u70ac\u5af9\u59a4\u72b5\u505e\u9417\u72bb\u3001\u93c7\u3221\u665c\u95bd\u6a3a\ue62e\u7f03\u66e2\u68bb\u6d63\u8679\u300a\u95b8\u64b4\u7e48\u93bd\u509c\ufffd\uff4e\u5596\u9410\u5a43\u3044\u93ba\u622d\u69f9\u95ba\u5481\u5259\u9239\u6226\u60a9\u7487\u0443\u4f10\u95bb\u5ea2\u827e\u9362\u67e5\u2026\u9365\ue101\u5044\u95b8\u5fd3\u76b7\u93b7\u6d2a\u67e3\u9414\u54e5\u61c3\u940e\u6c3c\u525b\u7eee\u5825\u5d18\u9854\u754c\u53b1\u95c1\u51b2\u642b\u934a\u7ed8\u6676\u9422\u7889\u62f7\u5a08\u57ae\u679b\u95b8\u71b7\u6f61\u9225\ufe42\u59b8\u923a\u4f80\u5536\u95c1\u7ed8\u67e8\u93bc\ue0a2\ue1e3\u93b6\u82a5\u2492\u5a34\uff48\u6ae3\u752f\u6d99\u7e5b\u9359\u590c\u58b5\u7039\u66df\u5299\u5b95\u70fd\ue518\u928a\ufe40\ue076\u5a75\ue1bd\ue7c7\u934b\u64b6\ufffd\u6c3e\u62f7 path = "  + LOGPATH);

				String logHeader = "===============" 
						+ new SimpleDateFormat(" yyyy-MM-dd   hh:mm:ss").format(new Date(System.currentTimeMillis())) 
						+ "================\n \n";
				
				// Header and trace are both appended, the header written and closed before the
				// trace stream opens, so earlier reports stay in the file.
				FileWriter fw = new FileWriter(LOGPATH, true ) ;				
				fw.write(logHeader);
				fw.flush() ;
				fw.close() ;
				
				FileOutputStream fsop = new FileOutputStream(LOGPATH, true);
				
				PrintStream p = new PrintStream (fsop);
				ex.printStackTrace(p);
				p.flush() ;
				p.close() ;	
				fsop.close() ;
				
			} catch ( FileNotFoundException fileNotFound ) {
				// Write failures are printed and swallowed; the crash still goes on below.
				fileNotFound.printStackTrace() ;
			} catch (IOException ioException ) {            
				ioException.printStackTrace() ;
			}
			// The previous handler (the system's ends the process) takes the crash on.
			if ( m_previousHandler != null )
				m_previousHandler.uncaughtException(thread, ex);
		}
		
}
