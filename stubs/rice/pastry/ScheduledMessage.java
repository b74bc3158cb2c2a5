/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

import java.util.TimerTask;

import rice.pastry.messaging.Message;

/**
 * A message handed to its node when its timer trips.
 */
public class ScheduledMessage extends TimerTask {

  private PastryNode node;
  private Message message;

  public ScheduledMessage(PastryNode node, Message message) {
    this.node = node;
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  /**
   * Messages reach a node one at a time.
   */
  public void run() {
    synchronized (node) {
      node.receiveMessage(message);
    }
  }
}
