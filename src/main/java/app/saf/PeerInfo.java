/*
 * Holds a type byte and a fixed 8191-byte copy of the given data, truncating longer input and
 * zero-filling shorter input.
 */
package app.saf;

import java.util.Arrays;

public final class PeerInfo {
	public final byte type;
	public final byte data[];
	
	public PeerInfo(byte data[], byte type) {
		this.type = type;
		this.data = new byte[8191];
		System.arraycopy(data, 0, this.data, 0, Math.min(data.length, 8191));
	}

	@Override
	public final String toString() {
		return "PeerInfo{" + "type=" + type + ", data=" + Arrays.toString(data) + '}';
	}
}
