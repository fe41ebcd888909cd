// Stand-in for the browser Java Plug-in's privilege manager: the stand-in browser grants every privilege.
package netscape.security;

public class PrivilegeManager {
	public static void enablePrivilege(String target) {
	}
}
