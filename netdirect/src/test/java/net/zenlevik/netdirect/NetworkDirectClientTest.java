/*
 * Runs NetworkDirectClient in a child JVM under applethost.AppletHost and checks the text that
 * process prints. page() builds the page file with the PARAMs and script answers, start() launches
 * the process and collects its merged output into output, send() calls applet methods through its
 * standard input, and waitFor() and absent() search that text. machine() gives each test a fresh
 * temp folder and a listening socket whose port is the gateway port, and close() removes both. The
 * last tests instead call NetworkDirectFFProxySettings, NetworkDirectJNI.sameContent,
 * NetworkDirectStatusDetector and detectStatusAndWait in this JVM, through reflection and the
 * Engine subclasses.
 */
package net.zenlevik.netdirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet under the applet host in its own JVM, on the Windows stand-ins (SystemRoot, cmd.exe,
 * a temp folder and a home with a Firefox profile) and the engine stand-in built by the build.
 */
public class NetworkDirectClientTest {
	/**
	 * The backslashes are ordinary characters on Linux. A path built from this under home/
	 * therefore names one file in that folder, such as "\Application
	 * Data\Mozilla\Firefox\profiles.ini", not nested folders, which is why profile() creates no
	 * directories.
	 */
	static final String FF = "\\Application Data\\Mozilla\\Firefox";
	File machine;
	/**
	 * Its port is passed as param.GatewayPort. A listening socket completes TCP connects through
	 * its backlog even without accept(), so the gateway is reachable, while tests that need it
	 * unreachable pass port 1 instead.
	 */
	ServerSocket gateway;
	Process applet;
	/**
	 * Holds the merged stdout and stderr of the current applet process, appended by the reader
	 * thread in start(). Tests clear it with setLength(0) before a restart whenever the earlier
	 * run's text could match.
	 */
	StringBuffer output = new StringBuffer();

