// Stand-in for a device's ContextImpl: apps targeting below SDK 21 may start and bind services with implicit intents, and every screen of the app (tab children too) shares the app's one Resources.
package vvstubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.app.LoadedApk;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowOldTargetContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			// For a target below SDK 21, Android only logs a warning on an implicit service
			// intent; this returns with no warning.
			return;
		}
		super.validateServiceIntent(service);
	}

	@Implementation
	protected static Context createActivityContext(ActivityThread thread, LoadedApk apk, ActivityInfo info, IBinder token,
			int displayId, Configuration override) {
		Context c = reflector(ContextImplDirect.class).createActivityContext(thread, apk, info, token, displayId, override);
		// Android gives each activity context its own Resources; here every activity shares the
		// application's.
		reflector(ContextImplDirect.class, c).setResources(RuntimeEnvironment.getApplication().getResources());
		return c;
	}

	@ForType(className = ShadowContextImpl.CLASS_NAME)
	interface ContextImplDirect {
		@Static
		@Direct
		Context createActivityContext(ActivityThread thread, LoadedApk apk, ActivityInfo info, IBinder token, int displayId,
				Configuration override);

		void setResources(Resources resources);
	}
}
