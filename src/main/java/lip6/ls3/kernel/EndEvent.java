package lip6.ls3.kernel;

/** An <i>end</i> system event.
 */

public class EndEvent extends SystemEvent
{
	/**
	 * Null when built with the two-argument constructor.
	 */
	private Object context;


	public EndEvent(Entity entity, long tick) {
		this(entity, tick, null);
	}
	public EndEvent(Entity entity, long tick, Object context) {
		super(entity, tick);
		this.context = context;
	}


	public String toString() {
		return "END" + super.toString();
	}


	/** Returns the custom context of the event.
	 *
	 * @return   The context associated with this end event.
	 */
	public Object getContext() {
		return context;
	}
}
