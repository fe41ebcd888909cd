// Stand-in for the browser Java Plug-in's JavaScript window: eval prints "page: <script>"
// (not again when the same script repeats) and returns the page file's answer for that script, or null.
package netscape.javascript;

import java.applet.Applet;
import java.util.Properties;

public class JSObject {
	private static final JSObject window = new JSObject();
	private static Properties answers = new Properties();
	private String last;

	/** The host hands in the page file's answers, keyed by the exact script. */
	public static void setAnswers(Properties pageAnswers) {
		answers = pageAnswers;
	}

	public static JSObject getWindow(Applet applet) {
		return window;
	}

	public synchronized Object eval(String script) {
		if (!script.equals(last))
			System.out.println("page: " + script);
		last = script;
		return answers.getProperty(script);
	}
}
