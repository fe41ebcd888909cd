/*
 * Runs a VPN client in a browser page through a native library reached by JNI. init writes and
 * loads the native files, checks for an older agent, gets the page's JavaScript window, sorts the
 * browser and page layout, and reads the launch parameters from the applet tag. start passes proxy
 * settings to the native side, then picks a launch mode from Auto and UserName, waiting on VPN
 * status or sending the page elsewhere as needed. The page can later call the public connect,
 * disconnect, uninstall and status methods. Every step shares the parameter fields and the jsobj
 * and netdirectJNI handles that init fills in, so init must run first and leave isInitOK true.
 */
package net.zenlevik.netdirect;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.applet.Applet;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class NetworkDirectClient extends Applet {

	/**
	 * Wrapper around the native library; created in init and used by every later method, so
	 * anything called before init meets a null here.
	 */
	private NetworkDirectJNI netdirectJNI;
	private String strGatewayName 		= null;
	private String strGatewayPort 		= null;
	private String strSessionId 		= null;
	private String strBinVersion 		= null;
	private String strUserName 			= null;
	private String strAuto 				= null;
	private String strUtilStr 			= null;
	private String strSPCookies 		= null;
	private String strFlags 			= null;
	private String strAutoDetect 		= null;
    /**
     * Proxy found by detectProxy; host is kept as a resolved IP string and port stays -1 until a
     * proxy is found.
     */
    private String strProxyHost			= "";
    private int intProxyPort			= -1;
    /**
     * Stays true unless detectProxy finds a proxy; start sets a proxy only when this is false.
     */
    private boolean isDirectConnection	= true;
    /**
     * Built in start only for the type 1 page with a JavaScript window; connectVPN starts it under
     * the same test.
     */
    private NetworkDirectStatusDetector thdStatusDetector;
    /**
     * Page window used for script calls; stays null if getWindow fails, and each script block
     * checks for that.
     */
    private JSObject jsobj              = null;
   
    /**
     * True when the page has an element with id arr_gui; chooses between the page's own connect
     * script and launching directly.
     */
    private boolean isArrUI 		    = false;
    /**
     * Starts true and any failing step in init clears it; start then returns at once and launches
     * nothing.
     */
    private boolean isInitOK		    = true;
    private boolean isIE			    = false;
    private boolean isFireFox		    = false;
    private boolean isUnsupportedBroswer= false;
    
    public static  int isOK=1;
    
    @Override
	public void stop() {
		System.out.println("INFOR: stop");
		try {
			// Exceptions while releasing the native side are only printed, so the applet's stop
			// never fails, even when init never built the wrapper.
			netdirectJNI.finalize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void init() {
		
		System.out.println("INFOR: init");

		
		// The wrapper is built before isPathOK is read, and a false flag ends init at once with
		// nothing written or loaded.
		netdirectJNI = new NetworkDirectJNI();
		
		//Without a usable path the JNI library cannot be set up
		if(!NetworkDirectJNI.isPathOK){
			System.err.println("ERROR: networkdirect init fialed, path is null");
			isInitOK = false;
			return;
		}

		
		String strDocumentBase= null;
		
		// The four writes are chained with &&, so the first failure skips the rest and drops to
		// the else branch that sends the browser to download_atp.
		if(netdirectJNI.writeNetDirectJNIlib() 	&& 
		   netdirectJNI.writeArrayApi()      	&& 
		   netdirectJNI.writeArrGetp() 			&& 
		   netdirectJNI.writeArrLaunch()){

			// The temp folder copy is tried first and the system32 path only if that fails; init
			// stops only when both loads fail.
			if(netdirectJNI.loadNetDirectJNILib(NetworkDirectJNI.SysTmpPath)){
				//Loading is ok;
			}else if(!netdirectJNI.loadNetDirectJNILib(NetworkDirectJNI.Sys32Path)){
				isInitOK = false;
				return;
			}
			
			if(!netdirectJNI.initDLL()){
				System.err.println("ERROR: Fail to init NetworkDirect JNI DLL! Check Logger output!");
				isInitOK = false;
				return;
			}else {
				System.out.println("INFOR: NetworkDirect JNI dll is inited successfully");
			}
			 
			
			try
			{
                // A true result sends the browser to download_atp and ends init as failed; an
                // UnsatisfiedLinkError from a library without this native method is printed and
                // init goes on.
                boolean isOldArrayAgentInstalled = netdirectJNI.runWindAdmin();
                if(isOldArrayAgentInstalled)
                {
                    String codeBase = this.getDocumentBase().toString();
                    if(codeBase.lastIndexOf('/')!=-1){
                        codeBase = codeBase.substring(0, codeBase.lastIndexOf('/')+1) + "download_atp";
                    }else{
                        System.err.println("ERROR: last index="+codeBase.lastIndexOf('/'));
                    }
                    
               
                    try {
                        getAppletContext().showDocument(new URL(codeBase));
            		} catch (Exception  e) {
            			e.printStackTrace();
            		}
                    
                    isInitOK = false;
                    return;
                }
			}
			catch (UnsatisfiedLinkError re)
            {
                re.printStackTrace();
	        }
			
			/*
			 * Create JSObject for the other interact of JNI method
			 */
			try {
				System.out.println("INFOR: Creating JSObject");
				// A failure here marks init failed but does not return, so parameter reading still
				// runs and jsobj stays null for the later checks.
				jsobj = JSObject.getWindow(this);
				System.out.println("INFOR: JSObject is ok");
			} catch (JSException  e) {
				isInitOK = false;
				System.err.println("WARNING: Unable to init js object");
				e.printStackTrace();
			}
			catch (NullPointerException  e) {
				isInitOK = false;
				System.err.println("WARNING: jsobj is null");
				e.printStackTrace();
			}
			
			
			
			/*
			 * Recognize broswer type
			 * 
			 */
			System.out.println("INFOR: checking the broswer type");
			if(jsobj!=null){
			  // Firefox is tested first; MSIE matches older Internet Explorer and rv:11 matches IE
			  // 11, whose user agent drops the MSIE token. Anything else marks init failed.
			  String useragent=(String)jsobj.eval("navigator.userAgent;");
			  
			  System.out.println(useragent);
			  
			  if(useragent.toLowerCase().indexOf("firefox")!=-1 ){
				System.out.println("INFOR: broswer type = firefox");
				isFireFox = true;
				isIE = false;
				isUnsupportedBroswer = false;
			  }else if(useragent.toLowerCase().indexOf("msie")!=-1||useragent.toLowerCase().indexOf("rv:11")!=-1){
				System.out.println("INFOR: broswer type = MSIE");
				isFireFox = false;
				isIE = true;
				isUnsupportedBroswer = false;
			  }else{
				System.out.println("ERROR: Unsupportted broswer, we only support Firefox and MSIE on windows platform");
				isFireFox = false;
				isIE = false;
				isUnsupportedBroswer = true;
				isInitOK = false;
			  }
			}
			
			
			
			/*
			 *  ArrUI aka. GUI 1 
			 *  or, GUI 2 aka. Classic GUI during run-time
			 */
			
			
			System.out.println("INFOR: Detecting GUI type");
			if(jsobj!=null){
				// getElementById gives null when no element has that id, so a null result means
				// the type 2 page.
				Object objTemp = jsobj.eval("document.getElementById('arr_gui');");
				if(objTemp!=null){
					System.out.println("INFOR: GUI type 1");
					isArrUI = true;
				}else{
					System.out.println("INFOR: GUI type 2");
					isArrUI = false;
				}
			}
			
			/*
			 * get parameter of applet
			 */
			netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "parameters:");
	
			// Session id and cookie values are logged only as hidden or null, so secrets stay out
			// of the log.
			try{
				strGatewayName 	= getParameter("GatewayName");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "1:"+strGatewayName);
				strGatewayPort 	= getParameter("GatewayPort");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "2:"+strGatewayPort);
				strSessionId 	= getParameter("SessionId");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "3:"+(strSessionId!=null ? "<hidden>" : null));
				strBinVersion 	= getParameter("BinVersion");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "4:"+strBinVersion);
				strUserName 	= getParameter("UserName");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "5:"+strUserName);
				strAuto 		= getParameter("Auto");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "6:"+strAuto);
				strUtilStr 		= getParameter("UtilStr");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "7:"+strUtilStr);
				strSPCookies 	= getParameter("SPCookies");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "8:"+(strSPCookies!=null ? "<hidden>" : null));
				strFlags        = getParameter("Flags");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "9:"+strFlags);
				strAutoDetect   = getParameter("AutoDetect");
				netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "10:"+strAutoDetect);
				
				
			}catch(Exception e){
				isInitOK = false;
				e.printStackTrace();
			}
			
			// Every parameter but AutoDetect must be present; one null marks init failed.
			// AutoDetect is optional and start checks it for null.
			if(!(strGatewayName==null ||
			   strGatewayPort==null ||
			   strSessionId==null   ||
			   strBinVersion==null  ||
			   strUserName==null    ||
			   strAuto==null        ||
			   strUtilStr==null     ||
			   strSPCookies==null   ||
			   strFlags==null)){
	
			}else{
				System.err.println("ERROR: unable to retrive the parameters, check logger output");	
				isInitOK = false;
			}
		}
		else{
			// Reached when any native file could not be written; the page is sent to download_atp
			// in the same folder and init is marked failed.
			strDocumentBase = this.getDocumentBase().toString();
			if(strDocumentBase.lastIndexOf('/')!=-1){
		      strDocumentBase = strDocumentBase.substring(0, strDocumentBase.lastIndexOf('/')+1) + "download_atp";
			  
			}
			else
				System.err.println("ERROR: last index="+strDocumentBase.lastIndexOf('/'));
			
			try {
				getAppletContext().showDocument(new URL(strDocumentBase));
		    } catch (Exception  e) {
			   e.printStackTrace();
		    }
			isInitOK = false;
		}
		
	}

	public void start() {
		// init failed, so no proxy setup or launch is attempted; start is never a place to retry
		// init.
		if(!isInitOK){
			System.err.println("ERROR: failed to init");
			return;
		}
		
		System.out.println("INFOR: starting");
		
        try{
	        // On the type 1 page the uninstall button is hidden when the native side reports a
	        // virtual desktop; a library without that method only prints the error.
	        if(isArrUI && jsobj != null ){
	        	try{
	        		if(netdirectJNI.isVirtualDesktop())
	    			  jsobj.eval("this.hideBtn('uninstallVPNBtn');");
	        	}catch(UnsatisfiedLinkError ule){
	        		ule.printStackTrace();
	        	}
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
		
        if(isArrUI && jsobj != null)
			thdStatusDetector = new NetworkDirectStatusDetector(netdirectJNI, jsobj, isArrUI);
        else
        	System.out.println("WARNING: Detector thread is not inited");
		
        // Firefox keeps its own proxy settings, so they are read from its profile; if that fails,
        // the plugin's proxy lookup is the fallback. Other browsers only tell the native side they
        // are MSIE.
        if(this.isFireFox){
        	if(!detectFireFoxProxySetting()){
        		System.out.println("WARNING: detectFireFoxProxySetting failed");
        		System.out.println("WARNING: switch to the secondary detecting proxy method");
        		boolean isProxyFound = detectProxy();
    	        if(!isDirectConnection && isProxyFound
    	           &&13!=Integer.parseInt(strAuto)){
    	        	System.out.println("INFOR: Setting Proxy...");
    	        	int setproxyResult=netdirectJNI.setProxy(strProxyHost,intProxyPort);
    	        	if(setproxyResult==NetworkDirectJNI.ARRAY_OK){
    	        		System.out.println("INFOR: Set Proxy OK");
    	        	}else{
    	        		System.err.println("ERROR: Set Proxy Failed! Check logger output");
    	        	}
    	        }else 
    	        	System.out.println("INFOR: Direct Connection");

        	}
        	
        }else{
        	netdirectJNI.setBrowser(NetworkDirectJNI.Broswer_MSIE);      
        }
        
        
		
	
		// Order decides the mode: Auto 1 without user Preinstall is auto launch, then Auto 13 is
		// logout, then user Preinstall, then all others. So a Preinstall user with Auto 13 takes
		// the logout path.
		if(1==Integer.parseInt(strAuto)&&!strUserName.equals("Preinstall")){
			System.out.println("INFOR: auto launch");
			netdirectJNI.startVPN(strGatewayName,
									Integer.parseInt(strGatewayPort),
									strSessionId,
									strBinVersion,
									strUserName,
									Integer.parseInt(strAuto),
									strUtilStr,
									strSPCookies,
									Integer.parseInt(strFlags));
			
			
			// Blocks this thread for up to about 30 seconds while polling the VPN status.
			String strBack = detectStatusAndWait("autolaunch");
			
			// With AutoDetect 1 the page script gets code 2 on connect and 3 on failure or
			// disconnect, and a timeout only logs. Without it the page always goes to welcome,
			// whatever the result.
			if(null!=strAutoDetect&&1==Integer.parseInt(strAutoDetect)){
				if(strBack.equals("ARRAY_CONNECTED")){
					System.err.println("VPN STATUS: connected!");
					jsobj.eval("this.AutoDetectRedirect(2)");
				
				}else if(strBack.equals("ARRAY_VPN_FAILED")){
					System.err.println("VPN STATUS: failed!");
					jsobj.eval("this.AutoDetectRedirect(3)");
				}else if(strBack.equals("TimeOut")){
					System.err.println("VPN STATUS: timeout!");
					
				}else if(strBack.equals("Disconnected")){
					System.err.println("VPN STATUS: disconnect!");
					jsobj.eval("this.AutoDetectRedirect(3)");
				}
	    }else{
                    try {
                        String codeBase = this.getDocumentBase().toString();
                        if(codeBase.lastIndexOf('/')!=-1){
                            codeBase = codeBase.substring(0, codeBase.lastIndexOf('/')+1) + "welcome";
                        }else{
                            System.err.println("ERROR: last index="+codeBase.lastIndexOf('/'));
                        }
                        getAppletContext().showDocument(new URL(codeBase));

                    } catch (Exception  e) {
                        e.printStackTrace();
                    }
	    }

	}
	else if(13==Integer.parseInt(strAuto)){
		System.out.println("INFOR: logout");
			// Logout calls startVPN with Auto 13, then sends the page to the logout address in the
			// same folder.
			netdirectJNI.startVPN(strGatewayName,
								  Integer.parseInt(strGatewayPort),
								  strSessionId,
								  strBinVersion,
								  strUserName,
								  Integer.parseInt(strAuto),
								  strUtilStr,
								  strSPCookies,
								  Integer.parseInt(strFlags));
			try {
				String codeBase = this.getDocumentBase().toString();
				if(codeBase.lastIndexOf('/')!=-1){
					codeBase = codeBase.substring(0, codeBase.lastIndexOf('/')+1) + "logout";
				}else{
					System.err.println("ERROR: last index="+codeBase.lastIndexOf('/'));
				}
				System.err.println(codeBase);

				getAppletContext().showDocument(new URL(codeBase));

			} catch (JSException e) {
				e.printStackTrace();
			} catch (Exception  e) {
				e.printStackTrace();
			}

		}
		else if(strUserName.equals("Preinstall")) {
			netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "Applet: Preinstall");
			netdirectJNI.startVPN(strGatewayName,
					  Integer.parseInt(strGatewayPort),
					  strSessionId,
					  strBinVersion,
					  strUserName,
					  Integer.parseInt(strAuto),
					  strUtilStr,
					  strSPCookies,
					  Integer.parseInt(strFlags));
			
			boolean isInstallationDone=false;
			try {
				int count = 0;
				// count rises once per 100 ms sleep and the check is count > 100, so the loop ends
				// after about 101 sleeps, near 10 seconds.
				int timeout = 100; // 10 seconds
				
				//if the wording of install is shown, we believe the installation is done
				while(!isInstallationDone){
					
					// Done once the shared message contains installed or the status turns to
					// connecting. A failed status is only logged, so the loop keeps going until
					// the timeout.
					if(getVPNStatusMsg().indexOf("installed")!=-1){
						netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "Applet: perintall job is done. go to virtual desktop");
						isInstallationDone = true;
						break;
						
					}else if(netdirectJNI.getVPNStatus()==NetworkDirectJNI.ARRAY_CONNECTING){
						netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "Applet: perintall job is done. go to virtual desktop");
						isInstallationDone = true;
						break;
					}
					else if(netdirectJNI.getVPNStatus()==NetworkDirectJNI.ARRAY_VPN_FAILED){
						netdirectJNI.logger(NetworkDirectJNI.LOG_ERROR, "Applet: Preinstall function failed to install adapter");
						isInstallationDone = false;
					}
					
					// Timeout also sets the done flag, so every way out of the loop sets it and
					// the page goes to welcome in each case.
					if(count >timeout){
						netdirectJNI.logger(NetworkDirectJNI.LOG_ERROR, "Applet: time out! Preinstall function may failed to install adapter");
						isInstallationDone = true;
						break;
					}
						
						//wait 100ms to check the status again
					try{	
							Thread.sleep(100);
							netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "Applet: preintall waiting count = "+count);
							count++;
					}catch(Exception e){
							e.printStackTrace();
					}
				
				
				}
				
				if(isInstallationDone){
					/*
					 * go to the welcome page
					 */
					String codeBase = this.getDocumentBase().toString();
					if(codeBase.lastIndexOf('/')!=-1){
						codeBase = codeBase.substring(0, codeBase.lastIndexOf('/')+1) + "welcome";
					}else{
						netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "Applet: last index="+codeBase.lastIndexOf('/'));
					}
					netdirectJNI.logger(NetworkDirectJNI.LOG_INFOR, "Applet: Redirecting to soda page");
					getAppletContext().showDocument(new URL(codeBase));
				}
						
			} catch (JSException e) {
				e.printStackTrace();
			} catch (Exception  e) {
				e.printStackTrace();
			}
		} else{
			System.out.println("INFOR: all other cases");
			
			try {
				// On the type 1 page the launch is left to the page's connectVPN script; otherwise
				// the VPN is started here with the stored parameters.
				if(jsobj != null && isArrUI){
					jsobj.eval("this.connectVPN();");
				}else{
					netdirectJNI.startVPN(strGatewayName,
						                	Integer.parseInt(strGatewayPort),
						                	strSessionId,
						                	strBinVersion,
						                	strUserName,
						                	Integer.parseInt(strAuto),
						                	strUtilStr,
						                	strSPCookies,
						                	Integer.parseInt(strFlags));
				}
			} catch (JSException e) {
				e.printStackTrace();
			} catch (Exception  e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Public entry for the page script; returns the native start code as is, and the detector is
	 * started only on the type 1 page.
	 */
	public int connectVPN(){
		
		System.out.println("INFOR: Connecting VPN");
		
		int startCode = netdirectJNI.startVPN(strGatewayName,
						  					  Integer.parseInt(strGatewayPort),
						  					  strSessionId,
						  					  strBinVersion,
						  					  strUserName,
						  					  Integer.parseInt(strAuto),
						  					  strUtilStr,
						  					  strSPCookies,
						  					  Integer.parseInt(strFlags));
		
		
		try {
			if(isArrUI && jsobj != null){
				// Uses the detector built in start, so start must have run; any exception from
				// starting it is printed and the start code is still returned.
				thdStatusDetector.start();
			}else{
				System.out.println("INFOR: using GUI type 2, detector thread will not start");
			}

		} catch (Exception  e) {
			e.printStackTrace();
		}
		
	
		return startCode;
	}
	
	
	public void disconnectVPN(){
		System.out.println("INFOR: Disconnecting VPN");
		// Only ARRAY_OK counts as success; other codes are just reported on the error stream.
		int stopCode = netdirectJNI.stopVPN();
		if(stopCode!=NetworkDirectJNI.ARRAY_OK){
			System.err.println("ERROR: Failed to stop VPN. Please check the logger output");
		}else{
			System.out.println("INFOR: VPN Disconnected");
		}
	}
	
	public void uninstallVPN(){
		System.out.println("INFOR: Uninstalling VPN");
		// Clears the status text on the type 1 page before the native uninstall for the binary
		// version read in init.
		if(isArrUI && jsobj != null)
		  jsobj.eval("this.updateVPNStatus(\"\");");
		netdirectJNI.uninstallVPN(strBinVersion);	
	}
	
	
	public String getVPNStatusMsg(){
		// Passes the native shared message through unchanged; Preinstall polling searches it for
		// the word installed.
		return netdirectJNI.getShareMemMSG();
	}
	
	public int getVPNStatusCode(){
		return netdirectJNI.getVPNStatus();
	}
	
	
	/**
	 * Returns false to make start fall back to detectProxy; true means settings were handed to the
	 * native side.
	 */
	private boolean detectFireFoxProxySetting(){
	    try{
	    	// An older library without setBrowser throws UnsatisfiedLinkError, which is treated as
	    	// failure so the fallback runs.
	    	netdirectJNI.setBrowser(NetworkDirectJNI.Broswer_firefox);
	    }catch(UnsatisfiedLinkError uler){
	    	System.out.println("WARNING: there is no such JNI method in DLL. it may be a old version.");
	    	uler.printStackTrace();
	    	return false;
	    }
	    /*
	     * It may be a old dll, and has no set broswer() method
	     */
	    
		System.out.println("INFOR: Dectecting Firefox Proxy Settings...");
		// Builds the Windows profile folder from user.home and reads profiles.ini from there to
		// locate the settings.
		String strCurrentUserProfilePath = System.getProperty("user.home") + "\\Application Data\\Mozilla\\Firefox";
		String profilesFile = "profiles.ini";

		NetworkDirectFFProxySettings orgffps = new NetworkDirectFFProxySettings(strCurrentUserProfilePath, profilesFile);
		// Map from Firefox setting names to values; null means no settings could be read.
		HashMap ffps=orgffps.getProxySettings();
		
        if(ffps==null){
        	System.out.println("WARNING: proxy setting is null");
        	return false;
        }
        String proxyType   = (String)ffps.get("network.proxy.type");
        String proxyScript = (String)ffps.get("network.proxy.autoconfig_url");
        String proxyShare  = (String)ffps.get("network.proxy.share_proxy_settings");
        String proxyServer = "";
        String proxyBypass = (String)ffps.get("network.proxy.no_proxies_on");
        String proxyBypass2="";
        
        if(proxyScript==null)
        	proxyScript="";
        
        if(proxyServer==null)
        	proxyServer="";
        
        if(proxyBypass==null)
        	proxyBypass="";
        
        // Without shared settings each protocol with both host and port is appended as
        // scheme=host:port; so with only http and ssl set to p on 8080 the result is
        // http=p:8080;https=p:8080;.
        if(proxyShare==null || proxyShare.equals("false")){
        	System.out.println("INFOR: not share");
	      if((ffps.get("network.proxy.ftp")!=null)&&
		     (ffps.get("network.proxy.ftp_port")!=null)){
		     proxyServer = proxyServer + "ftp=" +
		                ffps.get("network.proxy.ftp")+ ":" +
		                ffps.get("network.proxy.ftp_port") + ";";
	      }
	      if((ffps.get("network.proxy.gopher")!=null)&&
	         (ffps.get("network.proxy.gopher_port")!=null)){
	         proxyServer = proxyServer + "gopher=" +
	                    ffps.get("network.proxy.gopher")+ ":" +
	                    ffps.get("network.proxy.gopher_port") + ";";
	      }
	      if((ffps.get("network.proxy.http")!=null)&&
	         (ffps.get("network.proxy.http_port")!=null)){
	         proxyServer = proxyServer + "http=" +
	                    ffps.get("network.proxy.http")+ ":" +
	                    ffps.get("network.proxy.http_port") + ";";
	      }
	      if((ffps.get("network.proxy.ssl")!=null)&&
	         (ffps.get("network.proxy.ssl_port")!=null)){
	         proxyServer = proxyServer + "https=" +
	                    ffps.get("network.proxy.ssl")+ ":" +
	                    ffps.get("network.proxy.ssl_port") + ";";
	      }

	      if((ffps.get("network.proxy.gopher")!=null)&&
	         (ffps.get("network.proxy.gopher_port")!=null)){
	         proxyServer = proxyServer + "gopher=" +
	                    ffps.get("network.proxy.gopher")+ ":" +
	                    ffps.get("network.proxy.gopher_port") + ";";
	      }
	      if((ffps.get("network.proxy.socks")!=null)&&
	         (ffps.get("network.proxy.socks_port")!=null)){
	         proxyServer = proxyServer + "socks=" +
	                    ffps.get("network.proxy.socks")+ ":" +
	                    ffps.get("network.proxy.socks_port") + ";";
	      }

	 }
         else if( proxyShare.equals("true") ){
        	System.out.println("INFOR: share");
            if((ffps.get("network.proxy.http")!=null)&&
               (ffps.get("network.proxy.http_port")!=null)){
               proxyServer = ffps.get("network.proxy.http")+ ":" +
                          ffps.get("network.proxy.http_port");
            }
         }
        
         try{
        	 proxyBypass = proxyBypass.replaceAll(",", ";");
        	 if(proxyBypass.contains("localhost")){
        		proxyBypass2 = proxyBypass.replaceAll("localhost;", "")+";<local>";
        	 }else{
        		proxyBypass2 = proxyBypass;
        	 }
         }catch(Exception e){
        	 e.printStackTrace();
        	 System.out.println("ERROR: errors occuer when handling bypass. it will be set to null");
        	 proxyBypass2 = "";
         }
                  
        
        System.out.println("INFOR: proxy type: "+proxyType);
        System.out.println("INFOR: proxy script: "+proxyScript);
        System.out.println("INFOR: proxy server: "+proxyServer);
        System.out.println("INFOR: proxy Bypass: "+ proxyBypass2);
        
        /*
         *    MANUAL_PROXY  = 1;
	     *    AUTO_DETECT   = 2;
	     *    AUTO_PROXY    = 4;
	     *    NO_PROXY      = 3;
	     *    DEFAULT_PROXY = 3;
         * 
         */
        if(proxyType!=null){
         // Types 1, 2 and 4 pass through as they are; 0 and 3 both become 3, as does a missing
         // type. Any other value returns false so the fallback lookup runs.
         if(proxyType.equals("1")){
        	 //manual proxy
        	 netdirectJNI.setProxySettings(true, proxyScript, proxyServer, proxyBypass2, 1, 1);
         }else if(proxyType.equals("2")){
        	 //auto detect
        	 netdirectJNI.setProxySettings(true, proxyScript, proxyServer, proxyBypass2, 1, 2);
         }else if(proxyType.equals("4")){
        	 //auto proxy
        	 netdirectJNI.setProxySettings(true, proxyScript, proxyServer, proxyBypass2, 1, 4);
         }else if(proxyType.equals("0")||proxyType.equals("3")){
        	 //no proxy or default proxy
        	 netdirectJNI.setProxySettings(true, proxyScript, proxyServer, proxyBypass2, 1, 3);
         }else{
        	 System.out.println("ERROR: proxy type is not null, but it can not be mapped to any known case.");
        	 return false;
         }
        }else{//no network.proxy.type
        	
        	netdirectJNI.setProxySettings(true, proxyScript, proxyServer, proxyBypass2, 1, 3);
        }
        
        return true;
   }
	
	
	private boolean detectProxy(){
		// Cleared first so an earlier lookup's result never leaks into this one.
		strProxyHost = "";
		intProxyPort = -1;
		
        try{
		  ProxyInfo[] info = ProxyService.getProxyInfo(new URL("https://"+strGatewayName+":"+strGatewayPort+"/"));

		  if(info!=null && info.length >0 ){
		     strProxyHost = info[0].getHost();
	  	     intProxyPort = info[0].getPort();
	  	     strProxyHost = InetAddress.getByName(strProxyHost).getHostAddress();
	  	     System.out.println("INFOR: Proxy detected!");  	    
	  	     System.out.println("Proxy Host: "+strProxyHost);
	  	     System.out.println("Proxy Port: "+intProxyPort); 
	  	     isDirectConnection = false;
	  	     return true;
		  }else{
			  System.out.println("INFOR: Direct Connection");
			  isDirectConnection = true;
			  return false; 
		  }
        }catch(NullPointerException npe){
           System.out.println("INFOR: Unable to detect Proxy Server. trying direct connection!");
           isDirectConnection = true;
        }catch(UnknownHostException uhe){
          System.err.println("ERROR: Unable to get the IP add of Proxy server.");
          System.err.println("ERROR: strProxyHost");
          uhe.printStackTrace();
        }catch(Exception e){
          System.err.println("ERROR: All other exceptions in detecting proxy");
          e.printStackTrace();
        }
        return false;
	}
	
	
	/**
	 * Polls every 300 ms and returns ARRAY_CONNECTED, ARRAY_VPN_FAILED, Disconnected or TimeOut;
	 * the loop ends only after one is set, so it never returns null.
	 */
	private String detectStatusAndWait(String strCaller){
		
		
        System.out.println("INFOR: detectStatusAndWait is called from "+strCaller); 
        
		String strBack = null;
		boolean isWait = true;
		int count = 0;
		while(isWait){
		
			// Status is read again for each test, so the two checks in one pass may see different
			// values.
			if(netdirectJNI.getVPNStatus()==NetworkDirectJNI.ARRAY_CONNECTED){
				System.out.println("INFOR: VPN is connected sucessfully");
				isWait = false;
				strBack = "ARRAY_CONNECTED";
				
			}else if(netdirectJNI.getVPNStatus()==NetworkDirectJNI.ARRAY_VPN_FAILED){
				System.err.println("ERROR: VPN failed to start!");
				isWait = false;
				strBack = "ARRAY_VPN_FAILED";
				
			}else if(netdirectJNI.isDisconnected()){
				System.err.println("WARNING: VPN disconnected!");
				isWait = false;
				strBack = "Disconnected";
				
			}else if(count > 100){
				System.err.println("WARNING: timeout at connect method");
				isWait = false;
				strBack = "TimeOut";
				
			}
			
			try{
				// The sleep runs even on the pass that ends the loop, adding one more 300 ms delay
				// before returning.
				Thread.sleep(300);
				count++;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return strBack;
	}
}
