/* Stand-in for FreePastry's rice.pastry.NodeHandle: a node of the ring stand-in as one node sees it. */
package rice.pastry;

@SuppressWarnings("serial")
public final class NodeHandle implements rice.p2p.commonapi.NodeHandle {

  private final int index;
  private final int proximity;

  NodeHandle(int index, int proximity) {
    this.index = index;
    this.proximity = proximity;
  }

  /** The node's index in its ring. */
  public int getIndex() {
    return index;
  }

  public int proximity() {
    return proximity;
  }

  public String toString() {
    return "node " + index + " (proximity " + proximity + ")";
  }
}
