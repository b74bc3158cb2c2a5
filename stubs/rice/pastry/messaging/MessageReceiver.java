/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.messaging;

/**
 * Receives the messages sent to its address.
 */
public interface MessageReceiver {

  public void receiveMessage(Message message);
}
