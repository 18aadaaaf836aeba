/* Stand-in for FreePastry's PAST implementation: plain PAST for one node of the ring stand-in (rice.pastry.PastryRing). */
package rice.p2p.past;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.pastry.PastryNode;

/**
 * Requests are carried out and answered on the ring's thread. An object is kept on its replicas, one
 * file per object id in each replica's folder (Java serialization).
 */
public class PastImpl implements Past {

  protected final PastryNode node;
  /** The node whose view the handles give (the node itself, or the asking node for a replica's view). */
  private final PastryNode viewer;

  public PastImpl(PastryNode node) {
    this(node, node);
  }

  private PastImpl(PastryNode node, PastryNode viewer) {
    this.node = node;
    this.viewer = viewer;
  }

  public int getReplicationFactor() {
    return node.getRing().getReplicationFactor();
  }

  public NodeHandle getLocalNodeHandle() {
    return node.getHandle(viewer);
  }

  public void insert(PastContent obj, Continuation command) {
    run(command, () -> store(obj, replicas(obj.getId())));
  }

  public void lookup(Id id, Continuation command) {
    run(command, () -> nearest(id, content -> true));
  }

  public void lookupHandles(Id id, int max, Continuation command) {
    run(command, () -> handles(id, replicas(id, max)));
  }

  public void fetch(PastContentHandle handle, Continuation command) {
    run(command, () -> read(nodeOf(handle.getNodeHandle()), handle.getId()));
  }

  /** Carries out a request on the ring's thread and answers its result or exception there. */
  protected void run(Continuation command, Callable<Object> request) {
    node.getRing().execute(() -> {
      Object result;
      try {
        result = request.call();
      } catch (Exception e) {
        command.receiveException(e);
        return;
      }
      command.receiveResult(result);
    });
  }

  protected List<PastryNode> replicas(Id id) {
    return node.getRing().getReplicas(id);
  }

  /** The first replicas, at most max. */
  protected List<PastryNode> replicas(Id id, int max) {
    List<PastryNode> replicas = replicas(id);
    return replicas.subList(0, Math.min(max, replicas.size()));
  }

  protected PastryNode nodeOf(NodeHandle handle) {
    return node.getRing().getNode(((rice.pastry.NodeHandle) handle).getIndex());
  }

  /** checkInsert on each replica: true where stored, false where refused. */
  protected Boolean[] store(PastContent obj, List<PastryNode> replicas) throws Exception {
    Boolean[] results = new Boolean[replicas.size()];
    for (int i = 0; i < results.length; i++) {
      PastContent existing = read(replicas.get(i), obj.getId());
      try {
        PastContent stored = obj.checkInsert(obj.getId(), existing);
        if (stored != existing) write(replicas.get(i), stored);
        results[i] = true;
      } catch (PastException e) {
        results[i] = false;
      }
    }
    return results;
  }

  /** The content of the holding replica nearest to this node that is accepted, else null. */
  protected PastContent nearest(Id id, Predicate<PastContent> accepted) throws Exception {
    List<PastryNode> replicas = replicas(id);
    replicas.sort(Comparator.comparingInt((PastryNode replica) -> replica.getHandle(node).proximity()));
    for (PastryNode replica : replicas) {
      PastContent content = read(replica, id);
      if (content != null && accepted.test(content)) return content;
    }
    return null;
  }

  /** One slot per replica: the handle of what it holds, null where it holds nothing. */
  protected PastContentHandle[] handles(Id id, List<PastryNode> replicas) throws Exception {
    PastContentHandle[] handles = new PastContentHandle[replicas.size()];
    for (int i = 0; i < handles.length; i++) {
      PastContent content = read(replicas.get(i), id);
      if (content != null) handles[i] = content.getHandle(new PastImpl(replicas.get(i), node));
    }
    return handles;
  }

  protected PastContent read(PastryNode replica, Id id) throws Exception {
    File file = file(replica, id);
    if (!file.exists()) return null;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return (PastContent) in.readObject();
    }
  }

  private void write(PastryNode replica, PastContent content) throws Exception {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(replica, content.getId())))) {
      out.writeObject(content);
    }
  }

  private static File file(PastryNode replica, Id id) {
    return new File(replica.getFolder(), HexFormat.of().formatHex(((rice.pastry.Id) id).toByteArray()));
  }

  public String toString() {
    return getClass().getSimpleName() + "(" + node + ")";
  }
}
