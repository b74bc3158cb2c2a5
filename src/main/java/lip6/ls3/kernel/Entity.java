package lip6.ls3.kernel;

import lip6.util.Clock;

/**
 *  Base class for discrete-event simulation entities.
 *
 *  <p> The entity keeps its own time.
 *  A loop-based entity leaves its run() loop when it receives an EndEvent.
 *  <p> Subclasses are encouraged to implement, for each type of event
 *  they are interested in, one of its methods.
 *
 */

public class Entity implements Runnable, Logger, Clock {

    public static final byte STOPPED = 0;
    public static final byte RUNNING = 1;

    /** Flags values */
    private static final byte AGGREGATION     = 0x01;
    private static final byte SYNCHRONOUS     = 0x02;

    /** Is conditional waiting enabled ? */
    private static final boolean CONDITIONAL_WAIT_ENABLED = false;

    /** getEvent() state values */
    private static final int DONE      = 0;
    private static final int RUN       = 1;
    private static final int PROCESS   = 2;
    private static final int INTERRUPT = 3;

    /** The configuration */
    private static final KernelConfiguration configuration =
                                            KernelConfiguration.getInstance();

    private static final History history =
				History.getInstance("Entity");

    /** The scheduling engine */
    private static final Engine engine = Engine.getInstance();

    /** Entity own attributes */
    private byte mode;
    private byte state = RUNNING;

    /** This entity own clock */
    private long time, last;

    /** The context object bound to this entity when running its thread */
    private Context context;

    /** Constructor */
    protected Entity() {
        if(configuration.processingTime)
            mode |= AGGREGATION;
        last = 0;
    }

    /** Change the way events are delivered. In this mode, the delivering
     *  thread suspends its execution until the entity has fully processed
     *  the transmitted event, which is handed to the entity's getEvent()
     *  loop instead of the event handler methods. */
    public final void
    setSynchronous() {
	mode |= SYNCHRONOUS;
    }

    /** Tells whether this entity is in synchronous mode. */
    private boolean
    isSynchronous() {
	return (mode & SYNCHRONOUS) != 0;
    }

    public String toString() { return super.toString(); }

    /** Get the state of this entity (RUNNING or STOPPED). */
    public final byte getState() { return state; }

    /* Standard event handler methods */

    /** Handler of the InitEvent. */
    public void init(InitEvent event) { information("initialized"); }

    /** Handler of the StopEvent, which moves the entity to STOPPED state. */
    protected void stop(StopEvent event) { information("stopped"); }

    /** Handler of the RestartEvent, which moves the entity back to
     *  RUNNING state. */
    protected void restart(RestartEvent event) { information("restarted"); }

    /** Handler of the EndEvent. */
    public void end(EndEvent event) { information("terminated"); }

    /* Time manipulation methods */
    public final long getTime() {
        // In aggregation mode the time spent running since the context was bound counts as
        // simulated time. For example, time 5000, context.start 100 and a timer reading of 350
        // give 5250.
        if((mode&AGGREGATION) != 0 && context != null)
            return time + (Time.timerTime()-context.start);
        else
            return time;
    }

    /**
     * Elapsed processing time is folded in first, so the increment adds to the up-to-date clock. A
     * zero or negative increment is ignored.
     */
    public final void advanceTime(long inc) {
	setTime();
	if(inc > 0)
	    time += inc;
    }

    /** Moves the entity time forward to the time of the given event (or to
     *  the engine time if no event is given). Fails if that time is earlier
     *  than the last time set. */
    private void setTime(Event event) {
	// With no event, as when an imported entity is bound, the entity follows the engine clock.
	long time = event == null ? engine.getTime() : event.getTime();
        // last holds the latest event time delivered. Deliveries must come in non-decreasing time
        // order, or the call logs and throws.
        if(time < last) {
            error("scheduling error: "+event+" should have occured before "
		+ Time.toDate(last));
	    throw new RuntimeException(
		"scheduling error on " + this);
	}
        last = time;
	// The entity clock never moves backward. If processing already carried it past the event time,
	// it is kept.
	if(this.time < time)
	    this.time = time;
        // This restarts the processing-time measurement, so time spent before this delivery is not
        // counted twice.
        if((mode&AGGREGATION) != 0 && context != null)
            context.start = Time.timerTime();
    }

