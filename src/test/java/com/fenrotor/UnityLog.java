/*
 * A JUnit rule that points System.out at an in-memory buffer for each test and restores it
 * afterwards. await and poll check a condition every 50 ms for about five seconds, so the test
 * thread can wait on the app's threads.
 */
package com.fenrotor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/** Collects what the Unity stand-in prints during a test, and waits with a bound for the apps' threads. */
public class UnityLog extends ExternalResource {

	private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
	private PrintStream mStdout;

	@Override
	protected void before() {
		mStdout = System.out;
		// Autoflush makes each println reach mOutput at once; the buffer is never cleared, so
		// await also matches lines printed earlier in the same test.
		System.setOut(new PrintStream(mOutput, true));
	}

	@Override
	protected void after() {
		System.setOut(mStdout);
	}

	/** Whether a line the game would receive matches regex within five seconds. */
	public boolean await(String regex) throws Exception {
		Pattern pattern = Pattern.compile("^" + regex + "$", Pattern.MULTILINE);
		return poll(() -> pattern.matcher(mOutput.toString()).find());
	}

	public static boolean poll(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked before the deadline, so one that already holds returns true at
		// once; the last check may fall up to 50 ms past five seconds.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}
}
