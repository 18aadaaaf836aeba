/* Stand-in for FreePastry's rice.pastry.Id: a 160-bit identifier. */
package rice.pastry;

import java.math.BigInteger;
import java.util.Arrays;

public class Id implements rice.p2p.commonapi.Id {

  public static final int IdBitLength = 160;

  private final byte[] bytes;

  private Id(byte[] material) {
    bytes = Arrays.copyOf(material, IdBitLength / 8);
  }

  /** Builds an id from the first 160 bits of the given bytes (padded with zeros). */
  public static Id build(byte[] material) {
    return new Id(material);
  }

  public byte[] toByteArray() {
    return bytes.clone();
  }

  /** The distance to another id around the ring. */
  public BigInteger distance(Id other) {
    BigInteger size = BigInteger.ONE.shiftLeft(IdBitLength);
    BigInteger d = new BigInteger(1, bytes).subtract(new BigInteger(1, other.bytes)).mod(size);
    return d.min(size.subtract(d));
  }

  public int compareTo(Object o) {
    return new BigInteger(1, bytes).compareTo(new BigInteger(1, ((Id) o).bytes));
  }

  public boolean equals(Object o) {
    return o instanceof Id && Arrays.equals(bytes, ((Id) o).bytes);
  }

  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  public String toString() {
    return String.format("<0x%040x>", new BigInteger(1, bytes));
  }
}
