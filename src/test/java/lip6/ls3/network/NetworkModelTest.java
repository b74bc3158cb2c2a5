package lip6.ls3.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The network's model of transit time, loss, jitter and bandwidth, on a local network of 100 ms
 * with a bandwidth of 8 Kb/s down and 4 Kb/s up.
 */
class NetworkModelTest {

	static NetworkConfiguration configuration = NetworkConfiguration.getInstance();
	static Network network;

	@BeforeAll
	static void build() {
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
			long jitter = network.getJitter(1000, 10);
			min = Math.min(min, jitter);
			max = Math.max(max, jitter);
		}
		assertTrue(min >= -100 && max < 100, min + " " + max);
		assertTrue(min < -50 && max > 50, min + " " + max);
		assertEquals(100, network.getMaximumJitter(1000, 10));
	}

	@Test
	void bandwidthModulatesSendAndReceiveTimes() {
		assertEquals(500000000L, network.getReceiveTime(500));
		assertEquals(1000000000L, network.getSendTime(500));
		assertEquals(2000000000L, network.getReceiveTime(2000));
	}
}
