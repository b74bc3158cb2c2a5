/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.leafset;

import rice.pastry.messaging.Message;
import rice.pastry.standard.StandardLeafSetProtocol;

/**
 * Asks the local leaf set protocol to refresh the leaf set.
 */
public class InitiateLeafSetMaintenance extends Message {

  public InitiateLeafSetMaintenance() {
    super(StandardLeafSetProtocol.ADDRESS);
  }

  public String toString() {
    return "InitiateLeafSetMaintenance";
  }
}
