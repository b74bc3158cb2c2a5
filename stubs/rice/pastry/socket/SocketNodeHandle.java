/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.socket;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.dist.DistCoalesedNodeHandle;
import rice.pastry.messaging.Message;

/**
 * A handle of a node reached over TCP at its address. The handle of a node's own is bound to it,
 * and messages given to it are delivered directly; others are sent over a connection. A node
 * that cannot be reached is declared dead.
 */
public class SocketNodeHandle extends DistCoalesedNodeHandle {

  public static final int DEFAULT_PROXIMITY = DEFAULT_DISTANCE;

  private static final int TIMEOUT = 5000;

  private InetSocketAddress address;
  private NodeId nodeId;
  private transient PastryNode localNode;
  private transient boolean dead;
  private transient int proximity;

  public SocketNodeHandle(InetSocketAddress address, NodeId nodeId) {
    this.address = address;
    this.nodeId = nodeId;
  }

  public void setLocalNode(PastryNode node) {
    localNode = node;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public NodeId getNodeId() {
    return nodeId;
  }

  public int getLiveness() {
    return dead ? 3 : 1;
  }

  /**
   * This stub's ping sends nothing of its own and only returns isAlive(), unlike Pastry, whose
   * ping makes a check of the remote node's liveness.
   */
  public boolean ping() {
    return isAlive();
  }

  /**
   * Returns the round trip time of a request to the node, in milliseconds, measured once.
   */
  public int proximity() {
    if (localNode != null)
      return 0;
    if (proximity == 0 && !dead) {
      long start = System.nanoTime();
      if (request("id", null) != null)
        proximity = (int) Math.max(1, (System.nanoTime() - start) / 1000000);
    }
    return dead ? DEFAULT_PROXIMITY : proximity;
  }

  public void receiveMessage(Message message) {
    if (localNode != null)
      localNode.receiveMessage(message);
    else
      request("message", message);
  }

  /**
   * Sends a request over a connection and returns the answer, null for a message or when the node
   * cannot be reached.
   */
  public Object request(String kind, Object argument) {
    try (Socket socket = new Socket()) {
      socket.connect(address, TIMEOUT);
      socket.setSoTimeout(TIMEOUT);
      ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
      output.writeObject(new Object[] { kind, argument });
      output.flush();
      return kind.equals("message") ? null : new ObjectInputStream(socket.getInputStream()).readObject();
    } catch (Exception e) {
      if (!dead) {
        dead = true;
        setChanged();
        notifyObservers(DECLARED_DEAD);
      }
      return null;
    }
  }

  public boolean equals(Object object) {
    return object instanceof SocketNodeHandle && nodeId.equals(((SocketNodeHandle) object).nodeId);
  }

  public int hashCode() {
    return nodeId.hashCode();
  }

  public String toString() {
    return "SocketNodeHandle " + nodeId + " at " + address;
  }
}
