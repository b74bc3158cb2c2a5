/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.commonapi;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.messaging.NamedAddress;
import rice.pastry.routing.RouteMessage;

/**
 * The endpoint of an application on a node, at the address of its instance name.
 */
public class PastryEndpoint implements Endpoint, MessageReceiver {

  private PastryNode node;
  private Application application;
  private Address address;

  public PastryEndpoint(PastryNode node, Application application, String instance) {
    this.node = node;
    this.application = application;
    this.address = getAddress(instance);
    node.registerReceiver(address, this);
  }

  /**
   * Returns the address of the endpoints of an instance name.
   */
  public static Address getAddress(String instance) {
    return new NamedAddress("endpoint " + instance);
  }

  public NodeHandle getLocalNodeHandle() {
    return node.getLocalHandle();
  }

  public void route(Id id, Message message, NodeHandle hint) {
    rice.pastry.Id key = (rice.pastry.Id) id;
    RouteMessage routed = new RouteMessage(key, new PastryEndpointMessage(address, message, key), null, null);
    rice.pastry.NodeHandle first = (rice.pastry.NodeHandle) hint;
    if (first != null && first.isAlive())
      first.receiveMessage(routed);
    else
      node.receiveMessage(routed);
  }

  public void receiveMessage(rice.pastry.messaging.Message message) {
    // Only deliver is called in this stub; Pastry's endpoint also hands each routed message to the
    // application's forward before it is delivered.
    PastryEndpointMessage received = (PastryEndpointMessage) message;
    application.deliver(received.getKey(), received.getMessage());
  }
}
