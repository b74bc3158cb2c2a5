/*
 * Timestamps log lines with the kernel's virtual time and writes them to one shared history
 * stream, which is a file or else the console. The default instance opens the stream. Instances
 * from getInstance(String) carry only their own log and output levels, while the stream, the
 * pending buffer and the raw flag are static and shared. Each log call filters by level, prefixes
 * date, level and logger, then prints at once or holds lines stamped ahead of engine time until
 * engine time reaches them; end() drains the rest.
 */
package lip6.ls3.kernel;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import lip6.util.Endable;
import lip6.util.Epilog;
import lip6.util.Format;
import lip6.util.Output;

/**
 * An instance of this class is used to log messages. All messages are
 * timestamped with the kernel's virtual time. There are five logging levels:
 * errors, warnings, information messages, performance (monitoring) messages
 * and trace messages.
 * 
 */

public final class History implements Output, Endable {
/**
 * Maps integers to corresponding log levels
 */
	public static final String[] LEVEL = {"E", "W", "I", "P", "T"};
	public static final int NO_TRACE = -1;
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFORMATION = 2;
	public static final int PERFORMANCE = 3;
	public static final int TRACE = 4;

	private static final KernelConfiguration configuration =
												KernelConfiguration.getInstance();

	private static Engine engine;
	
	private static final History instance = new History();

	private static String historyName;

	private static String historySuffix;

	private static boolean raw;

	private static PrintStream stream;

	private static SortedSet<Record> buffer;

	private int logLevel;

	private int outputLevel;


	/**
	 * Pending line. The sequence id breaks ties at equal times, so such records both stay in the
	 * TreeSet rather than comparing equal, and they leave in creation order.
	 */
	private static class Record implements Comparable {

		private static int sequence = 0;

		private int id;

		long time;

		boolean output;

		String message;


		Record(long time, boolean output, String message) {
			synchronized(Record.class) {
				id = sequence++;
			}
			this.time = time;
			this.output = output;
			this.message = message;
		}

		public int compareTo(Object o) {
			Record r = (Record)o;
			if (time != r.time)
				return (time < r.time) ? -1 : 1;
			return (id - r.id);
		}
	}


	private History() {

		raw = false;

		buffer = new TreeSet<Record>();

		logLevel = configuration.logLevel;

		outputLevel = configuration.outputLevel;

		// If the history file cannot be opened, history lines go to System.out. Console echo is
		// then switched off, for every instance, so each line is not printed twice.
		stream = openHistory();
		if (stream == null) {
			stream = System.out;
			outputLevel = NO_TRACE;
		}

		// Only the default instance registers, so end() drains and closes the shared stream once.
		Epilog.addEnd(this);
	}

	private History(String entityName) {

		logLevel = configuration.logLevel;

		outputLevel = configuration.outputLevel;

		if (entityName == null)
			return;

		// Reads a property such as LS3RANDOM_LEVEL holding "log:output", and each part can only
		// raise the global level. With globals 2:2, "4:0" gives logLevel 4 and outputLevel 2.
		// Without a colon, logLevel is set and the caught index error leaves outputLevel
		// unchanged.
		String entityKey = entityName.toUpperCase() + "_LEVEL";

		String entityProperty = configuration.getProperty(entityKey);
			if (KernelConfiguration.isNullString(entityProperty))
				return;

		String[] entityLevel = entityProperty.split(":");
		try {
			logLevel = Math.max(Integer.parseInt(entityLevel[0]), logLevel);
			outputLevel = Math.max(Integer.parseInt(entityLevel[1]), outputLevel);
		} catch (Exception e) {
			// ignore entity message level
		}

		// Sets the shared raw flag, so after a flush every instance prints lines at once.
		if (KernelConfiguration.getInstance().realTime)
			setRawMode(true);
	}

	public static History getInstance() {
		return instance;
	}

	public static History getInstance(String entityName) {
		if (entityName != null)
			return new History(entityName);

		return instance;
	}

	public static String getHistoryName() {
		return historyName;
	}

	public static String getHistorySuffix() {
		return historySuffix;
	}

/**
 * Kernel end. Write history
 */
	public void end() {

		unbuffer(Long.MAX_VALUE);
		// The console stays open when it stands in for the history file.
		if (stream != System.out)
			stream.close();
	}

