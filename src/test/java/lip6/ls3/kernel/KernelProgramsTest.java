/*
 * Runs the kernel's programs in separate JVMs inside a temporary folder and checks their console
 * output, exit code and the files they write. Each test covers one feature: reports to the console
 * and a history file, several engine threads, a time limit, real time, help and errors. Others
 * cover the properties file, the fault injector and the monitor window under an X server.
 */
package lip6.ls3.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lip6.ls3.Program;

class KernelProgramsTest {

	/**
	 * The folder is new for each test, so a properties file written by one test does not reach
	 * another.
	 */
	@TempDir
	File dir;

	@Test
	void regressionTestsReportToConsoleAndHistoryFile() throws Exception {
		Program p = Program.run(dir, "lip6.ls3.kernel.test.RegressionTests", "3", "20", "-seed", "7",
				"-hisf", "run.log");
		assertEquals(0, p.exit);
		String history = Program.read(dir, "run.log");
		for (String text : new String[] { "random seed: 7", "Entity #2: terminated",
				"Event engine: 63 events scheduled (100% delivered)",
				"Event engine: terminating on events exhaustion" }) {
			assertTrue(p.out.contains(text), text + " not in " + p.out);
			assertTrue(history.contains(text), text + " not in " + history);
		}
		// The monitor line goes to stderr, not to the console report.
		assertTrue(p.err.contains("Time: "), "no monitor line in " + p.err);
	}

	@Test
	void performancesTestRunsSeveralEngineThreads() throws Exception {
		Program p = Program.run(dir, "lip6.ls3.kernel.test.PerformancesTest", "4", "1000", "1:5",
				"0:0", "10", "2", "-thrd", "2");
		assertEquals(0, p.exit);
		assertTrue(p.out.contains("maximum threads: 2"));
		assertTrue(p.out.contains("4004 events scheduled (100% delivered)"), p.out);
		Matcher checks = Pattern.compile("(\\d+) event dependency checks").matcher(p.out);
		assertTrue(checks.find());
		// More than 10 dependency checks is taken as the sign that more than one thread delivered
		// events.
		assertTrue(Integer.parseInt(checks.group(1)) > 10, "single-threaded run: " + checks.group());
	}

	@Test
	void simulationEndsAtItsTimeLimitAndFollowsRealTime() throws Exception {
		Program stopped = Program.run(dir, "lip6.ls3.kernel.test.PerformancesTest", "2", "5000",
				"0:0", "0:0", "10", "0", "-stop", "1");
		// With -stop 1, the run ends on the time limit instead of running out of events.
		assertTrue(stopped.out.contains("terminating on simulation time overrun"), stopped.out);

		Program real = Program.run(dir, "lip6.ls3.kernel.test.PerformancesTest", "2", "300",
				"0:0", "0:0", "10", "0", "-rtime");
		Matcher elapsed = Pattern.compile("([0-9.]+)s elapsed").matcher(real.out);
		assertTrue(elapsed.find(), real.out);
		// The run with -rtime must take at least 0.29 seconds of real time.
		assertTrue(Double.parseDouble(elapsed.group(1)) >= 0.29, elapsed.group());
	}

	@Test
	void optionsHelpAndErrors() throws Exception {
		Program help = Program.run(dir, "lip6.ls3.kernel.test.RegressionTests", "-help");
		assertEquals(0, help.exit);
		assertTrue(help.out.startsWith("usage: <program> #entities #events"));
		// The flag is padded to 8 columns and followed by the field's current value, 1.
		assertTrue(help.out.contains("-thrd   maximum number of processing threads (1)"));

		Program wrong = Program.run(dir, "lip6.ls3.kernel.test.RegressionTests", "2", "3", "-seed", "x");
		assertEquals(1, wrong.exit);
		// Exit code 1 comes from printTryExit, and the error names the field randomSeed, not the
		// flag.
		assertTrue(wrong.err.contains("error: randomSeed"), wrong.err);
	}

	@Test
	void entityLevelsAndDateSuffixComeFromThePropertiesFile() throws Exception {
		// The file sits in the working folder; dateSuffix makes the history file's name "history"
		// followed by the current year.
		Program.write(dir, ".LS3_kernel_properties", "ENGINE_LEVEL=4:2\ndateSuffix=yyyy\n");
		Program p = Program.run(dir, "lip6.ls3.kernel.test.RegressionTests", "1", "2");
		assertEquals(0, p.exit);
		String history = Program.read(dir, "history" + Year.now());
		assertTrue(history.contains("]: delivering INIT[Entity #0"), history);
		assertFalse(history.contains(" T Entity"), history);
		assertFalse(p.out.contains("delivering"));
	}

	@Test
	void faultInjectorReportsItsTrace() throws Exception {
		// e starts and stops with b; after the entities of two runs, e has one
		Program.write(dir, "trace", "a x y z 10 5\nb x y z 12 20\ne x y z 12 20\na x y z 30 4\n"
				+ "c x y z 31 0\nb x y z 35 10\nd x y z 36 2\nd x y z 37 2\n");
		Program p = Program.run(dir, "lip6.ls3.kernel.FaultInjector", "trace");
		assertEquals(0, p.exit);
		assertTrue(p.out.contains("1 lines skipped, 1 lines with error"), p.out);
		assertTrue(p.out.contains("trace span: 45s, entities: 3, runs: 5, activity: 1 / 3"), p.out);
		assertTrue(p.out.contains("runs histogram: [1]: 1 [2]: 2"), p.out);
		assertTrue(p.out.contains("running time: 4.000s/11.000s/20.000s"), p.out);
		// Rejected trace lines are listed in trace.err with their reason.
		String errors = Program.read(dir, "trace.err");
		assertTrue(errors.contains("c x y z 31 0: skipped"));
		assertTrue(errors.contains("d x y z 37 2: time goes backward"));
		// trace.dat holds tab-separated pairs and is compared byte for byte.
		assertEquals("0\t0\n10\t1\n12\t2\n12\t3\n15\t2\n30\t3\n32\t2\n32\t1\n34\t0\n35\t1\n",
				Program.read(dir, "trace.dat"));
	}

	@Test
	void monitorWindowShowsUnderAnXServer() throws Exception {
		Map<String, String> env = new HashMap<String, String>();
		// Starts the X server and puts its display in env for the child JVMs.
		Process xvfb = Program.xvfb(env);
		try {
			Process window = Program.start(dir, env, "lip6.ls3.kernel.Window");
			Thread.sleep(3000);
			// On failure, the message shows the window's stderr.
			assertTrue(window.isAlive(), Program.read(dir, "err"));
			window.destroy();

			// Turns the graphic monitor on for the next run through the properties file.
			Program.write(dir, ".LS3_kernel_properties", "graphicMonitor=true\nreportPeriod=100\n");
			Program run = Program.run(dir, env, "lip6.ls3.kernel.test.PerformancesTest", "2", "500",
					"0:0", "1000:1000", "10", "0");
			assertEquals(0, run.exit, run.err);
			assertTrue(run.out.contains("terminating on events exhaustion"));
			assertFalse(run.err.contains("Exception"), run.err);
		} finally {
			// The X server is stopped even when an assertion fails.
			xvfb.destroy();
		}
	}
}
