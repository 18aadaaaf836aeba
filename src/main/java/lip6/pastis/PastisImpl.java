/*
 * Implements file-system operations (lookup, attributes, read, write, create, remove, rename,
 * directory listing and symlinks) over block stores, reached either directly or through a PAST
 * service. Each asynchronous operation is a chain of PastisCallback continuations that share one
 * CommandContext subclass: a step fetches an inode through BlockSpread, reads or edits it, stores
 * it back, and the last step hands a result object to the caller's callback. Each synchronous
 * method wraps its asynchronous form with a SynchronousCallback and waitResult. initialize must
 * run first: it loads the root directory handle from a file in the user's home directory, or
 * creates and stores a new root directory and saves its handle there. Errors from inode fetches
 * pass through checkStale, which turns a missing block into StaleHandleException.
 */
package lip6.pastis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockNotFoundException;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.DataBlock;
import lip6.pastis.block.DirEntry;
import lip6.pastis.block.DirInode;
import lip6.pastis.block.FileInode;
import lip6.pastis.block.Inode;
import lip6.pastis.block.SymlinkInode;
import lip6.pastis.cache.BlockCacheImpl;
import lip6.pastis.misc.CommandContext;
import lip6.pastis.misc.ContextCallback;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.SynchronousCallback;
import lip6.pastis.misc.Trace;
import lip6.pastis.past.PastBlockStore;
import lip6.pastis.result.CreateRes;
import lip6.pastis.result.Entry;
import lip6.pastis.result.EntryNotFoundException;
import lip6.pastis.result.GetattrRes;
import lip6.pastis.result.InvalidBlockSizeException;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.MkdirRes;
import lip6.pastis.result.NetworkErrorException;
import lip6.pastis.result.OperationNotSupportedException;
import lip6.pastis.result.PastisException;
import lip6.pastis.result.ReadRes;
import lip6.pastis.result.ReaddirRes;
import lip6.pastis.result.ReadlinkRes;
import lip6.pastis.result.RemoveRes;
import lip6.pastis.result.RenameRes;
import lip6.pastis.result.SetattrRes;
import lip6.pastis.result.StaleHandleException;
import lip6.pastis.result.SymlinkRes;
import lip6.pastis.result.WriteRes;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.SecurityController;
import lip6.util.StatisticsPrinter;
import lip6.util.pastry.LocalNode;

import rice.p2p.past.Past;

/**
 * Per-request data lives in each operation's own context object, not in fields of this class; the
 * fields hold only the shared block access layer, the security controller, the root handle and the
 * reported statistics.
 */
public final class PastisImpl implements Pastis, StatisticsPrinter
{

	// name of the file where the root handle is stored
	private static final String rootHandleFilePath = System.getProperty("user.home")+"/.pastisRootHandle";
	/**
	 * Shared configuration singleton; it supplies the two cache sizes and the
	 * doParallelDirectoryUpdate switch that selects how updateDirectory orders its steps.
	 */
	private static final PastisConfiguration configuration = PastisConfiguration.getInstance();
	
	/**
	 * Every inode and data-block read or write in this class goes through this object, including
	 * the wrappers getInode and putInode at the end of the class.
	 */
	private BlockSpread bspread;
	/**
	 * Handed to every inode created here (root, files, directories, symlinks) and asked for
	 * statistics by printStats and resetStats.
	 */
	private SecurityController securcont;
	/**
	 * Stays null until initRootHandle either reads a saved handle or builds one for a fresh root
	 * directory.
	 */
	private Handle roothandle;
	/**
	 * Filled once in initObjectFields with fixed values; nothing in this class updates it
	 * afterwards.
	 */
	private Stats stats;

	/**
	 * Trace output at level 4, with the class name put before the message.
	 */
	private void log(String msg){
			Trace.i(4, "PastisImpl."+msg);
	}

	
	/** 
	 * This class is intended to be subclassed
	 * 
	 */
	private class PastisCallback extends ContextCallback
	{ 
		/**
		 * Continuations built this way get their context later through setContext, which each
		 * chain step calls as it passes the shared context on.
		 */
		PastisCallback(){
			super();
		}
		
		PastisCallback(CommandContext context) {
			super(context);
		}
		
		/**
		 * Default failure path for every continuation that does not override it: the exception's
		 * text becomes a NetworkErrorException delivered through cbexception to the context's
		 * callback.
		 */
		public void receiveException(Exception e) {
			
			log("receiveException: "+e);
			cbexception(new NetworkErrorException(e+""));
		}
	}


	/**
	 * 
	 * Constructor
	 * 
	 * @param past
	 *            PAST service
	 */
	public PastisImpl(Past past)
	{
	    securcont = new SecurityController();
		PastBlockStore past_blocks = new PastBlockStore(past, securcont);
		// The one PastBlockStore serves as both the ordinary and the mutable block store.
		initObjectFields(past_blocks, past_blocks, securcont);
	}


	/**
	 * 
	 * Constructor
	 * 
	 * @param blocks	Block store
	 * @param controller SecurityController
	 */
	public PastisImpl(BlockStore blocks,  BlockStore mutblocks, SecurityController controller)
	{
		initObjectFields(blocks, mutblocks, controller);
	}
	

	/**
	 * 
	 * initObjectFields
	 * 
	 * @param blocks
	 * @param controller
	 */
	private void initObjectFields(BlockStore blocks, BlockStore mutblocks, SecurityController controller)
	{
		log("PastisImpl:");
		
		roothandle = null;
		stats = new Stats();
		stats.blockSize  = FileInode.BLOCK_SIZE;
		stats.nameLength = 2048;
		// Block and file counts, total and free, are all reported as Integer.MAX_VALUE, so callers
		// of getStats see no limit on space or files.
		stats.blocksTotal = Integer.MAX_VALUE;
		stats.blocksFree  = Integer.MAX_VALUE;
		stats.filesTotal  = Integer.MAX_VALUE;
		stats.filesFree   = Integer.MAX_VALUE;
		securcont = controller;
		// Separate caches for inodes and data blocks, each sized from the configuration, are given
		// to BlockSpread; this class keeps no other reference to them.
		BlockCacheImpl inodeCache = new BlockCacheImpl(configuration.inodeCacheSize, "Inode", false);
		BlockCacheImpl blockCache = new BlockCacheImpl(configuration.blockCacheSize, "Block", true);
		bspread = new BlockSpread(blocks, mutblocks, inodeCache, blockCache);
	}
	
