/* Stand-in for FUSE-J's fuse.FuseException: a failed call and its errno. */
package fuse;

@SuppressWarnings("serial")
public class FuseException extends Exception {

  private int errno;

  public FuseException(String message) {
    super(message);
  }

  public FuseException initErrno(int errno) {
    this.errno = errno;
    return this;
  }

  public int getErrno() {
    return errno;
  }
}
