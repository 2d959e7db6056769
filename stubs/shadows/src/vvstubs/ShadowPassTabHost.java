// Stand-in for a device's TabHost: a pass-through shadow, so the framework's tab switching runs.
package vvstubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowPassTabHost extends ShadowViewGroup {
}
