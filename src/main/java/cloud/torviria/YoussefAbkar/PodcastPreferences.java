package cloud.torviria.YoussefAbkar;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The preferences screen: the play mode (stream or download) that both screens read.
 */
public class PodcastPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	/** The chosen play mode; STREAM unless DOWNLOAD is chosen. */
	public static PlayerType getPlayerType(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("play_mode", "STREAM");
		// Any stored value other than exactly "DOWNLOAD", including a missing key or a different
		// case, falls back to STREAM.
		return "DOWNLOAD".equals(mode) ? PlayerType.DOWNLOAD : PlayerType.STREAM;
	}
}
