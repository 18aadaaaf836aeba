package lip6.util.past;

/** A PAST result with extra information (the replica set used). */
public final class AugmentedResult {

    private final Object result;
    private final Object information;

    public AugmentedResult(Object result, Object information) {
        this.result = result;
        this.information = information;
    }

    public Object getResult() {
        return result;
    }

    public Object getInformation() {
        return information;
    }
}
