/*
 * Fills public fields of a subclass by reflection, from a properties file and from command-line
 * flags, and prints help, errors and choice labels from the same options table. Configurations
 * form a chain: parseArgs lets the underlying one take its flags first and passes on what is left.
 * Help, error state and representations are looked up down the chain. Errors only set a flag, so
 * callers end with printTryExit or parseDone.
 */
package lip6.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the configurations: the properties read from a file of the working folder, and the
 * public fields of the subclass, set from that file and from the command line.
 *
 * <p>
 * Each row of the options table holds a flag, the name of the field it sets and a help text;
 * rows without a flag are help headings. A configuration may be chained to an underlying one,
 * which parses the arguments first and whose properties are the defaults of this one.
 */
public class Configuration extends java.util.Properties {

	/**
	 * The first level of the chain to see this flag drops it from the arguments, so helpRequested
	 * must search the chain.
	 */
	private static final String HELP = "-help";

	/**
	 * The choices that a help text lists, e.g. "[0:standard|1:consistent]".
	 */
	private static final Pattern CHOICES = Pattern.compile("\\[([^\\]]*)\\]");

	/**
	 * Each row is {flag, field name, help text}. A null flag marks a heading, whose text is in the
	 * third column.
	 */
	private String[][] options;

	private String fileName;

	private Configuration underlying;

	private boolean help;

	private boolean error;

	private int parseMode;

	protected Configuration(String[][] options, String fileName) {
		this(options, fileName, null);
	}

	protected Configuration(String[][] options, String fileName, Configuration underlying) {
		// Makes the underlying configuration the Properties defaults, so getProperty falls back to
		// it.
		super(underlying);
		this.options = options;
		this.fileName = fileName;
		this.underlying = underlying;
	}

/**
 * Reads the properties file of the working folder, if any. Each key that names a public field of
 * this configuration sets it.
 */
	protected void loadFile() {
		try (InputStream input = new FileInputStream(fileName)) {
			load(input);
		} catch (Exception e) {
			// no file: the fields keep their defaults
			return;
		}
		// stringPropertyNames also lists keys inherited from the underlying configuration.
		// containsKey sees only this file's own keys, so only those set fields here.
		for (String key : stringPropertyNames()) {
			if (!containsKey(key))
				continue;
			try {
				Field field = getClass().getField(key);
				setField(field, getProperty(key).trim());
			} catch (NoSuchFieldException e) {
				// not a field: the key stays readable as a property
			} catch (Exception e) {
				// A bad value, such as "x" for an int field, reports an error and sets the error
				// flag; the other keys are still applied.
				printError(key, "value parsing error in " + fileName + " (" + e + ")");
			}
		}
	}

