/*
 * Writes a network properties file before the network and kernel configurations are first
 * obtained. It then checks file values, command-line flags across both levels, help and choice
 * labels. The tests share the two instances and change their fields.
 */
package lip6.ls3.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lip6.ls3.Program;
import lip6.ls3.kernel.KernelConfiguration;

/**
 * The configuration chain, network over kernel, parsing the command line and the properties file.
 */
class ConfigurationTest {

	static final File here = new File(".");
	static KernelConfiguration kernel;
	static NetworkConfiguration network;

	@BeforeAll
	static void load() throws Exception {
		// Must exist before the first getInstance, which the tests expect to read it; the file is
		// deleted after all tests.
		Program.write(here, ".LS3_network_properties",
				"hostCount=12\njitterRate=2.5\nL1L2.NetworkLatency=7\nprioritizedMessages=true\n");
		network = NetworkConfiguration.getInstance();
		kernel = KernelConfiguration.getInstance();
	}

	@AfterAll
	static void clean() {
		new File(here, ".LS3_network_properties").delete();
	}

	@Test
	void fileValuesSetFieldsAndStayReadable() {
		assertEquals(12, network.hostCount);
		assertEquals(2.5f, network.jitterRate);
		assertTrue(network.prioritizedMessages);
		// "L1L2.NetworkLatency" names no field, so it stays a property.
		assertEquals(7L, network.getProperty("L1L2.NetworkLatency", 0L));
		assertEquals(3L, network.getProperty("L1L3.NetworkLatency", 3L));
		// A missing key gives the default.
		assertEquals(1.5f, network.getProperty("hostCount.x", 1.5f));
	}

	@Test
	void flagsOfTheWholeChainAreTakenAndTheRestKeptInOrder() {
		String[] remaining = network.parseArgs(new String[] { "10", "-seed", "42", "-ptime", "false",
				"-delay", "2.5", "-mlev", "3:1", "-prior", "-stop", "-1", "20" }, 1);
		// Only the positional arguments stay, in order.
		assertArrayEquals(new String[] { "10", "20" }, remaining);
		assertEquals(42, kernel.randomSeed);
		assertFalse(kernel.processingTime);
		assertEquals(-1, kernel.simulationEnd);
		assertEquals(3, kernel.logLevel);
		assertEquals(1, kernel.outputLevel);
		assertEquals(2500000L, network.kernelNetworkLatency);
		assertTrue(network.prioritizedMessages);
		assertFalse(network.helpRequested());
		assertFalse(network.errorOccurred());
	}

	@Test
	void helpAndRepresentations() {
		// "-help" is consumed, so nothing remains.
		assertEquals(0, network.parseArgs(new String[] { "-help" }, 0).length);
		assertTrue(network.helpRequested());
		kernel.simulationEnd = 0;
		// simulationEnd is a kernel field, so the network configuration answers through its
		// underlying one.
		assertEquals("main events exhaustion", network.getRepresentation("simulationEnd"));
		kernel.simulationEnd = 5;
		// A value of 5 has no listed label.
		assertNull(kernel.getRepresentation("simulationEnd"));
		assertNull(network.getRepresentation("nodeBandwidth"));
		assertTrue(KernelConfiguration.isNullString(" "));
		assertFalse(KernelConfiguration.isNullString("x"));
	}
}
