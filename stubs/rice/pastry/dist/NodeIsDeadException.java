/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.dist;

/**
 * Thrown when a dead node is asked to act.
 */
public class NodeIsDeadException extends RuntimeException {

  public NodeIsDeadException(Exception cause) {
    super(cause);
  }
}
