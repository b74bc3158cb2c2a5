/*
 * Adapts an LS3 simulation node so that it drives an LS3PastryNode. The init event sets the Pastry
 * node up and starts a join. Process and interrupt hand network messages and timer messages to the
 * Pastry node. Stop takes it down, and restart swaps in a new incarnation from the shared factory
 * and joins again. Messages and timers keep the incarnation they were made for, so anything tagged
 * with an older incarnation is dropped. The static currentLS3Node methods let code that holds no
 * node reference find the executing node, falling back on the node constructed most recently.
 */
package lip6.ls3.stubs.pastry;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.kernel.RestartEvent;
import lip6.ls3.kernel.StopEvent;
import lip6.ls3.kernel.TimeEvent;
import lip6.ls3.network.Message;
import lip6.ls3.network.Node;

import rice.pastry.dist.NodeIsDeadException;

public final class PastryLS3Node extends Node {

  // tuning constants

  static final int UNSPECIFIED = -2;
  static final int INFINITE = -1;

  // fields

  private static final LS3Random random = new LS3Random();
  private static final Engine engine = Engine.getInstance();
  private static final LS3PastryConfiguration configuration =
      LS3PastryConfiguration.getInstance();

  /**
   * One shared instance, wrapped in a NodeIsDeadException whenever code needs a live node but
   * finds the current one stopped.
   */
  private static final RuntimeException STOPPED_EXCEPTION =
      new RuntimeException("node is stopped (LS3 fault injection)");

  /**
   * Set by every constructor; currentLS3Node falls back on it when no entity is executing.
   */
  private static PastryLS3Node currentNode;

  /**
   * Fetched by the first constructor and shared by all nodes; restart asks it for each new
   * incarnation.
   */
  private static LS3PastryNodeFactory nodeFactory;

  /**
   * Replaced on each restart; process and interrupt compare it by reference to tell the live
   * incarnation from older ones.
   */
  private LS3PastryNode pastryNode;
  private boolean firstIncarnation;

  // constructor

  PastryLS3Node(String instanceName) {
    super(instanceName);

    currentNode = this;
    firstIncarnation = true;

    if (nodeFactory == null) {
      nodeFactory = LS3PastryNodeFactory.getInstance();
    }
  }

  // public interface

  void setPastryNode(LS3PastryNode pastryNode) {
    this.pastryNode = pastryNode;
  }

  public LS3PastryNode getPastryNode() {
    return pastryNode;
  }

  public LS3NodeHandle getLocalHandle() {
    return pastryNode.getLocalHandle();
  }

  // LS3 interface

  public void init(InitEvent event) {
    // The node is set up before it starts joining.
    pastryNode.setUp();
    pastryNode.initiateJoin(null);
  }

  protected void process(Message message) {
    if (!(message instanceof PastryLS3Message)) {
      throw new RuntimeException("unknown message type");
    }
    PastryLS3Message m = (PastryLS3Message)message;

    if (m.getMessageReceiver() != pastryNode) {
      // drop message (it's addressed to another incarnation)
      return;
    }
    // A message from the sender counts as proof that the sender is alive, so its handle is marked
    // alive before delivery.
    m.getMessageSender().updateState(true);

    rice.pastry.messaging.Message pastryMessage = m.getPastryMessage();
    pastryNode.receiveMessage(pastryMessage);
  }

  public void interrupt(TimeEvent event) {
    if (event.getContext() == null) {
      throw new RuntimeException("no message for time event");
    }
    if (!(event.getContext() instanceof LS3ScheduledMessage)) {
      throw new RuntimeException("unknown message type for time event");
    }
    LS3ScheduledMessage scheduledMessage =
        (LS3ScheduledMessage)event.getContext();
    // A timer made by an earlier incarnation is cancelled so that it cannot fire again.
    if (scheduledMessage.getNode() != pastryNode) {
      // drop state info (it corresponds to an old incarnation)
      scheduledMessage.cancel();
      return;
    }
    pastryNode.receiveMessage(scheduledMessage.getMessage());
  }

  public void stop(StopEvent event) {
    pastryNode.setDown();
    // Stays false across every later restart.
    firstIncarnation = false;
    performance("node went down");
  }

  public void restart(RestartEvent event) {
    // The new incarnation is stored before setUp, so any message or timer still tagged with the
    // old one is dropped from here on.
    pastryNode = nodeFactory.newIncarnation(pastryNode);
    pastryNode.setUp();
    performance("node restarted");
    pastryNode.initiateJoin(null);
  }

  // class interface

  public static PastryLS3Node currentLS3Node() {
    return currentLS3Node(true);
  }

  /**
   * The executing entity is preferred, then the last constructed node. With forceAliveness false
   * this returns null, or a stopped node, instead of throwing.
   */
  public static PastryLS3Node currentLS3Node(boolean forceAliveness) {
    // The executing entity wins; currentNode is used only when there is none.
    PastryLS3Node result = (PastryLS3Node)Entity.currentEntity();
    if (result == null) {
      result = currentNode;
    }
    if (result == null) {
      if (!forceAliveness) return null;
      RuntimeException e =
          new RuntimeException("program logic error: no node is "+
          "currently executing");
      e.printStackTrace();
      throw e;
    }
    // With forceAliveness true, a stopped node throws NodeIsDeadException; with false, the stopped
    // node is returned as is.
    if (result.getState() == Entity.STOPPED) {
      if (!forceAliveness) return result;
      throw new NodeIsDeadException(STOPPED_EXCEPTION);
    }
    return result;
  }

  public static PastryLS3Node currentLS3Node(PastryLS3Node newNode,
      boolean emergency) {
    // Returns whatever Entity.currentEntity gives for these arguments; neither currentNode nor the
    // stopped check is used here.
    return (PastryLS3Node)Entity.currentEntity(newNode, emergency);
  }
}