	public Stats getStats()
	{
	    // Returns the Stats object itself, so a caller that edits it changes what later callers
	    // see.
	    return stats;
	}
	
	public Handle getRootHandle()
	{
		// Null before initialize; in the callback form of initialize the handle is set before the
		// new root inode has finished being stored.
		return roothandle;
	}
	
	
	public void initialize(Callback cb)
	{
		// With a null callback nothing is done and the root handle stays unset; the argument-less
		// initialize is the blocking form.
		if( cb == null )
		    return;

		try
		{
		    // Exceptions thrown while reading the saved handle reach cb here; failures of the
		    // later network insert reach cb through the callback built in initRootHandle.
		    initRootHandle(cb);
		}
		catch (PastisException e)
		{
			cb.receiveException(e);
		}		
	}

	
	public void initialize() throws PastisException
	{
		// A null callback selects the blocking branch of initRootHandle, which returns only after
		// the root inode is stored and its handle saved.
		initRootHandle(null);
	}
	
	

	/**
	 * 
	 * initRootHandle
	 * 
	 * @throws PastisException 
	 */
	private void initRootHandle(Callback cb) throws PastisException
	{
		/*
		 * Trying to retrieve the root handle stored in rootHandleFilePath
		 */
		roothandle = readRootHandle(rootHandleFilePath);
		
		/*
		 * The root handle has been found
		 */
		if (roothandle != null) {
		    log("initRootHandle: rootHandle="+roothandle);
		    // A reused handle is reported with a null result, the same as a freshly created root
		    // after the file is written.
		    if (cb != null) cb.receiveResult(null);
		    return ;
		}
			
		
		/*
		 *  We need to create the root inode and store its handle in the hidden file 'rootHandleFilePath'
		 */
		Inode rootinode = new DirInode(new Attributes(), securcont);
		// The debug name "/" only labels the inode in traces.
		Inode.setInodeDebugName(rootinode, new Name("/"));
		
		// The handle is derived from the new inode's block id, so it exists before the inode has
		// been stored anywhere.
		roothandle = new Handle(rootinode.getBlockId());
		log("initRootHandle: created roothandle="+roothandle);
		
		
		/*
		 * Now inserting the root Inode into the distributed store, then storing
		 * the fileHandle in 'rootHandleFilePath' once the inode is there
		 */
		log("initRootHandle: inserting root inode into network");
		
		if( cb!=null )
		{			
			/*
			 * Asynchronous callback
			 */
		    putInode(rootinode, new Callback() {
		        public void receiveResult(Object result) {
		            // The handle file is written only after the store has accepted the root inode,
		            // and a failed write is reported as PastisException with code 5 instead of the
		            // put's result.
		            if (writeRootHandle(rootHandleFilePath, roothandle)) cb.receiveResult(result);
		            else cb.receiveException(new PastisException("I/O error", 5));
		        }
		        public void receiveException(Exception e) {
		            // A failed insert leaves the handle file untouched, so the next initialize
		            // tries to create a root again.
		            cb.receiveException(e);
		        }
		    }, 0);
		}
		else
		{
			/*
			 * Synchronous call !
			 */
		    SynchronousCallback scb = new SynchronousCallback();
		    putInode(rootinode, scb, 0);	    
		    // Blocks until putInode answers, so the handle file is written only after the insert
		    // finishes.
		    scb.waitResult();
		    if( writeRootHandle(rootHandleFilePath, roothandle)==false )
		        throw new PastisException("I/O error", 5);
		}			
	}


	/**
	 * A missing file returns null, which tells initRootHandle to create a new root; any failure to
	 * open, deserialize or cast the stored object becomes PastisException with code 5 rather than
	 * a fresh root.
	 */
	private Handle readRootHandle(String rootHandleFilePath) throws PastisException
	{
		File rootFile = new File(rootHandleFilePath);

		
		if( rootFile.exists()==false )
		    return null;

		try (FileInputStream in = new FileInputStream(rootFile);
		     ObjectInputStream os = new ObjectInputStream(in))
		{
			 Handle roothandle = (Handle)os.readObject();
			 log("initRootHandle: using root handle stored in "+rootFile.getAbsolutePath());		
	
			 return roothandle;	    
		}
		catch (Exception e) 
		{
		    throw new PastisException("I/O error", 5);
		}	    	
	}
	
	
	/**
	 * Overwrites the file with the serialized handle; an IOException returns false instead of
	 * throwing, and both callers turn false into PastisException with code 5.
	 */
	private boolean writeRootHandle(String rootHandleFilePath, Handle roothandle)
	{
		File rootFile = new File(rootHandleFilePath);

		try (FileOutputStream out = new FileOutputStream(rootFile);
		     ObjectOutputStream os = new ObjectOutputStream(out))
		{								
		    os.writeObject(roothandle);
				
		    log("initRootHandle: root handle has been stored in "+rootFile.getAbsolutePath());		
				
		    return true;
		} 
		catch (IOException e1)
		{
		    return false;
		}	
	}
	

	/**
	 * 
	 * LookupCtx
	 * 
	 */
	private class LookupCtx extends CommandContext
	{
		/**
		 * name is the entry searched for; direntry is filled by LookupCont2 and read by
		 * LookupCont3 to build the returned handle.
		 */
		Name name;
		DirEntry direntry;
	}
	
	
	public void lookup(Handle dhandle, Name name, Authinfo ainfo, Callback cb)
	{
		LookupCont lcb = new LookupCont();
		LookupCtx ctx = new LookupCtx();
		ctx.name = name;
		ctx.callback = cb;

		log("lookup: handle="+dhandle +", name="+name);
		// Three steps follow: LookupCont fetches the parent directory inode, LookupCont2 finds the
		// named entry in it, and LookupCont3 fetches that entry's inode to return its attributes.
		getInode(dhandle.getBlockId(), lcb.setContext(ctx), true, -1);
	}

	private class LookupCont extends PastisCallback
	{	    
	    private LookupCont() 
	    {
		super();
	    }

