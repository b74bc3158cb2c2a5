/*
 * Caches one PerNodeHandle for each LS3NodeHandle seen by a local Pastry node and creates entries
 * on demand. On every hundredth lookup, get first prunes entries that are removable and that the
 * local node no longer references.
 */
package lip6.ls3.stubs.pastry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lip6.ls3.kernel.History;

import rice.pastry.NodeHandle;

final class PerNodeHandlePool {

  // fields

  private static final History history = History.getInstance("PerNodeHandlePool");
  private static final LS3PastryConfiguration configuration =
      LS3PastryConfiguration.getInstance();

  /**
   * Counts calls to get; at counts 100, 200 and so on, cleanUp runs before the lookup.
   */
  private int accessTimes;
  private LS3PastryNode localNode;
  private HashMap<LS3NodeHandle, PerNodeHandle> handlePool;

  // constructor

  PerNodeHandlePool(LS3PastryNode node) {
    this.localNode = node;
    this.handlePool = new HashMap<LS3NodeHandle, PerNodeHandle>();
  }

  // interface

  public String toString() {
    return "PerNodeHandlePool of "+localNode;
  }

  PerNodeHandle get(LS3NodeHandle handle, boolean create) {
    // clean up the pool from unused objects
    accessTimes++;
    if (accessTimes%100 == 0) cleanUp();

    // Entries are keyed by handle equality, so each handle maps to at most one PerNodeHandle.
    PerNodeHandle perNodeHandle = handlePool.get(handle);
    if (perNodeHandle == null) {
      // An entry is made only when create is set. Otherwise a missing entry is an error and
      // throws.
      if (!create) {
        // all handles should have been locally cached
        String idRepresentation = LS3PastryNodeFactory.
            idRepresentation(handle.getNodeId());
        RuntimeException e = new RuntimeException("per-node handle "+
            idRepresentation+" does not exist");
        e.printStackTrace();
        throw e;
      }
      perNodeHandle = new PerNodeHandle(handle);
      handlePool.put(handle, perNodeHandle);
    }
    return perNodeHandle;
  }

  /**
   * An entry goes only if both tests hold: it has no observers, no send attempts and no timer, and
   * computeReferencedHandles does not list its handle.
   */
  private void cleanUp() {
    // compute referenced nodes
    HashMap<NodeHandle, NodeHandle> handles = localNode.computeReferencedHandles();

    Iterator<Map.Entry<LS3NodeHandle, PerNodeHandle>> iterator = handlePool.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<LS3NodeHandle, PerNodeHandle> e = iterator.next();
      PerNodeHandle h = e.getValue();
      if (h.isRemovable() && handles.get(e.getKey()) == null) {
        iterator.remove();
      }
    }
  }
}
