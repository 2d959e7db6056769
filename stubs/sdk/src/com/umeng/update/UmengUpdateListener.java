// Stand-in for the Umeng update SDK's result listener.
package com.umeng.update;

public interface UmengUpdateListener {
	/** status: 0 has update, 1 no update, 2 not on wifi. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
