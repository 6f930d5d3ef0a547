/*
 * Robolectric tests of the YJInter channel bridge. Each test clears the static helper and
 * SFOnlineHelper's paid flag, launches Xiyou and registers Lua function 5. The tests then drive
 * init, login, logout, pay and player-data calls. They check both what Lua received through
 * LuaCalls and what the channel logged under SFOnlineHelper.TAG.
 */
package com.valrivo.xywd.cyqq.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.valrivo.xywd.cyqq.LuaCalls;
import com.valrivo.xywd.cyqq.Xiyou;
import com.valrivo.xywd.cyqq.utils.LoginHelper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YJInterTest {
	/**
	 * Matches the login push exactly, with logintime fixed at '123'. Group 1 captures the guest
	 * user and group 2 the sign, which getAuthInfo must echo back.
	 */
	private static final Pattern LOGIN = Pattern.compile("return \\{type = 1 ,param = \\{user='(guest-\\w+)' , sign='([-\\w]+)', logintime='123'\\} \\}");
	private Xiyou activity;

	@Before
	public void launch() {
		// helper is static, so it is cleared to undo a test that set a debug helper.
		YJInter.helper = null;
		// The paid flag is static too, and it decides which answer startPay pushes.
		SFOnlineHelper.setPaid(false);
		activity = Robolectric.buildActivity(Xiyou.class).setup().get();
		YJInter.setMessageListener(5);
	}

	@Test
	public void initSdkAnswersReady() {
		assertEquals("1", YJInter.InitSDK("1001"));

		// type 0 is the ready answer.
		assertEquals(Collections.singletonList("return {type = 0}"), LuaCalls.received(5));
	}

	@Test
	public void loginPushesTheChannelUserAndAuthInfoFollows() {
		YJInter.InitSDK("1001");
		assertEquals("1", YJInter.Login());

		List<String> received = LuaCalls.received(5);
		// received.get(0) is the ready answer from InitSDK, so the login push is the second value.
		Matcher login = LOGIN.matcher(received.get(1));
		assertTrue(received.get(1), login.matches());
		// The token is the login's sign and userName is its user; the leading and doubled spaces
		// must match exactly.
		assertEquals(String.format(" return {token = '%s' , userType = 1 , userName = '%s'  }", login.group(2), login.group(1)),
				YJInter.getAuthInfo());
	}

	@Test
	public void failedOrUncheckedLoginsPushNoUser() {
		YJInter.getInstance().LoginCheck(new SFOnlineUser("u", "t"));
		// With no helper set, a login check only shows this toast and pushes nothing to Lua.
		assertEquals("Error, helper", ShadowToast.getTextOfLatestToast());

		YJInter.helper = new LoginHelper() {
			@Override
			public boolean isDebug() {
				return true;
			}
		};
		// With a debug helper the check also pushes nothing, as the single value below shows.
		YJInter.getInstance().LoginCheck(new SFOnlineUser("u", "t"));

		YJInter.getInstance().onLoginFailed("denied", null);
		// Of the three calls, only onLoginFailed answers Lua, with type 2.
		assertEquals(Collections.singletonList("return {type = 2 }"), LuaCalls.received(5));
	}

	@Test
	public void logoutLogsInAgain200msLater() {
		YJInter.InitSDK("1001");
		YJInter.Login();
		// Called to idle the looper, so the ready and login pushes are logged before logout.
		LuaCalls.received(5);

		YJInter.getInstance().onLogout(null);
		// Logout pushes nothing at once; the count is still the ready and login values.
		assertEquals(2, LuaCalls.received(5).size());

		// Advancing the clock 200 ms fires the posted re-login, which pushes a third value in the
		// login form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		List<String> received = LuaCalls.received(5);
		assertEquals(3, received.size());
		assertTrue(received.get(2), LOGIN.matcher(received.get(2)).matches());
	}

	@Test
	public void payHandsTheChannelFenAndOneLineGameInfo() throws Exception {
		// The embedded newline and the long role name check that the channel gets the info without
		// line breaks, both from the JSON and from Base64 wrapping.
		String gameInfo = "{\"server\": 3,\n \"role\": \"a role name long enough that Base64 breaks its lines\"}";

		YJInter.startPay("p1", "6", "Gems", "u1", "c1", gameInfo);
		SFOnlineHelper.setPaid(true);
		// The first call runs with paid false and the second with paid true. Their Lua answers
		// arrive in that order: 32, then 31.
		YJInter.startPay("p1", "6", "Gems", "u1", "c1", gameInfo);

		String base64 = Base64.getEncoder().encodeToString(gameInfo.replace("\n", "").getBytes(StandardCharsets.UTF_8));
		// "6" is passed on as 600, ending in a trailing space. get(3) relies on how many lines
		// launch and the first pay log before the second pay.
		assertEquals("pay 600 Gems x1 " + base64 + " ", ShadowLog.getLogsForTag(SFOnlineHelper.TAG).get(3).msg);
		assertEquals(Arrays.asList("return {type = 32 }", "return {type = 31 }"), LuaCalls.received(5));
	}

	@Test
	public void playerDataReachesTheChannel() throws Exception {
		assertEquals("1", YJInter.setData("enterServer", "r1", "Alice", "10", "3", "S3", "60", "2", "Guild"));
		assertEquals("1", YJInter.setRoleData("levelUp", "Alice", "11", "3", "S3"));

		List<ShadowLog.LogItem> channel = ShadowLog.getLogsForTag(SFOnlineHelper.TAG);
		// setData and setRoleData each log one line, so they are the channel log's last two
		// entries.
		String setData = channel.get(channel.size() - 2).msg;
		assertTrue(setData, setData.startsWith("setData enterServer {"));
		// The rest of the line is JSON whose fields carry the arguments as strings.
		JSONObject role = new JSONObject(setData.substring("setData enterServer ".length()));
		assertEquals("r1 Alice 10 3 S3 60 2 Guild", String.join(" ", role.getString("roleId"), role.getString("roleName"),
				role.getString("roleLevel"), role.getString("zoneId"), role.getString("zoneName"), role.getString("balance"),
				role.getString("vip"), role.getString("partyName")));
		// Two time fields appear that the call did not pass; only their presence is checked.
		assertTrue(role.has("roleCTime") && role.has("roleLevelMTime"));
		assertEquals("setRoleData levelUp Alice 11 3 S3", channel.get(channel.size() - 1).msg);
	}

	@Test
	public void callsThisChannelDoesNotOfferAnswerAsWritten() {
		assertEquals("1", YJInter.launchToTieba());
		assertEquals("1", YJInter.showPersonalCenter());
		assertEquals("1", YJInter.getFriendList(1));
		assertEquals("1", YJInter.shareToUser("t", "x", YJInter.TYPE_SHARE_FRIEND));
		// Unlike the others, getLocation answers 0; none of these calls pushes anything to Lua.
		assertEquals("0", YJInter.getLocation());
		assertEquals(Collections.emptyList(), LuaCalls.received(5));
	}

	@Test
	public void logoutExitsThroughTheChannel() {
		assertEquals("1", YJInter.Logout());

		// Logout finishes the activity and answers 1.
		assertTrue(activity.isFinishing());
	}
}
