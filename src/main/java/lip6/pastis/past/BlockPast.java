/*
 * Adapts a Pastis block to PAST content: the stored key is the block's own id, and a replica's
 * handle pairs that key with the local node's handle. Subclasses decide in checkInsert what an
 * insert does when content already exists.
 */
package lip6.pastis.past;

import lip6.pastis.block.Block;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;

/** A block as PAST stores it. */
@SuppressWarnings("serial")
public abstract class BlockPast implements PastContent {

  /** A replica's handle on a stored block. */
  public static class ContentHandle implements PastContentHandle {
    private final Id id;
    private final NodeHandle nodeHandle;

    public ContentHandle(Id id, NodeHandle nodeHandle) {
      this.id = id;
      this.nodeHandle = nodeHandle;
    }

    public Id getId() {
      return id;
    }

    public NodeHandle getNodeHandle() {
      return nodeHandle;
    }
  }

  private final Block block;

  protected BlockPast(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  /**
   * The PAST key comes from the block id, so a block and its stored form share one key.
   */
  public Id getId() {
    return block.getBlockId().getId();
  }

  public PastContentHandle getHandle(Past local) {
    return new ContentHandle(getId(), local.getLocalNodeHandle());
  }

  public String toString() {
    return getClass().getSimpleName() + "[" + block + "]";
  }
}
