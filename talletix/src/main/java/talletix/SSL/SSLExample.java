package talletix.SSL;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import talletix.X509;

/**
 * The library's example: sends one line to an SSL server and prints
 * the reply, the negotiated protocol and cipher suite and the holder
 * of the server's certificate.
 * Usage: SSLExample host port [line]
 */
public class SSLExample {
    public static void main(String[] args) throws Exception {
	SSLParams params = new SSLParams();
	params.setCertVerifier(new SSLCertificateVerifier(false));
	SSLSocket s = new SSLSocket(args[0], Integer.parseInt(args[1]), params);
	s.getOutputStream().write(((args.length > 2 ? args[2] : "hello") + "\n").getBytes());
	BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	System.out.println("reply: " + in.readLine());
	SessionParams session = s.getSessionParams();
	System.out.println("protocol: " + session.protocolVersion);
	System.out.println("suite: 0x" + Integer.toHexString(session.cipherSuite));
	System.out.println("holder: " + ((X509)s.getServerCert().certificateList.elementAt(0)).getHolder());
	s.close();
    }
}
