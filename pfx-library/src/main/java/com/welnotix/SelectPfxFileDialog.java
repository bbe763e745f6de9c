/*
 * A modal Swing dialog that collects a PFX file location and its password. The caller sets folder
 * or file mode and any preset path, name and password before showing it, then reads getModelResult
 * and the getters after it closes. The browse button fills pfxFilepath and pfxFilename, either
 * from a chosen folder plus the preset name or by splitting a chosen file. checkOkButton
 * re-derives whether OK is enabled after every browse, keystroke and preset. OK stores the
 * password with result 1; Cancel blanks the fields with result 2.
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

public class SelectPfxFileDialog extends JDialog {
	/**
	 * Stays null until OK copies the field text or Cancel sets it to "".
	 */
	private String pfxPassword = null;
	private String pfxFilepath = null;
	private String pfxFilename = null;
	/**
	 * Lower bound that gates the OK button; the upper bound below only limits typing in the
	 * password field.
	 */
	private int minPasswdLen = 1; //預設最小值為 1
	private int maxPasswdLen = 16;//預設最大值為 16
	/**
	 * Starts at 2, so closing the window by its frame leaves the same result as Cancel; only OK
	 * sets 1.
	 */
	private int modelResult = 2;
	final private Frame parent;
	/**
	 * Used to join path and name in checkOkButton and the preset methods, while the browse handler
	 * appends File.separator.
	 */
	private String fileSeparator = "";
	/**
	 * Chooses folder or file selection on browse, and whether OK also requires the joined file to
	 * exist.
	 */
	private boolean folderMode = false;
	
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JButton btnSelectFile = null;
	private JScrollPane panCertName = null;
	private JLabel lblCertName = null;
	private JTextPane edCertName = null;
	private JLabel lblCertPass = null;
	private JPasswordField edCertPass = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;

	public SelectPfxFileDialog(final Frame owner) {
		super(owner);
		initialize();
		fileSeparator = System.getProperty("file.separator");
        parent = owner;
		// Puts the caret in the password field once the window first opens.
		addWindowListener(new WindowAdapter(){
			public void windowOpened(final WindowEvent e){
				edCertPass.requestFocus(true);
			}
		});
	}

	private void initialize() {
        Rectangle rect = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        rect = ge.getMaximumWindowBounds();
        // Centres a 300-wide box in the usable screen area; with 1920×1040 bounds this gives x =
        // (1920-300)/2 = 810 and y = (1040-280)/2 = 380.
        this.setLocation((rect.width-300)/2,(rect.height-(260+20))/2);
        this.setSize(300,260+27);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle("請輸入憑證檔案密碼");
		this.setModal(true);
		this.setContentPane(getJContentPane());
        this.setResizable(false);
        SetTopMostDialog(true);
	}

	/**
	 * Built lazily with a null layout, so every child is placed by absolute bounds.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			lblCertPass = new JLabel();
			lblCertPass.setBounds(new Rectangle(8, 152, 273, 25));
			lblCertPass.setText("請輸入憑證密碼 :");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			lblCertName = new JLabel();
			lblCertName.setText("請選擇憑證檔案儲存路徑 :");
			lblCertName.setBounds(new Rectangle(8, 8, 193, 25));
			jContentPane.add(lblCertName, null);
			jContentPane.add(getBtnSelectFile(), null);
			jContentPane.add(getPanCertName(), null);
			jContentPane.add(lblCertPass, null);
			jContentPane.add(getEdCertPass(), null);
			jContentPane.add(getBtnOK(), null);
			jContentPane.add(getBtnCancel(), null);
		}
		return jContentPane;
	}

	private JButton getBtnSelectFile() {
		if (btnSelectFile == null) {
			btnSelectFile = new JButton();
			btnSelectFile.setBounds(new Rectangle(200, 8, 81, 25));
			btnSelectFile.setText("瀏覽");
			btnSelectFile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (folderMode == true) {
						String pfxFolder = null;
				        // Top-most is dropped while the selection window is open, so this dialog
				        // does not stay stacked above it, and is restored afterwards.
				        SetTopMostDialog(false);
						pfxFolder = CryptoMethod.localPathSelect(parent, "請選擇憑證交換檔路徑", pfxFilepath);
				        SetTopMostDialog(true);
						// A null result empties pfxFilepath, which makes checkOkButton disable OK,
						// but leaves the displayed text unchanged.
						if (pfxFolder == null) {
							pfxFilepath = "";
						} else {
							pfxFilepath = pfxFolder;
							// The folder is stored without the name, and the display gets folder
							// plus separator plus pfxFilename, e.g. "C:\certs" becomes
							// "C:\certs\a.pfx".
							if (pfxFolder.endsWith(File.separator) == false) {
								pfxFolder += File.separator;
							}
							pfxFolder += pfxFilename;
							edCertName.setText(pfxFolder);
						}
					} else {
						String pfxFile = null;
				        SetTopMostDialog(false);
						pfxFile = CryptoMethod.localFileSelect(parent, "請選擇憑證檔案", pfxFilepath);
				        SetTopMostDialog(true);
						// In file mode a null result keeps the previous path, name and displayed
						// text.
						if (pfxFile == null) {
							pfxFile = "";
						} else {
							// Splits the chosen file into parent folder and name, so checkOkButton
							// can rebuild and test the full path.
							File file = new File(pfxFile);
							pfxFilepath = file.getParent();
							pfxFilename = file.getName();
							edCertName.setText(pfxFile);
						}
					}
					checkOkButton();
				}
			});
				
		}
		return btnSelectFile;
	}

	private JScrollPane getPanCertName() {
		if (panCertName == null) {
			panCertName = new JScrollPane();
			// Without horizontal scrolling, long paths wrap inside the text pane.
			panCertName.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			panCertName.setBounds(new Rectangle(8, 32, 273, 113));
			panCertName.setViewportView(getEdCertName());
			panCertName.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
		}
		return panCertName;
	}

	private JTextPane getEdCertName() {
		if (edCertName == null) {
			try {
				edCertName = new JTextPane();
				edCertName.setEditable(false);
			} catch (Exception e) {
				edCertName = new JTextPane();
				edCertName.setEditable(false);
			}
		}
		return edCertName;
	}

	private JPasswordField getEdCertPass() {
		if (edCertPass == null) {
			edCertPass = new JPasswordField();
			edCertPass.setBounds(new Rectangle(8, 176, 273, 33));
			edCertPass.setEchoChar('*');
			edCertPass.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					// Once the field already holds maxPasswdLen chars, printable ASCII 0x20–0x7f
					// is replaced by char 0 so it is not inserted; backspace (0x08) still passes.
					// With max 16, the 17th letter is dropped.
					if (edCertPass.getPassword().length >= maxPasswdLen) {
						char myKey = e.getKeyChar();
						if( (myKey >= 0x20) && (myKey  <= 0x7f) ) {
							e.setKeyChar((char)0);
							e.setKeyCode(0);
						}
					}
				}
				public void keyReleased(KeyEvent e) {
					// Re-evaluated on release because keyTyped sees the length before the
					// character is inserted.
					checkOkButton();
					// Enter submits only when checkOkButton has enabled OK.
					if (!btnOK.isEnabled()) {
						return;
					}
					char myKey = e.getKeyChar();

					// Enter submits through the same path as the button; btnOKClicked ignores its
					// null event.
					if (myKey == KeyEvent.VK_ENTER) {
						btnOKClicked(null);
					}
				}				
			});
		}
		return edCertPass;
	}

	private JButton getBtnOK() {
		if (btnOK == null) {
			btnOK = new JButton();
			btnOK.setText("確定");
			btnOK.setLocation(new Point(25, 216));
			btnOK.setSize(new Dimension(105, 25));
			btnOK.setEnabled(false);
			btnOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					btnOKClicked(e);
				}
			});
		}
		return btnOK;
	}

	private void btnOKClicked(ActionEvent evt) {
		// Copies the field into a String and sets result 1; dispose ends the modal wait in the
		// caller.
		pfxPassword = new String(edCertPass.getPassword());
		modelResult = 1;
		dispose();		
	}

	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton();
			btnCancel.setText("取消");
			btnCancel.setSize(new Dimension(105, 25));
			btnCancel.setLocation(new Point(160, 216));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel leaves "" rather than null in all three fields, so getters after a
					// cancel never return null.
					pfxPassword = "";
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
	 * Forms the full path only when both parts are non-empty, adding the separator unless the path
	 * already ends with it: "/home/u" and "/home/u/" with "a.pfx" both give "/home/u/a.pfx". OK is
	 * disabled first, then enabled if the password has at least minPasswdLen chars and, in file
	 * mode, the file exists.
	 */
	private void checkOkButton() {
		String filename = null;

		if ((pfxFilepath != null) && (pfxFilepath.length() > 0) 
				&& (pfxFilename != null) && (pfxFilename.length() > 0)) {
			if (pfxFilepath.endsWith(fileSeparator) == true) {
				filename = pfxFilepath + pfxFilename;
			} else {
				filename = pfxFilepath  + fileSeparator + pfxFilename;
			}
		}

		btnOK.setEnabled(false);

		if (filename != null) {
			if (folderMode == true) {
				btnOK.setEnabled(((edCertPass.getPassword().length >= minPasswdLen)));
			} else {
				btnOK.setEnabled(((edCertPass.getPassword().length >= minPasswdLen) && CryptoMethod.localFileExist(filename)));
			}
		}
	}

	/**
	 * Swaps reversed bounds and raises the minimum to at least 1: (20, 4) becomes 4..20 and (0, 8)
	 * becomes 1..8. OK is not rechecked until the next change.
	 */
	void PresetPasswdLengthRange(final int min, final int max) {
		int newMin = min;
		int newMax = max;

		if (min > max) {
			newMin = max;
			newMax = min;
		}

		if (newMin <= 0) {
			newMin = 1;
		}

		minPasswdLen = newMin;
		maxPasswdLen = newMax;
	}

	public int getModelResult() {
		return modelResult;
	}

	/**
	 * Runs the top-most change as a TopMostWindowAction under AccessController.doPrivileged.
	 */
	private void SetTopMostDialog(boolean mode) {
		TopMostWindowAction action = new TopMostWindowAction(this, mode);
        AccessController.doPrivileged(action);
	}
	
	/* 以下3對函式為開放給外部使用者設定選取檔案名稱、存放路徑、檔案密碼 */
	public void presetPfxPasswd(final String pfxPasswd) {
		// A preset long enough to pass minPasswdLen locks the field against editing. It becomes
		// pfxPassword only when OK is pressed.
		edCertPass.setText(pfxPasswd);
		if ( (pfxPasswd != null) && (pfxPasswd.length() >= minPasswdLen) ) {
			edCertPass.setEnabled(false);
		}
		checkOkButton();
	}

	public String getPfxPasswd() {
		return pfxPassword;
	}

	/**
	 * Clears the display, then shows the joined path once both path and name are set, so the two
	 * presets work in either order.
	 */
	public void presetPfxFilepath(final String path) {
		pfxFilepath = path;
		edCertName.setText("");

		if ((pfxFilepath != null) && (pfxFilepath.length() > 0) 
				&& (pfxFilename != null) && (pfxFilename.length() > 0)) {
			String filename;
			if (pfxFilepath.endsWith(fileSeparator) == true) {
				filename = pfxFilepath + pfxFilename;
			} else {
				filename = pfxFilepath  + fileSeparator + pfxFilename;
			}
			edCertName.setText(filename);
		}
		checkOkButton();
	}

	public String getPfxFilePath() {
		return pfxFilepath;
	}

	/**
	 * Mirrors presetPfxFilepath for the name part, with the same join and recheck.
	 */
	public void presetPfxFilename(final String name) {
		pfxFilename = name;
		edCertName.setText("");

		if ((pfxFilepath != null) && (pfxFilepath.length() > 0) 
				&& (pfxFilename != null) && (pfxFilename.length() > 0)) {
			String filename;
			if (pfxFilepath.endsWith(fileSeparator) == true) {
				filename = pfxFilepath + pfxFilename;
			} else {
				filename = pfxFilepath  + fileSeparator + pfxFilename;
			}
			edCertName.setText(filename);
		}
		checkOkButton();
	}

	public String getPfxFileName() {
		return pfxFilename;
	}
	
	/**
	 * Mode flags are read on the next browse or check; set them before showing the dialog, since
	 * OK is not recomputed here.
	 */
	public void setSelectFolderMode() {
		folderMode = true;
	}
	
	public void setSelectFileMode() {
		folderMode = false;
	}
}
