package cloud.torviria.YoussefAbkar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkUtil {
	/** True when a network interface other than loopback is up. */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// Any interface that is up and not loopback counts, whether or not it reaches the
				// internet.
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no network
		}
		return false;
	}
}
