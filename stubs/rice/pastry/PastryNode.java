/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

import java.util.ArrayList;
import java.util.Timer;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.pastry.client.PastryAppl;
import rice.pastry.commonapi.PastryEndpoint;
import rice.pastry.join.InitiateJoin;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageDispatch;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * A node of the overlay: its id, handle, leaf set, routing table and the dispatch of its messages.
 */
public class PastryNode implements rice.p2p.commonapi.Node {

  private static Timer timer;

  private NodeId nodeId;
  private NodeHandle localHandle;
  private MessageDispatch dispatch;
  private LeafSet leafSet;
  private RoutingTable routingTable;
  private volatile boolean ready;
  private ArrayList<PastryAppl> applications = new ArrayList<PastryAppl>();

  public PastryNode(NodeId nodeId) {
    this.nodeId = nodeId;
  }

  public void setElements(NodeHandle handle, PastrySecurityManager securityManager,
      MessageDispatch dispatch, LeafSet leafSet, RoutingTable routingTable) {
    // The security manager argument is ignored in this stub and kept nowhere, while Pastry's node
    // stores it along with the other elements it is given here.
    this.localHandle = handle;
    this.dispatch = dispatch;
    this.leafSet = leafSet;
    this.routingTable = routingTable;
  }

  public NodeId getNodeId() {
    return nodeId;
  }

  public rice.p2p.commonapi.Id getId() {
    return nodeId;
  }

  public NodeHandle getLocalHandle() {
    return localHandle;
  }

  public LeafSet getLeafSet() {
    return leafSet;
  }

  public RoutingTable getRoutingTable() {
    return routingTable;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Marks the node ready, calls the nodeIsReady() hook, tells the applications and wakes the
   * threads waiting on the node.
   */
  public void setReady() {
    ready = true;
    nodeIsReady();
    for (PastryAppl application : new ArrayList<PastryAppl>(applications))
      application.notifyReady();
    synchronized (this) {
      notifyAll();
    }
  }

  /**
   * Called once the node has joined.
   */
  public void nodeIsReady() {
  }

  /**
   * Joins the overlay through the bootstrap node, or starts it alone without one.
   */
  public void initiateJoin(NodeHandle bootstrap) {
    if (bootstrap == null)
      setReady();
    else
      receiveMessage(new InitiateJoin(bootstrap));
  }

  /**
   * Hands the message to the receiver at its destination address, one message at a time.
   */
  public synchronized void receiveMessage(Message message) {
    dispatch.dispatchMessage(message);
  }

  public void registerReceiver(Address address, MessageReceiver receiver) {
    dispatch.registerReceiver(address, receiver);
    if (receiver instanceof PastryAppl)
      applications.add((PastryAppl) receiver);
  }

  public Endpoint registerApplication(Application application, String instance) {
    return new PastryEndpoint(this, application, instance);
  }

  public ScheduledMessage scheduleMsg(Message message, long delay) {
    ScheduledMessage scheduled = new ScheduledMessage(this, message);
    getTimer().schedule(scheduled, delay);
    return scheduled;
  }

  public ScheduledMessage scheduleMsg(Message message, long delay, long period) {
    ScheduledMessage scheduled = new ScheduledMessage(this, message);
    getTimer().schedule(scheduled, delay, period);
    return scheduled;
  }

  public ScheduledMessage scheduleMsgAtFixedRate(Message message, long delay, long period) {
    ScheduledMessage scheduled = new ScheduledMessage(this, message);
    getTimer().scheduleAtFixedRate(scheduled, delay, period);
    return scheduled;
  }

  private static synchronized Timer getTimer() {
    if (timer == null)
      timer = new Timer("Pastry timer", true);
    return timer;
  }

  public String toString() {
    return "PastryNode " + nodeId;
  }
}
