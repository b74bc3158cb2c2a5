/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A 160-bit position on the ring, read as 40 hexadecimal digits.
 */
public class Id implements rice.p2p.commonapi.Id, Serializable {

  public static final int BYTES = 20;
  public static final int DIGITS = 2 * BYTES;
  public static final int BASE = 16;

  private static final BigInteger RING = BigInteger.ONE.shiftLeft(8 * BYTES);

  private final byte[] value;
  private transient BigInteger number;

  protected Id(byte[] value) {
    this.value = Arrays.copyOf(value, BYTES);
  }

  public byte[] toByteArray() {
    return value.clone();
  }

  /**
   * Returns this position as the clockwise distance from zero.
   */
  public Id getCW() {
    return new Id(value);
  }

  public String toStringFull() {
    StringBuilder s = new StringBuilder();
    for (byte b : value)
      s.append(String.format("%02X", b & 0xff));
    return s.toString();
  }

  public String toString() {
    return "<0x" + toStringFull().substring(0, 6) + "..>";
  }

  public boolean equals(Object object) {
    return object instanceof Id && Arrays.equals(value, ((Id) object).value);
  }

  public int hashCode() {
    return Arrays.hashCode(value);
  }

  /**
   * Returns the digit at the given row, 0 being the most significant.
   */
  public int getDigit(int row) {
    // Digits are always four bits wide in this stub, so a row picks one hex digit; Pastry's Id
    // takes the width of a digit in bits as a second argument of getDigit.
    int b = value[row / 2] & 0xff;
    return row % 2 == 0 ? b >> 4 : b & 0xf;
  }

  /**
   * Returns the number of leading digits shared with the other id.
   */
  public int sharedPrefix(Id id) {
    int row = 0;
    while (row < DIGITS && getDigit(row) == id.getDigit(row))
      row++;
    return row;
  }

  /**
   * Returns the distance travelled clockwise from this id to the other one.
   */
  public BigInteger clockwise(Id id) {
    return id.toBigInteger().subtract(toBigInteger()).mod(RING);
  }

  /**
   * Returns the shorter way round the ring between the two ids.
   */
  public BigInteger distance(Id id) {
    BigInteger cw = clockwise(id);
    return cw.min(RING.subtract(cw));
  }

  private BigInteger toBigInteger() {
    if (number == null)
      number = new BigInteger(1, value);
    return number;
  }
}
