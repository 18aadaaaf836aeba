/* Stand-in for FreePastry's rice.p2p.commonapi.NodeHandleSet. */
package rice.p2p.commonapi;

import java.io.Serializable;

public interface NodeHandleSet extends Serializable {

  int size();

  /**
   * Lookup here is by position only; FreePastry's set also finds handles by Id.
   */
  NodeHandle getHandle(int i);
}
