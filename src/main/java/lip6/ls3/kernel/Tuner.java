package lip6.ls3.kernel;

import java.util.TimerTask;

/*
 * Periodic engine tuner. At each tuning period it measures the engine
 * statistics and launches engine threads until the configured maximum
 * number of threads is running. The react() method holds a tuning law
 * that increases or decreases the number of engine threads according to
 * performance variations; it is not invoked by the current tuner.
 */

final class Tuner extends TimerTask implements Logger {
	
	// threshold in speedup change (per engine-thread number) for acting
	private static final float THRESHOLD = 1.0f;
	
	// TRUE for actually performing thread number changes (tuning)
	private static final boolean TUNING_ENABLED = false;
	
	// link to engine and history
	private static final Engine engine =
		Engine.getInstance();
	private static final History history =
		History.getInstance("KernelTuner");
	
	// engine configuration
	private static final KernelConfiguration configuration =
		KernelConfiguration.getInstance();
	
	// set of performance indicators
	private Statistics previous, current;
	
	// tuning action: 
	// 0 = no action, 
	// positive = increase engine threads, 
	// negative = decrease engine threads
	private int action;
	
	// constructor
	public Tuner() {
		
		// zero tuning period or single thread => the tuner is not scheduled
		if (configuration.tuningPeriod==0 || 
			configuration.maxThreads<=1) return;

		// initial value for the tuning period
		long period = configuration.tuningPeriod;
		
		// scheduling the tuner with a fixed delay between runs
		Time.getTimer().schedule(this, period, period);
		
		// initialize statistics
		previous = engine.getStatistics();
		// The first snapshot has no earlier period to compare with, so it is computed against
		// null; run() then always has a previous set to compare against.
		previous.compute(null);
	}

	// cancel the tuner
	void stop() {
		// After cancel the timer schedules no further runs. A run already in progress still
		// finishes.
		this.cancel();
	}

	// called at each tuning period
	public void run() {

		// measuring what happened over the past period
		current = engine.getStatistics();
		current.compute(previous);
		
		// A report of zero running threads is counted as one, so at most maxThreads-1 threads are
		// launched. For example, with maxThreads 4 and 0 reported, 3 are launched.
		int running = Math.max(1,current.getThreads()[Statistics.LAUNCHED]);
		
		if (configuration.maxThreads - running > 0)
		history.trace(this, "launching "
			+(configuration.maxThreads - running)+" engine threads");

		// This only ever adds threads. When more than maxThreads are running, nothing is stopped.
		for (int i=running; i<configuration.maxThreads; i++)
		engine.startThread();
		
		// The current statistics become the baseline for the next period. They must be computed
		// before this swap.
		previous = current;
	}
	
	// reacting to performances variation
	private String react(int variation) {
		
		// With action at 0, neither doubling nor negating changes it, so the law acts only after
		// action is given a nonzero value. For example, 1 goes to 2 and then 4 while performance
		// improves, and flips to -4 when it drops.
		if (variation>0) {
			
			// performances have ameliorated
			// => combines with previous action
			action = action+action;
		}
		else if (variation<0) {
			
			// performances have decreased
			// => reverse the last action
			action = -action;
		}
		
		if (action>0) {
			
			// The thread count is kept between one and maxThreads.
			if (current.getThreads()[Statistics.LAUNCHED]<configuration.maxThreads) {
				
				// increasing the number of threads
				engine.startThread();
				return ", launching an engine thread";
			}
		}
		else if (action<0) {
			
			if (current.getThreads()[Statistics.LAUNCHED]>1) {
				
				// decreasing the desired number of engine threads	
				engine.stopThread();
				return ", stopping an engine thread";
			}
		}
		
		return ", no action performed";
	}
	
	/**
	 * Returning a reference time
	 * 
	 * @return reference time
	 */
	public long getTime() {
		
		return engine.getTime();
	}
	
	/**
	 * Returns the description of the tuner.
	 * 
	 * @return the description of the tuner
	 */
	public String toString() {
		
		return "Engine tuner";
	}
}
