package lip6.ls3.kernel;

/**
 * A control system event signalling a restart, with an optional context.
 * 
 */

public class RestartEvent extends SystemEvent {

	private Object context;

/**
 * Kernel use. Creates a new restart event without context.
 */

	public RestartEvent(Entity entity, long time) {
		this(entity, time, null);
	}

/**
 * Kernel use. Creates a new restart event with the specified context.
 */

	public RestartEvent(Entity entity, long time, Object context) {
		super(entity, time);
		setControl(true);
		this.context = context;
	}

	public String toString() {
		return "RESTART" + super.toString();
	}

/**
 * Returns the context of this restart event.
 */

	public Object getContext() {
	  return context;
	}
}
