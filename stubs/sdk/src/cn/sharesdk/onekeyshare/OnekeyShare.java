// Stand-in for ShareSDK's one-key share: a platform list dialog that hands the share to Android.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;
import java.util.Locale;

public class OnekeyShare {
	private static final int ACTION_SHARE = 9;
	private int icon;
	private String notificationTitle, title, text, imagePath, site, siteUrl;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setNotification(int icon, String title) {
		this.icon = icon;
		this.notificationTitle = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void show(final Context context) {
		final Platform[] platforms = ShareSDK.getPlatformList();
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			int id = R.getStringRes(context, platforms[i].getName().toLowerCase(Locale.ROOT));
			names[i] = id != 0 ? context.getString(id) : platforms[i].getName();
		}
		// The notification icon and title serve as dialog icon and title here; ShareSDK shows them
		// in a notification.
		new AlertDialog.Builder(context).setIcon(icon).setTitle(notificationTitle)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(context, platforms[which]);
					}
				}).show();
	}

	private void share(Context context, Platform platform) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		sp.setImagePath(imagePath);
		sp.setSite(site);
		sp.setSiteUrl(siteUrl);
		if (customizeCallback != null) {
			customizeCallback.onShare(platform, sp);
		}
		try {
			context.startActivity(platform.shareIntent(sp));
		} catch (ActivityNotFoundException e) {
			if (callback != null) {
				callback.onError(platform, ACTION_SHARE, e);
			}
			return;
		}
		// Reported once the activity starts, with an empty map; ShareSDK reports completion when
		// the platform confirms the share.
		if (callback != null) {
			callback.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
		}
	}
}
