// Stand-in for the browser Java Plug-in's proxy description.
package com.sun.java.browser.net;

public interface ProxyInfo {
	String getHost();

	int getPort();
}
