/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

/**
 * An application of the overlay.
 */
public interface Application {

  /**
   * Called on each node that a message crosses; false stops it there.
   */
  public boolean forward(RouteMessage message);

  public void deliver(Id id, Message message);

  public void update(NodeHandle handle, boolean joined);
}
