/*
 * Schedules events, timers, stops, restarts, ends, a phased event and a synchronize call on one
 * engine before it runs. It then joins the engine's threads, so the shared log is complete. Each
 * test reads the order of entries in that log, written as entity:name@time. The synchronous Loop
 * entity takes its events in a thread of its own.
 */
package lip6.ls3.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One simulation, run in the background of this test JVM, records what its entities receive; each
 * test checks one of the kernel's jobs in that record.
 */
class KernelJobsTest {

	/**
	 * Synchronized, since entities append from engine threads and from the Loop's thread.
	 */
	static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	static class Ping extends Event {
		final String name;

		Ping(Entity entity, long time, String name) {
			super(entity, time);
			this.name = name;
		}
	}

	static class Probe extends Entity {
		final String name;
		/**
		 * Kept so interrupt can reset it after three ticks.
		 */
		Timer periodic;
		int ticks;

		Probe(String name) {
			this.name = name;
		}

		protected void process(Event event) {
			log.add(name + ":" + ((Ping) event).name + "@" + event.getTime());
		}

		protected void interrupt(TimeEvent event) {
			log.add(name + ":" + event.getContext() + "@" + event.getTime());
			// Resetting at the third tick leaves ticks at 10, 20 and 30 only.
			if ("tick".equals(event.getContext()) && ++ticks == 3)
				periodic.reset();
		}

		protected void stop(StopEvent event) {
			log.add(name + ":stopped@" + event.getTime());
		}

		protected void restart(RestartEvent event) {
			log.add(name + ":restarted@" + event.getTime());
		}

		public void end(EndEvent event) {
			log.add(name + ":ended@" + event.getTime());
		}

		public void init(InitEvent event) {
			// Armed when b gets its InitEvent at time 0.
			periodic = setTimer(10, 10, "tick");
			setTimer(50, "once");
		}
	}

	static class Loop extends Entity {
		Loop() {
			setSynchronous();
		}

		protected void process(Event event) {
			log.add("loop:" + (event instanceof Ping ? ((Ping) event).name : "init") + "@" + event.getTime());
		}
	}

	@BeforeAll
	static void simulate() throws Exception {
		KernelConfiguration.getInstance().simulationEnd = -1;
		KernelConfiguration.getInstance().processingTime = false;
		Engine engine = Engine.getInstance();
		Probe a = new Probe("a");
		Probe b = new Probe("b");
		Loop loop = new Loop();
		// The synchronous entity takes its events in this thread.
		Thread loopThread = new Thread(loop);
		loopThread.start();

		engine.schedule(new Ping(a, 30, "third"));
		engine.schedule(new Ping(a, 10, "first"));
		engine.schedule(new Ping(a, 20, "second"));
		// Same time as "second" and scheduled after it, so it must be delivered after it.
		engine.schedule(new Ping(a, 20, "second-bis"));
		// Phase 1 is delivered after the main events end, the last being the EndEvent at 100, so
		// the expected time is 100 + 5 = 105.
		engine.schedule(new Ping(a, 5, "phased"), 1);
		Ping cancelled = new Ping(a, 40, "cancelled");
		engine.schedule(cancelled);
		// Cancelled or removed after scheduling; neither may reach a.
		engine.cancel(cancelled);
		Ping removed = new Ping(a, 41, "removed");
		engine.schedule(removed);
		engine.remove(removed);

		engine.schedule(new InitEvent(b, 0));
		// b stops at 60, restarts at 70 and ends at 80. So the pings at 65 and 85 must be dropped,
		// and the one at 75 delivered.
		engine.schedule(new StopEvent(b, 60));
		engine.schedule(new Ping(b, 65, "while-stopped"));
		engine.schedule(new RestartEvent(b, 70));
		engine.schedule(new Ping(b, 75, "restarted"));
		engine.schedule(new EndEvent(b, 80));
		engine.schedule(new Ping(b, 85, "after-end"));
		// No target entity: the run only logs the engine time.
		engine.schedule(new RunEvent(null, 90, new Runnable() {
			public void run() {
				log.add("run@" + engine.getTime());
			}
		}));

		engine.schedule(new InitEvent(loop, 0));
		engine.schedule(new Ping(loop, 15, "sync"));
		engine.schedule(new EndEvent(loop, 100));

		// Runs from another thread; "synchronized" must be logged before the call returns.
		Thread synchronizer = new Thread(new Runnable() {
			public void run() {
				engine.synchronize(new Runnable() {
					public void run() {
						log.add("synchronized");
					}
				});
				log.add("synchronize returned");
			}
		});
		synchronizer.start();
		// the engine's first thread waits two tuning periods before delivering anything
		Thread.sleep(200);

		engine.execute(true);
		// Joins by thread name, so the log holds every delivery before the tests read it.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("LS3 engine thread"))
				thread.join(10000);
		synchronizer.join(5000);
		loopThread.join(5000);
	}

	/**
	 * Fails the test, showing the whole log, when the entry is missing.
	 */
	private static int indexOf(String entry) {
		int index = log.indexOf(entry);
		assertTrue(index >= 0, entry + " missing from " + log);
		return index;
	}

	@Test
	void deliversEventsInTimeThenCreationOrder() {
		assertTrue(indexOf("a:first@10") < indexOf("a:second@20"));
		assertTrue(indexOf("a:second@20") < indexOf("a:second-bis@20"));
		assertTrue(indexOf("a:second-bis@20") < indexOf("a:third@30"));
	}

	@Test
	void deliversPhasedEventsOnceTheMainPhaseIsDoneAtTheirRelativeTime() {
		int phased = -1;
		// Keeps the last match, so a later duplicate would be the one checked.
		for (int i = 0; i < log.size(); i++)
			if (log.get(i).startsWith("a:phased@"))
				phased = i;
		assertTrue(phased > indexOf("run@90"), log.toString());
		assertEquals("a:phased@105", log.get(phased));
	}

	@Test
	void skipsCancelledAndRemovedEvents() {
		assertFalse(log.contains("a:cancelled@40"));
		assertFalse(log.contains("a:removed@41"));
	}

	@Test
	void firesOneShotAndPeriodicTimersUntilReset() {
		assertEquals(Collections.singletonList("b:once@50"), filter("once"));
		assertEquals(List.of("b:tick@10", "b:tick@20", "b:tick@30"), filter("tick"));
	}

	@Test
	void stoppedAndEndedEntitiesSkipEvents() {
		assertTrue(indexOf("b:stopped@60") < indexOf("b:restarted@70"));
		assertFalse(log.contains("b:while-stopped@65"));
		assertTrue(indexOf("b:restarted@75") < indexOf("b:ended@80"));
		assertFalse(log.contains("b:after-end@85"));
	}

	@Test
	void runsRunEventsAndSynchronizedOperations() {
		indexOf("run@90");
		assertTrue(indexOf("synchronized") < indexOf("synchronize returned"));
	}

	@Test
	void synchronousEntityGetsItsEventsInItsOwnLoop() {
		assertTrue(indexOf("loop:init@0") < indexOf("loop:sync@15"));
	}

	private static List<String> filter(String context) {
		List<String> result = new ArrayList<String>();
		// Iterates a copy, since iterating the synchronized list itself needs its lock.
		for (String entry : new ArrayList<String>(log))
			if (entry.contains(":" + context + "@"))
				result.add(entry);
		return result;
	}
}
