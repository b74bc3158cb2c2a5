/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.leafset.LeafSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * Keeps the leaf set by sending it to each member at each maintenance.
 */
public class PeriodicLeafSetProtocol extends StandardLeafSetProtocol {

  public PeriodicLeafSetProtocol(PastryNode node, NodeHandle handle,
      PastrySecurityManager securityManager, LeafSet leafSet, RoutingTable routingTable) {
    super(node, handle, securityManager, leafSet, routingTable);
  }

  protected void maintain(NodeHandle member) {
    member.receiveMessage(leafSet(null));
  }
}
