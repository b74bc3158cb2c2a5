/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.leafset;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardLeafSetProtocol;

/**
 * Asks a node for its leaf set.
 */
public class RequestLeafSet extends Message {

  private NodeHandle requester;

  public RequestLeafSet(NodeHandle requester) {
    super(StandardLeafSetProtocol.ADDRESS);
    this.requester = requester;
  }

  public NodeHandle getRequester() {
    return requester;
  }

  public String toString() {
    return "RequestLeafSet(" + requester + ")";
  }
}
