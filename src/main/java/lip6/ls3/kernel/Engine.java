package lip6.ls3.kernel;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

import lip6.util.Clock;
import lip6.util.Endable;
import lip6.util.Epilog;

/** The LS3 event engine.
 */

public final class Engine implements Endable, Runnable, Logger, Clock
{
	private static final String LS3_VERSION = "1.3.2";

	static final long NEVER_ENDING = -1;
	static final long MAIN_EXHAUSTION = 0;
	static final byte INITIALIZED    = 0x0;
	static final byte RUNNING        = 0x1;
	static final byte STOPPED        = 0x2;
	static final byte TERMINATING    = 0x3;

	private static final int  MAX_EVENT_LIST   = 10000;
	private static final int  MAX_SAMPLE_SIZE  = 150;
	private static final int  MAX_CONSECUTIVE_WAITS  = 5;

	private static final boolean MULTI_THREAD_ENABLED  = true;
	/**
	 * All engine times are nanoseconds, so this is 10 ms.
	 */
	private static final long    MAX_REALTIME_ERROR = 10000000;   // 10 ms
	private static final KernelConfiguration configuration = KernelConfiguration.getInstance();
	private static final History history = History.getInstance("Engine");
	private static final Engine instance = new Engine();
	private static Monitor monitor = new Monitor();
	private static Tuner tuner = new Tuner();


	private volatile byte state;
	private volatile long start;
	private volatile long time;
	private volatile long real = -1;
	private int phase = -1;
	private SortedSet<Phase> phases  =  new TreeSet<Phase>();
	private SortedSet<Event> schedule = new TreeSet<Event>();
	private Entity faulty;
	private Throwable error;
	private Scheduler scheduler;
	private TreeSet<Event> executing = new TreeSet<Event>();
	private LinkedList<Descriptor> threads = new LinkedList<Descriptor>();
	private volatile boolean multithread;
	private volatile boolean exhaustion;
	private volatile int running;
	private volatile int waiting;

	private long maxTime;
	private boolean realTime;
	private boolean mainSimulation;
	private volatile long main;
	private volatile long scheduled;
	private volatile long delivered;
	private volatile int parallelism;

	private long dependencyChecks;
	private long dependencyCount;


	private static class Descriptor {
		Thread thread;
		boolean isFirst;
		volatile boolean isInterrupted;


		Descriptor(Thread thread, boolean isFirst) {
			this.thread  = thread;
			this.isFirst = isFirst;
		}
	}


	private Engine() {
		Epilog.setMain(this);
		Epilog.addEnd(this);

		// Output banner
		String banner = "LS3 " + LS3_VERSION + " Copyright (C) 2003 LIP6";
		history.information(null, banner);

		String message = "Launched on " + getHostName();
		message += ", " + new Date();
		history.information(null, message);

		long seed = configuration.randomSeed;
		message = "processing time aggregation: "
				+ (configuration.processingTime ? "on" : "off");
		message += ", maximum threads: " + configuration.maxThreads;
		message += ", random seed: "
				+ (seed == LS3Random.RANDOM ? "[random] " : seed + " ");
		history.information(this, message);

		realTime = configuration.realTime;

		// A simulation end of -1 runs until the schedule is empty. 0 runs until no main
		// (non-control) event is left. Any other value is seconds, e.g. 5 gives a maxTime of
		// 5,000,000,000 ns.
		if(configuration.simulationEnd == NEVER_ENDING) {
			mainSimulation = false;
			maxTime = Long.MAX_VALUE;
		} else if(configuration.simulationEnd == MAIN_EXHAUSTION) {
			mainSimulation = true;
			maxTime = Long.MAX_VALUE;
		} else {
			mainSimulation = false;
			maxTime =  configuration.simulationEnd * Time.ONE_SECOND;
		}

		state = INITIALIZED;
		start = -1;
		time = 0;
		real = Time.timerTime();
	}


	public static Engine getInstance() {
		return instance;
	}


	public String toString() {
		return state != INITIALIZED && state != TERMINATING ?
			"Event engine[" + getThreadId() + "]" : "Event engine";
	}


	byte getState() {
		return state;
	}


