/*
 * ByteArrayOutputStream whose close() is an empty override declaring no IOException, and whose
 * write(byte[]) delegates to the ranged write.
 */
package app.saf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class NonClosingByteArrayStream extends ByteArrayOutputStream {

	public NonClosingByteArrayStream(int initialSize) {
        super(initialSize);
    }

    @Override
    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public final void close() {}
}
