/*
 * Bridges the Cocos2d-x game to the SFOnlineHelper SDK for login, logout, role data and payment. A
 * lazily created singleton does the work: each static entry point forwards to an instance method
 * with a trailing underscore and returns a string status. Results that arrive later through SDK
 * callbacks go back through pushMessage as Lua-table source strings tagged by type: 0 or -1 for
 * init, 1 or 2 for login, and 31 or 32 for payment. Login state lives in static fields that
 * LoginCheck fills and getAuthInfo_ reads. InitSDK must run before Login, because it registers the
 * login listener and fetches the LoginHelper that the login callbacks depend on.
 */
package com.valrivo.xywd.cyqq.channel;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.valrivo.xywd.cyqq.core.ManagerBase;
import com.valrivo.xywd.cyqq.utils.LoginHelper;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is the SFOnlineLoginListener that InitSDK_ passes to setLoginListener, so onLoginSuccess,
 * onLoginFailed and onLogout all run on this singleton.
 */
public class YJInter extends ManagerBase implements SFOnlineLoginListener {

	private static YJInter s_Instance = null;
	private static final int REQUESTCODE_PAY = 0x110;
	private static Thread getFriendListHandler = null;
	/**
	 * Token from the latest non-debug login, inserted by getAuthInfo_; strLoginSign is assigned
	 * the same value.
	 */
	private static String vtoken = null;
	private static String userid = null;
	private static String username = null;
	private static String userType = null;
	private static String strLoginSign = null;
	private static long lLoginTime = 0;
	/**
	 * Created only by LoginCheck's non-debug path; while it is null, getAuthInfo_ answers an empty
	 * table.
	 */
	private static UserInfo userinfo = null;
	/**
	 * Assigned in InitSDK_; while it is null, LoginCheck shows an error toast and stops, and
	 * onLogout schedules no new login.
	 */
	static LoginHelper helper = null;

	final public static boolean IsDebug = true;
	private final static boolean m_IsDebug = false;
	/**
	 * Logs only when both m_IsDebug and IsDebug are true; with m_IsDebug set to false, every
	 * PrintMsg call produces no output.
	 */
	public static void PrintMsg(String TAG, String msg) {
		if (m_IsDebug && IsDebug) {
			Log.e(TAG, msg);
		}
	}

	public static final String FLG_SCHEME = "";
	public static final String FLG_SUM = "";

	public static final int TYPE_SHARE_FRIEND = 1;
	public static final int TYPE_SHARE_PLAYER = 2;
	public static final int TYPE_ADDFRIEND = 3;

	/**
	 * Creates the instance on first use; every static entry point goes through here, so all of
	 * them share one object and its ManagerBase context.
	 */
	public static YJInter getInstance() {
		if (s_Instance == null)
			s_Instance = new YJInter();
		return s_Instance;
	}

	@Override
	public void init(Cocos2dxActivity instance) {
		super.init(instance);
	}

	@Override
	protected void finalize() throws Throwable {
		userinfo = null;
		userid = null;
		super.finalize();
	}

