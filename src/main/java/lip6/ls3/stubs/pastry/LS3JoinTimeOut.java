/*
 * A Pastry message built with a null argument that prints as "Join timeout".
 */
package lip6.ls3.stubs.pastry;

import rice.pastry.messaging.Message;

final class LS3JoinTimeOut extends Message {
  LS3JoinTimeOut() {
    super(null);
  }

  public String toString() {
    return "Join timeout";
  }
}
