/*
 * One method, end, which the Epilog calls from its shutdown hook.
 */
package lip6.util;

/**
 * An object that must be ended, e.g. by the {@link Epilog} at shutdown.
 */
public interface Endable {

	public void end();
}
