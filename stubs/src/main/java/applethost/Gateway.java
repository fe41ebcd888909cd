// Stand-in for the SSL VPN gateway ("SP"): an HTTPS server that serves the client programs under
// /prx/000/http/localhost/<file> from a folder. Other connections, such as a bare ClientHello, fail
// their handshake and are dropped.
package applethost;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Gateway {
	static final String PREFIX = "/prx/000/http/localhost/";

	/** Usage: Gateway port folder keystore password */
	public static void main(String[] args) throws Exception {
		char[] password = args[3].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(args[2]);
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		start(Integer.parseInt(args[0]), new File(args[1]), context);
		System.out.println("gateway: serving " + args[1] + " on port " + args[0]);
	}

	public static HttpsServer start(int port, final File folder, SSLContext context) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "");
				System.out.println("gateway: GET " + path);
				if (!path.startsWith(PREFIX) || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
