/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.dist;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageDispatch;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;
import rice.pastry.security.PermissiveSecurityManager;
import rice.pastry.socket.SocketNodeHandle;
import rice.pastry.standard.StandardJoinProtocol;
import rice.pastry.standard.StandardLeafSetProtocol;
import rice.pastry.standard.StandardRouteSetProtocol;
import rice.pastry.standard.StandardRouter;

/**
 * Makes nodes of this process that listen on a TCP port, and reaches the nodes of other processes
 * over connections: each connection carries one request, a message or a question on the node.
 */
public class DistPastryNodeFactory extends PastryNodeFactory {

  public static final int PROTOCOL_SOCKET = 2;

  private static final int LEAF_SET_SIZE = 24;
  private static final PastrySecurityManager securityManager = new PermissiveSecurityManager();

  private NodeIdFactory idFactory;
  private int port;

  private DistPastryNodeFactory(NodeIdFactory idFactory, int port) {
    this.idFactory = idFactory;
    this.port = port;
  }

  public static DistPastryNodeFactory getFactory(NodeIdFactory idFactory, int protocol, int port) {
    // Only the socket protocol is built in this stub and any other number throws, while Pastry's
    // factory also builds nodes over its other transports such as RMI.
    if (protocol != PROTOCOL_SOCKET)
      throw new IllegalArgumentException("unknown protocol " + protocol);
    return new DistPastryNodeFactory(idFactory, port);
  }

  /**
   * Asks the node listening at the address for its handle; null when nobody answers.
   */
  public NodeHandle getNodeHandle(InetSocketAddress address) {
    Object answer = new SocketNodeHandle(address, null).request("id", null);
    return answer == null ? null
        : new SocketNodeHandle(address, ((SocketNodeHandle) answer).getNodeId());
  }

  /**
   * Makes a node listening on the port, which joins through the bootstrap node, or starts a ring
   * alone without one.
   */
  public PastryNode newNode(NodeHandle bootstrap) {
    try {
      NodeId id = idFactory.generateNodeId();
      PastryNode node = new PastryNode(id);
      SocketNodeHandle handle = new SocketNodeHandle(
          new InetSocketAddress(InetAddress.getLocalHost(), port), id);
      handle.setLocalNode(node);
      RoutingTable table = new RoutingTable(handle, 1);
      LeafSet leafSet = new LeafSet(handle, LEAF_SET_SIZE);
      MessageDispatch dispatch = new MessageDispatch(node);
      node.setElements(handle, securityManager, dispatch, leafSet, table);
      StandardJoinProtocol join = new StandardJoinProtocol(node, handle, securityManager, table, leafSet);
      dispatch.registerReceiver(join.getAddress(), join);
      StandardLeafSetProtocol leaf = new StandardLeafSetProtocol(node, handle, securityManager, leafSet, table);
      dispatch.registerReceiver(leaf.getAddress(), leaf);
      StandardRouteSetProtocol route = new StandardRouteSetProtocol(handle, securityManager, table);
      dispatch.registerReceiver(route.getAddress(), route);
      StandardRouter router = new StandardRouter(handle, table, leafSet, securityManager);
      dispatch.registerReceiver(router.getAddress(), router);
      listen(node, new ServerSocket(port));
      node.initiateJoin(bootstrap);
      return node;
    } catch (Exception e) {
      throw new RuntimeException("cannot start a node on port " + port + ": " + e);
    }
  }

  /**
   * Answers the requests of each connection in a thread of its own; messages are handed to the
   * node one at a time.
   */
  private void listen(PastryNode node, ServerSocket server) {
    Thread listener = new Thread(() -> {
      while (true) {
        try {
          Socket socket = server.accept();
          new Thread(() -> answer(node, socket), "Pastry connection").start();
        } catch (Exception e) {
          System.err.println(node + ": " + e);
        }
      }
    }, "Pastry listener on port " + port);
    listener.setDaemon(false);
    listener.start();
  }

  private void answer(PastryNode node, Socket socket) {
    try (Socket connection = socket) {
      Object[] request = (Object[]) new ObjectInputStream(connection.getInputStream()).readObject();
      String kind = (String) request[0];
      if (kind.equals("message")) {
        node.receiveMessage((Message) request[1]);
        return;
      }
      // the handle is answered without waiting for the node, which may itself be asking
      Object answer = node.getLocalHandle();
      if (!kind.equals("id"))
        synchronized (node) {
          answer = kind.equals("leafset") ? node.getLeafSet().members() : node.getRoutingTable().handles();
        }
      ObjectOutputStream output = new ObjectOutputStream(connection.getOutputStream());
      output.writeObject(answer);
      output.flush();
    } catch (Exception e) {
      System.err.println(node + ": " + e);
    }
  }

  public int getProximity(NodeHandle local, NodeHandle handle) {
    return handle.proximity();
  }

  @SuppressWarnings("unchecked")
  public LeafSet getLeafSet(NodeHandle handle) {
    LeafSet leafSet = new LeafSet(handle, LEAF_SET_SIZE);
    Object members = ((SocketNodeHandle) handle).request("leafset", null);
    if (members != null)
      for (NodeHandle member : (ArrayList<NodeHandle>) members)
        leafSet.put(member);
    return leafSet;
  }

  @SuppressWarnings("unchecked")
  public RouteSet[] getRouteRow(NodeHandle handle, int row) {
    RoutingTable table = new RoutingTable(handle, 1);
    Object handles = ((SocketNodeHandle) handle).request("routes", null);
    if (handles != null)
      for (NodeHandle known : (ArrayList<NodeHandle>) handles)
        table.put(known);
    return table.getRow(row);
  }
}
