/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import java.math.BigInteger;
import java.util.ArrayList;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.messaging.NamedAddress;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * Forwards each routed message one hop closer to its key, or delivers it here when this node is
 * the closest.
 */
public class StandardRouter implements MessageReceiver {

  public static final Address ADDRESS = new NamedAddress("router");

  private NodeHandle localHandle;
  private RoutingTable routingTable;
  private LeafSet leafSet;

  public StandardRouter(NodeHandle handle, RoutingTable routingTable, LeafSet leafSet,
      PastrySecurityManager securityManager) {
    this.localHandle = handle;
    this.routingTable = routingTable;
    this.leafSet = leafSet;
  }

  public Address getAddress() {
    return ADDRESS;
  }

  public void receiveMessage(Message message) {
    RouteMessage routed = (RouteMessage) message;
    NodeHandle next = nextHop(localHandle, routingTable, leafSet, routed.getTarget());
    if (next == localHandle)
      localHandle.receiveMessage(routed.unwrap());
    else
      next.receiveMessage(routed);
  }

  /**
   * Returns the live node to forward to, or the local handle when it is the closest to the key:
   * the closest member of the leaf set when the key lies in its range, else the routing table
   * entry sharing a longer prefix with the key, else any known node sharing as long a prefix and
   * numerically closer.
   */
  public static NodeHandle nextHop(NodeHandle local, RoutingTable routingTable, LeafSet leafSet, Id key) {
    if (leafSet.isInRange(key))
      return leafSet.closest(key);
    NodeHandle next = routingTable.get(key);
    if (next != null)
      return next;
    Id localId = local.getNodeId();
    int prefix = localId.sharedPrefix(key);
    BigInteger best = localId.distance(key);
    next = local;
    ArrayList<NodeHandle> known = routingTable.handles();
    known.addAll(leafSet.members());
    for (NodeHandle handle : known) {
      BigInteger distance = handle.getNodeId().distance(key);
      if (handle.getNodeId().sharedPrefix(key) >= prefix && distance.compareTo(best) < 0
          && handle.isAlive()) {
        next = handle;
        best = distance;
      }
    }
    return next;
  }
}
