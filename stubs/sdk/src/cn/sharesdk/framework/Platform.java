// Stand-in for ShareSDK's platform: turns the share parameters into an Android intent.
package cn.sharesdk.framework;

import android.content.Intent;
import android.graphics.Bitmap;

public abstract class Platform {
	public static final int SHARE_WEBPAGE = 4;

	public abstract String getName();

	/** The text, with the link added when the text does not already hold it. */
	protected String message(ShareParams sp) {
		String link = sp.url != null ? sp.url : sp.titleUrl;
		String text = sp.text == null ? "" : sp.text;
		if (link == null || link.length() == 0 || text.contains(link)) {
			return text;
		}
		return text.length() == 0 ? link : text + " " + link;
	}

	/**
	 * This stub builds a plain-text ACTION_SEND intent and ignores image and site fields; ShareSDK
	 * platforms share through their own APIs.
	 */
	public Intent shareIntent(ShareParams sp) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (sp.title != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, sp.title);
		}
		intent.putExtra(Intent.EXTRA_TEXT, message(sp));
		return intent;
	}

	public static class ShareParams {
		private String title, text, imagePath, site, siteUrl, url, titleUrl;
		private Bitmap imageData;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
