package lip6.pastis.misc;

import lip6.pastis.Callback;
import lip6.pastis.result.PastisException;

/** A callback the caller waits on. */
public final class SynchronousCallback implements Callback {

    private boolean done;
    private Object result;
    private Exception exception;

    public synchronized void receiveResult(Object result) {
        this.result = result;
        done = true;
        notifyAll();
    }

    public synchronized void receiveException(Exception exception) {
        this.exception = exception;
        done = true;
        notifyAll();
    }

    /**
     * Waits for the answer and returns the result; a failure is thrown as a
     * PastisException (errno 13 for a SecurityException, else 5).
     */
    public synchronized Object waitResult() throws PastisException {
        try {
            while (!done) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PastisException("interrupted", 4);
        }
        if (exception instanceof PastisException) throw (PastisException) exception;
        if (exception != null) {
            throw new PastisException(exception.getMessage(), exception instanceof SecurityException ? 13 : 5);
        }
        return result;
    }
}
