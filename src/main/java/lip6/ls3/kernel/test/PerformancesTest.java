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
 * a program that measures the maximum rate of execution for the engine.
 */
public final class PerformancesTest implements Scheduler, Endable {

	// arguments
	static final int ENTITIES = 0;

	static final int EVENTS = 1;

	static final int PROCESSING = 2;

	static final int SLEEPING = 3;

	static final int LOOKAHEAD = 4;

	static final int PRELOAD = 5;

	/**
	 * This is the number of positional arguments.
	 */
	static final int ARGS = 6;

	private static final String HELP = "usage: <program>"
			+ " #entities #events processing[min:max] sleeping[min:max]"
			+ " lookAhead preload [options]";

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
	 * the entities in this performances test.
	 */
	private Entity[] entities;

	/**
	 * the maximum lookahead for the test.
	 */
	long lookAhead;

	/**
	 * creates a new performances test.
	 *
	 * @param args the command line arguments
	 */
	PerformancesTest(String[] args) {
		KernelConfiguration configuration = KernelConfiguration.getInstance();
		args = configuration.parseArgs(args, 1);
		// A help request or any other argument count prints the usage text through printHelpExit.
		if (configuration.helpRequested() || args.length != ARGS)
			configuration.printHelpExit(HELP);
		this.args = args;
		entities = new Entity[Integer.parseInt(args[ENTITIES])];
		// The command-line lookahead is multiplied by 1000 before getMaximumLookAhead() returns
		// it.
		lookAhead = Long.parseLong(args[LOOKAHEAD]) * 1000L;
	}

	private void start() {
		engine = Engine.getInstance();
		history = History.getInstance();
		history.information("starting performances test");
		System.out.print("\rstarting entities...\r");
		// Every entity gets the shared array, which is only filled as this loop goes, and an
		// InitEvent at time 0.
		for (int i = 0; i < entities.length; i++) {
			System.out.print("\rcreating entity #" + i + "\r");
			entities[i] = new PerformancesEntity(i, args, entities);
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
		// Each entity is ended with a null event.
		for (int i = 0; i < entities.length; i++)
			entities[i].end(null);
		System.out.print("\r                  \r");
	}

	/**
	 * asks whether two events are independent.
	 *
	 * @param currentEvent the current event
	 * @param otherEvent an event still to be processed
	 * @return true if the two events are independent, false if the two events
	 *         cannot be proved to be independent
	 */
	public final boolean areIndependent(Event currentEvent, Event otherEvent) {
		// Every pair is reported independent, so only the lookahead bounds how far events may be
		// handled ahead.
		return true;
	}

	/**
	 * returns the maximum amount of time such that if all pending events are
	 * spaced from one another by this amount, all are independent.
	 *
	 * @return the maximum lookahead of events
	 */
	public final long getMaximumLookAhead() {
		return lookAhead;
	}

	/**
	 * performances test. See usage above for a list of options.
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		new PerformancesTest(args).start();
	}

}
