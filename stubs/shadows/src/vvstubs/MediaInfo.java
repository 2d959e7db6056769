// Stand-in for a device's media decoder: every sound the app plays lasts one second.
package vvstubs;

import org.robolectric.shadows.ShadowMediaPlayer;

public class MediaInfo {

	/** Robolectric clears the provider after each test: call from the test or launcher. */
	public static void install() {
		// Every data source reports a 1000 ms duration and prepares at once, where a real player
		// reports each sound's own duration.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
}
