/* Stand-in for the Snowfish channel SDK's pay listener (the SDK is not here, see README). */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
	void onSuccess(String orderNo);

	void onFailed(String reason);

	void onOderNo(String orderNo);
}
