/*
 * Shows system log lines in a Swing window and keeps them current while it is open. The
 * constructor builds a text area with File, Edit and Help menus, then starts a thread running
 * readLogFile, which reopens /var/log/messages, appends new lines to one growing buffer, shows it
 * and waits three seconds before the next pass. The OnlyArrayLog item toggles bFilter, which keeps
 * only lines containing "arrayjavalog" or "array_vpnc". Quit and window closing both clear bExit
 * to stop the reader and re-enable the parent's log button.
 */
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class NotePad extends JFrame {
	
	/*
	* @param bFilter is a flag of filtering log	
	*/
	boolean bFilter;
	/*
	* @param filelength is need by randomfile access
	*/
	long filelength;
	/*
	* @param bFileEnd is a flag if "logger" get to the end of "messages" File
	*/
	boolean bFileEnd;
	/*
	* @param text is a textarea which is used for displaying messages to user
	*/
	final JTextArea text;
	
	/*
	* @param bExit is mean one thread if exit
	*/
	volatile boolean bExit;
	
	/**
	 * Parent installer window; supplies the start time string, the version text, and the flag and
	 * button reset on close.
	 */
	private LinuxVPNInstaller m_parent;

	/**
	 * The buffer s lives for the whole method and is never cleared, so each pass adds to it and
	 * setText shows every line kept so far, with the caret moved to the end.
	 */
	public void readLogFile(){
		StringBuffer s = new StringBuffer();
		
		// bExit starts true; it is checked only here, so once cleared the thread finishes its
		// current pass and sleep before returning.
		while(bExit){
			RandomAccessFile rf = null;
			try {
				// Reopened on each pass, so the pointer starts at zero and later passes must seek
				// to filelength.
				rf = new RandomAccessFile("/var/log/messages","r");
				
				if(rf == null){
					Thread.sleep(2000);
					continue;
				}
				if(!bFileEnd){
					// According to time stamp, read all
					boolean bTimeStamp = false;
					// filelength is zero here, so the whole file is scanned. The line holding the
					// start time only sets bTimeStamp and is not kept; for lines "a", "x <start>
					// y", "b arrayjavalog" with the filter on, only the third is appended.
					while(filelength < rf.length()){
						String tmp = rf.readLine();
		        		if(tmp.indexOf(m_parent.m_StartTime) != -1){
		        			bTimeStamp = true;
		        		}else if(bFilter){
		        			if((tmp.indexOf("arrayjavalog") != -1) && (bTimeStamp)){
		        				s.append(tmp+"\n");
			        		}
			        		if((tmp.indexOf("array_vpnc") != -1) && (bTimeStamp)){
			        			s.append(tmp+"\n");
			        		}
		        		}else{
			        		if(bTimeStamp){
			        			s.append(tmp+"\n");
			        		}
		        		}
						filelength = rf.getFilePointer();
					}	
					// Later passes take the else branch, which no longer looks for the start time.
					bFileEnd = true;
					filelength = rf.length();
					text.setText(s.toString());
					text.setCaretPosition(s.length());
				}else{
					// the log was rotated: read the new file from its start
					if(filelength > rf.length())
						filelength = 0;
					// Resumes where the last pass stopped; after the reset above, a shorter
					// rotated file is read from its first byte.
					rf.seek(filelength);
					
					while(filelength < rf.length()){
						String tmp = rf.readLine();
						// bFilter is read per line, so toggling it affects only lines read
						// afterwards; lines already in the buffer stay.
						if(bFilter){
		        			if(tmp.indexOf("arrayjavalog") != -1){
		        				s.append(tmp+"\n");
			        		}
			        		if(tmp.indexOf("array_vpnc") != -1){
			        			s.append(tmp+"\n");
			        		}
		        		}else{ // bFilter is false, read all
		        			s.append(tmp+"\n");
		        		}
						filelength = rf.getFilePointer();		
					}
					
					text.setText(s.toString());
					text.setCaretPosition(s.length());
				}
				
			} catch (Exception e) {
				  // Replaces the displayed log with the message; the next successful pass shows
				  // the buffer again.
				  text.setText(e.getMessage());
			} finally{
				if(rf != null){
					try {
						rf.close();
					} catch (Exception e) {
						e.getMessage();
					}
				}
			}
			
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	/**
	 * Filtering starts on, matching the initially checked OnlyArrayLog item, and filelength starts
	 * at zero so the first pass reads the whole file.
	 */
	public NotePad(LinuxVPNInstaller parent) {
	
		super("Linux L3VPN Log");
		
		bFilter = true;
	    filelength = 0;
		bFileEnd = false;
		text = new JTextArea();
		text.setToolTipText("Get related information from system log.");
		bExit = true;
		m_parent = parent;
		
		addWindowListener(new WindowAdapter(){
			// dispose closes the window and clearing bExit lets the reader thread end; the
			// parent's flag and log button are then set back to enabled.
			public void windowClosing(WindowEvent e){
				dispose();
				bExit = false;
				
				//enable
				m_parent.bnotepadvisual = true;
				m_parent.JavaLogBtn.setEnabled(true);
				m_parent.JavaLogBtn.setForeground(Color.black);
				m_parent.JavaLogBtn.repaint();
			}
		});
		  
		final JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1,1));
        panel.add(new JScrollPane(text));
        getContentPane().add(panel);
          
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        JMenu fileMenu = new JMenu("File");
        JMenu editMenu = new JMenu("Edit");
        JMenu helpMenu = new JMenu("Help");
        
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(helpMenu);
        
        //using thread to get log from "messages" File. 
        new Thread(){
        	public void run(){
        		  // Runs the polling loop off the event thread, so the constructor returns at
        		  // once; this thread also calls setText.
        		  readLogFile();
        	}
        }.start();
        
        /*
         * QUIT menu items
         */
        JMenuItem quitItem = new JMenuItem("Quit");
        quitItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
        	dispose();
        	bExit = false;
        	
            //enable UI
			m_parent.bnotepadvisual = true;
			m_parent.JavaLogBtn.setEnabled(true);
			m_parent.JavaLogBtn.setForeground(Color.black);
			m_parent.JavaLogBtn.repaint();
          }
        });
        quitItem.setMnemonic('Q');
        // The final true makes the shortcut fire on key release rather than press.
        quitItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_Q, InputEvent.CTRL_MASK, true));
        
        /*
         * Save As menu items
         */
        JMenuItem saveAsItem = new JMenuItem("Save As");
        saveAsItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
        	JFileChooser dialog = new JFileChooser();
            dialog.setApproveButtonText("Saveas");
            dialog.setDialogTitle("Save File");
            dialog.showSaveDialog(panel);
            File f = dialog.getSelectedFile();
            if (f == null) {
            	return;
            }
            
            FileOutputStream fos = null;
            
            try {
				fos = new FileOutputStream(f);
			} catch (FileNotFoundException e1) {
				System.out.println(e1.getMessage());
			}
			// If the file could not be opened, the error goes only to standard output and nothing
			// is written.
			if (fos == null) {
				return;
			}
			
			String s= text.getText(); 
			try {
				// getBytes encodes the text with the platform default charset.
				fos.write(s.getBytes());
			} catch (IOException e1) {
				System.out.println(e1.getMessage());
				JOptionPane.showMessageDialog(panel, e1.getMessage(), "Save File", JOptionPane.ERROR_MESSAGE);
			}
			
			try {
				fos.close();
			} catch (IOException e1) {
				System.out.println(e1.getMessage());
			} 
          }
        });
        
        saveAsItem.setMnemonic('S');
        saveAsItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_S, InputEvent.CTRL_MASK, true));
        
        /*
         * CopyAll menu items
         */
        JMenuItem copyAllItem = new JMenuItem("CopyAll");
        copyAllItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
        	// Selecting everything first makes copy put the whole text on the clipboard.
        	text.selectAll();
        	text.copy();
          }
        });
        
        copyAllItem.setMnemonic('o');
        copyAllItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_O, InputEvent.CTRL_MASK, true));
        
        /*
         * OnlyArrayLog menu items
         */
        JCheckBoxMenuItem OnlyArrayLogItem = new JCheckBoxMenuItem("OnlyArrayLog", true);
        OnlyArrayLogItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {	
        	  // Flips the flag on each click, keeping it in step with the check mark.
        	  if(bFilter)
        		  bFilter = false;
        	  else
        		  bFilter = true;
          }
        });
        OnlyArrayLogItem.setMnemonic('L');
        OnlyArrayLogItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_L, InputEvent.CTRL_MASK, true));
        
        /*
         * About menu items
         */
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {	 
           
		   // Version Info here
			int MESSAGE_TYPE = JOptionPane.PLAIN_MESSAGE; 
			String TITLE  = "About";

			String productInfo = "logger Version " + m_parent.vpnc_version+"\n"; 
			productInfo += "Copyright (c) 2006-2009, Example\n" +
							"Software, Inc\n" +
							"Support Red Hat Linux,SUSE Linux,\n" +
							"Fedora Linux and Ubuntu Linux";

			JOptionPane.showMessageDialog(panel, productInfo, TITLE, MESSAGE_TYPE);
	  
          }
        });
        
       
        fileMenu.add(saveAsItem);
        fileMenu.add(quitItem);
        editMenu.add(copyAllItem);
        editMenu.add(OnlyArrayLogItem);
        helpMenu.add(aboutItem);
        
	}
	
}
