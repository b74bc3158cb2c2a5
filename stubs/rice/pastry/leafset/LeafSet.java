/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.leafset;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import static rice.p2p.commonapi.NodeHandle.DECLARED_DEAD;
import rice.pastry.Id;
import rice.pastry.NodeHandle;

/**
 * The nodes numerically closest to the local one: half of them clockwise (positive indexes), half
 * counter-clockwise (negative indexes); index 0 is the local node. A member declared dead leaves.
 */
public class LeafSet implements Observer {

  private NodeHandle local;
  private int side;
  private ArrayList<NodeHandle> cw = new ArrayList<NodeHandle>();
  private ArrayList<NodeHandle> ccw = new ArrayList<NodeHandle>();

  public LeafSet(NodeHandle local, int size) {
    this.local = local;
    this.side = size / 2;
  }

  public int size() {
    return 2 * side;
  }

  public NodeHandle get(int index) {
    if (index == 0)
      return local;
    ArrayList<NodeHandle> handles = index > 0 ? cw : ccw;
    int i = Math.abs(index) - 1;
    return i < handles.size() ? handles.get(i) : null;
  }

  /**
   * Returns the members, each once.
   */
  public ArrayList<NodeHandle> members() {
    ArrayList<NodeHandle> members = new ArrayList<NodeHandle>(cw);
    for (NodeHandle handle : ccw)
      if (!members.contains(handle))
        members.add(handle);
    return members;
  }

  /**
   * Adds a live node when it is among the closest on a side; returns whether it was added.
   */
  public boolean put(NodeHandle handle) {
    if (handle == null || handle.getNodeId().equals(local.getNodeId()) || !handle.isAlive())
      return false;
    NodeHandle known = member(handle);
    if (known == handle)
      return false;
    if (known != null)
      remove(known);
    boolean added = insert(cw, handle, true) | insert(ccw, handle, false);
    if (added)
      handle.addObserver(this);
    return added;
  }

  public void remove(NodeHandle handle) {
    NodeHandle member = member(handle);
    if (member == null)
      return;
    cw.remove(member);
    ccw.remove(member);
    member.deleteObserver(this);
  }

  /**
   * Returns the member equal to the handle, which may be another handle of the same node.
   */
  private NodeHandle member(NodeHandle handle) {
    int index = cw.indexOf(handle);
    if (index >= 0)
      return cw.get(index);
    index = ccw.indexOf(handle);
    return index >= 0 ? ccw.get(index) : null;
  }

  /**
   * Tells whether the key lies between the farthest members of both sides; a side that is not
   * full knows the whole ring.
   */
  public boolean isInRange(Id key) {
    if (cw.size() < side || ccw.size() < side)
      return true;
    Id first = ccw.get(ccw.size() - 1).getNodeId();
    return first.clockwise(key).compareTo(first.clockwise(cw.get(cw.size() - 1).getNodeId())) <= 0;
  }

  /**
   * Returns the live member, or the local node, numerically closest to the key.
   */
  public NodeHandle closest(Id key) {
    NodeHandle closest = local;
    BigInteger best = local.getNodeId().distance(key);
    for (NodeHandle handle : members()) {
      BigInteger distance = handle.getNodeId().distance(key);
      if (distance.compareTo(best) < 0 && handle.isAlive()) {
        closest = handle;
        best = distance;
      }
    }
    return closest;
  }

  public void update(Observable handle, Object event) {
    if (DECLARED_DEAD.equals(event))
      remove((NodeHandle) handle);
  }

  private boolean insert(ArrayList<NodeHandle> handles, NodeHandle handle, boolean clockwise) {
    BigInteger distance = distance(handle, clockwise);
    int i = 0;
    while (i < handles.size() && distance(handles.get(i), clockwise).compareTo(distance) < 0)
      i++;
    if (i >= side)
      return false;
    handles.add(i, handle);
    if (handles.size() > side) {
      NodeHandle dropped = handles.remove(side);
      if (!cw.contains(dropped) && !ccw.contains(dropped))
        dropped.deleteObserver(this);
    }
    return true;
  }

  private BigInteger distance(NodeHandle handle, boolean clockwise) {
    Id localId = local.getNodeId();
    return clockwise ? localId.clockwise(handle.getNodeId()) : handle.getNodeId().clockwise(localId);
  }

  public String toString() {
    StringBuilder s = new StringBuilder("LeafSet[");
    for (int i = ccw.size(); i > 0; i--)
      s.append(ccw.get(i - 1).getNodeId()).append(' ');
    s.append("| ").append(local.getNodeId()).append(" |");
    for (NodeHandle handle : cw)
      s.append(' ').append(handle.getNodeId());
    return s.append(']').toString();
  }
}
