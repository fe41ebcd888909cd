/*
 * Holds everything one SSL/TLS connection derives and tracks. The pre-master secret is turned into
 * the master secret, and that is expanded into a key block. The key block is split into MAC
 * secrets and RC4 keys, which enableReadCipher and enableWriteCipher install on the two SSLRecord
 * objects. Every derivation picks the TLS 1.0 PRF or the SSL 3.0 MD5/SHA construction from
 * version. Both randoms must be set before computeMasterSecret or computeSecrets, computeSecrets
 * must precede the enable calls, and messageBuf must hold the handshake messages before
 * finishHandshake.
 */
package talletix.SSL;

import talletix.Arcfour;
import talletix.HMAC;
import talletix.MD5;
import talletix.MessageDigest;
import talletix.RandomBitsSource;
import talletix.SHA;
import talletix.Utils;

import java.io.ByteArrayOutputStream;

/**
 * The state of one SSL/TLS connection: the negotiated session, its
 * secrets and keys, the handshake messages and the connection flags.
 */
final class SSLState {
    SSLSocket socket;
    SSLParams params;
    RandomBitsSource rng;
    boolean client;

    ProtocolVersion version;
    /**
     * The cipher suite determines how long the MAC secrets and keys are, and whether the export
     * step applies.
     */
    ProtocolVersion latestVersion;
    byte[] clientRandom;
    byte[] serverRandom;
    byte[] clientServerRandom;
    byte[] serverClientRandom;
    byte[] sessionID;
    short cipherSuite;

    byte[] preMasterSecret;
    byte[] masterSecret;
    byte[] keyBlock;
    private byte[] clientMacSecret, serverMacSecret, clientKey, serverKey;

    SSLCertificate serverCert;
    ServerKeyExchange skx;

    ByteArrayOutputStream messageBuf = new ByteArrayOutputStream();
    byte[] md5HashClient, shaHashClient, md5HashServer, shaHashServer;
    byte[] verifyDataClient, verifyDataServer;

    /**
     * Eight-byte sequence numbers, read by SSLRecord when it builds each MAC.
     */
    byte[] inSeqNum = new byte[8];
    byte[] outSeqNum = new byte[8];
    SSLRecord readFragment = new SSLRecord(this);
    SSLRecord writeFragment = new SSLRecord(this);

    boolean handshakeInProgress, aborted, closed, closeSent;
    boolean expectingCCS, gotServerHello, resumed;

    SSLState(SSLSocket socket, boolean client, SSLParams params) {
	this.socket = socket;
	this.client = client;
	// Starts at TLS 1.0 (3.1) when TLS is allowed, otherwise 3.0. A resumed session in setParams
	// can replace it.
	version = new ProtocolVersion(params.getAllowSSL3(), params.getAllowTLS1());
	setParams(params);
    }

    /** Takes new parameters, and the session to resume from them. */
    void setParams(SSLParams params) {
	this.params = params;
	// Falls back to the default random source when the parameters supply none.
	rng = params.getRNG() != null ? params.getRNG() : RandomBitsSource.getDefault();
	SessionParams sp = params.getSessionParams();
	// Resumes only when the saved session carries a master secret. The ID and secret are cloned,
	// so zeroing or changing them here leaves the SessionParams intact, while the certificate
	// object is shared.
	if (sp != null && sp.masterSecret != null) {
	    sessionID = sp.sessionID.clone();
	    version = sp.protocolVersion;
	    cipherSuite = sp.cipherSuite;
	    masterSecret = sp.masterSecret.clone();
	    serverCert = sp.peerCertificate;
	}
    }

    void setCipherSuite(short cipherSuite) {
	this.cipherSuite = cipherSuite;
    }

    SessionParams getSessionParams() {
	SessionParams sp = new SessionParams();
	sp.sessionID = sessionID;
	sp.protocolVersion = version;
	sp.peerCertificate = serverCert;
	sp.cipherSuite = cipherSuite;
	// Hands out a clone of the master secret, or null before one exists.
	sp.masterSecret = masterSecret == null ? null : masterSecret.clone();
	return sp;
    }

    private boolean isSHA() {
	// Only this suite uses a SHA-1 MAC; every other suite value is treated as MD5.
	return cipherSuite == SSLParams.SSL_RSA_WITH_RC4_128_SHA;
    }

    private boolean isExport() {
	// Only this suite has 5-byte key material, which is then expanded to 16 bytes.
	return cipherSuite == SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5;
    }

