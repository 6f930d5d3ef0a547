/*
 * Connects a speech recognition client and two audio players to a caller through static methods
 * that return strings, all backed by one lazily created shared instance. InitSDK must run before
 * recording: it fixes the temp AMR path and creates the recognition client and config once, and
 * until then the record, stop, finish and level calls return "0" or null. While recognition runs,
 * status callbacks append audio chunks to mRecordData. At speech end that buffer is converted with
 * Pcm2Amr, Base64-encoded and pushed as a message together with the elapsed time; final results
 * and errors are pushed as type-coded message strings. Playback decodes Base64 on a new thread and
 * either writes an AMR temp file for a MediaPlayer or streams PCM into the AudioTrack built in
 * init.
 */
package com.valrivo.xywd.cyqq.core.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;
import com.valrivo.xywd.cyqq.core.ManagerBase;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NmgAudioRecorder extends ManagerBase implements VoiceRecognitionClient.VoiceClientStatusChangeListener {

	/**
	 * Created by the first getInstance call and set back to null by Clean, so the next call builds
	 * a fresh instance.
	 */
	static NmgAudioRecorder s_Instance = null;
	
	/**
	 * Stream-mode track built in init and fed by playPCM_; it is null before init and after Clean.
	 */
	private AudioTrack mAudioTrack = null;
	
	/**
	 * Audio from the current recognition session, grown one chunk at a time; mRecordLen holds its
	 * length, and startRecord_ resets both.
	 */
	private byte[] mRecordData = null;
	private int mRecordLen = 0;
	
	/**
	 * Wall-clock milliseconds taken at the recording-start status, used for timeSec in the
	 * speech-end message.
	 */
	private long mRecordStartTime = 0;
	
	/**
	 * Set by InitSDK_; every playAmr_ call overwrites the same file.
	 */
	private String mAmrTempPath = null;	
	private MediaPlayer mMediaPlayer = null;
	
	public static NmgAudioRecorder getInstance(){
		if (s_Instance == null){
			s_Instance = new NmgAudioRecorder();
		}
		return s_Instance;
	}
	
	/**
	 * The static entry points forward to instance methods; where a client is required, "0" means
	 * InitSDK has not created it yet.
	 */
	public static String startRecognize(int pSampleRate){
		return getInstance().startRecord_(pSampleRate);
	}
	
	public static String stopVoiceRecognition(){
		return getInstance().stopVoiceRecognition_();
	}
	
	public static String finishVoiceRecognition(){
		return getInstance().finishVoiceRecognition_();
	}
	
	public static String enableGetVoiceVolumn(int pEnable){
		// The flag arrives as an int: only 1 enables volume reporting, and any other value
		// disables it.
		return getInstance().enableGetVoiceVolumn_(pEnable == 1);
	}
	
	public static String getCurrentDBLevelMeter(){
		return getInstance().getCurrentDBLevelMeter_();
	}
	
	/**
	 * The static methods for the listener and for SDK setup return "1" whatever happens inside.
	 */
	public static String setMessageListener(int pListener){
		getInstance().setMsgListener(pListener);
		return "1";
	}
	
	public static String InitSDK(String pApiKey, String pSecretKey, String pAmrTempPath){
		getInstance().InitSDK_(pApiKey, pSecretKey, pAmrTempPath);
		return "1";
	}
	
	public static String playAmr(String pData, int pSampleRate){
		return getInstance().playAmr_(pData, pSampleRate);
	}
	
	public static String playPCM(String pData, int pSampleRate){
		return getInstance().playPCM_(pData, pSampleRate);
	}
	
	@Override
	public void init(Cocos2dxActivity pContext){
		super.init(pContext);
		final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;  
        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;  
        final int streamType = AudioManager.STREAM_MUSIC;  
        final int sampleRate = 8000;  
        final int mode = AudioTrack.MODE_STREAM;  
        // The track is sized for 8000 Hz mono 16-bit output; playPCM_ later changes its playback
        // rate for each clip.
        final int bufferSize = AudioTrack.getMinBufferSize(sampleRate,  
                 channelConfig, audioFormat);  
        
        mAudioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);  
        // In stream mode, data written after play is output as it arrives, so playPCM_ only has to
        // call write.
        mAudioTrack.play();
	}
	
	@Override
	public void Clean(){		
		// Releases the track, drops the singleton and recognition objects, stops AMR playback,
		// then runs the base cleanup.
		if (mAudioTrack != null){
			mAudioTrack.release();
		}
		mAudioTrack = null;
		s_Instance = null;
		mRecordData = null;
		
		mRecognitionClient = null;
		mConfig = null;
		
		stopPlayAmr();
		super.Clean();
	}
	
    VoiceRecognitionClient mRecognitionClient = null;
    VoiceRecognitionConfig mConfig = null;
        
    public void InitSDK_(String pApiKey, String pSecretKey, String pAmrTempPath){
    	mAmrTempPath = pAmrTempPath;
    	// For example, "/a/b" becomes "/a/b/temp_player_voice.amr", and "/a/b/" gives the same
    	// path.
    	if (!mAmrTempPath.endsWith("/") && !mAmrTempPath.endsWith("\\")){
    		mAmrTempPath += "/temp_player_voice.amr";
    	}else{
    		mAmrTempPath += "temp_player_voice.amr";
    	}
    	// The client and config are created only on the first call; later calls update only the
    	// temp path, so any new keys passed later are not applied.
    	if (mRecognitionClient == null){
	    	mRecognitionClient = VoiceRecognitionClient.getInstance(getContext());
	    	mRecognitionClient.setTokenApis(pApiKey, pSecretKey);
	    	
	    	mConfig = new VoiceRecognitionConfig();
	        // 设置语种
	    	mConfig.setLanguage("");
	    	mConfig.setmEnableCompress(true);
	    	// 设置语音识别模式
	    	mConfig.setSpeechMode(0);
	    	// 设置资源类型
	    	mConfig.setResourceType(0);
    	}
    }
    
    /**
     * Any rate other than 16000 falls back to 8000 (44100 gives 8000). A failed start pushes type
     * 1 but still returns "1".
     */
    public String startRecord_(int pSampleRate){
    	if (mRecognitionClient == null) return "0";
    	mRecordData = null;
    	mRecordLen = 0;
    	
    	if (pSampleRate == 16000){
    		mConfig.setSampleRate(16000);
    	}else{
    		mConfig.setSampleRate(8000);
    	}    	    
    	int startResult = mRecognitionClient.startVoiceRecognition(this, mConfig);
        if (startResult != 0) {
        	pushMessage("return {type = 1}");
        }
        return "1";
    }
    
    public String stopVoiceRecognition_(){
    	if (mRecognitionClient == null) return "0";
    	mRecognitionClient.stopVoiceRecognition();
    	return "1";
    }
    
    public String finishVoiceRecognition_(){
    	if (mRecognitionClient == null) return "0";
    	mRecognitionClient.speakFinish();
    	return "1";
    }
    
    public String enableGetVoiceVolumn_(boolean pEnable){
    	// Edits the config object that startRecord_ hands to the client; it is created together
    	// with the client, so both checks give the same result.
    	if (mConfig == null) return "0";
    	mConfig.enableVoicePower(pEnable);
    	return "1";
    }
    
    public String getCurrentDBLevelMeter_(){
    	// Returns null rather than "0" here; otherwise the level comes back as a decimal string.
    	if (mRecognitionClient == null) return null;
    	return String.format("%d", mRecognitionClient.getCurrentDBLevelMeter());
    }
 	
	@Override
	public void onClientStatusChange(int status, Object obj) {		
		switch (status) {
        // 识别工作开始，开始采集及处理数据
        case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING:
        	Log.d("NmgAudioRecorder", "");
        	mRecordStartTime = Calendar.getInstance().getTimeInMillis();
        	pushMessage("return {type = 2}");
            break;
        // 已经检测到语音终点，等待网络返回
        case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END:
        	Log.d("NmgAudioRecorder", "");
        	MediaRecorder mediaRecorder = new MediaRecorder();
        	
        	mediaRecorder.setAudioSamplingRate(mConfig.getSampleRate());
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
            mediaRecorder.release();
            
            byte[] outBytes = null;
	        try {
	        	Log.d("NmgAudioRecord", String.format("", mRecordData.length));
	        	// If conversion throws, outBytes stays null and the raw buffer is encoded instead.
	        	outBytes = Pcm2Amr.pcm2Amr(mRecordData);
	        	Log.d("NmgAudioRecord", String.format("", outBytes.length));
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
            // no audio chunk yet: nothing to send
            byte[] dataBytes = mRecordData == null ? null : Base64.encode((outBytes != null ? outBytes : mRecordData), Base64.DEFAULT);
            if (dataBytes != null){
				try {
    	            // For example, a start at 1000 ms and a speech end at 3500 ms give timeSec
    	            // 2.50.
    	            double timeSec = (Calendar.getInstance().getTimeInMillis() - mRecordStartTime)/1000.0d;
					// Base64 output never contains ']', so the data cannot close the [[...]]
					// delimiter early; the line breaks added by DEFAULT are allowed inside it.
					pushMessage(String.format("return {type = 4, param = {data = [[%s]], timeSec = %.02f}}", new String(dataBytes, "UTF-8"), timeSec));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }else{
            	Log.d("NmgAudioRecorder", "");
            }
            break;
        // 识别错误序列正常结束,返回最终结果
        case VoiceRecognitionClient.CLIENT_STATUS_FINISH:
        	Log.d("NmgAudioRecorder", "");
            @SuppressWarnings("unchecked")
			ArrayList<String> nBestResults = (ArrayList<String>) obj;
            // The first entry of the result list is sent; a null or empty list pushes type 5
            // instead.
            if (nBestResults != null && nBestResults.size() > 0){                
            	pushMessage(String.format("return {type = 6, param = {result = [[%s]]}}", nBestResults.get(0)));
            }else{
            	pushMessage("return {type = 5}");
            }
            break;
        // Status 10 is only logged.
        case 10:
        	Log.d("NmgAudioRecorder", "");
            break;
        // 压缩后语音数据,追加到已录制的数据之后
        case VoiceRecognitionClient.CLIENT_STATUS_AUDIO_DATA:
        	Log.d("NmgAudioRecorder", "");
        	byte[] buffer = (byte[]) obj;
        	int newLength = buffer.length;
        	// Grows the buffer by copying the old bytes and then the new chunk; for example, 320
        	// stored bytes plus a 160-byte chunk give a 480-byte array.
        	byte[] newData = new byte[mRecordLen + newLength];
        	if (mRecordData != null){
	        	for (int i = 0; i < mRecordLen; ++i){
	        		newData[i] = mRecordData[i];
	        	}
        	}
        	for (int i = 0; i < newLength; ++i){
        		newData[mRecordLen + i] = buffer[i];
        	}
        	mRecordData = newData;
        	mRecordLen += newLength;
            break;
        // 离线识别结束
        case 61440:
        	Log.d("NmgAudioRecorder", "");
        	pushMessage("return {type = 12}");
            break;
		default:
			break;
		}
	}

	@Override
	public void onNetworkStatusChange(int status, Object obj) {
	}
	
	/**
	 * Lengths are compared first; after that the first differing index is logged and ends the
	 * check.
	 */
	public boolean isByteArrayEqual(byte[] x, byte[] y){
		if (x.length != y.length){
			Log.d("isByteArrayEqual", String.format("length not equal"));
			return false;
		}
		for (int i = 0; i < y.length;++i){
			if (x[i] != y[i]){
				Log.d("isByteArrayEqual", String.format("not equal at index:%d", i));
				return false;
			}
		}
		Log.d("isByteArrayEqual", String.format("equal!!!!"));
		return true;
	}
	
	@Override
	public void onError(int errorType, int errorCode) {
		// Error types and codes are logged in hex before they are mapped to message types; error
		// types not listed below push nothing.
		Log.d("NmgAudioRecorder", String.format("onError:%s, %s", Integer.toHexString(errorType), Integer.toHexString(errorCode)));
		switch (errorType) {
	    case 131072:
	    	Log.d("ERROR_CLIENT", "");
	    	switch (errorCode) {
	            case 131075:
            		pushMessage("return {type = 7}");
                    break;
                    
                case 131078:
                	pushMessage("return {type = 5}");
                    break;
                    
                case 131074:
                	pushMessage("return {type = 9}");
                	break;

                // Codes not matched above push type 10, the same as the third error type.
                default:
                	pushMessage("return {type = 10}");
                    break;
            }
	    	break;
	    	
	    case 262144:
	    	Log.d("ERROR_CLIENT", "");
	    	pushMessage("return {type = 11}");
	    	break;
	    	
	    case 327680:
	    	Log.d("ERROR_CLIENT", "");
	    	pushMessage("return {type = 10}");
	    	break;
	    	
	    case 196608:
	    	Log.d("ERROR_CLIENT", "");
	    	pushMessage("return {type = 13}");
	    	break;
	    	
		}
	}
	
	public String playAmr_(final String pData, final int pSampleRate){
		
		// Releases any earlier player first, so only one MediaPlayer is ever held in the shared
		// field.
		stopPlayAmr();
		
		// Decoding, file writing and preparing all run off the calling thread; "1" is returned
		// before playback starts, and failures are only printed.
		new Thread(){
			public void run(){
				byte[] amrBytes = null;
				try {
					amrBytes = Base64.decode(pData.getBytes("UTF-8"), Base64.DEFAULT); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					FileOutputStream fos = new FileOutputStream(mAmrTempPath);
					fos.write(amrBytes);
					fos.flush();
					fos.close();
					// The player is stored in the shared field so that stopPlayAmr, from the
					// completion listener or a later call, can stop and release it.
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer player) {
							stopPlayAmr();
						}
					});
					mMediaPlayer.setDataSource(mAmrTempPath);
					mMediaPlayer.prepare();
					mMediaPlayer.start();					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return "1";
	}
	
	public String playPCM_(final String pData, final int pSampleRate){
		
		// Each call starts its own thread, and all of them write to the one shared track.
		new Thread(){
			public void run(){
				byte[] byteData = null;
				
				try {
					byteData = Base64.decode(pData.getBytes("UTF-8"), Base64.DEFAULT); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
			        if (mAudioTrack != null){
			        	// Sets the rate for the whole track; for example, 16000 Hz data plays at
			        	// 16000 Hz even though the track was built for 8000.
			        	mAudioTrack.setPlaybackRate(pSampleRate);
			        	mAudioTrack.write(byteData, 0, byteData.length);
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();		
		return "1";
	}
	
	/**
	 * Called from Clean, from playAmr_ and on completion; the field is cleared even when stop or
	 * release throws, so the next playback creates a new player.
	 */
	public void stopPlayAmr(){
		try{
			if (mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}catch(Exception e){
			mMediaPlayer = null;
			e.printStackTrace();
		}
	}
}
