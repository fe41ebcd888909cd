package talletix.SSL;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of one content type of an SSLSocket.  Records are pulled
 * from the socket as the reader needs them.
 */
final class RecordInputStream extends InputStream {
    private SSLSocket socket;
    private int type;
    private byte[] buf = new byte[0];
    private int pos;

    RecordInputStream(SSLSocket socket, int type) {
	this.socket = socket;
	this.type = type;
    }

    /** Appends the content of a record. */
    synchronized void addData(byte[] data, int off, int len) {
	byte[] tmp = new byte[buf.length - pos + len];
	System.arraycopy(buf, pos, tmp, 0, buf.length - pos);
	System.arraycopy(data, off, tmp, buf.length - pos, len);
	buf = tmp;
	pos = 0;
    }

    /** Fails if unread data is left on this stream. */
    void assertEmpty() throws IOException {
	if (available() != 0)
	    throw new SSLException("Unexpected data of content type " + type);
    }

    /** Drops all unread data. */
    synchronized void initialize() {
	buf = new byte[0];
	pos = 0;
    }

    public synchronized int available() {
	return buf.length - pos;
    }

    public int read() throws IOException {
	byte[] b = new byte[1];
	return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	if (len == 0)
	    return 0;
	while (available() == 0) {
	    if (socket.state.closed || socket.state.aborted)
		return -1;
	    socket.getData();
	}
	synchronized (this) {
	    int n = Math.min(len, buf.length - pos);
	    System.arraycopy(buf, pos, b, off, n);
	    pos += n;
	    return n;
	}
    }
}
