/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.commonapi;

import rice.pastry.Id;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

/**
 * How the message of an application travels to the endpoint of the same name on another node.
 */
public class PastryEndpointMessage extends Message {

  private rice.p2p.commonapi.Message message;
  private Id key;

  public PastryEndpointMessage(Address destination, rice.p2p.commonapi.Message message, Id key) {
    super(destination);
    this.message = message;
    this.key = key;
  }

  public rice.p2p.commonapi.Message getMessage() {
    return message;
  }

  public Id getKey() {
    return key;
  }

  public int getPriority() {
    return message.getPriority();
  }

  public String toString() {
    return "[PEM [" + message + " ]]";
  }
}
