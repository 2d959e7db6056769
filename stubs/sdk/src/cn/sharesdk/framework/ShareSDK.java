// Stand-in for ShareSDK's entry point: holds the platforms offered.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static Platform[] platforms;

	public static void initSDK(Context context) {
		if (platforms == null) {
			// Always these six here; ShareSDK offers the platforms its configuration enables.
			platforms = new Platform[] { new ShortMessage(), new SinaWeibo(), new QQ(), new QZone(), new Wechat(),
					new WechatMoments() };
		}
	}

	public static Platform[] getPlatformList() {
		return platforms;
	}
}
