// Stand-in for the browser with the Java Plug-in: runs one applet from a page file (the applet
// tag's PARAMs, the document base and the page's answers to scripts), in a Frame on the X display.
// Lines typed on standard input call the applet's public no-arg method of that name; "stop" stops it.
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext {
	private final Properties page;
	private final Applet applet;

	/** Usage: AppletHost applet-class page-file */
	public static void main(String[] args) throws Exception {
		Properties page = new Properties();
		InputStream in = new FileInputStream(args[1]);
		page.load(in);
		in.close();
		AppletHost host = start(args[0], page);
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = commands.readLine()) != null; )
			if (line.trim().length() > 0)
				host.call(line.trim());
	}

	/**
	 * Creates the applet of the page, shows it in a Frame and calls init() and start().
	 * Page keys: param.NAME (the PARAMs), documentBase, width, height, answer.SCRIPT, and
	 * os.name (the operating system the applet is shown, set once ProcessImpl is loaded).
	 */
	public static AppletHost start(String appletClass, Properties page) throws Exception {
		Properties answers = new Properties();
		for (Enumeration e = page.propertyNames(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			if (key.startsWith("answer."))
				answers.setProperty(key.substring(7), page.getProperty(key));
		}
		JSObject.setAnswers(answers);
		if (page.getProperty("os.name") != null) {
			// processes and fonts are set up for the real OS first; both refuse a foreign os.name
			Class.forName("java.lang.ProcessImpl");
			GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			System.setProperty("os.name", page.getProperty("os.name"));
		}
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				String user = System.getProperty("https.proxyUser");
				if (getRequestorType() != RequestorType.PROXY || user == null)
					return null;
				return new PasswordAuthentication(user, System.getProperty("https.proxyPassword", "").toCharArray());
			}
		});
		AppletHost host = new AppletHost(page, (Applet) Class.forName(appletClass).newInstance());
		host.show(appletClass);
		return host;
	}

	private AppletHost(Properties page, Applet applet) {
		this.page = page;
		this.applet = applet;
		applet.setStub(this);
	}

	private void show(String title) {
		final Frame frame = new Frame(title);
		frame.add(applet);
		frame.setSize(Integer.parseInt(page.getProperty("width", "480")), Integer.parseInt(page.getProperty("height", "240")));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		frame.validate();
	}

	public Applet getApplet() {
		return applet;
	}

	/** Calls the applet's public no-arg method of that name, or stop(); prints what it returns. */
	public void call(String name) {
		try {
			Method m = applet.getClass().getMethod(name);
			Object result = m.invoke(applet);
			if (m.getReturnType() != void.class)
				System.out.println(name + " returned " + result);
		} catch (NoSuchMethodException e) {
			System.out.println("the applet has no public method " + name + "()");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new URL(page.getProperty("documentBase", "http://localhost/index.html"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return page.getProperty("param." + name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public void showDocument(URL url) {
		System.out.println("browser: showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("browser status: " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		Vector v = new Vector();
		v.addElement(applet);
		return v.elements();
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}
}
