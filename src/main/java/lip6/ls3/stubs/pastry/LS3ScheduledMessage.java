package lip6.ls3.stubs.pastry;

import lip6.ls3.kernel.History;
import lip6.ls3.kernel.Time;
import lip6.ls3.kernel.Timer;

import rice.pastry.ScheduledMessage;
import rice.pastry.messaging.Message;

/**
 * The message is delivered by an LS3 timer, never through run(). enablePeriodicMessages selects
 * NEVER, INITIALIZATION or ALWAYS.
 */
final class LS3ScheduledMessage
  extends ScheduledMessage {

  static final int NEVER = 0;
  static final int INITIALIZATION = 1;
  static final int ALWAYS = 2;

  private final static History history = History.getInstance("LS3ScheduledMessage");
  private final static LS3PastryConfiguration configuration = LS3PastryConfiguration.getInstance();

  private Timer timer;
  private LS3PastryNode node;

  LS3ScheduledMessage( LS3PastryNode node, Message message, long expire) {
    this( node, message, expire, 0);
  }
  
  LS3ScheduledMessage( LS3PastryNode node, Message message, long expire, long period) {
    super( node, message);
    if ( message == null)
      throw new RuntimeException( "cannot schedule null message");
    PastryLS3Node currentNode = PastryLS3Node.currentLS3Node();
    PastryLS3Node ls3Node = node.getLS3Node();
    // Scheduling is allowed only on the node that is currently executing, or when no node is
    // current.
    if ( currentNode != null && currentNode != ls3Node)
      throw new RuntimeException( "cannot schedule " + message + " to remote node " + ls3Node);
    // With NEVER, node and timer stay null, so cancel() does nothing and scheduledExecutionTime()
    // returns -1.
    if ( configuration.enablePeriodicMessages == NEVER)
      return;
    this.node = node;
    // In INITIALIZATION mode a negative expire delays the timer until the final boot phase; the
    // signs are then flipped. Any other message starts in its own node's boot phase. Both delays
    // are turned from milliseconds into nanoseconds, so 500 becomes 500,000,000.
    if ( configuration.enablePeriodicMessages == INITIALIZATION && expire < 0) {
      expire = - expire;
      if ( period < 0)
	period = - period;
      timer = ls3Node.setTimer( LS3PastryNodeFactory.getInstance().getInitializationPhase(), expire * Time.ONE_MILLIS, period * Time.ONE_MILLIS, this);
    }
    else {
      timer = ls3Node.setTimer( LS3PastryNodeFactory.getInstance().getInitializationPhase( ls3Node.getPastryNode().getIndex()), expire * Time.ONE_MILLIS, period * Time.ONE_MILLIS, this);
    }
  }

  LS3PastryNode getNode() {
    return node;
  }

  public String toString() {
    return "x[" + getMessage() + "]";
  }

  // ScheduledMessage interface ///////////////////////////////////////////////////////////////////

  public void run() {
    // we rely on the clock to do the call back
    throw new RuntimeException( "program logic error: method should not be called");
  }

  /**
   * Always reports success, even when no timer exists.
   */
  public boolean cancel() {
    if ( timer != null)
      // null when periodic messages are disabled
      timer.reset();
    return true;
  }

  public long scheduledExecutionTime() {
    if (  timer == null)
      return -1;
    else
      return timer.getNext().getTime();
  }
  
}