	/**
	 * A missing key gives a NullPointerException from trim and a non-number gives a
	 * NumberFormatException; both return the default. For example, an absent "L1L3.NetworkLatency"
	 * with default 3 gives 3.
	 */
	public long getProperty(String key, long defaultValue) {
		try {
			return Long.parseLong(getProperty(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public float getProperty(String key, float defaultValue) {
		try {
			return Float.parseFloat(getProperty(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

/**
 * Sets the fields of the flags found in the arguments, after the underlying configuration has
 * taken its own, and returns the arguments left, in order. Mode 0 only parses; subclasses do the
 * rest for the other modes.
 */
	public String[] parseArgs(String[] args, int mode) {
		// Nonzero modes are passed down as 1, so any extra work of higher modes happens only at
		// this level.
		if (underlying != null)
			args = underlying.parseArgs(args, mode == 0 ? 0 : 1);
		ArrayList<String> remaining = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals(HELP)) {
				help = true;
				continue;
			}
			String name = getFieldName(arg);
			if (name == null) {
				remaining.add(arg);
				continue;
			}
			try {
				Field field = getClass().getField(name);
				// A boolean flag takes the next argument only when it is literally "true" or
				// "false". So "-prior -stop" sets true and leaves "-stop" to be parsed next.
				if (field.getType() == boolean.class) {
					String value = "true";
					if (i + 1 < args.length
							&& (args[i + 1].equals("true") || args[i + 1].equals("false")))
						value = args[++i];
					setField(field, value);
				} else if (i + 1 < args.length)
					setField(field, args[++i]);
				else
					printError(name, "missing value for " + arg);
			} catch (Exception e) {
				// The error names the field, not the flag, e.g. "randomSeed" for "-seed x".
				printError(name, "value parsing error (" + e + ")");
			}
		}
		return remaining.toArray(new String[0]);
	}

	public boolean helpRequested() {
		return help || underlying != null && underlying.helpRequested();
	}

/**
 * Prints the usage line and the options of the whole chain, then exits.
 */
	public void printHelpExit(String usage) {
		System.out.println(usage);
		printHelp();
		System.exit(0);
	}

	private void printHelp() {
		if (underlying != null)
			underlying.printHelp();
		for (String[] option : options) {
			if (option[0] == null) {
				System.out.println(option[2]);
				continue;
			}
			String value = "";
			try {
				// Shows the field's current value, e.g. " (1)"; a row whose field is missing
				// prints with no value.
				value = " (" + getClass().getField(option[1]).get(this) + ")";
			} catch (Exception e) {
				// no current value to show
			}
			// Flags are padded to 8 columns, so "-thrd" gets three spaces before its help text.
			System.out.println("  " + Format.pad(option[0], 8) + option[2] + value);
		}
	}

	public void printError(String name, String message) {
		error = true;
		System.err.println("error: " + name + ": " + message);
	}

	public void printWarning(String name, String message) {
		System.err.println("warning: " + name + ": " + message);
	}

	public boolean errorOccurred() {
		return error || underlying != null && underlying.errorOccurred();
	}

	public void printTryExit() {
		System.err.println("try '" + HELP + "' for more information");
		System.exit(1);
	}

	public void setParseMode(int mode) {
		parseMode = mode;
	}

/**
 * In mode 2 each argument left over is an error.
 */
	public void printUnknown(String[] args) {
		if (parseMode != 2)
			return;
		for (String arg : args)
			printError(arg, "unknown argument");
	}

/**
 * Ends parsing: exits when an error was printed.
 */
	public void parseDone() {
		if (errorOccurred())
			printTryExit();
	}

/**
 * Returns the label that the help text of the field gives its current value, e.g. "consistent"
 * for a value of 1 in "[0:standard|1:consistent]", or null when none is listed.
 */
	public String getRepresentation(String name) {
		// Only the first row whose field name matches is used. Its value, as text, is compared
		// with each "value:label" pair of each bracketed group.
		for (String[] option : options) {
			if (!name.equals(option[1]))
				continue;
			try {
				String value = String.valueOf(getClass().getField(name).get(this));
				Matcher matcher = CHOICES.matcher(option[2]);
				while (matcher.find())
					for (String choice : matcher.group(1).split("\\|")) {
						String[] pair = choice.split(":", 2);
						if (pair.length == 2 && pair[0].equals(value))
							return pair[1];
					}
			} catch (Exception e) {
				// no such field
			}
			// A row that names the field but lists no matching value ends the search here, without
			// asking the underlying configuration; e.g. simulationEnd at 5 gives null.
			return null;
		}
		// Fields missing from this table are looked up down the chain, so the network
		// configuration answers for the kernel's simulationEnd.
		return underlying == null ? null : underlying.getRepresentation(name);
	}

	public static boolean isNullString(String string) {
		return string == null || string.trim().length() == 0;
	}

	private String getFieldName(String flag) {
		for (String[] option : options)
			if (flag.equals(option[0]))
				return option[1];
		return null;
	}

	private void setField(Field field, String value) throws Exception {
		Class<?> type = field.getType();
		if (type == int.class)
			field.setInt(this, Integer.parseInt(value));
		else if (type == long.class)
			field.setLong(this, Long.parseLong(value));
		else if (type == float.class)
			field.setFloat(this, Float.parseFloat(value));
		else if (type == boolean.class)
			field.setBoolean(this, Boolean.parseBoolean(value));
		else
			field.set(this, value);
	}
}