	public int getLevel() {
		return logLevel;
	}

	public void println(String message) {
		information(message);
	}

	public void error(String message) {
		log(ERROR, Entity.currentEntity(), message);
	}

	public void warning(String message) {
		log(WARNING, Entity.currentEntity(), message);
	}

	public void information(String message) {
		log(INFORMATION, Entity.currentEntity(), message);
	}

	public void performance(String message) {
		log(PERFORMANCE, Entity.currentEntity(), message);
	}

	public void trace(String message) {
		log(TRACE, Entity.currentEntity(), message);
	}

	public void error(Logger logger, String message) {
		log(ERROR, logger, message);
	}

	public void warning(Logger logger, String message) {
		log(WARNING, logger, message);
	}

	public void information(Logger logger, String message) {
		log(INFORMATION, logger, message);
	}

	public void performance(Logger logger, String message) {
		log(PERFORMANCE, logger, message);
	}

	public void trace(Logger logger, String message) {
		log(TRACE, logger, message);
	}

	public void setRawMode(boolean flag) {
		// Same lock as log(), so no line can be buffered between the flush and the flag change.
		synchronized(History.class) {
			if (flag)
				unbuffer(Long.MAX_VALUE);
			raw = flag;
		}
	}


	private void log(int level, Logger logger, String message) {

		if (level > logLevel)
			return;

		long engineTime;

		// The engine is fetched lazily, and the first logged line is stamped with time 0.
		if (engine == null) {
			engine = Engine.getInstance();
			engineTime = 0;
		}
		else
			engineTime = engine.getTime();

		long messageTime;

		StringBuilder m = new StringBuilder(132);

		if (logger == null) {
			messageTime = engineTime;
			m.append(Time.toDate(messageTime)).append(" ");
			m.append(LEVEL[level]).append(" ");
		}

		else {
			messageTime = logger.getTime();
			// Untimed loggers and past times move up to engine time and print at once.
			if (messageTime == Logger.REFERENCE_TIME || messageTime < engineTime)
				messageTime = engineTime;
			m.append(Time.toDate(messageTime)).append(" ");
			m.append(LEVEL[level]).append(" ");
			m.append(logger).append(": ");
		}

		m.append(message);
		message = m.toString();

		synchronized(History.class) {

			unbuffer(engineTime);

			// Console echo happens only for levels within outputLevel and only while the main
			// stream is a file, so no line shows twice.
			boolean output = level <= outputLevel && stream != System.out;

			// With engine time at 5 s and a logger at 7 s the line is buffered; the first log call
			// at engine time 7 s or later flushes it before its own line.
			if (messageTime == engineTime || raw) {
				stream.println(message);
				if (output)
					System.out.print(Format.pad(message, 132) + "\n");
				return;
			}

			buffer(messageTime, output, message);
		}
	}

	private void buffer(long time, boolean output, String message) {

		if (!buffer.add(new Record(time, output, message)))
			System.out.print("error: " + "'" + message + "' not buffered " +
								"in history" + "\n");
	}

	private void unbuffer(long time) {

		Record r;

		// The set is time-ordered, so stopping at the first record past the limit skips nothing
		// due.
		while (!buffer.isEmpty() && (r = buffer.first()).time <= time) {
			stream.println(r.message);
			if (r.output)
				System.out.print(Format.pad(r.message, 132) + "\n");

			if (!buffer.remove(r))
				System.out.print("error: " + "'" + r + "' not removed " +
									"from history" + "\n");
		}
	}

	private static PrintStream openHistory() {

		historySuffix = "";
		if (!KernelConfiguration.isNullString(configuration.dateSuffix)) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(configuration.dateSuffix);
				historySuffix = df.format(new Date());
			} catch (Exception e) {
				// suffix not appended to history name if format is ill-defined
			}
		}

		String historyFile = configuration.historyFile;
		if (!KernelConfiguration.isNullString(historyFile))
			historyFile += historySuffix;

		try {
			// The file is truncated. With a 1 MB buffer and no auto-flush, lines may reach disk
			// only when the buffer fills or end() closes it; any failure returns null.
			FileOutputStream fos = new FileOutputStream(historyFile, false);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 1024);
			return new PrintStream(bos, false);
		} catch (Exception e) {
			// history not opened
		}

		return null;
	}
}
