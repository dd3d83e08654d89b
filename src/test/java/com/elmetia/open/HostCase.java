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

	/**
	 * Receives everything printed to System.err while a test runs.
	 */
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

	/** What the host got, each line the test has read blanked out. */
	private String unread = "";

	private PrintStream err;

	@Before
	public void listen() {
		err = System.err;
		// Autoflush makes each printed line visible to heard at once.
		System.setErr(new PrintStream(heard, true));
	}

	/** Stops listening once the game has stopped, and leaves the host the C++ side again. */
	@After
	@Override
	public void stopGame() throws Exception {
		super.stopGame();
		// The game is stopped before System.err is restored, so lines printed while stopping are
		// still captured.
		System.setErr(err);
		KryptaniumAdapter.setOwnerActivity(null);
	}

	/** Waits for a line the host got that starts so and was not read yet, and returns it. */
	protected String heard(final String start) throws Exception {
		final String[] line = new String[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The read part with its lines blanked, followed by whatever was printed since.
				String text = unread + heard.toString().substring(unread.length());
				// The leading newline lets the first line match. at is then also the index in text
				// where the line starts.
				int at = ("\n" + text).indexOf("\n" + start);
				int end = at < 0 ? -1 : text.indexOf('\n', at);
				if (end >= 0) {
					line[0] = text.substring(at, end);
					// Spaces of the same length keep unread as long as the matching part of heard,
					// and a blanked line cannot match again.
					unread = text.substring(0, at) + " ".repeat(end - at) + text.substring(end);
				}
				return end >= 0;
			}
		});
		return line[0];
	}
}