    private void setTime() {
        // Elapsed timer time is added to the clock and context.start is reset. Calling this twice
        // in a row therefore adds the time only once.
        if((mode&AGGREGATION) != 0 && context != null) {
            long now = Time.timerTime();
            time += (now-context.start);
            context.start = now;
        }
    }

    /** {@inheritDoc} */
    public final long currentTimeMillis() {
	// Entity time is in nanoseconds. For example, 2,500,000,000 ns gives 2500 ms.
	return getTime() / Time.ONE_MILLIS;
    }

    /** Sets a one-shot timer to event due to the given delay (in nanoseconds)
     *  from current time. A 0 delay sets the timer to be due as soon as
     *  possible. Return null in case of negative delay. See the Timer class
     *  to manage timer arming and reseting. */
    public final Timer setTimer(long delay) {
        return setTimer(delay, 0, null);
    }

    public final Timer setTimer(long delay, Object caller) {
        return setTimer(delay, 0, caller);
    }

    /** Set a recurrent timer to event due to the given delay (in nanoseconds)
     *  and to period. Return null in case of negative delay or negative
     *  period. See the Timer class to manage timer arming and reseting. */
    public final Timer setTimer(long delay, long period) {
        return setTimer(delay, period, null);
    }

    public final Timer setTimer(long delay, long period, Object caller) {
        Timer timer = new Timer();
	// Negative values log an error and return null, even though a Timer was already built.
	if(delay < 0 || period < 0) {
            error("cannot set a negative delay or negative period timer");
	    return null;
	}
        // The due time is relative to getTime(), which includes aggregated processing time. The
        // timer only records the event if the engine accepted it.
        TimeEvent event = new TimeEvent(this, getTime()+delay, period, timer, caller);
        if(schedule(event))
            timer.setNext(event);
        return timer;
    }

    /** Sets a timer with a given phase. No check is made on delay and period. */
    public final Timer setTimer(int phase, long delay, long period, Object caller) {
        Timer timer = new Timer();
        // Unlike the other variants, negative delay or period is not rejected here.
        TimeEvent event = new TimeEvent(this, getTime()+delay, period, timer, caller);
        if(schedule(event, phase))
            timer.setNext(event);
        return timer;
    }

    /** Return the entity currently executed by the calling thread, if any,
     *  null otherwise. */
    public static final Entity
    currentEntity() {
        Context context = Context.currentContext();
        if(context != null)
            return context.entity;
        else
            return null;
    }

    /** If an entity is given, bind it to the current context (creating
     *  the context if needed) and return the previous entity; the given
     *  entity is imported if and only if the imported flag is true.
     *  Otherwise, release the current entity and return it. */
    public static final Entity
    currentEntity(Entity entity, boolean imported) {
        Context context = Context.currentContext();
        // A context is created only when binding an entity. Releasing with no context falls
        // through to the exception.
        if(context == null && entity != null)
            context = Context.createContext();
        if(entity != null) {
            Entity old = context.entity;
            context.entity = entity;
            // Importing binds the entity to this thread's context, and may block while another
            // thread holds the entity.
            if(imported)
                entity.setContext(context, null);
            return old;
        } else if(context != null && context.entity != null) {
            Entity old = context.entity;
            // This unbinds the entity's context and wakes threads waiting to deliver to it.
            context.entity.setContext();
            return old;
        } else
            throw new RuntimeException("program logic error: no entity is currently executing");
    }

