/*
 * Tells whether any non-loopback network interface is up, using only java.net rather than an
 * Android service.
 */
package com.lorsatra.violin.rohani;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	// Whether a network interface other than loopback is up.
	public static boolean isConnected() {
		try {
			for (final NetworkInterface network : Collections.list(
					NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		// Reached when no interface qualifies or listing them fails.
		return false;
	}
}
