/*
 * Opens every activity declared in the app's manifest under Robolectric, each with the extras its
 * EXTRAS row lists, and gathers all failures into one assertion message so one broken screen does
 * not hide the others. Before the loop it installs the PhoneBook and MediaInfo stubs and stores a
 * logged-in user and query address in the settings preferences. For CalledActivity, ring first
 * drives PhoneService into the incoming-call state through a local UDP socket. The @After hook
 * destroys the static phone object so it does not carry into later tests.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.vv.common.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vvstubs.MediaInfo;
import vvstubs.PhoneBook;

@RunWith(RobolectricTestRunner.class)
public class AllActivitiesTest {

	// Activities with the extras their callers pass: class name after the package, then key, value pairs.
	private static final Object[][] EXTRAS = {
		{"MainActivity", "checked", 0},
		{"CallDetailsActivity", "name", "张三", "number", "13800000001"},
		{"CalledActivity", "callid", 1},
		{"CallingActivity", "type", 0, "name", "张三", "phoneNumber", "13800000001"},
		{"ChatActivity", "number", "13800000001"},
		{"ChatTransparentMenuActivity", "text", "13800000001"},
		{"ContactDetailActivity", "id", "1", "name", "张三", "numbers", new ArrayList<>(Arrays.asList("13800000001"))},
		{"FindPasswordActivity", "phoneNum", "13800000001"},
		{"RegisterSuccessActivity", "phoneNum", "13800000001"},
		{"ShowImageActivity", "imgUrl", "http://127.0.0.1:8080/vv.png"},
		{"BaseWebActivity", "title", "title", "url", "http://127.0.0.1:8080/tariffDescription.action"},
		{"BaiduMapShowActivity", "locationStr", "address*39.9*116.4"},
		{"widget.ContractsAppWidgetConfigureActivity", "appWidgetId", 1},
		{"widget.WidgetToCallActivity", "type", 0, "name", "张三", "phoneNumber", "13800000001"},
	};

	@Test
	public void everyDeclaredActivityOpens() throws Exception {
		// Both stubs are installed once, before the loop, so every activity built below sees them.
		PhoneBook.install();
		MediaInfo.install();
		Application app = RuntimeEnvironment.getApplication();
		// Logged in: the screens behind the login screen read the user's number; StartActivity asks this machine.
		app.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE).edit()
				.putString("USER_USERNAME", "13900000000").putString("QUERY_IP", "127.0.0.1").commit();
		// GET_ACTIVITIES fills the array from the app's manifest, so a newly declared screen is
		// covered without editing this test; only screens listed in EXTRAS get extras.
		ActivityInfo[] declared = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		List<String> failures = new ArrayList<>();
		// Counts EXTRAS rows that matched a declared activity; a misspelled row or a screen
		// dropped from the manifest leaves rows below EXTRAS.length and fails the first assertion.
		int rows = 0;
		for (ActivityInfo info : declared) {
			// A new Bundle per activity keeps one screen's extras out of the next; an activity
			// without a row gets an empty bundle.
			Bundle extras = new Bundle();
			for (Object[] row : EXTRAS) {
				if (info.name.equals("com.velberen.vvipphone." + row[0])) {
					rows++;
					// Pairs start at index 1: for the MainActivity row, i=1 puts key "checked"
					// with value 0. Each value must be Serializable, since this cast runs outside
					// the try and a ClassCastException would end the whole test.
					for (int i = 1; i < row.length; i += 2) {
						extras.putSerializable((String) row[i], (Serializable) row[i + 1]);
					}
				}
			}
			try {
				if (info.name.endsWith(".CalledActivity")) {
					ring("+8613800000001");
				}
				Intent intent = new Intent().setClassName(app, info.name).putExtras(extras);
				// setup() runs create, start, postCreate, resume and visible; idling the main
				// looper then runs posted messages, so their errors are also charged to this
				// activity.
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (Throwable t) {
				failures.add(info.name + ": " + t + " at " + Arrays.stream(t.getStackTrace())
						.filter(e -> e.getClassName().startsWith("com.v")).findFirst().orElse(null));
			}
		}
		// Both checks come after the loop, so every activity is tried before either one reports.
		assertTrue("an activity of the table is not in the manifest", rows == EXTRAS.length);
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}

	@After
	public void hangUpRingingPhone() {
		// PhoneService's phone is static and outlives this test's application.
		if (Constants.phoneService != null) {
			// Runs whether or not the test passed, so a call left ringing by ring is always torn
			// down.
			Constants.phoneService.destroyPhoneObject();
		}
	}

	/** CalledActivity opens while a call rings: a VoIP port here registers the phone, then a call from the number rings. */
	private static void ring(String from) throws Exception {
		// Idling first lets the application's service binding finish, which sets
		// Constants.phoneService used below.
		shadowOf(Looper.getMainLooper()).idle();
		// The socket plays the VoIP server on an ephemeral port; try-with-resources closes it once
		// the phone rings or the wait runs out.
		try (DatagramSocket voip = new DatagramSocket()) {
			voip.setSoTimeout(5000);
			Constants.phoneService.open("13900000000", "13900000000", "pw", "127.0.0.1", voip.getLocalPort());
			DatagramPacket register = new DatagramPacket(new byte[1024], 1024);
			// The phone's first datagram is taken as its registration; its source address is where
			// the replies go, and a silent phone throws SocketTimeoutException after 5 s, recorded
			// as CalledActivity's failure.
			voip.receive(register);
			// REGISTERED goes before INCOMING so the phone is registered when the call arrives;
			// CallId 1 matches CalledActivity's callid extra.
			for (String op : new String[] {"{\"Op\":\"REGISTERED\"}", "{\"Op\":\"INCOMING\",\"CallId\":1,\"From\":\"" + from + "\"}"}) {
				byte[] b = op.getBytes();
				voip.send(new DatagramPacket(b, b.length, register.getSocketAddress()));
			}
			// Polls every 20 ms for at most 100 rounds, about 2 s; if the state never reaches
			// PS_INCOMING the activity is built anyway and whatever it throws is recorded.
			for (int i = 0; i < 100 && Constants.phoneService.getPhoneState() != Constants.PS_INCOMING; i++) {
				Thread.sleep(20);
			}
		}
	}
}
