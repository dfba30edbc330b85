package unnamed;

import java.io.OutputStream;

/*
 * A growing byte buffer whose size can be set back and forth, so headers can be reserved and
 * filled in later. The request buffers are made at their exact size, as buffer() is sent whole.
 */
public final class ChunkBuffer extends OutputStream {
	private byte[] data;
	private int count;

	public ChunkBuffer() {
		this(64);
	}

	public ChunkBuffer(int initialSize) {
		data = new byte[initialSize];
	}

	public void write(int b) {
		setSize(count + 1);
		data[count - 1] = (byte) b;
	}

	public void write(byte[] b, int off, int len) {
		setSize(count + len);
		System.arraycopy(b, off, data, count - len, len);
	}

	public byte[] buffer() {
		return data;
	}

	public int size() {
		return count;
	}

	public void setSize(int size) {
		if (size > data.length) {
			byte[] grown = new byte[Math.max(size, data.length << 1)];
			System.arraycopy(data, 0, grown, 0, count);
			data = grown;
		}
		count = size;
	}
}
