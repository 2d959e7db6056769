/*
 * Each test resets process state through AppHost, installs a PhoneService, clears the static
 * queues and builds a Probe. The Probe's handler becomes Constants.msgHandler. fromLink posts a
 * message to that handler and drains the main looper, so each effect can be checked right after
 * the call. The effects are the session statics, the login status, number states, database rows,
 * the JsonQueue and the probe's record.
 */
package com.vv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velberen.vvipphone.AppHost;
import com.velberen.vvipphone.service.PhoneService;
import com.velberen.voipphone.MsgProc;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MyActivity's dispatch of the link's messages by MsgName, and its two timeout paths. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	/** Records what reaches the hooks a screen overrides. */
	public static class Probe extends MyActivity {
		/**
		 * Keeps hook calls in the order they arrived.
		 */
		final List<String> seen = new ArrayList<String>();

		@Override
		protected void dealWithTimeOut(String result) {
			seen.add("timeout:" + result);
		}

		@Override
		protected void dealWithSendMessageResult(JSONObject jsonObj) {
			// Only the serial is kept, so asserting one string is enough.
			seen.add("sent:" + jsonObj.optJSONObject("Common").optInt("Serial"));
		}
	}

	private Probe probe;

	@Before
	public void setUp() throws Exception {
		AppHost.freshProcess();
		Constants.phoneService = Robolectric.setupService(PhoneService.class);
		Constants.JsonQueue.clear();
		Constants.numberStatus.clear();
		probe = Robolectric.buildActivity(Probe.class).setup().get();
	}

	/**
	 * json("LoginResult", 3, 1, "{}") gives
	 * {"Common":{"MsgName":"LoginResult","Serial":3,"Result":1},"Detail":{}}; detail goes in as
	 * raw text, so it must already be valid JSON.
	 */
	private static String json(String msgName, int serial, int result, String detail) {
		return "{\"Common\":{\"MsgName\":\"" + msgName + "\",\"Serial\":" + serial + ",\"Result\":"
				+ result + "},\"Detail\":" + detail + "}";
	}

	/** What the link hands the screen in front: what 2, arg1 the send id, arg2 the extra value. */
	private void fromLink(String text, int sendId, int ex) {
		// obtainMessage takes what, arg1, arg2 and obj in that order.
		Constants.msgHandler.obtainMessage(MsgProc.MSG_WHAT_ITF, sendId, ex, text).sendToTarget();
		// Drains the main looper so the handler has run before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void repliesAndPushesReachTheirHooks() throws Exception {
		// Building the Probe installed its handler as the link's target.
		assertSame(probe.handler, Constants.msgHandler);

		fromLink(json("LoginResult", 3, 1, "{\"ConnectStr\":\"cs-1\",\"ServiceId\":42}"), 0, 3);
		assertEquals("cs-1", Constants.connectStr);
		assertEquals(42, Constants.serviceId);
		assertEquals(2, Common.getLoginStatus(MyActivity.sp));
		// A failed login with Result -4 sets the status back to 0.
		fromLink(json("LoginResult", 4, -4, "{}"), 0, 4);
		assertEquals(0, Common.getLoginStatus(MyActivity.sp));

		fromLink(json("QueryNumberStatusResult", 5, 1, "{\"MobileNumber\":\"13800000001\",\"Status\":1}"), 0, 5);
		// With Result -2 the number is stored as -1, even though the Detail says Status 1.
		fromLink(json("QueryNumberStatusResult", 6, -2, "{\"MobileNumber\":\"13911112222\",\"Status\":1}"), 0, 6);
		assertEquals(1, Common.getNumberStatus("13800000001"));
		assertEquals(-1, Common.getNumberStatus("13911112222"));

		DatabaseHelper.getInstance().insertNumberList("5", "张三", "13800000001", "Z");
		// Numbers are "#"-separated with +86. A number already in the contacts keeps its id "5";
		// one not in them is still marked VV but gets id "-1".
		fromLink(json("IsVVNumberResult", 7, 1, "{\"VVNumbers\":\"+8613800000001#+8613911112222\"}"), 0, 7);
		assertEquals("5", DatabaseHelper.getInstance().getVVIdByNumber("13800000001"));
		assertEquals(1, DatabaseHelper.getInstance().isVVNumber("13911112222"));
		assertEquals("-1", DatabaseHelper.getInstance().getVVIdByNumber("13911112222"));

		String recv = json("RecvMessage", 8, 1, "{\"Content\":\"hi\"}");
		String missed = json("NotifMissedCall", 9, 1, "{\"MONbr\":\"13800000001\"}");
		// Pushes go onto JsonQueue in arrival order and reach no hook.
		fromLink(recv, 0, 0);
		fromLink(missed, 0, 0);
		assertEquals(2, Constants.JsonQueue.size());
		assertEquals(8, new JSONObject(Constants.JsonQueue.poll()).getJSONObject("Common").getInt("Serial"));
		assertEquals(9, new JSONObject(Constants.JsonQueue.poll()).getJSONObject("Common").getInt("Serial"));

		fromLink(json("SendMessageResult", 10, 1, "{}"), 0, 10);
		// Of all the messages above, only SendMessageResult reaches the probe's hook.
		assertEquals("[sent:10]", probe.seen.toString());
	}

	@Test
	public void giveUpAndLocalTimeoutReachDealWithTimeOut() {
		String sent = json("SendMessage", 11, 0, "{}");
		// arg1 11 with arg2 -1 hands the sent text to dealWithTimeOut, and nothing is queued.
		fromLink(sent, 11, -1);
		assertEquals("[timeout:" + sent + "]", probe.seen.toString());
		assertTrue(Constants.JsonQueue.isEmpty());

		probe.seen.clear();
		// With what 0, arg1 -1 gives a timeout with null text, while arg1 100 gives nothing.
		Constants.msgHandler.obtainMessage(0, -1, 0).sendToTarget();
		Constants.msgHandler.obtainMessage(0, 100, 0).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[timeout:null]", probe.seen.toString());

		// Text that is not JSON is dropped, not thrown.
		fromLink("not json", 0, 0);
		// Still only the entry from the line before.
		assertEquals(1, probe.seen.size());
		assertNull(Constants.JsonQueue.peek());
	}
}
