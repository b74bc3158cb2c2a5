package lip6.ls3.stubs.pastry;

import java.util.LinkedList;
import java.util.Observer;
import java.util.Vector;

import lip6.ls3.kernel.History;
import lip6.ls3.kernel.LS3Random;

import rice.p2p.commonapi.NodeHandle;
import rice.pastry.ScheduledMessage;
import rice.pastry.messaging.Message;
import rice.pastry.socket.SocketNodeHandle;

/**
 * Per-peer state kept by a local node: liveness, proximity, ping timers and backoff, a send queue
 * and observers. It mimics the Observable API without extending it.
 */
final class PerNodeHandle {

  // implementation constants

  private static final long MILLIS_IN_SECOND = 1000L;

  // fields

  private static final LS3Random random = new LS3Random();
  private static final History history =
      History.getInstance("PerNodeHandle");
  private static final LS3PastryConfiguration configuration =
      LS3PastryConfiguration.getInstance();

  private LS3NodeHandle handle;

  private Vector<Observer> observers;

  // liveness: 1 = alive, 2 = suspected, 3 = dead
  private int liveness;

  private int proximity;

  private int sendAttempts;
  private long lastSendTime;
  private long receiveTimeout;
  private long resendWaitTime;
  private ScheduledMessage sendTimer;

  private LinkedList<PastryLS3Message> sendQueue;

  // constructor

  PerNodeHandle(LS3NodeHandle handle) {
    this.handle = handle;
    this.observers = new Vector<Observer>(1, 1);
    // A handle starts as suspected (2) until a pong or a message proves it alive.
    this.liveness = 2;
    if (isLocalHandle()) {
      this.proximity = 0;
    }
    else {
      this.proximity = SocketNodeHandle.DEFAULT_PROXIMITY;
    }
    this.sendAttempts = 0;
    this.lastSendTime = -1;
    this.receiveTimeout = configuration.receiveTimeout;
    // The wait is randomised to [base, 2*base). For example, a base of 1000 gives 1000 to 1999.
    this.resendWaitTime = (long)
        (configuration.resendWaitTime*(1 + random.nextDouble()));
    this.sendQueue = new LinkedList<PastryLS3Message>();
  }

  // interface

  public String toString() {
    return "PerNodeHandle "+
        LS3PastryNodeFactory.idRepresentation(handle.getNodeId());
  }

  public String toStringFull() {
    return toString()+", "+observers.size()+", "+sendAttempts+", "+
        sendTimer;
  }

  int getLiveness() {
    return liveness;
  }

  private boolean isAlive() {
    return liveness < 3;
  }

  int proximity() {
    if (!isAlive()) {
      return SocketNodeHandle.DEFAULT_PROXIMITY;
    }
    else {
      return proximity;
    }
  }

  /**
   * Returns the current liveness belief, not the outcome of this ping. A new ping goes out only
   * when forced, or when no timer is pending and pingThrottle has elapsed. The local handle is
   * never pinged.
   */
  boolean ping(boolean force) {
    // throttle pings according to the policy specified in the configuration
    // ATTENTION: handle.ping() must NOT be called because it results in sent
    // pings that are not recorded in the pending timer
    if (isLocalHandle()) {
      return isAlive();
    }
    long crtTime = currentTimeMillis();
    if (force || (sendTimer == null &&
        (crtTime-lastSendTime > configuration.pingThrottle))) {
      sendPing();
    }
    return isAlive();
  }
  boolean ping() {
    return ping(false);
  }

  boolean checkLiveness() {
    return ping(true);
  }

  void receiveMessage(PastryLS3Node senderNode,
      LS3PastryNode receiverNode, Message pastryMessage) {
    PastryLS3Message message =
        new PastryLS3Message(senderNode.getLocalHandle(),
        receiverNode, pastryMessage);
    sendQueue.add(message);
    // A message would only be queued while the queue held more than two; as each message sent
    // leaves it below, every message is sent at once.
    if (sendQueue.size() > 2) {
      // just enqueue this message
      return;
    }
    // The receiver, not this handle, names the live incarnation: the pool keys handles by id,
    // so this one may be the handle of an earlier, dead incarnation.
    senderNode.send(receiverNode.getLS3Node(), message);
    // Nothing else drains the queue, so a message sent leaves it, or every later one would wait.
    sendQueue.remove(message);
  }

  void sendPing() {
    // do a ping exchange with the receiver
    lastSendTime = currentTimeMillis();
    PastryLS3Node currentNode = PastryLS3Node.currentLS3Node();
    // Only one timer per handle is outstanding; receiveTimeOut clears sendTimer on the assumption
    // that it was the one that fired.
    if (sendTimer != null) {
      sendTimer.cancel();
    }
    sendTimer = currentNode.getPastryNode().scheduleMsg(
        new LS3TransmissionTimeOut(handle, true), receiveTimeout);
    LS3PingMessage m = new LS3PingMessage(currentNode.getLocalHandle(),
        handle, lastSendTime);
    handle.receiveMessage(m);
  }

