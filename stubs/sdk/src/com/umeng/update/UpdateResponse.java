// Stand-in for the Umeng update SDK's update description.
package com.umeng.update;

public class UpdateResponse {
	public final int versionCode;
	public final String updateLog;

	UpdateResponse(int versionCode, String updateLog) {
		this.versionCode = versionCode;
		this.updateLog = updateLog;
	}
}
