package lip6.pastis;

/** The permissions an access check asks for. */
public final class PermMask {
}
