/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.client;

import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.SendOptions;
import rice.pastry.security.Credentials;

/**
 * An application on a node, receiving the messages sent to its address.
 */
public abstract class PastryAppl implements MessageReceiver {

  protected PastryNode thePastryNode;

  public PastryAppl(PastryNode node) {
    thePastryNode = node;
    node.registerReceiver(getAddress(), this);
  }

  public abstract Address getAddress();

  public NodeId getNodeId() {
    return thePastryNode.getNodeId();
  }

  /**
   * Routes the message to the application on the node responsible for the key.
   */
  public void routeMsg(Id key, Message message, Credentials credentials, SendOptions options) {
    thePastryNode.receiveMessage(new RouteMessage(key, message, credentials, options));
  }

  public abstract void messageForAppl(Message message);

  /**
   * Called once the node is ready.
   */
  public void notifyReady() {
  }

  public void receiveMessage(Message message) {
    messageForAppl(message);
  }
}
