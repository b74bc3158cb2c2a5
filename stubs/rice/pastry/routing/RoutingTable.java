/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import static rice.p2p.commonapi.NodeHandle.DECLARED_DEAD;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import rice.pastry.Id;
import rice.pastry.NodeHandle;

/**
 * The nodes known by the prefix they share with the local one: row r holds the nodes sharing r
 * digits, in the column of their next digit. A node declared dead leaves.
 */
public class RoutingTable implements Observer {

  private NodeHandle local;
  private int setSize;
  private RouteSet[][] sets = new RouteSet[Id.DIGITS][Id.BASE];

  public RoutingTable(NodeHandle local, int setSize) {
    this.local = local;
    this.setSize = setSize;
  }

  public int numRows() {
    return Id.DIGITS;
  }

  public int numColumns() {
    return Id.BASE;
  }

  public RouteSet getRouteSet(int row, int column) {
    return sets[row][column];
  }

  public RouteSet[] getRow(int row) {
    return sets[row];
  }

  /**
   * Adds a live node to its entry; returns whether it was added.
   */
  public boolean put(NodeHandle handle) {
    if (handle == null || handle.getNodeId().equals(local.getNodeId()) || !handle.isAlive())
      return false;
    int row = local.getNodeId().sharedPrefix(handle.getNodeId());
    int column = handle.getNodeId().getDigit(row);
    if (sets[row][column] == null)
      sets[row][column] = new RouteSet(this, setSize);
    boolean added = sets[row][column].put(handle);
    if (added)
      handle.addObserver(this);
    return added;
  }

  public void remove(NodeHandle handle) {
    int row = local.getNodeId().sharedPrefix(handle.getNodeId());
    if (row == Id.DIGITS)
      return;
    RouteSet set = sets[row][handle.getNodeId().getDigit(row)];
    NodeHandle removed = set == null ? null : set.remove(handle);
    if (removed != null)
      removed.deleteObserver(this);
  }

  /**
   * Returns a live node sharing a longer prefix with the key than the local node, if known.
   */
  public NodeHandle get(Id key) {
    int row = local.getNodeId().sharedPrefix(key);
    if (row == Id.DIGITS)
      return null;
    RouteSet set = sets[row][key.getDigit(row)];
    return set == null ? null : set.closestAlive();
  }

  public ArrayList<NodeHandle> handles() {
    ArrayList<NodeHandle> handles = new ArrayList<NodeHandle>();
    for (RouteSet[] row : sets)
      for (RouteSet set : row)
        for (int i = 0; set != null && i < set.size(); i++)
          handles.add(set.get(i));
    return handles;
  }

  public void update(Observable handle, Object event) {
    if (DECLARED_DEAD.equals(event))
      remove((NodeHandle) handle);
  }

  public String toString() {
    StringBuilder s = new StringBuilder("RoutingTable of " + local.getNodeId() + ":");
    for (int row = 0; row < Id.DIGITS; row++)
      for (int column = 0; column < Id.BASE; column++)
        for (int i = 0; sets[row][column] != null && i < sets[row][column].size(); i++)
          s.append(" [").append(row).append(',').append(Integer.toHexString(column)).append("] ")
              .append(sets[row][column].get(i).getNodeId());
    return s.toString();
  }
}
