/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

/**
 * Makes the ids of new nodes.
 */
public interface NodeIdFactory {

  public NodeId generateNodeId();
}
