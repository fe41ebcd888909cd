/*
 * Background thread that polls the native layer until isDetectorRunning is cleared, and mirrors
 * the state into the page through JSObject.eval. A logout redirects the page, shared-memory
 * messages go to updateVPNStatus, and connect or disconnect transitions update the buttons. A
 * logout, a VPN failure or an exception from the logout check each clears the flag and ends the
 * loop. waiterMethod and notifierMethod wrap wait and notify on this thread object's monitor.
 */
package net.zenlevik.netdirect;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class NetworkDirectStatusDetector extends Thread {

	private NetworkDirectJNI netdirectJNI;
	private boolean isArrUI = false;
	private JSObject jsobj = null;
	
	public boolean isDetectorRunning = false;

	public NetworkDirectStatusDetector (NetworkDirectJNI netdirectJNI,
			JSObject jsobj, boolean isArrUI) {
		this.netdirectJNI = netdirectJNI;
		this.jsobj = jsobj;
		this.isArrUI = isArrUI;
	}

	public void run() {
		boolean isLogout = false;
		// Holds the last seen connection state, so enableBtn and the button reset run once per
		// transition and not on every pass.
		boolean isConnected = false;
		String msg = "";
		
		isDetectorRunning = true;
		System.out.println("INFOR: detector is running");
		while (isDetectorRunning) {
			try {
				try {
					isLogout = netdirectJNI.isLogout();
				} catch (java.lang.UnsatisfiedLinkError e) {
					// Waits half a second and tries again when the native library isn't linked yet.
					Thread.sleep(500);
					e.printStackTrace();
					continue;
				}
				
				if(isLogout){
					jsobj.eval("this.WebRedirect(1)");
					isDetectorRunning = false;
				}
			} catch (Exception e) {
				isDetectorRunning = false;
				e.printStackTrace();
			}
						
			// Still runs in the pass that saw a logout, because the loop condition is only checked
			// again after the pass ends.
			msg = netdirectJNI.getShareMemMSG();
			
			try{
				// Messages of two characters or fewer are skipped. A null message throws past the
				// JSException handler and ends the thread.
				if(msg.length() > 2){
					// escape the message so it stays inside the JS string literal
					String jsMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"")
							.replace("\r", "\\r").replace("\n", "\\n");
					// Example: a"b is sent as a\"b inside the quoted argument.
					jsobj.eval("this.updateVPNStatus(\"" + jsMsg + "\");");
				}
			}catch(JSException e){
				System.err.println("WARNTING: unable to call js method updateStatus on the page!");
			
			}
			
			if (netdirectJNI.getVPNStatus() == NetworkDirectJNI.ARRAY_CONNECTED) {
				if (!isConnected) {
					System.out.println("INFOR: Enable buttons");
					
					jsobj.eval("this.enableBtn()");
					isConnected = true;
				}
			} else if (netdirectJNI.getVPNStatus() == NetworkDirectJNI.ARRAY_VPN_FAILED) {
				System.err.println("ERROR: VPN failed to start!");
				isDetectorRunning = false;
			} else if ((netdirectJNI.isDisconnected() || netdirectJNI.getVPNStatus() == NetworkDirectJNI.ARRAY_DISCONNECTED)) {
				if (isConnected) {
					jsobj.eval("this.changeBtnText(\"connectVPNBtn\",\"Connect\");");
					jsobj.eval("this.enableBtn()");
					isConnected = false;
				}
			}
		}
	}

	public synchronized void waiterMethod() {
		try {
			wait();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void notifierMethod() {
		try {
			notify();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
