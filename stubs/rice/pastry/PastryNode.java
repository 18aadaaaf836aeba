/* Stand-in for FreePastry's rice.pastry.PastryNode: a node of the ring stand-in (PastryRing), with its id and storage folder. */
package rice.pastry;

import java.io.File;

public class PastryNode {

  private final PastryRing ring;
  private final int index;
  private final Id id;
  private final File folder;

  PastryNode(PastryRing ring, int index, Id id, File folder) {
    this.ring = ring;
    this.index = index;
    this.id = id;
    this.folder = folder;
  }

  public PastryRing getRing() {
    return ring;
  }

  public Id getId() {
    return id;
  }

  /** The folder where this node keeps its objects. */
  public File getFolder() {
    return folder;
  }

  /** This node's handle as the given node sees it: the proximity is their index difference. */
  public NodeHandle getHandle(PastryNode from) {
    return new NodeHandle(index, Math.abs(index - from.index));
  }

  public String toString() {
    return "node " + index + " " + id;
  }
}
