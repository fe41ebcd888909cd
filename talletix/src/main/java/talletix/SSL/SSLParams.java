package talletix.SSL;

import talletix.RandomBitsSource;

import java.math.BigInteger;

/** The SSLParams class encapsulates many of the decisions
 * that need to be made to instantiate an SSLSocket.
 *
 * @see SSLSocket
 *
 */

public final class SSLParams
    implements Cloneable {
    /** Used to set the ciphersuite to SSL_NULL_WITH_NULL_NULL. */
    public final static short SSL_NULL_WITH_NULL_NULL = 0x0000;
    /** Used to set the ciphersuite to SSL_RSA_EXPORT_WITH_RC4_40_MD5. */
    public final static short SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x0003;
    /** Used to set the ciphersuite to SSL_RSA_WITH_RC4_128_MD5. */
    public final static short SSL_RSA_WITH_RC4_128_MD5 = 0x0004;
    /** Used to set the ciphersuite to SSL_RSA_WITH_RC4_128_SHA. */
    public final static short SSL_RSA_WITH_RC4_128_SHA = 0x0005;

    /** The list of cipher suites that will be sent to the server.  The
     * peer will choose one given a prioritized list of its own.
     */
    protected short[] clientCipherSuites = { SSL_RSA_WITH_RC4_128_MD5, SSL_RSA_WITH_RC4_128_SHA, SSL_RSA_EXPORT_WITH_RC4_40_MD5 };

    private byte[][] rootCAfingerprints = null;
  
    SSLCertificateVerifier certVerifier = new SSLCertificateVerifier();

    private BigInteger dhModulus =
	new BigInteger( "120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059" );

    private BigInteger dhGenerator = BigInteger.valueOf(0x0004);
    private boolean resumableSessions = false;
    private SessionParams sessionParams;
    private RandomBitsSource rng;
    private boolean allowSSL3 = true;
    private boolean allowTLS1 = true;
    private boolean ignoreUnexpectedEOF = false;

    /** Initializes this SSLParams object to a default state. */
    public SSLParams() {}

    /** Overrides Object.clone(). */
    public Object clone(){
	try{
	    return super.clone();
	} catch( CloneNotSupportedException e ){
	    throw new InternalError( e.toString() );
	}
    }

    /** Returns true if SSL version 3.0 is allowed. */
    public boolean getAllowSSL3(){ return allowSSL3; }

    /** Returns true if TLS version 1.0 is allowed. */
    public boolean getAllowTLS1(){ return allowTLS1; }

    /** Returns the current SSLCertificateVerifier. */
    public SSLCertificateVerifier getCertVerifier(){
	return certVerifier;
    }

    /** Returns the list of client cipher suites. */
    public short[] getClientCipherSuites(){
	return clientCipherSuites;
    }

    /** Returns the generator used for Diffie-Hellman modular exponentiation. */
    public BigInteger getDHGenerator(){ return dhGenerator; }

    /** Returns the modulus used for Diffie-Hellman modular exponentiation. */
    public BigInteger getDHModulus(){ return dhModulus; }

    /** Returns false always. */
    public boolean getDebug(){ return false; }

    /** Returns true if unexpected EOFs are ignored. */
    public boolean getIgnoreUnexpectedEOF() {
	return ignoreUnexpectedEOF;
    }

    /** Returns the random number generator that was set via {@link #setRNG setRNG}, or null. */
    public RandomBitsSource getRNG() {
	return rng;
    }

    /** Returns true if session-resume capability is allowed. */
    public boolean getResumableSessions(){ return resumableSessions; }

    /** Returns a list of byte[] fingerprints of known Root CA public keys. */
    public byte[][] getRootCAFingerprints(){ return rootCAfingerprints; }

    /** Returns the current SessionParams object. */
    public SessionParams getSessionParams(){ return sessionParams; }

    /** Sets whether or not SSLv3 will be allowed. */
    public void setAllowSSL3( boolean allowSSL3 ){ this.allowSSL3 = allowSSL3; }

    /** Sets whether or not TLS 1.0 will be allowed. */
    public void setAllowTLS1( boolean allowTLS1 ){ this.allowTLS1 = allowTLS1; }

    /** Sets the Certificate Verifier of the SSLSocket. */
    public void setCertVerifier( SSLCertificateVerifier certVerifier ){
	this.certVerifier = certVerifier;
    }

    /**
     *  Sets the ClientCipherSuites list of the SSLParams object
     *  (no sanity checking is performed).
     */
    public void setClientCipherSuites(short[] clientCipherSuites) {
	this.clientCipherSuites = clientCipherSuites;
    }

    /** Sets the generator for Diffie-Hellman modular exponentiation. */
    public void setDHGenerator( BigInteger dhGenerator ) {
	this.dhGenerator = dhGenerator;
    }

    /** Sets the modulus for Diffie-Hellman modular exponentiation. */
    public void setDHModulus( BigInteger dhModulus ) {
	this.dhModulus = dhModulus;
    }

    /** setDebug is not applicable. */
    public void setDebug( boolean dummy ){}

    /** Used to allow unexpected EOFs. */
    public void setIgnoreUnexpectedEOF(boolean ignoreUnexpectedEOF) {
	this.ignoreUnexpectedEOF = ignoreUnexpectedEOF;
    }

    /** Use this method to set the RandomBitsSource instance to use. */
    public void setRNG( RandomBitsSource rng ) {
	this.rng = rng;
    }

    /**
     *  If set to <tt>true</tt> SSL Sessions will be resumable (if
     *  SSL3 or TLS1 is used).
     */
    public void setResumableSessions( boolean resumableSessions ) {
	this.resumableSessions = resumableSessions;
    }

    /** Sets the list of fingerprints of known Root CA public keys. */
    public void setRootCAFingerprints( byte[][] rootCAs ){ this.rootCAfingerprints = rootCAs; }

    /** Sets the parameters under which a previous session should be resumed. */
    public void setSessionParams( SessionParams sessionParams ){
	this.sessionParams = sessionParams;
	clientCipherSuites = new short[1];
	clientCipherSuites[0] = sessionParams.cipherSuite;
    }
}
