/*
 * Holds one snapshot of node counts (down, up, ready) and of proximity samples (leaf set, routing
 * table, and a global sample built from the two), and formats them as one report line.
 */
package lip6.ls3.stubs.pastry;

import lip6.util.Sample;

final class Statistics {

  static final int FINAL = 0;
  static final int SUMMARY = 1; // default
  static final int FULL = 3;

  static final long MEGA = (1<<20);

  static final int AVERAGE = 0;
  static final int INSTANTANEOUS = 1;
  static final int VIEWS = 2;

  /**
   * Indexes into nodes; NODES is that array's length.
   */
  static final int DOWN = 0;
  static final int UP = 1;
  static final int READY = 2;
  static final int NODES = 3;

  /**
   * Indexes into proximity; PROXIMITY is that array's length, 3.
   */
  static final int LEAF_SET = 0;
  static final int ROUTING_TABLE = 1;
  static final int GLOBAL = 2;
  static final int PROXIMITY = 3;

  // fields

  private int[] nodes;
  private Sample[] proximity;

  // constructor

  Statistics(int[] nodes, Sample[] proximity) {
    this.nodes = new int[NODES];
    // The given arrays may be at most 3 long or arraycopy throws; a shorter nodes array leaves the
    // missing counts at 0.
    System.arraycopy(nodes, 0, this.nodes, 0, nodes.length);
    this.proximity = new Sample[PROXIMITY];
    System.arraycopy(proximity, 0, this.proximity, 0, proximity.length);
    // GLOBAL merges the leaf-set and routing-table samples into a sample of its own.
    this.proximity[GLOBAL] = new Sample();
    this.proximity[GLOBAL].add(this.proximity[LEAF_SET]);
    this.proximity[GLOBAL].add(this.proximity[ROUTING_TABLE]);
  }

  // interface

  int[] getNodes() {
    return nodes;
  }

  Sample[] getProximity() {
    return proximity;
  }

  Statistics compute(Statistics old) {
    return this;
  }

  public String toString() {
    return toString(SUMMARY);
  }

  public String toString(int reportLevel) {
    if (reportLevel == FINAL) {
      return ""+

          "";
    }
    // SUMMARY, FULL and any other report level show the same figures
    String result = "nodes: "+nodes[DOWN]+"/"+nodes[UP]+"/"+nodes[READY];
    // For counts 2, 5 and 3 the line starts "nodes: 2/5/3", followed by the three samples' own
    // text.
    result += ", proximity: "+proximity[LEAF_SET];
    result += " - "+proximity[ROUTING_TABLE];
    result += " - "+proximity[GLOBAL];
    return result;
  }
}
