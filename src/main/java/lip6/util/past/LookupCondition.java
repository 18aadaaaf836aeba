package lip6.util.past;

import rice.p2p.past.PastContent;

/** A condition a replica's content must satisfy to answer a lookup. */
public interface LookupCondition {

    boolean check(PastContent content);
}
