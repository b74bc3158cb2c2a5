/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.security;

import java.io.Serializable;

/**
 * What a sender proves of itself.
 */
public interface Credentials extends Serializable {
}
