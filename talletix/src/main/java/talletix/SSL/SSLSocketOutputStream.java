package talletix.SSL;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The  SSLSocketOutputStream class implements an 
 * {@link java.io.OutputStream OutputStream} on which data can be written
 * that will then be sent through an {@link SSLSocket}.
 *
 * 
 * @see talletix.SSL.SSLSocket SSLSocket
 * 
 */
public final class SSLSocketOutputStream
    extends OutputStream
 {

    protected SSLSocket socket;
    static final int maxChunk = 16384;

    /**
     * Creates an SSLSocketOutputStream that should be used as the
     * {@link java.io.OutputStream OutputStream} of the given {@link SSLSocket}.
     * 
     * @param socket the SSLSocket to which this OutputStream will be linked.
     */
    public SSLSocketOutputStream( SSLSocket socket ) {
        this.socket = socket;
    }

    /**
     * This method will transmit the data contained in the array of
     * <tt>len</tt> bytes starting at offset <tt>off</tt> to 
     * {@link SSLSocket#sendData(byte[], int, int) sendData} of the 
     * linked SSLSocket in chunks of at most <tt>maxChunk</tt> bytes.
     *
     *
     * @param buf a byte array containing the data to send
     * @param off the offset of the data to send within the array
     * @param len the number of bytes to send
     */
    public synchronized void write( byte[] buf, int off, int len )
        throws IOException 
    {
        if (socket.handshakeInProgress())
	    throw new IllegalStateException("You can't send data while the handshake is in progress");

        if( socket.state == null || socket.state.closed || socket.state.aborted )
	    throw new SSLException("Trying to write into a closed socket");

	try {
	    for( ; len > 0; len -= maxChunk ) {
		socket.sendData( buf, off, (len < maxChunk) ? len : maxChunk);
		off += maxChunk; 
	    }
	} catch( IOException e ) {
	    socket.abort();
	    throw e;
	} catch( RuntimeException e ) {
	    socket.abort();
	    throw new SSLException("Internal error: " + e.toString());
	}
    }

    /**
     * This method is provided in order to comply with the contract of the
     * {@link java.io.OutputStream OutputStream} class.  It simply calls the 
     * {@link #write(byte[], int, int) write} method with an array containing the 
     * passed byte at offset 0 of an array of size 1.
     *
     * 
     * @param b the byte to send through the SSLSocket
     */
    public synchronized void write( int b )
        throws IOException
    {
        if (socket.handshakeInProgress())
	    throw new IllegalStateException("You can't send data while the handshake is in progress");

	if( socket.state == null || socket.state.closed || socket.state.aborted )
	    throw new SSLException("Trying to write into a closed socket");

        byte[] buf = new byte[1];
        buf[0] = (byte) b;
        write( buf, 0, 1 );
    }

}
