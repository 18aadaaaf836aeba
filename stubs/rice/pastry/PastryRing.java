/* Stand-in for a Pastry ring: its nodes in one process, each keeping its objects in its own folder, one delivery thread. */
package rice.pastry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PastryRing {

  private final PastryNode[] nodes;
  private final int replicationFactor;
  private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "pastry-ring");
    t.setDaemon(true);
    return t;
  });

  /** A ring of the given number of nodes; node i keeps its objects in folder/i, its id the hash of "node i". */
  public PastryRing(File folder, int nodes, int replicationFactor) {
    this.nodes = new PastryNode[nodes];
    this.replicationFactor = replicationFactor;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      for (int i = 0; i < nodes; i++) {
        File nodeFolder = new File(folder, "" + i);
        nodeFolder.mkdirs();
        this.nodes[i] = new PastryNode(this, i, Id.build(sha.digest(("node " + i).getBytes(StandardCharsets.UTF_8))), nodeFolder);
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public PastryNode getNode(int i) {
    return nodes[i];
  }

  public int getReplicationFactor() {
    return replicationFactor;
  }

  /** The nodes that keep an object: the replicationFactor nodes whose ids are closest to its id, closest first. */
  public List<PastryNode> getReplicas(rice.p2p.commonapi.Id id) {
    PastryNode[] sorted = nodes.clone();
    Arrays.sort(sorted, Comparator.comparing((PastryNode n) -> n.getId().distance((Id) id)));
    return new ArrayList<PastryNode>(Arrays.asList(sorted).subList(0, Math.min(replicationFactor, sorted.length)));
  }

  /** Runs a request on the ring's thread, after the caller's call has returned. */
  public void execute(Runnable request) {
    thread.execute(request);
  }

  /** Stops the ring's thread once the requests already made are done. */
  public void shutdown() {
    thread.shutdown();
  }
}
