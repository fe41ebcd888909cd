/*
 * Asks a modal Yes/No question over the given applet through JOptionPane. askYesNo is true only
 * for Yes, so No or closing the dialog gives false.
 */
import java.applet.Applet;

import javax.swing.JOptionPane;

/**
 * A small modal Yes/No dialog over the applet.
 */
public class MessageBox {
	private Applet parent;
	private String title = "";

	public MessageBox(Applet parent) {
		this.parent = parent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean askYesNo(String message) {
		return JOptionPane.showConfirmDialog(parent, message, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
