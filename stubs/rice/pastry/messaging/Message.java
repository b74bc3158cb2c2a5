/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.messaging;

import java.io.Serializable;

/**
 * A message for a receiver of a node. It keeps the serialization status that a transport sets
 * once it decided whether the message must be copied.
 */
public abstract class Message implements Serializable {

  public static final byte UNCHECKED = 0;
  public static final byte CHECKED = 1;
  public static final byte SERIALIZED = 2;

  private Address destination;
  private byte serializationStatus = UNCHECKED;

  protected Message(Address destination) {
    this.destination = destination;
  }

  public Address getDestination() {
    return destination;
  }

  /**
   * Returns the priority of the message, from 0 (highest) to 25.
   */
  public int getPriority() {
    return 0;
  }

  public byte getSerializationStatus() {
    return serializationStatus;
  }

  public void setSerializationStatus(byte status) {
    serializationStatus = status;
  }
}
