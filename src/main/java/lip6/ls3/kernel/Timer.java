package lip6.ls3.kernel;

/**
 * Time-based alarm.
 * 
 */

public final class Timer {

	private static final Engine engine = Engine.getInstance();

	/**
	 * Only the latest occurrence is held. It is set by TimeEvent.allocateNext.
	 */
	private TimeEvent next;

/**
 * Creates a timer with no scheduled time event.
 */

	Timer() {
	}

	void setNext(TimeEvent event) {
		this.next = event;
	}

/**
 * Returns the next scheduled occurrence of this timer, if any.
 */

	public TimeEvent getNext() {
		return next;
	}

/**
 * Removes the next scheduled time event, if any, from the engine.
 */

	public void reset() {

		if (next != null)
			engine.remove(next);

		next = null;
	}

/**
 * Returns {@code true} if this timer is periodic.
 */

	public boolean isPeriodic() {
		// With no pending event, the timer reports non-periodic even if earlier events had a
		// period.
		return next==null ? false : next.getPeriod() > 0;
	}
}
