/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.standard;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;

/**
 * Makes the id of a node from the address of this host and the node's port.
 */
public class IPNodeIdFactory implements NodeIdFactory {

  private int port;

  public IPNodeIdFactory(int port) {
    this.port = port;
  }

  public NodeId generateNodeId() {
    try {
      byte[] address = InetAddress.getLocalHost().getAddress();
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(address);
      digest.update(ByteBuffer.allocate(4).putInt(port).array());
      return NodeId.buildNodeId(digest.digest());
    } catch (Exception e) {
      throw new RuntimeException("no node id for this host: " + e);
    }
  }
}
