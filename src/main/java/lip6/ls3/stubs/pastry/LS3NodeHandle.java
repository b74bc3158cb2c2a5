/*
 * Pastry node handle tied to a simulated node, compared and hashed by NodeId. Liveness, proximity,
 * pings, message delivery and observers are answered directly from the simulated node's state and
 * network latency, or, when usePerNodeHandle is set, handed to the PerNodeHandle that a
 * perspective node's pool keeps for this handle. The perspective is either a given node or the
 * node currently executing. Serialization writes the id and the node's index, and reading rebinds
 * to the live node, so a deserialized copy of a live handle becomes that node's own local handle.
 */
package lip6.ls3.stubs.pastry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Observer;

import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.Time;
import lip6.ls3.network.Location;
import lip6.ls3.network.Network;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.messaging.Message;
import rice.pastry.socket.SocketNodeHandle;

public final class LS3NodeHandle extends NodeHandle implements Serializable {

  /**
   * Sentinels compared by identity: LOCAL_NODE stands for the node currently executing,
   * GOD_PERSPECTIVE for a view of the simulated state itself.
   */
  static final LS3PastryNode LOCAL_NODE = new LS3PastryNode((NodeId) null);
  static final LS3PastryNode GOD_PERSPECTIVE = new LS3PastryNode((NodeId) null);
  /**
   * Written instead of a node index when the handle's node is dead.
   */
  private static final int DEAD_INCARNATION = -1;
  
  private static final boolean DIRECT_LOOPBACK_ENABLED = true;

  private static LS3PastryNodeFactory nodeFactory;

  private static final Network network = Network.getInstance();
  private static final History history = History.getInstance("LS3NodeHandle");
  private static final LS3PastryConfiguration configuration =
      LS3PastryConfiguration.getInstance();

  /**
   * Only read once ls3Node is null; while the node lives, getNodeId asks the node itself.
   */
  private NodeId nodeId;
  /**
   * Null once the node is dead; transient, so readObject rebinds it from the written index.
   */
  private transient PastryLS3Node ls3Node;

  LS3NodeHandle(NodeId nodeId, PastryLS3Node ls3Node) {
    this.nodeId = nodeId;
    this.ls3Node = ls3Node;

    if (nodeFactory == null)
      nodeFactory = LS3PastryNodeFactory.getInstance();
  }

  public PastryLS3Node getLS3Node() {
    if (ls3Node == null) {
      throw new RuntimeException("program logic error: node is dead");
    }
    return ls3Node;
  }

  public LS3PastryNode getPastryNode() {
    if (ls3Node == null) {
      throw new RuntimeException("program logic error: node is dead");
    }
    return ls3Node.getPastryNode();
  }
  
  /**
   * The id is copied before the node is dropped so getNodeId, equals and hashCode keep answering.
   */
  private void setDeadIncarnation(){
    nodeId = ls3Node.getPastryNode().getNodeId();
    ls3Node = null;
  }

  public String toString() {
    return "NodeHandle " + LS3PastryNodeFactory.idRepresentation(getNodeId());
  }

  public NodeId getNodeId() {
    if (ls3Node == null) {
      return nodeId;
    }
    else {
      return ls3Node.getPastryNode().getNodeId();
    }
  }

  public void afterSetLocalNode() {
    if (configuration.serializedMessages == PastryLS3Message.NONE)
      throw new RuntimeException(
          "program logic error: operation non supported");
  }

  /**
   * With per-node handles the answer comes from the perspective node's view, except for
   * GOD_PERSPECTIVE, which falls through to the simulated state; isAlive treats any value below 3
   * as alive.
   */
  int getLiveness(LS3PastryNode perspective) {
    if (configuration.usePerNodeHandle && perspective != GOD_PERSPECTIVE)
      return getPerNodeHandle(perspective, true).getLiveness();

    // liveness 1: alive, 3: dead
    if (ls3Node != null && ls3Node.getState() != Entity.STOPPED)
      return 1;
    else
      return 3;

  }

