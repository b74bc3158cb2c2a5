/*
 * Reports kernel statistics on Time's shared java.util.Timer every reportPeriod milliseconds. Each
 * run samples the engine statistics, computes them against the previous sample and shows a summary
 * line on stderr or in a window. Every tenth report also goes to the history at performance level,
 * stamped with engine time.
 */
package lip6.ls3.kernel;

import java.util.TimerTask;

import lip6.util.Format;

/**
 * Performance monitor: periodically reports kernel statistics
 * 
 */

final class Monitor extends TimerTask implements Logger {

	private static final Engine engine = Engine.getInstance();

	private static final History history = History.getInstance("KernelMonitor");

	private static final KernelConfiguration configuration = KernelConfiguration.getInstance();

	private int times;

	private Window window;

	private Statistics previous;


	Monitor() {

		// A zero period leaves the monitor unscheduled, so run() never fires.
		if (configuration.reportPeriod == 0)
			return;

		if (configuration.graphicMonitor)
			window = new Window();

		long period = configuration.reportPeriod;
		Time.getTimer().schedule(this, 0, period);
	}

	public void run() {
	  Statistics current = engine.getStatistics();
		// On the first run previous is null, so the period starts from zero.
		report(current.compute(previous));
		previous = current;
	}

	void report(Statistics s) {
		if (configuration.graphicMonitor)
			window.report(s);
		else {
			String steady = s.toString(Statistics.SUMMARY);
			System.err.print(Format.pad(steady, 132) + "\r");
		}
		times++;

		if (times % 10 == 0)
			history.performance(this, s.toString(Statistics.FULL));
	}

	void stop() {
		cancel();
	}

/**
 * Returns the monitor's date
 * 
 * @return the monitor's date
 */

	public long getTime() {
		return engine.getTime();
	}

/**
 * Returns the monitor identification string
 * 
 */

	public String toString() {
		return "Kernel monitor";
	}
}
