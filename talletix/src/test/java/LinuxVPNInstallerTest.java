/*
 * Runs the installer applet through AppletHost against a local HTTPS gateway on port 443 that
 * serves stub client binaries. startGateway runs once: it builds server and client TLS contexts
 * from one generated key store, starts the gateway and copies all System.out output into a shared
 * buffer. waitFor polls that buffer for text printed by the applet or the host. Each test begins
 * by clearing the install directories, proxy properties, buffer and dialog list, and ends by
 * disposing all windows and stopping any proxy process. Background helpers press buttons on
 * dialogs that would otherwise block a click, and call reaches private methods through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import applethost.AppletHost;
import applethost.Gateway;
import talletix.SSL.SSLSocketTest;

/** The installer applet under the applet host, with the gateway stand-in on port 443. */
public class LinuxVPNInstallerTest {
	static final String DIR = "/usr/local/array_vpn/";
	static final String VERSION = "8.4.6.1";
	/**
	 * Every byte printed to System.out is copied here. Access is synchronized because applet
	 * threads and test threads write and read it at the same time.
	 */
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	static File stubs = new File("../stubs/linuxvpn");
	/**
	 * Titles of the dialogs answered by pressWhenShown, in order.
	 */
	static Vector<String> dialogs = new Vector<String>();
	LinuxVPNInstaller applet;
	Process proxy;

