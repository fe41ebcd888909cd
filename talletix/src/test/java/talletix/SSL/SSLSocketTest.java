/*
 * Tests the SSL client, its tunneled variant and the SHA/HMAC code against JDK TLS servers on
 * local ephemeral ports. makeServerKey runs once and fills the static key, certificates and
 * default context, which the helpers and every test then share. Each echoServer, tamperer and
 * relay call starts a background thread that serves a fixed number of connections and returns its
 * port at once. Tests chain these: the client may reach the echo server directly, through
 * tamperer, or through relay's CONNECT handling. refusedClosed carries relay's result back to the
 * test thread.
 */
package talletix.SSL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import talletix.HMAC;
import talletix.SHA;
import talletix.Utils;
import talletix.X509;

/** The SSL client against the JDK's own TLS server. */
public class SSLSocketTest {
	/**
	 * Default server context serving leaf plus ca; set by makeServerKey, which must run first.
	 */
	static SSLContext context;
	static java.security.PrivateKey key;
	/**
	 * leaf and expired are both signed by ca; otherCa shares ca's name but has its own key.
	 */
	static Certificate leaf, expired, ca, otherCa;

	/**
	 * Runs the JDK's keytool inside dir against the store dir/ks and fails the test on a nonzero
	 * exit code.
	 */
	public static void keytool(String dir, String... args) throws Exception {
		// Five fixed slots: the keytool path and the four store options, with args appended after
		// them.
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(new String[] { "-keystore", dir + "/ks", "-storepass", "secret" }, 0, cmd, 1, 4);
		System.arraycopy(args, 0, cmd, 5, args.length);
		assertEquals(0, new ProcessBuilder(cmd).directory(new File(dir)).inheritIO().start().waitFor());
	}

	/**
	 * Each call adds a self-signed 1024-bit key valid for 30 days whose basic constraints
	 * extension ("bc:c") is marked critical.
	 */
	public static void genkey(String dir, String alias, String dname) throws Exception {
		keytool(dir, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA",
				"-dname", dname, "-validity", "30", "-keypass", "secret", "-ext", "bc:c");
	}

	/** Keys from keytool: a CA, another CA of the same name, and the server's key signed by the first. */
	@BeforeClass
	public static void makeServerKey() throws Exception {
		// Emptying the disabled list lets the JDK server offer the SSLv3, RC4 and export suites
		// the tests pick.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		System.setProperty("jdk.tls.useExtendedMasterSecret", "false"); // else the server resumes no session of ours
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true"); // nor renegotiates without RFC 5746
		String dir = java.nio.file.Files.createTempDirectory("keys").toString();
		genkey(dir, "ca", "CN=Test CA");
		genkey(dir, "other", "CN=Test CA");
		genkey(dir, "s", "CN=localhost, O=R&D, C=US"); // O is a UTF8String
		keytool(dir, "-certreq", "-alias", "s", "-file", "req");
		keytool(dir, "-gencert", "-alias", "ca", "-sigalg", "SHA1withRSA", "-infile", "req", "-outfile", "leaf", "-validity", "30");
		// Starting 60 days back with a 30-day validity makes this copy of the leaf expire 30 days
		// before the test.
		keytool(dir, "-gencert", "-alias", "ca", "-sigalg", "SHA1withRSA", "-infile", "req", "-outfile", "expired",
				"-startdate", "-60d", "-validity", "30");
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(new FileInputStream(dir + "/ks"), "secret".toCharArray());
		key = (java.security.PrivateKey) store.getKey("s", "secret".toCharArray());
		ca = store.getCertificate("ca");
		otherCa = store.getCertificate("other");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		leaf = cf.generateCertificate(new FileInputStream(dir + "/leaf"));
		expired = cf.generateCertificate(new FileInputStream(dir + "/expired"));
		context = context(leaf, ca);
	}

