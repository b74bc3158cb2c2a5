package lip6.ls3.kernel;

/**
 * A parent class of system events.
 * 
 */

class SystemEvent extends Event {

	/**
	 * The class is package-private, so system events are only defined inside the kernel package.
	 */
	SystemEvent(Entity entity, long time) {
		super(entity, time);
	}

	public String toString() {
	  return super.toString();
	}
}
