package lip6.ls3.kernel.test;

import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;

/**
 * a lightweight event for testing the engine.
 * 
 */
final class RegressionEvent extends Event {

	/**
	 * creates a new Regression event.
	 * 
	 * @param receiver
	 *            the entity the event is addressed to
	 * @param eventTime
	 *            the time the event is scheduled for
	 */
	RegressionEvent(Entity receiver, long eventTime) {
		// It carries no payload: only the receiver and the time drive the test.
		super(receiver, eventTime);
	}

}
