package talletix.SSL;

import talletix.X509;

/**
 * The SSLCertificateVerifier class is used by
 * {@link talletix.SSL.SSLSocket SSLSocket} objects to verify
 * certificates sent by remote peers.  It will be asked for a response
 * after a certificate chain has been parsed (you may want to look at the
 * {@link talletix.SSL.SSLCertificate SSLCertificate} class for more
 * details).
 * <p>
 *
 * Remember: any bug introduced in your Verifier could leave your
 * application open to certain types of attack.  Some may simply be
 * inconvenient (like if someone could make you do more computing than
 * necessary), others may be more involved because they would give
 * access to the content of your cryptographic sessions.  Be careful.
 *
 *
 * @see talletix.SSL.SSLSocket SSLSocket
 * @see talletix.SSL.SSLCertificate SSLCertificate
 * @see talletix.SSL.SSLParams SSLParams
 * @see talletix.X509 X509
 */
public class SSLCertificateVerifier {

    /** This constant represents a good certificate. */
    public static final int OK = 0;
    /** This constant represents a bad certificate. */
    public static final int BAD = 1;
    /** This constant represents an unsupported certificate.*/
    public static final int UNSUPPORTED = 2;
    /** This constant represents a revoked certificate.*/
    public static final int REVOKED = 3;
    /** This constant represents an expired certificate.*/
    public static final int EXPIRED = 4;
    /** This constant represents an unknown error.*/
    public static final int UNKNOWN_ERROR = 5;

    private boolean requireKnownCA;

    /**
     * Requires that the starting point of the certificate chain be a
     * known root CA (certificate for which root fingerprints exist in
     * the SSLParams object used to create the SSLSocket being checked).
     */
    public SSLCertificateVerifier() {
	this( true );
    }

    /**
     * Requires the starting point of the certificate chain to be a
     * known root CA (certificate for which root fingerprints exist in
     * the SSLParams object used to create the SSLSocket being checked)
     * only if requireKnownCA is <tt>true</tt>.
     *
     * @param requireKnownCA whether the root CA must be known
     */
    public SSLCertificateVerifier( boolean requireKnownCA ) {
	this.requireKnownCA = requireKnownCA;
    }

    /**
     * Verifies each certificate of the chain against its issuer and
     * checks the validity dates.
     *
     * @return an int corresponding to one of the above constants
     */
    public int verifyCertificate( boolean serverSide, SSLCertificate certificate, SSLSocket socket ){
	int size = certificate.certificateList.size();
	for( int i = 0; i < size; i++ ) {
	    X509 cert = (X509) certificate.certificateList.elementAt( i );
	    if( i != size-1 ) {
		cert.setIssuerCertificate( (X509) certificate.certificateList.elementAt( i+1 ) );
		if( !cert.verify() ) {
		    if( !cert.verifyCertDate() )
			return EXPIRED;
		    return BAD;
		}
	    } else {
		if( !cert.verifyCertDate() )
		    return EXPIRED;
	    }
	}
	// ignore this test if requireKnownCA is false
	if( requireKnownCA && !certificate.rootCAvalid() ) {
	    return BAD;
	}

	return OK;
    }
}
