/*
 * Calls the network model's computations directly on the Network singleton, which build()
 * configures once, and checks them against figures derived from those options. Every test shares
 * the configuration and the network, so a test that changes a setting restores it. The last test
 * also drives the Engine with two nodes to observe prioritized delivery.
 */
package lip6.ls3.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.InitEvent;

/**
 * The network's model of transit time, loss, jitter and bandwidth, on a local network of 100 ms
 * with a bandwidth of 8 Kb/s down and 4 Kb/s up.
 */
class NetworkModelTest {

	static NetworkConfiguration configuration = NetworkConfiguration.getInstance();
	static Network network;

	@BeforeAll
	static void build() {
		// The expected figures below derive from these options, with times in nanoseconds, so the
		// 100 ms delay reads 100000000.
		configuration.parseArgs(new String[] { "-topol", "Local", "-delay", "100", "-bwdth", "8:4" }, 1);
		network = Network.getInstance();
	}

	@Test
	void transitTimeIsTheLatencyOrTheLoopLatency() {
		Location a = network.newLocation();
		Location b = network.newLocation();
		assertEquals(100000000L, network.getTransitTime(a, b, 10));
		assertEquals(configuration.kernelLoopLatency, network.getTransitTime(a, a, 10));
	}

	@Test
	void lostMessagesGetANegativeTransitTime() {
		Location a = network.newLocation();
		// A loss rate of 100 drops every message, so the transit time comes back as the negated
		// latency and droppedTime counts one more. The finally block sets the rate back to 0 for
		// the other tests.
		configuration.lossRate = 100;
		try {
			long dropped = network.droppedTime.getCount();
			assertEquals(-100000000L, network.getTransitTime(a, network.newLocation(), 10));
			assertEquals(dropped + 1, network.droppedTime.getCount());
		} finally {
			configuration.lossRate = 0;
		}
		for (int i = 0; i < 100; i++)
			assertFalse(network.dropMessage(0));
	}

	@Test
	void jitterStaysWithinItsRate() {
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (int i = 0; i < 2000; i++) {
			// The bounds keep the jitter for 1000 at 10 within [-100, 100), and 100 is what
			// getMaximumJitter reports.
			long jitter = network.getJitter(1000, 10);
			min = Math.min(min, jitter);
			max = Math.max(max, jitter);
		}
		assertTrue(min >= -100 && max < 100, min + " " + max);
		// Some of the 2000 draws are expected past half the bound on each side, so a jitter stuck
		// near zero also fails.
		assertTrue(min < -50 && max > 50, min + " " + max);
		assertEquals(100, network.getMaximumJitter(1000, 10));
	}

	@Test
	void bandwidthModulatesSendAndReceiveTimes() {
		// At 8 Kb/s down, that is 1000 B/s, 500 B take 0.5 s and 2000 B take 2 s. At 4 Kb/s up,
		// that is 500 B/s, sending 500 B takes 1 s.
		assertEquals(500000000L, network.getReceiveTime(500));
		assertEquals(1000000000L, network.getSendTime(500));
		assertEquals(2000000000L, network.getReceiveTime(2000));
	}

	@Test
	void aModulationFunctionFollowsTheSegmentOfTheSize() {
		// sizes, then latencies, of "0:0 8000:1000 24000:1500": 1000 B in 1 s, then 2000 B more in 0.5 s
		float[][] function = { { 0, 1000, 3000 }, { 0, 1e9f, 1.5e9f } };
		// 500 B fall in the first segment, giving 500/1000 of 1 s, which is 0.5 s. 2000 B give 1 s
		// plus 1000/2000 of the next 0.5 s, which is 1.25 s.
		assertEquals(500000000L, network.getModulationLatency(500, function));
		assertEquals(1250000000L, network.getModulationLatency(2000, function));
	}

	@Test
	void prioritizedMessagesWaitForTheChannelAndLeaveByPriority() throws Exception {
		// The list is synchronized because process runs on engine threads while the test thread
		// reads the list after joining them.
		List<Byte> received = Collections.synchronizedList(new ArrayList<Byte>());
		Node receiver = new Node("receiver") {
			protected void process(Message message) {
				received.add(message.getPriority());
			}
		};
		Node sender = new Node("sender") {
			public void init(InitEvent event) {
				// All four are sent together, so the first takes the free channel and the waiting
				// ones leave by ascending value, giving 5, 1, 20, 20.
				for (byte priority : new byte[] { 5, 20, 1, 20 })
					send(receiver, new Message(10, priority));
			}
		};
		configuration.prioritizedMessages = true;
		Engine engine = Engine.getInstance();
		engine.schedule(new InitEvent(sender, 0));
		engine.execute(true);
		// These joins wait up to 10 s for each engine thread, so every delivery is recorded before
		// the assertion.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("LS3 engine thread"))
				thread.join(10000);
		assertEquals(List.of((byte) 5, (byte) 1, (byte) 20, (byte) 20), received);
	}
}
