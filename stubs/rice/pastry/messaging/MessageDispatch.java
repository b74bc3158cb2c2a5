/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.messaging;

import java.util.HashMap;

import rice.pastry.PastryNode;

/**
 * Hands each message of a node to the receiver registered at its destination address.
 */
public class MessageDispatch {

  private PastryNode node;
  private HashMap<Address, MessageReceiver> receivers = new HashMap<Address, MessageReceiver>();

  public MessageDispatch(PastryNode node) {
    this.node = node;
  }

  public void registerReceiver(Address address, MessageReceiver receiver) {
    receivers.put(address, receiver);
  }

  public void dispatchMessage(Message message) {
    MessageReceiver receiver = receivers.get(message.getDestination());
    if (receiver == null)
      System.err.println(node + ": no receiver at " + message.getDestination() + " for " + message);
    else
      receiver.receiveMessage(message);
  }
}
