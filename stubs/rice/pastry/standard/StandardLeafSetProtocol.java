/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.leafset.BroadcastLeafSet;
import rice.pastry.leafset.InitiateLeafSetMaintenance;
import rice.pastry.leafset.LeafSet;
import rice.pastry.leafset.RequestLeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.messaging.NamedAddress;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * Keeps the leaf set: its maintenance asks each member for its leaf set, and the leaf sets
 * received are merged.
 */
public class StandardLeafSetProtocol implements MessageReceiver {

  public static final Address ADDRESS = new NamedAddress("leafset");

  protected NodeHandle localHandle;
  protected LeafSet leafSet;
  private RoutingTable routingTable;

  public StandardLeafSetProtocol(PastryNode node, NodeHandle handle,
      PastrySecurityManager securityManager, LeafSet leafSet, RoutingTable routingTable) {
    this.localHandle = handle;
    this.leafSet = leafSet;
    this.routingTable = routingTable;
  }

  public Address getAddress() {
    return ADDRESS;
  }

  public void receiveMessage(Message message) {
    if (message instanceof InitiateLeafSetMaintenance) {
      for (NodeHandle member : leafSet.members())
        if (member.ping())
          maintain(member);
        else
          leafSet.remove(member);
    } else if (message instanceof RequestLeafSet)
      ((RequestLeafSet) message).getRequester().receiveMessage(leafSet(null));
    else if (message instanceof BroadcastLeafSet) {
      BroadcastLeafSet received = (BroadcastLeafSet) message;
      for (NodeHandle handle : received.getHandles()) {
        leafSet.put(handle);
        routingTable.put(handle);
      }
      if (received.getReplyTo() != null)
        received.getFrom().receiveMessage(new BroadcastLeafSet(received.getReplyTo(), localHandle,
            leafSet(null).getHandles(), null));
    }
  }

  /**
   * Refreshes the leaf set with a live member.
   */
  protected void maintain(NodeHandle member) {
    member.receiveMessage(new RequestLeafSet(localHandle));
  }

  /**
   * Returns this node and its leaf set, to send to the given reply address.
   */
  protected BroadcastLeafSet leafSet(Address replyTo) {
    ArrayList<NodeHandle> members = leafSet.members();
    members.add(localHandle);
    return new BroadcastLeafSet(ADDRESS, localHandle, members, replyTo);
  }
}
