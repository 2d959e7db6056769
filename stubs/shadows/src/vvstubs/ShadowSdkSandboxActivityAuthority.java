// Stand-in for a device's SdkSandboxActivityAuthority: no intent is an SDK sandbox activity's, so LocalActivityManager starts tab children.
package vvstubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false whatever the arguments, whereas the platform method inspects the intent.
		return false;
	}
}
