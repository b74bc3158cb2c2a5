package lip6.ls3.kernel;

import lip6.util.Format;

/**
 * Methods to manipulate time values
 * 
 */

public final class Time {

// If the following flag is true the kernel uses nanosecond timing whenever possible
	private static final boolean NANO_TIME_ENABLED = true;

	private static final long NANOS_IN_MILLIS = 1000000;

	public static final long INFINITY = Long.MAX_VALUE;

/**
 * Constant used to convert nanoseconds into nanoseconds
 */
	public static final long ONE_NANOS = 1L;

/**
 * Constant used to convert microseconds into nanoseconds
 */
	public static final long ONE_MICROS = 1000L;

/**
 * Constant used to convert milliseconds into nanoseconds
 */
	public static final long ONE_MILLIS = 1000L * 1000L;

/**
 * Constant used to convert seconds into nanoseconds
 */
	public static final long ONE_SECOND = 1000L * 1000L * 1000L;

/**
 * Constant used to convert minutes into nanoseconds
 */
	public static final long ONE_MINUTE = 60L * 1000L * 1000L * 1000L;

/**
 * Constant used to convert hours into nanoseconds
 */
	public static final long ONE_HOUR = 60L * 60L * 1000L * 1000L * 1000L;

/**
 * Constant used to convert days into nanoseconds
 */
	public static final long ONE_DAY = 24L * 60L * 60L * 1000L * 1000L * 1000L;

/**
 * Constant used to convert seconds into milliseconds
 */
	public static final long MILLIS_IN_SECOND = 1000L;


	private static long last;
	/**
	 * A daemon timer, so it does not keep the JVM alive.
	 */
	private static final java.util.Timer timer = new java.util.Timer(
			"LS3 kernel timer", true);

	private Time() {
	}

/**
 * Returns the value of this timer in nanoseconds
 */
	public static synchronized long timerTime() {
		long now = NANO_TIME_ENABLED ? System.nanoTime() :
				System.currentTimeMillis() * NANOS_IN_MILLIS;
		// "last" makes the returned value non-decreasing across calls.
		if (now > last)
			last = now;
		return last;
	}

/**
 * Timer sleep for the specified amount of time (in nanoseconds). Execution
 * continues after date.
 */
	public static long waitUntil(long date) {

		// "date" is on the same nanosecond scale as timerTime. The lateness is returned, negative
		// once the date has passed; for example, now 5,000 and date 3,000 give -2,000.
		long now = timerTime();
		if (now > date)
			return date - now;

		long delay = date - now;
		// Thread.sleep takes milliseconds plus extra nanoseconds. For example, 2,500,000 ns
		// becomes 2 ms and 500,000 ns.
		long millis = delay / NANOS_IN_MILLIS;
		int nanos = (int) (delay % NANOS_IN_MILLIS);
		try {
			Thread.sleep(millis, nanos);
		} catch (Exception e) {
			System.err.println("sleep() exception:" + e);
		}
		return date - timerTime();
	}

/**
 * Return a java.util.Timer for scheduling purposes
 */
	public static java.util.Timer getTimer() {
		return timer;
	}

/**
 * Time base: milliseconds and extra nanoseconds
 */
	public static class JavaTime {
		long millis;
		int nanos;
	}

/**
 * Returns a translation into {@link JavaTime} units of the specified timestamp
 */

	public static JavaTime toJavaTime(long timestamp) {
		JavaTime javaTime = new JavaTime();
		// For example, 1,234,567,890 ns gives 1,234 ms and 567,890 ns.
		javaTime.millis = timestamp / NANOS_IN_MILLIS;
		javaTime.nanos = (int) (timestamp % NANOS_IN_MILLIS);
		return javaTime;
	}

/**
 * Returns the string format of the specified timestamp
 */

	public static String toDate(long timestamp) {
		// The sub-millisecond part is dropped before formatting.
		long millis = timestamp / NANOS_IN_MILLIS;
		return Format.toDate(millis);
	}

/**
 * Returns the string format of the specified elapsed time
 */

	public static String toElapsed(long elapsed) {
		long millis = elapsed / NANOS_IN_MILLIS;
		return Format.toElapsed(millis);
	}
}
