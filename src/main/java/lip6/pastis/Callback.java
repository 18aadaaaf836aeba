package lip6.pastis;

/** Receives the outcome of an asynchronous operation. */
public interface Callback {

	void receiveResult(Object result);

	void receiveException(Exception exception);
}
