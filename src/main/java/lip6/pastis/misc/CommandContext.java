package lip6.pastis.misc;

import lip6.pastis.Callback;

/** The state of one command, carried along its chain of callbacks. */
public class CommandContext {

    /** Where the command's outcome goes. */
    public Callback callback;

    public CommandContext() {
    }

    public CommandContext(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }
}