  void receivePong(LS3PingMessage message) {
    // this function is a candidate for improved functionality regarding
    // the tuning of parameters receiveTimeout, resendWaitTime
    int latency = (int)(
        (currentTimeMillis()-message.getTime())/2);

    if (sendTimer != null) {
      sendTimer.cancel();
      sendTimer = null;
    }
    sendAttempts = 0;
    // reduce the wait-time between subsequent attempts
    resendWaitTime = Math.max(configuration.resendWaitTime,
        resendWaitTime/2);
    receiveTimeout = Math.max(configuration.receiveTimeout,
        latency*configuration.timeoutFactor);
    updateProximity(latency);
  }

  /**
   * A receive timeout counts one failed attempt. Reaching configuration.sendAttempts declares the
   * peer dead. Otherwise both timeouts grow by timeoutFactor (factor 2: 500, 1000, 2000) and a
   * wait timer is set; when that wait timer fires, a new ping is sent.
   */
  void receiveTimeOut(LS3TransmissionTimeOut timeout) {
    // this function is a candidate for improved functionality in
    // computing and managing livenesses and related quantities dynamically
    sendTimer = null;
    if (timeout.isReceiveTimeout()) {
      sendAttempts++;
      if (sendAttempts >= configuration.sendAttempts) {
        // sendAttempts failures, consider target dead
        history.trace("node "+handle.getId()+" is dead");
        updateState(false);
        return;
      }
      else {
        history.trace("node "+handle.getId()+" is suspected");
        // increase timeouts
        liveness = 2;
        receiveTimeout *= configuration.timeoutFactor;
        resendWaitTime *= configuration.timeoutFactor;
        sendTimer = PastryLS3Node.currentLS3Node().getPastryNode().
            scheduleMsg(
            new LS3TransmissionTimeOut(handle, false), resendWaitTime);
        return;
      }
    }
    else {
      // wait time is up, send a new ping message
      sendPing();
    }
  }

  /**
   * Observers are notified only when the opinion changes. Alive to alive or dead to dead is
   * silent, while suspected to either state notifies.
   */
  void updateState(boolean isAlive) {
    if (!(isAlive && (liveness == 1)) &&
        !(!isAlive && (liveness == 3))) {
      // only notify observers if there's a new opinion as to this handle's
      // liveness
      liveness = isAlive? 1: 3;
      setChanged();
      notifyObservers(isAlive? NodeHandle.DECLARED_LIVE:
          NodeHandle.DECLARED_DEAD);
    }
  }

  private void updateProximity(int newProximity) {
    // minimum difference
    if (proximity == 0) {
      if (newProximity == 0) return;
      setChanged();
      proximity = newProximity;
      notifyObservers(NodeHandle.PROXIMITY_CHANGED);
      return;
    }
    // Changes under 10% are ignored unless the current value is DEFAULT_PROXIMITY. With integer
    // division, 200 to 215 gives 7 and is ignored, while 200 to 230 gives 15 and is reported.
    if ((proximity != SocketNodeHandle.DEFAULT_PROXIMITY) &&
        ((Math.abs(newProximity-proximity)*100)/proximity < 10))
      // less than 10% change in proximity
      return;

    setChanged();
    proximity = newProximity;
    notifyObservers(NodeHandle.PROXIMITY_CHANGED);
  }

  // Observable pattern

  public void addObserver(Observer o) {
    observers.add(o);
  }

  public void clearChanged() {
    // There is no changed flag; setChanged does nothing and every notify is delivered.
    throw new RuntimeException("invalid method use");
  }

  public int countObservers() {
    return observers.size();
  }

  public void deleteObserver(Observer o) {
    observers.removeElement(o);
  }

  public void deleteObservers() {
    observers.removeAllElements();
  }

  public boolean hasChanged() {
    throw new RuntimeException("invalid method use");
  }

  public void notifyObservers() {
    notifyObservers(null);
  }

  public void notifyObservers(Object o) {
    // Every notification needs an argument, so the no-argument notifyObservers always throws.
    if (o == null) throw new RuntimeException("observers expect arguments");
    // Iterates over a copy, so observers can add or remove themselves during update.
    Observer[] ol = observers.toArray(new Observer[0]);
    for (int i = 0; i < ol.length; i++) {
      ol[i].update(handle, o);
    }
  }

  public void setChanged() { }

  // class interface

  boolean isRemovable() {
    return observers.size() == 0 && sendAttempts == 0 &&
        sendTimer == null;
  }

  private boolean isLocalHandle() {
    // The executing node may be stopped, as when it declares its own handle dead. A node with no
    // local handle yet treats every handle as local.
    PastryLS3Node currentNode = PastryLS3Node.currentLS3Node(false);
    return (currentNode.getLocalHandle() == null) ||
        (currentNode.getLocalHandle() == handle);
  }

  private long currentTimeMillis() {
    PastryLS3Node currentNode = PastryLS3Node.currentLS3Node(true);
    return currentNode.currentTimeMillis();
  }
}
