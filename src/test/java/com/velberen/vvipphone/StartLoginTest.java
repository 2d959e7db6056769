/*
 * Each test gets a fresh AppHost, drives StartActivity or LoginActivity on it, and checks
 * SharedPreferences and the Constants statics. Peers registered through the host show what the
 * back end sees. A raw UDP socket that never answers covers the give-up path. tearDown shuts the
 * host down.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.velberen.vvipphone.service.MsgStateService;
import com.velberen.vvipphone.service.PhoneStateService;
import com.vv.common.Common;
import com.vv.common.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Start (server list, give-up), login through LoginActivity's screen with each refusal, and the phone's registration. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	@Test
	public void startSavesTheServerListAndOpensLogin() throws Exception {
		host.start(StartActivity.class, null);
		host.await(LoginActivity.class, 20000);
		// Keys ending in 0 hold the first server entry, and every address is loopback on the
		// host's ports.
		assertEquals("127.0.0.1", host.sp.getString("ITFE0", null));
		assertEquals(host.ports[0], host.sp.getInt("SOCKET_MSG_PORT0", 0));
		assertEquals(host.ports[1], host.sp.getInt("SOCKET_HEARTBEAT_PORT0", 0));
		assertEquals("127.0.0.1", host.sp.getString("VOIP0", null));
		assertEquals(host.ports[2], host.sp.getInt("VOIP_PORT0", 0));
		assertEquals("127.0.0.1", host.sp.getString("WEB", null));
		assertEquals(host.ports[3], host.sp.getInt("WEB_PORT", 0));
	}

	@Test
	public void silentServerGivesUpAndStartToastsConnectTimeout() throws Exception {
		// Port 0 binds a free loopback port; the socket never answers, so the app's query gets no
		// reply.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Constants.SOCKET_MSG_PORT is static, so the app's query goes to the silent socket.
			Constants.SOCKET_MSG_PORT = silent.getLocalPort();
			StartActivity start = host.start(StartActivity.class, null);
			// The app must close itself; 40 s leaves time for its retries before it gives up.
			host.until("the app to close", () -> host.top() == null, 40000);
			assertEquals(start.getString(R.string.connect_timeout), ShadowToast.getTextOfLatestToast());
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			// The app's datagram waits in the socket's buffer, so receive reads the first one
			// sent.
			silent.setSoTimeout(5000);
			silent.receive(p);
			assertEquals("QueryServerInfo", new JSONObject(new String(p.getData(), 0, p.getLength(), "UTF-8"))
					.getJSONObject("Common").getString("MsgName"));
		}
	}

	@Test
	public void loginOpensMainStartsServicesAndRegistersThePhone() throws Exception {
		String number = AppHost.number();
		assertNotNull(host.login(number, "secret1"));
		assertNotNull(Constants.connectStr);
		assertTrue(Constants.serviceId > 0);
		assertNotNull(host.service(MsgStateService.class));
		assertNotNull(host.service(PhoneStateService.class));
		// Waits up to 30 s for getPhoneState to report 3.
		host.until("the phone registered", () -> Constants.phoneService.getPhoneState() == 3, 30000);
		// The back end sees the app's session: a peer finds the number online.
		Peer peer = host.register(AppHost.number(), "secret2");
		JSONObject r = peer.request("QueryNumberStatus", Peer.obj("MobileNumber", number));
		// Status 1 for the app's number, not the peer's own.
		assertEquals(1, r.getJSONObject("Detail").getInt("Status"));
	}

	@Test
	public void refusalsShowTheirMessagesAndForcedLoginWins() throws Exception {
		String other = AppHost.number();
		// Registered, then closed, so the number exists but has no session.
		host.register(other, "secret1").close();
		// Stays logged in, so the app's login meets an existing session.
		Peer elsewhere = host.register(AppHost.number(), "secret2");
		host.start(StartActivity.class, null);
		LoginActivity login = host.await(LoginActivity.class, 20000);

		// A fresh number that was never registered gives bad_number. Each box is confirmed before
		// the next attempt, which waits for its own message.
		attempt(login, AppHost.number(), "secret1", R.string.bad_number).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attempt(login, other, "wrong1", R.string.login_password_error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A minimum above the app's version gives the update warning; it is lowered again right
		// after.
		host.server.setMinVersion("2.0");
		attempt(login, other, "secret1", R.string.update_app_warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.server.setMinVersion("1.0");
		// None of the refusals left a session behind.
		assertNull(Constants.connectStr);

		// Confirming already_login makes the app log in by force, so MainActivity opens.
		attempt(login, elsewhere.number, "secret2", R.string.already_login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await(MainActivity.class, 20000);
		assertNotNull(Constants.connectStr);
	}

	@Test
	public void backgroundLoginRefusedWithNoScreenLeavesTheAppLoggedOut() throws Exception {
		// The system restarts the link's service with no screen; the stored password was changed elsewhere.
		String number = AppHost.number();
		host.register(number, "secret1").close();
		// Seeds the state of an earlier login: status 2 and the MD5 of a password other than the
		// registered one.
		host.sp.edit().putString("ITFE0", "127.0.0.1").putInt("SOCKET_MSG_PORT0", host.ports[0]).putInt("SOCKET_HEARTBEAT_PORT0", host.ports[1])
				.putString("USER_USERNAME", number).putString("USER_USERPASSWORD", Peer.md5("secret9")).putInt("LOGINSTATUS", 2).commit();
		host.app.startService(new Intent(host.app, MsgStateService.class));
		// Waits up to 30 s for the login status to return to 0.
		host.until("logged out", () -> Common.getLoginStatus(host.sp) == 0, 30000);
	}

	/** Types number and password on the login screen, clicks login and waits for the message box saying res. */
	private AlertDialog attempt(LoginActivity login, String number, String password, int res) throws Exception {
		((EditText) login.findViewById(R.id.txtPhoneNbr)).setText(number);
		((EditText) login.findViewById(R.id.txtPasswd)).setText(password);
		// The message box is expected to appear once the login reply arrives.
		login.findViewById(R.id.btnLogin).performClick();
		String want = login.getString(res);
		host.until(want, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", which never equals a real string.
			return d != null && d.isShowing() && want.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
