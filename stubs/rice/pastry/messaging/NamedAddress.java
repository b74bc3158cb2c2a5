/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.messaging;

/**
 * An address told apart by its name.
 */
public final class NamedAddress implements Address {

  private final String name;

  public NamedAddress(String name) {
    this.name = name;
  }

  public boolean equals(Object object) {
    return object instanceof NamedAddress && name.equals(((NamedAddress) object).name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return "[" + name + "]";
  }
}