		public void receiveResult(Object o)
		{
			LookupCont2 cb = new LookupCont2();
				
			LookupCtx ctx = (LookupCtx)getContext();
			// getDirEntry answers with the matching DirEntry, or with null when the name is
			// absent.
			bspread.getDirEntry((DirInode)o, ctx.name, cb.setContext(ctx));			
		}

		public void receiveException(Exception exception)
		{	
		    checkStale(exception, getContext().callback);
		}
	}
	
	private class LookupCont2 extends PastisCallback
	{
	    private LookupCont2() 
	    {
		super();
	    }

		public void receiveResult(Object o)
		{
			LookupCont3 cb = new LookupCont3();
			LookupCtx ctx = (LookupCtx)getContext();

			// A null answer means the name is not in the directory, so the caller gets
			// EntryNotFoundException and no inode is fetched.
			if( o==null ){
				cbexception(new EntryNotFoundException());
				return;
			}

			ctx.direntry = (DirEntry)o;
			boolean isDirectory = (ctx.direntry.getType()==1);	    
			// Type 1 marks a directory entry; directories are fetched with wait true and access
			// mode -1, any other type with wait false and mode -3.
			int accessMode = isDirectory ? -1 : -3;
			
			getInode(ctx.direntry.getBlockId(), cb.setContext(ctx), isDirectory, accessMode);		
		}		
	}
	

	private class LookupCont3 extends PastisCallback
	{
	    private LookupCont3() 
	    {
		super();
	    }

		public void receiveResult(Object o)
		{
			LookupCtx ctx = (LookupCtx)getContext();
		
			Inode inode = (Inode)o;

			// The returned handle is built from the directory entry's block id, paired with the
			// attributes of the inode just fetched.
			Handle newdhandle = new Handle(ctx.direntry.getBlockId());	
		
			cbresult(new LookupRes(newdhandle, inode.getAttributes(),ctx.direntry.getType()));
		}	
	}

	
	public LookupRes lookup(Handle dhandle, Name name, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		lookup(dhandle, name, ainfo, scb);
		// Blocks until the three-step chain ends and casts its result to LookupRes.
		return (LookupRes)scb.waitResult();
	}
	
	

	public void getattr(Handle fhandle, Authinfo ainfo, final Callback cb)
	{
		log("getattr: handle="+fhandle);

		Callback getCb = new Callback()
		{
			public void receiveResult(Object o)
			{
				Inode inode = (Inode)o;
				Attributes attr = inode.getAttributes();

				// Works for any inode type; the second argument records whether the fetched inode
				// is a DirInode.
				cb.receiveResult(new GetattrRes(attr, inode instanceof DirInode));
			}

			public void receiveException(Exception exception)
			{
			    checkStale(exception, cb);
			}
		};
		
		// A missing block becomes StaleHandleException through checkStale in getCb.
		getInode(fhandle.getBlockId(), getCb, true, 2);
	}

	public GetattrRes getattr(Handle fhandle, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		getattr(fhandle, ainfo, scb);
		return (GetattrRes)scb.waitResult();
	}

	/**
	 * Read-modify-write: the inode is fetched with access mode 3, the requested changes are
	 * applied to its own Attributes object, and the inode is stored back with mode 1 before the
	 * reply.
	 */
	public void setattr(Handle fhandle, final SetAttributes sattr, Authinfo ainfo, final Callback cb)
	{
		log("setattr: handle="+fhandle);

		Callback getCb = new Callback()
		{
			public void receiveResult(Object o)
			{
				final Inode inode = (Inode)o;
				final Attributes attr = inode.getAttributes();
				attr.setAttributes(sattr);
				// ctime is stamped with the node clock after the requested changes are applied.
				attr.setCtime(LocalNode.currentTimeMillis());
				
				Callback inodeCb = new Callback()
				{
					public void receiveResult(Object o)
					{				
						// The reply carries the same Attributes object that was just stored with
						// the inode.
						cb.receiveResult(new SetattrRes(attr, inode instanceof DirInode));
					}
	
					public void receiveException(Exception exception)
					{
						// Failures of the store step are passed on unchanged; only fetch failures
						// go through checkStale.
						cb.receiveException(exception);
					}
				};
					
				putInode(inode, inodeCb, 1);
			}

			public void receiveException(Exception exception)
			{
			    checkStale(exception, cb);
			}
		};
		
		getInode(fhandle.getBlockId(), getCb, true, 3);
	}

	public void setattr(Handle fhandle, SetAttributes sattr, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		setattr(fhandle, sattr, ainfo, scb);
		scb.waitResult();
	}

	public void access(Handle fhandle, PermMask pmask, Authinfo ainfo,
			Callback cb)
	{
	    throw new RuntimeException("not implemented yet");
	}

	/**
	 * Fetches the inode only so getInode can reject the handle or the access mode (access 0 maps
	 * to -3, anything else to -2); nothing is kept per open and the return value is 0 in every
	 * case.
	 */
	public long open(Handle fhandle, int access, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback cb = new SynchronousCallback();
		int accessMode = (access==0)?-3:-2;
		
		getInode(fhandle.getBlockId(), cb, true, accessMode);
		cb.waitResult();
		return 0;
	}
	
	
	private class ReadCtx extends CommandContext
	{
		/**
		 * offset and size are the requested byte range; eof and result are set in ReadCont and
		 * read again in ReadCont2.
		 */
		int offset, size;
		FileInode inode;
		boolean eof = false;
		DataBlock result;
		Authinfo ainfo;
		Handle fhandle;
	}
	
	
	public void read(Handle fhandle, int offset, int size, Authinfo ainfo, Callback cb)
	{
		// Two steps follow: ReadCont sizes the result buffer and asks BlockSpread for the covering
		// blocks, and ReadCont2 merges them into that buffer.
		log("read: handle="+fhandle+", offset="+offset+", size="+size);
	    ReadCont cont1 = new ReadCont();
	    ReadCtx ctx = new ReadCtx();
	    ctx.offset = offset;
	    ctx.size = size;
	    ctx.ainfo = ainfo;
	    ctx.fhandle = fhandle;
	    ctx.callback = cb;
	    getInode(fhandle.getBlockId(), cont1.setContext(ctx), false, -3);
	}
	
	
	private class ReadCont extends PastisCallback
	{
	    private ReadCont()
	    {
		super();
	    }
	    
