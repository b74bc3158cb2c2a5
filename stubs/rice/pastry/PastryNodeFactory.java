/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

import java.util.ArrayList;

import rice.pastry.leafset.LeafSet;
import rice.pastry.routing.RouteSet;

/**
 * Makes nodes, and tells the proximity, leaf set and routing rows of a node.
 */
public abstract class PastryNodeFactory {

  public abstract PastryNode newNode(NodeHandle bootstrap);

  public abstract int getProximity(NodeHandle local, NodeHandle handle);

  public abstract LeafSet getLeafSet(NodeHandle handle);

  public abstract RouteSet[] getRouteRow(NodeHandle handle, int row);

  /**
   * Walks from the seed to the nodes it knows that are closer to the local node, until none is
   * closer.
   */
  public NodeHandle getNearest(NodeHandle local, NodeHandle seed) {
    NodeHandle nearest = seed;
    int best = getProximity(local, seed);
    NodeHandle walked;
    do {
      walked = nearest;
      ArrayList<NodeHandle> known = new ArrayList<NodeHandle>();
      LeafSet leafSet = getLeafSet(walked);
      for (int i = -leafSet.size() / 2; i <= leafSet.size() / 2; i++)
        if (leafSet.get(i) != null)
          known.add(leafSet.get(i));
      for (int row = 0; row < Id.DIGITS; row++)
        for (RouteSet set : getRouteRow(walked, row))
          for (int i = 0; set != null && i < set.size(); i++)
            known.add(set.get(i));
      for (NodeHandle handle : known) {
        int proximity;
        if (!handle.equals(local) && (proximity = getProximity(local, handle)) < best) {
          nearest = handle;
          best = proximity;
        }
      }
    } while (nearest != walked);
    return nearest;
  }
}