  public int getLiveness() {
    return getLiveness(LOCAL_NODE);
  }

  int proximity(LS3PastryNode perspective) {
    if (configuration.usePerNodeHandle) {
      return getPerNodeHandle(perspective, true).proximity();
    }
    
    // A dead target gets the default socket proximity instead of a latency lookup, which also
    // keeps ls3Node non-null below.
    if (! isAlive(perspective)) {
      return SocketNodeHandle.DEFAULT_PROXIMITY;
    }

    Location location;
    if (perspective == LOCAL_NODE)
      location = PastryLS3Node.currentLS3Node().getLocation();
    else
      location = perspective.getLS3Node().getLocation();

    Location target = ls3Node.getLocation();
    // Integer division truncates the latency to whole milliseconds, e.g. 25,999,999 ns becomes 25.
    return (int) (network.getTransitLatency(location, target) / Time.ONE_MILLIS);
  }

  public int proximity() {
    return proximity(LOCAL_NODE);
  }

  public boolean ping() {
    if (configuration.usePerNodeHandle)
      return getPerNodeHandle(LOCAL_NODE, true).ping();
    
    return isAlive();
  }

  public boolean checkLiveness() {
    if (configuration.usePerNodeHandle)
      return getPerNodeHandle(LOCAL_NODE, true).checkLiveness();
    
    return isAlive();
  }

  /**
   * Since equality uses the id, a dead handle equals a live handle for the same node.
   */
  public boolean equals(Object object) {
    if (object == null || !(object instanceof LS3NodeHandle))
      return false;

    LS3NodeHandle handle = (LS3NodeHandle) object;
    return getNodeId().equals(handle.getNodeId());
  }

  public int hashCode() {
    return getNodeId().hashCode();
  }

  public void receiveMessage(Message message) {
	  
    // Messages to a dead or stopped node are dropped with a trace.
    if (ls3Node != null && ls3Node.getState() != Entity.STOPPED) {
      PastryLS3Node source = PastryLS3Node.currentLS3Node();
      LS3PastryNode target = getPastryNode();

      // A node sending to itself gets the message delivered at once, without going through the
      // simulated network.
      if ((source == ls3Node) && (DIRECT_LOOPBACK_ENABLED)) {
        target.receiveMessage(message);
      }
      else if (configuration.usePerNodeHandle) {
        getPerNodeHandle(LOCAL_NODE, true).receiveMessage(
            source, target, message);
      }
      else {
        // Otherwise the message is wrapped with the sender's local handle and the target node and
        // sent over the simulated network from the source.
        PastryLS3Message ls3Message = new PastryLS3Message(
            source.getLocalHandle(), target, message);
        source.send(ls3Node, ls3Message);
      }
    }
    else{    
     history.trace("dropping " + message + " for Node "
          + LS3PastryNodeFactory.idRepresentation(getNodeId()));
    }
  }

  boolean isAlive(LS3PastryNode perspective) {
    return getLiveness(perspective) < 3;
  }

  void updateState(boolean alive) {
    
    // Only the currently executing node's own handle is turned into a dead incarnation, and only
    // when it is declared dead.
    if (PastryLS3Node.currentLS3Node(false).getLocalHandle() == this && !alive){
      setDeadIncarnation();
    }
      
      
    if (!configuration.usePerNodeHandle) {
      // setChanged must come first, since Observable only notifies after a change is flagged; the
      // hint is DECLARED_LIVE or DECLARED_DEAD according to the current liveness.
      setChanged();
      notifyObservers(isAlive() ? DECLARED_LIVE : DECLARED_DEAD);
    }
    else {
      getPerNodeHandle(LOCAL_NODE, true).updateState(alive);
    }
  }

