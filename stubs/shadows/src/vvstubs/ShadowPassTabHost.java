// Stand-in for a device's TabHost: a pass-through shadow, so the framework's tab switching runs, and a tab's activity knows its parent (getParent()).
package vvstubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TabHost.class)
public class ShadowPassTabHost extends ShadowViewGroup {
	@RealObject
	private TabHost tabHost;

	@Implementation
	protected void setCurrentTab(int index) {
		reflector(TabHostDirect.class, tabHost).setCurrentTab(index);
		LocalActivityManager group = reflector(TabHostDirect.class, tabHost).getLocalActivityManager();
		Activity child = group == null ? null : group.getCurrentActivity();
		if (child != null) {
			shadowOf(child).setParent(reflector(ActivityParent.class, child).getParent());
		}
	}

	@ForType(TabHost.class)
	interface TabHostDirect {
		@Direct
		void setCurrentTab(int index);

		@Accessor("mLocalActivityManager")
		LocalActivityManager getLocalActivityManager();
	}

	@ForType(Activity.class)
	interface ActivityParent {
		@Accessor("mParent")
		Activity getParent();
	}
}
