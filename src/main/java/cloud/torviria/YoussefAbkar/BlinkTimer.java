package cloud.torviria.YoussefAbkar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop().
 */
public class BlinkTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;
	private boolean running;

	public BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// Posting itself again keeps the ticks coming until stop() removes the pending
				// run.
				handler.postDelayed(this, 500);
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			// The first tick comes 500 ms after start(), not at once; a second start() while
			// running adds no second loop.
			handler.postDelayed(loop, 500);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
