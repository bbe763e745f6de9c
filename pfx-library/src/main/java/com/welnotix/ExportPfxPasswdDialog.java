/*
 * Modal dialog that asks for one certificate password and hands it back through getters once
 * closed. The caller builds it, may call PresetPasswdLengthRange, shows it, and then reads
 * getModelResult: 1 comes with the password from getPfxPasswd, 2 comes with null. Each key release
 * in the password field resets OK from the length rule, and Enter submits when that rule holds.
 * The OK and cancel buttons react to mouse clicks only.
 */
package com.welnotix;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.AccessController;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * 憑證檔案輸出密碼對話盒
 */
public class ExportPfxPasswdDialog extends JDialog {

	// 回傳給呼叫者的變數
	private char [] pfxPassword = null;
	/**
	 * With the default minimum of 0, an empty password passes once any key has been released in
	 * the field.
	 */
	private int  minPasswdLen = 0;
	private int  maxPasswdLen = 16;
	private int  modelResult = 2;


	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPasswordField edPassword = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;
	private JLabel lblPasswd = null;


	/**
	 * This is the default constructor
	 */
	public ExportPfxPasswdDialog(Frame owner) {

		super(owner);
		initialize();

		// Focus is requested in windowOpened, after the window is showing, rather than during
		// construction.
		presetDefaultFocus();
	}


	private void presetDefaultFocus() {

        addWindowListener(new WindowAdapter() {  // 對視窗可以安排事件
            @Override
            public void windowOpened(WindowEvent e) {

                edPassword.requestFocus(true);   // 強制焦點能在password上
            }
        });
	}


	/**
	 * 預設密碼最小長度與最大長度的檢查數據
	 */
	void PresetPasswdLengthRange(int min, int max) {

		// Only swaps reversed bounds: (10, 6) becomes 6 to 10. A minimum of 0 or less is kept as
		// given.
		if (min > max) {

			int tmp = max;

			max = min;
			min = tmp;
		}

		minPasswdLen = min;
		maxPasswdLen = max;
	}


	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {

		Rectangle rect = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		rect = ge.getMaximumWindowBounds();

		// With usable bounds of 1920 by 1040 the dialog opens at x 960 - 200 = 760 and y 520 - 60
		// = 460.
		setLocation(rect.width/2 - 100 * 2, rect.height/2 - 30 * 2);
		setSize(264, 144);
		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("執行憑證匯出");
        setContentPane(getJContentPane());

        lblPasswd.setBackground(jContentPane.getBackground());

        SetTopMostDialog(true);
	}


	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			lblPasswd = new JLabel();
			lblPasswd.setBounds(new Rectangle(8, 8, 241, 25));
			lblPasswd.setText("請輸入憑證密碼：");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jContentPane.add(getEdPassword(), null);
			jContentPane.add(getBtnOK(), null);
			jContentPane.add(getBtnCancel(), null);
			jContentPane.add(lblPasswd, null);
		}
		return jContentPane;
	}


	/**
	 * This method initializes edPassword
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEdPassword() {
		if (edPassword == null) {
			edPassword = new JPasswordField();
			edPassword.setBounds(new Rectangle(8, 32, 241, 30));
			edPassword.setEchoChar('*');  // 密碼使用顯示字元
			edPassword.addKeyListener(new java.awt.event.KeyAdapter() {

				public void keyTyped(java.awt.event.KeyEvent e) {

					// Blocks characters from space (0x20) through delete (0x7F) once maxPasswdLen
					// characters are present; the default limit is 16.
					if (edPassword.getPassword().length >= maxPasswdLen) {

				       	// Ignore the printable characters
		            	char keyChar = e.getKeyChar();
		            	if (keyChar >= KeyEvent.VK_SPACE && keyChar <= KeyEvent.VK_DELETE) {

		            		e.setKeyChar((char)0);
		            		e.setKeyCode(0);
		            	}
					}
				}

				public void keyReleased(java.awt.event.KeyEvent e) {

					// This is the only place that enables OK, so it stays disabled until a key is
					// released in the field.
					btnOK.setEnabled(edPassword.getPassword().length >= minPasswdLen);

					if ((edPassword.getPassword().length >= minPasswdLen)) {

						char keyChar = e.getKeyChar();
						// Enter submits without the button. The event argument is unused, so
						// passing null is harmless.
						if (keyChar == KeyEvent.VK_ENTER) {

							btnOKClicked(null);
						}
					}
				}

			});
		}
		return edPassword;
	}


	/**
	 * This method initializes btnOK
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnOK() {
		if (btnOK == null) {
			btnOK = new JButton();
			btnOK.setEnabled(false);
			btnOK.setLocation(new Point(16, 72));
			btnOK.setSize(new Dimension(105, 25));
			btnOK.setText("確定");
			// A mouse listener, so keyboard activation of the button (an ActionEvent) does not
			// submit. Enter in the field is handled separately. A disabled button still gets
			// mouse events, so a click counts only while the length rule holds.
			btnOK.addMouseListener(new java.awt.event.MouseAdapter() {

				public void mouseClicked(java.awt.event.MouseEvent e) {

					if (btnOK.isEnabled())
						btnOKClicked(e);
				}
			});
		}
		return btnOK;
	}


	/**
	 * 在對話盒裡，使用者點選 [確定] 按鈕時呼叫的函式
	 */
	private void btnOKClicked(java.awt.event.MouseEvent evt) {

		// Keeps the new array from getPassword; getPfxPasswd returns this same reference.
		pfxPassword = edPassword.getPassword();
		modelResult = 1;

		this.dispose();
	}


	/**
	 * This method initializes btnCancel
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton();
			btnCancel.setText("取消");
			btnCancel.setSize(new Dimension(105, 25));
			btnCancel.setLocation(new Point(136, 72));
			btnCancel.addMouseListener(new java.awt.event.MouseAdapter() {

				public void mouseClicked(java.awt.event.MouseEvent e) {

					btnCancelClicked(e);
				}

			});
		}
		return btnCancel;
	}


	/**
	 * 在對話盒裡，使用者點選 [取消] 按鈕時呼叫的函式
	 */
	private void btnCancelClicked(java.awt.event.MouseEvent evt) {

		// Drops any earlier password so getPfxPasswd returns null. Closing through the window
		// frame skips this method and keeps the initial 2 and null.
		pfxPassword = null;
		modelResult = 2;

		this.dispose();
	}


	/**
	 * 取得使用者在對話盒按的是 [確定] 或是 [取消]。
	 * 等於 1 時表示按下的是 [確定] 按鈕，等於 2 時表示按下的是 [取消] 按鈕。
	 *
	 * @return 回傳使用者在對話盒選取的事件。
	 */
	public int getModelResult() {

		return modelResult;
	}


	/**
	 * 取得在對話盒輸入的密碼
	 * @return 回傳使用者在對話盒中輸入的密碼
	 */
	public char[] getPfxPasswd() {

		return pfxPassword;
	}


	/**
	 * Builds a TopMostWindowAction for this dialog and runs it under
	 * AccessController.doPrivileged; it is called once from initialize.
	 */
	private void SetTopMostDialog(boolean mode) {

		TopMostWindowAction action = new TopMostWindowAction(this, mode);
		AccessController.doPrivileged(action);
	}
}
