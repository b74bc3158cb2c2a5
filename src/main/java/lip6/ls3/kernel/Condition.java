package lip6.ls3.kernel;

/** A condition upon the system state.
 *
 */
public interface Condition
{
	/** Verifies the condition.
	 * Each time an event is going to be delivered, and the model is
	 * waiting for some condition to be met in order to proceed, this
	 * method is called on. By returning <code>true</code>, the model
	 * will be able to continue processing the event.
	 *
	 * @param event   The event to be delivered.
	 *
	 * @return A boolean informing whether the model can process the event.
	 */
	public boolean isVerified(Event event);
}
