/*
 * Starts the given main class in a new JVM, using this JVM's java binary and class path, in a
 * given folder. Its stdout and stderr go to files "out" and "err" there. run waits up to 120
 * seconds and returns the exit code and the text of both files. start returns the live process for
 * tests that stop it themselves.
 */
package lip6.ls3;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the project in its own JVM, in a working folder, as its README command does.
 */
public final class Program {

	public final int exit;
	public final String out;
	public final String err;

	private Program(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static Program run(File dir, String mainClass, String... args) throws Exception {
		return run(dir, Map.of(), mainClass, args);
	}

	public static Program run(File dir, Map<String, String> env, String mainClass, String... args)
			throws Exception {
		Process process = start(dir, env, mainClass, args);
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(mainClass + " did not end");
		}
		// Read from files after exit, so a later run in the same folder overwrites them.
		return new Program(process.exitValue(), read(dir, "out"), read(dir, "err"));
	}

	public static Process start(File dir, Map<String, String> env, String mainClass, String... args)
			throws Exception {
		List<String> command = new ArrayList<String>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
				.redirectOutput(new File(dir, "out")).redirectError(new File(dir, "err"));
		// Extra variables are added to the inherited environment, e.g. DISPLAY from xvfb.
		builder.environment().putAll(env);
		return builder.start();
	}

	/**
	 * Starts an X server for the window tests on a display of its own, returned in DISPLAY.
	 */
	public static Process xvfb(Map<String, String> env) throws Exception {
		// Picks a display from :90 to :98 by process id, so tests in parallel JVMs usually differ.
		String display = ":" + (90 + (int) (ProcessHandle.current().pid() % 9));
		Process xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1400x900x24").start();
		// Gives the server a second to start before a window connects.
		Thread.sleep(1000);
		env.put("DISPLAY", display);
		return xvfb;
	}

	public static String read(File dir, String name) throws Exception {
		// Decoded with the platform default charset.
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	public static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}
}