	@BeforeClass
	public static void startGateway() throws Exception {
		// An empty list re-enables Basic authentication for HTTPS proxy tunnels, which the
		// proxy-credentials test needs. An empty nonProxyHosts stops localhost from bypassing the
		// proxy.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		System.setProperty("http.nonProxyHosts", "");
		String keys = Files.createTempDirectory("sp").toString();
		SSLSocketTest.genkey(keys, "sp", "CN=localhost");
		// The same store holds the gateway's key and serves as the client's trust source, so the
		// client accepts the generated certificate.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys + "/ks"), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		// Any HttpsURLConnection opened in this JVM afterwards trusts the gateway.
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		File sp = Files.createTempDirectory("files").toFile();
		// Names ending in 64 are copied from the stub named without the 64.
		for (String name : new String[] { "array_vpnc", "array_vpnc64", "array_loader", "array_loader64" })
			copy(new File(stubs, name.replace("64", "")), new File(sp, name), VERSION);
		Gateway.start(443, sp, server);
		final PrintStream console = System.out;
		// The replacement stream writes each byte to the real console and to the buffer, and
		// flushes automatically.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (out) {
					out.write(b);
				}
			}
		}, true));
	}

	static void copy(File from, File to, String version) throws Exception {
		// Replaces the @VERSION@ placeholder, so the stub reports the given version, and makes the
		// result executable.
		Files.write(to.toPath(), new String(Files.readAllBytes(from.toPath())).replace("@VERSION@", version).getBytes());
		to.setExecutable(true);
	}

	@Before
	public void clean() throws Exception {
		// Removes both install locations and the proxy properties that some tests set, so no test
		// sees another's leftovers.
		exec("rm", "-rf", DIR, "/tmp/vpntest");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyUser");
		synchronized (out) {
			out.reset();
		}
		dialogs.clear();
	}

	@After
	public void close() {
		// Also called inside tests to tear down one applet instance before starting the next.
		for (Window w : Window.getWindows())
			w.dispose();
		if (proxy != null)
			proxy.destroy();
	}

	static String exec(String... cmd) throws Exception {
		// Merges stderr into stdout and reads to the end before waiting, then trims the result, so
		// a version string compares exactly.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = p.getInputStream().read()) != -1; )
			b.write(c);
		p.waitFor();
		return b.toString().trim();
	}

	static String output() {
		synchronized (out) {
			return out.toString();
		}
	}

	static void waitFor(String text) throws Exception {
		// Up to 100 polls 100 ms apart, about ten seconds. The failure message includes the whole
		// captured output.
		for (int i = 0; i < 100 && output().indexOf(text) == -1; i++)
			Thread.sleep(100);
		assertTrue("no \"" + text + "\" in:\n" + output(), output().indexOf(text) != -1);
	}

	static void installed(String dir, String version) throws Exception {
		new File(dir).mkdirs();
		// Simulates an existing installation: the 64-bit loader is copied from the same stub as
		// the 32-bit one, and no 64-bit client is created.
		copy(new File(stubs, "array_vpnc"), new File(dir, "array_vpnc"), version);
		copy(new File(stubs, "array_loader"), new File(dir, "array_loader64"), version);
		copy(new File(stubs, "array_loader"), new File(dir, "array_loader"), version);
	}

	static Properties page(String... params) {
		Properties p = new Properties();
		p.setProperty("documentBase", "https://localhost/prx/000/http/localhost/vpn/linux.html");
		// Defaults get the "param." prefix. The caller's pairs are set as given afterwards, so a
		// repeated key such as param.sp_port replaces the default.
		String[] defaults = { "sp_name", "localhost", "sp_addr", "127.0.0.1", "sp_port", "443", "autostart", "0",
				"session_id", "0123", "version", VERSION };
		for (int i = 0; i < defaults.length; i += 2)
			p.setProperty("param." + defaults[i], defaults[i + 1]);
		for (int i = 0; i < params.length; i += 2)
			p.setProperty(params[i], params[i + 1]);
		return p;
	}

	LinuxVPNInstaller start(String... params) throws Exception {
		if (params.length == 0)
			params = new String[] { "answer.GetCookie(\"l3vpnwin\");", "Disconnected" };
		applet = (LinuxVPNInstaller) AppletHost.start("LinuxVPNInstaller", page(params)).getApplet();
		return applet;
	}

	void click(Object source) {
		// Calls the handler directly on the test thread, so the click returns only when the
		// handler does.
		applet.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
	}

	static NotePad shownLog() {
		for (Window w : Window.getWindows())
			if (w instanceof NotePad && w.isShowing())
				return (NotePad) w;
		return null;
	}

	/** Polls the shown dialogs, in the background, until the action takes one. */
	static void whenShown(final java.util.function.Predicate<Dialog> action) {
		new Thread() {
			public void run() {
				// Up to 200 tries 100 ms apart, about twenty seconds. The thread ends as soon as
				// the action accepts a dialog, and an interruption only skips that sleep.
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && w.isShowing() && action.test((Dialog) w))
							return;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	/** Presses the button of that text on the next dialog shown and records the dialog's title. */
	static void pressWhenShown(final String text) {
		// Must be started before the click that opens the dialog, because the click may not return
		// until the button is pressed. The title is recorded only when the button is found.
		whenShown(d -> {
			AbstractButton b = find(d, text);
			if (b == null)
				return false;
			dialogs.add(d.getTitle());
			b.doClick();
			return true;
		});
	}

	/**
	 * Depth-first search that returns the first button whose text equals the given text exactly.
	 */
	static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			AbstractButton b = child instanceof Container ? find((Container) child, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static Object call(String method, Class<?> type, Object arg) throws Throwable {
		Method m = LinuxVPNInstaller.class.getDeclaredMethod(method, type);
		// Invokes the private method on a fresh instance that never went through AppletHost;
		// info_3 is given a Label first.
		m.setAccessible(true);
		LinuxVPNInstaller installer = new LinuxVPNInstaller();
		installer.info_3 = new java.awt.Label();
		try {
			return m.invoke(installer, arg);
		} catch (InvocationTargetException e) {
			// Rethrows the method's own exception, so callers can check its type and message.
			throw e.getCause();
		}
	}

	@Test
	public void startShowsInstallConnectOrUpdate() throws Exception {
		// Walks four states: nothing installed, installed and disconnected, installed and
		// connected, and an older version installed.
		start();
		assertEquals(DIR, applet.path_field.getText());
		assertNotNull(applet.install_button);
		close();
		installed(DIR, VERSION);
		start();
		assertEquals("Status: Disconnected", applet.info_2.getText());
		assertTrue(applet.connect_button.isEnabled());
		close();
		start("answer.GetCookie(\"l3vpnwin\");", "Connected");
		assertFalse(applet.connect_button.isEnabled());
		assertFalse(applet.uninstall_button.isEnabled());
		waitFor("page: poll_vpn_status();");
		close();
		// An installed version that differs from VERSION must lead to the mismatch status and an
		// update button.
		installed(DIR, "8.4.0.9");
		start();
		assertEquals("Status: Version Mismatch", applet.info_2.getText());
		assertNotNull(applet.update_button);
	}

	@Test
	public void installToTheDefaultAndATypedPath() throws Exception {
		start();
		click(applet.install_button);
		waitFor("Installation successful! (" + DIR + ")");
		assertEquals(VERSION, exec(DIR + "array_vpnc", "-v"));
		assertTrue(new File(DIR + ".array").exists());
		// The installed loader and client must end up setuid (mode 4755) and owned by root.
		assertEquals("4755 root", exec("stat", "-c", "%a %U", DIR + "array_loader64"));
		assertEquals("4755 root", exec("stat", "-c", "%a %U", DIR + "array_vpnc"));
		assertNotNull(applet.connect_button);
		close();
		exec("rm", "-rf", DIR);
		start();
		applet.path_field.setText("/tmp/vpntest/client");
		// Expects a Notice dialog during install to a typed path.
		pressWhenShown("OK");
		click(applet.install_button);
		assertTrue(new File("/tmp/vpntest/client/array_vpnc").exists());
		assertTrue(new File("/tmp/vpntest/client/.array").exists());
		// The typed path has no trailing slash; this checks the file name was not appended
		// directly to it.
		assertFalse(new File("/tmp/vpntest/clientarray_vpnc").exists());
		assertEquals("[Notice]", dialogs.toString());
	}

	@Test
	public void installRefusesAFileOrAnUnreachableSP() throws Exception {
		new File("/tmp/vpntest").mkdirs();
		new File("/tmp/vpntest/file").createNewFile();
		start();
		applet.path_field.setText("/tmp/vpntest/file");
		click(applet.install_button);
		waitFor("page: alert(\"Installation directory conflicts with a file of the same name.\");");
		close();
		start();
		// A directory in place of the loader file must make the install fail with the system's
		// error text.
		new File(DIR + applet.m_array_loader_bin).mkdirs();
		click(applet.install_button);
		waitFor("page: alert(\"" + DIR + applet.m_array_loader_bin + " (Is a directory)\");");
		assertEquals(-1, output().indexOf("Installation successful!"));
		close();
		// Port 1 has no gateway, so the SP cannot be reached and nothing may be installed.
		start("param.sp_port", "1");
		click(applet.install_button);
		waitFor("page: alert(\"Cannot connect to the SP at this time.\");");
		assertFalse(new File(DIR + "array_vpnc").exists());
	}

	@Test
	public void updateReplacesAnOlderClient() throws Exception {
		installed(DIR, "8.4.0.9");
		start();
		click(applet.update_button);
		waitFor("page: alert(\"Update completed successfully.\");");
		assertEquals(VERSION, exec(DIR + "array_vpnc", "-v"));
		assertEquals("Status: Disconnected", applet.info_2.getText());
	}

	@Test
	public void uninstallRunsTheLoader() throws Exception {
		installed(DIR, VERSION);
		start();
		click(applet.uninstall_button);
		waitFor("page: alert(\"The SSL VPN Client was successfully uninstalled.\");");
		assertFalse(new File(DIR + "array_vpnc").exists());
		assertNotNull(applet.install_button);
		close();
		installed(DIR, VERSION);
		// Without the 64-bit loader, uninstalling must report that it cannot remove the
		// installation.
		new File(DIR + "array_loader64").delete();
		start();
		click(applet.uninstall_button);
		waitFor("Unable to remove existing installation.");
	}

	@Test
	public void connectAsksThePage() throws Exception {
		installed(DIR, VERSION);
		start();
		click(applet.connect_button);
		waitFor("page: open_vpnwin();");
		// The cookie value must equal the start time the applet recorded.
		waitFor("page: SetCookie(\"sessionbegintime\", \"" + applet.m_StartTime + "\");");
		waitFor("SSL VPN Client started");
	}

	@Test
	public void localAccessSetting() throws Exception {
		installed(DIR, VERSION);
		// A value of 0 disables the check box; 1 and 2 stand for unselected and selected, as the
		// following asserts show.
		Files.write(new File(DIR + "localaccesscfg").toPath(), "0".getBytes());
		start();
		assertFalse(applet.LocalAccessChkBox_lnx.isEnabled());
		close();
		Files.write(new File(DIR + "localaccesscfg").toPath(), "1".getBytes());
		start();
		assertFalse(applet.LocalAccessChkBox_lnx.isSelected());
		applet.LocalAccessChkBox_lnx.setSelected(true);
		click(applet.LocalAccessChkBox_lnx);
		assertEquals("2", new String(Files.readAllBytes(new File(DIR + "localaccesscfg").toPath())));
		close();
		start("answer.GetCookie(\"l3vpnwin\");", "Connected");
		assertTrue(applet.LocalAccessChkBox_lnx.isSelected());
		applet.LocalAccessChkBox_lnx.setSelected(false);
		// Clearing the box while connected asks for confirmation in a Warning dialog, and the Yes
		// answer closes the connection.
		pressWhenShown("Yes");
		click(applet.LocalAccessChkBox_lnx);
		assertEquals("1", new String(Files.readAllBytes(new File(DIR + "localaccesscfg").toPath())));
		assertEquals("[Warning]", dialogs.toString());
		waitFor("page: closelinuxvpn()");
	}

	@Test
	public void viewLogShowsTheSyslogSinceStart() throws Exception {
		installed(DIR, VERSION);
		start();
		click(applet.JavaLogBtn);
		assertFalse(applet.JavaLogBtn.isEnabled());
		NotePad log = shownLog();
		assertEquals("Linux L3VPN Log", log.getTitle());
		// Only the syslog line carrying the arrayjavalog tag may appear in the log window.
		exec("logger", "arrayjavalog a later line");
		exec("logger", "an unrelated line");
		for (int i = 0; i < 100 && log.text.getText().indexOf("a later line") == -1; i++)
			Thread.sleep(100);
		assertTrue(log.text.getText(), log.text.getText().indexOf("arrayjavalog LinuxVPNInstaller init " + VERSION) != -1);
		assertTrue(log.text.getText(), log.text.getText().indexOf("a later line") != -1);
		assertEquals(-1, log.text.getText().indexOf("an unrelated line"));
		File saved = new File("/tmp/vpntest/saved.log");
		saved.getParentFile().mkdirs();
		// Answers the save dialog in the background by selecting the target file in its chooser.
		whenShown(d -> {
			if (!(d instanceof JDialog) || !(((JDialog) d).getContentPane().getComponent(0) instanceof JFileChooser))
				return false;
			JFileChooser chooser = (JFileChooser) ((JDialog) d).getContentPane().getComponent(0);
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
			return true;
		});
		((JMenuItem) log.getJMenuBar().getMenu(0).getItem(0)).doClick();
		assertEquals(log.text.getText(), new String(Files.readAllBytes(saved.toPath())));
		((JMenuItem) log.getJMenuBar().getMenu(0).getItem(1)).doClick();
		assertTrue(applet.JavaLogBtn.isEnabled());
		click(applet.connect_button);
		// While connected, pressing the button again replaces the open log window with a new one.
		applet.JavaLogBtn.doClick();
		assertFalse(log.isShowing());
		assertNotNull(shownLog());
		close();
		// When connected, the start time is read back from the sessionbegintime file without its
		// trailing newline.
		Files.write(new File(DIR + "sessionbegintime").toPath(), "2026-01-02 03:04:05\n".getBytes());
		start("answer.GetCookie(\"l3vpnwin\");", "Connected");
		click(applet.JavaLogBtn);
		assertEquals("2026-01-02 03:04:05", applet.m_StartTime);
	}

	Process proxy(String conf) throws Exception {
		proxy = new ProcessBuilder("tinyproxy", "-d", "-c", new File(stubs, conf).getPath()).start();
		Thread.sleep(500);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "8899");
		return proxy;
	}

	@Test
	public void installThroughAProxy() throws Exception {
		proxy("tinyproxy.conf");
		start();
		click(applet.install_button);
		waitFor("Detected Proxy: 127.0.0.1:8899");
		waitFor("Installation successful! (" + DIR + ")");
		assertEquals(VERSION, exec(DIR + "array_vpnc", "-v"));
	}

	@Test
	public void installThroughAProxyWithBasicCredentials() throws Exception {
		proxy("tinyproxy-auth.conf");
		System.setProperty("https.proxyUser", "vpnuser");
		System.setProperty("https.proxyPassword", "secret");
		start();
		click(applet.install_button);
		// The first attempt must stop at a proxy login prompt even though the properties hold the
		// right credentials. A wrong password must keep the prompt up.
		assertTrue(applet.info_1.getText().startsWith("Proxy Authentication Required"));
		applet.username_field.setText("vpnuser");
		applet.password_field.setText("wrong");
		click(applet.login_button);
		waitFor("invalid username/password");
		assertNotNull(applet.login_button);
		applet.username_field.setText("vpnuser");
		applet.password_field.setText("secret");
		click(applet.login_button);
		waitFor("Installation successful! (" + DIR + ")");
		assertEquals(VERSION, exec(DIR + "array_vpnc", "-v"));
	}

	@Test
	public void autostartInstallsAndGoesToWelcome() throws Exception {
		// With autostart set, the install must run during startup and then open the VPN window and
		// the welcome page.
		start("param.autostart", "1", "answer.GetCookie(\"l3vpnwin\");", "Disconnected");
		assertTrue(new File(DIR + "array_vpnc").exists());
		waitFor("page: open_vpnwin();");
		waitFor("browser: showDocument https://localhost/prx/000/http/localhost/vpn/welcome");
	}

	@Test
	public void proxyResponseHeaders() throws Throwable {
		// The result is "status,content length,Basic challenge". An NTLM challenge is passed over
		// for the Basic one, and a 502 is expected to come back as 500.
		assertEquals("407,12,Basic realm=\"Proxy\"", call("parse_response_headers", BufferedReader.class, new BufferedReader(new StringReader(
				"HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM\r\nProxy-Authenticate: Basic realm=\"Proxy\"\r\nContent-Length: 12\r\n\r\n"))));
		assertEquals("200,0,", call("parse_response_headers", BufferedReader.class, new BufferedReader(new StringReader("HTTP/1.0 200 Connection established\r\n\r\n"))));
		assertEquals("500,0,", call("parse_response_headers", BufferedReader.class, new BufferedReader(new StringReader("HTTP/1.0 502 Bad Gateway\r\n\r\n"))));
	}

	static Object byteHeaders(String headers) throws Throwable {
		return call("parse_byte_headers", BufferedInputStream.class, new BufferedInputStream(new ByteArrayInputStream(headers.getBytes())));
	}

	@Test
	public void byteHeaders() throws Throwable {
		assertEquals(42, byteHeaders("HTTP/1.1 200 OK\r\nContent-Length: 42\r\n\r\n"));
		// Each pair is a header text and the IOException message it must raise.
		for (String[] c : new String[][] { { "HTTP/1.1 404 Not Found\r\nContent-Length: 42\r\n\r\n", "Request error" },
				{ "HTTP/1.1 200 OK\r\n\r\n", "Invalid Content-Length" }, { "HTTP/1.1 200 OK\r\n", "Premature end of stream" } })
			try {
				byteHeaders(c[0]);
				throw new AssertionError(c[0]);
			} catch (java.io.IOException e) {
				assertEquals(c[1], e.getMessage());
			}
	}

	@Test
	public void intBytes() {
		// int2bytes is big-endian, so 0x010203fc gives 1, 2, 3, -4. bytes2int reads four bytes
		// from offset 1, giving 0xff0001fe.
		assertEquals("[1, 2, 3, -4]", java.util.Arrays.toString(LinuxVPNInstaller.int2bytes(0x010203fc, 4)));
		assertEquals(0xff0001fe, LinuxVPNInstaller.bytes2int(new byte[] { 9, (byte) 0xff, 0, 1, (byte) 0xfe }, 1, 4));
		assertEquals(0x01fe, LinuxVPNInstaller.bytes2int(LinuxVPNInstaller.int2bytes(0x01fe, 2), 0, 2));
	}
}
