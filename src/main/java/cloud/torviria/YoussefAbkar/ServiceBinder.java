package cloud.torviria.YoussefAbkar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients read the service through {@link #reference}.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		// Held weakly so the binder does not keep the service alive; get() may return null once
		// the service is collected.
		reference = new WeakReference<>(service);
	}
}