    /** Bind the calling thread to the given context and sent the event
     *  given to the entity. Block if the entity is already executing. */
    private synchronized void
    setContext(Context context, Event event) {
        try {
            // Only one context may be bound at a time. The call waits again when another
            // deliverer took the entity first, and fails once maxWaitTime has passed with the
            // entity still bound. A maxWaitTime of 0 makes Object.wait block with no timeout.
            long end = System.currentTimeMillis() + configuration.maxWaitTime;
            while(this.context != null) {
		wait(configuration.maxWaitTime);
		if(this.context != null && configuration.maxWaitTime > 0
		   && System.currentTimeMillis() >= end)
		    throw new RuntimeException(
		        "waited too long: possible dead-lock occurred");
	    }
            this.context = context;
            context.entity = this;
            context.event = event;
            // The clock moves only after the context is bound, so the aggregation start is reset
            // against the new context.
            setTime(event);
            // In synchronous mode this wakes the entity's own thread, which is blocked in
            // waitEvent().
            if((mode&SYNCHRONOUS) != 0)
                notifyAll();
        } catch(InterruptedException e) {
            error("received "+e);
        }
    }

    /** Unbind the calling thread to its associated context and entity */
    private synchronized void
    setContext() {
        // Processing time is folded in while the context is still set, because getTime() ignores
        // it once the context is null.
        setTime();
        this.context = null;
        // This wakes deliverers blocked in setContext() or waitCompletion().
        notifyAll();
    }

    /** Block until a context is bound to this entity, then make it
     *  the context of the calling thread. */
    private synchronized void
    waitEvent() {
        try {
            while(context == null)
                wait();
            // The entity thread adopts the deliverer's context, so currentEntity() answers from
            // that thread too.
            Context.currentContext(context);
        } catch(InterruptedException e) {
            error("received "+e);
        }
    }

    /** Wait for the completion of the current event dispatching.
     *  In fact, the just-delivered event is being processed. */
    private synchronized void
    waitCompletion() {
        try {
            while(context != null)
                wait();
        } catch(InterruptedException e) {
            error("received "+e);
        }
    }

    /** Delivery method. Binds the entity to the calling thread. In
     *  synchronous mode, waits until the entity has processed the event;
     *  otherwise dispatches the event directly. */
    final void
    deliver(Event event, Context context) throws Throwable {
        // Here the deliverer does not dispatch. The entity thread does so in getEvent() and
        // unbinds on its next call, which releases waitCompletion().
        if((mode&SYNCHRONOUS) != 0) {
            setContext(context, event);
            waitCompletion();
        } else {
            try {
                setContext(context, event);
                dispatch(event);
            } catch(Throwable w) {
		error("internal error occured: "+w);
                w.printStackTrace();
		throw w;
            } finally {
                // The entity is always unbound, even when a handler throws, so later deliverers
                // are not blocked. The throwable is rethrown after logging.
                setContext();
            }
        }
    }

