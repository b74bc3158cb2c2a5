/*
 * Lets an application decide, per message, whether it must be copied through serialization before
 * delivery.
 */
package lip6.ls3.stubs.pastry;

import rice.p2p.commonapi.Message;

public
interface MessageDescriptor {

  public boolean requiresCloning( Message message);
}
