/*
 * Modal dialog that collects a certificate exchange file location, the old password and a new
 * password typed twice, then reports the outcome through getters once it closes. The caller
 * constructs it, may call the preset methods to fill or lock fields, shows it, and then reads
 * getModelResult; on 1 it also reads getOldPasswd and getNewPasswd. The browse button and the
 * preset methods keep pfxFilepath and pfxFilename, which checkOkButton joins with the platform
 * separator to test whether the file exists. Each key release in a password field and each preset
 * call reruns checkOkButton, which sets OK from the file check and the minimum length of all three
 * fields.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.AccessController;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

/**
 * 變更憑證檔案密碼對話盒
 */
public class ChangePfxPasswdDialog extends JDialog {

	// 回傳給呼叫者的變數
	private char [] oldPassword = null;
	private char [] newPassword = null;
	private String pfxFilepath = null;
	private String pfxFilename = null;
	/**
	 * Length bounds in characters. The keyTyped handlers stop printable keys once a field holds
	 * maxPasswdLen characters, and checkOkButton needs at least minPasswdLen in every field;
	 * PresetPasswdLengthRange replaces both.
	 */
	private int  minPasswdLen = 1;
	private int  maxPasswdLen = 16;
	/**
	 * 1 after OK with matching new passwords, -1 after OK with a mismatch, and 2 before any button
	 * and after cancel; closing through the window frame leaves whatever value it already has.
	 */
	private int  modelResult = 2;
	private Frame parent = null;
	/**
	 * Filled from the file.separator system property in the constructor, e.g. "/" on Unix-like
	 * systems, and used to join pfxFilepath and pfxFilename.
	 */
	private String fileSeparator = "";

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel lblCertName = null;
	private JButton btnSelectFile = null;
	private JScrollPane panCertName = null;
	private JTextPane edCertName = null;
	private JLabel lblOldPass = null;
	private JLabel lblNewPass = null;
	private JLabel lblCfmPass = null;
	private JPasswordField edOldPass = null;
	private JPasswordField edNewPass = null;
	private JPasswordField edCfmPass = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;


