/*
 * Parses an INI-style profile list at ffPath\profileName into a map from section name to
 * Properties, then picks one profile's Path to work out the directory that holds prefs.js.
 * getProxySettings later reads that prefs.js and collects each line mentioning network.proxy into
 * a key/value map. The constructor's parse has to finish before any lookup, because getValue only
 * sees what parseLine has stored.
 */
package net.zenlevik.netdirect;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class NetworkDirectFFProxySettings {
	private HashMap sections = new HashMap();
	private String currentSecion;
	private Properties current;
	
	private String prefPath;

	public NetworkDirectFFProxySettings(String ffPath, String profileName) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(ffPath + "\\" + profileName));
			String line = "";
			while ((line = reader.readLine()) != null)
				parseLine(line);
			reader.close();
			
			String alias = "";
			int relative = 0;
			// Checks sections Profile0, Profile1 and so on, up to the total section count. A
			// section with a Default key wins at once; otherwise the last profile whose Name is
			// default is kept. If none matches, alias stays empty and relative stays 0.
			for (int i = 0; i < sections.size(); i++) {
				if (getValue("Profile" + i, "Default") != null) {
					alias = getValue("Profile" + i, "Path");
					relative = Integer.parseInt(getValue("Profile" + i, "IsRelative"));
					break;
				}
				if (getValue("Profile" + i, "Name") != null && getValue("Profile" + i, "Name").equals("default")) {
					alias = getValue("Profile" + i, "Path");
					relative = Integer.parseInt(getValue("Profile" + i, "IsRelative"));
				}
			}
			
			// Example: alias Profiles/ab.default with IsRelative=1 becomes
			// ffPath\Profiles\ab.default. Any other IsRelative value takes alias as a full path.
			if (relative == 1)
				prefPath = ffPath + "\\" + alias.replace('/' , '\\');
			else
				prefPath = alias;
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	protected HashMap getProxySettings() {
		HashMap lst = new HashMap();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(prefPath + "\\prefs.js"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				if (line.matches(".*" + "network\\.proxy" + ".*")) {
					String key = line.replaceAll(".*\\(\"(.*)\",(.*)\\);", "$1").trim();
	                String value = line.replaceAll(".*\\(\"(.*)\",(.*)\\);", "$2").replace('"', ' ').trim();
	                lst.put(key, value);
				}
			}
			reader.close();
		} catch (IOException e) {
			// A read failure returns null instead of the entries collected so far.
			lst = null;
			e.printStackTrace();
		}

		return lst;
	}

	private void parseLine(String line) {
		line = line.trim();
		if (line.matches("\\[.*\\]")) {
			currentSecion = line.replaceFirst("\\[(.*)\\]", "$1");
			current = new Properties();
			sections.put(currentSecion, current);
		} else if (line.matches(".*=.*")) {
			if (current != null) {
				// Splits at the first '=', so a=b=c stores name a and value b=c. Pairs that appear
				// before any [section] header are dropped because current is still null.
				int i = line.indexOf('=');
				
				String name = line.substring(0, i);
				String value = line.substring(i + 1);
				
				current.setProperty(name, value);
			}
		}
	}
	
	private String getValue(String section, String key) {
		Properties s = (Properties) sections.get(section);
		
		if (s == null)
			return null;
		
		return s.getProperty(key);
	}
}
