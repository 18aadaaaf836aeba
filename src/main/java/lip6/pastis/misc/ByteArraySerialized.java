/*
 * Serializes one object at construction into a byte array that getBytes returns directly, with no
 * copy.
 */
package lip6.pastis.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** The bytes of an object's Java serialization. */
public final class ByteArraySerialized {

    private final byte[] bytes;

    /**
     * Closing the stream before toByteArray flushes buffered data; an unserializable member fails
     * here with an IOException.
     */
    public ByteArraySerialized(Serializable object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(object);
        os.close();
        bytes = out.toByteArray();
    }

    public byte[] getBytes() {
        return bytes;
    }
}
