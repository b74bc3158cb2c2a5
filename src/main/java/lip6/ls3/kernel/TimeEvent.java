package lip6.ls3.kernel;

/**
 * An event associated with a timer.
 * 
 */

public class TimeEvent extends Event {

	/**
	 * The period is in nanoseconds. 0 means a one-shot event.
	 */
	private long period;

	private Timer timer;

	private Object context;


/**
 * Kernel use. Creates a new non-periodic time event for the given entity.
 */

	TimeEvent(Entity entity, long time, Timer timer) {
		this(entity, time, 0, timer, null);
	}

/**
 * Kernel use. Creates a new time event for the given entity with the specified
 * period.
 */

	TimeEvent(Entity entity, long time, long period, Timer timer, Object context) {
		super(entity, time);
		setControl(true);
		this.period = period;
		this.timer = timer;
		this.context = context;
	}

	public String toString() {
		return "TIME[" + getEntity() + ", " + Time.toDate(getTime()) +
			", " + Time.toElapsed(period) + ", " + context + "]";
	}

/**
 * Returns the period of this time event.
 */

	public long getPeriod() {
	  return period;
	}

/**
 * Returns the context of this time event.
 */

	public Object getContext() {
	  return context;
	}

/**
 * Returns the next scheduled occurrence of this time event, if any.
 */

	public TimeEvent getNext() {
	  // This is the timer's current pending event, which is not necessarily this event's
	  // successor.
	  return timer.getNext();
	}

	/**
	 * Records the next occurrence in the shared timer without scheduling it. For example, time 10
	 * s with period 2 s gives 12 s. A one-shot event clears the timer instead.
	 */
	TimeEvent allocateNext() {
		if (period==0) {
			timer.setNext(null);
			return null;
		}
		TimeEvent event = new TimeEvent(getEntity(), getTime() + period,
			period, timer, context);
		timer.setNext(event);
		return event;
	}
}
