/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.join;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardJoinProtocol;

/**
 * Travels from the bootstrap node towards the joiner's id, each hop adding the nodes of its
 * routing table that suit the joiner; the numerically closest node adds its leaf set and sends it
 * back to the joiner.
 */
public class JoinRequest extends Message {

  private NodeHandle joiner;
  private ArrayList<NodeHandle> handles = new ArrayList<NodeHandle>();
  private ArrayList<NodeHandle> leafSet;

  public JoinRequest(NodeHandle joiner) {
    super(StandardJoinProtocol.ADDRESS);
    this.joiner = joiner;
  }

  public NodeHandle getJoiner() {
    return joiner;
  }

  public ArrayList<NodeHandle> getHandles() {
    return handles;
  }

  public ArrayList<NodeHandle> getLeafSet() {
    return leafSet;
  }

  public boolean isAccepted() {
    return leafSet != null;
  }

  public void accept(ArrayList<NodeHandle> leafSet) {
    this.leafSet = leafSet;
  }

  public String toString() {
    return "JoinRequest(" + joiner + ", " + handles.size() + " handles"
        + (isAccepted() ? ", accepted" : "") + ")";
  }
}