  void receivePong(LS3PingMessage pong) {
    if (!configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");

    // Looks up the per-node handle without asking the pool to create one, unlike the calls that
    // pass true.
    getPerNodeHandle(LOCAL_NODE, false).receivePong(pong);
  }

  void receiveTimeOut(LS3TransmissionTimeOut timeout) {
    if (!configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");

    getPerNodeHandle(LOCAL_NODE, false).receiveTimeOut(timeout);
  }

  public void addObserver(Observer observer) {

    if (configuration.usePerNodeHandle)
      getPerNodeHandle(LOCAL_NODE, true).addObserver(observer);
    else
      super.addObserver(observer);
  }

  /**
   * Change flags and direct notification are only available in direct mode; in per-node mode these
   * calls throw.
   */
  public void clearChanged() {

    if (configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");
    else
      super.clearChanged();
  }

  public int countObservers() {

    if (configuration.usePerNodeHandle)
      return getPerNodeHandle(LOCAL_NODE, false).countObservers();
    else
      return super.countObservers();
  }

  public void deleteObserver(Observer observer) {

    if (configuration.usePerNodeHandle)
      getPerNodeHandle(LOCAL_NODE, true).deleteObserver(observer);
    else
      super.deleteObserver(observer);
  }

  public void deleteObservers() {

    if (configuration.usePerNodeHandle)
      getPerNodeHandle(LOCAL_NODE, false).deleteObservers();
    else
      super.deleteObservers();
  }

  public boolean hasChanged() {

    if (configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");
    else
      return super.hasChanged();
  }

  public void notifyObservers() {

    if (configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");
    else
      notifyObservers(null);
  }

  public void notifyObservers(Object hint) {

    if (configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");
    else if (hint == null)
      throw new RuntimeException("observers expect arguments");
    else
      super.notifyObservers(hint);
  }

  public void setChanged() {

    if (configuration.usePerNodeHandle)
      throw new RuntimeException("invalid method use");
    else
      super.setChanged();
  }

  private void writeObject(ObjectOutputStream stream) 
  	throws IOException {
    stream.writeObject(nodeId);
    LS3PastryNode pastryNode;
    
    // The index identifies the node's incarnation; -1 marks a handle whose node is already gone.
    if ( (ls3Node == null) ||  ((pastryNode = getPastryNode()) == null )){
      //node is (already) dead
      stream.writeInt(DEAD_INCARNATION);
    }
    else{
      stream.writeInt(pastryNode.getIndex());
    }
    
  }

  private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {

    nodeId = (NodeId) stream.readObject();
    int incarnation = stream.readInt();
    
    if (incarnation == DEAD_INCARNATION)
      ls3Node = null;
    else{
      LS3PastryNode pastryNode = LS3PastryNode.getNode(incarnation);
      // An index is accepted only if a node still exists there with the same id; otherwise the
      // copy arrives dead.
      if (pastryNode != null && pastryNode.getNodeId().equals(nodeId)){
        ls3Node = pastryNode.getLS3Node();
      }
      else{
        ls3Node = null;
      }
    }
  }

  private Object readResolve() throws ObjectStreamException {
    if (ls3Node == null){
      return this;
    }
    else{
      // A live copy is replaced by its node's own local handle, so state kept on that handle is
      // shared with the copy's users.
      return ls3Node.getPastryNode().getLocalHandle();
    }
  }

  private PerNodeHandle getPerNodeHandle(
      LS3PastryNode perspective, boolean create) {

    LS3PastryNode pastryNode;
    
    // LOCAL_NODE is resolved to the node currently executing, and an explicit null perspective is
    // refused; the pool is then asked for the entry keyed by this handle, with create passed
    // through.
    if (perspective != LOCAL_NODE) {
      if (perspective == null) {
        throw new RuntimeException(
            "program logic error: no perspective node");
      }

      pastryNode = perspective;
    }
    else {
      PastryLS3Node node = PastryLS3Node.currentLS3Node(false);
      if (node == null) {
        throw new RuntimeException(
            "program logic error: local node could not be determined");
      }

      pastryNode = node.getPastryNode();
      if (pastryNode == null) {
        throw new RuntimeException(
            "program logic error: local node could not be determined");
      }
    }

    return pastryNode.getPerNodeHandlePool().get(this, create);
  }
}
