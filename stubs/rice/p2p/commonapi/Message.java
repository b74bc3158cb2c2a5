/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

import java.io.Serializable;

/**
 * A message of an application; 0 is the highest priority.
 */
public interface Message extends Serializable {

  public int getPriority();
}
