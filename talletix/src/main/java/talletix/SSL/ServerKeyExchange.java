/*
 * Parses an RSA public key (modulus and exponent) and its signature from the message. It then
 * rebuilds the signed bytes as client random, server random and the parameters with their two-byte
 * lengths, and expects the signature to recover MD5 followed by SHA-1 of them. On a mismatch it
 * sends a fatal decrypt_error alert, aborts the socket and throws. Both randoms and serverCert
 * must be set before input.
 */
package talletix.SSL;

import talletix.MD5;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.SHA;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * The ServerKeyExchange message of an export suite: a temporary RSA key
 * signed with the key of the server's certificate.
 */
final class ServerKeyExchange {
    private SSLState state;
    private RSAPublicKey key;

    ServerKeyExchange(SSLState state) {
	this.state = state;
    }

    /** Reads the message body (after its type) and checks its signature. */
    void input(InputStream is) throws IOException {
	// Skips the 24-bit message length; the three vectors carry their own lengths.
	Utils.input24bit(is);
	byte[] modulus = vector(is);
	byte[] exponent = vector(is);
	byte[] signature = vector(is);
	// Signum 1 reads the bytes as unsigned, so a modulus starting with a high bit stays positive.
	key = new RSAPublicKey(new BigInteger(1, modulus), new BigInteger(1, exponent));

	// Re-encodes the parameters as they were received, with each length first, to reproduce the
	// exact signed bytes.
	byte[] params = SSLState.concat(SSLState.concat(lengthOf(modulus), modulus),
					SSLState.concat(lengthOf(exponent), exponent));
	byte[] signed = SSLState.concat(state.clientRandom,
					SSLState.concat(state.serverRandom, params));
	byte[] expected = SSLState.concat(new MD5().computeDigest(signed),
					  new SHA().computeDigest(signed));
	RSApkcs1 rsa = new RSApkcs1();
	// The server certificate's key must be an RSA key, or the cast throws.
	rsa.decryptionKey = (RSAPublicKey)state.serverCert.getPublicKey();
	byte[] got = rsa.decrypt(signature);
	// A null result means the signature could not be opened; both null and a mismatch end the
	// connection.
	if (got == null || !Utils.areEqual(got, expected)) {
	    state.socket.sendAlert(SSLSocket.fatal, SSLSocket.decrypt_error);
	    state.socket.abort();
	    throw new SSLException("Bad ServerKeyExchange signature");
	}
    }

    RSAPublicKey getPublicKey() {
	return key;
    }

    private static byte[] vector(InputStream is) throws IOException {
	// The two-byte length is read unsigned, from 0 to 65535.
	byte[] b = new byte[Utils.inputShort(is) & 0xffff];
	return Utils.inputByteArray(b, is);
    }

    /**
     * The length is written high byte first, matching how vector read it.
     */
    private static byte[] lengthOf(byte[] b) {
	return new byte[] { (byte)(b.length >> 8), (byte)b.length };
    }
}
