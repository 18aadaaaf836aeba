package lip6.pastis.misc;

import lip6.pastis.Callback;

/** A callback that works within a command context and answers its callback. */
public class ContextCallback implements Callback {

    private CommandContext context;

    public ContextCallback() {
    }

    public ContextCallback(CommandContext context) {
        this.context = context;
    }

    public ContextCallback setContext(CommandContext context) {
        this.context = context;
        return this;
    }

    protected CommandContext getContext() {
        return context;
    }

    /** Gives the command's result to the context's callback. */
    protected void cbresult(Object result) {
        context.callback.receiveResult(result);
    }

    /** Gives the command's failure to the context's callback. */
    protected void cbexception(Exception exception) {
        context.callback.receiveException(exception);
    }

    public void receiveResult(Object result) {
        cbresult(result);
    }

    public void receiveException(Exception exception) {
        cbexception(exception);
    }
}
