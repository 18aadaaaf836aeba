package lip6.util.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;

/**
 * LIP6's extension of PAST: replica sets, condition lookups and locks.
 * Methods that take a replica set use it when it is not null.
 */
public interface Lip6Past extends Past {

    /** Delivers AugmentedResult(Boolean[], replica set used). */
    void insert(PastContent obj, NodeHandleSet handles, Continuation command);

    /** Delivers the nearest replica's content that satisfies the condition, else null. */
    void lookup(Id id, LookupCondition condition, Continuation command);

    /** Delivers AugmentedResult(PastContentHandle[], replica set used). */
    void lookupHandles(Id id, NodeHandleSet handles, Continuation command);

    /** Delivers AugmentedResult(PastContentHandle[], replica set used). */
    void fastLookupHandles(Id id, int max, Continuation command);

    /** Delivers AugmentedResult(PastContent[] one slot per replica, replica set used). */
    void lookupReplicas(Id id, NodeHandleSet handles, Continuation command);

    /** Takes the object's lock for the calling node, then delivers PastContentHandle[]. */
    void lock(Id id, Continuation command);

    /** Inserts the content, releases the lock and delivers Boolean[]. */
    void release(Id id, PastContent obj, Continuation command);
}
