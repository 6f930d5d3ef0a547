/* Stand-in for the Snowfish channel SDK's exit listener (the SDK is not here, see README). */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineExitListener {
	void onSDKExit(boolean isExit);

	void onNoExiterProvide();
}
