/*
 * Wraps a native library whose methods start and stop the VPN, poll its status, set proxy options
 * and log, while the Java methods copy bundled resources (the JNI DLL, an API DLL and two
 * executables) into the temp folder and load the DLL. The constructor must run first: it sets OS,
 * finds the system root through getSystemRoot, and sets Sys32Path and targetPath, which the write
 * and load methods build their paths from. Native methods throw UnsatisfiedLinkError until
 * loadNetDirectJNILib succeeds. The static flags and paths are shared by all instances and record
 * which setup steps succeeded.
 */
package net.zenlevik.netdirect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkDirectJNI {
	/**
	 * Codes compared with getVPNStatus; NetworkDirectStatusDetector checks ARRAY_CONNECTED,
	 * ARRAY_VPN_FAILED and ARRAY_DISCONNECTED.
	 */
	public static final int ARRAY_VPN_NOT_RUNNING = 998;
	public static final int ARRAY_VPN_INSTALLING = 999;
	public static final int ARRAY_CONNECTED = 1000;
	public static final int ARRAY_CONNECTING = 1001;
	public static final int ARRAY_DISCONNECTED = 1002;
	public static final int ARRAY_DISCONNECTING = 1003;
	public static final int ARRAY_LOGOUT = 1004;
	public static final int ARRAY_VPN_FAILED = 1005;
	public static final int ARRAY_LOGGER = 1006;
	public static final int ARRAY_WARNING_DLG = 1007;

	public static final int LOG_ERROR = 1;
	public static final int LOG_INFOR = 3;

	public static final int ARRAY_OK = 0;
	public static final int ARRAY_FAILED = 1;

	public static final int SYSTEM32 = 1;
	public static final int SYSTEM_TMP = 2;
	
	public static final String NetworkDirectDLL = "arr_ndjni.dll";
	public static final String ArrayAPIDll = "ArrayApi.dll";
	public static final String Arrgetp = "arr_getp.exe";
	public static final String ArrLaunch = "arr_launch.exe";
	
	/**
	 * Joins every path this class builds, including the path handed to System.load.
	 */
	public static final String File_Separator = System.getProperty("file.separator");
	
	public static final String Broswer_firefox = "firefox";
	public static final String Broswer_MSIE = "msie";
	
	/**
	 * These flags are static, so a successful load or write is seen by all instances. isPathOK is
	 * set only when the constructor found the system root.
	 */
	public static boolean isNetDirectDLLLoaded = false;
	public static boolean isArrayApiOK = false;
	public static boolean isArrLaunchOK = false;
	public static boolean isPathOK = false;
	
	private String SysRoot = null;
	public static String Sys32Path = null;
	public static String SysTmpPath = null;
	private String targetPath = null;

	private File NDdllFile = null;

	/**
	 * Set by the constructor. getSystemRoot and runWindAdmin call indexOf on it, so an instance
	 * has to be built before either of them is used.
	 */
	private static String OS = null;
	
	public native boolean initDLL();

	public native int startVPN(String gatewayName, int gatewayPort, String sessionId,
			String binVersion, String userName, int ifOneClick,
			String utilStr, String spCookies, int flags);

	public native int stopVPN();

	public native int setProxy(String proxyAddr, int proxyPort);

	public native int uninstallVPN(String name);

	public native void logger(int logLevel, String msg);

	public native int getVPNStatus();

	public native String getShareMemMSG();

	public native boolean isDisconnected();

	public native boolean isVirtualDesktop();

	public native boolean isLogout();

	public native void setBrowser(String browser);
	
	public native void setProxySettings(boolean isProxyRequried,
			String proxyScript, String proxyServer, String proxyBypass,
			int ipPort, int proxyType);

	@Override
	public native void finalize();
	
	public native boolean isUserAdmin();
	
	public NetworkDirectJNI() {
		SysTmpPath = System.getProperty("java.io.tmpdir");
		OS = System.getProperty("os.name").toLowerCase();
		try {
			SysRoot = getSystemRoot();

			// With no system root the constructor stops here, leaving Sys32Path and targetPath
			// null and isPathOK false.
			if (SysRoot == null) {
				System.err.println("ERROR: Can not retrieve the system root! Please check OS type!");
				return;
			}

			Sys32Path = SysRoot + File_Separator + "system32";
			isPathOK = true;
			System.out.println("OS: " + OS);
			
			// Resources are always extracted into java.io.tmpdir. Sys32Path is only checked for an
			// earlier copy of the JNI DLL.
			targetPath = SysTmpPath;
			System.out.println("INFOR: Target path = " + targetPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tests whether the folder is writable by creating ARR_TEST.txt in it. If the stream cannot be
	 * opened, FileNotFoundException gives false; otherwise the file is closed and deleted and the
	 * method returns true.
	 */
	public boolean isFolderCanWrite(String folder) {
		try {
			System.out.println("INFOR: Test dir = " + folder);
			File test = new File(folder + File_Separator + "ARR_TEST.txt");
			FileOutputStream os = new FileOutputStream(test);

			if (test.exists()) {
				System.out.println("INFOR: Test target is good");
				os.close();
				test.delete();
				return true;
			} else {
				return false;
			}
		} catch (FileNotFoundException e) {
			System.out.println("INFOR: test dir is unable to write");
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true only when the JNI DLL is absent from system32, the OS name contains vista,
	 * windows 7 or windows 8, and the native isUserAdmin reports false. If the DLL is not loaded
	 * yet, isUserAdmin throws UnsatisfiedLinkError, which is printed, and the method returns
	 * false.
	 */
	public boolean runWindAdmin(){
		if (!(new File(Sys32Path + File_Separator + NetworkDirectDLL)).exists()){
			if(OS.indexOf("vista") > -1 || OS.indexOf("windows 7") > -1|| OS.indexOf("windows 8") > -1){
				try{
					if(!isUserAdmin())// not admin
						return true;
				}catch(UnsatisfiedLinkError e){
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/*
	 * write ND JNI dll into the target (temp) folder
	 * return true: if the dll is written or already exists there,
	 *              or a previous version exists in the system folder
	 * return false: fault on writing
	 */
	public boolean writeNetDirectJNIlib() {
		try {
			// The name is relative, so the resource is looked up in this class's package. A
			// missing resource gives null, and the exception that follows lands in the fallback
			// below.
			InputStream dllIS = NetworkDirectJNI.class.getResource(NetworkDirectDLL).openStream();
			byte[] buf = new byte[8192];

			int len;

			NDdllFile = new File(targetPath + File_Separator + NetworkDirectDLL);

			// Rewrites only when the file is missing or differs byte for byte, so an unchanged
			// copy is reused.
			if (!NDdllFile.exists() || !sameContent(NDdllFile, NetworkDirectDLL)) {
				System.out.println("INFOR: begin to write ND DLL");
				FileOutputStream os = new FileOutputStream(NDdllFile);
				len = dllIS.read(buf);

				while (len != -1) {
					os.write(buf, 0, len);
					len = dllIS.read(buf);
				}

				os.close();
				System.out.println("INFOR: ND DLL writing done");
			}else {
				System.out.println("INFOR: ND DLL exists!");
			}

			dllIS.close();
			return true;
		} catch (Exception e) {
			System.err.println("INFOR: ND DLL writing failed");
			
			// Any failure still counts as success when a copy exists in Sys32Path, so the caller
			// can load from there instead.
			if (new File(Sys32Path + File_Separator + NetworkDirectDLL).exists()) {
				System.err.println("INFOR: previous version ND DLL exists in system folder");
				System.err.println("INFOR: ND will load the previous JNI DLL");
				return true;
			}
			return false;
		}
	}

	/*
	 * write ARR launch into the target (temp) folder
	 * return true: if the launcher is written or already exists there
	 * return false: fault on writing
	 */
	public boolean writeArrLaunch() {
		try {
			InputStream launchIS = NetworkDirectJNI.class.getResource(ArrLaunch).openStream();
			File ArrLaunchFile = new File(targetPath + File_Separator + ArrLaunch);

			// Uses the same missing-or-different rule as the JNI DLL, but has no system32
			// fallback. isArrLaunchOK is set only on success.
			if (!ArrLaunchFile.exists() || !sameContent(ArrLaunchFile, ArrLaunch)) {
				System.out.println("INFOR: begin to write arr_launch");
				byte[] buf = new byte[8192];
				int len;

				FileOutputStream os = new FileOutputStream(ArrLaunchFile);
				len = launchIS.read(buf);

				while (len != -1) {
					os.write(buf, 0, len);
					len = launchIS.read(buf);
				}

				os.close();
				launchIS.close();
				System.out.println("INFOR: arr_launch writing done");
			} else {
				System.out.println("INFOR: Launcher exists!");
			}

			launchIS.close();
			isArrLaunchOK = true;
			return true;
		} catch (Exception e) {
			
			System.err.println("Message: " + e.getMessage());
			System.err
					.println("WARNING: arr_launch.exe does not exist and writing is failed.It's a limited account.");
			System.err.println("redirecting to download_atp page");
			
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * write Array API dll into the target (temp) folder
	 * return true: if the Array API is written or already exists there
	 * return false: fault on writing
	 */
	public boolean writeArrayApi() {
		try {
			InputStream dllIS = NetworkDirectJNI.class.getResource(ArrayAPIDll).openStream();
			byte[] buf = new byte[8192];

			int len;

			File NDdllFile = new File(targetPath + File_Separator + ArrayAPIDll);

			if (!NDdllFile.exists() || !sameContent(NDdllFile, ArrayAPIDll)) {
				System.out.println("INFOR: begin to write API!");
				FileOutputStream os = new FileOutputStream(NDdllFile);
				len = dllIS.read(buf);

				while (len != -1) {
					os.write(buf, 0, len);
					len = dllIS.read(buf);
				}

				os.close();
				System.out.println("INFOR: API done!");
			} else {
				System.out.println("INFOR: API exists!");
			}

			dllIS.close();
			// isArrayApiOK is set true here and cleared in the catch, so it reflects the last
			// attempt.
			isArrayApiOK = true;
			return true;
		} catch (Exception e) {
			
			System.err.println("Message: " + e.getMessage());
			System.err.println("WARNING: API does not exist and writing is failed.It's a limited account.");
			System.err.println("redirecting to download_atp page");
			
			isArrayApiOK = false;
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Extracts arr_getp.exe with the same missing-or-different rule; no flag records the result.
	 */
	public boolean writeArrGetp() {
		try {
			InputStream fileIS = NetworkDirectJNI.class.getResource(Arrgetp).openStream();
			byte[] buf = new byte[8192];

			int len;

			File file = new File(targetPath + File_Separator + Arrgetp);

			if (!file.exists() || !sameContent(file, Arrgetp)) {
				System.out.println("INFOR: begin to write arr_getp!");
				FileOutputStream os = new FileOutputStream(file);
				len = fileIS.read(buf);

				while (len != -1) {
					os.write(buf, 0, len);
					len = fileIS.read(buf);
				}

				os.close();
				System.out.println("INFOR: arr_getp done!");
			} else {
				System.out.println("INFOR: arr_getp exists!");
			}

			fileIS.close();
			return true;
		} catch (Exception e) {
			
			System.err.println("Message: " + e.getMessage());
			System.err.println("WARNING: arr_getp does not exist and writing is failed.It's a limited account.");
			System.err.println("redirecting to download_atp page");
		}
		return false;
	}

	/**
	 * Compares the file with the bundled resource one byte at a time, and the loop ends only when
	 * both streams return -1 together. Example: a 3-byte resource against a 4-byte file gives a=-1
	 * and b as a data byte on the fourth read, so the result is false. Any IOException also
	 * returns false, which makes the caller rewrite the file.
	 */
	private static boolean sameContent(File file, String resource) {
		InputStream expected = null;
		InputStream actual = null;
		try {
			expected = new BufferedInputStream(NetworkDirectJNI.class.getResource(resource).openStream());
			actual = new BufferedInputStream(new FileInputStream(file));
			int a;
			int b;
			do {
				a = expected.read();
				b = actual.read();
				if (a != b)
					return false;
			} while (a != -1);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (expected != null)
					expected.close();
				if (actual != null)
					actual.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * System.load needs an absolute path, here sysPath joined with arr_ndjni.dll. On success
	 * isNetDirectDLLLoaded is set and the native methods become callable; link errors are printed
	 * and the method returns false.
	 */
	public boolean loadNetDirectJNILib(String sysPath) {
		System.out.println("INFOR: Loading NetworkDirect JNI DLL from " + sysPath);
		try {
			System.load(sysPath + File_Separator + NetworkDirectDLL);
			isNetDirectDLLLoaded = true;
			System.out.println("INFOR: NetworkDirect JNI DLL is loaded!");
			return true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println("ERROR: fail to load the ND JNI DLL from " + sysPath);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Runs cmd.exe /c set and returns the first output line containing SystemRoot, cut after its
	 * first '='. Example: SystemRoot=C:\Windows gives C:\Windows. A non-Windows OS name or no
	 * matching line gives null, and errors from exec reach the caller.
	 */
	public static String getSystemRoot() throws Exception {
		if (OS.indexOf("windows") > -1) {
			String cmd = "cmd.exe /c set";
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader windowsReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = windowsReader.readLine()) != null) {
				if (line.indexOf("SystemRoot") > -1) {
					windowsReader.close();
					p = null;
					return line.substring(line.indexOf("=") + 1);
				}
			}

			return null;

		} else {
			System.out.println("Unsupported OS!");
			return null;
		}
	}
}
