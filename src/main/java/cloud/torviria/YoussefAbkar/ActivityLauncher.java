package cloud.torviria.YoussefAbkar;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager.showInterstitial as its follow-up.
 */
public class ActivityLauncher implements Runnable {
	private final Activity activity;
	private final Intent intent;

	/**
	 * Nothing starts until run() is called, and the activity stays referenced until then.
	 */
	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
