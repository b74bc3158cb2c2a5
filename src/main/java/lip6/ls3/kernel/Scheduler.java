package lip6.ls3.kernel;

/**
 * Parallel simulation scheduler: provides information on the independence
 * of simulation events and on the lookahead of the simulation.
 * 
 */

public interface Scheduler {

/**
 * Returns whether the two specified events are independent.
 * 
 * @see #getMaximumLookAhead()
 */

	boolean areIndependent(Event e1, Event e2);

/**
 * Returns the maximum lookahead of this scheduler.
 * 
 * @see #areIndependent(Event, Event)
 */

	long getMaximumLookAhead();
}