	    public void receiveResult(Object o) 
	    {
		ReadCont2 cb = new ReadCont2();
		ReadCtx ctx = (ReadCtx)getContext();	    
		// Inclusive index of the last byte asked for: offset 10 and size 5 give 14.
		long offsetEnd = ctx.offset + ctx.size -1;
		ctx.inode = (FileInode)o;
	    
		/*
		 * Is the user allowed to read the requested data ?
		 */
		if( ctx.ainfo!=null )
		{
			// The permission check runs only when an Authinfo is given; the ByteBuffer form of
			// read passes null and skips it.
			if(ctx.inode.getAttributes().getPermInfo().isReadable(ctx.ainfo) == false)
			{
			    cbexception(new SecurityException("access denied"));
			    return;
			}
		}
	    
		// The file size decides how many bytes the result can hold; the checks below compare
		// against its last index, fileSize - 1.
		long fileSize = ctx.inode.getAttributes().getSize();

		// A read starting at or past the end returns an empty block with eof set and fetches no
		// data: with fileSize 100 and offset 100, 100 > 99. With fileSize 0 every read takes this
		// path.
		if( ctx.offset >  fileSize -1)
		{
			ctx.result = new DataBlock(ctx.offset, new byte[0]);
			ReadRes rr = new ReadRes(ctx.result, ctx.inode.getAttributes());
			rr.seteof(true);
			cbresult(rr);
			return;
		}
		
		if (offsetEnd >  fileSize -1)
		{
			// A range running past the end is cut to the file's tail: fileSize 100, offset 90 and
			// size 20 give offsetEnd 109 > 99, so a 10-byte buffer with eof set.
			int size = (int) (fileSize  - ctx.offset);
			ctx.result = new DataBlock(ctx.offset, new byte[size]);
			ctx.eof = true;
		}
		else
		{
			// The range lies inside the file, so the buffer holds exactly size bytes and eof stays
			// false, also when the range ends on the file's last byte.
			ctx.result = new DataBlock(ctx.offset, new byte[ctx.size]);
		}
	    
		/*
		 * Fetching the blocks in the distributed store
		 */
		bspread.retrieveBlocks(ctx.inode, ctx.result, false, cb.setContext(ctx));
	}
	
	public void receiveException(Exception exception)
	{	
	    checkStale(exception, getContext().callback);
	}
	
    }
	
	
	private class ReadCont2 extends PastisCallback
	{
	    private ReadCont2()
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		ReadCtx ctx = (ReadCtx)getContext();
		// The list holds the blocks BlockSpread fetched for the range; mergeBlocks copies their
		// bytes into the buffer sized in ReadCont.
		List l = (List)o;
	    
		BlockSpread.mergeBlocks(l, ctx.result);
	    
