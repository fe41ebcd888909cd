package talletix.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The SSLTunneledSocket class can be used by applications intended to
 * run behind Internet firewalls.  It will open a socket on a proxy
 * node and handle the HTTP CONNECT exchange required to open a
 * tunnel through the proxy before the SSL handshake is performed.
 * <p>
 *
 * A number of public methods provide access to the response from the
 * proxy so that you can test whether the tunnel was successfully
 * opened, or analyse the error condition in case of a failure.
 *
 *
 *  @see talletix.SSL.SSLSocket
 *
 */
public class SSLTunneledSocket
    extends SSLSocket
{
    private String host;
    private int port;
    private String proxyHost;
    private int proxyPort;
    private String headerLines;

    private boolean connected = false;
    private int responseCode = -1;
    private String responseMsg = null;
    private Hashtable headersTable = null;
    private Vector headerFields = null;
    private Vector headerFieldKeys = null;

    /**
     * Creates a SSLTunneledSocket instance (and opens a connection to
     * the proxy host).  This version of the constructor has no header lines
     * to send, uses a default SSLParams object and connects immediately.
     *
     * @param host the domain name or IP address of an SSL Server.
     * @param port the port to connect to on the SSL server.
     * @param proxyHost the domain name or IP address of an HTTP(S) proxy.
     * @param proxyPort the port to connect to on the HTTP(S) proxy.
     *
     * @exception UnknownHostException if one of the host names is not a valid IP address and cannot be resolved.
     * @exception IOException if an I/O error occurs.
     */
    public SSLTunneledSocket(String host, int port, String proxyHost,
			     int proxyPort)
	throws UnknownHostException, IOException
    {
	this(host, port, proxyHost, proxyPort, "", new SSLParams());
    }

    /**
     * Creates a SSLTunneledSocket instance (and opens a connection to the server).
     * This version of the constructor has no header lines to send,
     * receives a specific SSLParams object and connects now.
     *
     * @param host the domain name or IP address of an SSL Server.
     * @param port the port to connect to on the SSL server.
     * @param proxyHost the domain name or IP address of an HTTP(S) proxy.
     * @param proxyPort the port to connect to on the HTTP(S) proxy.
     * @param params the parameter object sent to SSLSocket to define the SSL behavior.
     *
     * @exception UnknownHostException if one of the host names is not a valid IP address and cannot be resolved.
     * @exception IOException if an I/O error occurs.
     */
    public SSLTunneledSocket(String host, int port, String proxyHost,
			     int proxyPort, SSLParams params)
	throws UnknownHostException, IOException
    {
	this(host, port, proxyHost, proxyPort, "", params);
    }

    /**
     * Creates a SSLTunneledSocket instance.
     * This version of the constructor has no header lines to send,
     * receives a specific SSLParams object and performs the
     * connection depending on the value of connect.
     *
     * @param host the domain name or IP address of an SSL Server.
     * @param port the port to connect to on the SSL server.
     * @param proxyHost the domain name or IP address of an HTTP(S) proxy.
     * @param proxyPort the port to connect to on the HTTP(S) proxy.
     * @param params the parameter object sent to SSLSocket to define the SSL behavior.
     * @param connect if true, then connect to the proxy immediately.
     *
     * @exception UnknownHostException if one of the host names is not a valid IP address and cannot be resolved.
     * @exception IOException if an I/O error occurs.
     */
    public SSLTunneledSocket(String host, int port, String proxyHost,
			     int proxyPort, SSLParams params, boolean connect)
	throws UnknownHostException, IOException
    {
	this(host, port, proxyHost, proxyPort, "", params, connect);
    }

    /**
     * Creates a SSLTunneledSocket instance (and opens a connection to the server).
     * This version of the constructor uses a default SSLParams object
     * and performs the connection immediately.
     *
     * @param host the domain name or IP address of an SSL Server.
     * @param port the port to connect to on the SSL server.
     * @param proxyHost the domain name or IP address of an HTTP(S) proxy.
     * @param proxyPort the port to connect to on the HTTP(S) proxy.
     * @param headerLines a String containing the HTTP-like header lines
     * to be sent to the proxy by the SSLTunneledSocket, each line
     * ending with <tt>\r\n</tt>.
     *
     * @exception UnknownHostException if one of the host names is not a valid IP address and cannot be resolved.
     * @exception IOException if an I/O error occurs.
     */
    public SSLTunneledSocket(String host, int port, String proxyHost,
			     int proxyPort, String headerLines)
	throws UnknownHostException, IOException
    {
	this(host, port, proxyHost, proxyPort, headerLines, new SSLParams());
    }

    /**
     * Creates a SSLTunneledSocket instance (and opens a connection to the server).
     * This version of the constructor receives a specific SSLParams
     * object and performs the connection immediately.
     *
     * @param host the domain name or IP address of an SSL Server.
     * @param port the port to connect to on the SSL server.
     * @param proxyHost the domain name or IP address of an HTTP(S) proxy.
     * @param proxyPort the port to connect to on the HTTP(S) proxy.
     * @param headerLines a String containing the HTTP-like header lines
     * to be sent to the proxy by the SSLTunneledSocket, each line
     * ending with <tt>\r\n</tt>.
     * @param params the parameter object sent to SSLSocket to define the SSL behavior.
     *
     * @exception UnknownHostException if one of the host names is not a valid IP address and cannot be resolved.
     * @exception IOException if an I/O error occurs.
     */
    public SSLTunneledSocket(String host, int port, String proxyHost,
			     int proxyPort, String headerLines, SSLParams params)
	throws UnknownHostException, IOException
    {
	this(host, port, proxyHost, proxyPort, headerLines, params, true);
    }

    /**
     * Creates a SSLTunneledSocket instance.
     * This version of the constructor uses a specific SSLParams object
     * and connects immediately depending on the value of connect.
     *
     * @param host the domain name or IP address of an SSL Server.
     * @param port the port to connect to on the SSL server.
     * @param proxyHost the domain name or IP address of an HTTP(S) proxy.
     * @param proxyPort the port to connect to on the HTTP(S) proxy.
     * @param headerLines a String containing the HTTP-like header lines
     * to be sent to the proxy by the SSLTunneledSocket, each line
     * ending with <tt>\r\n</tt>.
     * @param params the parameter object sent to SSLSocket to define the SSL behavior.
     * @param connect if true, then connect to the proxy and perform the handshake immediately.
     *
     * @exception UnknownHostException if one of the host names is not a valid IP address and cannot be resolved.
     * @exception IOException if an I/O error occurs.
     */
    public SSLTunneledSocket(String host, int port, String proxyHost,
			     int proxyPort, String headerLines, SSLParams params, boolean connect)
	throws UnknownHostException, IOException
    {
	super(proxyHost, proxyPort, params, false);
	this.host = host;
	this.port = port;
	this.headerLines = headerLines;
	if(connect){
	    try {
		connectToProxy(headerLines);
	    } catch(IOException e) {
		close();
		throw e;
	    }
	    performClientHandshake();
	}
    }

    /**
     * Connects to the proxy and sends the header lines sent to this
     * object in the constructor.
     *
     * Use this method to connect to the proxy when the constructor
     * leaves you on your own.  Note that if the constructor was told to
     * connect, you do not need to call this method.
     *
     * @exception IOException if an I/O error occurs.
     * @exception ProtocolException if the connection was not set up by the proxy.
     */
    public void connectToProxy() throws IOException, ProtocolException {
	connectToProxy( headerLines );
    }

    /**
     * Connects to the proxy.  This version of the method accepts a new
     * set of HTTP-like headerLines and ignores the headerLines
     * from the constructor to send the new ones.
     *
     * Use this method to connect to the proxy when the constructor
     * leaves you on your own.  Note that if the constructor was told to
     * connect, you do not need to call this method.
     *
     * @param headerLines a String containing the HTTP-like header lines
     * to be sent to the proxy by the SSLTunneledSocket, each line
     * ending with <tt>\r\n</tt>.
     *
     * @exception IOException if an I/O error occurs.
     * @exception ProtocolException if the connection was not set up by the proxy.
     */
    public void connectToProxy(String headerLines) throws IOException, ProtocolException {
	if(!connected){
	    PrintStream proxySend = new PrintStream(getRawOutputStream(), true);
	    proxySend.print("CONNECT " + host + ":" + port + " HTTP/1.0\r\n" +
			    headerLines + "\r\n");
	    proxySend.flush();

	    // read the HTTP-Like reply
	    readProxyResponse(getRawInputStream());

	    if(responseCode < 200 || responseCode > 299) {
		throw new ProtocolException("Proxy error: " + responseCode + " " + responseMsg);
	    }
	}
	connected = true;
    }

    /**
     * Returns the address of the host to which the socket passes
     * encrypted data or null if the host name given cannot be resolved.
     *
     * @return the address to which the socket passes encrypted data or null.
     */
    public InetAddress getInetAddress(){
	try {
	    return InetAddress.getByName(host);
	} catch( UnknownHostException e ) {
	    return null;
	}
    }

    /**
     * Returns the port to which the socket passes encrypted data.
     *
     * @return the port to which the socket passes encrypted data.
     */
    public int getPort(){
	return port;
    }

    /**
     * Returns the <i> n </i><sup>th</sup> value of a proxy header
     * field or null if the <i> n </i><sup>th</sup> field does not exists.
     * This method can be used to iterate through all the headers
     * returned by the proxy.
     *
     * The status line of the response is the first value returned.
     *
     * @param n an index to a header field in the list of headers sent by the proxy.
     * @return the <i> n </i><sup>th</sup> values (starting at 0) from
     * the list of headers sent by the proxy.
     *
     * @see #getProxyHeaderFieldKey getProxyHeaderFieldKey
     */
    public String getProxyHeaderField( int n ){
	return ( headerFields==null || n>=headerFields.size() ) ? null : (String)headerFields.elementAt(n);
    }

    /**
     * Returns the value of the named header field or null if no
     * header with that name were returned by the proxy.
     *
     * All field names are case-insensitive.
     *
     * @param name the name of a new header field.
     * @return the value of the named header field or null.
     */
    public String getProxyHeaderField( String name ){
	return ( headersTable == null ) ? null :(String)headersTable.get(toTitleCase(name));
    }

    /**
     * Returns the key for the <i>n</i> th proxy header field or null if the
     * <i>n</i> th field does not exists.  This method can be used to
     * iterate through all the headers returned by the proxy.  It
     * returns null for the zeroth value.
     *
     * @param n an index to a header field in the list of headers sent by the proxy.
     * @return the <i>n</i> th values (starting at 0) from the list of headers sent by the proxy.
     *
     * @see #getProxyHeaderField(int) getProxyHeaderField(int)
     */
    public String getProxyHeaderFieldKey( int n ){
	return ( headerFieldKeys==null || n>=headerFieldKeys.size() ) ? null : (String) headerFieldKeys.elementAt(n);
    }

    /**
     * Returns the proxy-contained 3-digit HTTP-like response code.
     *
     * @return the response code from the proxy, or -1 if no response has been read.
     */
    public int getProxyResponseCode() {
	return responseCode;
    }

    /**
     * Returns the proxy-contained human-readable response message,
     * that is, everything that comes after the 3-digit HTTP-like
     * response code.  The response message directly follows the
     * response code and is separated by a blank space.
     *
     * @return the response message from the proxy, or null.
     */
    public String getProxyResponseMessage() {
	return responseMsg;
    }

    // Reads a line ending with '\n' (a trailing '\r' is removed); returns null at end of stream
    private String readCanonicalLine( InputStream is ) throws IOException {
	int c;
	StringBuffer buf = new StringBuffer(128);
	boolean result = true;

	do {
	    switch(c=is.read()) {
	    case '\n':
	    case -1:   result = false; break;
	    default:
		buf.append((char) c);
	    }
	} while( result );
	int len = buf.length();
	if ((c == -1) && (len == 0))
	    return null;

	if (len > 0 && buf.charAt(len-1) == '\r')
	    buf.setLength(len-1);

	return buf.toString();
    }

    private void readProxyResponse( InputStream is ) throws IOException {
	headersTable = new Hashtable();
	headerFields = new Vector();
	headerFieldKeys = new Vector();

	String line = readCanonicalLine( is );

	// parse HTTP code from response line
	StringTokenizer tok = new StringTokenizer( line == null ? "" : line );
	if( tok.hasMoreTokens() && !tok.nextToken().startsWith("HTTP/1.") )
	    throw new SSLException("Invalid response from proxy: " + line);
	if( tok.hasMoreTokens() ){
	    String tmpResponse = tok.nextToken();
	    if( tok.hasMoreTokens() ){
		responseMsg = tok.nextToken();
		while( tok.hasMoreTokens() )
		    responseMsg = responseMsg + " " + tok.nextToken();
	    }
	    try {
		responseCode = Integer.parseInt( tmpResponse );
	    } catch( NumberFormatException e ){
		throw new SSLException("Invalid response from proxy: " + line);
	    }
	} else {
	    throw new SSLException("Invalid response from proxy: " + line);
	}
  
	// insert first header field
	headerFieldKeys.addElement( null );
	headerFields.addElement( line );

	String pKey = null, pVal = null;
	while ( true ) {
	    // try to grab next header
	    line = readCanonicalLine( is );
	    int c=-1;
	    if( line == null ) {
		// end of stream before the empty line
		break;
	    } else if( line.length() == 0 ) { 
		// use set last header 
		if ( pKey != null && pVal != null) {
		    headerFieldKeys.addElement( pKey );
		    headerFields.addElement( pVal );
		    headersTable.put( pKey, pVal );
		}
		break;
	    } else if ( line.charAt(0) == ' ' ||  line.charAt(0) == '\t' ) {
		// if it's a space or tab this is a "folded" continuation of the
		// current header so strip leading separator
		pVal += "\r\n " + line.trim();
		continue;
	    } else if( (c = line.indexOf(":")) != -1 ) {
		// use previous header
		if( pKey != null && pVal != null ){
		    headerFieldKeys.addElement( pKey );
		    headerFields.addElement( pVal );
		    headersTable.put( pKey, pVal );
		}
		// normalize key name
		pKey = toTitleCase( line.substring( 0, c++ ) );
		pVal = line.substring( c ).trim();
		c = -1;
		continue;
	    } else {
		continue;
	    }
	}

	headerFieldKeys.addElement( null );
	headerFields.addElement( null );

    }

    private String toTitleCase(String name) {
	StringBuffer title = new StringBuffer( name.toLowerCase() );
	title.setCharAt( 0, Character.toUpperCase(title.charAt(0)) );
	int n = name.length();
	for(int i = 1; i < n; i++)
	    if( title.charAt(i-1)=='-' )
		title.setCharAt( i, Character.toUpperCase( title.charAt(i) ) );
	return title.toString();
    }

}
