package lip6.ls3.kernel.test;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.KernelConfiguration;
import lip6.ls3.kernel.Scheduler;
import lip6.util.Endable;
import lip6.util.Epilog;

/**
 * a program that executes a series of tests on an engine.
 * 
 */
public final class RegressionTests implements Scheduler, Endable {

	// arguments
	static final int ENTITIES = 0;

	static final int EVENTS = 1;

	/**
	 * This is the number of positional arguments.
	 */
	static final int ARGS = 2;

	private static final String HELP = "usage: <program>"
			+ " #entities #events";

	/**
	 * the simulation engine.
	 */
	private Engine engine;

	/**
	 * the history.
	 */
	private History history;

	/**
	 * command arguments on the command line.
	 */
	private String[] args;

	/**
	 * the entities to be tested.
	 */
	private Entity[] entities;

	/**
	 * the maximum lookahead for the test.
	 */
	long lookahead;

	/**
	 * creates a new regression test.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	RegressionTests(String[] args) {
		KernelConfiguration configuration = KernelConfiguration.getInstance();
		args = configuration.parseArgs(args, 1);
		// A help request or any other argument count prints the usage text through printHelpExit.
		if (configuration.helpRequested() || args.length != ARGS)
			configuration.printHelpExit(HELP);
		this.args = args;
		// The array is sized from the first argument and filled in start().
		entities = new Entity[Integer.parseInt(args[ENTITIES])];
	}

	/**
	 * runs this test.
	 */
	private void start() {
		engine = Engine.getInstance();
		history = History.getInstance();
		history.information("starting regression tests");
		System.out.print("\rstarting entities...\r");
		for (int i = 0; i < entities.length; i++) {
			System.out.print("\rcreating entity #" + i + "\r");
			entities[i] = new RegressionEntity(i, args, entities);
			// Every entity gets the shared array, which is only filled as this loop goes, and an
			// InitEvent at time 0.
			engine.schedule(new InitEvent(entities[i], 0));
		}
		System.out.print("\r                                      \r");
		// The end hook and the scheduler are installed before execute() starts processing the
		// InitEvents.
		Epilog.addEnd(this);
		engine.setScheduler(this);
		engine.execute();
	}

	/**
	 * ends this distributed simulation.
	 */
	public void end() {
		System.out.print("\r                                             ");
		System.out.print("\rending entities...\r");
		for (int i = 0; i < entities.length; i++)
			entities[i].end(null);
		System.out.print("\r                  \r");
	}

	/**
	 * asks whether two events are independent.
	 * 
	 * @param currentEvent
	 *            the current event
	 * @param otherEvent
	 *            an event still to be processed
	 * @return true if the two events are independent, false if the two events
	 *         cannot be proved to be independent
	 */
	public boolean areIndependent(Event currentEvent, Event otherEvent) {
		// Every pair is reported independent, whatever their receivers or times.
		return true;
	}

	/**
	 * returns the maximum amount of time such that if all pending events are
	 * spaced from one another by this amount, all are independent.
	 * 
	 * @return the maximum lookahead of events
	 */
	public long getMaximumLookAhead() {
		// The lookahead is unbounded, matching the independence of every event pair.
		return Long.MAX_VALUE;
	}

	/**
	 * runs a series of tests on the simulation engine. See usage above for a
	 * list of options.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		new RegressionTests(args).start();
	}

}
