/*
 * Implements BlockStore on top of a Past DHT. put signs signed blocks, wraps them as Past content
 * and inserts or releases them; get maps its mode to a first-match lookup, a newest-version read,
 * or a read under lock. Newest-version reads collect replica handles or whole replicas, pick the
 * highest stamp, verify it, fall back to other replicas of that stamp on failure, and may
 * re-insert the block when replicas disagree. The inner PastWrap sends each call either to the
 * plain Past API or to the Lip6Past extension, reusing cached replica node handles when a handle
 * cache exists. Each call's continuation is wrapped in a TimeContinuation that adds its latency to
 * the stats array, and inserted ids are recorded in PKBIds and CHBIds.
 */
package lip6.pastis.past;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;

import lip6.pastis.Callback;
import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockNotFoundException;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.ContHashBlock;
import lip6.pastis.block.Inode;
import lip6.pastis.block.SignedBlock;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.Trace;
import lip6.pastis.result.OperationNotSupportedException;
import lip6.pastis.sec.SecurityController;
import lip6.util.LRUList;
import lip6.util.Sample;
import lip6.util.past.AugmentedResult;
import lip6.util.past.Lip6Past;
import lip6.util.past.LookupCondition;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.TimeoutPastException;

public final class PastBlockStore implements BlockStore {

  /**
   * Read-mode values accepted by get, also compared against configuration.fetchMutableBlockMethod
   * to choose how the newest inode version is obtained; REGULAR is also the put mode for a plain
   * insert.
   */
  public static final int REGULAR = 0;
  public static final int FAST = 1;
  public static final int DIRECT = 2;
  
  /**
   * Log labels indexed by the get mode; index 3, LOCK, selects getAndLockBlock and has no named
   * constant.
   */
  private static final String GET_MODE[] =  { 
    "FIRST", "LATER", "LATEST", "LOCK" };

  /**
   * Log labels indexed by the put mode; mode 1, RELEASE, goes to putAndReleaseBlock.
   */
  private static final String PUT_MODE[] =  {
    "REGULAR", "RELEASE" };
  
  /**
   * Indices of the last stats dimension: PKB for inode content and handles, CHB for content-hash
   * blocks; BLOCKS is that dimension's size and BLOCK_STRINGS its labels.
   */
  private static final int PKB = 0;
  private static final int CHB = 1;
  private static final int BLOCKS = 2;
  private static final String BLOCK_STRINGS[] = { "PKB", "CHB" };
  
  /**
   * Indices of the middle stats dimension, one per timed Past operation; lock calls are also timed
   * under LOOKUPHANDLES and replica lookups under FETCH.
   */
  private static final int INSERT = 0;
  private static final int LOOKUP = 1;
  private static final int LOOKUPHANDLES = 2;
  private static final int FETCH = 3;
  private static final int METHODS = 4;
  private static final String METHOD_STRINGS[] = {
    "Insert", "Lookup", "LookupHandles", "Fetch"
    };
  
  private static final String STATS_FORMAT =  "tot=%c, min=%mms, avg=%ams, max=%Mms, stdev=%d";
  
