/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

import rice.pastry.messaging.Message;

/**
 * A reference to a node, through which messages reach it. Liveness: 1 alive, 2 suspected, 3 dead.
 */
public abstract class NodeHandle extends rice.p2p.commonapi.NodeHandle {

  public abstract NodeId getNodeId();

  public rice.p2p.commonapi.Id getId() {
    return getNodeId();
  }

  public abstract int getLiveness();

  public boolean isAlive() {
    return getLiveness() < 3;
  }

  public abstract int proximity();

  /**
   * Returns whether the node is believed alive, checking it when it was not lately.
   */
  public abstract boolean ping();

  public abstract void receiveMessage(Message message);
}
