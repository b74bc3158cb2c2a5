/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.messaging;

import java.io.Serializable;

/**
 * The address of a receiver on a node; equal addresses name the same receiver on every node.
 */
public interface Address extends Serializable {
}
