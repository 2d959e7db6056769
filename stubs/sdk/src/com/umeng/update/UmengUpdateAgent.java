// Stand-in for the Umeng update SDK: compares the installed versionCode with the latest one set by system property.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static boolean autoPopup = true;
	private static UmengUpdateListener listener;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** Checks only on wifi; otherwise reports 2. */
	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
			report(context, 2, null);
			return;
		}
		forceUpdate(context);
	}

	public static void forceUpdate(Context context) {
		int installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The latest versionCode comes from a system property, not Umeng's server; without it, no
		// update is ever reported.
		int latest = Integer.getInteger("vv.update.versionCode", installed);
		if (latest > installed) {
			report(context, 0, new UpdateResponse(latest, System.getProperty("vv.update.log", "")));
		} else {
			report(context, 1, null);
		}
	}

	private static void report(final Context context, final int status, final UpdateResponse response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(status, response);
				}
				if (status == 0 && autoPopup) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	/**
	 * Only an OK button here; Umeng's dialog offers to download the update.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(response.updateLog)
				.setPositiveButton(android.R.string.ok, null);
		int title = context.getResources().getIdentifier("UMUpdateTitle", "string", context.getPackageName());
		if (title != 0) {
			builder.setTitle(title);
		}
		builder.show();
	}
}
