package lip6.ls3.kernel;

/**
 * An instance of this class represents an initialization event delivered to
 * an entity, with an optional context.
 * 
 */

public class InitEvent extends SystemEvent {

	/**
	 * May be null. The two-argument constructor passes null.
	 */
	private Object context;

/**
 * Kernel use. Creates a new initialization event without context.
 */

	public InitEvent(Entity entity, long time) {
		// Unlike RestartEvent and StopEvent, no setControl(true) call is made here.
		this(entity, time, null);
	}

	public InitEvent(Entity entity, long time, Object context) {
		super(entity, time);
		this.context = context;
	}

	public String toString() {
		return "INIT" + super.toString();
	}

/**
 * Returns the context of this init event.
 */

	public Object getContext() {
		return context;
	}
}
