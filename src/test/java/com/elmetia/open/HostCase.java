package com.elmetia.open;

import com.elmetia.SdkTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

/**
 * Listens as the game's host does: the C++ stand-in's native libraries and the Unity stand-in
 * print what they get through System.err, which this captures.
 */
public abstract class HostCase extends SdkTestCase {

	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

	private PrintStream err;

	/** How much of what was heard the test has read. */
	private int read;

	@Before
	public void listen() {
		err = System.err;
		System.setErr(new PrintStream(heard, true));
	}

	@After
	public void stopListening() {
		System.setErr(err);
	}

	/** Waits for the host's next line that starts so (after those read before) and returns it. */
	protected String heard(final String start) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String text = heard.toString();
				int at = text.startsWith(start, read) ? read : text.indexOf("\n" + start, read);
				if (at < 0) {
					return false;
				}
				read = text.indexOf('\n', at + 1) + 1;
				return true;
			}
		});
		String text = heard.toString();
		return text.substring(text.lastIndexOf('\n', read - 2) + 1, read - 1);
	}
}
