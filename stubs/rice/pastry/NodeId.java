/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

/**
 * The id of a node.
 */
public class NodeId extends Id {

  protected NodeId(byte[] value) {
    super(value);
  }

  public static NodeId buildNodeId(byte[] value) {
    return new NodeId(value);
  }
}
