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

  protected void joined(ArrayList<NodeHandle> known) {
    pending.clear();
    for (NodeHandle handle : leafSet.members())
      if (handle.checkLiveness())
        pending.add(handle);
    ArrayList<NodeHandle> others = new ArrayList<NodeHandle>(known);
    others.removeAll(pending);
    announce(pending, ADDRESS);
    announce(others, StandardLeafSetProtocol.ADDRESS);
    checkReady();
  }

  private void checkReady() {
    for (NodeHandle handle : new ArrayList<NodeHandle>(pending))
      if (!handle.isAlive())
        pending.remove(handle);
    if (pending.isEmpty() && !node.isReady())
      node.setReady();
  }
}
