/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardRouteSetProtocol;

/**
 * Asks the local route set protocol to refresh the routing table.
 */
public class InitiateRouteSetMaintenance extends Message {

  public InitiateRouteSetMaintenance() {
    super(StandardRouteSetProtocol.ADDRESS);
  }

  public String toString() {
    return "InitiateRouteSetMaintenance";
  }
}
