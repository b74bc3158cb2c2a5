/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

/**
 * A message on its way to the node responsible for its key.
 */
public interface RouteMessage {
}
