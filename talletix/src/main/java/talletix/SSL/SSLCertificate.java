package talletix.SSL;

import talletix.PublicKey;
import talletix.Utils;
import talletix.X509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The certificate chain of a Certificate handshake message, the
 * peer's certificate first.
 */
public final class SSLCertificate {
    /** The X509 certificates of the chain. */
    public Vector certificateList = new Vector();

    private SSLState state;
    private boolean serverSide;

    SSLCertificate(SSLState state, boolean serverSide) {
	this.state = state;
	this.serverSide = serverSide;
    }

    /** Reads the message body (after its type) and verifies the chain. */
    public void input(InputStream is) throws IOException {
	Utils.input24bit(is);
	int left = Utils.input24bit(is);
	while (left > 0) {
	    int len = Utils.input24bit(is);
	    byte[] der = new byte[len];
	    Utils.inputByteArray(der, 0, len, is);
	    certificateList.addElement(new X509(new ByteArrayInputStream(der)));
	    left -= len + 3;
	}
	if (certificateList.isEmpty())
	    fail(SSLSocket.bad_certificate);
	int alert;
	switch (state.params.getCertVerifier().verifyCertificate(serverSide, this, state.socket)) {
	case SSLCertificateVerifier.OK:
	    return;
	case SSLCertificateVerifier.UNSUPPORTED:
	    alert = SSLSocket.unsupported_certificate;
	    break;
	case SSLCertificateVerifier.REVOKED:
	    alert = SSLSocket.certificate_revoked;
	    break;
	case SSLCertificateVerifier.EXPIRED:
	    alert = SSLSocket.certificate_expired;
	    break;
	case SSLCertificateVerifier.BAD:
	    alert = SSLSocket.bad_certificate;
	    break;
	default:
	    alert = SSLSocket.certificate_unknown;
	}
	fail(alert);
    }

    private void fail(int alert) throws IOException {
	state.socket.sendAlert(SSLSocket.fatal, alert);
	state.socket.abort();
	throw new SSLException("Certificate refused, alert " + alert);
    }

    /** The public key of the peer's certificate. */
    public PublicKey getPublicKey() {
	return ((X509)certificateList.elementAt(0)).getPublicKey();
    }

    /** True if the last certificate of the chain is a known root CA. */
    public boolean rootCAvalid() {
	byte[][] roots = state.params.getRootCAFingerprints();
	if (roots == null || certificateList.isEmpty())
	    return false;
	byte[] fp = ((X509)certificateList.lastElement()).getFingerprint();
	for (int i = 0; i < roots.length; i++)
	    if (Utils.areEqual(fp, roots[i]))
		return true;
	return false;
    }

    public String toString() {
	return certificateList.toString();
    }
}
