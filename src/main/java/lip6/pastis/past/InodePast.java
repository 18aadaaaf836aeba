package lip6.pastis.past;

import lip6.pastis.block.Inode;

/** An inode as PAST stores it. */
@SuppressWarnings("serial")
public final class InodePast extends PKBPast {

  public InodePast(Inode inode) {
    super(inode);
  }
}