		ReadRes rr = new ReadRes(ctx.result, ctx.inode.getAttributes());
		rr.seteof(ctx.eof);
		cbresult(rr);
	    }
	}
	
	public long read(Handle fhandle, ByteBuffer result, long offset) 
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		// The offset is cast to int and the size is the buffer's remaining space; no Authinfo is
		// given, so no permission check runs.
		read(fhandle, (int)offset, result.remaining(), null, scb);
	
		ReadRes rr = (ReadRes)scb.waitResult();
		// Copies the returned bytes into the caller's buffer, moving its position; the method
		// returns 0 whatever the byte count, so callers must use the buffer position to see how
		// much was read.
		result.put(rr.getDataBlock().getData(true));
		
		return 0;
	}
	
	
	private class WriteCtx extends CommandContext
	{
		/**
		 * mode 1 is the stable mode named in the write log; blist holds the merged blocks built in
		 * WriteCont2.
		 */
		Handle fhandle;
		DataBlock dblock;
		FileInode inode;
		List blist;
		Authinfo ainfo;
		int mode;		
	}
	
	
	public void write(Handle fhandle, DataBlock dblock, int mode, Authinfo ainfo, Callback cb)
	{
		// Four steps follow: fetch the inode, check permission and stamp times, fetch the old
		// blocks, merge and store them, then grow the file size and either store the inode
		// (stable) or buffer it (unstable).
		log("write: handle="+fhandle+", offset="+dblock.getOffset()+", size="+dblock.getSize()+", mode="+((mode==1)?"stable":"unstable"));
	    WriteCont writecont1 = new WriteCont();
	    WriteCtx ctx = new WriteCtx();
	    ctx.fhandle = fhandle;
	    ctx.dblock = dblock;
	    ctx.ainfo = ainfo;
	    ctx.mode = mode;
	    ctx.callback = cb;
		
	    /*
	     * Launching the real write operation
	     */
	    if( dblock.getSize() > 1114112 )
	    {
	    	// Data larger than the size limit checked just above is refused with
	    	// InvalidBlockSizeException before any inode is fetched.
	    	cb.receiveException(new InvalidBlockSizeException());
	    	return;
	    }
	    
	    getInode(fhandle.getBlockId(), writecont1.setContext(ctx), false, -2);
	}
	
	private class WriteCont extends PastisCallback
	{
	    private WriteCont()
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		WriteCont2 wc2 = new WriteCont2();
		WriteCtx ctx = (WriteCtx)getContext();
		// The inode is fetched with wait false and access mode -2.
		ctx.inode = (FileInode)o;


		/*
		 * Is the user allowed to write the requested data ?
		 */
		if( ctx.ainfo!=null )
		{
			// As in read, the permission check runs only when an Authinfo is given.
			if(ctx.inode.getAttributes().getPermInfo().isWritable(ctx.ainfo)==false)
			{
			    cbexception(new SecurityException("access denied"));
			    return;
			}
		}
	
		/*
		 * Updating the time attributes ...
		 */
		long now = LocalNode.currentTimeMillis();
		// The new times exist only in the in-memory inode until the inode is stored or buffered in
		// WriteCont3.
		ctx.inode.getAttributes().setCtime(now);
		ctx.inode.getAttributes().setMtime(now);
		ctx.inode.getAttributes().setAtime(now);
	
		/*
		 * Fetch the blocks in the distributed store
		 */
		bspread.retrieveBlocks(ctx.inode, ctx.dblock, true, wc2.setContext(ctx));
	}
	
	public void receiveException(Exception exception)
	{ 
	    checkStale(exception, getContext().callback);
	}
    }
	
	
	private class WriteCont2 extends PastisCallback
	{
	    private WriteCont2()
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		WriteCont3 cont3 = new WriteCont3();
		WriteCtx ctx = (WriteCtx)getContext();
		// The list holds the existing blocks for the written range; updateBlocks overlays the new
		// data on them, and putBlocks stores the result, stable when mode is 1.
		List l = (List)o;
	
		/*
		 * Now merging the old and the new blocks
		 */
		ctx.blist = bspread.updateBlocks(l, ctx.dblock);
	
		/*
		 * Now writing back the blocks to the distributed store
		 */	   
		bspread.putBlocks(
				ctx.fhandle,
				ctx.inode,
				ctx.blist,
				(ctx.mode==1),
				cont3.setContext(ctx));
	    	}
	}
	
	private class WriteCont3 extends PastisCallback
	{
	    private WriteCont3()
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		WriteCont4 cont4 = new WriteCont4();
		WriteCtx ctx = (WriteCtx)getContext();
	    
		/*
		 * Now, updating the filesize if necessary
		 */
		long end = ctx.dblock.getOffset()+ctx.dblock.getSize()-1;
	    
		// The file only grows: a write at offset 4096 of 100 bytes gives end 4195, and a size
		// below 4196 becomes 4196, while a write inside the file leaves the size alone.
		if( ctx.inode.getAttributes().getSize() < end+1 )
		{
			 ctx.inode.getAttributes().setSize(end+1);
		}
	    
		// In stable mode the inode is stored first and WriteCont4 replies afterwards; otherwise
		// the inode goes to bspread.putBuffer and the reply is sent without waiting for a store,
		// and commit later calls bspread.flush for the handle.
		if( ctx.mode==1 )
		{
			putInode(ctx.inode, cont4.setContext(ctx), 4096);
		}
		else
		{
		     bspread.putBuffer(ctx.fhandle, ctx.inode);			 
	    	 cbresult(new WriteRes(ctx.inode.getAttributes()));
		}
	    }
	}

	private class WriteCont4 extends PastisCallback
	{
	    private WriteCont4()
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		WriteCtx ctx = (WriteCtx)getContext();
	    
		cbresult(new WriteRes(ctx.inode.getAttributes()));
	    }
	}
			
	public long write(Handle fhandle, ByteBuffer data, long offset)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		// Copies the buffer's remaining bytes, moving its position; the offset is cast to int.
		DataBlock dblock = new DataBlock((int)offset, bytes, true);	
		// Mode 0 with no Authinfo: WriteCont3 takes the putBuffer branch, and fsync or close call
		// commit for the handle.
		write(fhandle, dblock, 0, null, scb);
	    scb.waitResult();
	
	    return 0;
	}
	
	public void commit(Handle handle, Callback cb)
	{
		log("commit: handle="+handle);
		// The callback gets whatever bspread.flush reports for this handle.
		bspread.flush(handle, cb);
	}
	
	public void fsync(Handle fhandle)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		commit(fhandle, scb);
		scb.waitResult();
	}

	public void close(Handle fhandle)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		// Same as fsync: commits the handle and waits; no other per-handle state is released.
		commit(fhandle, scb);
		scb.waitResult();
	}

	public void readdir(Handle dhandle, Authinfo ainfo, Callback cb)
	{
	    ReaddirCont readdirCont = new ReaddirCont();
	    CommandContext ctx = new CommandContext();
	    ctx.callback = cb;	    
	    
	    log("readdir: handle="+dhandle);
	    // ReaddirCont fetches the directory inode and asks for its entries; ReaddirCont2 turns
	    // each DirEntry into an Entry of name and file id.
	    getInode(dhandle.getBlockId(), readdirCont.setContext(ctx), true, -1);
	}
	
	private class ReaddirCont extends PastisCallback
	{	    
	    private ReaddirCont() 
	    {
		super();
	    }

		public void receiveResult(Object o)
		{
			ReaddirCont2 cb = new ReaddirCont2();
			bspread.getDirEntries((DirInode)o, cb.setContext(getContext()));			
		}

		public void receiveException(Exception exception)
		{
		    checkStale(exception, getContext().callback);
		}
	}
	

	private class ReaddirCont2 extends PastisCallback
	{
	    private ReaddirCont2() 
	    {
		super();
	    }

		public void receiveResult(Object o)
		{
			// Entries keep the order of the list getDirEntries returned.
			ListIterator it = ((List)o).listIterator();
	
			Vector entries = new Vector();
					
			while(it.hasNext())
			{
			    DirEntry direntry = (DirEntry)it.next();
			    entries.add( new Entry(direntry.getName(), direntry.getFileId()) );
				
			    log("readdir: read entry="+direntry.getName());
			}
					
			cbresult(new ReaddirRes(entries));	
		}
	}
	
	
	public Entry[] readdir(Handle fhandle, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		readdir(fhandle, ainfo, scb);
		List list = ((ReaddirRes)scb.waitResult()).getEntries();
		
		// The entries arrive as a Vector of Entry objects, so the typed toArray fills an Entry
		// array.
		return (Entry[])list.toArray(new Entry[]{});
	}
	
	public void readlink(Handle fhandle, Authinfo ainfo, Callback cb)
	{
	    ReadlinkCont readlinkCont = new ReadlinkCont();
	    CommandContext ctx = new CommandContext();
	    ctx.callback = cb;
	    
	    log("readlink: handle="+fhandle);
	    getInode(fhandle.getBlockId(), readlinkCont.setContext(ctx), true, -1);
	}
	
	private class ReadlinkCont extends PastisCallback
	{	    
	    private ReadlinkCont() 
	    {
		super();
	    }

		public void receiveResult(Object o)
		{			
			// The fetched inode is expected to be a SymlinkInode; its stored path and attributes
			// form the reply.
			SymlinkInode inode = (SymlinkInode)o;
			cbresult(new ReadlinkRes(inode.getPath(), inode.getAttributes()));
		}

		public void receiveException(Exception exception)
		{
		    checkStale(exception, getContext().callback);
		}
	}


	public Path readlink(Handle fhandle, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		readlink(fhandle, ainfo, scb);
		return ((ReadlinkRes)scb.waitResult()).getPath();
	}

    /**
     * Carries one create, mkdir or symlink through the updateDirectory chain; the Attributes built
     * from the requested SetAttributes go into the new inode and are also returned in the final
     * result.
     */
    private class DirectoryUpdateContext extends CommandContext
    {
		// input
		Handle directoryHandle;
		Name name;
		int type;
		Attributes attributes;
		Path path;
		
		// internal
		Inode inode;
		
		// output
		Handle handle;
		DirInode directoryInode;

		DirectoryUpdateContext(Handle directoryHandle, Name name, int type, SetAttributes attributes, Path path, Callback callback)
		{
		    super(callback);

		    this.directoryHandle = directoryHandle;
		    this.name = name;
		    this.type = type;
		    this.attributes = new Attributes(attributes);
		    this.path = path;
		}
    }
    
	/**
	 * Two orders exist: sequentially the directory is fetched, then the new inode stored, then the
	 * entry added; in parallel mode the directory fetch and the inode store start together and
	 * PutNewDirectoryEntry waits for both. Either way the directory is then stored by
	 * PutDirectoryInode and ReturnDirectoryUpdateStatus replies.
	 */
	private void updateDirectory(Handle directoryHandle, Name name, int type, CreateFlags createFlags, SetAttributes attributes, Path path, Authinfo ainfo, Callback callback)
	{
		
		log("updateDirectory: handle="+directoryHandle+", name="+name+", type: "+Inode.ENTRY_TYPES[type]+", parallel="+configuration.doParallelDirectoryUpdate);
		DirectoryUpdateContext context = new DirectoryUpdateContext(directoryHandle, name, type, attributes, path, callback);
		
		PastisCallback getDirInodeCb;
		
		if (configuration.doParallelDirectoryUpdate)
		{
		    // The same callback object receives both the directory fetch and the new inode's
		    // store, and counts the two answers.
		    getDirInodeCb = new PutNewDirectoryEntry(context);
		}
		else
		{
		    getDirInodeCb = new PutNewEntryInode(context);
		}
		
		/*
		 * Creating a new inode
		 */
		log("updateDirectory: creating entry inode and handle");
		// Type codes: 0 file, 1 directory, 2 symlink; only symlinks use path.
		switch( context.type )
		{
		case 0:
		    context.inode = new FileInode(context.attributes, securcont);
		    break;
		case 1:
		    context.inode = new DirInode(context.attributes, securcont);
		    break;
		case 2:
		    context.inode =  new SymlinkInode(context.path, context.attributes, securcont);
		    break;
		default:
		    throw new RuntimeException("unknown inode type");
		}
		
		Inode.setInodeDebugName(context.inode, context.name);
		// The handle is known before anything is stored, but it reaches the caller only in
		// ReturnDirectoryUpdateStatus, after the directory has been updated.
		context.handle = new Handle(context.inode.getBlockId());	
		
		/*
		 * Retrieving the handle of the directory (and locking)
		 */
		log("updateDirectory: get and locking directory "+directoryHandle);
		// The parent directory is fetched with wait true and access mode 3.
		getInode(directoryHandle.getBlockId(), getDirInodeCb, true, 3);
				
		if (configuration.doParallelDirectoryUpdate)
		{
		    /*
		     * inserting the entry inode
		     */	
		    log("updateDirectory: inserting entry inode in network");
		    // This store runs alongside the directory fetch above, so the two answers can reach
		    // getDirInodeCb in either order.
		    putInode(context.inode, getDirInodeCb, 0);
		}
		
	}

	
	private class PutNewEntryInode extends PastisCallback
	{
		PutNewEntryInode(DirectoryUpdateContext context)
		{
		    super(context);
		}

		
		public void receiveResult(Object result)
	    {
			DirectoryUpdateContext context = (DirectoryUpdateContext) getContext();

			// Kept in the context so PutNewDirectoryEntry can add the entry to it once the new
			// inode is stored.
			context.directoryInode = (DirInode) result;
			log("PutNewEntryInode: received directory "+context.directoryInode);

			/* 
			 * Note that we do not give the user a handle until we have successfully
			 * added the new entry in the parent directory.
			 * Storing this entry in the BlockCache
			 */

			PutNewDirectoryEntry cb = new PutNewDirectoryEntry(context);
			log("PutNewEntryInode: inserting entry "+context.inode);
			putInode(context.inode, cb, 0);
		}

		
		public void receiveException(Exception exception)
	    {
			// Only the directory fetch failing here becomes StaleHandleException;
			// PutNewDirectoryEntry has no override, so failures reaching it arrive as
			// NetworkErrorException.
			checkStale(exception, getContext().getCallback());
	    }
	}
		
	
	private class PutNewDirectoryEntry extends PastisCallback
	{	    
		/**
		 * Two answers in parallel mode (directory inode and new-inode store), one in sequential
		 * mode (the new-inode store only).
		 */
		private int expected = configuration.doParallelDirectoryUpdate ? 2 : 1;
		
		PutNewDirectoryEntry(DirectoryUpdateContext context)
		{
		    super(context);
		    log("PutNewDirectoryEntry: expecting "+expected+" response(s)");
		}
		
		
		public void receiveResult(Object result)
		{
		    log("PutNewDirectoryEntry: received "+result);
		    DirectoryUpdateContext context = (DirectoryUpdateContext)  getContext();
		    Inode entryInode = context.inode;
		    
		    Inode inode = (Inode) result;
		    
		    // Answers are told apart by block id: one matching the parent handle is the directory
		    // inode; in sequential mode the directory was already saved by PutNewEntryInode.
		    if (inode.getBlockId().equals(context.directoryHandle.getBlockId()))
		    {
				context.directoryInode = (DirInode) result;
		    }

			expected--;
			
			// In parallel mode the first answer takes expected from 2 to 1 and returns; the second
			// takes it to 0 and the entry is added.
			if (expected != 0)
			{
				return;
			}
			
			log("PutNewDirectoryEntry: received all response(s)");
			
			// The entry records the new inode's block id, the requested name, the type code and
			// the inode's file id.
			DirEntry dentry = new DirEntry(entryInode.getBlockId(), context.name, context.type, entryInode.getAttributes().getFileId());
			ReturnDirectoryUpdateStatus cb0 = new ReturnDirectoryUpdateStatus(context);
			// After putDirEntry, PutDirectoryInode stores the changed directory and then
			// ReturnDirectoryUpdateStatus replies.
			PutDirectoryInode cb1 = new PutDirectoryInode(context.directoryInode, cb0);
			log("PutNewDirectoryEntry: inserting directory entry "+dentry);
			bspread.putDirEntry(context.directoryInode, dentry, cb1);
	    }
	}
	
    private class PutDirectoryInode extends PastisCallback
    {
		private DirInode inode;
		private Callback next;
		
		PutDirectoryInode(DirInode inode, Callback next)
		{
		    super();
		    this.inode = inode;
		    this.next = next;
		}
		
		/**
		 * Runs after the entry has been put in the directory: stamps the directory's times and
		 * stores it with mode 1, with the next callback receiving the store's answer.
		 */
		public void receiveResult(Object result)
		{
			log("PutDirectoryInode: updating directory time attributes");
			long now = LocalNode.currentTimeMillis();
			inode.getAttributes().setAtime(now);
			inode.getAttributes().setCtime(now);
			inode.getAttributes().setMtime(now);

			log("PutDirectoryInode: inserting directory inode "+inode);
			putInode(inode, next, 1);
		}
	}
    
    private class ReturnDirectoryUpdateStatus extends PastisCallback
    {
		ReturnDirectoryUpdateStatus(DirectoryUpdateContext context)
		{
		    super(context);
		}
		
		public void receiveResult(Object result)
		{
			DirectoryUpdateContext context = (DirectoryUpdateContext) getContext();
			Object response;

			// The result type follows the type code; each carries the new handle and the
			// attributes given to the new inode.
			switch (context.type)
		    {
		    case 0:
		    	response = new CreateRes(context.handle, context.attributes, null);
		    	break;
		    case 1:
		    	response = new MkdirRes(context.handle, context.attributes, null);
		    	break;
		    case 2:
		    	response = new SymlinkRes(context.handle, context.attributes, null);
		    	break;
		    default:
		    	throw new RuntimeException("unknown inode type");
		    }

			cbresult(response);
		}
    }
    
    public void create(Handle dhandle, Name name, CreateFlags cflags, SetAttributes attrs, Authinfo ainfo, Callback cb)
	{
	    updateDirectory(dhandle, name, 0, cflags, attrs, null, ainfo, cb);
	}
	
	/**
	 * Blocking form of create that returns only the new handle.
	 */
	public Handle mknod(Handle dhandle, Name name, CreateFlags cflags, SetAttributes attrs, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		
		create(dhandle, name, cflags, attrs, ainfo, scb);
		return ((CreateRes)scb.waitResult()).getHandle();
	}

	public void mkdir(Handle dhandle, Name name, SetAttributes attrs, Authinfo ainfo, Callback cb)
	{
	    updateDirectory(dhandle, name, 1, null, attrs, null, ainfo, cb);
	}
	
	public Handle mkdir(Handle dhandle, Name name, SetAttributes attrs, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		
		mkdir(dhandle, name, attrs, ainfo, scb);
		return ((MkdirRes)scb.waitResult()).getHandle();
	}
	
	public void symlink(Handle dhandle, Name name, Path path, SetAttributes attrs, Authinfo ainfo, Callback cb)
	{
		updateDirectory(dhandle, name, 2, null, attrs, path, ainfo, cb);
	}

	public Handle symlink(Handle dhandle, Name name, Path path, SetAttributes attrs, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		
		symlink(dhandle, name, path, attrs, ainfo, scb);
		return ((SymlinkRes)scb.waitResult()).getHandle();
	}
	
	public void link()
	{
	    throw new RuntimeException("not implemented yet");
	}
	
	
	private class RemoveCtx extends CommandContext
	{
		Name name;
		boolean isDirectory;
		DirInode parentinode;
	}
	
	
	/**
	 * Three steps: fetch the parent directory with access mode 3, ask putDirEntry to apply an
	 * entry carrying the name and type code, then stamp and store the directory; no step touches
	 * the removed entry's own inode.
	 */
	private void remove(Handle fhandle, Name name, boolean isDirectory, Authinfo ainfo, Callback cb)
	{
	    log("remove: handle="+fhandle+", name="+name);
	
		RemoveCont1 cont1 = new RemoveCont1();
		RemoveCtx ctx = new RemoveCtx();
		ctx.name = name;
		ctx.isDirectory = isDirectory;
		ctx.callback = cb;
		getInode(fhandle.getBlockId(), cont1.setContext(ctx), true, 3);		
	}
	

	private class RemoveCont1 extends PastisCallback
	{
	    private RemoveCont1() 
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		RemoveCont2 cont2 = new RemoveCont2();
		RemoveCtx ctx = (RemoveCtx)getContext();
		
			ctx.parentinode = (DirInode)o;
			// The entry has a null block id and file id 0; its type code is 1 for rmdir and 0 for
			// remove.
			DirEntry direntry = new DirEntry(null, ctx.name, (ctx.isDirectory)?1:0, 0L);			
			bspread.putDirEntry(ctx.parentinode, direntry, cont2.setContext(ctx));	
	    }
	    
		public void receiveException(Exception exception)
		{
			checkStale(exception, getContext().callback);
		}    
	}
    
    
	private class RemoveCont2 extends PastisCallback
	{		
	    private RemoveCont2() 
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		RemoveCont3 cont3 = new RemoveCont3();
		RemoveCtx ctx = (RemoveCtx)getContext();
	    
		// A null answer from putDirEntry is reported as EntryNotFoundException and the directory
		// is not stored.
		if( o==null )
		{
			cbexception(new EntryNotFoundException());
			return;
		}
	    
		/*
		 * Updating the parent directory time attributes
		 */
		long now = LocalNode.currentTimeMillis();
		ctx.parentinode.getAttributes().setAtime(now);
		ctx.parentinode.getAttributes().setCtime(now);
		ctx.parentinode.getAttributes().setMtime(now);
	    	
		// The parent directory is stored with mode 1 only after the entry change succeeded.
		putInode(ctx.parentinode, cont3.setContext(ctx), 1);
	    }		
	}


	private class RemoveCont3 extends PastisCallback
	{
	    private RemoveCont3() 
	    {
		super();
	    }
	    
	    public void receiveResult(Object o)
	    {
		cbresult(new RemoveRes(null));
	    }
	}
	
	
	public void remove(Handle fhandle, Name name, Authinfo ainfo, Callback cb)
	{
		// The same chain as rmdir, with the entry typed as a file.
		remove(fhandle, name, false, ainfo, cb);
	}
	
	public void remove(Handle fhandle, Name name, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		remove(fhandle, name, ainfo, scb);
	    scb.waitResult();
	}


	public void rmdir(Handle fhandle, Name name, Authinfo ainfo, Callback cb)
	{
		remove(fhandle, name, true, ainfo, cb);
	}
	
	public void rmdir(Handle fhandle, Name name, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		rmdir(fhandle, name, ainfo, scb);
	    scb.waitResult();
	}

	
	private class RenameContext extends CommandContext
	{
		Handle fromHandle;
		Name fromName;
		Handle toHandle;
		Name toName;
		boolean isMove;
		
		DirInode fromInode;
		DirInode toInode;
		
		RenameContext(Handle fromHandle, Name fromName, Handle toHandle, Name toName, Callback callback)
		{
			super(callback);
			this.fromHandle = fromHandle;
			this.fromName = fromName;
			this.toHandle = toHandle;
			this.toName = toName;
			// Handles are compared with equals; equal handles mean a rename inside one directory.
			this.isMove = !this.fromHandle.equals(this.toHandle);
		}		
	}
	
	
	public void rename(Handle fromHandle, Name fromName, Handle toHandle, Name toName, Authinfo ainfo, Callback cb)
	{
		log("rename: from="+fromHandle+", name="+fromName+", to="+toHandle+", name="+toName);
		RenameContext context = new RenameContext(fromHandle, fromName, toHandle, toName, cb);
		RenamePhase1 renamePhase1 = new RenamePhase1(context);
	
		if (context.isMove == true)
		{		    
		    System.err.println("JMB-MOVE BETWEEN DIRECTORIES NOT IMPLEMENTED YET");
		    cb.receiveException(new OperationNotSupportedException());
		    return;
		}
		else
		{
		    // Four steps: fetch the directory with access mode 3, find the old entry, replace it
		    // with one under the new name, then stamp and store the directory.
		    getInode(fromHandle.getBlockId(), renamePhase1, true, 3);
		}
	}

	
	private class RenamePhase1 extends PastisCallback
	{
	    RenamePhase1(RenameContext context)
	    {
		super(context);
	    }
	    
	    public void receiveResult(Object result)
	    {
		RenameContext context = (RenameContext) getContext();
		
		context.fromInode = (DirInode) result;
	    
		RenamePhase2 phase2 = new RenamePhase2(context);
		bspread.getDirEntry(context.fromInode, context.fromName, phase2);
	    }
	    
	    public void receiveException(Exception exception)
	    {
	    	checkStale(exception, getContext().callback);
	    }
	}
	
	
	private class RenamePhase2 extends PastisCallback
	{
	    RenamePhase2(RenameContext context)
	    {
		super(context);
	    }
	    
	    public void receiveResult(Object result)
	    {
		DirEntry oldDirEntry;
	    
		// A missing source name ends the rename with EntryNotFoundException before anything is
		// changed.
		if (result == null)
		{
		    cbexception(new EntryNotFoundException());
		    return;
		}
	
		oldDirEntry = (DirEntry) result;	    
	    
		RenameContext context = (RenameContext) getContext();
		
		RenamePhase3 renamePhase3 = new RenamePhase3(context);
	    	// The new entry keeps the block id, type and file id of the old one, so only the
	    	// directory changes and the renamed inode is not rewritten.
	    	DirEntry newDirEntry = new DirEntry(oldDirEntry.getBlockId(), context.toName, oldDirEntry.getType(), oldDirEntry.getFileId());
	    	
	    	// Updates only the debug label traced for that block.
	    	Inode.setInodeDebugName(oldDirEntry.getBlockId(), context.toName);
		
		bspread.putDirEntry(context.fromInode, oldDirEntry, newDirEntry, renamePhase3.setContext(context));
	    }
	}
	

	private class RenamePhase3 extends PastisCallback
	{
	    RenamePhase3(RenameContext context)
	    {
		super(context);
	    }
	    
	    public void receiveResult(Object result)
	    {
		RenameContext context = (RenameContext) getContext();
	    
		long now = LocalNode.currentTimeMillis();
		// The directory's times are set just before it is stored with mode 1.
		context.fromInode.getAttributes().setAtime(now);
		context.fromInode.getAttributes().setCtime(now);
		context.fromInode.getAttributes().setMtime(now);
	    
		RenamePhase4 renamePhase4 = new RenamePhase4(context);
		putInode(context.fromInode, renamePhase4.setContext(context), 1);
	    }
	}
	
	
	private class RenamePhase4 extends PastisCallback
	{
	    RenamePhase4(RenameContext context)
	    {
		super(context);
	    }
	    
	    public void receiveResult(Object result)
	    {
			cbresult(new RenameRes(null));
	    }
	}

	
	public void rename(Handle fhandle, Name name, Handle tohandle, Name toname, Authinfo ainfo)
	throws PastisException
	{
		SynchronousCallback scb = new SynchronousCallback();
		rename(fhandle, name, tohandle, toname, ainfo, scb);
	    scb.waitResult();
	}
	
    
	// statistics printer
    public void printStats()
    {
	printStats(0);
    }
    
    public void printStats(int level)
    {
	// Statistics come from the security controller and BlockSpread; this class keeps none of its
	// own.
	securcont.printStats(level);
	bspread.printStats(level);
    }

    public void resetStats()
    {
	securcont.resetStats();
	bspread.resetStats();
    }

    /**
     * The wait flag and access mode are passed to BlockSpread unchanged.
     */
    private void getInode(BlockId blockid, Callback callback, boolean wait, int accessMode)
    {
    	bspread.getInode(blockid, callback, wait, accessMode);
    }

    private void putInode(Inode inode, Callback callback, int accessMode)
    {
    	bspread.putInode(inode, callback, accessMode);
    }
    
    /**
     * A BlockNotFoundException means the handle names a block the store no longer has, so the
     * caller gets StaleHandleException; any other exception is forwarded as is.
     */
    private void checkStale(Exception e, Callback callback)
    {
    	if (e instanceof BlockNotFoundException)
	    {
			callback.receiveException(new StaleHandleException());
	    }	
		else
		{
		    callback.receiveException(e);
		}
	}
}
