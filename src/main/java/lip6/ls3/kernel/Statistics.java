package lip6.ls3.kernel;

import lip6.util.Format;

/**
 * Provides kernel management information.
 * 
 */

final class Statistics {

	static final int FINAL = 0;
	static final int SUMMARY = 1;
	/**
	 * toString treats any format other than FINAL and SUMMARY as FULL.
	 */
	static final int FULL = 3;

	/**
	 * Bytes per MB (1,048,576). Memory figures are shown truncated to whole MB.
	 */
	static final long MEGA = 1024L * 1024L;

	/**
	 * In each group of index constants, the last one gives the number of entries in that group.
	 */
	static final int AVERAGE = 0;
	static final int INSTANTANEOUS = 1;
	static final int VIEWS = 2;

	static final int VIRTUAL = 0;
	static final int REAL = 1;
	static final int ELAPSED = 2;
	static final int TIME = 3;

	static final int SCHEDULED = 0;
	static final int DELIVERED = 1;
	static final int REMAINING = 2;
	static final int PHASED = 3;
	static final int EVENTS = 4;

	static final int LAUNCHED = 0;
	static final int RUNNING = 1;
	static final int SIMULTANEOUS = 2;
	static final int THREADS = 3;

	static final int LENGTH = 0;
	static final int COUNT = 1;
	static final int MAXIMUM = 2;
	static final int EXPECTED = 3;
	static final int PARALLELISM = 4;

	static final int USED = 0;
	static final int TOTAL = 1;
	static final int MAXMEM = 2;
	static final int MEMORY = 3;

	private static final Runtime runtime = Runtime.getRuntime();


/**
 * Kernel time:
 * - virtual time,
 * - real time.
 */
	private long[] time = new long[TIME];

/**
 * Events:
 * - scheduled,
 * - delivered,
 * - remaining in event queue,
 * - phased.
 */
	private long[] events = new long[EVENTS];

/**
 * Threads:
 * - launched,
 * - running,
 * - maximum simultaneously launched.
 */
	private int[] threads = new int[THREADS];

/**
 * Parallelism (average and instantaneous):
 * - length of all parallel executions,
 * - number of parallel executions
 * - maximum number of parallel threads,
 * - expected maximum number of parallel threads.
 */
	private int[][] parallelism = new int[VIEWS][];

/**
 * Memory statistics:
 * - memory used,
 * - total memory allocated to jvm,
 * - maximum memory allocated to jvm.
 */
	private long[] memory = new long[MEMORY];

/**
 * Percentage of delivered events.
 */
	private long percentDelivered;

/**
 * Event delivery speed per second:
 * - average over the run,
 * - instantaneous within the period.
 */
	private long[] deliverySpeed = new long[VIEWS];

/**
 * Kernel time strings:
 * - virtual time,
 * - real time,
 * - elapsed real time.
 */
	private String[] timeString = new String[TIME];

/**
 * Speedup for:
 * - the run,
 * - the period.
 */
	private String[] speedupString = new String[VIEWS];


/**
 * Kernel statistics: time, events, threads, parallelism, memory
 */
	Statistics(long[] time, long[] events, int[] threads, int[] parallelism) {

		// Both rows get four entries, but the caller supplies only the INSTANTANEOUS row. The
		// AVERAGE row is filled in by compute.
		for (int i=0; i< VIEWS; i++)
			this.parallelism[i] = new int[PARALLELISM];

		// The caller arrays are copied. They must not be longer than the destinations (3, 4, 3 and
		// 4 entries), or arraycopy throws.
		System.arraycopy(time, 0, this.time, 0, time.length);
		System.arraycopy(events, 0, this.events, 0, events.length);
		System.arraycopy(threads, 0, this.threads, 0, threads.length);
		System.arraycopy(parallelism, 0, this.parallelism[INSTANTANEOUS], 0, parallelism.length);

		memory[TOTAL] = runtime.totalMemory();
		memory[MAXMEM] = runtime.maxMemory();
		// Used memory is heap in use at sampling: total minus free.
		memory[USED] = memory[TOTAL] - runtime.freeMemory();
	}

/**
 * Returns the string representation of time
 */

	String[] getTimeString() {
		return timeString;
	}

/**
 * Returns the string representation of speedup
 */

	String[] getSpeedupString() {
		return speedupString;
	}

	long[] getEvents() {
		return events;
	}

	long[] getDeliverySpeed() {
		return deliverySpeed;
	}

	int[] getThreads() {
		return threads;
	}

	int[][] getParallelism() {
		return parallelism;
	}

	long[] getMemory() {
		return memory;
	}

/**
 * Computes kernel management information over a sampling period
 */

