/* Stand-in for FreePastry's rice.p2p.past.Past. */
package rice.p2p.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

public interface Past {

  int getReplicationFactor();

  NodeHandle getLocalNodeHandle();

  /** Delivers a Boolean[], one per replica, false where the replica refused the content. */
  void insert(PastContent obj, Continuation command);

  /** Delivers the content held by the nearest replica, or null. */
  void lookup(Id id, Continuation command);

  /** Delivers a PastContentHandle[], one slot per replica (at most max), null where not held. */
  void lookupHandles(Id id, int max, Continuation command);

  /** Delivers the content held by the handle's node. */
  void fetch(PastContentHandle handle, Continuation command);
}
