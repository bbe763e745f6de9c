/*
 * A modal, always-on-top dialog that collects a certificate file location and one or two passwords
 * for it. In file mode the Browse button picks an existing file. In folder mode it picks a folder
 * and appends the preset file name to it. Either path updates pfxFilepath and pfxFilename and then
 * calls checkOkButton, which also runs after every key release and every preset call. OK copies
 * both password fields and sets the result to 1 before disposing, while Cancel blanks the stored
 * values and sets it to 2. Because the dialog is modal, the getters hold the user's choice once it
 * has been closed.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.AccessController;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

/**
 * 載入或更新pfx密碼畫面
 */
public class SelectPfxPathDialog extends JDialog {

	/**
	 * These are filled only by OK (with the field texts) or by Cancel (with empty strings), so
	 * they stay null if the window is closed from its frame.
	 */
	private String pfxPassword  = null;
	private String pfxPassword2 = null;
	private String pfxFilepath = null;
	private String pfxFilename = null;
	/**
	 * These are the password length bounds. The minimum decides whether OK can be enabled, and the
	 * maximum stops printable characters from being typed. Only PresetPasswdLengthRange changes
	 * them.
	 */
	private int minPasswdLen = 1;
	private int maxPasswdLen = 16;
	/**
	 * The result starts at 2, so closing the window from its frame reads the same as Cancel.
	 */
	private int modelResult = 2;
	private Frame parent = null;
	/**
	 * It is set in the constructor and used by checkOkButton and the preset methods to join the
	 * folder and the file name.
	 */
	private String fileSeparator = "";
	/**
	 * When false, Browse picks an existing file and OK needs that file to exist. When true, Browse
	 * picks a folder, the preset name is appended, and OK needs both password fields filled.
	 */
	private boolean folderMode = false;

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JButton btnSelectFile = null;
	private JScrollPane panCertName = null;
	private JLabel lblCertName = null;
	private JTextPane edCertName = null;
	private JLabel lblCertPass = null;
	private JLabel lblCertPass2 = null;
	private JPasswordField edCertPass = null;
	private JPasswordField edCertPass2 = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;


