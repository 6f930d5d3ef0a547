/* Stand-in for the Snowfish channel SDK's signed-in user (the SDK is not here, see README). */
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser {
	private final String channelUserId;
	private final String token;

	public SFOnlineUser(String channelUserId, String token) {
		this.channelUserId = channelUserId;
		this.token = token;
	}

	public String getChannelUserId() {
		return channelUserId;
	}

	public String getToken() {
		return token;
	}

	/** Names the user; the token stays out of logs. */
	@Override
	public String toString() {
		return "SFOnlineUser{channelUserId=" + channelUserId + "}";
	}
}
