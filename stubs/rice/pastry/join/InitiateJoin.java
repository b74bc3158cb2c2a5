/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.join;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardJoinProtocol;

/**
 * Asks the local join protocol to join through the bootstrap node.
 */
public class InitiateJoin extends Message {

  private NodeHandle bootstrap;

  public InitiateJoin(NodeHandle bootstrap) {
    super(StandardJoinProtocol.ADDRESS);
    this.bootstrap = bootstrap;
  }

  public NodeHandle getBootstrap() {
    return bootstrap;
  }

  public String toString() {
    return "InitiateJoin(" + bootstrap + ")";
  }
}
