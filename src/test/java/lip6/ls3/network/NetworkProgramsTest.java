/*
 * Runs SimpleNetworkApplication as a separate program in a fresh temporary directory and checks
 * its exit code and the report lines in its standard output and error. Each run passes two leading
 * numbers and then network options, and the expected report figures follow from those options.
 */
package lip6.ls3.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lip6.ls3.Program;

class NetworkProgramsTest {

	private static final String APPLICATION = "lip6.ls3.network.test.SimpleNetworkApplication";

	/**
	 * This is a new directory per test, so the properties file written at 158 applies to that
	 * test's run alone.
	 */
	@TempDir
	File dir;

	@Test
	void localNetworkCarriesEveryRequestAndReply() throws Exception {
		Program p = Program.run(dir, APPLICATION, "4", "3", "-topol", "Local", "-delay", "50",
				"-jitter", "10", "-bwdth", "512:256", "-seed", "3");
		// Passing p.err as the message makes a failed run show the program's error output.
		assertEquals(0, p.exit, p.err);
		assertTrue(p.out.contains("Local network: network latency: 50.0ms (10.0% jitter, 0.0% loss), "
				+ "bandwidth: 512 Kb/s down - 256 Kb/s up"), p.out);
		assertTrue(p.out.contains("Local network: 18 messages sent (none dropped)"), p.out);
		// The pattern captures the minimum and maximum of the min/avg/max transit line. A 50 ms
		// delay with 10% jitter gives 50 ± 5, which is why both must lie in [45, 55).
		Matcher latency = Pattern.compile("([0-9.]+)/[0-9.]+/([0-9.]+)ms transit latency").matcher(p.out);
		assertTrue(latency.find());
		assertTrue(Double.parseDouble(latency.group(1)) >= 45 && Double.parseDouble(latency.group(2)) < 55);
		// The backreference \1 requires each node's received count to equal its sent count.
		for (int node = 0; node < 4; node++)
			assertTrue(p.out.matches("(?s).*Node " + node + ": \\d{1,4}ms elapsed, (\\d+) messages sent, \\1 messages received.*"),
					p.out);
		assertTrue(p.out.contains("terminating on events exhaustion"), p.out);
	}

	@Test
	void lostMessagesAreNeverReceived() throws Exception {
		Program p = Program.run(dir, APPLICATION, "2", "3", "-topol", "Sphere", "-delay", "50",
				"-mloss", "100", "-seed", "1");
		assertEquals(0, p.exit, p.err);
		// At 100% loss every message is dropped, so node 0 receives nothing of what it sent.
		assertTrue(p.out.contains("2 messages sent (100% dropped)"), p.out);
		assertTrue(p.out.matches("(?s).*Node 0: \\d+ms elapsed, 1 messages sent, 0 messages received.*"), p.out);
	}

	@Test
	void twoLevelNetworkUsesItsLinkLatencies() throws Exception {
		Program.write(dir, ".LS3_network_properties", "networkTopology=Twolevel\nLANCount=2\n"
				+ "hostCount=3\nlocalLatency=2\nL1L2.NetworkLatency=80\n");
		// No -topol is passed, so the topology and link latencies are expected to come from the
		// properties file.
		Program p = Program.run(dir, APPLICATION, "8", "2", "-delay", "50", "-seed", "5");
		assertEquals(0, p.exit, p.err);
		Matcher latency = Pattern.compile("Two-level network: \\d+ messages sent \\(none dropped\\), "
				+ "([0-9.]+)/[0-9.]+/([0-9.]+)ms transit latency").matcher(p.out);
		assertTrue(latency.find(), p.out);
		// The extremes are exactly localLatency and L1L2.NetworkLatency, and the -delay of 50
		// shows up in neither.
		assertEquals("2", latency.group(1));
		assertEquals("80", latency.group(2));
	}

	@Test
	void optionsHelpAndErrors() throws Exception {
		Program help = Program.run(dir, APPLICATION, "-help");
		assertEquals(0, help.exit);
		assertTrue(help.out.contains("LS3 kernel options:"));
		assertTrue(help.out.contains("-mloss  message loss rate (in %) (0.0)"), help.out);

		// A bandwidth of 0 is rejected with exit code 1.
		Program wrong = Program.run(dir, APPLICATION, "2", "2", "-bwdth", "0:5");
		assertEquals(1, wrong.exit);
		assertTrue(wrong.err.contains("error: nodeBandwidth: values must be positive or -1"), wrong.err);

		// With only one positional argument, parsing the message count fails.
		Program missing = Program.run(dir, APPLICATION, "2");
		assertEquals(1, missing.exit);
		assertTrue(missing.err.contains("error: #messages: parsing error"), missing.err);
	}
}
