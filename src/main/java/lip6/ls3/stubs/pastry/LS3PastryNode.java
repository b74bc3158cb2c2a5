package lip6.ls3.stubs.pastry;

import java.util.HashMap;
import java.util.Vector;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.kernel.RestartEvent;
import lip6.ls3.kernel.RunEvent;
import lip6.ls3.kernel.StopEvent;
import lip6.util.Endable;
import lip6.util.Epilog;
import lip6.util.Format;
import lip6.util.Sample;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.ScheduledMessage;
import rice.pastry.dist.DistCoalesedNodeHandle;
import rice.pastry.join.InitiateJoin;
import rice.pastry.leafset.InitiateLeafSetMaintenance;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Message;
import rice.pastry.routing.InitiateRouteSetMaintenance;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;

// a LS3 Pastry node

final public class LS3PastryNode extends PastryNode
  implements Endable
{
  // package services

  static final long INFINITY = -1;              // large round-trip delay

  /**
   * These values index both configuration.bootstrapNode and configuration.bootstrapSeed.
   */
  static final int FIRST = 0;                   // indices for bootstrapNode
  static final int CLOSEST = 1;                 // and bootstrapSeed values
  static final int NEAREST = 2;
  static final int RANDOM = 3;
  static final int LAST = 4;

  // private constants

  private static final long MILLIS_IN_SECOND = 1000;
                                                // one second
  private static final int ROUTING_TABLE_SIZE = 664;
                                                // initial hashMap size

  private static final String PROXIMITY_STATS = "%m/%a/%M";
                                                // format for distributions of proximities

  // static fields

  private static final LS3Random random = new LS3Random();
  private static final Engine engine = Engine.getInstance();
  private static final History history
    = History.getInstance("LS3PastryNode");
  private static final LS3PastryConfiguration configuration
    = LS3PastryConfiguration.getInstance();
  private static int sequence;                  // for index generation
  private static LS3PastryNodeFactory nodeFactory;
                                                // abstract factory for per-node extensions
  private static Vector<LS3PastryNode> pastryNodes
    = new Vector<LS3PastryNode>();              // hold references to all nodes
  /**
   * The dead list is only changed while the pastryNodes lock is held.
   */
  private static Vector<LS3PastryNode> deadPastryNodes
    = new Vector<LS3PastryNode>();

  private static int joinedCount;               // count nodes as they become ready

  private static int bootstrapErrors;           // record bootstraping statistics
  private static int proximityErrors;
  private static double relativeProximityErrors;

  private static volatile int upNodes;          // count proper-state nodes
  private static volatile int readyNodes;       // ready nodes
  private static volatile int crashCount;       // node failures
  private static volatile int rejoinCount;      // recoveries

  private static volatile Sample[] nodesProximity
    = {new Sample(PROXIMITY_STATS), new Sample(PROXIMITY_STATS)};

  private static Monitor statsMonitor;
                                                // request for network statistics

  // the refreshes of nodesProximity have an entity of their own: the default entity also runs
  // the fault injector, which may be delivered at a later time between the monitor reading the
  // engine time and scheduling a refresh at it; refreshTime keeps the refreshes in time order
  // when the real-time clock reads back
  private static final Entity statsRefresher = new Entity() {
    public String toString() {
      return "Pastry network statistics";
    }
  };
  private static long refreshTime;

  // private fields

  private int nodeIndex;                        // position in pastryNodes
  private PastryLS3Node ls3Node;                // back pointer to Thread wrapper
  private ScheduledMessage joinRetry;           // join timer
  private Runnable hostedApplication;           // see getHostedApplication() below
  private boolean isRebootable = true;          // rebootable by default
  private PerNodeHandlePool handlePool;         // per-node handle pool

  // constructor

  LS3PastryNode(NodeId id)
  {
    super(id);

    // With a null id the node gets no index, no handle pool and no static setup.
    if (id == null)
      return;

    // assign an index for this node

    nodeIndex = sequence++;

    if (configuration.usePerNodeHandle)
      handlePool = new PerNodeHandlePool(this);

    // if not yet constructed, initialize static references and statistics

    if (nodeFactory == null) {
      // Only the first node with a non-null id sets up the factory, the monitor and the Epilog
      // hook; all later nodes share them.
      nodeFactory = LS3PastryNodeFactory.getInstance();
      statsMonitor = new Monitor();       // request for statistics
      Epilog.addEnd(this);                // display summary before shutdown
    }
  }

  // clones a node with the same nodeId
  // the new node takes the index of the cloned one

  LS3PastryNode(LS3PastryNode node)
  {
    // The clone rebuilds its NodeId from the CW bytes and reuses the old index, so setUp restores
    // it into the same pastryNodes slot. It gets its own handle pool and does not advance
    // sequence.
    super(NodeId.buildNodeId(node.getNodeId().getCW().toByteArray()));
    nodeIndex = node.nodeIndex;

    if (node.handlePool != null)
      handlePool = new PerNodeHandlePool(this);

    isRebootable = node.isRebootable;
    hostedApplication = node.hostedApplication;
  }

  // package-level connection of node and thread

  int getIndex()
  {
    return nodeIndex;
  }

  void setLS3Node(PastryLS3Node ls3Node)
  {
    this.ls3Node = ls3Node;
  }

  // return the LS3 node wrapper

  public PastryLS3Node getLS3Node()
  {
    return ls3Node;
  }

  // extension of PastryNode

  public LS3NodeHandle getLocalHandle()
  {
    return (LS3NodeHandle) super.getLocalHandle();
  }

  // expose the handle pool to LS3NodeHandle

  PerNodeHandlePool getPerNodeHandlePool()
  {
    return handlePool;
  }

  // provide a reference to an application layered on the node
  // the application is run as soon as the node becomes ready

  public Runnable getHostedApplication()
  {
    return hostedApplication;
  }

  public void setHostedApplication(Runnable hostedApplication)
  {
    this.hostedApplication = hostedApplication;
  }

  // set whether this node may be stopped by fault injection

  public void setRebootable(boolean isRebootable)
  {
    // Rebootability must be decided before the node becomes ready, because afterwards the fault
    // injector may already rely on it.
    if (isReady())
      throw new RuntimeException("node has already joined the network");
    this.isRebootable = isRebootable;
  }

  // check status

  public boolean isRebootable()
  {
    return isRebootable;
  }

  // marks the node as ready to accept traffic
  // also update statistics

  public void setReady()
  {
    // Moves this node from the up count to the ready count under the same lock that setDown and
    // setUp use.
    super.setReady();
    synchronized (pastryNodes) {
      upNodes--;
      readyNodes++;
      rejoinCount++;
    }
  }

  // flag node as down

  void setDown()
  {
    // The handle state is updated outside the synchronized block, so that call never runs while
    // the pastryNodes lock is held.
    getLocalHandle().updateState(false);        // before taking locks

    // mask node from bootstraping references and reduce node counts

    synchronized (pastryNodes) {
      // A node is counted in exactly one of upNodes or readyNodes, so isReady decides which
      // counter it leaves.
      if (isReady())
        readyNodes--;
      else
        upNodes--;
      crashCount++;
      // The slot is nulled rather than removed so every other node keeps its index; bootstrap
      // scans, pickRandomNode and the statistics loop all skip null entries, and setUp later
      // refills the same slot.
      pastryNodes.setElementAt(null, nodeIndex);
      deadPastryNodes.add(this);
    }
  }

  // make node visible again and restore counts

  void setUp()
  {
    synchronized (pastryNodes) {
      upNodes++;
      // setSize pads the vector with nulls up to nodeIndex, and those entries are skipped like
      // dead slots.
      if (nodeIndex < pastryNodes.size())
        pastryNodes.setElementAt(this, nodeIndex);
      else {
        // index beyond the current vector, grow it first
        pastryNodes.setSize(nodeIndex + 1);
        pastryNodes.setElementAt(this, nodeIndex);
      }
      // Removing the node's earlier incarnation from the dead list keeps pickRandomNode(false)
      // from choosing it for another restart.
      deadPastryNodes.removeIf(node -> node.nodeIndex == nodeIndex);
    }
  }

  // aggregate static references

  static Vector<LS3PastryNode> getNodes()
  {
    return pastryNodes;
  }

  static LS3PastryNode getNode(int i)
  {
    return pastryNodes.elementAt(i);
  }

  // overrides Object

  public String toString()
  {
    return "PastryNode " + LS3PastryNodeFactory.idRepresentation(getNodeId());
  }

  // overload PastryNode method to set a timer when joining
  // the node join is retried if the timer trips

  public void initiateJoin(NodeHandle bootstrap)
  {
    // get a bootstrap handle according to the current policy
    // if no handle is available, then set the node in the ready state

    bootstrap = getBootstrapNodeHandle(true);
    // With no candidate, the node declares itself ready alone and forms the network on its own.
    if (bootstrap == null) {
      setReady();
      return;
    }

    // inform history monitor of bootstraping strategy
    // and measure quality

    reportJoining(bootstrap);

    // use the base method to initiate a join

    receiveMessage(new InitiateJoin(bootstrap));

    // start a joining retry timer

    long delay = configuration.joinRetryPeriod * MILLIS_IN_SECOND;
    // The timer is periodic and every trip calls initiateJoin again, so the null check keeps one
    // retry timer per node. A joinRetryPeriod of 0 disables retries; 5 gives a 5000 ms delay and
    // period.
    if (delay != 0L && joinRetry == null)
      joinRetry = scheduleMsg(new LS3JoinTimeOut(), delay, delay);
  }

  // the node has joined; we can launch here some application protocol
  // that interfaces to this node as a server

  public void nodeIsReady()
  {
    // The retry timer is cancelled as soon as the join completes, so no further InitiateJoin is
    // sent.
    if (joinRetry != null)
      joinRetry.cancel();

    // get final joining metrics

    reportJoined();

    // schedule maintenance of leaf and route sets

    long period = configuration.leafSetMaintenancePeriod * MILLIS_IN_SECOND;
    // A period of 0 disables that maintenance task.
    if (period != 0L)
      scheduleMsgAtFixedRate
        (new InitiateLeafSetMaintenance(), period, period);

    period = configuration.routeSetMaintenancePeriod * MILLIS_IN_SECOND;
    if (period != 0L)
      scheduleMsgAtFixedRate
        (new InitiateRouteSetMaintenance(), period, period);

    // start up a local application, if any

    if (hostedApplication != null) {
      history.trace("launching " + hostedApplication);
      // The application runs synchronously here, before the factory is told the node is ready.
      hostedApplication.run();
    }

    // update factory structures

    nodeFactory.nodeIsReady(this);
  }

  // instantiate ScheduledMessage as an LS3ScheduledMessage

  public ScheduledMessage scheduleMsg(Message msg, long delay)
  {
    return new LS3ScheduledMessage(this, msg, delay);
  }

  public ScheduledMessage scheduleMsg
    (Message msg, long delay, long period)
  {
    return new LS3ScheduledMessage(this, msg, delay, period);
  }

  public ScheduledMessage scheduleMsgAtFixedRate
    (Message msg, long delay, long period)
  {
    // This creates the same message as the three-argument scheduleMsg, so fixed rate and fixed
    // delay are not told apart.
    return new LS3ScheduledMessage(this, msg, delay, period);
  }


  // for receiving messages for this node
  // messages without a destination are LS3 internal messages

  public void receiveMessage(Message msg)
  {
    // A null destination marks LS3-internal messages, which bypass Pastry routing.
    if (msg.getDestination() == null)
      processLS3Message(msg);
    else
      super.receiveMessage(msg);
  }

  // process wrapped LS3 messages

  private void processLS3Message(Message msg)
  {
    if (msg instanceof LS3PingMessage)
      processPingMessage((LS3PingMessage) msg);
    else if (msg instanceof LS3TransmissionTimeOut)
      processPingTimeOut((LS3TransmissionTimeOut) msg);
    else if (msg instanceof LS3JoinTimeOut)
      processJoinTimeOut((LS3JoinTimeOut) msg);
    else
      throw new RuntimeException("unknown LS3 message type");
  }

  // distributes ping messages to timers / handles

  private void processPingMessage(LS3PingMessage msg)
  {
    if (msg.isPong()) {
      msg.getPinged().receivePong(msg);         // suppress pending timer
    }
    else {
      // The same message object is reused as the pong and delivered back through the pinging node.
      msg.setPong(true);                        // turn message into pong
      msg.getPinging().receiveMessage(msg);     // reverse roles to return to sender
    }
  }

  // ping transmission timeout

  private void processPingTimeOut(LS3TransmissionTimeOut msg)
  {
    msg.getDestinationHandle().receiveTimeOut(msg);
  }

  // joining timer has tripped
  // we retry the join procedure

  private void processJoinTimeOut(LS3JoinTimeOut msg)
  {
    initiateJoin(null);
  }

  // compute the set of node handles referenced by the routing tables
  // and the leaf set (both left and right)

  final HashMap<NodeHandle, NodeHandle> computeReferencedHandles()
  {
    // The capacity is ROUTING_TABLE_SIZE + 1, so that typical tables fill the map without
    // rehashing.
    HashMap<NodeHandle, NodeHandle> handles = new HashMap<NodeHandle, NodeHandle>(ROUTING_TABLE_SIZE + 1);

    // leaf set, bidirectional loop

    LeafSet leafSet = getLeafSet();
    int leafSetSize = leafSet.size();
    int loopBound = leafSetSize / 2;

    // For a leaf set of size 16, loopBound is 8 and i runs from -7 to 7, which is 15 slots
    // including index 0.
    for (int i = -loopBound + 1; i < loopBound; i++) {
      NodeHandle handle = leafSet.get(i);
      if (handle != null)
        handles.put(handle, handle);            // use key to speed up retrieval
    }

    // routing table, double loop

    RoutingTable routingTable = getRoutingTable();
    int nColumns = routingTable.numColumns();
    int nRows = routingTable.numRows();

    for (int i = 0; i < nRows; i++) {
      for (int j = 0; j < nColumns; j++) {
        RouteSet routeSet = routingTable.getRouteSet(i, j);
        if (routeSet != null) {
          int setSize = routeSet.size();
          for (int k = 0; k < setSize; k++) {
            NodeHandle handle = routeSet.get(k);
            if (handle != null)
              handles.put(handle, handle);      // use key to speed up retrieval
          }
        }
      }
    }

    return handles;
  }

  // codifies and implements the various bootstraping strategies
  // the checkAlive flag indicates if the handle must be alive or not

  private NodeHandle getBootstrapNodeHandle(boolean checkAlive)
  {
    synchronized (pastryNodes) {
      if (pastryNodes.size() == 0)
        // no node registered
        return null;

      switch (configuration.bootstrapNode) {

        case FIRST:

          for(int i = 0; i < pastryNodes.size(); i++) {
            LS3PastryNode node = pastryNodes.elementAt(i);
            if (isCandidate(node, checkAlive))
              return node.getLocalHandle();
          }
          break;

        case CLOSEST:

          return getClosestNodeHandle(checkAlive);

        case NEAREST:

          // pick a seed node handle for proximity measurement

          NodeHandle seed = getBootstrapSeedHandle(checkAlive);
          // With no seed the switch breaks and null is returned, which makes the caller mark this
          // node ready.
          if (seed == null)
            break;

          // request the nearest node handle from the factory
          // double check returned handle

          NodeHandle nearestHandle = nodeFactory.getNearest(getLocalHandle(), seed);
          LS3PastryNode nearNode = ((LS3NodeHandle) nearestHandle).getPastryNode();
          // The factory's answer is checked again because it may be down, not ready, or this node
          // itself.
          if (isCandidate(nearNode, checkAlive))
            return nearestHandle;

          // otherwise fall back to the closest node

          return getClosestNodeHandle(checkAlive);

        case RANDOM:
          // we return the first random choice encountered

          for (int i = 0; i < pastryNodes.size(); i++) {
            // Indices are drawn with replacement, size times. If no drawn node qualifies, the loop
            // ends and the method returns null.
            int index = random.nextInt(pastryNodes.size());
            LS3PastryNode node = pastryNodes.elementAt(index);
            if (isCandidate(node, checkAlive))
              return node.getLocalHandle();
          }
          break;

        case LAST:

          for (int i = pastryNodes.size() - 1; i >= 0; i--) {
            LS3PastryNode node = pastryNodes.elementAt(i);
            if (isCandidate(node, checkAlive))
              return node.getLocalHandle();
          }
          break;

        default:
          throw new RuntimeException("invalid bootstraping mode");
      }

      return null;
    }

  }

  // computes and returns the seed handle for the NEAREST bootstrap node algorithm

  private NodeHandle getBootstrapSeedHandle(boolean checkAlive)
  {
    synchronized (pastryNodes) {
      // Only FIRST, RANDOM and LAST are accepted as seed modes; CLOSEST and NEAREST reach the
      // default and throw.
      switch (configuration.bootstrapSeed) {

        case FIRST:

          for (int i = 0; i < pastryNodes.size(); i++) {
            LS3PastryNode node = pastryNodes.elementAt(i);
            if (isCandidate(node, checkAlive))
              return node.getLocalHandle();
          }
          break;

        case RANDOM:

          // we return the first random choice encountered

          for (int i = 0; i < pastryNodes.size(); i++) {
            int index = random.nextInt(pastryNodes.size());
            LS3PastryNode node = pastryNodes.elementAt(index);
            if (isCandidate(node, checkAlive))
              return node.getLocalHandle();
          }
          break;

        case LAST:

          for (int i = pastryNodes.size() - 1; i >= 0; i--) {
            LS3PastryNode node = pastryNodes.elementAt(i);
            if (isCandidate(node, checkAlive))
              return node.getLocalHandle();
          }
          break;

        default:
          throw new RuntimeException("invalid bootstraping seed mode");
      }

      return null;
    }
  }

  // computes the node handle for the CLOSEST bootstrap node algorithm

  private NodeHandle getClosestNodeHandle(boolean checkAlive)
  {
    // proximity() with no argument is measured from the currently running node, so this method is
    // only valid on this node's own thread.
    synchronized (pastryNodes) {
      // sanity check

      if (PastryLS3Node.currentLS3Node() != ls3Node)
        throw new RuntimeException("Currently-executing node is not this node");

      // scan array of nodes, handles fault and exceptional cases

      LS3PastryNode closest = null;
      int smallestProximity = Integer.MAX_VALUE;

      for (LS3PastryNode node : pastryNodes) {
        if (isCandidate(node, checkAlive)) {
          LS3NodeHandle nodeHandle = node.getLocalHandle();
          // we are inside this node's thread, see the sanity check above
          int currentProximity = nodeHandle.proximity();
          // The strict comparison keeps the lowest-index node on ties.
          if (currentProximity < smallestProximity) {
            closest = node;
            smallestProximity = currentProximity;
          }
        }
      }

      // return closest node, if any

      return (closest == null) ? null : closest.getLocalHandle();
    }
  }

  // input validation for references used by bootstraping computations
  // the checkAlive flag indicates if the handle must be alive or not

  private boolean isCandidate(LS3PastryNode node, boolean checkAlive)
  {
    // Identity is compared by NodeId, so a clone that shares this node's id is also excluded.
    return node != null                         // exists
      && node.isReady()                         // ready for joining
      && !node.getNodeId().equals(              // not ourselves
      getLocalHandle().getNodeId())
      && ((!checkAlive) || node.getLocalHandle().isAlive());
                                                // alive, if requested
  }

  // inject-faults into the network
  // note that we have to pick only ready and rebootable nodes

  static Runnable getFaultInjector()
  {
    return new Runnable()
    {
      public void run()
      {
        long now = engine.getTime();
        // reschedule faultInjector at next time
        long time = now + nextChurnDelay();
        // The injector reschedules itself before stopping a node, so the churn keeps going even if
        // the code below throws.
        RunEvent re = new RunEvent(null, time, this);
        engine.schedule(re);
        // schedule a stop event for a randomly selected node
        LS3PastryNode stopNode = pickRandomNode(true);
        StopEvent se = new StopEvent(stopNode.getLS3Node(), now);
        engine.schedule(se);
        // when enough nodes are down
        // pick a random dead node and schedule its restart
        int downNodes = nodeFactory.getNodesCount() - upNodes - readyNodes;
        // The restart fires once the down count reaches getNodesCount() times nodesPercentDown,
        // and it picks only one dead node per call.
        if (downNodes >= nodeFactory.getNodesCount() *
          configuration.nodesPercentDown) {
          LS3PastryNode restartNode = pickRandomNode(false);
          RestartEvent rs
            = new RestartEvent(restartNode.getLS3Node(), now);
          engine.schedule(rs);
        }
      }

      public String toString()
      {
        return "LS3 fault injector";
      }
    };
  }

  // compute the next time interval (ns) according to an exponential distribution
  // for each node averaged over the number of nodes
  // inject on the fly the requested fraction of down nodes

  private static long nextChurnDelay()
  {
    double upRate = (double)(nodeFactory.getNodesCount() *
      configuration.nodesPercentDown) / configuration.nodeMeanUpTime;
    // This is an exponential sample of -ln(U)/rate in nanoseconds. With 1000 nodes, a factor of
    // 0.1 and a nodeMeanUpTime of 100, the rate is 1, so the mean delay is 1e9.
    double rawTime = -1E9 * Math.log(random.nextDouble()) / upRate;
    return Math.round(rawTime);
  }

  // pick a node at random (and cooperate with the non-rebootable scheme)

  private static LS3PastryNode pickRandomNode(boolean stop)
  {
    if (stop) {                                 // pick a node to down
      LS3PastryNode node;
      do {
        // Precondition: at least one ready, rebootable node must exist, otherwise this loop does
        // not end.
        int nodeIndex = random.nextInt(pastryNodes.size());
        node = pastryNodes.elementAt(nodeIndex);
      }                                         // but never pick not ready or not rebootable node
      while (node == null || !node.isReady() || !node.isRebootable());
      return node;
    }
    else {                                      // get a dead node to resurrect
      // Precondition: deadPastryNodes must not be empty, because nextInt(0) throws.
      int nodeIndex = random.nextInt(deadPastryNodes.size());
      return deadPastryNodes.elementAt(nodeIndex);
    }
  }

  // generate statistics on VN overlay topology

  static Statistics getStatistics()
  {
    // task evaluating distributions on proximities between neighboring nodes

    Runnable stats = new Runnable()
    {
      public void run()
      {
        // The whole array reference is replaced, so readers of the volatile field see either the
        // old pair of samples or the new one.
        nodesProximity = computeNodesProximity();
      }

      public String toString()
      {
        return "Pastry network statistics";
      }
    };

    // the engine refreshes the samples between two events; as a control event, the refresh
    // does not keep a finished simulation running

    refreshTime = Math.max(refreshTime, engine.getTime());
    RunEvent refresh = new RunEvent(statsRefresher, refreshTime, stats);
    refresh.setControl(true);
    engine.schedule(refresh);

    // note that fault injection can happen as we enter here
    // trading off statistics accuracy against speed

    int nDownNodes = nodeFactory.getNodesCount() - upNodes - readyNodes;
    // This reports the samples from the last refresh, not the one scheduled above.
    Statistics statistics = new Statistics
      (new int[]{nDownNodes, upNodes, readyNodes}, nodesProximity);

    // return this global Statistics object

    return statistics;
  }

  private static Sample[] computeNodesProximity()
  {
    // purpose: evaluate the distribution of proximity of all links in the VN overlay

    Sample[] result = new Sample[2];
    result[0] = new Sample(PROXIMITY_STATS);
    result[1] = new Sample(PROXIMITY_STATS);

    for (LS3PastryNode node : pastryNodes)
      if (node != null && node.isReady())
        node.computeNodesProximity(result[0], result[1]);

    return result;
  }

  private void computeNodesProximity(Sample leaves, Sample routes)
  {
    LS3NodeHandle localHandle = getLocalHandle();

    // leaf set, bidirectional loop

    LeafSet leafSet = getLeafSet();
    int leafSetSize = leafSet.size();
    int loopBound = leafSetSize / 2;            // one side

    for (int i = -loopBound + 1; i < loopBound; i++) {
      NodeHandle handle = leafSet.get(i);
      // The local handle is skipped by identity, so a node's distance to itself is never sampled.
      if (handle != null && handle != localHandle) {
        int proximity = ((LS3NodeHandle) handle).proximity(this);
        // Handles still at DEFAULT_DISTANCE are left out of the samples.
        if (proximity != DistCoalesedNodeHandle.DEFAULT_DISTANCE)
          leaves.add(proximity);
      }
    }

    // routing table, double loop

    RoutingTable routingTable = getRoutingTable();
    int nColumns = routingTable.numColumns();
    int nRows = routingTable.numRows();

    for (int i = 0; i < nRows; i++) {
      for (int j = 0; j < nColumns; j++) {
        RouteSet routeSet = routingTable.getRouteSet(i, j);
        if (routeSet != null) {
          int setSize = routeSet.size();
          for (int k = 0; k < setSize; k++) {
            NodeHandle handle = routeSet.get(k);
            if (handle != null && handle != localHandle) {
              int proximity = ((LS3NodeHandle) handle).proximity(this);
              if (proximity != DistCoalesedNodeHandle.DEFAULT_DISTANCE)
                routes.add(proximity);
            }
          }
        }
      }
    }
  }

  // called at exit time via Epilog
  // stops the statistics monitor

  public void end()
  {
    // The monitor is nulled so that a second call to end does nothing.
    if (statsMonitor != null) {
      statsMonitor.stop();
      statsMonitor = null;
    }
  }

  // print a message specifying joined state and bootstraping strategy

  private void reportJoining(NodeHandle bootstrap)
  {
    String bootstrapName = LS3PastryNodeFactory.idRepresentation(bootstrap.getNodeId());
    history.performance("initiating join through bootstrap node " + bootstrapName);

    // measure the quality of the bootstraping selection

    if (configuration.bootstrapNode != CLOSEST &&
      configuration.bootstrapNode != NEAREST)
      return;

    // obtain reference to closest node for reporting
    // this compromises (a bit) measurement independence

    NodeHandle closest = getClosestNodeHandle(false);
    String msg;

    int selectedProximity = bootstrap.proximity();
    msg = "bootstrap node proximity: " + selectedProximity;

    if (closest == null)
      msg += ", closest node could not be determined (no error)";
    else if (bootstrap == closest)              // they're the same -- nice
      ;                                         // nothing to display
    else {
      int closestProximity = closest.proximity();
      msg += ", closest: Node " + closest.getNodeId();
      // The message shows closest minus selected, while proximityErrors accumulates selected minus
      // closest. For example, with 40 and 25 the message shows -15, proximityErrors gains 15 and
      // the relative error gains 1.6.
      msg += " (prox. " + (closestProximity - selectedProximity) + ")";
      bootstrapErrors++;                        // update statistics
      proximityErrors += selectedProximity - closestProximity;
      // A closest proximity of 0 would give an infinite ratio, so such cases add to the counts but
      // not to the relative sum.
      if (closestProximity != 0)                // measure relative error,
        // protect from 0
        relativeProximityErrors += ((double) selectedProximity) / closestProximity;
    }

    history.trace(msg);
  }

  // prints a message signalling end of joining traffic
  // tracks joining progress and traces leafSet and routing table

  private void reportJoined()
  {
    // print a message stating that the node is ready
    // track joining progress

    history.performance("join completed, node is ready");

    // Once every node has been counted, later rejoins no longer advance joinedCount, so the
    // summary is printed only once.
    if (joinedCount < nodeFactory.getNodesCount()) {
      joinedCount++;
      if (joinedCount % 100 == 0 || joinedCount == nodeFactory.getNodesCount())
        history.information(joinedCount + " nodes ready");

      // print overall bootstraping statistics once all nodes joined

      if (joinedCount == nodeFactory.getNodesCount()) {
        reportNetworkBuilt();
        // once every node is ready, start injecting faults
        if (configuration.doNodeFaults)
          engine.schedule(new RunEvent(null, engine.getTime() + nextChurnDelay(),
            getFaultInjector()));
      }
    }

    // display the node properties

    checkLeafSet();
    checkRoutingTable();
  }

  // print final bootstraping statistics if needed

  private void reportNetworkBuilt()
  {
    // gather and output statistics on quality of bootstraping

    if (bootstrapErrors != 0) {
      // This uses integer division, so 37 errors over 1000 joins prints 3%; the average bias on
      // 860 is also truncated.
      int percent = bootstrapErrors * 100 / joinedCount;
      String msg = bootstrapErrors + " (" + percent + "%) ";
      msg += "bootstrap selection errors, ";
      msg += (proximityErrors / bootstrapErrors) + " (";
      msg += Format.trim(relativeProximityErrors / bootstrapErrors, 1);
      msg += ") proximity bias";

      history.information(msg);
    }
    
  }

  // trace the leafSet

  private void checkLeafSet()
  {
    LeafSet leafSet = getLeafSet();
    String result = leafSet + "";
    history.trace(result);
  }

  // trace the routing table

  private void checkRoutingTable()
  {
    RoutingTable routingTable = getRoutingTable();
    String result = routingTable + "";
    history.trace(result);
  }
}