	Statistics compute(Statistics s1) {

		// Without a previous sample the baseline is zero, so the period values equal the whole-run
		// values.
		long virtualStart1 = 0, realStart1 = 0, delivered1 = 0;

		if (s1 != null) {
			virtualStart1 = s1.time[VIRTUAL];
			// The previous REAL time is the real-time start of this period.
			realStart1 = s1.time[REAL];
			delivered1 = s1.events[DELIVERED];
		}

		// Integer percentage, for example 250 delivered of 1,000 scheduled gives 25.
		if (events[DELIVERED] != 0)
			percentDelivered = events[DELIVERED] * 100 / events[SCHEDULED];

		// Times are in nanoseconds. For example, 5,000 events over 2,000,000,000 ns gives 2,500
		// per second.
		if (time[REAL] != 0)
			deliverySpeed[AVERAGE] = events[DELIVERED] *
															Time.ONE_SECOND / time[REAL];

		// Real time and deliveries within this period only.
		long elapsed = time[REAL] - realStart1;
		long delivered = events[DELIVERED] - delivered1;

		if (elapsed != 0)
			deliverySpeed[INSTANTANEOUS] = delivered *
																		Time.ONE_SECOND / elapsed;
		timeString[VIRTUAL] = Time.toDate(time[VIRTUAL]);
		timeString[REAL] = Time.toDate(time[REAL]);
		timeString[ELAPSED] = Time.toElapsed(time[REAL]);

		long virtual = time[VIRTUAL] - virtualStart1;

		// The first figure covers the whole run, the second only this period.
		speedupString[AVERAGE] = speedupString(time[VIRTUAL], time[REAL]);
		speedupString[INSTANTANEOUS] = speedupString(virtual, elapsed);

		if (s1 == null) {
			// Totals are carried over from the previous sample. EXPECTED is not carried, because
			// it is recomputed below.
			for (int i=0; i<EXPECTED; i++)
				parallelism[AVERAGE][i] = 0;
		}
		else {
			for (int i=0; i<EXPECTED; i++)
				parallelism[AVERAGE][i] = s1.parallelism[AVERAGE][i];
		}

		parallelism[AVERAGE][LENGTH] += parallelism[INSTANTANEOUS][LENGTH];
		parallelism[AVERAGE][COUNT] += parallelism[INSTANTANEOUS][COUNT];

		parallelism[AVERAGE][MAXIMUM] = Math.max(parallelism[AVERAGE][MAXIMUM],
																				parallelism[INSTANTANEOUS][MAXIMUM]);

		// Integer mean, for example a length of 30 over 4 executions gives 7.
		if (parallelism[AVERAGE][COUNT] > 0)
			parallelism[AVERAGE][EXPECTED] = parallelism[AVERAGE][LENGTH] /
																				parallelism[AVERAGE][COUNT];

		if (parallelism[INSTANTANEOUS][COUNT] > 0)
			parallelism[INSTANTANEOUS][EXPECTED] =
								parallelism[INSTANTANEOUS][LENGTH] / parallelism[INSTANTANEOUS][COUNT];

		return this;
	}

	/**
	 * The ratio of virtual to real time. Virtual 25 over real 2 gives "12x", and real 30 over
	 * virtual 1 gives "/30". Below 10, one decimal is kept. Both zero gives "-", and no virtual
	 * progress gives "0x".
	 */
	private String speedupString(long virtual, long real) {

		if (virtual >= real) {
			if (real <= 0)
				return "-";
			else {
				long factor = virtual / real;
				if (factor >= 10)
					return factor + "x";
				else
					return Format.trim((double)virtual / real, 1) + "x";
			}
		}

		else {
			if (virtual <= 0)
				return "0x";
			else {
				long factor = real / virtual;
				if (factor >= 10)
					return "/" + factor;
				else
					return "/" + Format.trim((double)real / virtual, 1);
			}
		}
	}

/**
 * Returns a string representation of this statistics
 */

	public String toString() {
		return toString(SUMMARY);
	}

/**
 * Returns a string representation of this statistics in the specified
 * format (FINAL, SUMMARY or FULL)
 */

	public String toString(int format) {
		String message;
		if (format == FINAL) {
			message = events[SCHEDULED] + " events scheduled (";
			message += percentDelivered + "% delivered), ";
			message += timeString[ELAPSED] + " elapsed (";
			message += speedupString[AVERAGE] + " speedup)";
		}
		else if (format == SUMMARY) {
			message = "Time: " + timeString[VIRTUAL];
			message += " - " + timeString[ELAPSED];
			message += " (" + speedupString[INSTANTANEOUS] + ")";
			message += ", events: " + events[DELIVERED];
			message += " - " + events[REMAINING];
			message += " (" + deliverySpeed[INSTANTANEOUS] + "/s)";
			message += ", threads: " + threads[RUNNING];
			message += " - " + threads[SIMULTANEOUS];
      message += " (" + parallelism[INSTANTANEOUS][EXPECTED];
      message += " - " + parallelism[INSTANTANEOUS][MAXIMUM] + ")";
      message += ", memory: " + memory[USED] / MEGA;
      message += " - " + memory[TOTAL] / MEGA;
      message += "/" + memory[MAXMEM] / MEGA + " MB";
		}
		else {
			message = "time: " + timeString[ELAPSED];
			message += " (" + speedupString[AVERAGE];
			message += " [" + speedupString[INSTANTANEOUS] + "])";
			message += ", events: " + events[DELIVERED];
			message += " - " + events[REMAINING];
			message += " (" + deliverySpeed[AVERAGE] + "/s";
			message += " [" + deliverySpeed[INSTANTANEOUS] + "/s])";
			message += ", threads: " + threads[RUNNING];
			message += " - " + threads[SIMULTANEOUS];
			message += " (" + parallelism[AVERAGE][EXPECTED];
			message += " - " + parallelism[AVERAGE][MAXIMUM];
			message += " [" + parallelism[INSTANTANEOUS][EXPECTED];
			message += " - " + parallelism[INSTANTANEOUS][MAXIMUM] + "])";
			message += ", memory: " + memory[USED] / MEGA;
			message += " - " + memory[TOTAL] / MEGA;
			message += "/" + memory[MAXMEM] / MEGA + " MB";
		}
		return message;
	}
}
