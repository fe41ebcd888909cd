/*
 * Reads and writes the length and fragment of one record; the type and version header is handled
 * by the caller. Until setCipher is called, fragments pass through unchanged. After it, output
 * appends a MAC over the plaintext and then encrypts with the stream cipher, and input decrypts,
 * strips the MAC and checks it. The MAC uses the SSLState's protocol version and its in or out
 * sequence number, and the record's type field.
 */
package talletix.SSL;

import talletix.HMAC;
import talletix.MD5;
import talletix.MessageDigest;
import talletix.SHA;
import talletix.StreamCipher;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One record of the SSL/TLS record layer: its length, its encryption
 * and its MAC.
 */
final class SSLRecord {
    /**
     * Shared connection state; it supplies the protocol version, the sequence numbers and the
     * socket for alerts.
     */
    private SSLState state;
    /**
     * Null until setCipher is called, and while null, records carry no MAC.
     */
    private StreamCipher cipher;
    private byte[] macSecret;
    private boolean sha;

    /**
     * Must be set through init before input or output, because the MAC covers it.
     */
    int type;
    byte[] content;
    int off;
    int len;

    SSLRecord(SSLState state) {
	this.state = state;
    }

    /** Turns on encryption and MAC for the following records. */
    void setCipher(StreamCipher cipher, byte[] macSecret, boolean sha) {
	this.cipher = cipher;
	this.macSecret = macSecret;
	this.sha = sha;
    }

    void init(int type) {
	this.type = type;
    }

    void init(int type, byte[] data, int off, int len) {
	this.type = type;
	this.content = data;
	this.off = off;
	this.len = len;
    }

    /** Reads the length and fragment of a record whose header was read. */
    void input(InputStream is) throws IOException {
	// The mask reads the two length bytes as unsigned, so bytes 0x80 0x00 give 32768 rather than a
	// negative size.
	int n = Utils.inputShort(is) & 0xffff;
	// Any length above 18432 (16384 of content plus 2048) is rejected before the buffer is
	// allocated.
	if (n > 16384 + 2048)
	    throw new SSLException("Record too long: " + n);
	byte[] data = new byte[n];
	Utils.inputByteArray(data, 0, n, is);
	off = 0;
	len = n;
	content = data;
	if (cipher == null)
	    return;
	// Decrypts in place, so content then holds plaintext followed by the MAC.
	cipher.decrypt(data, 0, n, data, 0);
	// The MAC is 20 bytes for SHA-1 and 16 for MD5. For example, a 36-byte SHA fragment leaves len
	// 16 of content.
	int macLen = sha ? 20 : 16;
	if (n < macLen)
	    throw new SSLException("Bad record MAC");
	len = n - macLen;
	// Recomputes the MAC over the content only, with the inbound sequence number and this record's
	// type.
	byte[] mac = mac(state.inSeqNum, data, 0, len);
	if (!Utils.areEqual(mac, 0, macLen, data, len, macLen)) {
	    state.socket.sendAlert(SSLSocket.fatal, SSLSocket.bad_record_mac);
	    throw new SSLException("Bad record MAC");
	}
    }

    /** Writes the length and fragment of the record set by init. */
    void output(OutputStream os) throws IOException {
	byte[] data;
	// Copies only the off..len slice, so bytes of the caller's array outside it are never written.
	if (cipher == null) {
	    data = new byte[len];
	    System.arraycopy(content, off, data, 0, len);
	} else {
	    // The MAC is taken over the plaintext and then encrypted together with it, using the
	    // outbound sequence number.
	    byte[] mac = mac(state.outSeqNum, content, off, len);
	    data = new byte[len + mac.length];
	    System.arraycopy(content, off, data, 0, len);
	    System.arraycopy(mac, 0, data, len, mac.length);
	    cipher.encrypt(data, 0, data.length, data, 0);
	}
	// Two-byte big-endian length of the whole fragment, MAC included. For example, 300 bytes are
	// written as 0x01 0x2C.
	os.write(data.length >> 8);
	os.write(data.length);
	os.write(data);
    }

    private byte[] mac(byte[] seqNum, byte[] data, int off, int len) {
	// The TLS header adds version bytes 3 and 1 between type and length, giving 13 bytes instead
	// of 11.
	boolean tls = state.version.equals(ProtocolVersion.TLS1);
	byte[] head = new byte[tls ? 13 : 11];
	System.arraycopy(seqNum, 0, head, 0, 8);
	int pos = 8;
	head[pos++] = (byte)type;
	if (tls) {
	    head[pos++] = 3;
	    head[pos++] = 1;
	}
	// The length in the header is that of the content without the MAC.
	head[pos++] = (byte)(len >> 8);
	head[pos] = (byte)len;
	if (tls) {
	    HMAC hmac = new HMAC(sha ? HMAC.SHA : HMAC.MD5, macSecret);
	    hmac.update(head);
	    hmac.update(data, off, len);
	    hmac.computeCurrent();
	    return hmac.getDigestBits();
	}
	// SSL 3.0 keyed hash: secret, then 0x36 padding (48 bytes for MD5, 40 for SHA), then header
	// and data. ssl3Outer completes the second pass.
	MessageDigest md = sha ? (MessageDigest)new SHA() : new MD5();
	int padLen = sha ? 40 : 48;
	md.update(macSecret);
	md.update(SSLState.pad(0x36, padLen));
	md.update(head);
	md.update(data, off, len);
	return SSLState.ssl3Outer(md, macSecret, padLen);
    }
}
