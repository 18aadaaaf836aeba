/* Stand-in for FreePastry's rice.p2p.past.PastException. */
package rice.p2p.past;

@SuppressWarnings("serial")
public class PastException extends Exception {

  public PastException(String msg) {
    super(msg);
  }
}
