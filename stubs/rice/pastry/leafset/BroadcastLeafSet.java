/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.leafset;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

/**
 * The sender and its leaf set; when a reply address is given, the receiver answers there with its
 * own leaf set.
 */
public class BroadcastLeafSet extends Message {

  private NodeHandle from;
  private ArrayList<NodeHandle> handles;
  private Address replyTo;

  public BroadcastLeafSet(Address destination, NodeHandle from, ArrayList<NodeHandle> handles,
      Address replyTo) {
    super(destination);
    this.from = from;
    this.handles = handles;
    this.replyTo = replyTo;
  }

  public NodeHandle getFrom() {
    return from;
  }

  public ArrayList<NodeHandle> getHandles() {
    return handles;
  }

  public Address getReplyTo() {
    return replyTo;
  }

  public String toString() {
    return "BroadcastLeafSet(" + handles.size() + " from " + from + ")";
  }
}
