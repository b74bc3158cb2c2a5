/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.leafset.BroadcastLeafSet;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * A join that becomes ready only once every member of the leaf set has answered with its own leaf
 * set, or is found dead.
 */
public class ConsistentJoinProtocol extends StandardJoinProtocol {

  private ArrayList<NodeHandle> pending = new ArrayList<NodeHandle>();
  private ArrayList<NodeHandle> known;

  public ConsistentJoinProtocol(PastryNode node, NodeHandle handle,
      PastrySecurityManager securityManager, RoutingTable routingTable, LeafSet leafSet) {
    super(node, handle, securityManager, routingTable, leafSet);
  }

  public void receiveMessage(Message message) {
    if (!(message instanceof BroadcastLeafSet)) {
      super.receiveMessage(message);
      return;
    }
    BroadcastLeafSet answer = (BroadcastLeafSet) message;
    for (NodeHandle handle : answer.getHandles()) {
      leafSet.put(handle);
      routingTable.put(handle);
    }
    pending.remove(answer.getFrom());
    checkReady();
  }

  /**
   * Asks the members of the leaf set for theirs; this node is made known once all answered.
   */
  protected void joined(ArrayList<NodeHandle> known) {
    this.known = known;
    pending.clear();
    for (NodeHandle handle : leafSet.members())
      if (handle.ping())
        pending.add(handle);
    announce(pending, ADDRESS, false);
    checkReady();
  }

  private void checkReady() {
    for (NodeHandle handle : new ArrayList<NodeHandle>(pending))
      if (!handle.isAlive())
        pending.remove(handle);
    if (pending.isEmpty() && !node.isReady() && known != null) {
      node.setReady();
      announce(known, null, true);
    }
  }
}
