/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import java.util.ArrayList;

import rice.pastry.NodeHandle;

/**
 * The nodes of one entry of a routing table, nearest first.
 */
public class RouteSet {

  private RoutingTable table;
  private int capacity;
  private ArrayList<NodeHandle> handles = new ArrayList<NodeHandle>();
  private ArrayList<Integer> proximities = new ArrayList<Integer>();

  RouteSet(RoutingTable table, int capacity) {
    this.table = table;
    this.capacity = capacity;
  }

  public int size() {
    return handles.size();
  }

  public NodeHandle get(int index) {
    return handles.get(index);
  }

  /**
   * Adds the node when there is room or when it is nearer than the farthest one; returns whether
   * it was added. A node already there is replaced by its newer handle.
   */
  boolean put(NodeHandle handle) {
    int known = handles.indexOf(handle);
    if (known >= 0) {
      if (handles.get(known) == handle)
        return false;
      remove(handles.get(known));
    }
    int proximity = handle.proximity();
    int i = 0;
    while (i < handles.size() && proximities.get(i) <= proximity)
      i++;
    if (i >= capacity)
      return false;
    handles.add(i, handle);
    proximities.add(i, proximity);
    if (handles.size() > capacity) {
      proximities.remove(capacity);
      handles.remove(capacity).deleteObserver(table);
    }
    return true;
  }

  NodeHandle remove(NodeHandle handle) {
    int index = handles.indexOf(handle);
    if (index < 0)
      return null;
    proximities.remove(index);
    return handles.remove(index);
  }

  /**
   * Returns the nearest live node, if any.
   */
  NodeHandle closestAlive() {
    for (NodeHandle handle : handles)
      if (handle.isAlive())
        return handle;
    return null;
  }
}
