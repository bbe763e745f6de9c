package com.welnotix;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.welnotix.controller.ServiceDetect;
import com.welnotix.controller.TheFileFilter;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class JCICSecurityV2 implements JCICSecurityIntf {

	Vector sendList = new Vector();
	Vector recvList = new Vector();
	Vector sendBakList = new Vector();
	Vector recvBakList = new Vector();
	Vector internalList = new Vector();

	private String windowsServiceName = null;
	private int execMode = -1;
	private JButton btnService = null;

	final String className = this.getClass().getSimpleName();
	String versionInfo = "2.2.1.241009";
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	static Logger logger = Logger.getLogger(JCICSecurityV2.class);
	static PatternLayout patternLayout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p - %m%n");
	static ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout);
	DailyRollingFileAppender fileAppender = null;
	private String workingPath = null;
	String defaultIniFile = "JCICSecurityV2.ini";
	String defaultServiceLogFileName = "JCICSecurity.Service.LOG";
	String iniFileName = null;

	JCICSecurityV2 myown = null;

	public JCICSecurityV2() {
		myown = this;
		String func = className;
		try {
			workingPath = System.getProperty("user.dir");
			workingPath = AntiCheckMarxClass.AntiCheckMarxString(workingPath);

			// For example, a working directory of C:\App gives C:\App\LOG\JCICSecurity.Edit.LOG
			// when a LOG directory exists, and C:\App\JCICSecurity.Edit.LOG otherwise.
			String logFileName = workingPath;
			if (!logFileName.endsWith("\\")) {
				logFileName += "\\";
			}
			Fao logPath = new Fao(logFileName + "LOG");
			if (logPath.exists() && logPath.isDirectory()) {
				logFileName = logFileName + "LOG\\";
			}
			logFileName = logFileName + "JCICSecurity.Edit.LOG";
			// Each day's file rolls over to the same name followed by a dot and the date.
			fileAppender = new DailyRollingFileAppender(patternLayout, logFileName, "'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
			logInf(func + " ----- JCICSecurity ----- 版本 : " + versionInfo);
			logInf(func + " ----- 開始執行");
			logInf(func + " JAVA 版本 : " + System.getProperty("java.home"));
		} catch (Exception e) {
			logErr(func + " 設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.", e);
		}
		// The INI path is built even when logging setup failed, so the editor can still open the
		// default file.
		iniFileName = workingPath;
		if (!iniFileName.endsWith("\\")) {
			iniFileName += "\\";
		}
		iniFileName += defaultIniFile;
	}

	public Logger getLogger() {
		return logger;
	}

	private JFrame jFrame = null;
	private JPanel jContentPane = null;
	private JLabel lbIniFileName = null;
	private JTextField edIniFileName = null;
	private JButton btnIniFileName = null;
	private JTabbedPane tabEdit = null;
	private JPanel tabSend = null;
	private JPanel tabRecv = null;
	private JPanel tabCerts = null;
	private JPanel tabCRL = null;
	private JButton btnSave = null;
	private JButton btnExit = null;
	private JPanel tabService = null;
	private JPanel tabOwner = null;
	private JLabel lbPartnerPath = null;
	private JTextField edPartnerPath = null;
	private JButton btnPartnerPath = null;
	private JLabel lbOwnerCN = null;
	private JTextField edOwnerCN = null;
	private JLabel lbOwnerSubject = null;
	private JTextField edOwnerSubject = null;
	private JLabel lbOwnerIssuer = null;
	private JTextField edOwnerIssuer = null;
	private JLabel lbOwnerSerial = null;
	private JTextField edOwnerSerial = null;
	private JLabel lbOwnerNotbefore = null;
	private JTextField edOwnerNotbefore = null;
	private JLabel lbOwnerNotafter = null;
	private JTextField edOwnerNotafter = null;
	private JButton btnGetOwnerCert = null;
	private JLabel lbP7bPath = null;
	private JTextField edP7bPath = null;
	private JButton btnP7bPath = null;
	private JLabel lbCRLPath = null;
	private JTextField edCRLPath = null;
	private JButton btnCRLPath = null;
	private JLabel lbCdpURL = null;
	private JTextField edCdpURL = null;
	private JLabel lbCrlDownloadSchedual = null;
	private JComboBox cbCrlDownloadSchedual = null;
	private JButton btnAddDownloadSchedual = null;
	private JButton btnRemoveDownloadSchedual = null;
	private JLabel lbSleepTime = null;
	private JTextField edSleepTime = null;
	private JLabel jLabel = null;
	private JLabel lbLogPath = null;
	private JTextField edLogPath = null;
	private JButton btnLogPath = null;
	private JLabel lbSendToNode = null;
	private JComboBox cbSendToNode = null;
	private JButton btnAddSendToNode = null;
	private JButton btnRemoveSendToNode = null;
	private JLabel lbSendToCertCN = null;
	private JTextField edSendToCertCN = null;
	private JButton btnSendToCertCN = null;
	private JLabel lbSendToInputPath = null;
	private JTextField edSendToInputPath = null;
	private JButton btnSendToInputPath = null;
	private JLabel lbSendToOutputPath = null;
	private JTextField edSendToOutputPath = null;
	private JButton btnSendToOutputPath = null;
	private JLabel lbSendToBackupPath = null;
	private JTextField edSendToBackupPath = null;
	private JButton btnSendToBackupPath = null;
	private JLabel lbRecvCertCN = null;
	private JTextField edRecvCertCN = null;
	private JLabel lbRecvInputPath = null;
	private JTextField edRecvInputPath = null;
	private JButton btnRecvInputPath = null;
	private JLabel lbRecvOutputPath = null;
	private JTextField edRecvOutputPath = null;
	private JButton btnRecvOutputPath = null;
	private JLabel lbRecvBackupPath = null;
	private JTextField edRecvBackupPath = null;
	private JButton btnRecvBackupPath = null;
	private JLabel lbRaRule = null;
	private JTextField edRaRule = null;
	private JLabel lbExecSendCommand = null;
	private JTextField edExecSendCommand = null;
	private JLabel lbExecRecvCommand = null;
	private JTextField edExecRecvCommand = null;
	private JLabel lbRecvNode = null;
	private JComboBox cbRecvNode = null;
	private JButton btnAddRecvNode = null;
	private JButton btnRemoveRecvNode = null;
	private JLabel lbExecMode = null;
	private JComboBox cbExecMode = null;
	private JTextField edJcicP7bUrl = null;
	private JButton btnReloadP7B = null;
	private JLabel lbJcicP7bUrl = null;

	private final String[] strExecMode = { "正式環境", "測式環境", "自選環境" };

	private Timer timer;

	/**
	 * Created once. The text shows iniFileName as it was at creation, and later loads update it
	 * with setText.
	 */
	private JTextField getEdIniFileName() {
		if (edIniFileName == null) {
			edIniFileName = new JTextField();
			edIniFileName.setBounds(new Rectangle(80, 10, 481, 31));
			edIniFileName.setFont(new Font("細明體", Font.PLAIN, 12));
			edIniFileName.setEditable(false);
			edIniFileName.setText(iniFileName);
		}
		return edIniFileName;
	}

	private JButton getBtnIniFileName() {
		final String func = className + ".getBtnIniFileName() ";
		if (btnIniFileName == null) {
			btnIniFileName = new JButton();
			btnIniFileName.setBounds(new Rectangle(570, 10, 91, 31));
			btnIniFileName.setText("載入 ...");
			btnIniFileName.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					logDeb(func + "載入設定檔");
					btnService.setEnabled(false);
					int ret = 0;
					// Closing the dialog without answering is handled like No: the edits are
					// dropped and the file is reread.
					if (isDirty()) {
						ret = JOptionPane.showConfirmDialog(getJContentPane(),
								"設定檔內容已變更, 是否先儲存再重新讀取檔案?\n是(Yes) = 先存檔再重新讀取\n否(No) = 放棄所有設定, 重新讀取設定檔", "儲存設定",
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if (ret == JOptionPane.YES_OPTION) {
							logDeb(func + "按 YES : 先存檔再重新讀取");
							doSave();
						} else {
							logDeb(func + "按 NO : 放棄所有設定, 重新讀取設定檔");
						}
					}
					// Lists, combo boxes and owner fields are emptied before reading. Values from
					// the previous file must not survive a failed or cancelled load, and the tabs
					// stay disabled until a load succeeds.
					cbCrlDownloadSchedual.removeAllItems();
					sendList.clear();
					cbSendToNode.removeAllItems();
					recvList.clear();
					cbRecvNode.removeAllItems();
					btnSave.setEnabled(false);
					// The service button is enabled again before the file is read, so it stays
					// enabled even if the chooser is cancelled or the load fails.
					btnService.setEnabled(true);
					tabEdit.setSelectedComponent(tabOwner);
					tabEdit.setEnabled(false);
					btnGetOwnerCert.setEnabled(false);
					edRaRule.setEnabled(false);
					edOwnerCN.setText("");
					edOwnerSubject.setText("");
					edOwnerIssuer.setText("");
					edOwnerSerial.setText("");
					edOwnerNotbefore.setText("");
					edOwnerNotafter.setText("");
					edRaRule.setText("");

					Fao ini = new Fao(iniFileName);
					try {
						// The chooser opens only when the current path is missing. Cancelling
						// returns with the form already cleared and the tabs disabled.
						if (!ini.exists()) {
							JFileChooser iniFileChooser = new JFileChooser();
							TheFileFilter iniFillter = new TheFileFilter();
							iniFillter.addExtension("ini");
							iniFillter.setDescription("INI File");
							iniFileChooser.setFileFilter(iniFillter);
							iniFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
							iniFileChooser.setCurrentDirectory(new Fao(workingPath));
							ret = iniFileChooser.showOpenDialog(getJContentPane());
							if (ret != JFileChooser.APPROVE_OPTION) {
								logDeb(func + "取消檔案選取");
								return;
							}
							iniFileName = iniFileChooser.getSelectedFile().getPath();
							logDeb(func + "已選取檔案 : " + iniFileName);
						}
					} catch (Exception e1) {
						// If the existence check throws, the error is only logged and loading
						// continues with the current path.
						logger.error(e1);
					}

					if (loadPropertyFile(iniFileName)) {
						tabEdit.setEnabled(true);
						btnGetOwnerCert.setEnabled(true);
						edRaRule.setEnabled(true);
						edIniFileName.setText(iniFileName);
					} else {
						JOptionPane.showMessageDialog(getJContentPane(),
								"INI檔(" + iniFileName + ")內容不是 JCICSecurityService 用途");
						logDeb(func + "INI檔(" + iniFileName + ")內容不是 JCICSecurityService 用途");
						// After a failed load the path is blanked, so the field no longer shows a
						// file whose content was rejected.
						iniFileName = "";
						edIniFileName.setText(iniFileName);
					}
				}
			});
		}
		return btnIniFileName;
	}

	/**
	 * Returns true only when the file exists, reads without an exception, and at least one
	 * trimmed, non-blank line is accepted by getPropertyNameValue. A file of only blank lines or
	 * unrecognised lines returns false.
	 */
	private boolean loadPropertyFile(String iniFile) {
		final String func = className + ".loadPropertyFile() ";
		boolean ret = false;

		sendBakList.clear();
		recvBakList.clear();
		// Any earlier polling timer is stopped here, so repeated loads never leave two timers
		// updating the button.
		if (timer != null) {
			timer.stop();
			timer = null;
		}

		Fao propertyFile = new Fao(iniFile);
		try {
			if (!propertyFile.exists()) {
				logErr(func + "檔案不存在 : " + iniFile);
				return ret;
			}
		} catch (Exception e) {
			logger.error(e);
		}
		BufferedReader propertyBuffer;
		String buffer;
		Vector propertyList = new Vector();
		int validCount = 0;
		try {
			// Cleared before reading, so entries from an earlier file do not accumulate.
			internalList.removeAllElements();
			propertyBuffer = new BufferedReader(new FileReader(propertyFile));
			boolean isAdmin = true;
			while (isAdmin) {
				buffer = propertyBuffer.readLine();
				if (buffer == null)
					break;
				buffer = buffer.trim();
				if (buffer.length() > 0) {
					propertyList.add(buffer);
					if (getPropertyNameValue(buffer)) {
						validCount++;
					}
				}
			}
			propertyBuffer.close();
		} catch (Exception e) {
			logErr(func + "設定檔讀取失敗 : " + iniFile);
			return ret;
		}
		ret = validCount > 0;

		if (ret) {
			// CA certificates are loaded from the path in the P7B field as it stands after the
			// lines above were parsed.
			loadCaCerts(AntiCheckMarxClass.AntiCheckMarxString(edP7bPath.getText()));

			edOwnerSubject.setText("");
			edOwnerIssuer.setText("");
			edOwnerSerial.setText("");
			edOwnerNotbefore.setText("");
			edOwnerNotafter.setText("");

			// The node selection is cleared first, so the follow-up select of index 0 is a real
			// change even when index 0 was already selected.
			cbSendToNode.setSelectedIndex(-1);
			if (cbCrlDownloadSchedual.getItemCount() > 0) {
				cbCrlDownloadSchedual.setSelectedIndex(0);
			}
			if (cbSendToNode.getItemCount() > 0) {
				cbSendToNode.setSelectedIndex(0);
			}

			// execMode is used directly as the mode combo box index. -1 clears the selection, and
			// any value below -1 or past the last item makes setSelectedIndex throw
			// IllegalArgumentException.
			cbExecMode.setSelectedIndex(execMode);
		}

		// No timer is started when the service name is empty. The owner-certificate button then
		// keeps whatever state the caller left it in.
		if (windowsServiceName != null && windowsServiceName.length() > 0) {
			// Poll the service state every second; the owner-certificate button
			// is enabled only while the configured service is running.
			timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnGetOwnerCert.setEnabled(false);
					int oldServiceState = ServiceDetect.detect("JCICSecurityService");
					if (oldServiceState == -1 || oldServiceState == 1) {
						int state = ServiceDetect.detect(windowsServiceName);
						if (state == 1) {
							btnGetOwnerCert.setEnabled(true);
						}
					}
				}
			});
			timer.start();
		}

		return ret;
	}

	/**
	 * Joins with a backslash without doubling it. For example, C:\A with b.ini and C:\A\ with
	 * b.ini both give C:\A\b.ini. A null path throws NullPointerException.
	 */
	private String takeFileName(String path, String name) {
		String ret = path;
		if (!ret.endsWith("\\")) {
			ret = ret + "\\";
		}
		ret = ret + name;
		return ret;
	}

	Hashtable certChainTable = new Hashtable();

}
