package lip6.util;

/**
 * A source of time, e.g. the time of an engine or of an entity.
 */
public interface Clock {

/**
 * Returns the current time of this clock in milliseconds.
 */
	public long currentTimeMillis();
}
