/*
 * Every test starts SimplePastryApplication through run. The helper puts the fixed arguments (12,
 * 2, a Sphere topology, a 100 ms delay, seed 5 and -mlev 3:2) ahead of the test's own options and
 * requires exit code 0. The checks then read the program's standard output, its standard error and
 * the history file it leaves in the temporary directory. assertAllRoundTrips is the common success
 * check, and each variation runs a whole simulation again.
 */
package lip6.ls3.stubs.pastry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lip6.ls3.Program;

/**
 * The example program, run as its README command runs it, with the adapter's options.
 */
class PastryProgramsTest {

	private static final String EXAMPLE = "lip6.ls3.stubs.pastry.test.SimplePastryApplication";

	@TempDir
	File dir;

	private Program run(String... options) throws Exception {
		// List.of gives an immutable list, so the arguments are copied into an ArrayList before
		// the options are appended.
		List<String> args = new ArrayList<String>(List.of("12", "2", "-topol", "Sphere", "-delay",
				"100", "-seed", "5", "-mlev", "3:2"));
		args.addAll(List.of(options));
		Program p = Program.run(dir, EXAMPLE, args.toArray(new String[0]));
		// Every run through this helper must succeed, so the failing cases call Program.run
		// directly.
		assertEquals(0, p.exit, p.err);
		return p;
	}

	/**
	 * Each find resumes after the previous match, so overlapping matches are not counted. For
	 * example, "aa" is found once in "aaa".
	 */
	private static int count(String text, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		int count = 0;
		while (matcher.find())
			count++;
		return count;
	}

	/**
	 * Every node is ready and every message came back to its sender.
	 */
	private static void assertAllRoundTrips(Program p) {
		assertTrue(p.out.contains("12 nodes ready"), p.out);
		// The count must equal the 12 nodes, each line reporting 100 b and ending in / 4.
		assertEquals(12, count(p.out, "\\[Calibrator\\] - return trip time \\[100b\\]: \\d+ms / 4"), p.out);
	}

	@Test
	void nodesBootInWavesAndRouteTheirMessagesBack() throws Exception {
		// Boot sequences of 1, 5 and -1 must all complete. The two runs after the loop check the
		// reported mode with no -bseq and with 5.
		for (String waves : new String[] { "1", "5", "-1" }) {
			Program p = run("-bseq", waves);
			assertAllRoundTrips(p);
			assertTrue(p.out.contains("12 nodes created"));
		}
		assertTrue(run().out.contains("boot sequence: paced"));
		assertTrue(run("-bseq", "5").out.contains("boot sequence: 5-nodes group"));
	}

	@Test
	void bootstrapNodeFollowsItsPolicy() throws Exception {
		Program first = run("-bnode", "0");
		assertAllRoundTrips(first);
		// The history file is read from the temporary directory after the run. Under -bnode 0,
		// every join must name the bootstrap of the first join, and that bootstrap completes a
		// join itself.
		String history = Program.read(dir, "history");
		Matcher joins = Pattern.compile("initiating join through bootstrap node (<\\S+>)").matcher(history);
		assertTrue(joins.find());
		String bootstrap = joins.group(1);
		assertTrue(history.contains("Node " + bootstrap + ": join completed"));
		while (joins.find())
			assertEquals(bootstrap, joins.group(1));

		Program closest = run("-bnode", "1");
		assertAllRoundTrips(closest);
		assertFalse(closest.out.contains("bootstrap selection errors"), closest.out);

		// These policies are only required to complete every round trip.
		for (String[] policy : new String[][] { { "-bnode", "3" }, { "-bnode", "4" },
				{ "-bseed", "0" }, { "-bseed", "3" } })
			assertAllRoundTrips(run(policy));
	}

	@Test
	void joinAndLeafSetProtocols() throws Exception {
		Program standard = run("-joinp", "0", "-leafp", "0");
		assertAllRoundTrips(standard);
		assertTrue(standard.out.contains("join protocol: standard, leaf set protocol: standard"));
		Program consistent = run("-joinp", "1", "-leafp", "1");
		assertAllRoundTrips(consistent);
		assertTrue(consistent.out.contains("join protocol: consistent, leaf set protocol: periodic"));
	}

	@Test
	void periodicMaintenanceFollowsItsMode() throws Exception {
		// With -prdc 0 the run ends when its events run out. Modes 1 and 2 must instead reach the
		// 60 s stop, and their history must contain both maintenance requests.
		Program never = run("-prdc", "0");
		assertAllRoundTrips(never);
		assertTrue(never.out.contains("periodic messages: off"));
		assertTrue(never.out.contains("terminating on events exhaustion"), never.out);

		for (String mode : new String[] { "1", "2" }) {
			Program p = run("-prdc", mode, "-leafm", "10", "-routem", "20", "-joinr", "2", "-leafp", "0",
					"-stop", "60");
			assertAllRoundTrips(p);
			assertTrue(p.out.contains("terminating on simulation time overrun"));
			String history = Program.read(dir, "history");
			assertTrue(history.contains(" RequestLeafSet "), history);
			assertTrue(history.contains(" RequestRouteRow "), history);
		}
	}

