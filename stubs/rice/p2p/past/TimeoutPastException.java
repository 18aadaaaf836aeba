/* Stand-in for FreePastry's rice.p2p.past.TimeoutPastException. */
package rice.p2p.past;

@SuppressWarnings("serial")
public class TimeoutPastException extends PastException {

  public TimeoutPastException(String msg) {
    super(msg);
  }
}
