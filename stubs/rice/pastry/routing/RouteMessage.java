/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import rice.pastry.Id;
import rice.pastry.messaging.Message;
import rice.pastry.security.Credentials;
import rice.pastry.standard.StandardRouter;

/**
 * A message on its way to the node numerically closest to its key, where it is unwrapped.
 */
public class RouteMessage extends Message implements rice.p2p.commonapi.RouteMessage {

  private Id target;
  private Message message;
  private Credentials credentials;
  private SendOptions options;

  public RouteMessage(Id target, Message message, Credentials credentials, SendOptions options) {
    super(StandardRouter.ADDRESS);
    this.target = target;
    this.message = message;
    this.credentials = credentials;
    this.options = options;
  }

  public Id getTarget() {
    return target;
  }

  public Message unwrap() {
    return message;
  }

  public int getPriority() {
    return message.getPriority();
  }

  public String toString() {
    return "[ " + message + " ]";
  }
}