	@Test
	void messagesAreSerializedAndSizedOnRequest() throws Exception {
		// -smsg 0 is accepted but warned about on the error stream. -msgz false drops the
		// message-size figure from the report.
		Program none = run("-smsg", "0");
		assertAllRoundTrips(none);
		assertTrue(none.err.contains("warning: serializedMessages: not serializing messages is NOT RECOMMENDED"));
		assertTrue(none.out.contains("serialized messages: NONE"));
		Program all = run("-smsg", "2");
		assertAllRoundTrips(all);
		assertTrue(all.out.contains("serialized messages: all"));
		assertTrue(all.out.contains("B message size"));
		Program unsized = run("-msgz", "false");
		assertAllRoundTrips(unsized);
		assertFalse(unsized.out.contains("B message size"), unsized.out);
	}

	@Test
	void faultsStopAndRestartNodesWhichJoinAgain() throws Exception {
		// All-zero ping values switch ping simulation off, and the second set reports a 5000 ms
		// ping definition. In both cases nodes must go down and restart more than twice, and
		// restarted nodes join again, giving more than 12 completed joins.
		for (String ping : new String[] { "0:0:0:0:0", "5000:500:100:2:6" }) {
			Program p = run("-fault", "-mtime", "60:0.2", "-stop", "300", "-ping", ping);
			assertTrue(p.out.contains("12 nodes ready"), p.out);
			assertTrue(p.out.contains("terminating on simulation time overrun"), p.out);
			String history = Program.read(dir, "history");
			int restarts = count(history, ": node restarted");
			assertTrue(count(history, ": node went down") > 2, history);
			assertTrue(restarts > 2, history);
			assertTrue(count(history, ": join completed") > 12, history);
			// per node, stops and restarts alternate, and the requested share (2.4 of 12) is down at the end
			Map<String, String> last = new HashMap<String, String>();
			Matcher transitions = Pattern.compile("Node (<\\S+>): node (went down|restarted)").matcher(history);
			while (transitions.find()) {
				String node = transitions.group(1), state = transitions.group(2);
				// The default of "restarted" makes a node's first recorded transition a stop, and
				// after that each transition must differ from the previous one.
				assertNotEquals(state, last.getOrDefault(node, "restarted"), transitions.group());
				last.put(node, state);
			}
			int down = Collections.frequency(last.values(), "went down");
			// 2.4 of 12 rounds to 2 or 3 nodes down at the end.
			assertTrue(down == 2 || down == 3, last.toString());
			assertTrue(p.out.contains(ping.startsWith("0") ? "pings simulation: off" : "pings definition: 5000ms"));
		}
	}

	@Test
	void monitorsShowNodesAndProximities() throws Exception {
		// The text monitor, with reportPeriod 100, prints node and proximity lines on standard
		// error.
		Program.write(dir, ".LS3_pastry_properties", "reportPeriod=100\n");
		Program text = Program.run(dir, EXAMPLE, "30", "2", "-topol", "Sphere", "-delay", "100", "-seed", "5");
		assertTrue(text.err.contains("nodes: "), text.err);
		// proximities are sampled as the nodes join, and the leaf set's differ from all of them
		Matcher proximity = Pattern.compile("proximity: (\\S+) - \\S+ - (\\S+)").matcher(text.err);
		boolean sampled = false;
		while (proximity.find())
			sampled |= !proximity.group(1).equals("0/0/0") && !proximity.group(1).equals(proximity.group(2));
		assertTrue(sampled, text.err);

		Map<String, String> env = new HashMap<String, String>();
		// The env map goes to xvfb and then to every process started here. The finally block
		// destroys the xvfb process even when an assertion fails.
		Process xvfb = Program.xvfb(env);
		try {
			Process window = Program.start(dir, env, "lip6.ls3.stubs.pastry.Window");
			Thread.sleep(3000);
			// The window must still be running after 3 s, and the error file is shown if it is
			// not.
			assertTrue(window.isAlive(), Program.read(dir, "err"));
			window.destroy();

			// Rewriting the properties turns the graphic monitor on for the next run, which must
			// end with exit code 0 and print no exception.
			Program.write(dir, ".LS3_pastry_properties", "graphicMonitor=true\nreportPeriod=100\n");
			Program graphic = Program.run(dir, env, EXAMPLE, "12", "2", "-topol", "Sphere", "-delay", "100");
			assertEquals(0, graphic.exit, graphic.err);
			assertTrue(graphic.out.contains("12 nodes ready"));
			assertFalse(graphic.err.contains("Exception"), graphic.err);
		} finally {
			xvfb.destroy();
		}
	}

	@Test
	void optionsHelpAndErrors() throws Exception {
		Program help = Program.run(dir, EXAMPLE, "-help");
		assertEquals(0, help.exit);
		assertTrue(help.out.contains("LS3 Pastry options:"));
		assertTrue(help.out.contains("LS3 network options:"));
		// Giving -bseed together with -bnode 0 is rejected as meaningless, with exit code 1.
		Program wrong = Program.run(dir, EXAMPLE, "4", "1", "-bnode", "0", "-bseed", "3");
		assertEquals(1, wrong.exit);
		assertTrue(wrong.err.contains("error: bootstrapSeed: meaningless"), wrong.err);
	}
}
