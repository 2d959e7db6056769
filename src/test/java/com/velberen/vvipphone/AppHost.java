/*
 * Drives the app under Robolectric as a device would: activities and services the app starts are
 * drained from the ShadowApplication queues, built with controllers and kept in a stack and a
 * name-keyed map, while the main looper advances by the wall-clock time between steps. Building a
 * host starts the shared VVServer once, points the HTTP proxy and socket-port statics at it and
 * resets per-process statics. Tests then call login, start, until and await, all of which drive
 * step. shutdown must run after each test: it tears down services before screens and clears the
 * statics the next test would inherit.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.velberen.vvipphone.service.PhoneService;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;
import com.vv.util.contact.ContactList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import vvserver.VVServer;
import vvstubs.MediaInfo;
import vvstubs.PhoneBook;

/**
 * The host's part for tests and the launcher: builds the activities and services the app starts, idles the main
 * looper in real time, closes finished activities. Tests get the in-process back end (one per JVM, free ports).
 */
public class AppHost {
	/** One back end per Robolectric sandbox (its classes are loaded per sandbox): in practice one per JVM. */
	private static VVServer shared;
	/**
	 * Counter behind number(); it only grows, so each generated number differs within the JVM.
	 */
	private static int numbers;
	/** The in-process back end (null for the launcher) and its ports: message, live, VoIP, web. */
	public final VVServer server;
	public final int[] ports;
	public final Application app = RuntimeEnvironment.getApplication();
	public final SharedPreferences sp = app.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE);
	/** Where the host tells what it could not build; the launcher prints it. */
	public Consumer<String> log = System.out::println;
	/**
	 * Holds the queues of started and stopped activities and services that step drains.
	 */
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Activity controllers in start order; the last is the top screen, and startActivity and step
	 * keep their lifecycle states in that order.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Keyed by service class name; LinkedHashMap keeps creation order, which is the order shutdown
	 * destroys them in.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<Peer> peers = new ArrayList<>();
	/**
	 * Wall-clock time of the previous step, set at construction, so the first step idles the
	 * looper for the time since the host was built.
	 */
	private long last = System.currentTimeMillis();
	/**
	 * Start id for onStartCommand, one more per start across all services.
	 */
	private int startId;

	/** For tests: the in-process back end, started once per JVM. */
	public AppHost() throws Exception {
		this(true);
	}

	/** inProcess false: the back end started by README's command on its default ports, web through -Dhttp.proxyPort. */
	public AppHost(boolean inProcess) throws Exception {
		if (inProcess) {
			// Locking on the class lets only one of two hosts built at once start the server;
			// ports of 0 let it pick free ports, read back through ports().
			synchronized (AppHost.class) {
				if (shared == null) {
					shared = new VVServer();
					shared.start(0, 0, 0, 0);
				}
			}
			server = shared;
			ports = server.ports();
			// The standard Java proxy properties send the app's HTTP requests to the server's web
			// port, ports[3], whatever host the URL names.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(ports[3]));
			// These are statics the app reads, so they are set before any activity or service is
			// built.
			Constants.SOCKET_MSG_PORT = ports[0];
			Constants.SOCKET_HEARTBEAT_PORT = ports[1];
		} else {
			server = null;
			ports = null;
		}
		freshProcess();
		sp.edit().putString("QUERY_IP", "127.0.0.1").commit();
		PhoneBook.install();
		MediaInfo.install();
		shadowOf(Looper.getMainLooper()).idle(); // PhoneService's binding sets Constants.phoneService
	}

	/** The app's process starts afresh: no database handle or contact lists of an earlier test's application. */
	public static void freshProcess() throws Exception {
		// INSTANCE is cleared through reflection; if the field is renamed, getDeclaredField throws
		// NoSuchFieldException and no host can be built.
		java.lang.reflect.Field db = DatabaseHelper.class.getDeclaredField("INSTANCE");
		db.setAccessible(true);
		db.set(null, null);
		ContactList.setContactListNull();
	}

	/** A number of the form the app takes, new in this JVM (the back end's accounts outlive each test). */
	public static synchronized String number() {
		// 147 then the counter padded to eight digits: the first call gives 14700000001, the
		// second 14700000002.
		return String.format("147%08d", ++numbers);
	}

	/** A user of the back end playing the protocol, neither registered nor logged in; closed by shutdown. */
	public Peer peer(String number, String password) throws Exception {
		Peer p = new Peer(number, password, ports);
		// Tracked so shutdown closes every peer, including ones a test never closed.
		peers.add(p);
		return p;
	}

	/** An account registered through the protocol (SMS code, Register), returned logged in. */
	public Peer register(String number, String password) throws Exception {
		Peer p = account(number, password);
		// login(false) must return 1; any other code fails the test naming the number.
		assertEquals("Login of " + number, 1, p.login(false));
		return p;
	}

	/** Registers number unless it is registered, then logs the app in through StartActivity and LoginActivity's screen. */
	public MainActivity login(String number, String password) throws Exception {
		// Only the account matters here, so this peer is closed at once and the app logs in over
		// its own connection.
		account(number, password).close();
		start(StartActivity.class, null);
		// StartActivity must lead to LoginActivity on its own; after 20 s await fails naming the
		// screen, toast and dialog it saw.
		LoginActivity login = await(LoginActivity.class, 20000);
		((EditText) login.findViewById(R.id.txtPhoneNbr)).setText(number);
		((EditText) login.findViewById(R.id.txtPasswd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return await(MainActivity.class, 20000);
	}

	private Peer account(String number, String password) throws Exception {
		Peer p = peer(number, password);
		JSONObject r = p.request("SendAuthCodeOrResetPasswd", Peer.obj("Target", number, "UseType", "AUTH", "SendType", "SMS"));
		// A result of -7 is taken as already registered and skips registration; otherwise the code
		// must be 1, and Register gets the returned AuthId, the SMS code read from server.lastSms
		// and the password's MD5, so this path needs the in-process back end.
		if (Peer.result(r) != -7) {
			assertEquals("SendAuthCodeOrResetPasswd for " + number, 1, Peer.result(r));
			assertEquals("Register of " + number, 1, Peer.result(p.request("Register", Peer.obj("RegMobileNbr", number, "AuthId",
					r.getJSONObject("Detail").getInt("AuthId"), "AuthCode", server.lastSms(number), "Password", Peer.md5(password)))));
		}
		return p;
	}

	/** Builds cls with intent (or an empty one) and puts it on top. */
	public <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		// A null intent becomes an empty one; setClass replaces any component the caller named,
		// and the new top is returned.
		return cls.cast(startActivity((intent == null ? new Intent() : intent).setClass(app, cls)));
	}

	/** Idles the main looper for the real time elapsed, builds what the app started, stops services, closes finished screens. */
	public void step() throws Exception {
		long now = System.currentTimeMillis();
		// The looper moves by exactly the real time since the last step, about 20 ms plus the
		// step's work inside until, so delayed messages fire close to when they would on a device.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
		last = now;
		Intent intent;
		// Each queue is drained fully; an activity started from a newly built screen's onCreate is
		// queued again and picked up by this same loop.
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			startActivity(intent);
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			// A stop for a service never built, such as PhoneService, finds no controller and is
			// ignored.
			ServiceController<? extends Service> c = services.remove(serviceName(intent));
			if (c != null) {
				c.destroy();
			}
		}
		// Walking from the top down keeps the lower indices valid after stack.remove(i).
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				// Only the top was resumed, so only it is paused; the screen beneath then becomes
				// top and is restarted and resumed, as after a finish on a device.
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				(wasTop ? c.pause() : c).stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
	}

	/** Steps for ms milliseconds. */
	public void run(long ms) throws Exception {
		// The condition never holds and fail is false, so this steps until ms pass and returns
		// without error.
		until("nothing", () -> false, ms, false);
	}

	/** Steps until the top activity is a cls, and returns it. */
	public <T extends Activity> T await(Class<T> cls, long ms) throws Exception {
		// A screen that has called finish does not count, so await waits past a screen about to
		// close.
		until(cls.getSimpleName(), () -> cls.isInstance(top()) && !top().isFinishing(), ms, true);
		return cls.cast(top());
	}

	/** Steps until c holds; AssertionError naming what, the screen, the last toast and dialog after ms. */
	public void until(String what, BooleanSupplier c, long ms) throws Exception {
		until(what, c, ms, true);
	}

	private void until(String what, BooleanSupplier c, long ms, boolean fail) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The first step comes before the first check; each 20 ms sleep between checks becomes
		// looper time in the next step's idleFor.
		for (step(); !c.getAsBoolean(); step()) {
			// The deadline is checked only after the condition fails, so a condition that holds at
			// the last step still passes.
			if (System.currentTimeMillis() > end) {
				if (fail) {
					AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					throw new AssertionError("waited " + ms + " ms for " + what + "; screen " + (top() == null ? "none" : top().getClass().getSimpleName())
							+ ", last toast " + ShadowToast.getTextOfLatestToast() + ", last dialog " + (d == null ? null : shadowOf(d).getMessage() + (d.isShowing() ? " (showing)" : " (closed)")));
				}
				return;
			}
			Thread.sleep(20);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The started service of class cls, or null. */
	public <T extends Service> T service(Class<T> cls) {
		// Same key as startService uses; PhoneService is never stored, so it always yields null
		// for that class.
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : cls.cast(c.get());
	}

	/**
	 * For @After: the app logged out, its screens and services destroyed, its worker threads woken to end, the phone
	 * and link destroyed, the peers closed and the session statics cleared. The shared back end keeps running.
	 */
	public void shutdown() throws Exception {
		// Written first so the app's threads see the logout before endAppThreads interrupts them.
		sp.edit().putInt("LOGINSTATUS", 0).commit();
		MainActivity.queueStateQueryFlag = false;
		Constants.JsonQueue.clear();
		// Only the first RuntimeException is kept and rethrown at the end, so one failing teardown
		// still lets the rest run.
		RuntimeException failed = null;
		// Services first and their threads ended, before the screens' onDestroy drops the phone and link under them.
		for (ServiceController<? extends Service> c : services.values()) {
			try {
				c.destroy();
			} catch (RuntimeException e) {
				failed = failed == null ? e : failed;
			}
		}
		endAppThreads();
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				(i == stack.size() - 1 ? stack.get(i).pause() : stack.get(i)).stop().destroy();
			} catch (RuntimeException e) {
				failed = failed == null ? e : failed;
			}
		}
		stack.clear();
		services.clear();
		// Both objects are destroyed whether or not the test used them, so nothing carries into
		// the next test's application.
		if (Constants.phoneService != null) {
			Constants.phoneService.destroyPhoneObject();
			Constants.phoneService.destroyItfObject();
		}
		for (Peer p : peers) {
			p.close();
		}
		if (server != null) {
			// Puts the server's minimum version back to 1.0 for the next test; the launcher has no
			// server here.
			server.setMinVersion("1.0");
		}
		// Cleared only after destroyPhoneObject and destroyItfObject above have used it.
		Constants.phoneService = null;
		Constants.msgHandler = null;
		Constants.connectStr = null;
		Constants.serviceId = 0;
		Constants.serialList.clear();
		Constants.numberStatus.clear();
		if (failed != null) {
			throw failed;
		}
	}

	/** Interrupts the sleeps of the app's own threads (they see the app logged out and end), waiting at most 5 s in all. */
	private void endAppThreads() throws InterruptedException {
		// One deadline for all threads: 5 s overall, not per thread.
		long end = System.currentTimeMillis() + 5000;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] st = e.getValue();
			Thread t = e.getKey();
			// The body is the bottom frame's class, or the frame above when the bottom is
			// java.lang.Thread itself; a thread with fewer than two frames gets an empty body and
			// is skipped.
			String body = st.length < 2 ? "" : st[st.length - (st[st.length - 1].getClassName().equals("java.lang.Thread") ? 2 : 1)].getClassName();
			// The body's top-level class, the text before the first $, is looked up as a .class
			// resource; one found under test-classes is test code and is left running.
			String where = String.valueOf(getClass().getClassLoader().getResource(body.split("\\$")[0].replace('.', '/') + ".class"));
			if (t == Thread.currentThread() || !body.startsWith("com.v") || where.contains("test-classes")) {
				continue;
			}
			// Interrupts again every 100 ms, so a thread that wakes and goes back to sleep is
			// interrupted again until it ends or time runs out.
			while (t.isAlive() && System.currentTimeMillis() < end) {
				t.interrupt();
				t.join(100);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Activity startActivity(Intent intent) throws Exception {
		// An explicit component is taken as is; an implicit intent is resolved through the package
		// manager, and one no activity of the app handles is logged and dropped.
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (name == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null) {
				log.accept("(outside the app: " + intent + ")");
				return null;
			}
			name = ri.activityInfo.name;
		}
		Activity top = top();
		// The old top is paused before the new screen is built and stopped after it, in Android's
		// order; a finishing top is left for step to tear down.
		if (top != null && !top.isFinishing()) {
			stack.get(stack.size() - 1).pause();
		}
		stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
		if (top != null && !top.isFinishing()) {
			stack.get(stack.size() - 2).stop();
		}
		return top();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		String name = serviceName(intent);
		if (PhoneService.class.getName().equals(name)) {
			return; // MyApplication's bindService, recorded as a start: the bound one is Constants.phoneService
		}
		if (name == null) {
			log.accept("(no service for " + intent + ")");
			return;
		}
		// A repeat start reuses the controller and only calls onStartCommand again, as Android
		// delivers repeat starts to one instance.
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, c);
		}
		c.get().onStartCommand(intent, 0, ++startId);
	}

	private String serviceName(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		// Implicit intents resolve through the package manager; null when no service matches.
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		return ri == null ? null : ri.serviceInfo.name;
	}
}
