/* Stand-in for FreePastry's node handle sets: the replica set of an object in the ring stand-in. */
package rice.pastry;

import java.util.ArrayList;
import java.util.List;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;

@SuppressWarnings("serial")
public final class ReplicaSet implements NodeHandleSet {

  private final ArrayList<NodeHandle> handles;

  public ReplicaSet(List<? extends NodeHandle> handles) {
    this.handles = new ArrayList<NodeHandle>(handles);
  }

  public int size() {
    return handles.size();
  }

  public NodeHandle getHandle(int i) {
    return handles.get(i);
  }

  public String toString() {
    return handles.toString();
  }
}
