/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import java.util.ArrayList;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.join.InitiateJoin;
import rice.pastry.join.JoinRequest;
import rice.pastry.leafset.BroadcastLeafSet;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.messaging.NamedAddress;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * Joins the node through a bootstrap node, and forwards the join requests of other nodes. The
 * joiner becomes ready as soon as it has made itself known to the nodes it learnt.
 */
public class StandardJoinProtocol implements MessageReceiver {

  public static final Address ADDRESS = new NamedAddress("join");

  protected PastryNode node;
  protected NodeHandle localHandle;
  protected RoutingTable routingTable;
  protected LeafSet leafSet;

  public StandardJoinProtocol(PastryNode node, NodeHandle handle,
      PastrySecurityManager securityManager, RoutingTable routingTable, LeafSet leafSet) {
    this.node = node;
    this.localHandle = handle;
    this.routingTable = routingTable;
    this.leafSet = leafSet;
  }

  public Address getAddress() {
    return ADDRESS;
  }

  public void receiveMessage(Message message) {
    if (message instanceof InitiateJoin) {
      NodeHandle bootstrap = ((InitiateJoin) message).getBootstrap();
      if (bootstrap != null && bootstrap.isAlive())
        bootstrap.receiveMessage(new JoinRequest(localHandle));
    } else if (message instanceof JoinRequest) {
      JoinRequest request = (JoinRequest) message;
      if (!request.isAccepted())
        forward(request);
      else if (!node.isReady() && request.getJoiner().equals(localHandle))
        join(request);
    }
  }

  /**
   * Adds the rows that suit the joiner, then hands the request on, or accepts it here when this
   * node is the closest to the joiner.
   */
  private void forward(JoinRequest request) {
    if (!node.isReady())
      return;
    Id joinerId = request.getJoiner().getNodeId();
    request.getHandles().add(localHandle);
    // a handle's row is the prefix it shares with this node
    int rows = Math.min(localHandle.getNodeId().sharedPrefix(joinerId), Id.DIGITS - 1);
    for (NodeHandle handle : routingTable.handles())
      if (handle.getNodeId().sharedPrefix(localHandle.getNodeId()) <= rows)
        request.getHandles().add(handle);
    NodeHandle next = StandardRouter.nextHop(localHandle, routingTable, leafSet, joinerId);
    if (next == localHandle || next.getNodeId().equals(joinerId)) {
      ArrayList<NodeHandle> members = leafSet.members();
      members.add(localHandle);
      request.accept(members);
      request.getJoiner().receiveMessage(request);
    } else
      next.receiveMessage(request);
  }

  /**
   * Fills the tables from the accepted request and makes this node known to the nodes learnt.
   */
  private void join(JoinRequest request) {
    ArrayList<NodeHandle> learnt = new ArrayList<NodeHandle>(request.getHandles());
    learnt.addAll(request.getLeafSet());
    for (NodeHandle handle : learnt) {
      leafSet.put(handle);
      routingTable.put(handle);
    }
    ArrayList<NodeHandle> known = routingTable.handles();
    for (NodeHandle handle : leafSet.members())
      if (!known.contains(handle))
        known.add(handle);
    joined(known);
  }

  /**
   * Makes this node known to every node known, which answers with its leaf set, and becomes ready.
   */
  protected void joined(ArrayList<NodeHandle> known) {
    announce(known, StandardLeafSetProtocol.ADDRESS, true);
    node.setReady();
  }

  /**
   * Sends the leaf set, with this node when it is to be known, to the given nodes.
   */
  protected void announce(ArrayList<NodeHandle> known, Address replyTo, boolean self) {
    ArrayList<NodeHandle> members = leafSet.members();
    if (self)
      members.add(localHandle);
    for (NodeHandle handle : known)
      handle.receiveMessage(new BroadcastLeafSet(StandardLeafSetProtocol.ADDRESS, localHandle,
          members, replyTo));
  }
}
