// Stand-in for a device's ActivityGroup: a pass-through shadow, so the framework's own code runs.
package vvstubs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowPassActivityGroup extends ShadowActivity {
}
