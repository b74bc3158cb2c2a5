/*
 * Keeps a static main Endable and an ordered list of others. A shutdown hook, registered when the
 * class is first loaded, ends them all.
 */
package lip6.util;

import java.util.ArrayList;

/**
 * Ends registered objects when the JVM shuts down, including through System.exit. The main object
 * is ended first, then every registered one in the reverse order of registration.
 */
public final class Epilog {

	private static Endable main;

	private static final ArrayList<Endable> ends = new ArrayList<Endable>();

	static {
		// Runs in the static initializer, so the hook exists from the first use of the class.
		Runtime.getRuntime().addShutdownHook(new Thread("Epilog") {

			public void run() {
				Endable[] all;
				synchronized(Epilog.class) {
					// Copied under the class lock, so the ends run without holding it.
					all = ends.toArray(new Endable[0]);
				}
				if (main != null)
					end(main);
				for (int i = all.length - 1; i >= 0; i--)
					end(all[i]);
			}
		});
	}

	private Epilog() {
	}

	public static synchronized void setMain(Endable endable) {
		main = endable;
	}

	public static synchronized void addEnd(Endable endable) {
		ends.add(endable);
	}

	/**
	 * A failing end is reported and does not keep the others from ending.
	 */
	private static void end(Endable endable) {
		try {
			endable.end();
		} catch (Throwable e) {
			System.err.println("Epilog: " + endable + ": " + e);
		}
	}
}
