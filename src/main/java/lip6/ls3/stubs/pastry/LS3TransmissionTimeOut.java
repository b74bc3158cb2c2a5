/*
 * Pastry message marking a transmission timeout toward one destination handle; the flag tells a
 * receive timeout from a resend timeout, and toString wording follows it.
 */
package lip6.ls3.stubs.pastry;

final class LS3TransmissionTimeOut
  extends rice.pastry.messaging.Message {

  private LS3NodeHandle destinationHandle;
  private boolean receiveTimeout;

  LS3TransmissionTimeOut( LS3NodeHandle destinationHandle, boolean receiveTimeout) {
    super( null);
    this.destinationHandle = destinationHandle;
    this.receiveTimeout = receiveTimeout;
  }

  LS3NodeHandle getDestinationHandle() {
    return destinationHandle;
  }

  boolean isReceiveTimeout() {
    return receiveTimeout;
  }

  public String toString() {
    if ( receiveTimeout)
      return "receive timeout from " + destinationHandle;
    else
      return "resend  timeout  to  " + destinationHandle;
  }
}