    /** The two orders of the randoms that the key derivations use. */
    void computeRandoms() {
	// Client-then-server order feeds the master secret and the export keys; server-then-client
	// order feeds the key expansion.
	clientServerRandom = concat(clientRandom, serverRandom);
	serverClientRandom = concat(serverRandom, clientRandom);
    }

    void computeMasterSecret() {
	computeRandoms();
	if (version.equals(ProtocolVersion.TLS1))
	    masterSecret = prf(preMasterSecret, "master secret", clientServerRandom, 48);
	else
	    masterSecret = ssl3Expand(preMasterSecret, clientServerRandom, 48);
	// Zeroes the pre-master secret once the master secret exists, so it cannot be reused.
	Utils.setArray(preMasterSecret, (byte)0);
    }

    /** Derives the MAC secrets and the keys from the master secret. */
    void computeSecrets() {
	computeRandoms();
	// For example, a SHA non-export suite needs 2 × (20 + 16) = 72 bytes, and the MD5 export suite
	// needs 2 × (16 + 5) = 42.
	int macLen = isSHA() ? 20 : 16;
	int keyLen = isExport() ? 5 : 16;
	int n = 2 * (macLen + keyLen);
	if (version.equals(ProtocolVersion.TLS1))
	    keyBlock = prf(masterSecret, "key expansion", serverClientRandom, n);
	else
	    keyBlock = ssl3Expand(masterSecret, serverClientRandom, n);
	// Key block layout: client MAC secret, server MAC secret, client key, server key.
	clientMacSecret = part(keyBlock, 0, macLen);
	serverMacSecret = part(keyBlock, macLen, macLen);
	clientKey = part(keyBlock, 2 * macLen, keyLen);
	serverKey = part(keyBlock, 2 * macLen + keyLen, keyLen);
	// Export keys grow from 5 to 16 bytes: through the PRF with a per-side label in TLS, or
	// through MD5 (16-byte output) in SSL 3.0, where the server key takes the randoms in
	// server-then-client order.
	if (isExport()) {
	    if (version.equals(ProtocolVersion.TLS1)) {
		clientKey = prf(clientKey, "client write key", clientServerRandom, 16);
		serverKey = prf(serverKey, "server write key", clientServerRandom, 16);
	    } else {
		clientKey = new MD5().computeDigest(concat(clientKey, clientServerRandom));
		serverKey = new MD5().computeDigest(concat(serverKey, serverClientRandom));
	    }
	}
    }

    /** Computes the Finished data of both sides over the handshake messages so far. */
    void finishHandshake() {
	// Both sides' values come from the same snapshot of the message bytes.
	byte[] msgs = messageBuf.toByteArray();
	if (version.equals(ProtocolVersion.TLS1)) {
	    // 36 bytes (16 of MD5 and 20 of SHA-1) are run through the PRF to give 12 bytes of verify
	    // data for each side.
	    byte[] hashes = concat(new MD5().computeDigest(msgs), new SHA().computeDigest(msgs));
	    verifyDataClient = prf(masterSecret, "client finished", hashes, 12);
	    verifyDataServer = prf(masterSecret, "server finished", hashes, 12);
	} else {
	    // Each side gets an MD5 and a SHA hash, told apart by its four-byte sender constant; the
	    // pad lengths are 48 and 40.
	    md5HashClient = ssl3Finished(new MD5(), msgs, 0x434C4E54, 48);
	    shaHashClient = ssl3Finished(new SHA(), msgs, 0x434C4E54, 40);
	    md5HashServer = ssl3Finished(new MD5(), msgs, 0x53525652, 48);
	    shaHashServer = ssl3Finished(new SHA(), msgs, 0x53525652, 40);
	}
    }

    void enableReadCipher() {
	Arcfour rc4 = new Arcfour();
	// A client decrypts with the server's key and MAC secret, a server with the client's. A new
	// RC4 state is created on each call.
	rc4.setKey(client ? serverKey : clientKey);
	readFragment.setCipher(rc4, client ? serverMacSecret : clientMacSecret, isSHA());
    }

    void enableWriteCipher() {
	Arcfour rc4 = new Arcfour();
	rc4.setKey(client ? clientKey : serverKey);
	writeFragment.setCipher(rc4, client ? clientMacSecret : serverMacSecret, isSHA());
    }

