/*
 * Pastry message for a ping exchange between two LS3 handles, carrying the time given at creation.
 * The same object serves as the reply once setPong(true) is called, and toString then shows the
 * arrow from the pinged node back to the pinging one.
 */
package lip6.ls3.stubs.pastry;

final class LS3PingMessage
  extends rice.pastry.messaging.Message {

  private boolean isPong;
  private LS3NodeHandle pinging;
  private LS3NodeHandle pinged;
  private long time;

  LS3PingMessage( LS3NodeHandle pinging, LS3NodeHandle pinged, long time) {
    // No address is given to the base message.
    super( null);
    this.pinging = pinging;
    this.pinged = pinged;
    this.time = time;
  }

  LS3NodeHandle getPinging() {
    return pinging;
  }

  LS3NodeHandle getPinged() {
    return pinged;
  }

  long getTime() {
    return time;
  }

  void setPong( boolean flag) {
    isPong = flag;
  }

  boolean isPong() {
    return isPong;
  }

  public String toString() {
    if ( isPong())
      return "PongMessage[" + pinged + " -> " + pinging + "]";
    else
      return "PingMessage[" + pinging + " -> " + pinged + "]";
  }
}
