package com.velberen.vvipphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vvstubs.MediaInfo;
import vvstubs.PhoneBook;

/**
 * Runs the app under Robolectric from StartActivity for -Dvv.seconds (default 20) seconds: builds the
 * activities and services it starts, idles the main looper in real time and prints each screen reached.
 */
public class AppLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		private final long start = System.currentTimeMillis();
		private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		private Application app;
		private ShadowApplication shadowApp;
		private String lastScreen = "";
		private int toasts;
		private int startId;

		@Test
		public void run() throws Exception {
			app = RuntimeEnvironment.getApplication();
			shadowApp = shadowOf(app);
			app.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE).edit()
					.putString("QUERY_IP", "127.0.0.1").commit();
			PhoneBook.install();
			MediaInfo.install();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app, StartActivity.class);
			stack.add(Robolectric.buildActivity(StartActivity.class, launch).setup());
			long end = start + 1000L * Long.getLong("vv.seconds", 20);
			long last = System.currentTimeMillis();
			while (System.currentTimeMillis() < end && !stack.isEmpty()) {
				long now = System.currentTimeMillis();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
				last = now;
				Intent intent;
				while ((intent = shadowApp.getNextStartedActivity()) != null) {
					startActivity(intent);
				}
				while ((intent = shadowApp.getNextStartedService()) != null) {
					startService(intent);
				}
				while ((intent = shadowApp.getNextStoppedService()) != null) {
					stopService(intent);
				}
				closeFinished();
				print();
				Thread.sleep(50);
			}
			print();
			say(stack.isEmpty() ? "(the app closed)" : "(time is up)");
		}

		@SuppressWarnings("unchecked")
		private void startActivity(Intent intent) throws Exception {
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (name == null) {
				ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
				if (ri == null) {
					say("(outside the app: " + intent + ")");
					return;
				}
				name = ri.activityInfo.name;
			}
			ActivityController<? extends Activity> top = top();
			if (top != null && !top.get().isFinishing()) {
				top.pause();
			}
			stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
			if (top != null && !top.get().isFinishing()) {
				top.stop();
			}
		}

		private void closeFinished() {
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (!c.get().isFinishing()) {
					continue;
				}
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop) {
					c.pause();
				}
				c.stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					top().restart().resume();
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void startService(Intent intent) throws Exception {
			String name = serviceName(intent);
			if (name == null) {
				say("(no service for " + intent + ")");
				return;
			}
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.get().onStartCommand(intent, 0, ++startId);
		}

		private void stopService(Intent intent) {
			ServiceController<? extends Service> c = services.remove(serviceName(intent));
			if (c != null) {
				c.destroy();
			}
		}

		private String serviceName(Intent intent) {
			if (intent.getComponent() != null) {
				return intent.getComponent().getClassName();
			}
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			return ri == null ? null : ri.serviceInfo.name;
		}

		private ActivityController<? extends Activity> top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1);
		}

		private void print() {
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				say("toast: " + ShadowToast.getTextOfLatestToast());
			}
			StringBuilder sb = new StringBuilder();
			if (top() != null) {
				Activity a = top().get();
				sb.append(a.getClass().getSimpleName()).append(": ");
				texts(a.getWindow().getDecorView(), sb);
			}
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					sb.append("\n         dialog: ");
					texts(d.getWindow().getDecorView(), sb);
				}
			}
			String screen = sb.toString();
			if (screen.length() > 0 && !screen.equals(lastScreen)) {
				lastScreen = screen;
				say(screen);
			}
		}

		private static void texts(View v, StringBuilder sb) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				if (tv.getText().length() > 0) {
					sb.append('[').append(tv.getText()).append("] ");
				} else if (tv.getHint() != null && tv.getHint().length() > 0) {
					sb.append("[(").append(tv.getHint()).append(")] ");
				}
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					texts(g.getChildAt(i), sb);
				}
			}
		}

		private void say(String s) {
			System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - start) / 1000.0, s);
		}
	}
}
