package talletix.SSL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.Security;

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
	static SSLContext context;

	@BeforeClass
	public static void makeServerKey() throws Exception {
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		File ks = File.createTempFile("server", ".jks");
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "s", "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA",
				"-dname", "CN=localhost, O=Test, C=US", "-validity", "30", "-keystore", ks.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(new FileInputStream(ks), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
	}

	/** Starts a server that answers each line with "echo <line> <protocol>". */
	static int echoServer(String suite, final int connections) throws Exception {
		final SSLServerSocket ss = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
		ss.setEnabledProtocols(new String[] { "TLSv1", "SSLv3" });
		ss.setEnabledCipherSuites(new String[] { suite });
		new Thread() {
			public void run() {
				try {
					for (int i = 0; i < connections; i++) {
						javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ss.accept();
						String l = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.getOutputStream().write(("echo " + l + " " + s.getSession().getProtocol() + "\n").getBytes());
						s.close();
					}
					ss.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	static String exchange(SSLSocket s, String line) throws Exception {
		s.getOutputStream().write((line + "\n").getBytes());
		return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
	}

	static SSLParams params(boolean tls1) {
		SSLParams p = new SSLParams();
		p.setCertVerifier(new SSLCertificateVerifier(false));
		p.setAllowSSL3(!tls1);
		p.setAllowTLS1(tls1);
		return p;
	}

	@Test
	public void tls1WithResumption() throws Exception {
		int port = echoServer("SSL_RSA_WITH_RC4_128_MD5", 2);
		SSLParams p = params(true);
		SSLSocket s = new SSLSocket("localhost", port, p);
		assertEquals("echo hello TLSv1", exchange(s, "hello"));
		assertEquals("CN=localhost", ((X509) s.getServerCert().certificateList.elementAt(0)).getHolder().toString().replaceAll(".*(CN=\\S+).*", "$1"));
		p.setSessionParams(s.getSessionParams());
		s.close();
		SSLSocket again = new SSLSocket("localhost", port, p);
		assertEquals("echo again TLSv1", exchange(again, "again"));
		again.close();
	}

	@Test
	public void ssl3WithSHA() throws Exception {
		int port = echoServer("SSL_RSA_WITH_RC4_128_SHA", 1);
		SSLSocket s = new SSLSocket("localhost", port, params(false));
		assertEquals("echo hello SSLv3", exchange(s, "hello"));
		s.close();
	}

	@Test
	public void unknownRootRefusedWhenRequired() throws Exception {
		int port = echoServer("SSL_RSA_WITH_RC4_128_MD5", 1);
		SSLParams p = params(true);
		p.setCertVerifier(new SSLCertificateVerifier(true));
		try {
			new SSLSocket("localhost", port, p);
			throw new AssertionError("accepted");
		} catch (SSLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("alert 42") != -1);
		}
	}

	@Test
	public void shaAndHmacVectors() {
		SHA sha = new SHA();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.toHexString(sha.computeDigest("abc".getBytes())));
		HMAC hmac = new HMAC(HMAC.SHA, "Jefe".getBytes());
		hmac.update("what do ya want for nothing?".getBytes());
		hmac.computeCurrent();
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", Utils.toHexString(hmac.digestBits));
	}

	/** A CONNECT relay: answers with the given status line and, on 200, relays to the target port. */
	static int relay(final String status, final int target) throws Exception {
		final java.net.ServerSocket ss = new java.net.ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					final java.net.Socket c = ss.accept();
					java.io.InputStream in = c.getInputStream();
					for (int state = 0; state < 4; ) {
						int b = in.read();
						state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : 0;
					}
					c.getOutputStream().write((status + "\r\nX-Relay: yes\r\n\r\n").getBytes());
					if (status.indexOf(" 200 ") == -1) {
						c.close();
						return;
					}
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
		assertEquals("yes", s.getProxyHeaderField("x-relay"));
		assertEquals("echo tunnel TLSv1", exchange(s, "tunnel"));
		s.close();
	}

	@Test(expected = java.net.ProtocolException.class)
	public void refusedConnect() throws Exception {
		new SSLTunneledSocket("localhost", 1, "localhost", relay("HTTP/1.0 403 Forbidden", 1), params(true));
	}
}
