/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.dist;

import rice.pastry.NodeHandle;

/**
 * A handle of a node in another process.
 */
public abstract class DistCoalesedNodeHandle extends NodeHandle {

  /**
   * The proximity of a node that cannot be reached.
   */
  public static final int DEFAULT_DISTANCE = Integer.MAX_VALUE;
}
