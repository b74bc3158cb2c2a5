package lip6.ls3.kernel;

/**
 * An event associated with an entity execution.
 * 
 */

public class RunEvent extends Event {

	/**
	 * Shared placeholder used when no entity is given. Its toString makes such events
	 * recognizable.
	 */
	private static final Entity runner = new Entity() {

		public String toString() {
			return "Default entity";
		}
	};

	/**
	 * Because of this no-op, getRunnable never returns null.
	 */
	private static final Runnable nop = new Runnable() {

		public void run() {
		}
	};

	private Runnable runnable;

/**
 * Creates a run event with specified fire times and parameters; the runnable
 * method of a new run event defaults to the execution of an empty method.
 * 
 * @param entity facility to execute the run request
 * @param time the simulated time at which the event will be delivered
 * @param runnable the method to run at the given time
 */

	public RunEvent(Entity entity, long time, Runnable runnable) {
		super(entity!=null ? entity : runner, time);
		this.runnable = runnable!=null ? runnable : nop;
	}

/**
 * Returns the runnable of this run event.
 */

	public Runnable getRunnable() {
		return runnable;
	}
	
	public String toString() {
		return "RUN[" + getEntity() + ", " + Time.toDate(getTime()) +
			", " + runnable + "]";
	}
}
