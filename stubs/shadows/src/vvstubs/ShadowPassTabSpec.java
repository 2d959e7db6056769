// Stand-in for a device's TabHost.TabSpec: a pass-through shadow, so the framework's indicators and contents run.
package vvstubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowPassTabSpec {
}