  /**
   * Orders handles by ascending proximity of their node, so the closest replica comes first; nulls
   * sort after every non-null handle.
   */
  private static final Comparator PROXIMITY_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      if (o1==null) return 1;
      if (o2==null) return -1;
      PastContentHandle a=(PastContentHandle) o1;
      PastContentHandle b=(PastContentHandle) o2;
      return a.getNodeHandle().proximity()-b.getNodeHandle().proximity();
    }
  };
  
  /**
   * Orders InodePast contents by descending stamp, newest first, with nulls last; after sorting, a
   * null first element means no replica came back.
   */
  private static final Comparator VERSION_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      if (o1==null) return 1;
      if (o2==null) return -1;
      BlockStamp a=((SignedBlock) ((InodePast) o1).getBlock()).getStamp();
      BlockStamp b=((SignedBlock) ((InodePast) o2).getBlock()).getStamp();
      return b.compareTo(a); // reverse order
    }
  };
    
  private static final PastisConfiguration configuration =
    PastisConfiguration.getInstance();

  /**
   * Built once from the Past given to the constructor; every Past call made by this store goes
   * through it.
   */
  private PastWrap pastWrap;
  
  private SecurityController securityController; 
  
  /**
   * Handle lookups ask for one more handle than this value.
   */
  private int replicationFactor;
    
  /**
   * Present only when handle caching is on and its configured size is non-zero; while null,
   * PastWrap uses its non-cached paths.
   */
  private LRUList<Id,NodeHandleSet> handleCache;
  /**
   * Ids of content passed to PastWrap.insert that is not a CHBPast; the TreeSet drops repeats,
   * while CHBIds keeps every CHB insert in order, repeats included. Blocks stored through release
   * are not recorded in either.
   */
  private TreeSet<Id> PKBIds;
  private LinkedList<Id> CHBIds;
  
  /**
   * Latency samples indexed as row, method, block kind; row 0 receives every new timing because
   * ENABLED is true, and row 1 accumulates row 0 through cumulStats.
   */
  private Sample[][][] stats;
  
  /**
   * Selects row 0 of stats both for recording and for the no-argument printStats.
   */
  private static final boolean ENABLED=true;

  /**
   * Prefixes each message with the class name before handing it to Trace.
   */
  private static void log(String s) {
    Trace.i(32,"PastBlockStore."+s);
  }  
  
  public PastBlockStore(Past past, SecurityController securityController) {
    log("PastBlockStore: "+past);
    pastWrap = new PastWrap(past);
    this.securityController = securityController;
    replicationFactor=past.getReplicationFactor();
    // The cache is created only when both conditions hold, and it is given the local node clock.
    if (configuration.useHandlesCaching && configuration.inodeHandleCacheSize!=0)
      handleCache=new LRUList<Id,NodeHandleSet>(configuration.inodeHandleCacheSize,LocalNode.getClock());
        
    // Every cell is filled so that TimeContinuation and printStats never meet a null Sample.
    stats=new Sample[2][METHODS][BLOCKS];
    for (int i=0;i<2;i++)
      for (int j=0;j<METHODS;j++)
        for (int k=0;k<BLOCKS;k++)
          stats[i][j][k]=new Sample(STATS_FORMAT);
    
    PKBIds=new TreeSet<Id>();
    CHBIds=new LinkedList<Id>();
  }

  
  /**
   * Results and failures arrive only through callback; an unknown mode throws instead.
   */
  public void get(BlockId blockId, int getMode, BlockStamp cachedStamp, Callback callback) {
    log("get: id="+blockId+", name="+Inode.getInodeDebugName(blockId)+", mode="+GET_MODE[getMode]+", stamp="+cachedStamp);
    switch(getMode) {
    case FAST:  
      // With a cached stamp, a lookup that accepts only that stamp is enough; without one the
      // newest version has to be located from the replicas.
      if (cachedStamp!=null)
        getFirstBlock(blockId,cachedStamp,callback); 
      else
        getLatestBlock(blockId,null,callback);
      return;
    case REGULAR: 
      getFirstBlock(blockId,null,callback); return;
    case DIRECT:  
      // The cached stamp lets the handle-based path answer UP_TO_DATE instead of fetching an
      // unchanged version.
      getLatestBlock(blockId,cachedStamp,callback); return;
    case 3:
      getAndLockBlock(blockId,cachedStamp,callback); return;
    default: 
      throw new RuntimeException("unknown get mode");
    }
  }

  
  /**
   * Signing happens before wrapping, so replicas receive the signed form; an unknown mode throws
   * only after the block is signed.
   */
  public void put(Block block, int putMode, Callback callback) {
    log("put: block="+block+", mode="+PUT_MODE[putMode]);
    if (block instanceof SignedBlock)
      ((SignedBlock) block).sign(securityController);
    switch(putMode) {
    case REGULAR: 
      putRegular(block,callback); return;
    case 1: 
      putAndReleaseBlock(block,callback); return;
    default: 
      throw new RuntimeException("unknown put mode");
    }
  }

  public void delete(BlockId id, Callback callback) {
    assert false: "not implemented";
  }

  public void exists(BlockId id, Callback callback) {
    assert false: "not implemented";
  }
  
