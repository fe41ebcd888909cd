// Stand-in for the browser Java Plug-in's proxy service: the JVM's ProxySelector (https.proxyHost/https.proxyPort) picks the proxy.
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProxyService {
	public static ProxyInfo[] getProxyInfo(URL url) throws Exception {
		List<ProxyInfo> found = new ArrayList<ProxyInfo>();
		for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
			// Drops SOCKS proxies, which the Java Plug-in's service returned, flagged by
			// isSocks().
			if (proxy.type() != Proxy.Type.HTTP)
				continue;
			final InetSocketAddress address = (InetSocketAddress) proxy.address();
			found.add(new ProxyInfo() {
				public String getHost() {
					return address.getHostString();
				}

				public int getPort() {
					return address.getPort();
				}
			});
		}
		return found.toArray(new ProxyInfo[0]);
	}
}
