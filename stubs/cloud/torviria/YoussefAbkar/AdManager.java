package cloud.torviria.YoussefAbkar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not rebuilt here. No ad is shown; an interstitial's follow-up runs at once.
 */
public class AdManager {
	/** Hides the banner's place. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void showInterstitial(Activity activity, Runnable then) {
		then.run();
	}

	public static void refresh() {
	}
}
