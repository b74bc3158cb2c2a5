/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.socket;

import rice.pastry.dist.DistCoalesedNodeHandle;

/**
 * A handle of a node reached over TCP.
 */
public abstract class SocketNodeHandle extends DistCoalesedNodeHandle {

  public static final int DEFAULT_PROXIMITY = DEFAULT_DISTANCE;
}