	/**
	 * Builds a server context whose only key is the server key presented with the given chain, so
	 * tests can swap in a wrong or expired chain.
	 */
	static SSLContext context(Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		// A JKS store must be loaded, here empty, before entries can be set.
		store.load(null, null);
		store.setKeyEntry("s", key, "secret".toCharArray(), chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	/** Starts a server of the given suites (comma-separated) that answers each line with "echo <line> <protocol>". */
	static int echoServer(String suite, final int connections) throws Exception {
		return echoServer(context, suite, connections);
	}

	static int echoServer(SSLContext context, String suite, final int connections) throws Exception {
		// Port 0 asks for any free port; the socket is bound here, so a client connecting before
		// accept is reached still queues.
		final SSLServerSocket ss = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
		ss.setEnabledProtocols(new String[] { "TLSv1", "SSLv3" });
		ss.setEnabledCipherSuites(suite.split(","));
		javax.net.ssl.SSLParameters order = ss.getSSLParameters();
		// With the client's order deciding, tls1WithResumption can tell whether the client ranks
		// the strong suite above the export one.
		order.setUseCipherSuitesOrder(false); // the client's order decides
		ss.setSSLParameters(order);
		new Thread() {
			public void run() {
				try {
					for (int i = 0; i < connections; i++) {
						javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ss.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						String l = in.readLine();
						// A "renegotiate" line makes the server start a new handshake
						// mid-connection; the listener sends "renegotiated" once it completes,
						// then the next line is echoed.
						if (l.equals("renegotiate")) {
							final javax.net.ssl.SSLSocket r = s;
							s.addHandshakeCompletedListener(e -> {
								try {
									r.getOutputStream().write("renegotiated\n".getBytes());
								} catch (java.io.IOException x) {
								}
							});
							s.startHandshake();
							l = in.readLine();
						}
						// Appending the session's protocol lets tests assert whether TLSv1 or
						// SSLv3 was negotiated.
						s.getOutputStream().write(("echo " + l + " " + s.getSession().getProtocol() + "\n").getBytes());
						s.close();
					}
					// The server socket closes after the last allowed connection, so any extra
					// client is refused.
					ss.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	/**
	 * Writes one line and reads one reply line over the same socket.
	 */
	static String exchange(SSLSocket s, String line) throws Exception {
		s.getOutputStream().write((line + "\n").getBytes());
		return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
	}

	/**
	 * Accepts any issuer, and allows exactly one of TLS1 and SSL3 depending on tls1.
	 */
	static SSLParams params(boolean tls1) {
		SSLParams p = new SSLParams();
		p.setCertVerifier(new SSLCertificateVerifier(false));
		p.setAllowSSL3(!tls1);
		p.setAllowTLS1(tls1);
		return p;
	}

	@Test
	public void tls1WithResumption() throws Exception {
		int port = echoServer("SSL_RSA_EXPORT_WITH_RC4_40_MD5,SSL_RSA_WITH_RC4_128_MD5", 2);
		SSLParams p = params(true);
		SSLSocket s = new SSLSocket("localhost", port, p);
		assertEquals("echo hello TLSv1", exchange(s, "hello"));
		assertEquals(SSLParams.SSL_RSA_WITH_RC4_128_MD5, s.getSessionParams().cipherSuite); // not the export suite
		// The regex keeps only the CN=... token of the holder name, whatever order the other
		// attributes come in.
		assertEquals("CN=localhost", ((X509) s.getServerCert().certificateList.elementAt(0)).getHolder().toString().replaceAll(".*(CN=\\S+).*", "$1"));
		// Storing the finished session lets the second connection offer it for resumption.
		p.setSessionParams(s.getSessionParams());
		// The session's text form must not reveal the master secret in hex.
		assertEquals(-1, s.getSessionParams().toString().indexOf(Utils.toHexString(s.getSessionParams().masterSecret)));
		// The echo server closes after replying; reading to end of stream consumes its
		// close_notify before closing.
		while (s.getInputStream().read() != -1)
			; // up to the server's close_notify
		s.close();
		assertTrue(s.isClosed());
		// Second of the server's two connections, offering the stored session.
		SSLSocket again = new SSLSocket("localhost", port, p);
		assertEquals("echo again TLSv1", exchange(again, "again"));
		assertTrue(again.state.resumed);
		again.close();
	}

	@Test
	public void ssl3WithSHAAndRenegotiation() throws Exception {
		int port = echoServer("SSL_RSA_WITH_RC4_128_SHA", 1);
		// Only the SHA suite is enabled and SSL3 only, so this covers the SHA MAC path under
		// SSLv3.
		SSLSocket s = new SSLSocket("localhost", port, params(false));
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		s.getOutputStream().write("renegotiate\n".getBytes());
		// Getting "renegotiated" means the client took part in the server-initiated handshake
		// while reading application data.
		assertEquals("renegotiated", in.readLine());
		s.getOutputStream().write("hello\n".getBytes());
		assertEquals("echo hello SSLv3", in.readLine());
		s.close();
	}

	/** Connects to a server with the given chain; returns null if accepted, else the refusal's message. */
	static String refusal(SSLContext server, boolean requireKnownCA, byte[][] roots) throws Exception {
		int port = echoServer(server, "SSL_RSA_WITH_RC4_128_MD5", 1);
		SSLParams p = params(true);
		// Replaces params' lenient verifier so the known-CA requirement can be switched on.
		p.setCertVerifier(new SSLCertificateVerifier(requireKnownCA));
		p.setRootCAFingerprints(roots);
		try {
			SSLSocket s = new SSLSocket("localhost", port, p);
			exchange(s, "hello");
			s.close();
			return null;
		} catch (SSLException e) {
			return e.getMessage();
		}
	}

	@Test
	public void rootCheckedOnlyWhenRequired() throws Exception {
		// ca's fingerprint is the only trusted root.
		byte[][] known = { new X509(ca.getEncoded()).getFingerprint() };
		assertEquals(null, refusal(context, true, known));
		// A root with the right name but another key does not match, giving alert 42
		// (bad_certificate).
		assertEquals("Certificate refused, alert 42", refusal(context, true, new byte[][] { new X509(otherCa.getEncoded()).getFingerprint() }));
		// With no roots at all and a known CA required, every chain is refused.
		assertEquals("Certificate refused, alert 42", refusal(context, true, null));
	}

	@Test
	public void badSignatureOrDatesRefused() throws Exception {
		byte[][] known = { new X509(ca.getEncoded()).getFingerprint() };
		// Even without a known CA required, a leaf whose signature fails under the sent issuer key
		// is refused.
		assertEquals("Certificate refused, alert 42", refusal(context(leaf, otherCa), false, null));
		// A good chain that is out of date gets alert 45 (certificate_expired) instead.
		assertEquals("Certificate refused, alert 45", refusal(context(expired, ca), true, known));
		// The X509 parser must read the same notBefore date as the JDK's.
		assertEquals(((java.security.cert.X509Certificate) leaf).getNotBefore(), new X509(leaf.getEncoded()).getNotBeforeDate());
	}

	/** Relays to the target port, flipping the last byte of the server's first application data record. */
	static int tamperer(final int target) throws Exception {
		final java.net.ServerSocket ss = new java.net.ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					java.net.Socket c = ss.accept();
					java.net.Socket t = new java.net.Socket("localhost", target);
					// Client-to-server bytes pass unchanged; only the reply direction is parsed
					// record by record.
					pipe(c.getInputStream(), t.getOutputStream());
					java.io.DataInputStream in = new java.io.DataInputStream(t.getInputStream());
					for (boolean flipped = false;; c.getOutputStream().flush()) {
						byte[] header = new byte[5];
						in.readFully(header);
						// Record length is big-endian in header bytes 3 and 4; bytes 0x01 0x20
						// give 288.
						byte[] body = new byte[(header[3] & 0xff) << 8 | header[4] & 0xff];
						in.readFully(body);
						// Type 23 is application data; with a stream cipher the last byte lies in
						// the MAC, so flipping it must fail verification.
						if (header[0] == 23 && !flipped)
							body[body.length - 1] ^= 1;
						// Only the first application data record is altered; later ones pass
						// untouched.
						flipped |= header[0] == 23;
						c.getOutputStream().write(header);
						c.getOutputStream().write(body);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	@Test
	public void tamperedRecordFailsItsMAC() throws Exception {
		// Client to tamperer to echo server, so the echoed reply is the record that gets flipped.
		SSLSocket s = new SSLSocket("localhost", tamperer(echoServer("SSL_RSA_WITH_RC4_128_MD5", 1)), params(true));
		try {
			exchange(s, "hello");
			throw new AssertionError("accepted");
		} catch (SSLException e) {
			assertEquals("Bad record MAC", e.getMessage());
		}
	}

	@Test
	public void shaAndHmacVectors() {
		SHA sha = new SHA();
		// SHA-1 of "abc" checked against its widely published digest.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.toHexString(sha.computeDigest("abc".getBytes())));
		HMAC hmac = new HMAC(HMAC.SHA, "Jefe".getBytes());
		hmac.update("what do ya want for nothing?".getBytes());
		hmac.computeCurrent();
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", Utils.toHexString(hmac.digestBits));
		// setKey then a fresh update must give the same digest again, so setKey has to restart the
		// HMAC state.
		hmac.setKey("Jefe".getBytes());
		hmac.update("what do ya want for nothing?".getBytes());
		hmac.computeCurrent();
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", Utils.toHexString(hmac.digestBits));
	}

	/** Whether the client closed its socket after a refused CONNECT. */
	static java.util.concurrent.BlockingQueue<Boolean> refusedClosed = new java.util.concurrent.LinkedBlockingQueue<Boolean>();

	/** A CONNECT relay: answers with the given status line (null: closes first) and, on 200, relays to the target port. */
	static int relay(final String status, final int target) throws Exception {
		final java.net.ServerSocket ss = new java.net.ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					final java.net.Socket c = ss.accept();
					java.io.InputStream in = c.getInputStream();
					// Reads the CONNECT request up to its blank line: states 0 to 4 count CR, LF,
					// CR, LF in order and any other byte resets to 0, so "\r\n\r\n" goes 0, 1, 2,
					// 3, 4.
					for (int state = 0; state < 4; ) {
						int b = in.read();
						state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : 0;
					}
					// A null status drops the connection before replying, so the client gets no
					// status line.
					if (status == null) {
						c.close();
						return;
					}
					c.getOutputStream().write((status + "\r\nX-Relay: yes\r\n\r\n").getBytes());
					// On any non-200 status, waits up to 5 seconds and records whether the client
					// closed its end.
					if (status.indexOf(" 200 ") == -1) {
						c.setSoTimeout(5000);
						refusedClosed.add(in.read() == -1);
						c.close();
						return;
					}
					// On 200, a pipe thread runs in each direction between the client and the
					// target port.
					final java.net.Socket t = new java.net.Socket("localhost", target);
					pipe(t.getInputStream(), c.getOutputStream());
					pipe(c.getInputStream(), t.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	/**
	 * Copies on its own thread until end of stream or an error, flushing each chunk so handshake
	 * records are not held back.
	 */
	static void pipe(final java.io.InputStream in, final java.io.OutputStream out) {
		new Thread() {
			public void run() {
				try {
					byte[] b = new byte[4096];
					for (int n; (n = in.read(b)) > 0; out.flush())
						out.write(b, 0, n);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Test
	public void tunnelThroughProxy() throws Exception {
		int port = echoServer("SSL_RSA_WITH_RC4_128_MD5", 1);
		SSLTunneledSocket s = new SSLTunneledSocket("localhost", port, "localhost",
				relay("HTTP/1.0 200 Connection established", port), params(true));
		// The relay sent "X-Relay", so this lowercase lookup relies on header names matching
		// regardless of case.
		assertEquals("yes", s.getProxyHeaderField("x-relay"));
		assertEquals("echo tunnel TLSv1", exchange(s, "tunnel"));
		s.close();
	}

	@Test
	public void refusedConnect() throws Exception {
		try {
			// The 403 refuses before port 1 is ever contacted.
			new SSLTunneledSocket("localhost", 1, "localhost", relay("HTTP/1.0 403 Forbidden", 1), params(true));
			throw new AssertionError("accepted");
		} catch (java.net.ProtocolException e) {
			// The refusal must make the client close its socket, which relay reports through
			// refusedClosed.
			assertEquals(Boolean.TRUE, refusedClosed.poll(10, java.util.concurrent.TimeUnit.SECONDS));
		}
		try {
			new SSLTunneledSocket("localhost", 1, "localhost", relay(null, 1), params(true));
			throw new AssertionError("accepted");
		} catch (SSLException e) {
			// A connection closed without a status line gives a null response, which the client
			// reports in its message.
			assertEquals("Invalid response from proxy: null", e.getMessage());
		}
	}
}