    /** Deliver an event according to the state of the receiving entity.
     *  Stopped entities receive no events other than system events.
     *  A cancelled event is skipped. Return true if the event has
     *  to be handled by the caller of getEvent() (synchronous mode). */
    private boolean
    dispatch(Event event) {
        // System events are handled whatever the state, so a stopped entity still receives Restart
        // and End events. A return of true hands the event to the caller of getEvent().
        if(event.isCancelled()) {
            trace("skipping   "+event);
            return false;
        }
        if(event instanceof SystemEvent) {
            if(event instanceof InitEvent) {
                state = RUNNING;
                trace("initialized");
                if((mode & SYNCHRONOUS) == 0) {
                    init((InitEvent)event);
                    return false;
                } else
                    return true;
            } else if(event instanceof StopEvent) {
                state = STOPPED;
                trace("stopped");
                if((mode & SYNCHRONOUS) == 0) {
                    stop((StopEvent)event);
                    return false;
                } else
                    return true;
            } else if(event instanceof RestartEvent) {
                state = RUNNING;
                trace("restarted");
                if((mode & SYNCHRONOUS) == 0) {
                    restart((RestartEvent)event);
                    return false;
                } else
                    return true;
            } else if(event instanceof EndEvent) {
                state = STOPPED;
                trace("ended");
                if((mode & SYNCHRONOUS) == 0) {
                    end((EndEvent)event);
                    return false;
                } else
                    return true;
            }
        }
        if(state == STOPPED) {
	    if(history.getLevel() >= History.TRACE)
		trace("skipping   "+event+" (stopped)");
            return false;
        }
	if(history.getLevel() >= History.TRACE)
	    trace("processing "+event);
        if(event instanceof TimeEvent) {
            // A periodic timer schedules its next occurrence before the handler runs, in both
            // modes.
            TimeEvent next = ((TimeEvent)event).allocateNext();
            if(next != null)
                schedule(next);
            if((mode & SYNCHRONOUS) == 0) {
                interrupt((TimeEvent)event);
                return false;
            } else
                return true;
        } else if(event instanceof RunEvent) {
            run((RunEvent)event);
            return false;
        } else if((mode & SYNCHRONOUS) == 0) {
            process(event);
            return false;
        } else
            return true;
    }

    /** Internal dispatcher of RunEvent. */
    private void
    run(RunEvent runEvent) {
        runEvent.getRunnable().run();
    }

    /** Default stub called when no process() event handler has been defined.
     *  It does nothing and returns immediately. */
    protected void
    process(Event event) { }

    /** Default stub called when no interrupt() is defined. */
    protected void
    interrupt(TimeEvent event) { }

    /* Default event loop manipulation methods */

    /** Look for the next event. No timeout and no conditional waiting. */
    protected final synchronized Event
    getEvent() {
        return getEvent(null);
    }

    /** Look for the next event. Conditional waiting is not supported:
     *  a non-null condition raises an exception. */
    protected final Event
    getEvent(Condition condition) {
        if(CONDITIONAL_WAIT_ENABLED == false && condition != null)
            throw new RuntimeException("conditional getEvent(): not supported yet");
        while(true) {
            // Releasing the previous event first unblocks the deliverer waiting for its
            // completion.
            if(context != null)
                setContext();
            waitEvent();
            Event event = context.event;
            // Events consumed by dispatch(), whether handled, run or skipped, just loop to the
            // next one.
            if(dispatch(event))
                return event;
        }
    }

    /** Implements the infinite loop of an entity waiting for incoming events,
     *  handing each of them to process() until an EndEvent is received. */
    public void
    run() {
        // getEvent() returns events only in synchronous mode. The loop ends on EndEvent without
        // passing it to process().
        while(true) {
            Event event = getEvent();
            // The end event is released before leaving, or its deliverer would wait forever.
            if(event instanceof EndEvent) {
               setContext();
               break;
            }
            process(event);
        }
    }

    /** Internal functions to ease development */
    protected final void error(String s) { history.error(this, s); }
    protected final void warning(String s) { history.warning(this, s); } 
    protected final void information(String s) { history.information(this, s); }
    protected final void performance(String s) { history.performance(this, s); }
    protected final void trace(String s) { history.trace(this, s); }

    /** Event scheduling/cancelling methods */
    public final boolean
    schedule(Event event) {
        // An event in the past is only logged. It is still handed to the engine.
        if(event.getTime() < time)
            error("cannot schedule "+event+" in the past");
        trace("scheduling "+event);
        return engine.schedule(event);
    }

    /** Schedule with a given phase. */
    public final boolean
    schedule(Event event, int phase) {
	// The phase variant does no past-time check.
	trace("scheduling "+event+" in phase "+phase);
	return engine.schedule(event, phase);
    }

    public final boolean
    cancel(Event event) {
	trace("cancelling "+event);
	return engine.cancel(event);
    }

    public final boolean
    remove(Event event) {
	trace("removing "+event);
	return engine.remove(event);
    }
}
