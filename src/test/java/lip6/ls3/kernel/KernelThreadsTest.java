/*
 * Checks per-thread kernel state directly, without running an engine: the current Context, the
 * current entity handed between threads, and Time.waitUntil.
 */
package lip6.ls3.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the kernel keeps per thread: the context a thread delivers in, the entity it holds, and its
 * waits on the timer.
 */
class KernelThreadsTest {

	@Test
	void aThreadLooksUpTheContextItLastInstalled() {
		// A new context becomes the calling thread's current one.
		Context created = Context.createContext();
		assertSame(created, Context.currentContext());
		Context installed = new Context();
		Context.currentContext(installed);
		assertSame(installed, Context.currentContext());
	}

	@Test
	void deliverersWaitingForABusyEntityTakeItInTurn() throws Exception {
		Entity entity = new Entity() {
		};
		List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		List<Thread> deliverers = new ArrayList<Thread>();
		// The test thread holds the entity first, so both deliverers block on it.
		Entity.currentEntity(entity, true);
		for (int i = 0; i < 2; i++) {
			Thread deliverer = new Thread(() -> {
				try {
					Entity.currentEntity(entity, true);
					Thread.sleep(100);
					// Releasing lets the other waiting deliverer take the entity.
					Entity.currentEntity(null, false);
				} catch (Throwable failure) {
					failures.add(failure);
				}
			});
			deliverer.start();
			deliverers.add(deliverer);
		}
		// both deliverers wait for the entity, and are both woken when it is released
		Thread.sleep(300);
		Entity.currentEntity(null, false);
		for (Thread deliverer : deliverers)
			deliverer.join(5000);
		// Any exception in a deliverer is caught there and fails the test here.
		assertEquals(List.of(), failures);
	}

	@Test
	void waitUntilReturnsTheLatenessAfterTheDate() {
		// A date 20000000 timer units ahead of now.
		long date = Time.timerTime() + 20000000L;
		long lateness = Time.waitUntil(date);
		// Lateness is zero or negative once the date has passed, and above -1000000000.
		assertTrue(lateness <= 0 && lateness > -1000000000L, "lateness " + lateness);
		assertTrue(Time.timerTime() >= date);
	}
}
