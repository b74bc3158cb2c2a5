package lip6.ls3.kernel;

/**
 * Simulation phase: a phase number associated with an event.
 * 
 */

final class Phase implements Comparable {

	private static int sequence = 0;

	private int id;

	private int number;

	private Event event;


	Phase(int number, Event event) {

		synchronized(Phase.class) {
			// The unique id breaks ties, so phases with equal numbers keep creation order and stay
			// distinct in sorted sets.
			id = sequence++;
		}
		this.number = number;
		this.event = event;
	}

	public String toString() {
		return "Phase[" + number + ", " + event + "]";
	}

	int getNumber() {
		return number;
	}

	Event getEvent() {
	  return event;
	}
	
	void setEvent(Event ev) {
		this.event = ev;
	}
	
	/**
	 * Orders phases by number; phases with equal numbers are ordered
	 * by the unique {@link #id} assigned to each phase.
	 */
	public int compareTo(Object o) {
		Phase p = (Phase)o;
		if (number != p.number)
			return number-p.number;
		else 
			return (id - p.id);
	}
}