// private methods.
  
  private static class ReadResult {
    /**
     * Pairs a verified inode with whether replicas disagreed on its stamp, which tells the
     * receiving callback whether to re-insert it.
     */
    Inode readBlock;
    boolean writeBack;
    ReadResult(Inode inode, boolean writeBack) {
      this.readBlock=inode;
      this.writeBack=writeBack;
    }
  }
  
  /**
   * Fetches the replica at handles[rank]; on a null result, an exception or failed verification it
   * moves on to another replica of the same stamp. The handles array is shared by every
   * continuation in the chain and changed in place: tried handles are set to null.
   */
  private class FetchContinuation implements Continuation {
    
    private Callback callback;
    private PastContentHandle[] handles;
    private int rank;
    
    FetchContinuation(Callback callback, PastContentHandle[] handles, int rank) {
      this.callback=callback;
      this.handles=handles;
      this.rank=rank;      
    }
    
    public void receiveResult(Object pastContent) {
      // The id is taken from the handle actually fetched, so verification checks the content
      // against that handle's id.
      rice.pastry.Id cachedId=(rice.pastry.Id) handles[rank].getId();
      if (pastContent==null) {
        log("getLatestBlock: fetch returned null");
        fetchNext();
        return;
      }
      
      Block block=((BlockPast) pastContent).getBlock();
      // A replica that fails verification is treated like a missing one and the next handle is
      // tried.
      if (block.verify(cachedId)) {
        final Inode readBlock=(Inode) block;
        BlockStamp stamp=readBlock.getStamp();
        log("getLatestBlock: bloc["+readBlock.getType()+"]: "+cachedId+", stamp: "+stamp);
        // Write-back defaults to true; with skipUnecessaryWriteBack it stays true only if some
        // untried handle carries a different stamp. Example: stamps 9, 9, 8 with a 9 fetched give
        // true because of the 8; stamps 9, 9 give false.
        boolean writeBack=true;
        if (configuration.skipUnecessaryWriteBack) {
          writeBack=false;
          for (PastContentHandle handle: handles)
            if (handle!=null) {
              InodePastHandle h=(InodePastHandle) handle;
              if (!h.getStamp().equals(stamp)) {
                writeBack=true;
                break;
              }
            }
        }
        callback.receiveResult(new ReadResult(readBlock,writeBack));
      } else {
        log("getLatestBlock: "+cachedId+" bloc verification failed");
        fetchNext();
        return;
      }
    }
    
    public void receiveException(Exception result) {
      log("getLatestBlock: returned "+result);
      fetchNext();
    }

    /**
     * Discards the failed handle and returns the index of the last remaining handle with the same
     * id and an equal stamp, or -1. Only equal versions are retried: stamps 7, 7, 6 with index 0
     * failing give 1, and if that fails too the result is -1, so the 6 is never fetched.
     */
    private int getNextHandle() {
      BlockStamp topMost=((InodePastHandle) handles[rank]).getStamp();
      Id id=handles[rank].getId();
      int topMostIndex=-1;
      handles[rank]=null;
      for (int i=0;i<handles.length;i++) {
        InodePastHandle next=(InodePastHandle) handles[i];
        if (next!=null) {
          if (next.getId().equals(id) && next.getStamp().compareTo(topMost)==0) {
            topMostIndex=i; 
            topMost=next.getStamp();
          }
        }
      }
      return topMostIndex;
    }
    
    /**
     * Either ends the chain with BlockNotFoundException or starts a new FetchContinuation on the
     * chosen handle, with the same shared array and callback.
     */
    private void fetchNext() {
      int next=getNextHandle();
      if (next<0) {
        callback.receiveException(new BlockNotFoundException("no more replica"));
        return;
      }
      pastWrap.fetch(handles[next],new FetchContinuation(callback,handles,next));
    }

  }
  
  /**
   * Returns the first content the lookup yields after checking it against the block id. A non-null
   * stamp attaches an InodeLookupCheck condition, which requires Lip6Past; a null stamp uses the
   * plain Past lookup.
   */
  private void getFirstBlock(final BlockId id, final BlockStamp stamp, final Callback callback) {
    log("getFirstBlock: id="+id+", stamp="+stamp);

    final LookupCondition condition=(stamp==null)?null:new InodeLookupCheck(stamp);

    Continuation continuation=new Continuation() {
      public void receiveResult(Object pastContent) {
        configuration.simulateFailure();
        // A null content means nothing was stored under that id.
        if (pastContent==null) {
          callback.receiveException(new BlockNotFoundException());
          return;
        }
        Block block=((BlockPast) pastContent).getBlock();
        if (block.verify(id.getId())) {
          log("getFirstBlock: found "+block);
          callback.receiveResult(block);
        }
        else
          callback.receiveException(new Exception("verification failed on "+block));
      }      
      public void receiveException(Exception result) {
        log("getFirstBlock: "+result);
        // A lost message is retried with the same condition and the same continuation, with no
        // limit on the number of retries.
        if (result instanceof TimeoutPastException) {
          log("getFirstBlock: past lookup failed (message lost), retrying");
          pastWrap.lookup(id.getId(),condition,this);
        }
        else
          callback.receiveException(result);
      }
    };
    
    pastWrap.lookup(id.getId(),condition,continuation);
  }
  
 
  /**
   * Finds the newest version of an inode and hands it to callback, re-inserting it through
   * putRegular when replicas disagree. The DIRECT fetch method compares whole replicas; other
   * methods compare handles by stamp and fetch only the newest.
   */
  private void getLatestBlock(final BlockId id, final BlockStamp cached, final Callback callback) {
    log("getLatestBlock: id="+id+", cached="+cached);

    // When a write-back is needed, callback gets the block only after putRegular reports a
    // successful replica, and an insert failure reaches callback as an exception even though the
    // read succeeded.
    final Callback writeBack=new Callback() {
      public void receiveResult(Object o) {
        ReadResult result=(ReadResult) o;
        if (!result.writeBack) {
          log("getLatestBlock: id="+id+", no write-back required");
          callback.receiveResult(result.readBlock);
        } else {
          log("getLatestBlock: id="+id+", writting-back "+result.readBlock);
          putRegular(result.readBlock,callback);
        }
      }
      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };
    
    // The direct path does not use cached, so it never answers UP_TO_DATE.
    if (configuration.fetchMutableBlockMethod==DIRECT) {
      getLatestBlockDirect(id,writeBack);
      return;
    }
    
    Continuation continuation=new Continuation() {
      public void receiveResult(Object pastContent) {
        PastContentHandle[] handles=(PastContentHandle[]) pastContent;
        log("getLatestBlock: found "+handles.length+" replicas");
        
        int index=-1;
        BlockStamp topMost=new BlockStamp();
        // Keeps the handle with the highest stamp among those whose id matches. Handles with
        // another id, or with a stamp not above an empty BlockStamp, are ignored; when none is
        // left, index stays at -1 and the block is not found.
        for (int i=0;i<handles.length;i++) {
          InodePastHandle next=(InodePastHandle) handles[i];
          if (next!=null && next.getId().equals(id.getId()))
            if (next.getStamp().compareTo(topMost)>0) {
              index=i; 
              topMost=next.getStamp();
            }
        }
        if (index<0) {
          callback.receiveException(new BlockNotFoundException("no replica"));
          return;
        }
        
        // When the newest network stamp equals the caller's, nothing is fetched and the UP_TO_DATE
        // marker is returned instead of a block.
        if (topMost.equals(cached)) {
          log("getAndLockBlock: cached and network version match, no fetch");
          callback.receiveResult(UP_TO_DATE);
          return;
        }
             
        // The FetchContinuation reports to writeBack, so the write-back decision is made only
        // after the fetched block has verified.
        pastWrap.fetch(handles[index],new FetchContinuation(writeBack,handles,index));
      }

      public void receiveException(Exception result) {
        log("getLatestBlock: "+result);
        if (result instanceof TimeoutPastException) {
          log("getLatestBlock: past lookupHandles failed (message lost), retrying");
          pastWrap.lookupHandles(id.getId(),replicationFactor+1,this);
        } else
          callback.receiveException(result);
      }
    
    };
    
    // Asks for one handle more than the replication factor; a timeout reissues the same request.
    pastWrap.lookupHandles(id.getId(),replicationFactor+1,continuation);
  }
 
  /**
   * Follows the handle path of getLatestBlock, but the handles come from Lip6Past.lock, and the
   * stripper drops the write-back flag, so a stale replica is never re-inserted here. Without
   * Lip6Past, callback receives OperationNotSupportedException.
   */
  private void getAndLockBlock(final BlockId id, final BlockStamp cached, final Callback callback) {
    log("getAndLockBlock: id="+id);
    
    final Callback stripper=new Callback() {
      public void receiveResult(Object o) {
        ReadResult result=(ReadResult) o;
        callback.receiveResult(result.readBlock);
      }
      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };
    
    Continuation continuation=new Continuation() {
      public void receiveResult(Object pastContent) {
        PastContentHandle[] handles=(PastContentHandle[]) pastContent;
        log("getAndLockBlock: found "+handles.length+" replicas");
        
        int index=-1;
        // Only handles whose stamp compares above a fresh BlockStamp are chosen; on equal top
        // stamps the first handle wins, and index -1 means none qualified.
        BlockStamp topMost=new BlockStamp();
        for (int i=0;i<handles.length;i++) {
          InodePastHandle next=(InodePastHandle) handles[i];
          if (next!=null && next.getId().equals(id.getId()))
            if (next.getStamp().compareTo(topMost)>0) {
              index=i; 
              topMost=next.getStamp();
            }
        }
        if (index<0) {
          callback.receiveException(new BlockNotFoundException("no replica"));
          return;
        }
        
        if (topMost.equals(cached)) {
          log("getAndLockBlock: cached and network version match, no fetch");
          callback.receiveResult(UP_TO_DATE);
          return;
        }
        
        pastWrap.fetch(handles[index],new FetchContinuation(stripper,handles,index));
      }      
      public void receiveException(Exception result) {
        log("getAndLockBlock: "+result);
        if (result instanceof TimeoutPastException) {
          log("getAndLockBlock: past lookupHandles failed (message lost), retrying");
          // A timeout retries the lock call itself with this continuation.
          pastWrap.lock(id.getId(),this);
        } else
          callback.receiveException(result);
      }
    };
    
    pastWrap.lock(id.getId(),continuation);
  }

  /**
   * Fetches full replicas, sorts them newest first and returns the first whose block id matches
   * and whose content verifies, so a newer invalid replica falls through to an older valid one. It
   * requires Lip6Past and reports a ReadResult to the write-back callback.
   */
  private void getLatestBlockDirect(final BlockId blockId, final Callback callback) {
    log("getLatestBlockDirect: id="+blockId);
    
    Continuation continuation=new Continuation() {
      
      public void receiveResult(Object pastContent) {
        PastContent[] pastContents=(PastContent[]) pastContent;
        log("getLatestBlockDirect: found "+pastContents.length+" replicas");

        // Sorting in place puts nulls last, which lets the loop stop at the first null.
        Arrays.sort(pastContents,VERSION_COMPARATOR);
        
        if (pastContents[0]==null) {
          callback.receiveException(new BlockNotFoundException("no replica"));
          return;
        }
        
        for (PastContent pc: pastContents) {
          if (pc==null) break;
          Inode readBlock=(Inode) ((InodePast) pc).getBlock();
          // Replicas carrying another block id or failing verification are skipped rather than
          // reported.
          if (!readBlock.getBlockId().equals(blockId) || !readBlock.verify(blockId.getId())) continue;
          
          boolean writeBack=true;
          // Write-back is needed if any returned replica, including skipped invalid ones, has a
          // stamp different from the chosen one. Example: stamps 4, 4, 3 pick a 4 and need
          // write-back; 4, 4 do not.
          if (configuration.skipUnecessaryWriteBack) {
            writeBack=false;
            BlockStamp stamp=readBlock.getStamp();
            for (PastContent p: pastContents) 
              if (p!=null) {
                InodePast i=(InodePast) p;
                if (!((Inode) i.getBlock()).getStamp().equals(stamp)) {
                    writeBack=true;
                    break;
                  }
              }
          }
          callback.receiveResult(new ReadResult(readBlock,writeBack));
          return;
        }
        
        // Reached when every non-null replica was skipped.
        callback.receiveException(new BlockNotFoundException("no valid replica"));
        return;

      }
      
      public void receiveException(Exception result) {
        log("getLatestBlockDirect: "+result.toString());
        callback.receiveException(result);
      } 
    };
    
    pastWrap.lookupReplicas(blockId.getId(),continuation);    
  }


  /**
   * Succeeds as soon as one replica reply is true and passes the block itself to callback; an
   * empty reply array, or one holding only false or null entries, fails with IOException. Timeouts
   * are retried without limit, wrapping the block again each time.
   */
  private void putRegular(final Block block, final Callback callback) {
    log("putRegular: block="+block);

   Continuation continuation=new Continuation() {
     public void receiveResult(Object pastContent) {
       Boolean[] results=(Boolean[]) pastContent;
       if (results.length!=0)
         for (int i=0;i<results.length;i++) {
           if (results[i]!=null && results[i].booleanValue()) {
             callback.receiveResult(block);
             return;
           }
         }
       callback.receiveException(new IOException("insert of id "+block.getBlockId()+" failed: all replies are 'false'"));
     } 
     public void receiveException(Exception result) {
       log("putRegular: "+result.toString());
       if (result instanceof TimeoutPastException) {
         log("putRegular: past insert failed (message lost), retrying");
         pastWrap.insert(wrapBlock(block),this);
       }
       else
         callback.receiveException(result);
     }  
    };
  
    pastWrap.insert(wrapBlock(block),continuation);

  }
 
  /**
   * Uses the same success rule as putRegular, but stores the content through Lip6Past.release
   * under the block's id; without Lip6Past, callback receives OperationNotSupportedException.
   */
  private void putAndReleaseBlock(final Block block, final Callback callback) {
    log("putAndReleaseBlock: block="+block);
    
    Continuation continuation=new Continuation() {
      public void receiveResult(Object pastContent) {
        Boolean[] results=(Boolean[]) pastContent;
        if (results.length!=0)
          for (int i=0;i<results.length;i++) {
            if (results[i]!=null && results[i].booleanValue()) {
               callback.receiveResult(block);
               return;
             }
          }
         callback.receiveException(new IOException("insert of id "+block.getBlockId()+" failed: all replies are 'false'"));
       }        
       public void receiveException(Exception result) {
         log("put: "+result.toString());
         if (result instanceof TimeoutPastException) {
             log("put: past insert failed (message lost), retrying");
             pastWrap.release(block.getBlockId().getId(),wrapBlock(block),this);
         } else
           callback.receiveException(result);
       }  
    };    
    pastWrap.release(block.getBlockId().getId(),wrapBlock(block),continuation);
  }

  /**
   * ContHashBlock is tested first. Any block that is neither a ContHashBlock nor an Inode raises
   * RuntimeException, which reaches the caller of put directly and not through its callback.
   */
  private PastContent wrapBlock(Block block) {
    if (block instanceof ContHashBlock)
      return new CHBPast((ContHashBlock) block);
    else if (block instanceof Inode)
      return new InodePast((Inode) block);
    else
      throw new RuntimeException("unsupported block type");
  }
  
  /**
   * Each public method wraps its continuation in a TimeContinuation and chooses between the plain
   * Past calls and the Lip6Past extension. Calls that exist only on Lip6Past report
   * OperationNotSupportedException through the continuation when the Past is not a Lip6Past.
   */
  private class PastWrap {
    
    private rice.p2p.past.Past ricePast;
    private Lip6Past lip6Past;
    
    public PastWrap(rice.p2p.past.Past rp) {
      ricePast=rp;
      // lip6Past stays null unless the Past is a Lip6Past, and several methods branch on that.
      if (rp instanceof Lip6Past) {
        log("PastWrap: using LIP6 Pas implementation");
        lip6Past=(Lip6Past) rp;
      }
    }
    
    /**
     * CHB content always takes the plain insert and never uses the handle cache; other content is
     * recorded in PKBIds and, when both the cache and Lip6Past exist, is inserted towards the
     * cached handles for its id.
     */
    public void insert(final PastContent obj, Continuation c) {
      if (obj instanceof CHBPast) {
        CHBIds.addLast(obj.getId());
        // A single Sample is passed, so the timing always lands in this cell whatever the result
        // holds.
        TimeContinuation tc=new TimeContinuation(c,stats[ENABLED?0:1][INSERT][CHB]);  
        ricePast.insert(obj,tc);
        return;
      }
      
       PKBIds.add(obj.getId());
       final TimeContinuation tcont=new TimeContinuation(c,stats[ENABLED?0:1][INSERT][PKB]);
      
      if (handleCache!=null && lip6Past!=null) {
        NodeHandleSet handles=handleCache.lookup(obj.getId());
        // When simulateFailure returns true the cached handles are dropped, so the call proceeds
        // as on a cache miss.
        if (configuration.simulateFailure()) handles=null;
        
        // Lip6Past answers with an AugmentedResult; its extra information, when non-null, is the
        // handle set cached for this id, and only the inner result goes on to the caller.
        Continuation continuation=new Continuation.StandardContinuation(tcont) {
          public void receiveResult(Object result) {
            AugmentedResult r=(AugmentedResult) result;
            NodeHandleSet cached=(NodeHandleSet) r.getInformation();
            if (cached!=null) handleCache.insert(obj.getId(),cached);
            tcont.receiveResult(r.getResult());
          }
        };
        log("PastWrap.insert: "+obj+", "+handles);
        lip6Past.insert(obj,handles,continuation); 
      } else {
        log("PastWrap.insert: "+obj);
        ricePast.insert(obj,tcont);
      }
   }

    public void lookup(Id id, Continuation c) {
      // Passing the whole LOOKUP row lets TimeContinuation file the timing under PKB or CHB
      // according to the content returned.
      TimeContinuation tc=new TimeContinuation(c,stats[ENABLED?0:1][LOOKUP]);
      ricePast.lookup(id,tc);
    }
        
    /**
     * A null condition falls back to the plain lookup; any condition requires Lip6Past.
     */
    public void lookup(Id id, LookupCondition check, Continuation c) {
      if (check==null) {
        lookup(id,c);
        return;
      }
      else if (lip6Past==null)
        c.receiveException(new OperationNotSupportedException());
      else {
        TimeContinuation tc=new TimeContinuation(c,stats[ENABLED?0:1][LOOKUP]);
        log("lookup: using lookup condition");
        lip6Past.lookup(id,check,tc);
      }
    }
    
    /**
     * Without a cache, REGULAR uses the plain Past call, FAST uses fastLookupHandles and any other
     * fetch method throws. With a cache, Lip6Past is required: a cache miss under FAST goes
     * through fastLookupHandles, otherwise Lip6Past is given the cached handles, which may be
     * null.
     */
    public void lookupHandles(final Id id, int max, Continuation c) {
      final TimeContinuation tcont=new TimeContinuation(c,stats[ENABLED?0:1][LOOKUPHANDLES]);
      if (handleCache==null) {
        if (configuration.fetchMutableBlockMethod==REGULAR) {
          ricePast.lookupHandles(id,max,tcont);
        } else if (configuration.fetchMutableBlockMethod==FAST) {
          Continuation continuation=new Continuation.StandardContinuation(tcont) {
            public void receiveResult(Object result) {
              tcont.receiveResult(((AugmentedResult) result).getResult());
            }
          };
          fastLookupHandles(id,max,continuation);
        } else
          throw new RuntimeException("unknown fetch method");
      }
      else if (lip6Past==null)
        c.receiveException(new OperationNotSupportedException());
      else {
        NodeHandleSet handles=handleCache.lookup(id);
        if (configuration.simulateFailure()) handles=null;
        
        Continuation continuation=new Continuation.StandardContinuation(tcont) {
          public void receiveResult(Object result) {
            AugmentedResult r=(AugmentedResult) result;
            NodeHandleSet cached=(NodeHandleSet) r.getInformation();
            if (cached!=null) handleCache.insert(id,cached);
            tcont.receiveResult(r.getResult());
          }
        };
        if (handles==null && configuration.fetchMutableBlockMethod==FAST)
          fastLookupHandles(id,max,continuation);
        else
          lip6Past.lookupHandles(id,handles,continuation);
        }
    }
    
    /**
     * Returns full replica contents instead of handles and is timed under FETCH. Without a cache
     * null handles are passed; with one, the cached set is used and then refreshed from the
     * result.
     */
    public void lookupReplicas(final Id id, Continuation c) {
      if (lip6Past==null)
        c.receiveException(new OperationNotSupportedException());
      else {
        final TimeContinuation tcont=new TimeContinuation(c,stats[ENABLED?0:1][FETCH]);
      if (handleCache==null) {         
          Continuation plainContinuation=new Continuation.StandardContinuation(tcont) {
            public void receiveResult(Object result) {
              tcont.receiveResult(((AugmentedResult) result).getResult());
            }
          };
          lip6Past.lookupReplicas(id,null,plainContinuation);
      } else {
        NodeHandleSet handles=handleCache.lookup(id);
        if (configuration.simulateFailure()) handles=null;
        Continuation cacheContinuation=new Continuation.StandardContinuation(tcont) {
          public void receiveResult(Object result) {
            AugmentedResult r=(AugmentedResult) result;
            NodeHandleSet cached=(NodeHandleSet) r.getInformation();
            if (cached!=null) handleCache.insert(id,cached);
            tcont.receiveResult(r.getResult());
          }
        };
        lip6Past.lookupReplicas(id,handles,cacheContinuation);
      }
      }
    }
    
    /**
     * Plain fetch of one handle, timed under PKB or CHB according to the content type returned.
     */
    public void fetch(PastContentHandle handle, Continuation c) {
      TimeContinuation tc=new TimeContinuation(c,stats[ENABLED?0:1][FETCH]);
      ricePast.fetch(handle,tc);
    }

    /**
     * Timed in the LOOKUPHANDLES row because its result is read as an array of handles.
     */
    public void lock(Id id, Continuation c) {
      if (lip6Past==null)
        c.receiveException(new OperationNotSupportedException());
      else {
        TimeContinuation tc=new TimeContinuation(c,stats[ENABLED?0:1][LOOKUPHANDLES]);
        lip6Past.lock(id,tc);
      }
    }
    
    /**
     * The sample cell is chosen here from the content type, since TimeContinuation receives a
     * single Sample.
     */
    public void release(Id id, PastContent c, Continuation con) {
      if (lip6Past==null)
        con.receiveException(new OperationNotSupportedException());
      else {
        TimeContinuation tc;
        if (c instanceof CHBPast)
          tc=new TimeContinuation(con,stats[ENABLED?0:1][INSERT][CHB]);
        else
          tc=new TimeContinuation(con,stats[ENABLED?0:1][INSERT][PKB]);
        lip6Past.release(id,c,tc);
      }
    }    
    
    /**
     * Without network positioning the handles keep the order Lip6Past returns them in.
     */
    private void fastLookupHandles(Id id, int max, final Continuation c) {
      
      if (!configuration.haveNetworkPositioning) {
        lip6Past.fastLookupHandles(id,max,c);
        return;
      }
      
      Continuation.StandardContinuation sortContinuation=new Continuation.StandardContinuation(c) {
        public void receiveResult(Object result) {
          // Sorting in place inside the AugmentedResult puts the closest replicas first; since the
          // newest-stamp loop keeps the first handle among equal top stamps, the closest one of
          // them is fetched.
          Arrays.sort((PastContentHandle[]) ((AugmentedResult) result).getResult(),PROXIMITY_COMPARATOR);
          c.receiveResult(result);
        }
      };
        
      lip6Past.fastLookupHandles(id,max,sortContinuation);
   }

  }
  
  /**
   * Measures the time from its creation to receiveResult and adds it to a Sample before passing
   * the result on unchanged. Given a single Sample it always records there; given a pair it
   * records in element 0 for PKB-related results and element 1 otherwise. Only receiveResult is
   * overridden, so exceptions are not timed.
   */
  private static class TimeContinuation extends Continuation.StandardContinuation {

    private Sample[] stats;
    private long createTime;
  
    public TimeContinuation(Continuation c, Sample s) {
      this(c,new Sample[] { s, null });
    }
    
    public TimeContinuation(Continuation c, Sample[] s) {
      super(c);
      stats=s;
      // Retries go through PastWrap again and get a new TimeContinuation, so a timed-out attempt's
      // time is not added.
      createTime=LocalNode.currentTimeMillis();
    }
  
    /**
     * A result counts as PKB when it is a PKBPast, or when its first non-null element is an
     * InodePast or InodePastHandle. An array holding only nulls (no replica) counts as PKB, since
     * only inodes are looked up by handles or replicas, and any other result counts as CHB.
     */
    private boolean isPKBRelated(Object result) {
      log("isPKBRelated: "+result);
      
      if (result instanceof PKBPast) {
        log("isPKBRelated: true");
        return true;
      }
      
      if (result instanceof PastContent[]) {
        PastContent[] handles=(PastContent[]) result;
        for (PastContent h: handles)
          if (h!=null) {
            log("isPKBRelated: "+(h instanceof InodePast));
            return h instanceof InodePast;
          }
        return true;
      } 
      
      if (result instanceof PastContentHandle[]) {
        PastContentHandle[] handles=(PastContentHandle[]) result;
        for (PastContentHandle h: handles)
          if (h!=null) {
            log("isPKBRelated: "+(h instanceof InodePastHandle));
            return h instanceof InodePastHandle;
          }
        return true;
      }
        
      log("isPKBRelated: true");
      return false;
    }
    
    public void receiveResult(Object result) {
      // Example: a lookupHandles result whose first non-null entry is an InodePastHandle goes to
      // element 0, as does an array of nulls; a single-Sample instance always uses 0.
      int index=(stats[1]==null||isPKBRelated(result))?0:1;
      stats[index].add(LocalNode.currentTimeMillis()-createTime);
      parent.receiveResult(result);
    }
  
  }
  
  /**
   * Row labels for printStats; row 0 holds current timings and row 1 what cumulStats has folded
   * in.
   */
  private static final String STATS_STRINGS[]={
    "true stats",
    "filtered stats",
    };

  public void printStats() {
    printStats(ENABLED?0:1);
  }
  
  /**
   * Prints each method's PKB and CHB samples for the given row.
   */
  public void printStats(int index) {
    Trace.p("Past statistics - "+STATS_STRINGS[index]);
    for (int i=0; i<METHODS; i++) {
      Trace.p(" "+METHOD_STRINGS[i]);
      for (int j=0;j<BLOCKS;j++)
        Trace.p("  "+BLOCK_STRINGS[j]+": "+stats[index][i][j]);
    }
  }
  
  /**
   * Folds current timings into row 1 before clearing row 0, so totals since construction remain
   * printable with printStats(1).
   */
  public void resetStats() {
    cumulStats();
    for (int i=0;i<METHODS;i++) {
      stats[0][i][0].reset(); stats[0][i][1].reset();
    }
  }
  
  /**
   * Each method row has exactly the PKB and CHB cells, which is why both are handled explicitly.
   */
  private void cumulStats() {
    Sample s;
    for (int i=0;i<METHODS;i++) {
      s=stats[0][i][0]; stats[1][i][0].add(s); s.reset();
      s=stats[0][i][1]; stats[1][i][1].add(s); s.reset();
    }
  }

  /**
   * Returns the field itself, so later inserts show up in the returned collection and changes made
   * through it affect this store.
   */
  public Collection<Id> getPKBIds() {
    return PKBIds;
  }
  
  public Collection<Id> getCHBIds() {
    return CHBIds;
  }

}
