/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.messaging.NamedAddress;
import rice.pastry.routing.BroadcastRouteRow;
import rice.pastry.routing.InitiateRouteSetMaintenance;
import rice.pastry.routing.RequestRouteRow;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * Keeps the routing table: its maintenance asks a live member of each row for that row, and the
 * rows received are merged.
 */
public class StandardRouteSetProtocol implements MessageReceiver {

  public static final Address ADDRESS = new NamedAddress("routeset");

  private NodeHandle localHandle;
  private RoutingTable routingTable;

  public StandardRouteSetProtocol(NodeHandle handle, PastrySecurityManager securityManager,
      RoutingTable routingTable) {
    this.localHandle = handle;
    this.routingTable = routingTable;
  }

  public Address getAddress() {
    return ADDRESS;
  }

  public void receiveMessage(Message message) {
    if (message instanceof InitiateRouteSetMaintenance) {
      for (int row = 0; row < routingTable.numRows(); row++) {
        ArrayList<NodeHandle> handles = row(row);
        for (NodeHandle handle : handles)
          if (handle.ping()) {
            handle.receiveMessage(new RequestRouteRow(localHandle, row));
            break;
          }
      }
    } else if (message instanceof RequestRouteRow) {
      RequestRouteRow request = (RequestRouteRow) message;
      request.getRequester().receiveMessage(new BroadcastRouteRow(localHandle, row(request.getRow())));
    } else if (message instanceof BroadcastRouteRow) {
      BroadcastRouteRow row = (BroadcastRouteRow) message;
      routingTable.put(row.getFrom());
      for (NodeHandle handle : row.getHandles())
        routingTable.put(handle);
    }
  }

  private ArrayList<NodeHandle> row(int row) {
    ArrayList<NodeHandle> handles = new ArrayList<NodeHandle>();
    for (RouteSet set : routingTable.getRow(row))
      for (int i = 0; set != null && i < set.size(); i++)
        handles.add(set.get(i));
    return handles;
  }
}