	public void ActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("  ActivityResult  ", " requestCode = " + requestCode
				+ " resultCode " + resultCode);
	}

	@Override
	public void Clean() {
		super.Clean();
	}

	/**
	 * In helper debug mode it only marks the helper logged in and pushes nothing. Otherwise it
	 * stores the channel user id and token and pushes a type 1 message that the game parses as a
	 * Lua table.
	 */
	public void LoginCheck(SFOnlineUser user) {
		if (helper == null) {
			Toast.makeText(getContext(), "Error, helper", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Log.e("ganga", "LoginCheck user:" + user.toString());
		if (helper.isDebug()) {
			helper.setLogin(true);
		} else {
			String uid = user.getChannelUserId();
			String token = user.getToken();

			Log.i("", " md loginSuccess ");
			username = uid;
			strLoginSign = token;
			vtoken = token;
			userinfo = new UserInfo();
			userinfo.setName(uid);
			// The fixed value means the message always carries logintime='123'; for example, uid
			// "u1" and token "t" produce param = {user='u1' , sign='t', logintime='123'}.
			lLoginTime = 123;

			String format = String
					.format("return {type = 1 ,param = {user='%s' , sign='%s', logintime='%d'} }",
							username, strLoginSign, lLoginTime);
			// the message carries the login token, so only the user is logged
			Log.i("", " md loginSuccess " + username);
			pushMessage(format);
		}
	}

	@Override
	public void onLoginFailed(String reason, Object customParams) {
		Log.e("ganga", "demo onLoginFailed:" + reason + ", " + customParams);
		Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
		pushMessage("return {type = 2 }");
	}

	@Override
	public void onLoginSuccess(SFOnlineUser user, Object customParams) {
		if (helper != null) {
			helper.setOnlineUser(user);
		}
		LoginCheck(user);
		Log.e("ganga", "demo onLoginSuccess");
	}

	@Override
	public void onLogout(Object customParams) {
		Log.e("ganga", "demo onLogout:" + customParams);
		Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
		if (helper != null) {
			helper.setOnlineUser(null);
			helper.setLogin(false);
			// log in again shortly after the logout
			helper.getHandler(getContext()).postDelayed(new Runnable() {

				@Override
				public void run() {
					Log.e("ganga", "logout in postAtTime");
					SFOnlineHelper.login(getContext(), "Login");
				}
			}, 200L);
		}
	}

	public void appBecomeActive() {
	}

	public void appBecomeBackground() {
	}

	public void getUserListCallback(String list, int code) {
		Log.i("" + code, "" + list);
	}

	@Override
	public Cocos2dxActivity getContext() {
		return super.getContext();
	}

	/**
	 * Returns "1" as soon as setup is queued; success or failure reaches the game only as the
	 * pushed type 0 or -1 message.
	 */
	public static String InitSDK(String appid)
	{
		return getInstance().InitSDK_(appid);
	}

	private String InitSDK_(String appid)
	{
		Log.i("", " InitSDK_ " + appid);
		SFOnlineHelper.setLoginListener(getContext(), this);
		helper = LoginHelper.instance();

		// Because this runs on the UI thread, "1" is returned to the caller before the message is
		// pushed; type -1 is sent only if pushing type 0 throws.
		getInstance().getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					pushMessage("return {type = 0}");
				} catch (Exception e) {
					e.printStackTrace();
					pushMessage("return {type = -1}");
				}
			}
		});

		return "1";
	}

	public static String Login() {
		Log.i("", " md Login start ");
		return getInstance().Login_();
	}

	/**
	 * SFOnlineHelper.login is started on the UI thread, and "1" returns at once; the outcome
	 * arrives later through onLoginSuccess or onLoginFailed.
	 */
	public String Login_() {
		getInstance().getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					SFOnlineHelper.login(getContext(), "Login");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return "1";
	}

	public static String Logout() {
		return getInstance().Logout_();

	}

	/**
	 * Returns "0" only if exit throws synchronously. The activity is finished only when the SDK
	 * reports onSDKExit(true), and no-exiter is ignored.
	 */
	public String Logout_() {
		String ret = "1";
		try {
			PrintMsg("", " Logout_ ");
			SFOnlineHelper.exit(getContext(), new SFOnlineExitListener() {
				@Override
				public void onSDKExit(boolean isExit) {
					if (isExit) {
						getContext().finish();
					}
				}

				@Override
				public void onNoExiterProvide() {
				}
			});

		} catch (Exception e) {
			ret = "0";
			e.printStackTrace();
		}
		return ret;
	}

	public static String launchToTieba() {
		return getInstance().launchToTieba_();
	}

	public String launchToTieba_() {
		PrintMsg("", "  launchToTieba_   ");
		return "1";
	}

	public static String showPersonalCenterByIcon() {
		return getInstance().showPersonalCenterByIcon_();
	}

	public String showPersonalCenterByIcon_() {
		return "1";
	}

	public static String setData(String type, String roleID, String roleName,
			String roleLevel, String zoneID, String zoneName, String rechargeNumStr,
			String vip, String partyName) {
		return getInstance().setData_(type, roleID, roleName, roleLevel,
				zoneID, zoneName, rechargeNumStr, vip, partyName);
	}

	/**
	 * Packs the role fields as JSON string values and hands them to SFOnlineHelper.setData under
	 * the given type.
	 */
	private String setData_(String type, String roleID, String roleName,
			String roleLevel, String zoneID, String zoneName,
			String rechargeNumStr, String vip, String partyName) {
		Log.i("", " setData_ " + type + " " + roleID + " " + roleName + " "
				+ roleLevel + " " + zoneID + " " + zoneName + " "
				+ rechargeNumStr + " " + vip + " " + partyName);

		// Both timestamps are the time of this call, not real creation or level-up times.
		long roleCreateTime = System.currentTimeMillis();
		long roleLevelUpTime = System.currentTimeMillis();

		JSONObject json = new JSONObject();
		try {
			json.put("roleId", roleID);
			json.put("roleName", roleName);
			json.put("roleLevel", roleLevel);
			json.put("zoneId", zoneID);
			json.put("zoneName", zoneName);
			json.put("balance", rechargeNumStr);
			json.put("vip", vip);
			json.put("partyName", partyName);
			json.put("roleCTime", String.valueOf(roleCreateTime));
			json.put("roleLevelMTime", String.valueOf(roleLevelUpTime));
			SFOnlineHelper.setData(getContext(), type, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "1";
	}

	public static String setRoleData(String type, String roleName,
			String roleLevel, String serverID, String serverName) {
		return getInstance().setRoleData_(type, roleName, roleLevel, serverID,
				serverName);
	}

	private String setRoleData_(String type, String roleName,
			String roleLevel, String serverID, String serverName) {
		Log.i("", " setRoleData_  " + type + " " + roleName + " " + roleLevel
				+ " " + serverID + " " + serverName);

		SFOnlineHelper.setRoleData(getContext(), type, roleName, roleLevel,
				serverID, serverName);

		return "1";
	}

	public static String getAuthInfo() {
		return getInstance().getAuthInfo_();
	}

	/**
	 * Answers a Lua table with the last token and user name. userType reads 1, the UserInfo
	 * default, because LoginCheck never sets it.
	 */
	public String getAuthInfo_() {
		if (userinfo != null) {
			String format = String
					.format(" return {token = '%s' , userType = %d , userName = '%s'  }",
							vtoken, userinfo.getUserType(), userinfo.name);
			return format;
		}
		return "return {} ";
	}

	public static String getFriendList(int page) {
		return getInstance().getFriendList_(page);
	}

	public String getFriendList_(int page) {

		return "1";
	}

	public static String shareToUser(String title, String text, int friendOruser) {
		return getInstance().shareToUser_(title, text, friendOruser);
	}

	public String shareToUser_(String title, String text, int friendOruser) {
		return "1";
	}

	public static String momoPushInit() {
		return getInstance().momoPushInit_();
	}

	public String momoPushInit_() {
		return "1";
	}

	public static String startPay(String gamePayID, String gamePayMoney,
			String gamePayName, String uid, String customInfo, String gameInfo)
			throws UnsupportedEncodingException {
		return getInstance().startPay_(gamePayID, gamePayMoney, gamePayName,
				uid, customInfo, gameInfo);
	}

	public String startPay_(String gamePayID, String gamePayMoney,
			String gamePayName, String uid, String customInfo, String gameInfo)
			throws UnsupportedEncodingException {
		// Newlines are removed before encoding, so they never reach the Base64 payload.
		gameInfo = gameInfo.replaceAll("\n", "");

		byte[] t =  gameInfo.getBytes("UTF-8");   
		
	   String base64Str =Base64.encodeToString(t, Base64.DEFAULT) ;

		Log.i("", " startPay_ " + gamePayID + " " + gamePayMoney + " "
				+ gamePayName + " " + uid + " " + customInfo + " " + base64Str);
		

		Log.i("", " startPay_2 " + base64Str);
		
		// This check only logs; the removal happens below.
		if (base64Str.endsWith("\n")) {
			Log.i("", " startPay_3 " + base64Str);
			
		}
		// drop the line breaks the default Base64 encoding inserts
		base64Str = base64Str.replace("\n", "");

		// The amount is read as whole units and scaled by 100. For example, "6" becomes 600. A
		// non-numeric string throws NumberFormatException, and amounts above 21474836 overflow int
		// when multiplied.
		int rmb = Integer.valueOf(gamePayMoney);
		rmb = rmb * 100;

		// Both outcomes are reported through pushMessage, type 31 for success and type 32 for
		// failure. The order number callback is only logged.
		SFOnlineHelper.pay(getContext(), rmb, gamePayName, 1, base64Str, "",
				new SFOnlinePayResultListener() {

					@Override
					public void onSuccess(String orderNo) {
						Log.i("", " pay success ");
						pushMessage("return {type = 31 }");
					}

					@Override
					public void onFailed(String reason) {

						Log.i("", " pay failure ");
						pushMessage("return {type = 32 }");
					}

					@Override
					public void onOderNo(String orderNo) {
						Log.i("", "" + orderNo);

					}

				});
		return "1";
	}

	/**
	 * Hands the handle to ManagerBase through setMsgListener, which this class overrides only to
	 * call super.
	 */
	public static String setMessageListener(int nHandle) {
		PrintMsg("", " setMessageListener ");
		getInstance().setMsgListener(nHandle);
		return "1";
	}

	public static String showPersonalCenter() {
		return getInstance().showPersonalCenter_();
	}

	public static String questionCommint() {
		return getInstance().questionCommint_();
	}

	public String questionCommint_() {
		PrintMsg("", "  questionCommint_   ");
		return "1";
	}

	public String showPersonalCenter_() {
		PrintMsg("", "  showPersonalCenter_   ");
		return "1";
	}

	public static String setShowMomoLogo(int top, int left) {
		return getInstance().setShowMomoLogo_(top, left);
	}

	public String setShowMomoLogo_(int top, int left) {

		return "1";
	}

	public static String addFriend(String gameServerUserID, String userInfo) {
		return getInstance().addFriend_(gameServerUserID, userInfo);
	}

	public String addFriend_(String gameServerUserID, String userInfo) {
		return "1";
	}

	/**
	 * Answers "0" directly without touching the singleton.
	 */
	public static String getLocation() {
		return "0";
	}

	public static String setGameServer(String gameServerID) {
		return getInstance().setGameServer_(gameServerID);
	}

	public String setGameServer_(String gameServerID) {

		PrintMsg("", "  setGameServer_  " + gameServerID);
		return "1";
	}

	/**
	 * Escapes single quotes so a value can sit inside a single-quoted Lua string; for example,
	 * it's becomes it\'s.
	 */
	static public String dealPerStr(String str) {
		return str.replace("'", "\\'");
	}

	/**
	 * Getters for the string fields replace null or empty values with "" and store that back, so
	 * later reads and formats never see null.
	 */
	public class UserInfo {

		public int age = 0;
		public String birthday = null;
		public String city = "";
		public int constellation = 0;
		public String mUserID = null;
		public String name = null;
		public String largeHeadImageURL = null;
		public String smallHeadImageURL = null;
		public int profileVersion = 0;
		public int sex = 0;
		public String sign = null;
		public String userID = null;
		public int userType = 1;
		public int vip = 0;

		public int getAge() {
			// A negative age is clamped to 0, and the clamped value is stored back.
			if (age < 0)
				age = 0;
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public String getBirthday() {
			if (birthday == null || "".equals(birthday)) {
				birthday = "";
				return birthday;
			}
			return birthday;
		}

		public void setBirthday(String birthday) {
			this.birthday = birthday;
		}

		public String getCity() {
			if (city == null || "".equals(city)) {
				city = "";
			}
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public int getConstellation() {
			return constellation;
		}

		public void setConstellation(int constellation) {
			this.constellation = constellation;
		}

		public String getmUserID() {
			if (mUserID == null || "".equals(mUserID)) {
				mUserID = "";
			}
			return mUserID;
		}

		public void setmUserID(String mUserID) {
			this.mUserID = mUserID;
		}

		public String getName() {
			if (this.name == null || "".equals(name)) {
				name = "";
			}
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLargeHeadImageURL() {
			if (largeHeadImageURL == null || "".equals(largeHeadImageURL)) {
				largeHeadImageURL = "";
			}
			return this.largeHeadImageURL;
		}

		public void setLargeHeadImageURL(String largeHeadImageURL) {
			this.largeHeadImageURL = largeHeadImageURL;
		}

		public String getSmallHeadImageURL() {
			if (smallHeadImageURL == null || "".equals(smallHeadImageURL)) {
				smallHeadImageURL = "";
			}
			return this.smallHeadImageURL;
		}

		public void setSmallHeadImageURL(String smallHeadImageURL) {
			this.smallHeadImageURL = smallHeadImageURL;
		}

		public int getProfileVersion() {
			return profileVersion;
		}

		public void setProfileVersion(int profileVersion) {
			this.profileVersion = profileVersion;
		}

		public int getSex() {
			return sex;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

		public String getSign() {
			// Unlike the other string getters, this one checks only for null.
			if (sign == null) {
				sign = "";
			}
			return sign;
		}

		public void setSign(String sign) {
			this.sign = sign;
		}

		public String getUserID() {
			if (userID == null || "".equals(userID)) {
				userID = "";
			}
			return userID;
		}

		public void setUserID(String userID) {
			this.userID = userID;
		}

		public int getUserType() {
			return userType;
		}

		public void setUserType(int userType) {
			this.userType = userType;
		}

		public int getVip() {
			return vip;
		}

		public void setVip(int vipLevel) {
			this.vip = vipLevel;
		}

		/**
		 * Formats the user as a Lua table literal. Name and both image URLs go through dealPerStr
		 * so an apostrophe cannot close a quoted value. If formatting throws, "{}" is returned,
		 * and either way the result has its newlines flattened by specialCharFiler.
		 */
		public String toLuaTable() {
			String str = "{}";
			try {
				str = String
						.format(" {mUserID = '%s'  , name = '%s' , largeHeadImageURL = '%s' , smallHeadImageURL = '%s' ,   sex = %d ,    userID = '%s' ,userType = %d,vip = %d   } ",
								getmUserID(), dealPerStr(getName()),
								dealPerStr(getLargeHeadImageURL()),
								dealPerStr(getSmallHeadImageURL()), getSex(),
								getUserID(), getUserType(), getVip());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return specialCharFiler(str);
		}

	};

	@Override
	public void setMsgListener(int nHandle) {
		super.setMsgListener(nHandle);
	}

	@Override
	public void pushMessage(String message) {
		super.pushMessage(message);
	}

	public static void requestExitGame() {
		getInstance().requestExitGame_();
	}

	public void requestExitGame_() {
		PrintMsg("", "  requestExitGame_ ");
	}

	/**
	 * 过滤特殊字符（"\n\t"、"\n"、"\r"）
	 * 
	 * @param param
	 *            将要过滤的字符串
	 * @return 过滤后的字符串
	 */
	static public String specialCharFiler(String param) {
		if (param == null) {
			return null;
		}
		String strFilteredText = param;
		// The two-character pair is replaced first, so "a\n\tb" becomes "a b" with one space;
		// replacing "\n" first would leave "a \tb".
		strFilteredText = strFilteredText.replace("\n\t", " ");
		strFilteredText = strFilteredText.replace("\n", " ");
		strFilteredText = strFilteredText.replace("\r", " ");
		return strFilteredText;
	}

}