	@Before
	public void machine() throws Exception {
		machine = Files.createTempDirectory("windows").toFile();
		for (String dir : new String[] { "Windows/system32", "tmp", "home", "bin", "cp" })
			new File(machine, dir).mkdirs();
		copy(new File("../stubs/netdirect/cmd.exe").toPath(), new File(machine, "bin/cmd.exe").toPath());
		// The code source location is either a jar or a class folder, and copy() handles both; the
		// result becomes a classpath entry in start().
		copy(new File(applethost.AppletHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(), new File(machine, "cp/stubs").toPath());
		copy(new File(NetworkDirectClient.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(), new File(machine, "cp/netdirect").toPath());
		profile("1", false);
		// Lets the "nobody" user of start() read the classes and write tmp/. Capital X adds
		// execute only to folders and to files that are already executable.
		exec("chmod", "-R", "a+rwX", machine.getPath());
		// Port 0 lets the system pick a free port.
		gateway = new ServerSocket(0);
	}

	@After
	public void close() throws Exception {
		// applet is still null when a test never started one.
		if (applet != null)
			applet.destroy();
		gateway.close();
		// Removes the whole tree, including the files the applet process wrote.
		exec("rm", "-rf", machine.getPath());
	}

	/**
	 * A plain file simply replaces the target. For a folder, Files.walk yields the root first,
	 * which relativizes to "" and so maps onto to itself, and it yields parents before children,
	 * so each mkdirs runs before any file is copied into that folder.
	 */
	static void copy(Path from, final Path to) throws Exception {
		if (!Files.isDirectory(from)) {
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		for (Object p : Files.walk(from).toArray()) {
			Path target = to.resolve(from.relativize((Path) p).toString());
			if (Files.isDirectory((Path) p))
				target.toFile().mkdirs();
			else
				Files.copy((Path) p, target);
		}
	}

	static void exec(String... cmd) throws Exception {
		// Waits for the command but ignores its exit code; inheritIO sends its output to the test
		// console.
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	/** A Firefox profile whose prefs.js has this proxy type and sharing. */
	void profile(String type, boolean shared) throws Exception {
		// Rewrites both files on every call. profiles.ini lists two profiles and marks Profile1
		// ("Profiles/v.default") as Default, and only that profile gets a prefs.js. In it, type is
		// written unquoted and shared as a JavaScript boolean.
		String home = machine + "/home/" + FF;
		Files.write(new File(home + "\\profiles.ini").toPath(),
				"[General]\nStartWithLastProfile=1\n[Profile0]\nName=other\nIsRelative=1\nPath=Profiles/o\n[Profile1]\nName=vpn\nIsRelative=1\nPath=Profiles/v.default\nDefault=1\n".getBytes());
		Files.write(new File(home + "\\Profiles\\v.default\\prefs.js").toPath(), ("user_pref(\"network.proxy.type\", " + type + ");\n"
				+ "user_pref(\"network.proxy.http\", \"10.1.1.1\");\nuser_pref(\"network.proxy.http_port\", 3128);\n"
				+ "user_pref(\"network.proxy.ssl\", \"10.1.1.2\");\nuser_pref(\"network.proxy.ssl_port\", 3129);\n"
				+ "user_pref(\"network.proxy.share_proxy_settings\", " + shared + ");\n"
				+ "user_pref(\"network.proxy.no_proxies_on\", \"localhost, .example.org\");\n").getBytes());
	}

	Properties page(String... entries) {
		Properties p = new Properties();
		String[] defaults = { "documentBase", "https://localhost/prx/000/http/localhost/vpn/nd.html", "os.name", "Windows 10",
				"param.GatewayName", "localhost", "param.GatewayPort", "" + gateway.getLocalPort(), "param.SessionId", "s1",
				"param.BinVersion", "8.4.6.1", "param.UserName", "vpnuser", "param.Auto", "0", "param.UtilStr", "u",
				"param.SPCookies", "c=1", "param.Flags", "0",
				"answer.navigator.userAgent;", "Mozilla/5.0 (Windows NT 10.0; rv:52.0) Gecko/20100101 Firefox/52.0",
				"answer.document.getElementById('arr_gui');", "[object HTMLDivElement]" };
		for (int i = 0; i < defaults.length; i += 2)
			p.setProperty(defaults[i], defaults[i + 1]);
		for (int i = 0; i < entries.length; i += 2)
			if (entries[i + 1] == null)
				p.remove(entries[i]);
			else
				p.setProperty(entries[i], entries[i + 1]);
		return p;
	}

	/** Starts the applet's JVM as the start script does; options: "nobody", "noSystemRoot", or -D settings. */
	void start(Properties page, String... options) throws Exception {
		File file = new File(machine, "page.properties");
		OutputStream out = new FileOutputStream(file);
		page.store(out, null);
		out.close();
		// The file is made readable by everyone so the process can still load it when started as
		// "nobody".
		file.setReadable(true, false);
		List<String> cmd = new ArrayList<String>();
		List<String> opts = java.util.Arrays.asList(options);
		// Runs the JVM as uid and gid 65534 with no supplementary groups, so it can only use
		// machine through the chmod in machine().
		if (opts.contains("nobody"))
			cmd.addAll(java.util.Arrays.asList("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups"));
		// tmpdir and user.home point into machine, so the client unpacks into tmp/ and its home is
		// the folder profile() writes to. --limit-modules keeps the child to java.se plus the EC
		// crypto and HTTP server modules.
		cmd.addAll(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java", "--limit-modules",
				"java.se,jdk.crypto.ec,jdk.httpserver", "-Djava.io.tmpdir=" + machine + "/tmp", "-Duser.home=" + machine + "/home/"));
		// These come after the defaults, and the java launcher keeps the last -D for a key. For
		// example, "-Djava.io.tmpdir=.../missing" therefore replaces machine/tmp.
		for (String o : options)
			if (o.startsWith("-D"))
				cmd.add(o);
		// The stub classes come first on the classpath, ahead of the client's own folder.
		cmd.addAll(java.util.Arrays.asList("-cp", machine + "/cp/stubs:" + machine + "/cp/netdirect", "applethost.AppletHost",
				"net.zenlevik.netdirect.NetworkDirectClient", file.getPath()));
		// Merges stderr into the stream read below, so log lines from either stream reach output.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("PATH", machine + "/bin:" + System.getenv("PATH"));
		// initFailsWithoutSystemRoot relies on this variable being absent to get "path is null".
		if (!opts.contains("noSystemRoot"))
			pb.environment().put("SystemRoot", machine + "/Windows");
		applet = pb.start();
		final InputStream in = applet.getInputStream();
		// Copies the child's output into output one byte at a time until end of stream, which
		// comes when the process ends. Each byte becomes one char, with no decoding. StringBuffer
		// is synchronized, so waitFor can search it while this thread appends.
		new Thread() {
			public void run() {
				try {
					for (int c; (c = in.read()) != -1; )
						output.append((char) c);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	void send(String command) throws Exception {
		// AppletHost handles one trimmed line per call. Without the flush, the command could stay
		// in the pipe's buffer.
		applet.getOutputStream().write((command + "\n").getBytes());
		applet.getOutputStream().flush();
	}

	void waitFor(String text) throws Exception {
		// Polls every 100 ms for up to 150 tries, about 15 seconds, then fails with the whole
		// output in the message.
		for (int i = 0; i < 150 && output.indexOf(text) == -1; i++)
			Thread.sleep(100);
		assertTrue("no \"" + text + "\" in:\n" + output, output.indexOf(text) != -1);
	}

	void absent(String text) {
		// Checks only once, without waiting, so it proves absence only for text printed so far.
		// Tests therefore call it after a waitFor on a later line.
		assertEquals(output.toString(), -1, output.indexOf(text));
	}

	@Test
	public void initUnpacksAndLoadsTheEngine() throws Exception {
		start(page());
		waitFor("INFOR: starting");
		for (String f : new String[] { "arr_ndjni.dll", "ArrayApi.dll", "arr_getp.exe", "arr_launch.exe" })
			assertTrue(f, new File(machine, "tmp/" + f).exists());
		waitFor("INFOR: NetworkDirect JNI dll is inited successfully");
		applet.destroy();
		output.setLength(0);
		// The second process finds the files the first one unpacked into tmp/ and reports the DLL
		// as already present.
		start(page());
		waitFor("INFOR: ND DLL exists!");
	}

	@Test
	public void initFailsWithoutSystemRoot() throws Exception {
		start(page(), "noSystemRoot");
		waitFor("path is null");
		waitFor("ERROR: failed to init");
	}

	@Test
	public void initSendsToDownloadWhenTheFolderIsNotWritable() throws Exception {
		// This later -D replaces tmpdir with a folder that does not exist.
		start(page(), "-Djava.io.tmpdir=" + machine + "/missing");
		waitFor("browser: showDocument https://localhost/prx/000/http/localhost/vpn/download_atp");
		waitFor("ERROR: failed to init");
	}

	@Test
	public void oldAgentOnWindows7ForALimitedUser() throws Exception {
		// As "nobody" on Windows 7 the browser is sent to the download page. The same page started
		// by the test user gets as far as "starting".
		start(page("os.name", "Windows 7"), "nobody");
		waitFor("browser: showDocument https://localhost/prx/000/http/localhost/vpn/download_atp");
		waitFor("ERROR: failed to init");
		applet.destroy();
		start(page("os.name", "Windows 7"));
		waitFor("INFOR: starting");
	}

	@Test
	public void browserAndGuiType() throws Exception {
		// An MSIE agent with no answer for the arr_gui lookup gives GUI type 2, in which the
		// page's connectVPN is never called.
		start(page("answer.navigator.userAgent;", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)",
				"answer.document.getElementById('arr_gui');", null));
		waitFor("INFOR: GUI type 2");
		waitFor("engine: setBrowser msie");
		waitFor("INFOR: all other cases");
		absent("page: this.connectVPN();");
		applet.destroy();
		start(page("answer.navigator.userAgent;", "Mozilla/5.0 (Macintosh) Safari/605.1.15"));
		waitFor("ERROR: Unsupportted broswer");
		waitFor("ERROR: failed to init");
	}

	@Test
	public void parametersAreLogged() throws Exception {
		start(page());
		// The engine logs each PARAM by its number. Numbers 3 and 8 are masked, and 8 reads null
		// once SPCookies is removed, which also makes init fail.
		waitFor("engine log 3: 9:0");
		waitFor("engine log 3: 3:<hidden>");
		waitFor("engine log 3: 8:<hidden>");
		waitFor("engine log 3: 5:vpnuser");
		applet.destroy();
		start(page("param.SPCookies", null));
		waitFor("engine log 3: 8:null");
		waitFor("ERROR: unable to retrive the parameters");
		waitFor("ERROR: failed to init");
	}

	@Test
	public void firefoxProxySettingsFromTheProfile() throws Exception {
		// Each row holds the profile's proxy type, its share_proxy_settings value and the text the
		// setProxySettings log must contain. Types 0 and 3 both expect type=3, and type 4 logs no
		// server.
		String[][] cases = { { "1", "false", "server=http=10.1.1.1:3128;https=10.1.1.2:3129; bypass= .example.org;<local> port=1 type=1" },
				{ "2", "true", "server=10.1.1.1:3128 bypass= .example.org;<local> port=1 type=2" },
				{ "4", "true", "type=4" }, { "0", "true", "type=3" }, { "3", "true", "type=3" } };
		for (String[] c : cases) {
			// prefs.js is rewritten before each fresh process, and output is cleared so that one
			// row's text cannot satisfy the next row.
			profile(c[0], Boolean.parseBoolean(c[1]));
			output.setLength(0);
			start(page());
			waitFor("engine: setProxySettings required=1 script= ");
			waitFor(c[2]);
			applet.destroy();
		}
	}

	@Test
	public void otherProxyTypesAskTheJavaPlugin() throws Exception {
		profile("5", true);
		// Type 5 falls to the proxy service, which the stub answers from these -D settings. An
		// empty http.nonProxyHosts replaces the JVM's default list, which includes localhost, so
		// the proxy applies to the localhost gateway and is logged as 127.0.0.1.
		start(page(), "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=8899", "-Dhttp.nonProxyHosts=");
		waitFor("engine: setProxy 127.0.0.1 8899");
		absent("setProxySettings");
		applet.destroy();
		output.setLength(0);
		// With Auto 13 the client logs out before any setProxy call.
		start(page("param.Auto", "13"), "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=8899", "-Dhttp.nonProxyHosts=");
		waitFor("INFOR: logout");
		absent("engine: setProxy 127");
	}

	@Test
	public void autoLaunchWaitsForTheEngine() throws Exception {
		// With AutoDetect, the page is told 2 when the gateway socket is reachable and 3 for port
		// 1. Without AutoDetect, the browser goes to the welcome page.
		start(page("param.Auto", "1", "param.AutoDetect", "1"));
		waitFor("page: this.AutoDetectRedirect(2)");
		applet.destroy();
		output.setLength(0);
		start(page("param.Auto", "1", "param.AutoDetect", "1", "param.GatewayPort", "1"));
		waitFor("page: this.AutoDetectRedirect(3)");
		applet.destroy();
		start(page("param.Auto", "1"));
		waitFor("browser: showDocument https://localhost/prx/000/http/localhost/vpn/welcome");
	}

	@Test
	public void autoThirteenLogsOut() throws Exception {
		start(page("param.Auto", "13"));
		waitFor("browser: showDocument https://localhost/prx/000/http/localhost/vpn/logout");
		// After the logout redirect the status code is 1004, and connectVPN only redirects the
		// page.
		send("getVPNStatusCode");
		waitFor("getVPNStatusCode returned 1004");
		send("connectVPN");
		waitFor("page: this.WebRedirect(1)");
	}

	@Test
	public void preinstallWaitsThenWelcome() throws Exception {
		start(page("param.UserName", "Preinstall", "param.Auto", "2"));
		waitFor("engine log 3: Applet: perintall job is done. go to virtual desktop");
		waitFor("browser: showDocument https://localhost/prx/000/http/localhost/vpn/welcome");
	}

	@Test
	public void otherAutoConnectsByGuiType() throws Exception {
		start(page());
		waitFor("page: this.connectVPN();");
		send("getVPNStatusCode");
		waitFor("getVPNStatusCode returned 998");
		applet.destroy();
		output.setLength(0);
		// Without the arr_gui answer the client neither calls connectVPN on the page nor reports
		// 998; it reports 1001.
		start(page("answer.document.getElementById('arr_gui');", null));
		waitFor("INFOR: all other cases");
		send("getVPNStatusCode");
		waitFor("getVPNStatusCode returned 1001");
		absent("page: this.connectVPN();");
	}

	@Test
	public void pageCallsDriveTheEngine() throws Exception {
		// Walks one session: connect, read the status, disconnect twice (the second attempt logs a
		// failure), uninstall, then stop, which releases the engine.
		start(page());
		waitFor("page: this.connectVPN();");
		send("connectVPN");
		waitFor("connectVPN returned 0");
		waitFor("page: this.updateVPNStatus(\"Connecting to localhost:" + gateway.getLocalPort() + " as \\\"vpnuser\\\"\");");
		waitFor("page: this.enableBtn()");
		send("getVPNStatusMsg");
		waitFor("getVPNStatusMsg returned Connected");
		send("disconnectVPN");
		waitFor("INFOR: VPN Disconnected");
		waitFor("page: this.changeBtnText(\"connectVPNBtn\",\"Connect\");");
		send("disconnectVPN");
		waitFor("ERROR: Failed to stop VPN");
		send("uninstallVPN");
		waitFor("page: this.updateVPNStatus(\"Network Direct 8.4.6.1 uninstalled\");");
		send("stop");
		waitFor("engine: released");
	}

	@Test
	public void detectorEndsOnAFailure() throws Exception {
		// Port 1 refuses connections, so connectVPN returns 1 and the page shows the unreachable
		// gateway.
		start(page("param.GatewayPort", "1"));
		waitFor("page: this.connectVPN();");
		send("connectVPN");
		waitFor("connectVPN returned 1");
		waitFor("ERROR: VPN failed to start!");
		waitFor("page: this.updateVPNStatus(\"Unable to reach the gateway localhost:1\");");
	}

	@Test
	public void profileChoiceAndPrefs() throws Exception {
		// ff + "\\profiles.ini" names a single file "ff\profiles.ini" in machine. In the first row
		// no profile has Default=, so the profile named default is read. In the second row the
		// Default=1 profile uses an absolute path (IsRelative=0), and that path is read.
		String ff = machine + "/ff";
		String[][] cases = { { "[Profile0]\nName=default\nIsRelative=1\nPath=Profiles/a\n[Profile1]\nName=b\nIsRelative=1\nPath=Profiles/b\n", ff + "\\Profiles\\a" },
				{ "[Profile0]\nName=default\nIsRelative=1\nPath=Profiles/a\n[Profile1]\nName=b\nIsRelative=0\nPath=" + ff + "-abs\nDefault=1\n", ff + "-abs" } };
		for (String[] c : cases) {
			Files.write(new File(ff + "\\profiles.ini").toPath(), c[0].getBytes());
			Files.write(new File(c[1] + "\\prefs.js").toPath(),
					"user_pref(\"network.proxy.http\", \"p.example\");\nuser_pref(\"browser.x\", 1);\nuser_pref(\"network.proxy.http_port\", 8080);\n".getBytes());
			HashMap prefs = new NetworkDirectFFProxySettings(ff, "profiles.ini").getProxySettings();
			// Each prefs.js also sets browser.x, but the expected map holds only the two
			// network.proxy keys. The TreeMap sorts the keys so the string comparison is stable.
			assertEquals(c[1], "{network.proxy.http=p.example, network.proxy.http_port=8080}", new java.util.TreeMap(prefs).toString());
		}
		// A folder without profiles.ini gives null rather than an empty map.
		assertEquals(null, new NetworkDirectFFProxySettings(machine + "/none", "profiles.ini").getProxySettings());
	}

	@Test
	public void sameContentComparesEveryByte() throws Exception {
		// Reflection reaches the private static sameContent(File, resource name), which compares
		// the file with the resource stored beside NetworkDirectJNI.
		Method same = NetworkDirectJNI.class.getDeclaredMethod("sameContent", File.class, String.class);
		same.setAccessible(true);
		InputStream in = NetworkDirectJNI.class.getResourceAsStream("arr_ndjni.dll");
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; )
			bytes.write(c);
		byte[] engine = bytes.toByteArray();
		File f = new File(machine, "copy");
		Files.write(f.toPath(), engine);
		assertTrue((Boolean) same.invoke(null, f, "arr_ndjni.dll"));
		// Flips the lowest bit of the middle byte and keeps the length, so only a byte-by-byte
		// comparison can notice the change.
		engine[engine.length / 2] ^= 1;
		Files.write(f.toPath(), engine);
		assertFalse((Boolean) same.invoke(null, f, "arr_ndjni.dll"));
		// Also covers a file of the wrong length and a missing file; both must give false.
		Files.write(f.toPath(), new byte[1]);
		assertFalse((Boolean) same.invoke(null, f, "ArrayApi.dll"));
		assertFalse((Boolean) same.invoke(null, new File(machine, "missing"), "ArrayApi.dll"));
	}

	/** An engine whose status the test sets. */
	static class Engine extends NetworkDirectJNI {
		/**
		 * The tests set this field directly, and both overrides read it.
		 */
		int status;

		public int getVPNStatus() {
			return status;
		}

		public boolean isDisconnected() {
			return status == ARRAY_DISCONNECTED;
		}
	}

	/** An engine whose native library is not linked until the test links it; then the page logs out. */
	static class Unlinked extends Engine {
		/**
		 * volatile so that the detector thread sees the test setting it to true.
		 */
		volatile boolean linked;

		public boolean isLogout() {
			if (!linked)
				throw new UnsatisfiedLinkError("isLogout");
			return true;
		}

		public String getShareMemMSG() {
			if (!linked)
				throw new UnsatisfiedLinkError("getShareMemMSG");
			return "";
		}
	}

	@Test
	public void detectorWaitsForTheEngineToLink() throws Exception {
		Unlinked engine = new Unlinked();
		final java.util.Vector<String> scripts = new java.util.Vector<String>();
		// The JSObject subclass records every script the detector evaluates instead of printing
		// it.
		NetworkDirectStatusDetector detector = new NetworkDirectStatusDetector(engine, new netscape.javascript.JSObject() {
			public Object eval(String script) {
				scripts.add(script);
				return null;
			}
		}, false);
		// For about a second both overridden calls throw UnsatisfiedLinkError. After linking,
		// isLogout is true, and the single WebRedirect(1) in the list shows the link errors caused
		// no redirect. The list is checked after join returns or after 5 seconds.
		detector.start();
		Thread.sleep(1000);
		engine.linked = true;
		detector.join(5000);
		assertEquals("[this.WebRedirect(1)]", scripts.toString());
	}

	@Test
	public void detectStatusAndWaitOutcomes() throws Exception {
		NetworkDirectClient client = new NetworkDirectClient();
		Engine engine = new Engine();
		// Puts the Engine into the client's private netdirectJNI field so that detectStatusAndWait
		// reads the status the test sets.
		Field f = NetworkDirectClient.class.getDeclaredField("netdirectJNI");
		f.setAccessible(true);
		f.set(client, engine);
		Method wait = NetworkDirectClient.class.getDeclaredMethod("detectStatusAndWait", String.class);
		wait.setAccessible(true);
		// Each status code is paired by index with the string detectStatusAndWait must return.
		int[] statuses = { 1000, 1005, 1002 };
		String[] outcomes = { "ARRAY_CONNECTED", "ARRAY_VPN_FAILED", "Disconnected" };
		for (int i = 0; i < statuses.length; i++) {
			engine.status = statuses[i];
			assertEquals(outcomes[i], wait.invoke(client, "test"));
		}
	}
}