	/** Sets the scheduler of the event engine.
	 *
	 * The scheduler can improve the efficiency of the engine by
	 * transmitting useful scheduling information.
	 *
	 * @param scheduler   The scheduler to be used by the engine.
	 *
	 */
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}


	/**
	 * Simulated time never moves backwards. The timer reading is refreshed even when time is
	 * unchanged, because getTime() extrapolates from it.
	 */
	private void setTime(long time) {
		if(this.time < time) {
			this.time = time;
		}
		real = Time.timerTime();
	}


	/**
	 * In real-time mode simulated time keeps advancing with the timer since the last setTime. For
	 * example, time 1000, real 500 and timer 800 give 1300.
	 */
	public long getTime() {
		return realTime && real >= 0 ? time + (Time.timerTime() - real) : time;
	}


	public long currentTimeMillis() {
		return getTime() / Time.ONE_MILLIS;
	}


	/** Schedules an event at a given phase.
	 *
	 * In models where several levels of events can be distinguished,
	 * it is convenient to assign priority between different events at the
	 * same time. The phase number tells the scheduler that the event should
	 * be delivered after events scheduled in previous phases. An event whose
	 * phase is not after the current one is scheduled in the current phase.
	 *
	 * @param event   The event to be scheduled.
	 * @param ph      The phase to which the event has to be scheduled.
	 *
	 * @return A boolean to inform whether the event has been correctly scheduled.
	 */
	public boolean schedule(Event event, int ph) {

		if(event == null) {
			history.error(this, "cannot schedule null event");
			return false;
		}
		// The phases are kept under the schedule lock, which the engine threads hold when they
		// refill or remove phases.
		synchronized(schedule) {
			// A phase at or before the current one cannot be deferred, so the event goes straight
			// into the schedule.
			if(ph <= phase) {
				boolean r = schedule(event);
				history.trace(this, event + " scheduled in current phase");
				return r;
			}
			// The phase is kept on the event so remove() knows to look in phases rather than in
			// the schedule.
			Phase p = new Phase(ph, event);
			event.setPhase(p);
			if(!phases.add(p)) {
				history.error(this, "could not schedule " + p);
				return false;
			}
			history.trace(this, event + " scheduled in phase " + ph);
			return true;
		}
	}


	/** Jumps to the next phase of simulation.
	 *
	 * @param t   The time to jump to.
	 *
	 * @return A boolean set to <code>true</code> when there is more events to process.
	 */
	public synchronized boolean nextPhase(long t) {
		setTime(t);
		synchronized(schedule) {
			if(phases.isEmpty()) {
				return false;
			}
			refillSchedule();
			return true;
		}
	}


	/**
	 * Moves every entry of the lowest pending phase into the schedule. Phased event times are
	 * relative, e.g. 100 at current time 5000 becomes 5100.
	 */
	private void refillSchedule() {
		long time = getTime();

		phase = phases.first().getNumber();
		history.trace(this, "entering scheduling phase #" + phase);
		Phase p;
		while(!phases.isEmpty() && (p = phases.first()).getNumber() == phase) {
			phases.remove(p);
			Event event = p.getEvent();
			event.setTime(event.getTime() + time);
			event.setPhase(null);
			history.trace(this, "filling in " + event);
			schedule(event);
		}
		history.trace(this, main + " main events in schedule");
	}


	/** Schedules an event.
	 *
	 * @param event   The event to be scheduled.
	 *
	 * @return A boolean to inform whether the event has been correctly scheduled.
	 */
	public boolean schedule(Event event) {

		if(event == null) {
			history.error(this, "cannot schedule null event");
			return false;
		}
		if(event.getState() != Event.CREATED) {
			history.error(this, "cannot re-schedule executing event");
			return false;
		}
		synchronized(schedule) {
			if(!schedule.add(event)) {
				history.error(this, "could not schedule " + event);
				return false;
			}
			if(!event.isControl()) {
				main++;
			}
			// A single waiter sleeping on the earliest event (waitNext) only needs waking when the
			// new event becomes first. With several threads, any new event may be startable.
			if(waiting > 0
			&& (configuration.maxThreads > 1
					|| event == schedule.first())) {
				schedule.notify();
			}
			scheduled++;
			return true;
		}
	}


	/** Cancels an event.
	 * An event that is being or has been delivered cannot be cancelled.
	 *
	 * @param event   The event to be cancelled.
	 *
	 * @return A boolean to inform whether the event has been correctly cancelled.
	 */
	public boolean cancel(Event event) {
		synchronized(schedule) {
			if(event.getState() != Event.CREATED) {
				history.error(this, "cannot cancel executing event");
				return false;
			}
			// Cancelling only marks the event; it stays in the schedule.
			event.setCancelled(true);
			return true;
		}
	}


	/** Removes an event.
	 *
	 * @param event   The event to be removed.
	 *
	 * @return A boolean to inform whether the event has been correctly removed.
	 */
	public boolean remove(Event event) {
		synchronized(schedule) {
			if(event.getState() != Event.CREATED) {
				history.error(this, "cannot remove executing event");
				return false;
			}
			// Phased events are neither in the schedule nor counted in main, so main is only
			// adjusted for schedule removals.
			Phase p = event.getPhase();
			if(p != null) {
				if(!phases.remove(p)) {
					history.error(this, "could not remove " + event
											 + " from phase schedule");
					return false;
				}
			} else {
				if(!schedule.remove(event)) {
					history.error(this, "could not remove " + event);
					return false;
				}
				if(!event.isControl()) {
					main--;
				}
			}
			return true;
		}
	}


	/** Synchronizes all entities on an operation.
	 *
	 * @param operation   The code to be executed in synchronized mode.
	 */
	public void synchronize(Runnable operation) {
		// Blocks the caller until the operation has run. Synchronized events are treated as
		// dependent on every other event.
		RunEvent event = new RunEvent(null, getTime(), operation);
		event.setSynchronized(true);
		schedule(event);
		event.waitExecuted();
	}


	synchronized void start() {
		if(state != INITIALIZED) {
			return;
		}
		state = RUNNING;
		startThread(false);
	}


	synchronized void stop() {
		for(int i = threads.size() - 1; i >= 0; i--) {
			stopThread(i);
		}
		state = STOPPED;
	}


	public void execute() {
		execute(false);
	}
	public void execute(boolean background) {
		history.trace(this, "starting" + (background ? " in background" : ""));
		boolean current;
		synchronized(this) {
			if(state != INITIALIZED) {
				return;
			}
			state = RUNNING;
			current = !background;
		}
		startThread(current);
		if(!background) {
			waitCompletion();
			System.exit(0);
		}
	}


	/**
	 * The first call stops the engine and marks it terminating; any later call prints the report.
	 */
	public void end() {
		if(state != TERMINATING) {
			if(state == RUNNING) {
				stop();
				waitCompletion();
			}
			history.setRawMode(true);
			state = TERMINATING;
		} else
			report();
	}


	void waitCompletion() {

		// Polls until only one thread descriptor remains.
		while(threads.size() > 1) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException ie) {
			}
		}
		if(monitor != null) {
			monitor.stop();
			monitor = null;
		}
		if(tuner != null) {
			tuner.stop();
			tuner = null;
		}
	}


	void startThread() {
		startThread(false);
	}
	void startThread(boolean current) {
		synchronized(this) {
			// Additional threads are only added when a scheduler exists, since without one every
			// pair of events counts as dependent.
			if(state != RUNNING
			|| threads.size() != 0 && scheduler == null) {
				return;
			}
			if(current) {
				threads.addLast(new Descriptor(Thread.currentThread(), threads.size() == 0));
			} else {
				Thread thread = new Thread(this, "LS3 engine thread #"
																 + threads.size());
				thread.setDaemon(false);
				threads.addLast(new Descriptor(thread, threads.size() == 0));
				thread.start();
			}
		}
		if(current) {
			run();
		}
	}


	synchronized void stopThread() {
		stopThread(threads.size() - 1);
	}
	synchronized void stopThread(int i) {
		if(i < 0 || threads.size() <= i) {
			return;
		}
		Descriptor descriptor = threads.get(i);
		descriptor.isInterrupted = true;
		// The first thread may be the caller of execute(), so it is only flagged and notices the
		// flag at its next periodic check.
		if(!descriptor.isFirst) {
			descriptor.thread.interrupt();
		}
	}


	private long getThreadId() {
		return Thread.currentThread().getId();
	}


	private Descriptor getThreadDescriptor() {
		Thread thread = Thread.currentThread();
		for(Descriptor descriptor : threads) {
			if(descriptor.thread == thread) {
				return descriptor;
			}
		}
		return null;
	}


	/**
	 * Returns true when the mode changes, so the running loop returns and run() enters the other
	 * loop. notifyAll wakes extra threads blocked in initializeThread.
	 */
	private synchronized boolean checkMultithread() {
		if(threads.size() > 1) {
			if(multithread) {
				return false;
			}
			multithread = true;
			history.trace(this, "entering multi-thread mode");
			notifyAll();
			return true;
		} else if(multithread) {
			history.trace(this, "leaving multi-thread mode");
			multithread = false;
			return true;
		}
		return false;
	}


	private synchronized Descriptor initializeThread()
	throws InterruptedException {
		Descriptor descriptor = getThreadDescriptor();

		// The first thread starts after two tuning periods. The others block until multi-thread
		// mode or exhaustion.
		if(descriptor.isFirst) {
			// wait() leaves the engine lock free during the pause, unlike sleep().
			if(configuration.tuningPeriod > 0)
				this.wait(2L * configuration.tuningPeriod);
		} else {
			while(!multithread && !exhaustion) {
				try {
					this.wait();
				} catch(InterruptedException ie) {
					// Counted as running, since finalizeThread() discounts every thread.
					running++;
					throw ie;
				}
			}
		}
		running++;
		return descriptor;
	}


	private synchronized void finalizeThread() {

		if(error != null) {
			stop();
		}
		Descriptor descriptor = getThreadDescriptor();

		// The first thread signals exhaustion and then waits for every other thread to leave
		// before removing itself.
		if(descriptor.isFirst) {
			exhaustion = true;
			notifyAll();
			while(threads.size() > 1) {
				try {
					this.wait();
				} catch(InterruptedException ie) { }
			}
			multithread = false;
		}
		threads.remove(descriptor);
		if(threads.size() <= 1) {
			notifyAll();
		}
		running--;
		// Wakes threads in waitEvent so they re-evaluate waiting against the lowered running
		// count.
		synchronized(schedule) {
			schedule.notifyAll();
		}
	}


	/** Executes the event engine.
	 *
	 * This method is only public for implementation reasons and
	 * must not be called.
	 */
	public void run() {
		Context context = Context.createContext();
		String reason;

		try {
			history.trace(this, "thread starting");
			Descriptor descriptor = initializeThread();
			history.trace(this, "thread started and running");

			while(true) {
				if(!multithread) {
					singleThreadLoop(descriptor, context);
				} else {
					multiThreadLoop(descriptor, context);
				}
			}
		} catch(InterruptedException ex) {
			history.trace(this, "received " + ex);
			reason = "external interruption";
		} catch(NoSuchElementException ex) {
			history.trace(this, "received " + ex);
			reason = "events exhaustion";
		} catch(Throwable ex) {
			history.trace(this, "received " + ex);
			reason = "processing error";
			faulty = context.entity;
			error = ex;
		}
		// An event left in delivery by an exception is still marked delivered.
		if(context.event != null) {
			context.event.setState(Event.EXECUTED);
		}
		history.trace(this, "thread terminating (" + reason + ")");
		finalizeThread();
		history.trace(this, "thread terminated");
	}


	private void singleThreadLoop(Descriptor descriptor, Context context)
	throws Throwable {
		Event event;
		byte mask = 0;

		while(true) {
			// The byte counter wraps, so these checks run on the first pass and then once every
			// 256 events.
			if(mask++ == 0) {
				if(time >= maxTime) {
					throw new NoSuchElementException();
				}
				if(descriptor.isInterrupted) {
					throw new InterruptedException();
				}
				if(descriptor.isFirst && checkMultithread()) {
					return;
				}
			}
			synchronized(schedule) {
				do {
					// With no main event left, pending phases are loaded first. Otherwise the run
					// ends (or, in real time, waits) when main events are required or the schedule
					// is empty. If neither holds, the remaining control events keep running.
					if(main == 0) {
						if(!phases.isEmpty()) {
							refillSchedule();
							continue;
						}
						if(mainSimulation || schedule.size() == 0) {
							if(realTime) {
								event = waitNext();
								break;
							}
							throw new NoSuchElementException();
						}
					}
					if(!realTime) {
						event = schedule.first();
						break;
					}
					event = waitNext();
					break;
				} while(true);
				// main is counted under the schedule lock, as other threads schedule meanwhile.
				if(!event.isControl()) {
					main--;
				}
			}
			event.setState(Event.EXECUTING);
			setTime(event.getTime());
			if(start < 0) {
				start = Time.timerTime();
			}
			parallelism++;
			delivered++;

			if(history.getLevel() >= History.TRACE) {
				history.trace(this, "delivering " + event);
			}
			event.getEntity().deliver(event, context);

			synchronized(schedule) {
				// The event stays in the schedule during delivery and is removed only afterwards.
				event.setState(Event.EXECUTED);
				schedule.remove(event);
			}
			parallelism--;
		}
	}


	private void multiThreadLoop(Descriptor descriptor, Context context)
	throws Throwable {
		Event event = null;
		Event[] exec = new Event[MAX_EVENT_LIST];
		byte mask = 0;
		int n;

		while(true) {
			if(mask++ == 0) {
				if(time >= maxTime) {
					throw new NoSuchElementException();
				}
				if(descriptor.isInterrupted) {
					throw new InterruptedException();
				}
				if(descriptor.isFirst && checkMultithread()) {
					return;
				}
			}
			// Search for an event that can be started, keeping the earlier ones
			synchronized(schedule) {
				do {
					if(main == 0) {
						if(!phases.isEmpty()) {
							if(waitEvent(true)) {
								refillSchedule();
							}
							continue;
						}
						if(mainSimulation || schedule.size() == 0) {
							waitEvent(false);
							continue;
						}
					}
					n = 0;
					event = null;
					// The first event that accepts EXECUTING is claimed. Every earlier event is kept
					// in exec so the claimed one can wait for those it depends on.
					for(Event e : schedule) {
						if(e.setState(Event.EXECUTING)) {
							event = e;
							break;
						}
						exec[n++] = e;
					}
					if(event != null) {
						if(!event.isControl()) {
							main--;
						}
						break;
					}
					waitEvent(false);
				} while(true);
			}
			// Wait for dependencies
			do {
				boolean independent = true;
				long min = 0;
				for(int i = 0; i < n; i++) {
					Event e = exec[i];
					if(!areIndependent(e, event)) {
						min = e.getTime();
						e.waitExecuted();
						independent = false;
						break;
					}
				}
				if(independent) {
					break;
				}
				n = 0;
				synchronized(schedule) {
					for(Event e : schedule) {
						if(e == event) {
							break;
						}
						if(e.getTime() >= min) {
							exec[n++] = e;
						}
					}
				}
			} while(true);
			// Run event
			synchronized(schedule) {
				setTime(event.getTime());
				if(start < 0) {
					start = Time.timerTime();
				}
				parallelism++;
				delivered++;
			}
			history.trace(this, "delivering " + event);
			event.getEntity().deliver(event, context);
			synchronized(schedule) {
				event.setState(Event.EXECUTED);
				schedule.remove(event);
				parallelism--;
			}
		}
	}


	/**
	 * When every running thread would be waiting, nothing can produce new events. With refill the
	 * caller loads the next phase; otherwise exhaustion is declared.
	 */
	private boolean waitEvent(boolean refill)
	throws NoSuchElementException, InterruptedException {

		waiting++;
		if(waiting >= running) {
			if(refill) {
				schedule.notifyAll();
				waiting--;
				return true;
			}
			exhaustion = true;
			schedule.notifyAll();
			throw new NoSuchElementException();
		}
		schedule.wait();
		waiting--;
		return false;
	}


	/**
	 * Real-time wait: sleeps until the earliest event is due. It restarts with a newer first event
	 * if an earlier one arrives while sleeping.
	 */
	private Event waitNext()
	throws InterruptedException {
		long interval;
		String info;
		Event next;
		Event later;

		waiting++;
		next = schedule.first();
		while(true) {
			later = next;
			if(later == null) {
				schedule.wait();
				continue;
			}
			info = "";
			long time = later.getTime();
			interval = time - getTime();
			if(interval <= 0) {
				break;
			}
			Time.JavaTime t = Time.toJavaTime(interval);
			schedule.wait(t.millis, t.nanos);
			next = schedule.first();
			// Proceed only if no earlier event arrived while waiting and this one is due; a wait
			// may end early on any new event, or spuriously
			if(next == later) {
				interval = time - getTime();
				info = "(after waiting) ";
				if(interval <= 0) {
					break;
				}
			}
		}
		// For example, an interval of -25,000,000 ns exceeds the 10 ms tolerance and is logged as
		// "25ms late".
		if(interval < 0 && -interval > MAX_REALTIME_ERROR) {
			String msg = (-interval / Time.ONE_MILLIS) + "ms late ";
			msg += info + "for processing " + later;
			history.warning(this, msg);
		}
		waiting--;
		return next;
	}


	/**
	 * Events of the same entity, or any synchronized event, are dependent. Otherwise only the
	 * scheduler can declare independence. dependencyCount counts the dependent outcomes.
	 */
	private boolean areIndependent(Event e1, Event e2) {
		dependencyChecks++;
		if(e1.getEntity() == e2.getEntity()) {
			dependencyCount++;
			return false;
		}
		if(e1.isSynchronized() || e2.isSynchronized()) {
			dependencyCount++;
			return false;
		}
		if(scheduler != null
		&& scheduler.areIndependent(e1, e2)) {
			return true;
		}
		dependencyCount++;
		return false;
	}


	private long getMaximumLookAhead() {
		return scheduler == null ?
			Long.MAX_VALUE : scheduler.getMaximumLookAhead();
	}


	Statistics getStatistics() {
		return new Statistics(
			new long[] { getTime(),
									 start <= 0 ? 0 : Time.timerTime() - start },
			new long[] { scheduled, delivered, schedule.size(), phases.size() },
			new int[] { threads.size(), running, parallelism },
			computePotentialParallelism());
	}


	/**
	 * Samples up to 150 earliest events and groups them greedily. Each later event within the
	 * look-ahead window joins the group if it is independent of every sampled event before it. A
	 * group closes after 5 consecutive dependent events. Returns {events grouped, groups, largest
	 * group}.
	 */
	private int[] computePotentialParallelism() {
		int par = 0;
		int concurrent = 0;
		int max = 0;
		int age;
		long checks = 0;
		long dependent = 0;
		TreeSet<Event> ready;

		synchronized(schedule) {
			ready = new TreeSet<Event>();
			for(Event event : schedule) {
				if(ready.size() >= MAX_SAMPLE_SIZE) {
					break;
				}
				ready.add(event);
			}
		}
		long lookAhead = getMaximumLookAhead();
		while(ready.size() > 0) {
			Iterator<Event> i = ready.iterator();
			TreeSet<Event> work = new TreeSet<Event>();
			Event first = i.next();
			work.add(first);
			// An unbounded look-ahead leaves the limit unbounded instead of overflowing.
			long limit = first.getTime() + Math.min(lookAhead, Long.MAX_VALUE - first.getTime());
			Event event;
			age = 0;
			while(i.hasNext()
					&& age < MAX_CONSECUTIVE_WAITS
					&& (event = i.next()).getTime() < limit) {
				boolean independent = true;
				Iterator<Event> ii = ready.iterator();
				Event e;
				while(independent && (e = ii.next()) != event) {
					checks++;
					if(!areIndependent(e, event)) {
						independent = false;
						dependent++;
					}
				}
				if(independent) {
					work.add(event);
					age = 0;
				} else {
					age++;
				}
			}
			par++;
			concurrent += work.size();
			max = Math.max(max, work.size());
			ready.removeAll(work);
		}
		// The estimate's own checks are taken back, so the counts stay those of the delivery.
		dependencyChecks -= checks;
		dependencyCount -= dependent;
		return new int[] { concurrent, par, max };
	}


	private void report() {

		if(scheduled == 0) {
			history.information(this, "no event scheduled");
			return;
		}
		Statistics statistics = getStatistics();
		String stat = statistics.compute(null).toString(Statistics.FINAL);
		history.information(this, stat);
		String info = dependencyChecks + " event dependency checks performed";
		if(dependencyChecks > 0) {
			// Integer percentage, e.g. 30 dependencies in 120 checks gives 25%.
			info += ", " + dependencyCount + " ("
					 + (100 * dependencyCount / dependencyChecks)
					 + "%) dependencies found";
		}
		history.information(this, info);

		// The first matching cause in this order is reported.
		info = "terminating on ";
		if(error != null) {
			info += "internal error (" + faulty + ": " + error + ")";
		} else if(schedule.size() == 0) {
			info += "events exhaustion";
		} else if(main == 0) {
			info += "main events exhaustion";
		} else if(getTime() >= maxTime) {
			info += "simulation time overrun";
		} else
			info += "external interruption";
		history.information(this, info);

		while(schedule.size() > 0) {
			Event event = schedule.first();
			info = "left unprocessed: " + event;
			history.trace(this, info);
			schedule.remove(event);
		}
		while(phases.size() > 0) {
			Phase p = phases.first();
			info = "left unprocessed: " + p;
			history.trace(this, info);
			phases.remove(p);
		}
	}


	private static String getHostName() {
		 String host;

		 try {
			 host = InetAddress.getLocalHost().getHostName();
		} catch(Exception ex) {
			host = "<undefined host>";
		}
		return host;
	}
}
