/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

import java.io.Serializable;
import java.util.Observable;

/**
 * A reference to a node. Observers are told when the node is declared live or dead, or when its
 * proximity changed.
 */
public abstract class NodeHandle extends Observable implements Serializable {

  public static final Integer DECLARED_LIVE = 1;
  public static final Integer DECLARED_DEAD = 2;
  public static final Integer PROXIMITY_CHANGED = 3;

  public abstract Id getId();
}
