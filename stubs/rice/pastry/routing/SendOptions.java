/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.routing;

import java.io.Serializable;

/**
 * Options of a routed message.
 */
public class SendOptions implements Serializable {
}
