/*
 * Builds the Pastry nodes of an LS3 simulation and tracks their boot. The one factory is created
 * by getInstance(idFactory, nodesCount), and later callers use getInstance(). newNode and
 * newIncarnation both go through buildNode, which links each node to its LS3 carrier and wires a
 * routing table, a leaf set, the configured join and leaf-set protocols, a route-set protocol and
 * a router into one MessageDispatch. Each new node gets an InitEvent in a boot phase set by its
 * creation order. nodeIsReady moves the engine to its next phase after each wave of bootSequence
 * ready nodes, and again when the last node is ready.
 */
package lip6.ls3.stubs.pastry;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.Logger;
import lip6.ls3.kernel.Time;
import lip6.ls3.network.Location;
import lip6.ls3.network.Network;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.dist.DistCoalesedNodeHandle;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.MessageDispatch;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;
import rice.pastry.security.PermissiveSecurityManager;
import rice.pastry.standard.ConsistentJoinProtocol;
import rice.pastry.standard.PeriodicLeafSetProtocol;
import rice.pastry.standard.StandardJoinProtocol;
import rice.pastry.standard.StandardLeafSetProtocol;
import rice.pastry.standard.StandardRouteSetProtocol;
import rice.pastry.standard.StandardRouter;

public final class LS3PastryNodeFactory
  extends PastryNodeFactory
  implements Logger {

  // the leaf set size

  public static final int LEAF_SET_SIZE = 24;
  // the routing table size

  public static final int ROUTE_SET_SIZE = 1;
  static final int PACED = 1;
  static final int SIMULTANEOUS = -1;

  // join protocols

  static final int STANDARD_JOIN = 0;
  /**
   * Matched against configuration.joinProtocol in buildNode; any other value selects the standard
   * join protocol.
   */
  static final int CONSISTENT_JOIN = 1;

  // leaf set protocols

  static final int STANDARD_LEAF_SET = 0;
  /**
   * Matched against configuration.leafSetProtocol; any other value selects the standard leaf-set
   * protocol.
   */
  static final int PERIODIC_LEAF_SET = 1;

  private final static Engine engine = Engine.getInstance();
  private final static Network network = Network.getInstance();
  private final static History history = History.getInstance("LS3PAstryNodeFactory");
  /**
   * One permissive security manager is handed to every protocol and router of every node built
   * here.
   */
  private final static PastrySecurityManager securityManager = new PermissiveSecurityManager();
  private final static LS3PastryConfiguration configuration = LS3PastryConfiguration.getInstance();

  /**
   * Set only by the two-argument getInstance; a second creation attempt throws.
   */
  private static LS3PastryNodeFactory nodeFactory;

  private NodeIdFactory idFactory;
  private int nodesCount;
  /**
   * Counts nodes made by newNode; its value before the increment is the creation index used to
   * pick the boot phase.
   */
  private int nodeNumber;
  /**
   * Counts nodeIsReady calls and stops growing once it reaches nodesCount.
   */
  private int readyNodes;
  /**
   * Ready nodes since the last phase change; reset to 0 each time it reaches bootSequence.
   */
  private int currentWave;

  private LS3PastryNodeFactory(NodeIdFactory idFactory, int nodesCount) {
    this.idFactory = idFactory;
    this.nodesCount = nodesCount;
    history.information(this,configuration.toString(LS3PastryConfiguration.MESSAGES));
    history.information(this,configuration.toString(LS3PastryConfiguration.BOOT));
    history.information(this,configuration.toString(LS3PastryConfiguration.FAULTS));
  }

  int getNodesCount() {
    return nodesCount;
  }

  public static LS3PastryNodeFactory getInstance() {
    if ( nodeFactory == null)
      throw new RuntimeException( "no factory created yet");
    return nodeFactory;
  }

  public static LS3PastryNodeFactory getInstance( NodeIdFactory idFactory, int nodesCount) {
    if ( nodeFactory != null)
      throw new RuntimeException( "factory already created");
    nodeFactory = new LS3PastryNodeFactory( idFactory, nodesCount);
    return nodeFactory;
  }

  public long getTime() {
    return engine.getTime();
  }

  public String toString() {
    return "LS3 node factory";
  }
  
  // NodeFactory /////////////////////////////////////////////////////////////////////////////////


  public PastryNode newNode(NodeHandle bootstrap) {
    return newNode( bootstrap, idFactory.generateNodeId());
  }

  public PastryNode newNode( NodeHandle bootstrap, NodeId nodeId) {
    String name = idRepresentation( nodeId);
    PastryLS3Node ls3Node = new PastryLS3Node( name);
    LS3PastryNode incarnation = new LS3PastryNode( nodeId);
    buildNode( incarnation, new LS3NodeHandle( nodeId, ls3Node), ls3Node);
    // Scheduled before nodeNumber is incremented, so the first node uses index 0; with
    // bootSequence 10, nodes 0 to 9 start in phase 0 and nodes 10 to 19 in phase 1.
    engine.schedule( new InitEvent( ls3Node, 0L), getInitializationPhase( nodeNumber));
    nodeNumber++;
    // Progress is logged every 100 nodes and once more for the last node.
    if ( nodeNumber % 100 == 0 || nodeNumber == nodesCount)
      history.information(this,nodeNumber + " nodes created");
    return incarnation;
  }

  public int getProximity( NodeHandle node1, NodeHandle node2) {
    // node1 must be the handle of the LS3 node that is running now, because distances are only
    // measured from the local side.
    if ( node1 != PastryLS3Node.currentLS3Node().getLocalHandle())
      throw new RuntimeException( "method should be called on the local node");
    // A node that is dead from the global perspective is given the fixed default distance instead
    // of a measured latency.
    if ( ! ((LS3NodeHandle)node2).isAlive( LS3NodeHandle.GOD_PERSPECTIVE)) 
      return DistCoalesedNodeHandle.DEFAULT_DISTANCE;
    Location location1 = ((LS3NodeHandle)node1).getLS3Node().getLocation();
    Location location2 = ((LS3NodeHandle)node2).getLS3Node().getLocation();
    // Latency is turned into milliseconds and truncated, so 45,800,000 ns becomes 45.
    return (int)(network.getTransitLatency( location1, location2) / Time.ONE_MILLIS);
  }

  public LeafSet getLeafSet( NodeHandle handle) {
    LS3NodeHandle ls3Handle = (LS3NodeHandle)handle;
    // A dead node gets a fresh empty leaf set built around its handle, not the one its node last
    // held.
    if ( ! ls3Handle.isAlive( LS3NodeHandle.GOD_PERSPECTIVE))
      return new LeafSet( handle, LEAF_SET_SIZE);
    else
      return ls3Handle.getPastryNode().getLeafSet();
  }

  public RouteSet[] getRouteRow( NodeHandle handle, int row) {
    LS3NodeHandle ls3Handle = (LS3NodeHandle)handle;
    // A dead node gets an empty array rather than a routing-table row.
    if ( ! ls3Handle.isAlive( LS3NodeHandle.GOD_PERSPECTIVE))
      return new RouteSet[0];
    else
      return ls3Handle.getPastryNode().getRoutingTable().getRow( row);
  }

  private int proximity( NodeHandle nh1, NodeHandle nh2) {
    return getProximity( nh1, nh2);
  }

  public int getInitializationPhase( int nodeNumber) {
    // A bootSequence of zero or less puts every node in phase 0; otherwise nodes are grouped in
    // blocks, so with bootSequence 25, node 60 lands in phase 60 / 25 = 2.
    if ( configuration.bootSequence <= 0)
      return 0;
    else
      return nodeNumber / configuration.bootSequence;
  }

  public int getInitializationPhase() {
    // Phase of the last node, i.e. the final boot phase: 100 nodes with bootSequence 25 give 99 /
    // 25 = 3.
    return getInitializationPhase( nodesCount - 1);
  }
  
  // package interface ///////////////////////////////////////////////////////////////////////////
  
  LS3PastryNode newIncarnation( LS3PastryNode lastIncarnation) {
    // The new incarnation keeps the same LS3 carrier node; only the Pastry side is rebuilt and the
    // carrier renamed after the new id.
    PastryLS3Node ls3Node = lastIncarnation.getLS3Node();
    LS3PastryNode incarnation = new LS3PastryNode( lastIncarnation);
    ls3Node.setName( idRepresentation( incarnation.getNodeId()));
    buildNode( incarnation, new LS3NodeHandle( incarnation.getNodeId(), ls3Node), ls3Node);
    return incarnation;
  }

  private void buildNode( LS3PastryNode node, LS3NodeHandle handle, PastryLS3Node ls3Node) {

    // Carrier and Pastry node are linked both ways before any protocol is built around them.
    ls3Node.setPastryNode( node);
    node.setLS3Node( ls3Node);

    // This table and leaf set are shared by the join protocol, the leaf-set protocol, the
    // route-set protocol and the router, so an update from one is seen by all.
    RoutingTable table = new RoutingTable( handle, ROUTE_SET_SIZE);
    LeafSet leafSet = new LeafSet( handle, LEAF_SET_SIZE);
    MessageDispatch dispatch = new MessageDispatch( node);

    if ( configuration.joinProtocol == CONSISTENT_JOIN) {
      ConsistentJoinProtocol join = new ConsistentJoinProtocol( node, handle, securityManager, table, leafSet);
      dispatch.registerReceiver( join.getAddress(), join);
    }
    else {
      StandardJoinProtocol join = new StandardJoinProtocol( node, handle, securityManager, table, leafSet);
      dispatch.registerReceiver( join.getAddress(), join);
    }
    if ( configuration.leafSetProtocol == PERIODIC_LEAF_SET) {
      PeriodicLeafSetProtocol leaf = new PeriodicLeafSetProtocol( node, handle, securityManager, leafSet, table);
      dispatch.registerReceiver( leaf.getAddress(), leaf);
    }
    else {
      StandardLeafSetProtocol leaf = new StandardLeafSetProtocol( node, handle, securityManager, leafSet, table);
      dispatch.registerReceiver( leaf.getAddress(), leaf);
    }
    StandardRouteSetProtocol route = new StandardRouteSetProtocol( handle, securityManager, table);
    dispatch.registerReceiver( route.getAddress(), route);
    StandardRouter router = new StandardRouter( handle, table, leafSet, securityManager);
    dispatch.registerReceiver( router.getAddress(), router);
    // The node receives the same handle, table, leaf set and dispatch that the protocols were
    // registered with.
    node.setElements( handle, securityManager, dispatch, leafSet, table);
  }

  void nodeIsReady( LS3PastryNode node) {
    // Once every node is ready, further calls change nothing.
    if ( readyNodes == nodesCount)
      return;
    readyNodes++;
    currentWave++;
    // The last ready node always triggers a phase change, even if its wave is incomplete.
    if ( readyNodes == nodesCount) {
      engine.nextPhase( node.getLS3Node().getTime());
      return;
    }
    // With bootSequence 10, the 10th, 20th, 30th ready node each advance the phase; with
    // bootSequence 0 or less only the last node does.
    if ( configuration.bootSequence > 0 && currentWave == configuration.bootSequence) {
      currentWave = 0;
      engine.nextPhase( node.getLS3Node().getTime());
    }
  }

  /**
   * Shortens an id to its first six and last two characters, e.g. "0123456789ABCDEF" gives
   * "<0x012345..EF>"; the full string needs at least six characters.
   */
  public static String idRepresentation( Id id) {
    String full = id.toStringFull();
    int size = full.length();
    return "<0x" + full.substring( 0, 6) + ".." + full.substring( size - 2, size) + ">";
  }
}
