package lip6.ls3.kernel;

/** Base class for all discrete events. */

public class Event implements Comparable {

    static final byte CREATED = 0;
    static final byte EXECUTING = 1;
    static final byte EXECUTED = 2;

    private static final byte IS_CONTROL = 0x01;
    private static final byte IS_CANCELLED = 0x02;
    private static final byte IS_SYNCHRONIZED = 0x04;

    private static final History history = History.getInstance("Event");

    /** The sequence number matching the sequence of all events created
     *  by this application. The id cannot be modified once it has been
     *  computed. */
    private static int sequence = 0;
    private int id;

    /** The current state of this event */
    private byte state;

    /** The attributes of this event */
    private byte attributes;

    /** The deadline associated with this event */
    private long time;

    /** The entity receiving this event */
    private Entity entity;

    /** The phase of this event */
    private Phase phase;

    protected Event(Entity entity, long time) {
        // The counter is shared by all threads, so it is locked to keep ids unique and in creation
        // order. compareTo relies on that order.
        synchronized(Event.class) {
            this.id = sequence++;
        }
        this.time = time;
        this.entity = entity;
	state = CREATED;
    }

    public String toString() {
	StringBuffer result = new StringBuffer(130);
	if(isCancelled())
	    result.append("CANCELLED");
	result.append("[").append(entity).append(", ");
	result.append(Time.toDate(time)).append("]");
	return result.toString();
    }

    /** The entity target of the event. */
    public final Entity getEntity() { return entity; }
    final void setEntity(Entity entity) { this.entity = entity; }

    /** The firing time of this event. */
    public final long getTime() { return time; }
    final void setTime(long time) { this.time = time; }

    /** The phase to be used for this event. */
    public final Phase getPhase() { return phase; }
    final void setPhase(Phase phase) { this.phase = phase; }

    public final void setControl(boolean control) {
        if(control)
            attributes |= IS_CONTROL;
        else
            attributes &= ~IS_CONTROL;
    }

    final boolean isControl() { return (attributes & IS_CONTROL) != 0; }

    public final void setCancelled(boolean cancelled) {
        if(cancelled)
            attributes |= IS_CANCELLED;
        else
            attributes &= ~IS_CANCELLED;
    }

    final boolean isCancelled() { return (attributes & IS_CANCELLED) != 0; }

    public final synchronized void setSynchronized(boolean
			synchronous) {
	if(synchronous)
	    attributes |= IS_SYNCHRONIZED;
	else
	    attributes &= ~IS_SYNCHRONIZED;
    }

    final boolean isSynchronized() { return (attributes & IS_SYNCHRONIZED) != 0; }

    final synchronized boolean setState(byte state) {
	// EXECUTING is only reachable from CREATED, EXECUTED only from
	// EXECUTING; any other state is set unchecked
	if(state == EXECUTING) {
	    if(this.state != CREATED)
		return false;
	    this.state = state;
	    return true;
	} else if(state == EXECUTED) {
	    if(this.state != EXECUTING)
		return false;
	    this.state = state;
	    // This wakes threads blocked in waitExecuted().
	    notifyAll();
	    return true;
	} else {
	    this.state = state;
	    return true;
	}
    }

    final byte getState() {
	return state;
    }
    /**
     * The method returns false at once if the event is already executed. It returns true after
     * waiting, and also when interrupted, whether or not the event was executed.
     */
    final synchronized boolean waitExecuted() {
	if(state == EXECUTED)
	    return false;
	while(true) {
	    try {
		wait();
	    } catch(InterruptedException e) {
		return true;
	    }
	    if(state == EXECUTED)
		return true;
	}
    }

    /** Comparison of events: by time, then by creation order. */
    public final int
    compareTo(Object o) {
        Event event = (Event)o;
	// Earlier time sorts first, and equal times fall back to creation order. For example, events 7
	// and 3 at the same time order 3 before 7.
	if(time != event.time)
	    return time < event.time ? -1 : 1;
	return id - event.id;
    }

}
