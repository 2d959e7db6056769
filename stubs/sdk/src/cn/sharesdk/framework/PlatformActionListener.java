// Stand-in for ShareSDK's share result listener.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform plat, int action, HashMap<String, Object> res);

	void onCancel(Platform plat, int action);

	void onError(Platform plat, int action, Throwable t);
}