	/**
	 * This is the default constructor
	 */
	public ChangePfxPasswdDialog(Frame owner) {

		super(owner);
		initialize();

		fileSeparator = System.getProperty("file.separator");
		// Kept as the owner passed to localFileSelect when the browse button is pressed.
		parent = owner;

        addWindowListener(new WindowAdapter() {  // 對視窗可以安排事件
            @Override
            public void windowOpened(WindowEvent e) {
            	edOldPass.requestFocus(true);  //強制焦點能在原密碼欄位上
            }
        });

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

		// Offsets from the centre of the usable screen area: with bounds of 1920 by 1040 the
		// dialog opens at x 960 - 300 = 660 and y 520 - 400 = 120.
		setLocation(rect.width/2 - 150 * 2, rect.height/2 - 200 * 2);
		setSize(300, 415);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("變更憑證檔案密碼");
		setModal(true);
        setContentPane(getJContentPane());
        setResizable(false);
        setName("ChangePfxPasswdDialog");

        // Top-most mode is on from construction; the browse handler switches it off and back on
        // around file selection.
        SetTopMostDialog(true);
	}


	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			lblCfmPass = new JLabel();
			lblCfmPass.setBounds(new Rectangle(8, 280, 273, 25));
			lblCfmPass.setText("請確認新的憑證密碼 :");
			lblNewPass = new JLabel();
			lblNewPass.setBounds(new Rectangle(8, 216, 273, 25));
			lblNewPass.setText("請輸入新的憑證密碼 :");
			lblCertName = new JLabel();
			lblCertName.setBounds(new Rectangle(8, 8, 193, 25));
			lblCertName.setText("請指定您的憑證檔案儲存位置 :");
			lblOldPass = new JLabel();
			lblOldPass.setBounds(new Rectangle(8, 152, 273, 25));
			lblOldPass.setText("請輸入原憑證密碼 :");
			jContentPane = new JPanel();
			// Null layout, so each component depends on the absolute bounds set in its getter; the
			// three password fields sit at y 176, 240 and 304, each under its label.
			jContentPane.setLayout(null);
			jContentPane.add(getBtnSelectFile(), null);
			jContentPane.add(getPanCertName(), null);
			jContentPane.add(lblOldPass, null);
			jContentPane.add(lblCertName, null);
			jContentPane.add(getEdOldPass(), null);
			jContentPane.add(lblNewPass, null);
			jContentPane.add(getEdNewPass(), null);
			jContentPane.add(lblCfmPass, null);
			jContentPane.add(getEdCfmPass(), null);
			jContentPane.add(getBtnOK(), null);
			jContentPane.add(getBtnCancel(), null);
		}
		return jContentPane;
	}


	/**
	 * This method initializes btnSelectFile
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnSelectFile() {
		if (btnSelectFile == null) {
			btnSelectFile = new JButton();
			btnSelectFile.setBounds(new Rectangle(200, 8, 81, 25));
			btnSelectFile.setActionCommand("");
			btnSelectFile.setText("瀏覽");
			btnSelectFile.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {

					String pfxFile = null;

					// Top-most mode is lifted only while localFileSelect runs, starting in
					// pfxFilepath, and is restored straight after.
					SetTopMostDialog(false);
					pfxFile = CryptoMethod.localFileSelect(parent, "請選擇憑證交換檔", pfxFilepath);
					SetTopMostDialog(true);

					// A null result clears the displayed name but leaves pfxFilepath and
					// pfxFilename at their earlier values, so checkOkButton still judges the last
					// chosen or preset file.
					if (null == pfxFile) {

						pfxFile = "";

					} else {

						// For /home/u/a.pfx, getParent gives /home/u and getName gives a.pfx;
						// checkOkButton later joins them back together.
						File file = new File(pfxFile);
						pfxFilepath = file.getParent();
						pfxFilename = file.getName();
					}

					edCertName.setText(pfxFile);
					checkOkButton();
				}
			});
		}
		return btnSelectFile;
	}


	/**
	 * This method initializes panCertName
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getPanCertName() {
		if (panCertName == null) {
			panCertName = new JScrollPane();
			panCertName.setBounds(new Rectangle(8, 32, 273, 113));
			panCertName.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			panCertName.setViewportView(getEdCertName());
			panCertName.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		}
		return panCertName;
	}


	/**
	 * This method initializes edCertName
	 *
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getEdCertName() {
		if (edCertName == null) {

			try {

				edCertName = new JTextPane();
				edCertName.setText("");
				// Read-only, so the shown location changes only through the browse button or the
				// preset methods.
				edCertName.setEditable(false);

			} catch (Exception e) {

				edCertName = new JTextPane();
				edCertName.setText("");
				edCertName.setEditable(false);
			}
		}

		return edCertName;
	}


	/**
	 * This method initializes edOldPass
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEdOldPass() {
		if (edOldPass == null) {
			edOldPass = new JPasswordField();
			edOldPass.setBounds(new Rectangle(8, 176, 273, 33));
			edOldPass.addKeyListener(new java.awt.event.KeyAdapter() {

				public void keyTyped(java.awt.event.KeyEvent e) {

					// Once the field already holds maxPasswdLen characters, a typed character from
					// space (0x20) through delete (0x7F) is replaced with char 0 so it is not
					// inserted. Characters outside that range still get through, and text set by
					// presetOldPasswd is not trimmed.
					if (edOldPass.getPassword().length >= maxPasswdLen) {

				       	// Ignore the printable characters
		            	char keyChar = e.getKeyChar();
		            	if (keyChar >= KeyEvent.VK_SPACE && keyChar <= KeyEvent.VK_DELETE) {

		            		e.setKeyChar((char)0);
		            		e.setKeyCode(0);
		            	}
					}
				}

				public void keyReleased(java.awt.event.KeyEvent e) {

					// Runs after every key, deletions included, so the OK state follows each edit.
					checkOkButton();
				}

			});

		}
		return edOldPass;
	}


	/**
	 * This method initializes edNewPass
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEdNewPass() {
		if (edNewPass == null) {
			edNewPass = new JPasswordField();
			edNewPass.setBounds(new Rectangle(8, 240, 273, 33));
			edNewPass.addKeyListener(new java.awt.event.KeyAdapter() {

				public void keyTyped(java.awt.event.KeyEvent e) {

					// Same length limit as the old-password field.
					if (edNewPass.getPassword().length >= maxPasswdLen) {

				       	// Ignore the printable characters
		            	char keyChar = e.getKeyChar();
		            	if (keyChar >= KeyEvent.VK_SPACE && keyChar <= KeyEvent.VK_DELETE) {

		            		e.setKeyChar((char)0);
		            		e.setKeyCode(0);
		            	}
					}
				}

				public void keyReleased(java.awt.event.KeyEvent e) {

					checkOkButton();
				}

			});
		}
		return edNewPass;
	}


	/**
	 * This method initializes edCfmPass
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEdCfmPass() {
		if (edCfmPass == null) {
			edCfmPass = new JPasswordField();
			edCfmPass.setBounds(new Rectangle(8, 304, 273, 33));
			edCfmPass.addKeyListener(new java.awt.event.KeyAdapter() {

				public void keyTyped(java.awt.event.KeyEvent e) {

					// Same length limit as the old-password field.
					if (edCfmPass.getPassword().length >= maxPasswdLen) {

				       	// Ignore the printable characters
		            	char keyChar = e.getKeyChar();
		            	if (keyChar >= KeyEvent.VK_SPACE && keyChar <= KeyEvent.VK_DELETE) {

		            		e.setKeyChar((char)0);
		            		e.setKeyCode(0);
		            	}
					}
				}

				public void keyReleased(java.awt.event.KeyEvent e) {

					checkOkButton();
				}

			});
		}
		return edCfmPass;
	}


	/**
	 * This method initializes btnOK
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnOK() {
		if (btnOK == null) {
			btnOK = new JButton();
			btnOK.setBounds(new Rectangle(24, 344, 105, 25));
			btnOK.setText("確定");
			// Starts disabled; checkOkButton is the only place that enables it.
			btnOK.setEnabled(false);
			btnOK.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {

					btnOKClicked(e);
				}
			});
		}
		return btnOK;
	}


	/**
	 * 使用者點選 [確定] 按鈕時呼叫的函式
	 * 新密碼與確認密碼不一致時，結果為 -1。
	 */
	private void btnOKClicked(java.awt.event.ActionEvent evt) {

		char [] pass1 = edNewPass.getPassword();
		char [] pass2 = edCfmPass.getPassword();

		// Both results are reset first, so after a mismatch the getters return null.
		oldPassword = null;
		newPassword = null;

		// Arrays.equals compares length and every char. For example, "abc" against "abd" gives
		// false and modelResult -1. The old password is not checked here.
		if (Arrays.equals(pass1, pass2)) {

			// getPassword returns a new array on each call, so these arrays are separate from
			// pass1 and pass2.
			oldPassword = edOldPass.getPassword();
			newPassword = edNewPass.getPassword();

			modelResult = 1;

		} else {

			modelResult = -1;
		}

		// Disposing ends the modal wait, so the caller's show call returns and the caller can read
		// the results.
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
			btnCancel.setBounds(new Rectangle(160, 344, 105, 25));
			btnCancel.setText("取消");
			btnCancel.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {

					// Arrays from an earlier OK are overwritten with spaces, so any reference a
					// caller got through the getters also sees blanks.
					if (oldPassword != null) {

		            	Arrays.fill(oldPassword, ' ');
		            }

		            if (newPassword != null) {

		            	Arrays.fill(newPassword, ' ');
		            }

		            // After cancel, getPfxFilePath and getPfxFileName return empty strings rather
		            // than the earlier choice.
		            pfxFilepath = "";
		            pfxFilename = "";
					modelResult = 2;

					dispose();
				}
			});
		}
		return btnCancel;
	}


	/**
	 * Helper function
	 */
	private void checkOkButton() {

		// filename stays null unless both parts are non-empty. In that case the method returns
		// without touching OK, and its previous state stands.
		String filename = null;

		if (pfxFilepath != null && pfxFilepath.length() > 0 &&
			pfxFilename != null && pfxFilename.length() > 0) {

			// A trailing separator is not doubled: /home/u/ with a.pfx gives /home/u/a.pfx, and
			// /home/u gives the same result.
			if (pfxFilepath.endsWith(fileSeparator)) {

				filename = pfxFilepath + pfxFilename;

			} else {

				filename = pfxFilepath + fileSeparator + pfxFilename;
			}
		}

		if (filename != null) {

			// Each field needs at least minPasswdLen characters and the joined file must exist.
			// With the default minimum of 1, any empty field keeps OK disabled.
			btnOK.setEnabled(
					edOldPass.getPassword().length >= minPasswdLen &&
					edNewPass.getPassword().length >= minPasswdLen &&
					edCfmPass.getPassword().length >= minPasswdLen &&
					CryptoMethod.localFileExist(filename));
		}
	}


	/**
	 * 預設密碼最小長度與最大長度的檢查數據
	 */
	void PresetPasswdLengthRange(int min, int max) {

		// Swaps reversed bounds and raises a minimum below 1 to 1: (8, 4) becomes 4 to 8, and (0,
		// 12) becomes 1 to 12. It does not recheck OK or trim text already entered.
		if (min > max) {

			int tmp = max;

			max = min;
			min = tmp;
		}

		if (min <= 0) {

			min = 1;
		}

		minPasswdLen = min;
		maxPasswdLen = max;
	}


	/**
	 * 取得使用者在對話盒按的是 [確定] 或是 [取消]。
	 * 等於 1 時表示按下的是 [確定] 按鈕，等於 2 時表示按下的是 [取消] 按鈕。
	 *
	 * @return 回傳使用者在對話盒選取的事件。
	 */
	public int getModelResult() {

		// Also -1 after OK with mismatched new passwords, as set in btnOKClicked.
		return modelResult;
	}


	/**
	 * 取得在對話盒輸入的密碼（原密碼與新密碼）
	 *
	 * @return 回傳使用者在對話盒中輸入的舊密碼
	 * @see #getNewPasswd()
	 */
	public char[] getOldPasswd() {

		// Returns the field itself. It is null until OK succeeds, and cancel blanks it with
		// spaces.
		return oldPassword;
	}


	/**
	 * 取得在對話盒輸入的密碼（原密碼與新密碼）
	 *
	 * @return 回傳使用者在對話盒中輸入的新密碼
	 * @see #getOldPasswd()
	 */
	public char[] getNewPasswd() {

		return newPassword;
	}


	/**
	 * 新增預設瀏覽憑證檔案的路徑
	 *
	 * @param path 指定憑證檔案要儲存的路徑。
	 */
	public void presetPfxFilepath(String path) {

		// Both edCertName and btnSelectFile already exist after construction. The full name is
		// shown only once pfxFilename is also set, so the two presets can be called in either
		// order.
		pfxFilepath = path;
		edCertName.setText("");

		if (pfxFilepath != null && pfxFilepath.length() > 0 &&
			pfxFilename != null && pfxFilename.length() > 0) {

			String filename = null;
			if (pfxFilepath.endsWith(fileSeparator)) {

				filename = pfxFilepath + pfxFilename;

			} else {

				filename = pfxFilepath + fileSeparator + pfxFilename;
			}

			edCertName.setText(filename);
			// A preset that names an existing file disables browsing, which fixes the location. If
			// the file is missing, browsing stays enabled.
			btnSelectFile.setEnabled(!CryptoMethod.localFileExist(filename));
		}

		checkOkButton();
	}


	/**
	 * 取得預設瀏覽憑證檔案的路徑名稱
	 *
	 * @return 預設要存放憑證檔案的路徑。
	 * @see #presetPfxFilepath(String)
	 */
	public String getPfxFilePath() {

		return pfxFilepath;
	}


	/**
	 * 新增預設欲儲存的憑證檔案名稱
	 *
	 * @param name 指定憑證檔案的名稱。（不包括儲存路徑）
	 * @see #presetPfxFilepath(String)
	 */
	public void presetPfxFilename(String name) {

		// Mirrors presetPfxFilepath for the name part; whichever of the two runs second fills the
		// display.
		pfxFilename = name;
		edCertName.setText("");

		if (pfxFilepath != null && pfxFilepath.length() > 0 &&
			pfxFilename != null && pfxFilename.length() > 0) {

			String filename = null;
			if (pfxFilepath.endsWith(fileSeparator)) {

				filename = pfxFilepath + pfxFilename;

			} else {

				filename = pfxFilepath + fileSeparator + pfxFilename;
			}

			edCertName.setText(filename);
			btnSelectFile.setEnabled(!CryptoMethod.localFileExist(filename));
		}
		checkOkButton();
	}


	/**
	 * 取得預設欲儲存憑證檔案的名稱
	 *
	 * @return 預設要儲存的憑證檔案名稱（不包括路徑）。
	 * @see #presetPfxFilename(String)
	 */
	public String getPfxFileName() {

		return pfxFilename;
	}


	/**
	 * 預先填入使用者憑證的密碼
	 *
	 * @param oldPasswd 指定預設憑證密碼。
	 */
	public void presetOldPasswd(String oldPasswd) {

		// oldPasswd must not be null, because its length is read next. A value that meets
		// minPasswdLen locks the field against edits; a shorter one stays editable.
		edOldPass.setText(oldPasswd);

		if (oldPasswd.length() >= minPasswdLen) {

			edOldPass.setEnabled(false);
		}

		checkOkButton();
	}


	/**
	 * 預先填入使用者憑證的密碼
	 *
	 * @param newPasswd 指定預設憑證密碼。
	 */
	public void presetNewPasswd(String newPasswd) {

		// The new and confirm fields get the same text, so the match check in btnOKClicked passes
		// unless the user edits a field left enabled.
		edNewPass.setText(newPasswd);
		edCfmPass.setText(newPasswd);

		if (newPasswd.length() >= minPasswdLen) {

			edNewPass.setEnabled(false);
			edCfmPass.setEnabled(false);
		}

		checkOkButton();
	}


	/**
	 * Builds a TopMostWindowAction with this dialog and the flag, then runs it under
	 * AccessController.doPrivileged. It is called from initialize and around file selection.
	 */
	private void SetTopMostDialog(boolean mode) {

		TopMostWindowAction action = new TopMostWindowAction(this, mode);
		AccessController.doPrivileged(action);
	}
}
