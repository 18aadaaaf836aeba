package lip6.pastis.past;

import lip6.pastis.block.BlockStamp;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/** A replica's handle on a stored inode, with the stamp it holds. */
@SuppressWarnings("serial")
public final class InodePastHandle extends BlockPast.ContentHandle {
  private final BlockStamp stamp;

  public InodePastHandle(Id id, NodeHandle nodeHandle, BlockStamp stamp) {
    super(id, nodeHandle);
    this.stamp = stamp;
  }

  public BlockStamp getStamp() {
    return stamp;
  }
}
