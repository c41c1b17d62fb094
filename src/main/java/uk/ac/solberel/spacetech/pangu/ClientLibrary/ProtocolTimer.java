/*
 * Measures time from construction to stop() with System.nanoTime and logs it in microseconds at
 * FINE level, so nothing shows unless that level is enabled.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolTimer {
	public ProtocolTimer(String name) {
		this.name = name;
		start = System.nanoTime();
	}

	public void stop() {
		LOG.log(Level.FINE, "{0} took {1} us",
				new Object[] { name, (System.nanoTime() - start) / 1000 });
	}

	private static final Logger LOG = Logger.getLogger(ProtocolTimer.class.getName());

	private final String name;

	private final long start;
}
