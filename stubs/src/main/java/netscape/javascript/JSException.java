// Stand-in for the browser Java Plug-in's JavaScript exception.
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException(String message) {
		super(message);
	}
}
