/* Stand-in for FreePastry's rice.Continuation (FreePastry is not served by any registry). */
package rice;

public interface Continuation {

  void receiveResult(Object result);

  void receiveException(Exception result);

  /** A continuation that hands its exceptions on to its parent. */
  public abstract static class StandardContinuation implements Continuation {

    protected Continuation parent;

    public StandardContinuation(Continuation continuation) {
      parent = continuation;
    }

    public void receiveException(Exception result) {
      parent.receiveException(result);
    }
  }
}
