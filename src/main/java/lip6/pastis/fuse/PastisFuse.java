/*
 * Mounts Pastis through FUSE: main checks the arguments and the signature setting, then builds a
 * local Pastry ring from the Pastry settings. It wraps node 0 in a Pastis client and hands that
 * client to FuseMount.mount. A single stop action serves both the normal return and a shutdown
 * hook, and it prints the client's statistics and shuts the ring down at most once.
 */
package lip6.pastis.fuse;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import fuse.FuseMount;

import lip6.pastis.PastisImpl;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.sec.SecurityController;
import lip6.util.past.Lip6PastImpl;
import lip6.util.pastry.PastryConfiguration;

import rice.pastry.PastryNode;
import rice.pastry.PastryRing;

/**
 * Start the file system: mount Pastis on the mount point given on the
 * command line, until it is unmounted or the program interrupted.
 */
public final class PastisFuse
{
    public static void main(String[] args)
        throws Exception
    {
        // The mount point is the first argument; with none, the program exits with status 2 before
        // anything is built.
        if (args.length == 0) {
            System.err.println("usage: PastisFuse MOUNTPOINT [FUSE options]");
            System.exit(2);
        }
        PastisConfiguration configuration = PastisConfiguration.getInstance();
        PastryConfiguration pastry = PastryConfiguration.getInstance();
        if (!SecurityController.setSignatureSpecification(
                configuration.signatureSpecification)) {
            System.err.println("invalid signature specification: "
                               + configuration.signatureSpecification);
            System.exit(2);
        }
        PastryRing ring = new PastryRing(new File(configuration.storage),
                                         pastry.nodes,
                                         pastry.replicationFactor);
        PastryNode node = ring.getNode(0);
        PastisImpl pastis = new PastisImpl(new Lip6PastImpl(node));
        FuseInterface fuseInterface = new FuseInterface(pastis, node);
        // Runs once: after the unmount, or from the shutdown hook on interrupt
        AtomicBoolean stopped = new AtomicBoolean();
        Runnable stop = () -> {
            // Only the first caller, hook thread or main thread, wins compareAndSet, so statistics
            // print and the ring shuts down once even when both run.
            if (stopped.compareAndSet(false, true)) {
                pastis.printStats();
                ring.shutdown();
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(stop));
        // Waits here until the file system is unmounted; every argument, the mount point included,
        // goes to FUSE as given.
        FuseMount.mount(args, fuseInterface);
        stop.run();
    }
}
