/*
 * Swaps Robolectric's context shadow so that service starts, foreground starts and binds go
 * through Host, which posts onStartCommand or onServiceConnected to the main looper; tests see
 * their effect only after the looper idles.
 */
package cloud.torviria.YoussefAbkar;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Routes every context's service calls to {@link Host}, which plays the system's part. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		return Host.startService(intent);
	}

	@Implementation
	@Override
	protected ComponentName startForegroundService(Intent intent) {
		return Host.startService(intent);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		return Host.bindService(intent, connection);
	}

	/**
	 * Does nothing, so services and Host's cached binders stay until the next Host.start.
	 */
	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
	}
}
