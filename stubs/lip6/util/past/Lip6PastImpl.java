/* Stand-in for LIP6's extended PAST (lip6.util.past.Lip6Past), over the PAST stand-in: replica sets, condition lookups and locks. */
package lip6.util.past;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastImpl;
import rice.pastry.PastryNode;
import rice.pastry.PastryRing;
import rice.pastry.ReplicaSet;

public class Lip6PastImpl extends PastImpl implements Lip6Past {

  /** An object's lock: the node holding it and the lock requests of other nodes, in order. */
  private static final class Lock {
    PastryNode owner;
    final LinkedList<Runnable> waiting = new LinkedList<Runnable>();
  }

  /** The locks of each ring, by object id; used on the ring's thread only. */
  private static final Map<PastryRing, Map<Id, Lock>> locks =
    Collections.synchronizedMap(new WeakHashMap<PastryRing, Map<Id, Lock>>());

  public Lip6PastImpl(PastryNode node) {
    super(node);
  }

  public void insert(PastContent obj, NodeHandleSet handles, Continuation command) {
    run(command, () -> {
      List<PastryNode> replicas = replicas(obj.getId(), handles);
      return new AugmentedResult(store(obj, replicas), handleSet(replicas));
    });
  }

  public void lookup(Id id, LookupCondition condition, Continuation command) {
    run(command, () -> nearest(id, condition::check));
  }

  public void lookupHandles(Id id, NodeHandleSet handles, Continuation command) {
    run(command, () -> {
      List<PastryNode> replicas = replicas(id, handles);
      return new AugmentedResult(handles(id, replicas), handleSet(replicas));
    });
  }

  public void fastLookupHandles(Id id, int max, Continuation command) {
    run(command, () -> {
      List<PastryNode> replicas = replicas(id, max);
      return new AugmentedResult(handles(id, replicas), handleSet(replicas));
    });
  }

  public void lookupReplicas(Id id, NodeHandleSet handles, Continuation command) {
    run(command, () -> {
      List<PastryNode> replicas = replicas(id, handles);
      PastContent[] contents = new PastContent[replicas.size()];
      for (int i = 0; i < contents.length; i++)
        contents[i] = read(replicas.get(i), id);
      return new AugmentedResult(contents, handleSet(replicas));
    });
  }

  /** Answers as lookupHandles once this node holds the lock; another node's request waits for its release. */
  public void lock(Id id, Continuation command) {
    node.getRing().execute(() -> {
      Lock lock = locks(node).computeIfAbsent(id, key -> new Lock());
      Runnable grant = () -> {
        lock.owner = node;
        run(command, () -> handles(id, replicas(id)));
      };
      if (lock.owner == null || lock.owner == node)
        grant.run();
      else
        lock.waiting.add(grant);
    });
  }

  /** Inserts the content, then hands this node's lock to the next request waiting, if any. */
  public void release(Id id, PastContent obj, Continuation command) {
    run(command, () -> {
      Boolean[] results = store(obj, replicas(id));
      Map<Id, Lock> table = locks(node);
      Lock lock = table.get(id);
      if (lock != null && lock.owner == node) {
        if (lock.waiting.isEmpty())
          table.remove(id);
        else
          lock.waiting.removeFirst().run();
      }
      return results;
    });
  }

  /** The nodes of the given replica set, or the object's replicas when there is none. */
  private List<PastryNode> replicas(Id id, NodeHandleSet handles) {
    if (handles == null) return replicas(id);
    List<PastryNode> nodes = new ArrayList<PastryNode>();
    for (int i = 0; i < handles.size(); i++)
      nodes.add(nodeOf(handles.getHandle(i)));
    return nodes;
  }

  /** The replica set as this node sees it. */
  private NodeHandleSet handleSet(List<PastryNode> replicas) {
    List<NodeHandle> handles = new ArrayList<NodeHandle>();
    for (PastryNode replica : replicas)
      handles.add(replica.getHandle(node));
    return new ReplicaSet(handles);
  }

  private static Map<Id, Lock> locks(PastryNode node) {
    return locks.computeIfAbsent(node.getRing(), ring -> new HashMap<Id, Lock>());
  }
}
