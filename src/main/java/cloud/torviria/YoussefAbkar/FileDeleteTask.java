package cloud.torviria.YoussefAbkar;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files on a worker thread and tells its callback on the main thread whether every file is gone.
 */
public class FileDeleteTask {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/** A file that no longer exists counts as deleted. */
	public void execute(final String... paths) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean deleted = true;
				for (String path : paths) {
					// Null paths are skipped. With no paths at all the callback gets true.
					if (path != null) {
						final File file = new File(path);
						// A file that is already absent counts as deleted. One failure makes the
						// result false, but every other path is still tried.
						deleted &= file.delete() || !file.exists();
					}
				}
				final boolean success = deleted;
				// The callback always runs on the main thread, and only once all paths are done.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onDeleted(success);
						}
					}
				});
			}
		}, "FileDeleteTask").start();
	}
}
