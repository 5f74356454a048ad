package cloud.torviria.YoussefAbkar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not a test): opens the launcher screen Podcast26466 under Robolectric through the host helper,
 * with the sample feed of three episodes served from this machine, prints what the screen shows and writes a
 * screenshot of the window to target/podcast26466.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Runs the class as a plain command; the exit code is 0 only if open passed, and failure
	 * traces go to stderr.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void open() throws Exception {
		Host.start();
		Podcast26466 screen = Host.openList();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Settle first so the list has bound the feed's episodes before the rows are read.
		Host.settle();
		System.out.println(screen.getSupportActionBar().getTitle());
		// Only rows attached to the RecyclerView are printed, not rows scrolled off screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.episode_title)).getText()
					+ "  [" + ((TextView) row.findViewById(R.id.episode_status)).getText() + "]");
		}
		View window = screen.getWindow().getDecorView();
		// Real pixels come from the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		File png = new File("target/podcast26466.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getPath());
	}
}
