package lip6.ls3.kernel;

/**
 * Data structure for history message logging
 * 
 */

public interface Logger {
/**
 * Logger's time used for messages without explicit timestamping
 */
	public final long REFERENCE_TIME = -1;

/**
 * Returns the logger's date
 * 
 * @return the logger's date
 */

	public long getTime();

/**
 * Returns the logger identification string
 * 
 */

	public String toString();
}
