/*
 * Runs the app's own launch from a plain main through JUnitCore, since Robolectric needs its test
 * runner; main exits 0 only if Run passed and prints each failure's trace. Run builds an AppHost
 * against the external back end, starts StartActivity with the launcher intent and steps every 50
 * ms until time is up or no screen is left. After each step it prints new toasts and, when it
 * changes, the screen as the texts of its visible views and of each showing dialog.
 */
package com.velberen.vvipphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric from StartActivity for -Dvv.seconds (default 20) seconds with AppHost (which
 * builds the activities and services it starts and idles the main looper in real time) and prints each screen reached.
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
		private AppHost host;
		private String lastScreen = "";
		private int toasts;

		@Test
		public void run() throws Exception {
			host = new AppHost(false);
			// Host messages, such as intents outside the app, go through say and carry the same
			// timestamp.
			host.log = this::say;
			host.start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			// Read as a long with default 20: -Dvv.seconds=5 ends the loop 5000 ms after this
			// line.
			long end = System.currentTimeMillis() + 1000L * Long.getLong("vv.seconds", 20);
			while (System.currentTimeMillis() < end && host.top() != null) {
				host.step();
				print();
				Thread.sleep(50);
			}
			print();
			say(host.top() == null ? "(the app closed)" : "(time is up)");
		}

		private void print() {
			// Only the latest toast is printed, so several toasts within one step show as one
			// line.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				say("toast: " + ShadowToast.getTextOfLatestToast());
			}
			StringBuilder sb = new StringBuilder();
			if (host.top() != null) {
				Activity a = host.top();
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
			// Printed only when the text changes, so a still screen prints once; an empty string,
			// with no screen and no dialog, never prints.
			if (screen.length() > 0 && !screen.equals(lastScreen)) {
				lastScreen = screen;
				say(screen);
			}
		}

		private static void texts(View v, StringBuilder sb) {
			// A view that is not visible hides its whole subtree, so its children are never
			// visited.
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				// Text wins over hint; an empty field with hint Password prints as [(Password)].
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
			// Seconds since Run was built, one decimal, width five: 12.3 s prints as [ 12.3s].
			System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - start) / 1000.0, s);
		}
	}
}
