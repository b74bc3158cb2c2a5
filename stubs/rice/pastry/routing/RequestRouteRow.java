/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardRouteSetProtocol;

/**
 * Asks a node for a row of its routing table.
 */
public class RequestRouteRow extends Message {

  private NodeHandle requester;
  private int row;

  public RequestRouteRow(NodeHandle requester, int row) {
    super(StandardRouteSetProtocol.ADDRESS);
    this.requester = requester;
    this.row = row;
  }

  public NodeHandle getRequester() {
    return requester;
  }

  public int getRow() {
    return row;
  }

  public String toString() {
    return "RequestRouteRow(" + row + " for " + requester + ")";
  }
}