    /**
     * The master secret is not zeroed here, so getSessionParams can still copy it afterwards.
     */
    void eraseSecrets() {
	Utils.setArray(preMasterSecret, (byte)0);
	Utils.setArray(keyBlock, (byte)0);
	Utils.setArray(clientMacSecret, (byte)0);
	Utils.setArray(serverMacSecret, (byte)0);
	Utils.setArray(clientKey, (byte)0);
	Utils.setArray(serverKey, (byte)0);
    }

    private byte[] ssl3Finished(MessageDigest md, byte[] msgs, int sender, int padLen) {
	md.update(msgs);
	md.update(new byte[] { (byte)(sender >> 24), (byte)(sender >> 16), (byte)(sender >> 8), (byte)sender });
	md.update(masterSecret);
	md.update(pad(0x36, padLen));
	return ssl3Outer(md, masterSecret, padLen);
    }

    /** SSL 3.0's keyed hash, outer half: hash(secret + pad_2 + hash(inner input given to md)). */
    static byte[] ssl3Outer(MessageDigest md, byte[] secret, int padLen) {
	// The digest must already hold the inner input. It is finished, reset and reused for secret,
	// 0x5c padding and the inner hash.
	md.computeCurrent();
	byte[] inner = md.getDigestBits();
	md.init();
	md.update(secret);
	md.update(pad(0x5c, padLen));
	md.update(inner);
	md.computeCurrent();
	return md.getDigestBits();
    }

    /** SSL 3.0: MD5(secret + SHA("A" + secret + randoms)) + MD5(... "BB" ...) + ... */
    private static byte[] ssl3Expand(byte[] secret, byte[] randoms, int len) {
	byte[] out = new byte[len];
	// Each round yields 16 bytes of MD5 under the labels "A", "BB", "CCC" and so on. For example,
	// len 42 takes three rounds, and the last one copies 10 bytes.
	for (int i = 0, pos = 0; pos < len; i++, pos += 16) {
	    byte[] label = pad('A' + i, i + 1);
	    byte[] inner = new SHA().computeDigest(concat(concat(label, secret), randoms));
	    byte[] block = new MD5().computeDigest(concat(secret, inner));
	    System.arraycopy(block, 0, out, pos, Math.min(16, len - pos));
	}
	return out;
    }

    /** TLS 1.0 PRF: P_MD5 over the first half of the secret XOR P_SHA1 over the second. */
    static byte[] prf(byte[] secret, String label, byte[] seed, int len) {
	// The half is rounded up, so for an odd length the halves share the middle byte. For example,
	// a 5-byte secret gives bytes 0–2 to MD5 and bytes 2–4 to SHA-1, and a 48-byte secret gives 24
	// bytes to each.
	int half = (secret.length + 1) / 2;
	byte[] labelSeed = concat(label.getBytes(), seed);
	byte[] md5 = pHash(HMAC.MD5, part(secret, 0, half), labelSeed, len);
	byte[] sha = pHash(HMAC.SHA, part(secret, secret.length - half, half), labelSeed, len);
	// XORs the SHA-1 stream into the MD5 array, which is then returned.
	for (int i = 0; i < len; i++)
	    md5[i] ^= sha[i];
	return md5;
    }

    private static byte[] pHash(int alg, byte[] secret, byte[] seed, int len) {
	byte[] out = new byte[len];
	byte[] a = seed;
	// A(i) = HMAC(secret, A(i-1)), with A(0) being the seed, and each block is HMAC(secret, A(i) +
	// seed). The last block is cut to fit, so 12 bytes take one block of either hash.
	for (int pos = 0; pos < len; ) {
	    a = hmac(alg, secret, a);
	    byte[] block = hmac(alg, secret, concat(a, seed));
	    int n = Math.min(block.length, len - pos);
	    System.arraycopy(block, 0, out, pos, n);
	    pos += n;
	}
	return out;
    }

    private static byte[] hmac(int alg, byte[] key, byte[] data) {
	HMAC h = new HMAC(alg, key);
	h.update(data);
	h.computeCurrent();
	return h.getDigestBits();
    }

    static byte[] pad(int value, int len) {
	byte[] p = new byte[len];
	Utils.setArray(p, (byte)value);
	return p;
    }

    static byte[] concat(byte[] a, byte[] b) {
	byte[] c = new byte[a.length + b.length];
	System.arraycopy(a, 0, c, 0, a.length);
	System.arraycopy(b, 0, c, a.length, b.length);
	return c;
    }

    /**
     * Throws if off + len runs past the array.
     */
    private static byte[] part(byte[] a, int off, int len) {
	byte[] p = new byte[len];
	System.arraycopy(a, off, p, 0, len);
	return p;
    }
}
