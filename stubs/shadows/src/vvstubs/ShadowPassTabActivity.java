// Stand-in for a device's TabActivity: a pass-through shadow, so the framework creates the tabs' child activities.
package vvstubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class ShadowPassTabActivity extends ShadowPassActivityGroup {
}
