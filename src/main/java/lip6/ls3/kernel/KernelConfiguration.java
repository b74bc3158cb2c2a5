/*
 * Holds kernel settings as public fields in a single instance, built with the
 * ".LS3_kernel_properties" name and loadFile(). Each OPTIONS row pairs a command-line flag with a
 * field name and help text, and rows with null flags are headings. Parsing in any mode but 0 also
 * derives the runtime log and output levels and applies real-time constraints.
 */
package lip6.ls3.kernel;

import lip6.util.Configuration;

/**
 * Kernel configuration
 * 
 */

public final class KernelConfiguration extends Configuration {

	private static final String[][] OPTIONS = {

{null, null, "LS3 kernel options:"},

{"-seed", "randomSeed", "seed of LS3 random number generators"},
{"-ptime", "processingTime", "aggregate actual processing time of events"},
{"-rtime", "realTime", "process events according to real time"},

{null, null, ""},

{"-hisf", "historyFile", "name of the history file"},
{"-mlev", "messageLevel", "level of [logged:output] messages"},

{"-thrd", "maxThreads", "maximum number of processing threads"},
{"-stop", "simulationEnd", "end of simulation [-1:never|0:main " +
			"events exhaustion|>0:virtual time limit (in second)]"}
};

	private static final KernelConfiguration instance =
												new KernelConfiguration();

	/**
	 * LS3Random.RANDOM seeds from the timer.
	 */
	public long randomSeed = LS3Random.RANDOM;

	public long maxWaitTime = 3000;

	public long simulationEnd = 0;

	public boolean processingTime = true;

	public boolean realTime = false;

	public long reportPeriod = 1000;

	public boolean graphicMonitor = false;

	public long tuningPeriod = 500;

	public int maxThreads = 1;

	public String historyFile = "history";

	public String dateSuffix = "";

	public String messageLevel = "2:2";

/**
 * Run time level of output messages
 */
	public int outputLevel;

/**
 * Run time level of logged messages
 */
	public int logLevel;


	private KernelConfiguration() {

		super(OPTIONS, ".LS3_kernel_properties");

		loadFile();
	}

	public static KernelConfiguration getInstance() {
		return instance;
	}


	public String[] parseArgs(String[] args, int mode) {

		if (mode == 0)
			return super.parseArgs(args, 0);

		String[] unknown = super.parseArgs(args, 1);

		// messageLevel is "log:output", so the default "2:2" gives 2 and 2, and "3:1" gives
		// logLevel 3 and outputLevel 1. A bad value leaves the earlier levels, or sets only the
		// first.
		String[] level = messageLevel.split(":");
		try {
			logLevel = Integer.parseInt(level[0]);
			outputLevel = Integer.parseInt(level[1]);
		} catch (Exception e) {
			// message levels not updated
		}

		// Real-time runs force single-threaded processing with processing time aggregated.
		if (realTime) {
			processingTime = true;
			maxThreads = 1;
		}

		if (mode == 2) {
			setParseMode(2);
			printUnknown(unknown);
		}

		parseDone();

		return unknown;
	}
}
