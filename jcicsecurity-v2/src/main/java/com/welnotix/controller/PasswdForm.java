/*
 * Shows a small modal dialog that asks for an IC card PIN and hands the typed value back to the
 * caller once the dialog closes. The constructor builds the fixed-position widgets, then registers
 * a listener that moves focus into the password field when the window opens. Key listeners on the
 * field cap the length and enable OK once the minimum is reached. OK or Enter stores the PIN and
 * result code 0 before disposing, and Cancel clears them, so callers read getModelResult and
 * getPasswd only after the modal show call returns.
 */
package com.welnotix.controller;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * 此為一個 PIN Code 輸入對話盒
 * 
 */
public class PasswdForm extends JDialog {
	
	/**
	 * Both stay at their initial values (null, -1) unless OK is used, so closing through the title
	 * bar reads the same as Cancel.
	 */
	private String pd = null;
	private int modelResult = -1;

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JPasswordField edPassword = null;

	private JButton btnOK = null;

	private JButton btnCancel = null;

	/**
	 * Defaults allow 1 to 16 characters; both bounds are read live by the field's key listener, so
	 * a change applies from the next keystroke.
	 */
	private int minPasswdLen = 1;
	private int maxPasswdLen = 16;

	private JLabel lbPin = null;

	/**
	 * Constructor
	 * 
	 * @param f
	 *            the parent frame object of this Pin Code dialog
	 */
	public PasswdForm(Frame f) {
		super(f);
		// Widgets must exist before the focus listener runs, because that listener dereferences
		// edPassword.
		initialize();
		this.setAlwaysOnTop(true);
		this.toFront();
		presetDefaultFocus();
	}

	private void presetDefaultFocus() {
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				requestFocus();
				edPassword.requestFocus(true);
			}
		});
	}

	/**
	 * Preset the pin dialog title with <b>passFormTitle</b>
	 * 
	 * @param passFormTitle
	 *            - the title of the PIN dialog.<br>
	 */
	public void PresetPasswdForm(String passFormTitle) {
		setTitle(passFormTitle);
	}

	/**
	 * Preset the PIN Code inpiut length in the range
	 * 
	 * @param min
	 *            - minimum PIN Code length <br>
	 * @param max
	 *            - maximum PIN Code length<br>
	 */
	void PresetPasswdLengthRange(int min, int max) {
		// Reversed bounds are swapped rather than rejected, e.g. (8, 4) becomes min 4, max 8.
		if (min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}
		minPasswdLen = min;
		maxPasswdLen = max;
	}

	private void initialize() {
		Rectangle rect = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();        
		rect = ge.getMaximumWindowBounds();
		// Places the dialog near screen centre, e.g. bounds 1920x1040 give location (760, 460).
		this.setLocation((rect.width / 2) - 200, (rect.height / 2) - 60);
		this.setSize(241, 108);
		// Being modal, showing the dialog blocks the caller until dispose() in either button
		// handler or the close box.
		this.setModal(true);
		this.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		this.setTitle("請輸入 IC 卡密碼");
		this.setContentPane(getJContentPane());
	}

	private JPanel getJContentPane() {

		if (jContentPane == null) {

			lbPin = new JLabel();
			lbPin.setBounds(new Rectangle(10, 10, 66, 26));
			lbPin.setText("PIN Code : ");
			jContentPane = new JPanel();
			// With no layout manager, the setBounds calls alone decide where each widget sits.
			jContentPane.setLayout(null);
			jContentPane.add(getEdPassword(), null);
			jContentPane.add(getBtnOK(), null);
			jContentPane.add(getBtnCancel(), null);
			jContentPane.add(lbPin, null);
		}
		return jContentPane;
	}

	private JPasswordField getEdPassword() {
		if (edPassword == null) {
			edPassword = new JPasswordField();
			edPassword.setBounds(new Rectangle(75, 10, 146, 26));
			edPassword.setEchoChar('*');
			edPassword.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					// At the maximum length, printable keys from space to 127 are turned into char
					// 0 so nothing more is inserted, while control keys such as Backspace still
					// pass, e.g. with max 16 the 17th letter is dropped.
					if (edPassword.getPassword().length >= maxPasswdLen) {
						char keyChar = e.getKeyChar();
						if (keyChar >= ' ' && keyChar <= 127) {
							e.setKeyChar((char) 0);
							e.setKeyCode(KeyEvent.VK_UNDEFINED);
						}
					}
				}
				
				public void keyReleased(KeyEvent e) {
					// Re-evaluated after every key so deleting below the minimum disables OK
					// again; Enter submits only when the length meets the minimum.
					btnOK.setEnabled(edPassword.getPassword().length >= minPasswdLen);
					if (edPassword.getPassword().length >= minPasswdLen) {
						char keyChar = e.getKeyChar();
						if (keyChar == '\n')
							btnOKClicked(null);
					}
				}
			});
		}
		return edPassword;
	}

	private JButton getBtnOK() {
		if (btnOK == null) {
			btnOK = new JButton();
			btnOK.setBounds(new Rectangle(60, 40, 76, 26));
			// Starts disabled, since the empty field cannot meet a minimum of 1 or more until a
			// key is released.
			btnOK.setEnabled(false);
			btnOK.setText("確定");
			btnOK.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// a disabled button still gets mouse events
					if (btnOK.isEnabled())
						btnOKClicked(e);
				}
			});
		}
		return btnOK;
	}

	private void btnOKClicked(MouseEvent evt) {
		// Copies the field's characters into a String for getPasswd.
		pd = new String(edPassword.getPassword());
		modelResult = 0;
		this.dispose();
	}

	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton();
			btnCancel.setBounds(new Rectangle(145, 40, 76, 26));
			btnCancel.setText("取消");
			btnCancel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					btnCancelClicked(e);
				}
			});
		}
		return btnCancel;
	}

	private void btnCancelClicked(MouseEvent evt) {
		// Resets both results so a Cancel after an earlier OK still reads as cancelled.
		pd = null;
		modelResult = -1;
		this.dispose();
	}

	public int getModelResult() {
		return modelResult;
	}

	public String getPasswd() {
		return pd;
	}

}