	/**
	 * The components are built first so that the window listener below can refer to edCertPass.
	 */
	public SelectPfxPathDialog(Frame owner) {
		super(owner);
		initialize();
		fileSeparator = System.getProperty("file.separator");
		parent = owner;

		// 畫面開啟時將cursor移到編輯框中
		addWindowListener(new WindowAdapter() {
			// Puts the caret in the first password field as soon as the window appears.
			public void windowOpened(WindowEvent e) {
				edCertPass.requestFocus(true);
			}
		});
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize()
	{
		Rectangle rect =null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		rect = ge.getMaximumWindowBounds();

		// Centres the dialog using the usable screen area. For example, a 1920x1040 area gives a
		// position of (810, 380).
		this.setLocation((rect.width-300)/2, (rect.height-280)/2);
		this.setSize(300, 320);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setTitle("安裝憑證");
		// Because the dialog is modal, showing it blocks the caller until OK, Cancel or the window
		// close disposes it.
		this.setModal(true);
		this.setContentPane(getJContentPane());
		this.setResizable(false);

		// 將對話框設成重疊視窗(永遠不被擋住)
		SetTopMostDialog(true);
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// The pane is built once and uses a null layout, so each component's bounds fix its place.
		if(jContentPane == null) {
			lblCertPass = new JLabel();
			lblCertPass.setBounds(new Rectangle(8, 163, 273, 25));
			lblCertPass.setText("請設定憑證密碼 :");
			lblCertPass2 = new JLabel();
			lblCertPass2.setBounds(new Rectangle(8, 205, 273, 25));
			lblCertPass2.setText("請確認憑證密碼 :");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			lblCertName = new JLabel();
			lblCertName.setText("請設定安裝憑證的檔案名稱及路徑 :");
			lblCertName.setBounds(new Rectangle(8, 8, 220, 25));
			jContentPane.add(lblCertName, null);
			jContentPane.add(getBtnSelectFile(), null);
			jContentPane.add(getPanCertName(), null);
			jContentPane.add(lblCertPass, null);
			jContentPane.add(getEdCertPass(), null);
			jContentPane.add(lblCertPass2, null);
			jContentPane.add(getEdCertPass2(), null);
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
		if(btnSelectFile == null) {
			btnSelectFile = new JButton();
			btnSelectFile.setBounds(new Rectangle(217, 8, 65, 25));
			btnSelectFile.setText("瀏覽");
			btnSelectFile.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String pfxFile = null;

					if (folderMode) {
						// 選擇資料夾
						String pfxFolder = null;

						// Top-most is turned off while the chooser is open and back on afterwards,
						// so the chooser can appear above this dialog.
						SetTopMostDialog(false);
						pfxFolder = CryptoMethod.localPathSelect(parent, "請設定安裝憑證的檔案名稱及路徑", pfxFilepath);
						SetTopMostDialog(true);
						// A null result counts as no selection and clears the folder, which keeps
						// OK disabled.
						if (pfxFolder == null) {
							pfxFilepath = "";
						} else {
							pfxFilepath = pfxFolder;
							if (!pfxFolder.endsWith(File.separator))
								pfxFolder += File.separator;
							pfxFolder += pfxFilename;
						}
						edCertName.setText(pfxFolder);
					} else {
						// 選擇檔案
						SetTopMostDialog(false);
						pfxFile = CryptoMethod.localFileSelect(parent, "選擇憑證檔案", pfxFilepath);
						SetTopMostDialog(true);
						// A null result clears the path, the name and the display. Otherwise the
						// picked file is split into its parent folder and its name.
						if (pfxFile == null) {
							pfxFile = "";
							pfxFilepath = "";
							pfxFilename = "";
						} else {
							File file = new File(pfxFile);
							pfxFilepath = file.getParent();
							pfxFilename = file.getName();
						}
						edCertName.setText(pfxFile);
					}
					// Each selection re-evaluates OK, because the path it checks has just changed.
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
		if(panCertName == null) {
			panCertName = new JScrollPane();
			// There is no horizontal scroll bar, so a long path is shown by vertical scrolling in
			// the read-only pane.
			panCertName.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			panCertName.setBounds(new Rectangle(8, 34, 273, 113));
			panCertName.setViewportView(getEdCertName());
			panCertName
					.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		}
		return panCertName;
	}

	/**
	 * This method initializes edCertName
	 *
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getEdCertName() {
		if(edCertName == null) {
			try {
				// Certificate path
				edCertName = new JTextPane();
				edCertName.setEditable(false);
			} catch (Exception e) {
				edCertName = new JTextPane();
				edCertName.setEditable(false);
			}
		}
		return edCertName;
	}

	/**
	 * This method initializes edCertPass
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEdCertPass() {
		if(edCertPass == null) {
			edCertPass = new JPasswordField();
			edCertPass.setBounds(new Rectangle(110, 158, 150, 33));
			edCertPass.setEchoChar('*');
			// for password text field
			edCertPass.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					// Once the field holds maxPasswdLen characters, a typed character in the range
					// 0x20 to 0x7F is replaced by char 0, so it is not added. Backspace (0x08)
					// falls outside the range and still works.
					if ( edCertPass.getPassword().length >= maxPasswdLen ){
						char ch = e.getKeyChar();
						if ( ch >= 0x20 && ch <= 0x7F ) {
							e.setKeyChar((char)0);
							e.setKeyCode(0);
						}
					}
				}
				// OK is re-evaluated after each key. Enter then confirms only if OK is enabled, so
				// Enter cannot submit an incomplete form.
				public void keyReleased(KeyEvent e) {
					checkOkButton();
					if ( btnOK.isEnabled() ) {
						char ch = e.getKeyChar();
						if(ch=='\n'){
							btnOKClicked(null);
						}
					}
				}
			});
		}
		return edCertPass;
	}

	/**
	 * This method initializes edCertPass2
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEdCertPass2() {
		if (edCertPass2 == null) {
			edCertPass2 = new JPasswordField();
			edCertPass2.setBounds(new Rectangle(110, 200, 150, 33));
			edCertPass2.setEchoChar('*');
			edCertPass2.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					// This field follows the same length cap and Enter handling as the first
					// password field.
					if ( edCertPass2.getPassword().length >= maxPasswdLen ){
						char ch = e.getKeyChar();
						if ( ch >= 0x20 && ch <= 0x7F ) {
							e.setKeyChar((char)0);
							e.setKeyCode(0);
						}
					}
				}
				public void keyReleased(KeyEvent e) {
					checkOkButton();
					if ( btnOK.isEnabled() ) {
						char ch = e.getKeyChar();
						if(ch=='\n'){
							btnOKClicked(null);
						}
					}
				}
			});
		}
		return edCertPass2;
	}

	/**
	 * This method initializes btnOK
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnOK() {
		if(btnOK == null) {
			btnOK = new JButton();
			btnOK.setText("確定");
			btnOK.setLocation(new Point(25, 246));
			btnOK.setSize(new Dimension(105, 25));
			// The button starts disabled, and only checkOkButton enables it.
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
	 * The Enter handlers call this with null, and e is not read. Both fields are copied even in
	 * file mode, where the second field need not be filled.
	 */
	private void btnOKClicked(java.awt.event.ActionEvent e) {
		// 取得憑證密碼後關閉畫面
		pfxPassword = new String(edCertPass.getPassword());
		pfxPassword2 = new String(edCertPass2.getPassword());
		modelResult = 1;
		dispose();
	}

	/**
	 * This method initializes btnCancel
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnCancel() {
		if(btnCancel == null) {
			btnCancel = new JButton();
			btnCancel.setText("取消");
			btnCancel.setSize(new Dimension(105, 25));
			btnCancel.setLocation(new Point(160, 246));
			btnCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// 清空憑證密碼後關閉畫面
					pfxPassword = "";
					pfxPassword2 = "";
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
	 * 檢查確定按鈕是否可以致能
	 */
	private void checkOkButton() {
		String filename = null;

		// Joins the folder and name, adding fileSeparator only when the folder lacks a trailing
		// one. Both C:\certs\ + a.pfx and C:\certs + a.pfx give C:\certs\a.pfx.
		if (pfxFilepath != null && pfxFilepath.length() > 0 && pfxFilename != null && pfxFilename.length() > 0) {
			if (pfxFilepath.endsWith(fileSeparator))
				filename = pfxFilepath + pfxFilename;
			else
				filename = pfxFilepath + fileSeparator + pfxFilename;
		}

		// OK is disabled first, so it stays off whenever the folder or name is missing.
		btnOK.setEnabled(false);
		if (filename != null) {
			// Folder mode checks only that both password fields reach minPasswdLen. It does not
			// test whether the file exists or whether the two passwords match.
			if (folderMode) {
				boolean status = (edCertPass.getPassword().length >= minPasswdLen &&
								  edCertPass2.getPassword().length >= minPasswdLen);
				btnOK.setEnabled(status);
			} else {
				// File mode needs the first password to reach minPasswdLen and the joined file to
				// exist. The second field is ignored here.
				btnOK.setEnabled(edCertPass.getPassword().length >= minPasswdLen &&
								 CryptoMethod.localFileExist(filename));
			}
		}
	}


	/**
	 * 設定密碼長度範圍
	 */
	void PresetPasswdLengthRange(int min, int max) {
		// Swaps reversed bounds and raises the minimum to at least 1. For example, (20, 4) becomes
		// 4..20 and (0, 8) becomes 1..8. OK is not re-evaluated here.
		if ( min > max ) {
			int tmp= max;
			max=min;
			min=tmp;
		}

		if ( min <= 0 )
			min = 1;
		minPasswdLen = min;
		maxPasswdLen = max;
	}


	/**
	 * 取得按鈕回傳值
	 *  
	 * @return 取消 = 2, 確定 = 1
	 */
	public int getModelResult(){
		return modelResult;
	}


	/**
	 * 設定預設憑證密碼
	 *
	 * @param pfxPasswd 憑證密碼
	 */
	public void presetPfxPasswd(String pfxPasswd) {
		// A null argument changes nothing. A preset at least minPasswdLen long locks the first
		// field. Because that check reads minPasswdLen now, the length range has to be set before
		// this call to take effect.
		if ( pfxPasswd != null ) {
			edCertPass.setText(pfxPasswd);
			// 如果密碼長度正確時disable edCertPass
			if ( pfxPasswd.length() >= minPasswdLen )
				edCertPass.setEnabled(false);
			checkOkButton();
		}
	}



	/**
	 * 取得使用者輸入的憑證密碼
	 *
	 * @return PFX檔密碼
	 */
	public String getPfxPasswd(){
		return pfxPassword;
	}


	/**
	 * 取得使用者輸入的另一組憑證密碼
	 *
	 * @return PFX檔密碼
	 */
	public String getPfxPasswd2(){
		return pfxPassword2;
	}


	/**
	 * 設定預設路徑
	 *
	 * @param path 設定預設路徑
	 */
	public void presetPfxFilepath(String path) {
		// The display is cleared and refilled only when both path and name are set. This way,
		// presetting the path then the name, or the name then the path, both end with the full
		// path shown.
		pfxFilepath = path;
		edCertName.setText("");
		if (pfxFilepath != null && pfxFilepath.length() > 0 && pfxFilename != null && pfxFilename.length() > 0) {
			String filename;
			if (pfxFilepath.endsWith(fileSeparator))
				filename = pfxFilepath + pfxFilename;
			else
				filename = pfxFilepath + fileSeparator + pfxFilename;
			edCertName.setText(filename);
		}
		checkOkButton();
	}


	/**
	 * 取得PFX檔案路徑
	 *
	 * @return PFX檔案路徑
	 */
	public String getPfxFilePath() {
		return pfxFilepath;
	}


	/**
	 * 設定預設檔名
	 *
	 * @param name 設定預設檔案名稱
	 */
	public void presetPfxFilename(String name) {
		// This mirrors presetPfxFilepath. Whichever of the two is set last produces the joined
		// display.
		pfxFilename = name;
		edCertName.setText("");
		if (pfxFilepath != null && pfxFilepath.length() > 0 && pfxFilename != null && pfxFilename.length() > 0) {
			String filename;
			if (pfxFilepath.endsWith(fileSeparator))
				filename = pfxFilepath + pfxFilename;
			else
				filename = pfxFilepath + fileSeparator + pfxFilename;
			edCertName.setText(filename);
		}
		checkOkButton();
	}


	/**
	 * 取得PFX檔案名稱
	 *
	 * @return PFX檔案名稱
	 */
	public String getPfxFileName() {
		return pfxFilename;
	}


	/**
	 * 設定選擇模式為目錄選擇
	 */
	public void setSelectFolderMode() {
		// The mode is read on each Browse click and each OK check. It does not refresh OK by
		// itself, so it has to be set before the user interacts.
		folderMode = true;
	}


	/**
	 * 設定選擇模式為檔案選擇
	 */
	public void setSelectFileMode() {
		folderMode = false;
	}


	/**
	 * Passes this dialog and the flag to TopMostWindowAction and runs it through
	 * AccessController.doPrivileged. initialize turns the flag on, and the Browse handler switches
	 * it off and on around each chooser.
	 */
	private void SetTopMostDialog(boolean mode) {
        @SuppressWarnings("deprecation")
		TopMostWindowAction action = new TopMostWindowAction(SelectPfxPathDialog.this, mode); 
        AccessController.doPrivileged(action); 
	}

}
