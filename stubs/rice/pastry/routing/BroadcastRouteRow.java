/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardRouteSetProtocol;

/**
 * The nodes of a row of the sender's routing table.
 */
public class BroadcastRouteRow extends Message {

  private NodeHandle from;
  private ArrayList<NodeHandle> handles;

  public BroadcastRouteRow(NodeHandle from, ArrayList<NodeHandle> handles) {
    super(StandardRouteSetProtocol.ADDRESS);
    this.from = from;
    this.handles = handles;
  }

  public NodeHandle getFrom() {
    return from;
  }

  public ArrayList<NodeHandle> getHandles() {
    return handles;
  }

  public String toString() {
    return "BroadcastRouteRow(" + handles.size() + " from " + from + ")";
  }
}
