package lip6.ls3.kernel;

/**
 * A control system event signalling a stop, with an optional context.
 * 
 */

public class StopEvent extends SystemEvent {

	private Object context;

/**
 * Kernel use. Creates a new stop event without context.
 * 
 * @see RestartEvent
 */

	public StopEvent(Entity entity, long time) {
		this(entity, time, null);
	}

/**
 * Kernel use. Creates a new stop event with the specified context.
 * 
 * @see RestartEvent
 */

	public StopEvent(Entity entity, long time, Object context) {
		super(entity, time);
		// Marked as a control event, like RestartEvent and TimeEvent.
		setControl(true);
		this.context = context;
	}

	public String toString() {
		return "STOP" + super.toString();
	}

/**
 * Returns the context of this stop event.
 */

	public Object getContext() {
	  return context;
	}
}
