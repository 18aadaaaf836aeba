package lip6.pastis.past;

import lip6.pastis.block.BlockStamp;
import lip6.util.past.LookupCondition;
import rice.p2p.past.PastContent;

/** Accepts a replica whose stamp is at least the cached one. */
public final class InodeLookupCheck implements LookupCondition {
  private final BlockStamp stamp;

  public InodeLookupCheck(BlockStamp stamp) {
    this.stamp = stamp;
  }

  public boolean check(PastContent content) {
    return content instanceof PKBPast && ((PKBPast) content).getStamp().compareTo(stamp) >= 0;
  }
}
