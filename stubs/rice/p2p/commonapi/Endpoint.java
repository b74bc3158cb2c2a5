/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

/**
 * The access of an application to the overlay.
 */
public interface Endpoint {

  public NodeHandle getLocalNodeHandle();

  /**
   * Routes the message to the node responsible for the id, through the hint first when it is
   * given and alive.
   */
  public void route(Id id, Message message, NodeHandle hint);
}
