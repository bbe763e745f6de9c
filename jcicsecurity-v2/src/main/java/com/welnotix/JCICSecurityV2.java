/*
 * Swing editor for the INI settings file that a background signing and encryption service reads,
 * with tabs for the card owner certificate, partner certificates and CA chains, CRL download, send
 * and receive folder sets, service options and network checks. loadPropertyFile parses the file
 * line by line through getPropertyNameValue, which fills the widgets and the shared sendList,
 * recvList and backup lists; doSave writes those same fields back in a fixed section order. The
 * Save button being enabled doubles as the unsaved-changes flag: setDirty sets it and isDirty
 * reads it. Helper methods read P7B chains, save partner certificates, download chains over HTTP
 * and probe VPN ports by socket connect.
 */
package com.welnotix;

import bc138.asn1.DERBitString;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;
import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.meltavel.rao.Fosao;
import com.welnotix.controller.Log4jViewerFrame;
import com.welnotix.controller.PasswdForm;
import com.welnotix.controller.SecuritySet;
import com.welnotix.controller.ServiceDetect;
import com.welnotix.controller.ServiceForm;
import com.welnotix.controller.X509CertSet;
import com.welnotix.pkcs11.intf.jni.lib;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class JCICSecurityV2 implements JCICSecurityIntf {

	/**
	 * Holds one SecuritySet per AddSend line or per node added on the send tab. doSave writes one
	 * AddSend line per valid entry, and the send combo box shows each entry's node.
	 */
	Vector sendList = new Vector();
	Vector recvList = new Vector();
	/**
	 * Raw "#AddSend" and "#AddRecv" lines from the INI file. They are kept so doSave can write
	 * them back unchanged; they are never parsed into SecuritySet objects.
	 */
	Vector sendBakList = new Vector();
	Vector recvBakList = new Vector();
	/**
	 * Raw lines whose name starts with ";". doSave writes them back verbatim at the end of the
	 * file, after its fixed sections.
	 */
	Vector internalList = new Vector();

	/**
	 * Filled from the ";ServiceDisplayName" line. When it is non-empty, loadPropertyFile starts
	 * the one-second service-polling timer.
	 */
	private String windowsServiceName = null;
	/**
	 * Last ExecMode read from the INI file, or 0 if that value was not an integer. It stays -1
	 * until a file supplies one. The cbExecMode listener compares it with the selection to decide
	 * whether a change counts as an edit.
	 */
	private int execMode = -1;
	/**
	 * Enabled only while nothing is unsaved. setDirty disables it, and a successful load or save
	 * enables it, so the service dialog can't open over unsaved edits.
	 */
	private JButton btnService = null;

	final String className = this.getClass().getSimpleName();
	/**
	 * Shown in the start-up log line and in the window title.
	 */
	String versionInfo = "2.2.1.241009";
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * A single static logger shared by every instance. The static block adds the console appender
	 * once at class load, and each constructor call adds its own file appender.
	 */
	static Logger logger = Logger.getLogger(JCICSecurityV2.class);
	static PatternLayout patternLayout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p - %m%n");
	static ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout);
	/**
	 * Daily rolling file for the editor's own log. It is separate from the service log file that
	 * viewLog opens.
	 */
	DailyRollingFileAppender fileAppender = null;
	private String workingPath = null;
	String defaultIniFile = "JCICSecurityV2.ini";
	String defaultServiceLogFileName = "JCICSecurity.Service.LOG";
	String iniFileName = null;

	/**
	 * Lets anonymous listeners pass this editor to ServiceForm; inside those listeners, "this" is
	 * the listener itself.
	 */
	JCICSecurityV2 myown = null;

	/**
	 * Sets up logging and works out the default INI path from the JVM working directory. No
	 * widgets are built here; getJFrame builds them later, on first call.
	 */
	public JCICSecurityV2() {
		myown = this;
		String func = className;
		try {
			// The working directory is the base for the log folder, the default INI file, the
			// downloaded chain file and every folder chooser's starting directory.
			workingPath = System.getProperty("user.dir");
			workingPath = AntiCheckMarxClass.AntiCheckMarxString(workingPath);

			String logFileName = workingPath;
			if (!logFileName.endsWith(File.separator)) {
				logFileName += File.separator;
			}
			// Writes into a LOG subfolder only if it already exists as a directory. Otherwise the
			// log goes straight into the working directory, for example
			// C:\app\JCICSecurity.Edit.LOG.
			Fao logPath = new Fao(logFileName + "LOG");
			if (logPath.exists() && logPath.isDirectory()) {
				logFileName = logFileName + "LOG" + File.separator;
			}
			logFileName = logFileName + "JCICSecurity.Edit.LOG";
			// The '.'yyyy-MM-dd pattern rolls the file daily and adds the date to the old file's
			// name. If setup throws, the catch logs the problem and the editor keeps running
			// without a file log.
			fileAppender = new DailyRollingFileAppender(patternLayout, logFileName, "'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
			logInf(func + " ----- JCICSecurity ----- 版本 : " + versionInfo);
			logInf(func + " ----- 開始執行");
			logInf(func + " JAVA 版本 : " + System.getProperty("java.home"));
		} catch (Exception e) {
			logErr(func + " 設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.", e);
		}
		// Worked out after the logging try block, so the default INI path is set even when the
		// appender could not be created.
		iniFileName = workingPath;
		if (!iniFileName.endsWith(File.separator)) {
			iniFileName += File.separator;
		}
		iniFileName += defaultIniFile;
	}

	/**
	 * Exposes the shared static logger to callers through JCICSecurityIntf.
	 */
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
	private JLabel lbSleepTimeUnit = null;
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

	/**
	 * Labels for indices 0, 1 and 2 of cbExecMode. These indices are the ExecMode values written
	 * to the file and select ExecMode0Url, ExecMode1Url or ExecMode2Url.
	 */
	private final String[] strExecMode = { "正式環境", "測式環境", "自選環境" };

	/**
	 * Polling timer for the service state. loadPropertyFile stops and recreates it on each load,
	 * and the Exit button stops it.
	 */
	private Timer timer;

	/**
	 * Read-only display of the current INI path. The load button updates it after a successful
	 * load and blanks it when the file has no recognised keys.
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

	/**
	 * Builds the Load button. Its handler offers to save pending edits, resets every list and
	 * owner field, finds the INI file (asking with a chooser if the current path is missing), then
	 * reloads it. Tabs are unlocked only when loading succeeds.
	 */
	private JButton getBtnIniFileName() {
		final String func = className + ".getBtnIniFileName() ";
		if (btnIniFileName == null) {
			btnIniFileName = new JButton();
			btnIniFileName.setBounds(new Rectangle(570, 10, 91, 31));
			btnIniFileName.setText("載入 ...");
			btnIniFileName.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					logDeb(func + "載入設定檔");
					// Disabled during the reload and enabled again after the reset below. A
					// cancelled chooser therefore still leaves the service button usable.
					btnService.setEnabled(false);
					int ret = 0;
					// The dirty state is read before anything is cleared. Choosing Yes runs doSave
					// on the current widget contents; choosing No throws those edits away when the
					// fields are reset below.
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
					// The parser appends to these combo boxes and lists, so they must be emptied
					// first; otherwise every reload would duplicate nodes and schedule times.
					// partnerCerts and certChainTable are not cleared here.
					cbCrlDownloadSchedual.removeAllItems();
					sendList.clear();
					cbSendToNode.removeAllItems();
					recvList.clear();
					cbRecvNode.removeAllItems();
					btnSave.setEnabled(false);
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

					// Only when the remembered path no longer exists is the user asked to pick an
					// .ini file, starting in the working directory. Cancelling returns with the
					// tabs still disabled.
					Fao ini = new Fao(iniFileName);
					try {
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
						logger.error(e1);
					}

					// loadPropertyFile returns true when at least one recognised key was read. A
					// file with none is reported, and iniFileName is set to empty.
					if (loadPropertyFile(iniFileName)) {
						tabEdit.setEnabled(true);
						btnGetOwnerCert.setEnabled(true);
						edRaRule.setEnabled(true);
						edIniFileName.setText(iniFileName);
					} else {
						JOptionPane.showMessageDialog(getJContentPane(),
								"INI檔(" + iniFileName + ")內容不是 JCICSecurityService 用途");
						logDeb(func + "INI檔(" + iniFileName + ")內容不是 JCICSecurityService 用途");
						iniFileName = "";
						edIniFileName.setText(iniFileName);
					}
				}
			});
		}
		return btnIniFileName;
	}

	/**
	 * Reads the INI file into the widgets and lists, then loads the CA chain folder the file
	 * named, selects the first schedule and send node, and applies ExecMode. Returns true when at
	 * least one line matched a known key; returns false if the file is missing or a read fails. In
	 * both cases the service-polling timer is restarted when a service name is known.
	 */
	private boolean loadPropertyFile(String iniFile) {
		final String func = className + ".loadPropertyFile() ";
		boolean ret = false;

		// The backup comment lists are refilled by each parse, so they are cleared before it; the
		// caller clears the live lists.
		sendBakList.clear();
		recvBakList.clear();
		// Stopping the old timer first keeps repeated loads from stacking several pollers on the
		// same button.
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
		// Collects each non-blank trimmed line, but the list is not read after the loop; all real
		// work is done by getPropertyNameValue on each line.
		Vector propertyList = new Vector();
		int validCount = 0;
		try {
			internalList.removeAllElements();
			propertyBuffer = new BufferedReader(new FileReader(propertyFile));
			boolean isAdmin = true;
			while (isAdmin) {
				// Blank lines are skipped. Only lines that getPropertyNameValue recognises add to
				// validCount; ";" and "#" lines are stored but not counted. A malformed AddSend or
				// AddRecv value throws out of the loop and ends in the "read failed" return.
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
		// For example, a file whose only non-blank lines are comments gives validCount 0, so this
		// returns false and the UI stays locked.
		ret = validCount > 0;

		if (ret) {
			// Must run after parsing: it reads the UCAFolder path that parsing just put in
			// edP7bPath, and it saves partner certificates into edPartnerPath.
			loadCaCerts(AntiCheckMarxClass.AntiCheckMarxString(edP7bPath.getText()));

			edOwnerSubject.setText("");
			edOwnerIssuer.setText("");
			edOwnerSerial.setText("");
			edOwnerNotbefore.setText("");
			edOwnerNotafter.setText("");

			// Clearing the selection first makes the later setSelectedIndex(0) a real change, so
			// the send combo's listener fires and fills the send fields from the first node.
			cbSendToNode.setSelectedIndex(-1);
			if (cbCrlDownloadSchedual.getItemCount() > 0) {
				cbCrlDownloadSchedual.setSelectedIndex(0);
			}
			if (cbSendToNode.getItemCount() > 0) {
				cbSendToNode.setSelectedIndex(0);
			}

			// Applies the loaded mode. The cbExecMode listener then fills the chain URL field.
			// Because the selection equals execMode, the change is not treated as an edit.
			cbExecMode.setSelectedIndex(execMode);
		}

		if (windowsServiceName != null && windowsServiceName.length() > 0) {
			// Poll the service state every second; the owner-certificate button
			// is enabled only while the configured service is running.
			timer = new Timer(1000, new ActionListener() {
				// On each tick the button is switched off, then turned on only when the fixed-name
				// service is not installed or is stopped, and the configured service is itself
				// reported as stopped.
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnGetOwnerCert.setEnabled(false);
					int oldServiceState = ServiceDetect.detect("JCICSecurityService");
					if (oldServiceState == ServiceDetect.SERVICE_NOT_INSTALL || oldServiceState == ServiceDetect.SERVICE_STOPPED) {
						int state = ServiceDetect.detect(windowsServiceName);
						if (state == ServiceDetect.SERVICE_STOPPED) {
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
	 * Joins a folder and a name with exactly one separator. For example, ("C:\ca", "a.p7b") and
	 * ("C:\ca\", "a.p7b") both give C:\ca\a.p7b.
	 */
	private String takeFileName(String path, String name) {
		String ret = path;
		if (!ret.endsWith(File.separator)) {
			ret = ret + File.separator;
		}
		ret = ret + name;
		return ret;
	}

	/**
	 * Maps each file name in the CA chain folder to the CRC32 of its bytes, refreshed every time
	 * loadCaCerts reads that file.
	 */
	Hashtable certChainTable = new Hashtable();
	private JTextField edTwcaVpnIp = null;
	private JTextField edTwcaVpnPort = null;
	private JTextField edJcicVpnPort = null;
	/**
	 * Editable, seeded from twcaVpnDefault. Loading JCICVpnIP sets the selected text even when
	 * that value is not one of the list items.
	 */
	private JComboBox cbJcicVpnIp = null;

	// ================================
	// 自憑證夾中載入 CA 鏈到記憶體中
	// ================================
	protected void loadCaCerts(String path) {
		String func = className + " - loadCaCerts() ";
		Fao folder = null;
		X509CertificateStructure[] certs = null;

		// Sorts each certificate in every P7B file of the folder into root, intermediate CA or
		// end-entity. End-entity certificates go through storeAndReloadPartnerCert, which also
		// writes them into the partner folder. A missing path or a non-directory is logged, and
		// the method returns.
		folder = new Fao(path);
		try {
			if (!folder.exists()) {
				logErr(func + "CA 憑證鏈存放目錄不存在");
				return;
			}
		} catch (Exception e) {
			logger.error(e);
		}
		if (!folder.isDirectory()) {
			logErr(func + "CA 憑證鏈存放路徑不是目錄型態");
			return;
		}
		String[] files = null;
		try {
			boolean isAdmin = true;
			if (isAdmin) {
				files = folder.list();
			}
			CRC32 crc = null;
			// Walks only the top level of the folder; subdirectories are skipped, not searched.
			for (int i = 0; i < files.length; i++) {
				String fileName = takeFileName(path, files[i]);
				Fao thisFile = new Fao(fileName);
				if (thisFile.isDirectory()) {
					continue;
				}

				// The CRC is recorded before parsing, so a file that fails to parse as P7B still
				// gets an entry in certChainTable.
				byte[] fileBytes = CryptoMethod.localFileRead(fileName);
				crc = new CRC32();
				crc.update(fileBytes);
				long crcValue = crc.getValue();
				certChainTable.put(files[i], crcValue);

				try {
					// A file that is not a valid P7B is logged and skipped; the rest of the folder
					// still loads.
					certs = CryptoMethod.getP7bCerts(fileBytes);
				} catch (Exception e) {
					logErr(func
							+ "CA 憑證鏈(P7B)檔 : " + fileName
							+ ", 出現 Exception, 無法載入", e);
					continue;
				}
				logDeb(func + "CA 憑證鏈(P7B)檔案[" + i
						+ "] : " + fileName
						+ ", 共有 " + certs.length + " 張憑證");
				for (int j = 0; j < certs.length; j++) {
					X509CertificateStructure thisCert = certs[j];
					String certSubject = CryptoMethod.getX509Subject(thisCert);
					String certIssuer = CryptoMethod.getX509Issuer(thisCert);
					logDeb(func + "憑證主旨[" + j
							+ "] : " + certSubject);
					logDeb(func + "憑證發行者[" + j
							+ "] : " + certIssuer);

					String certSKI = CryptoMethod
							.getExtensionsSubjectKeyIdentifier(thisCert
									.getTBSCertificate().getExtensions());
					String certAKI = CryptoMethod
							.getExtensionsAuthorityKeyIdentifier(thisCert
									.getTBSCertificate().getExtensions());

					logDeb(func + "憑證 SKI[" + j
							+ "] : " + certSKI);
					logDeb(func + "憑證 AKI[" + j
							+ "] : " + certAKI);

					// 主旨與發行者相同即為 ROOT 憑證
					if (certSubject.compareTo(certIssuer) == 0) {
						// 判斷為 ROOT CA
						logDeb(func + "憑證[" + j
								+ "] : 這是 ROOT 憑證");
					} else {
						// 依 KeyUsage 的 keyCertSign 判斷用途
						DERBitString ku = CryptoMethod.getX509KeyUsage(thisCert);
						// Tests the keyCertSign bit (0x04) in the first KeyUsage byte. For
						// example, 0x06 marks an intermediate CA, while 0xA0 has no 0x04 and is
						// treated as an end-entity certificate.
						if ((ku.getBytes()[0] & 0x04) == 0x04) {
							logDeb(func + "憑證[" + j
									+ "] : 這是 CA 中繼憑證");
						} else { // 假設是一般憑證
							logDeb(func + "憑證[" + j
									+ "] : 這是 EE 憑證");
							X509CertSet thisSet = new X509CertSet(thisCert);

							// Passing true writes the certificate to the partner folder as well as
							// keeping it in memory.
							storeAndReloadPartnerCert(thisSet, true);

						}
					}
				} // for (int j = 0; j < certs.length; j++)
			} // for (int i = 0; i < files.length; i++)
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * In-memory X509CertSet list keyed in practice by AKI plus CN. Filled by loadCaCerts through
	 * storeAndReloadPartnerCert.
	 */
	Vector partnerCerts = new Vector();

	// ===============================================
	// 儲存夥伴端類型憑證檔案，並在記憶體中更換新憑證。
	// ===============================================
	public void storeAndReloadPartnerCert(X509CertSet x509Set, boolean storeFile) {
		// Adds a certificate to partnerCerts and may also save it into the partner folder. A held
		// certificate with the same AKI and CN is removed only when the new one's notAfter string
		// sorts later. In every other case the new set is appended next to the existing ones. A
		// null argument does nothing.
		String func = className + " - storeAndReloadPartnerCert() ";
		if (x509Set != null) {
			// 從 X509CertSet 物件中取得必要屬性
			String certCN = x509Set.getCN();
			String certAKI = x509Set.getAKI();
			String certSerial = x509Set.getSerial();
			String certAfter = x509Set.getNotAfter();
			// 逐張比對將要儲存的憑證主旨和記憶體內相同之憑證是否出現
			X509CertSet oldSet = null;
			for (int i = 0; i < partnerCerts.size(); i++) {
				X509CertSet thisSet = (X509CertSet) partnerCerts.get(i);
				String thisAKI = thisSet.getAKI();
				if (thisAKI.compareTo(certAKI) == 0) {
					String thisCN = thisSet.getCN();
					if (thisCN.compareTo(certCN) == 0) {
						String thisAfter = thisSet.getNotAfter();
						// The notAfter values are compared as plain strings, so the order depends
						// on the format X509CertSet returns. For example, 20301231 is later than
						// 20251231 because it sorts after it.
						if (certAfter.compareTo(thisAfter) > 0) {
							// 本張新憑證與記憶體內老憑證比對到同 AKI,同 CN, 而且有效期限更長 -> 進行換 (Set)
							logDeb(func + "原憑證 CN : " + certCN
									+ ", 序號(" + thisSet.getSerial()
									+ "), 已經更新為 " + certSerial);
							oldSet = thisSet;
							break;
						}
					}
				}
			}
			if (oldSet != null) {
				partnerCerts.remove(oldSet); // 將舊記憶體憑證移除
			}
			partnerCerts.add(x509Set);

			// //////////////////////////
			// 進行將憑證另存成檔案 滙入夥伴端憑證資料夾中
			// //////////////////////////
			if (storeFile) {
				// The file is named <CN>_<serial>.cer in the partner folder. An existing file of
				// that name is deleted first, so the write always replaces it.
				String certFileName = takeFileName(edPartnerPath.getText(), certCN
						+ "_" + certSerial
						+ ".cer");
				certFileName = AntiCheckMarxClass.AntiCheckMarxString(certFileName);
				Fao certFile = new Fao(certFileName);
				try {
					if (certFile.exists()) {
						certFile.delete();
					}
				} catch (Exception e) {
					logger.error(e);
				}
				Fosao fos = null;
				try {
					fos = new Fosao(certFileName);
					fos.write(x509Set.getEncoded());
					logDeb(func + "儲存憑證鏈索取下載之憑證檔 : " + certFileName
							+ ", 已經儲存成功");
				} catch (Exception e) {
					logErr(func + "儲存憑證鏈索取下載之憑證檔 : " + certFileName
							+ ", 出現 Exception", e);
				} finally {
					try {
						// If the Fosao constructor threw, fos is still null here; that failure is
						// caught and logged by this inner catch.
						fos.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			} // if (storeFile)
			logInf(func + "憑證 CN : "
					+ certCN
					+ ", 透過憑證鏈索取更新, 已存檔及載入");
		}
	}

	// ===========================================
	// 加入新項目後將下拉選單內容重新排序
	// ===========================================
	void insertAndSortComboBox(JComboBox comboBox, String newItem) {
		// Appends an item, then rebuilds the whole list in ascending String order. For example,
		// items B, D plus A end up as A, B, D. Nothing here stops duplicates; the Add buttons
		// check sendList or recvList first, while parsing does not.
		String[] items = null;
		if (comboBox != null) {
			comboBox.addItem(newItem);
			items = new String[comboBox.getItemCount()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (String) comboBox.getItemAt(i);
			}
			Arrays.sort(items);
			comboBox.removeAllItems();
			for (int i = 0; i < items.length; i++) {
				comboBox.addItem(items[i]);
			}
		}
	}
	/**
	 * URLs for modes 0, 1 and 2, read from ExecMode?Url. cbExecMode shows the one for the selected
	 * mode, and doSave writes all three back.
	 */
	private String strMode0Url = null;
	private String strMode1Url = null;
	private String strMode2Url = null;
	/**
	 * Alternative RA rules. When non-empty, doSave writes the one for the current mode as RARule
	 * in place of the edited field.
	 */
	private String strRaRule0 = null;
	private String strRaRule1 = null;
	/**
	 * Picks which card library instance and how many PIN prompts the owner-certificate reader
	 * uses. It changes only on the literal values true or false, ignoring case.
	 */
	private boolean bUseTwoPin = true;

	// ===============================================
	// 解析設定檔 (Properties) 格式。"屬性名"="屬性值"
	// ===============================================
	protected boolean getPropertyNameValue(String buffer) {
		// Handles one trimmed INI line of the form name=value and returns true only for a
		// recognised key. The name is everything before the first '=' with no trimming, so
		// "SleepTime =5" does not match; the value is trimmed. Lines with no '=' return false and
		// are dropped, even those starting with ";".
		String func = className + ".getPropertyNameValue() ";
		boolean ret = false;
		if(buffer==null||buffer.length()==0)
			return ret;
		int index = buffer.indexOf("=");
		if( index < 0) return ret;
		String temp = null;
		String propertyName = buffer.substring(0, index++);
		String propertyValue = buffer.substring(index).trim();
		// The value is split on the first four commas into IN, OUT, BAK, certificate CN and node.
		// Everything after the fourth comma is the node. For example, "C:\i,C:\o,C:\b,CN1,N01"
		// yields node "N01". Fewer than four commas makes substring throw.
		if (propertyName.compareToIgnoreCase("AddSend") == 0) {
			temp = propertyValue;
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String certCN = temp.substring(0, index++);
			String node = temp.substring(index);
			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN,
					node);
			sendList.add(set);
			// Adds the node to the combo box in sorted position; the SecuritySet list keeps file
			// order instead.
			insertAndSortComboBox(cbSendToNode, node);
			logDeb(func + "sendList : InDIR =  "
					+ inDir);
			logDeb(func + "sendList : OutDir = "
					+ outDir);
			logDeb(func + "sendList : BakDir = "
					+ bakDir);
			logDeb(func + "sendList : CertCN = "
					+ certCN);
			logDeb(func + "sendList : NODE = "
					+ node);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
			temp = propertyValue;
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String certCN = temp.substring(0, index++);
			String node = temp.substring(index);
			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN,
					node);
			recvList.add(set);
			insertAndSortComboBox(cbRecvNode, node);
			logDeb(func + "recvList : InDIR =  "
					+ inDir);
			logDeb(func + "recvList : OutDir = "
					+ outDir);
			logDeb(func
					+ "recvList : BakDir = " + bakDir);
			logDeb(func + "recvList : CertCN = "
					+ certCN);
			logDeb(func + "recvList : NODE = "
					+ node);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CRLFolder") == 0) {
			edCRLPath.setText(propertyValue);
			logDeb(func + "CRLFolder =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CdpUrl") == 0) {
			edCdpURL.setText(propertyValue);
			logDeb(func + "CdpUrl =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CRLDownloadSchedual") == 0) {
			String crlSchedual = propertyValue;
			logDeb(func
					+ "CRLDownloadSchedual =  " + crlSchedual);
			// Each comma-separated time is trimmed and added in file order. For example, "08:00,
			// 20:30" yields two entries, which matches the ", " separator doSave writes.
			String[] crls = crlSchedual.split(",");
			for (int i = 0; i < crls.length; i++) {
				String thisCRLs = crls[i].trim();
				if (thisCRLs.length() > 0) {
					logDeb(func
							+ "thisCRLs[" + i
							+ "] = " + thisCRLs);
					cbCrlDownloadSchedual.addItem(thisCRLs);
					ret = true;
				}
			}
		} else if (propertyName.compareToIgnoreCase("PartnerFolder") == 0) {
			String partnerFolder = propertyValue;
			edPartnerPath.setText(partnerFolder);
			logDeb(func + "PartnerFolder =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("UCAFolder") == 0) {
			edP7bPath.setText(propertyValue);
			logDeb(func + "UCAFolder =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule") == 0) {
			String raRule = propertyValue;
			edRaRule.setText(raRule);
			logDeb(func + "RARule =  " + raRule);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule0") == 0) {
			strRaRule0 = propertyValue;
			logDeb(func + "RARule0 =  " + strRaRule0);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule1") == 0) {
			strRaRule1 = propertyValue;
			logDeb(func + "RARule1 =  " + strRaRule1);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("SleepTime") == 0) {
			// Enforces a floor of 5 seconds and a default of 300 when the value is not a number.
			// For example, "2" becomes 5 and "abc" becomes 300.
			int sleepTime = 0;
			try {
				sleepTime = Integer.parseInt(propertyValue);
				if (sleepTime < 5) {
					sleepTime = 5;
				}
			} catch (Throwable t) {
				sleepTime = 300;
			}
			logDeb(func + "SleepTime =  "
					+ sleepTime);
			edSleepTime.setText(String.valueOf(sleepTime));
			ret = true;
		} else if (propertyName.compareToIgnoreCase("LogFilePath") == 0) {
			edLogPath.setText(propertyValue);
			logDeb(func + "LogFilePath =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecSendCommand") == 0) {
			edExecSendCommand.setText(propertyValue);
			logDeb(func
					+ "ExecSendCommand =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecRecvCommand") == 0) {
			edExecRecvCommand.setText(propertyValue);
			logDeb(func
					+ "ExecRecvCommand =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CardCertCN") == 0) {
			edOwnerCN.setText(propertyValue);
			logDeb(func + "CardCertCN =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode") == 0) {
			try {
				String strExecMode = propertyValue;
				logDeb(func + "ExecMode =  "
						+ propertyValue);
				// This value is applied later by loadPropertyFile through setSelectedIndex. A
				// number outside 0 to 2 therefore reaches the combo box as given.
				execMode = Integer.parseInt(strExecMode);
			} catch (Exception e) {
				execMode = 0;
			}
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode0Url") == 0) {
			strMode0Url = propertyValue;
			logDeb(func + "ExecMode0Url =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode1Url") == 0) {
			strMode1Url = propertyValue;
			logDeb(func + "ExecMode1Url =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode2Url") == 0) {
			logDeb(func + "ExecMode2Url =  "
					+ propertyValue);
			strMode2Url = propertyValue;
			ret = true;
		} else if (propertyName.compareToIgnoreCase("TWCAVpnIP") == 0) {
			edTwcaVpnIp.setText(propertyValue);
			logDeb(func + "TWCAVpnIP =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("TWCAVpnPort") == 0) {
			edTwcaVpnPort.setText(propertyValue);
			logDeb(func + "TWCAVpnPort =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("JCICVpnIP") == 0) {
			// The combo box is editable, so any text here becomes the selected item even if it is
			// not one of the defaults.
			cbJcicVpnIp.setSelectedItem(propertyValue);
			logDeb(func + "JCICVpnIP =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("JCICVpnPort") == 0) {
			edJcicVpnPort.setText(propertyValue);
			logDeb(func + "JCICVpnPort =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("JCICUseTwoPin") == 0) {
			if (propertyValue.compareToIgnoreCase("true") == 0) {
				bUseTwoPin = true;
			} else if (propertyValue.compareToIgnoreCase("false") == 0) {
				bUseTwoPin = false;
			}
			logDeb(func + "JCICUseTwoPin =  "
					+ propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("") == 0) {
			edJcicVpnPort.setText(propertyValue);
			logDeb(func + " =  " + propertyValue);
			ret = true;
		} else if (propertyName.startsWith(";")) { // ;號為註解說明
			internalList.add(buffer);
		} else if (propertyName.startsWith("#")) { // #號為備份的收送設定
			// 分離出收送相關的註解設定，保存但不採用於程式
			propertyName = propertyName.substring(1);
			propertyName = propertyName.trim();
			if (propertyName.compareToIgnoreCase("AddSend") == 0) {
				if (!propertyValue.startsWith("IN_DIR")) {
					sendBakList.add(buffer);
				}
			} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
				if (!propertyValue.startsWith("IN_DIR")) {
					recvBakList.add(buffer);
				}
			}
		}
		// Runs whichever branch matched above. The name still carries its ";" here, so this
		// matches only the raw ";ServiceDisplayName" key.
		if (propertyName.compareToIgnoreCase(";ServiceDisplayName") == 0) {
			windowsServiceName = propertyValue;
			logDeb(func + "ServiceName =  "
					+ windowsServiceName);
		}
		return ret;
	}

  /**
   * Builds the tabbed editor, disabled until an INI file has loaded. The tab order here sets the
   * index each tab has in the pane.
   */
  private JTabbedPane getTabEdit()
  {
    if(tabEdit == null)
    {
      tabEdit = new JTabbedPane();
      tabEdit.setBounds(new Rectangle(10, 50, 671, 401));
      tabEdit.setEnabled(false);
      tabEdit.addTab("憑證持有人", null, getTabOwner(), null);
      tabEdit.addTab("交易夥伴 / 憑證鏈", null, getTabCerts(), null);
      tabEdit.addTab("憑證廢止資訊(CRL)", null, getTabCRL(), null);
      tabEdit.addTab("傳送檔案", null, getTabSend(), null);
      tabEdit.addTab("接收檔案", null, getTabRecv(), null);
      tabEdit.addTab("服務", null, getTabService(), null);
      tabEdit.addTab("VPN 網路偵測", null, getTabLanDetect(), null);
    }
    return tabEdit;
  }

  /**
   * Send tab: a node combo box with add and remove, and the partner CN plus three folders for the
   * selected node. The whole panel uses absolute bounds.
   */
  private JPanel getTabSend()
  {
    if(tabSend == null)
    {
      lbSendToBackupPath = new JLabel();
      lbSendToBackupPath.setBounds(new Rectangle(10, 290, 170, 31));
      lbSendToBackupPath.setText("簽章加密後, 檔案備份目錄 :");
      lbSendToOutputPath = new JLabel();
      lbSendToOutputPath.setBounds(new Rectangle(10, 210, 170, 31));
      lbSendToOutputPath.setText("簽章加密後, 檔案目錄 :");
      lbSendToInputPath = new JLabel();
      lbSendToInputPath.setBounds(new Rectangle(10, 130, 170, 31));
      lbSendToInputPath.setText("簽章加密前, 檔案目錄 :");
      lbSendToCertCN = new JLabel();
      lbSendToCertCN.setBounds(new Rectangle(10, 90, 111, 31));
      lbSendToCertCN.setText("收件方憑證 CN :");
      lbSendToNode = new JLabel();
      lbSendToNode.setBounds(new Rectangle(10, 10, 111, 31));
      lbSendToNode.setText("收件方會員帳號 :");
      tabSend = new JPanel();
      tabSend.setLayout(null);
      tabSend.add(lbSendToNode, null);
      tabSend.add(getCbSendToNode(), null);
      tabSend.add(getBtnAddSendToNode(), null);
      tabSend.add(getBtnRemoveSendToNode(), null);
      tabSend.add(lbSendToCertCN, null);
      tabSend.add(getEdSendToCertCN(), null);
      tabSend.add(getBtnSendToCertCN(), null);
      tabSend.add(lbSendToInputPath, null);
      tabSend.add(getEdSendToInputPath(), null);
      tabSend.add(getBtnSendToInputPath(), null);
      tabSend.add(lbSendToOutputPath, null);
      tabSend.add(getEdSendToOutputPath(), null);
      tabSend.add(getBtnSendToOutputPath(), null);
      tabSend.add(lbSendToBackupPath, null);
      tabSend.add(getEdSendToBackupPath(), null);
      tabSend.add(getBtnSendToBackupPath(), null);
    }
    return tabSend;
  }

  /**
   * Receive tab: the same layout as the send tab, bound to recvList and cbRecvNode.
   */
  private JPanel getTabRecv()
  {
    if(tabRecv == null)
    {
      lbRecvNode = new JLabel();
      lbRecvNode.setBounds(new Rectangle(10, 10, 111, 31));
      lbRecvNode.setText("送件方會員帳號 :");
      lbRecvBackupPath = new JLabel();
      lbRecvBackupPath.setBounds(new Rectangle(10, 290, 170, 31));
      lbRecvBackupPath.setText("驗章解密後, 檔案備份目錄 :");
      lbRecvOutputPath = new JLabel();
      lbRecvOutputPath.setBounds(new Rectangle(10, 210, 170, 31));
      lbRecvOutputPath.setText("驗章解密後, 檔案目錄 :");
      lbRecvInputPath = new JLabel();
      lbRecvInputPath.setBounds(new Rectangle(10, 130, 170, 31));
      lbRecvInputPath.setText("驗章解密前, 檔案目錄 :");
      lbRecvCertCN = new JLabel();
      lbRecvCertCN.setBounds(new Rectangle(10, 90, 111, 31));
      lbRecvCertCN.setText("送件方憑證 CN :");
      tabRecv = new JPanel();
      tabRecv.setLayout(null);
      tabRecv.add(lbRecvCertCN, null);
      tabRecv.add(getEdRecvCertCN(), null);
      tabRecv.add(lbRecvInputPath, null);
      tabRecv.add(getEdRecvInputPath(), null);
      tabRecv.add(getBtnRecvInputPath(), null);
      tabRecv.add(lbRecvOutputPath, null);
      tabRecv.add(getEdRecvOutputPath(), null);
      tabRecv.add(getBtnRecvOutputPath(), null);
      tabRecv.add(lbRecvBackupPath, null);
      tabRecv.add(getEdRecvBackupPath(), null);
      tabRecv.add(getBtnRecvBackupPath(), null);
      tabRecv.add(lbRecvNode, null);
      tabRecv.add(getCbRecvNode(), null);
      tabRecv.add(getBtnAddRecvNode(), null);
      tabRecv.add(getBtnRemoveRecvNode(), null);
      tabRecv.add(getBtnRecvCertCN(), null);
    }
    return tabRecv;
  }

  /**
   * Partner and chain folders, run mode and chain URL. The getters are called before the mode
   * items are added, so edJcicP7bUrl exists when the combo box listener first fires.
   */
  private JPanel getTabCerts()
  {
    if(tabCerts == null)
    {
      lbJcicP7bUrl = new JLabel();
      lbJcicP7bUrl.setBounds(new Rectangle(10, 270, 90, 31));
      lbJcicP7bUrl.setText("憑證鏈下載點 :");
      lbExecMode = new JLabel();
      lbExecMode.setBounds(new Rectangle(10, 230, 121, 31));
      lbExecMode.setText("檔案傳輸作業模式 :");
      lbP7bPath = new JLabel();
      lbP7bPath.setBounds(new Rectangle(10, 120, 200, 31));
      lbP7bPath.setText("憑證鏈檔(P7B)存放目錄 :");
      lbPartnerPath = new JLabel();
      lbPartnerPath.setBounds(new Rectangle(10, 10, 201, 31));
      lbPartnerPath.setText("交易夥伴憑證檔(CER)存放目錄 :");
      tabCerts = new JPanel();
      tabCerts.setLayout(null);
      tabCerts.add(lbPartnerPath, null);
      tabCerts.add(getEdPartnerPath(), null);
      tabCerts.add(getBtnPartnerPath(), null);
      tabCerts.add(lbP7bPath, null);
      tabCerts.add(getEdP7bPath(), null);
      tabCerts.add(getBtnP7bPath(), null);
      tabCerts.add(lbExecMode, null);
      tabCerts.add(getCbExecMode(), null);
      tabCerts.add(getEdJcicP7bUrl(), null);
      tabCerts.add(getBtnReloadP7B(), null);
      tabCerts.add(lbJcicP7bUrl, null);
      
      // setSelectedIndex(0) fires the cbExecMode listener. execMode is still -1 at this point, so
      // setDirty is not called; that matters because btnSave has not been created yet.
      for(int i=0;i<strExecMode.length;i++){
        cbExecMode.addItem(strExecMode[i]);
      }
      cbExecMode.setSelectedIndex(0);
    }
    return tabCerts;
  }

  /**
   * CRL folder, distribution point URL and the editable list of daily download times.
   */
  private JPanel getTabCRL()
  {
    if(tabCRL == null)
    {
      lbCrlDownloadSchedual = new JLabel();
      lbCrlDownloadSchedual.setBounds(new Rectangle(10, 190, 200, 31));
      lbCrlDownloadSchedual.setText("廢止清單(CRL)下載時機 :");
      lbCdpURL = new JLabel();
      lbCdpURL.setBounds(new Rectangle(10, 110, 200, 31));
      lbCdpURL.setText("廢止清單(CRL)下載點 URL :");
      lbCRLPath = new JLabel();
      lbCRLPath.setBounds(new Rectangle(10, 10, 201, 26));
      lbCRLPath.setText("廢止清單(CRL)存放目錄 :");
      tabCRL = new JPanel();
      tabCRL.setLayout(null);
      tabCRL.add(lbCRLPath, null);
      tabCRL.add(getEdCRLPath(), null);
      tabCRL.add(getBtnCRLPath(), null);
      tabCRL.add(lbCdpURL, null);
      tabCRL.add(getEdCdpURL(), null);
      tabCRL.add(lbCrlDownloadSchedual, null);
      tabCRL.add(getCbCrlDownloadSchedual(), null);
      tabCRL.add(getBtnAddDownloadSchedual(), null);
      tabCRL.add(getBtnRemoveDownloadSchedual(), null);
    }
    return tabCRL;
  }

  /**
   * Save button, disabled until an edit calls setDirty. Its handler saves, clears the lists and
   * owner fields, and reloads the file, so the screen shows exactly what was written.
   */
  private JButton getBtnSave()
  {
    String func = className + ".getBtnSave() ";
    if(btnSave == null)
    {
      btnSave = new JButton();
      btnSave.setBounds(new Rectangle(430, 460, 101, 31));
      btnSave.setEnabled(false);
      btnSave.setText("存檔");
      btnSave.addActionListener(new ActionListener()
      { 
        public void actionPerformed(ActionEvent e)
        {
          logDeb(func + "執行存檔");
          // The doSave result is not checked. If it fails, it restores the previous file, and the
          // reload below shows that file's contents.
          doSave(); 
          cbCrlDownloadSchedual.removeAllItems();
          sendList.clear(); 
          cbSendToNode.removeAllItems();
          recvList.clear(); 
          cbRecvNode.removeAllItems();
          
          btnSave.setEnabled(false);
          btnService.setEnabled(true);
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
          
          // reload the saved settings and unlock editing when that succeeds
          if(loadPropertyFile(iniFileName))
          {
            tabEdit.setEnabled(true);
            btnGetOwnerCert.setEnabled(true);
            edRaRule.setEnabled(true);
          }
          
        }
      });
    }
    return btnSave;
  }

  /**
   * Exit button. It offers to save pending edits, stops the polling timer and ends the JVM with
   * status 0. Closing the window with its title-bar control exits without this prompt.
   */
  private JButton getBtnExit()
  {
    String func = className + ".getBtnExit() ";
    if(btnExit == null)
    {
      btnExit = new JButton();
      btnExit.setBounds(new Rectangle(540, 460, 101, 31));
      btnExit.setText("結束");
      btnExit.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          int ret = 0;
          if(isDirty()){
            ret = JOptionPane.showConfirmDialog(getJContentPane()
                                , "是否在儲存現在編輯的檔案之後, 再結束程式?\n是(Yes) = 儲存後結束\n否(No) = 放棄所有設定, 直接結束"
                                , "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if(ret == JOptionPane.YES_OPTION){
              logDeb(func + "按 YES : 儲存後結束");
              doSave();
            }else{
              logDeb(func + "按 NO : 放棄所有設定, 直接結束");
            }
          }
          logInf(func + "----- 結束執行\n");
          if(timer!=null){
            timer.stop();
            timer = null;
          }
          System.exit(0);
        }
      });
    }
    return btnExit;
  }


  /**
   * Service tab: pause time, log folder, and the commands run after signing and after decrypting,
   * each written back by doSave.
   */
  private JPanel getTabService()
  {
    if(tabService == null)
    {
      lbExecRecvCommand = new JLabel();
      lbExecRecvCommand.setBounds(new Rectangle(10, 240, 231, 31));
      lbExecRecvCommand.setText("完成 解密驗章 後, 所執行的外部指令 :");
      lbExecSendCommand = new JLabel();
      lbExecSendCommand.setBounds(new Rectangle(10, 160, 231, 31));
      lbExecSendCommand.setText("完成 簽章加密 後, 所執行的外部指令 :");
      lbLogPath = new JLabel();
      lbLogPath.setBounds(new Rectangle(10, 50, 141, 31));
      lbLogPath.setText("執行過程記錄檔目錄 :");
      lbSleepTimeUnit = new JLabel();
      lbSleepTimeUnit.setBounds(new Rectangle(210, 10, 21, 31));
      lbSleepTimeUnit.setText("秒");
      lbSleepTime = new JLabel();
      lbSleepTime.setBounds(new Rectangle(10, 10, 141, 31));
      lbSleepTime.setText("完成作業後暫停時間 :");
      tabService = new JPanel();
      tabService.setLayout(null);
      tabService.add(lbSleepTime, null);
      tabService.add(getEdSleepTime(), null);
      tabService.add(lbSleepTimeUnit, null);
      tabService.add(lbLogPath, null);
      tabService.add(getEdLogPath(), null);
      tabService.add(getBtnLogPath(), null);
      tabService.add(lbExecSendCommand, null);
      tabService.add(getEdExecSendCommand(), null);
      tabService.add(lbExecRecvCommand, null);
      tabService.add(getEdExecRecvCommand(), null);
    }
    return tabService;
  }

  /**
   * Owner tab. Only the CN field is saved, as CardCertCN; subject, issuer, serial and dates are
   * display-only and are filled by reading the card.
   */
  private JPanel getTabOwner()
  {
    if(tabOwner == null)
    {
      lbRaRule = new JLabel();
      lbRaRule.setBounds(new Rectangle(10, 290, 181, 31));
      lbRaRule.setText("寄件及收件方憑證過濾條件  :");
      lbOwnerNotafter = new JLabel();
      lbOwnerNotafter.setBounds(new Rectangle(10, 210, 81, 31));
      lbOwnerNotafter.setText("憑證到期日 :");
      lbOwnerNotbefore = new JLabel();
      lbOwnerNotbefore.setBounds(new Rectangle(10, 170, 81, 31));
      lbOwnerNotbefore.setText("憑證生效日 :");
      lbOwnerSerial = new JLabel();
      lbOwnerSerial.setBounds(new Rectangle(10, 130, 81, 31));
      lbOwnerSerial.setText("憑證序號 :");
      lbOwnerIssuer = new JLabel();
      lbOwnerIssuer.setBounds(new Rectangle(10, 90, 81, 31));
      lbOwnerIssuer.setText("憑證發行者 :");
      lbOwnerSubject = new JLabel();
      lbOwnerSubject.setBounds(new Rectangle(10, 50, 81, 31));
      lbOwnerSubject.setText("憑證主旨 :");
      lbOwnerCN = new JLabel();
      lbOwnerCN.setBounds(new Rectangle(10, 10, 81, 31));
      lbOwnerCN.setText("憑證CN :");
      tabOwner = new JPanel();
      tabOwner.setLayout(null);
      tabOwner.add(lbOwnerCN, null);
      tabOwner.add(getEdOwnerCN(), null);
      tabOwner.add(lbOwnerSubject, null);
      tabOwner.add(getEdOwnerSubject(), null);
      tabOwner.add(lbOwnerIssuer, null);
      tabOwner.add(getEdOwnerIssuer(), null);
      tabOwner.add(lbOwnerSerial, null);
      tabOwner.add(getEdOwnerSerial(), null);
      tabOwner.add(lbOwnerNotbefore, null);
      tabOwner.add(getEdOwnerNotbefore(), null);
      tabOwner.add(lbOwnerNotafter, null);
      tabOwner.add(getEdOwnerNotafter(), null);
      tabOwner.add(getBtnGetOwnerCert(), null);
      tabOwner.add(lbRaRule, null);
      tabOwner.add(getEdRaRule(), null);
    }
    return tabOwner;
  }

  /**
   * Read-only; set from PartnerFolder or the browse button. It is also the folder that certificate
   * saves and file pickers use.
   */
  private JTextField getEdPartnerPath()
  {
    if(edPartnerPath == null)
    {
      edPartnerPath = new JTextField();
      edPartnerPath.setBounds(new Rectangle(10, 50, 641, 31));
      edPartnerPath.setEditable(false);
    }
    return edPartnerPath;
  }
	
	private JButton getBtnPartnerPath() {
		final String func = className + ".getBtnPartnerPath() ";
		if (this.btnPartnerPath == null) {
			btnPartnerPath = new JButton();
			btnPartnerPath.setBounds(new Rectangle(530, 90, 121, 31));
			btnPartnerPath.setText("瀏覽 ...");
			btnPartnerPath.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String folder = "";
					// selectFolder returns an empty string on cancel, so the length check leaves
					// the field unchanged and not dirty.
					folder = selectFolder();
					if ( folder.length() > 0 ) {
						logDeb(func + "PartnerPath 所選的路徑 : " + folder);
						edPartnerPath.setText(folder);
						setDirty();
					}
				}
			});
		}
		return btnPartnerPath;
	}

	//-----------------------------------
	// Owner Certificate
	//-----------------------------------
	private JTextField getEdOwnerCN() {
		if (this.edOwnerCN == null) {
			edOwnerCN = new JTextField();
			edOwnerCN.setBounds(new Rectangle(100, 10, 551, 31));
			edOwnerCN.setEditable(false);
		}
		return edOwnerCN;
	}

	private JTextField getEdOwnerSubject() {
		if (this.edOwnerSubject == null) {
			edOwnerSubject = new JTextField();
			edOwnerSubject.setBounds(new Rectangle(100, 50, 551, 31));
			edOwnerSubject.setEditable(false);
		}
		return edOwnerSubject;
	}

	private JTextField getEdOwnerIssuer() {
		if (this.edOwnerIssuer == null) {
			edOwnerIssuer = new JTextField();
			edOwnerIssuer.setBounds(new Rectangle(100, 90, 551, 31));
			edOwnerIssuer.setEditable(false);
		}
		return edOwnerIssuer;
	}

	private JTextField getEdOwnerSerial() {
		if (this.edOwnerSerial == null) {
			edOwnerSerial = new JTextField();
			edOwnerSerial.setBounds(new Rectangle(100, 130, 181, 31));
			edOwnerSerial.setEditable(false);
		}
		return edOwnerSerial;
	}

	private JTextField getEdOwnerNotbefore() {
		if (this.edOwnerNotbefore == null) {
			edOwnerNotbefore = new JTextField();
			edOwnerNotbefore.setBounds(new Rectangle(100, 170, 181, 31));
			edOwnerNotbefore.setEditable(false);
		}
		return edOwnerNotbefore;
	}

	private JTextField getEdOwnerNotafter() {
		if (this.edOwnerNotafter == null) {
			edOwnerNotafter = new JTextField();
			edOwnerNotafter.setBounds(new Rectangle(100, 210, 181, 31));
			edOwnerNotafter.setEditable(false);
		}
		return edOwnerNotafter;
	}
	
	/**
	 * Two separate library instances: the two-PIN path always uses cardlib and the single-PIN path
	 * uses cardlib2.
	 */
	lib cardlib = new lib();
	lib cardlib2 = new lib();
	
	/**
	 * Reads the certificate from the smart card to fill the owner fields. The button stays
	 * disabled until a load succeeds, and the polling timer may enable or disable it each second.
	 */
	private JButton getBtnGetOwnerCert() {
		final String func = className + ".getBtnGetOwnerCert() ";
		if (this.btnGetOwnerCert == null) {
			btnGetOwnerCert = new JButton();
			btnGetOwnerCert.setBounds(new Rectangle(290, 210, 101, 31));
			btnGetOwnerCert.setEnabled(false);
			btnGetOwnerCert.setText("讀取 IC 卡");
			btnGetOwnerCert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					PasswdForm c7Form = new PasswdForm(getJFrame());
					c7Form.PresetPasswdForm("請輸入 IC 卡 第一組密碼");
					c7Form.setVisible(true);
					// A modal result other than 0 counts as cancel and stops before any card call.
					if ( c7Form.getModelResult() != 0 ) {
						logDeb(func + "取消作業");
						return;
					}
					String c7Pin = c7Form.getPasswd();
					
					String c9Pin = "";
					// The second PIN is asked for only when JCICUseTwoPin is not false; otherwise
					// c9Pin stays empty.
					if ( bUseTwoPin ) {
						PasswdForm c9Form = new PasswdForm(getJFrame());
						c9Form.PresetPasswdForm("請輸入 IC 卡 第二組密碼");
						c9Form.setVisible(true);
						if ( c9Form.getModelResult() != 0 ) {
							logDeb(func + "取消作業");
							return;
						}
						c9Pin = c9Form.getPasswd();
					}					

					int cardRet = -1;
					String cardCertB64 = null;
					
					// Each call's return code goes into cardRet and is only logged. Only the last
					// value, the Login result on this path, decides the check below.
					if ( bUseTwoPin ) {
						cardRet = cardlib.SetTokenType(2);
						logDeb(func + "SetTokenType = " + cardRet);
						
						cardRet = cardlib.GetCardStatus();
						logDeb(func + "GetCardStatus = " + cardRet);
						
						cardRet = cardlib.GetCardType();
						logDeb(func + "GetCardType = " + cardRet);
						
						cardRet = cardlib.Login(c7Pin,c9Pin);
						logDeb(func + "Card Login =" + cardRet);
						logDeb(func + "GetErrorMsg = " + cardlib.GetErrorMsg());
					} else {
						cardRet = cardlib2.SetTokenType(2);
						logDeb(func + "SetTokenType = " + cardRet);
						
						cardRet = cardlib2.GetCardStatus();
						logDeb(func + "GetCardStatus = " + cardRet);
						
						cardRet = cardlib2.GetCardType();
						logDeb(func + "GetCardType = " + cardRet);

						logDeb(func + "Card Login =" + cardRet);
						logDeb(func + "GetErrorMsg = " + cardlib2.GetErrorMsg());
					}

					if ( cardRet != 0 ) {
						JOptionPane.showMessageDialog(getJContentPane(), "IC 卡 Login 失敗 : " + cardlib.GetErrorMsg());
						if ( bUseTwoPin ) {
							logErr(func + "IC 卡 Login 失敗 : " + cardlib.GetErrorMsg());
						} else {
							logErr(func + "IC 卡 Login 失敗 : " + cardlib2.GetErrorMsg());
						}
						return;
					}
					// Fixed arguments are passed to SelectCert; when it returns 0 the selected
					// certificate comes back as Base64 text.
					if ( bUseTwoPin ) {
						cardRet = cardlib.SelectCert(1);
					} else {
						cardRet = cardlib2.SelectCert(1);
					}
					logDeb(func + "SelectCert = " + cardRet);
					if ( cardRet == 0 ) {
						if ( bUseTwoPin ) {
							cardCertB64 = cardlib.GetSelectedCertB64();
						} else {
							cardCertB64 = cardlib2.GetSelectedCertB64();
						}
						X509CertificateStructure cert = null; 
						try {
							cert = CryptoMethod.getX509Cert(cardCertB64.getBytes());
						} catch (Exception ex0) {
							JOptionPane.showMessageDialog(getJContentPane(), "IC 卡 憑證格式錯誤"); 
							logDeb(func + "選取 IC 卡憑證格式錯誤 : " + cardCertB64);
							return;
						}
							
						String icCardCN = CryptoMethod.getX509CN(cert);
						// Only a different CN marks the settings dirty. Reading the same card
						// twice leaves the Save button as it was.
						if (icCardCN.compareTo(edOwnerCN.getText()) != 0) {
							edOwnerCN.setText(icCardCN);
							setDirty();
						}
						edOwnerSubject.setText(CryptoMethod.getX509Subject(cert));
						edOwnerIssuer.setText(CryptoMethod.getX509Issuer(cert));
						edOwnerSerial.setText(CryptoMethod.getX509Serial(cert));
						edOwnerNotbefore.setText(CryptoMethod.getX509NotBefore(cert));
						edOwnerNotafter.setText(CryptoMethod.getX509NotAfter(cert));
					}
					
					// Logs out on both success and certificate-not-found paths. An early return
					// for a failed login or a bad certificate format skips this call.
					if ( bUseTwoPin ) {
						cardlib.Logout();
					} else {
						cardlib2.Logout();
					}
				}
			});
		}
		return btnGetOwnerCert;
	}
	
	/**
	 * Read-only; set from UCAFolder. loadCaCerts reads chains from it, and loadP7bFileName writes
	 * the chain into it.
	 */
	private JTextField getEdP7bPath() {
		if (this.edP7bPath == null) {
			edP7bPath = new JTextField();
			edP7bPath.setBounds(new Rectangle(10, 160, 641, 31));
			edP7bPath.setEditable(false);
		}
		return edP7bPath;
	}

	private JButton getBtnP7bPath() {
		final String func = className + ".getBtnP7bPath() ";
		if (this.btnP7bPath == null) {
			btnP7bPath = new JButton();
			btnP7bPath.setBounds(new Rectangle(530, 200, 121, 31));
			btnP7bPath.setText("瀏覽 ...");
			btnP7bPath.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String folder = "";
					folder = selectFolder();
					if ( folder.length() > 0 ) {
						logDeb(func + "UCAPath 所選的路徑 : " + folder);
						edP7bPath.setText(folder);
						setDirty();
					}
				}
			});
		}		
		return btnP7bPath;
	}
	
	private JTextField getEdCRLPath() {
		if (this.edCRLPath == null) {
			edCRLPath = new JTextField();
			edCRLPath.setBounds(new Rectangle(10, 40, 641, 31));
			edCRLPath.setEditable(false);
		}
		return edCRLPath;
	}

	private JButton getBtnCRLPath() {
		final String func = className + ".getBtnCRLPath() ";
		if (this.btnCRLPath == null) {
			btnCRLPath = new JButton();
			btnCRLPath.setBounds(new Rectangle(540, 80, 111, 31));
			btnCRLPath.setText("瀏覽 ...");
			btnCRLPath.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String folder = "";
					folder = selectFolder();
					if ( folder.length() > 0 ) {
						logDeb(func + "CRLPath 所選的路徑 : " + folder);
						edCRLPath.setText(folder);
						setDirty();
					}
				}
			});
		}		
		return btnCRLPath;
	}

	private JTextField getEdCdpURL() {
		if (this.edCdpURL == null) {
			edCdpURL = new JTextField();
			edCdpURL.setBounds(new Rectangle(10, 150, 641, 31));
			edCdpURL.setEditable(false);
			// Default shown before any file loads; a CdpUrl line or a chain reload replaces it.
			edCdpURL.setText("http://ssl-eval.example/user/ssl/ecplus_revoke11.crl");
			edCdpURL.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					setDirty();
				}
			});
		}
		return edCdpURL;
	}

	/**
	 * Editable so the user can type a new HH:MM value before pressing Add.
	 */
	private JComboBox getCbCrlDownloadSchedual() {
		if (this.cbCrlDownloadSchedual == null) {
			cbCrlDownloadSchedual = new JComboBox();
			cbCrlDownloadSchedual.setBounds(new Rectangle(220, 190, 191, 31));
			cbCrlDownloadSchedual.setEditable(true);
		}
		return cbCrlDownloadSchedual;
	}

	/**
	 * Add button for CRL times. It accepts only exactly five characters with a colon, an hour from
	 * 0 to 23 and a minute from 0 to 59. It rejects duplicates, then rebuilds the list in sorted
	 * order.
	 */
	private JButton getBtnAddDownloadSchedual() {
		final String func = className + ".getBtnAddDownloadSchedual() ";
		if (this.btnAddDownloadSchedual == null) {
			btnAddDownloadSchedual = new JButton();
			btnAddDownloadSchedual.setBounds(new Rectangle(220, 230, 91, 31));
			btnAddDownloadSchedual.setText("加入");
			btnAddDownloadSchedual.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String time = (String) cbCrlDownloadSchedual.getSelectedItem();
					if (time == null || time.length() == 0) {
						logDeb(func + "沒有指示 CRL 下載時機, 無法加入清單");
						return;
					}
					// The length check catches forms such as "7:30". For example, "07:30" passes,
					// but "0730x" passes the length check and then fails the colon test.
					if (time.length() != 5) {
						JOptionPane.showMessageDialog(getJContentPane(), "CRL 下載時機格式錯誤, 無法加入清單\n必須為 HH:MM, 24 小時制, 由 00:00 ~ 23:59");
						logDeb(func + "CRL 下載時機格式錯誤, 無法加入清單");
						return;
					}
					int index = -1;
					index = time.indexOf(":");
					if (index < 0) {
						JOptionPane.showMessageDialog(getJContentPane(), "CRL 下載時機格式錯誤, 無法加入清單\n必須為 HH:MM, 24 小時制, 由 00:00 ~ 23:59");
						logDeb(func + "CRL 下載時機格式錯誤, 無法加入清單");
						return;
					}
					// Splits at the first colon. For example, "1:234" has length 5 and gives hh=1,
					// mm=234, which fails the minute range check.
					String strHH = time.substring(0, index++);
					String strMM = time.substring(index);
					try {
						int hh = Integer.parseInt(strHH);
						if (hh < 0 || hh > 23) {
							throw new Exception("小時設定值不正確 : " + hh);
						}
						int mm = Integer.parseInt(strMM);
						if (mm < 0 || mm > 59) {
							throw new Exception("分鐘設定值不正確 : " + mm);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(getJContentPane(), "CRL 下載時機格式錯誤, 無法加入清單\n必須為 HH:MM, 24 小時制, 由 00:00 ~ 23:59");
						logDeb(func + ex.getMessage());
						return;
					}
					Vector schedules = new Vector();
					for (int i = 0; i < cbCrlDownloadSchedual.getItemCount(); i++) {
						String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);
						if (thisDown.compareTo(time) == 0) {
							logDeb(func + "CRL 下載時機 : " + time + ", 已經存在, 無法加入");
							return;
						}
						schedules.add(thisDown);
					}
					schedules.add(time);
					// Sorting the strings gives time order because every value is zero-padded
					// HH:MM. For example, "09:00" sorts before "18:30".
					Collections.sort(schedules);
					cbCrlDownloadSchedual.removeAllItems();
					for (int i = 0; i < schedules.size(); i++) {
						cbCrlDownloadSchedual.addItem(schedules.get(i));
					}
					cbCrlDownloadSchedual.setSelectedItem(time);
					setDirty();
				}
			});
		}
		return btnAddDownloadSchedual;
	}

	/**
	 * Removes the typed or selected time if it is in the list. A value typed but never added is
	 * only logged.
	 */
	private JButton getBtnRemoveDownloadSchedual() {
		String func = className +".getBtnRemoveDownloadSchedual() ";
		if (btnRemoveDownloadSchedual == null) {
			btnRemoveDownloadSchedual = new JButton();
			btnRemoveDownloadSchedual.setBounds(new Rectangle(320, 230, 91, 31));
			btnRemoveDownloadSchedual.setText("移除");
			btnRemoveDownloadSchedual.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str = (String) cbCrlDownloadSchedual.getSelectedItem();
					if (str == null || str.length() == 0) {
						logDeb(func + "沒有指示 CRL 下載時機, 無法移除");
						return;
					}
					int index = -1;
					for (int i = 0; i < cbCrlDownloadSchedual.getItemCount(); ++i) {
						String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);
						if (thisDown.compareTo(str) == 0) {
							index = i;
							break;
						}
					}
					if (index < 0) { 
						logDeb(func + "CRL 下載時機 : " + str + ", 不在清單內, 無法移除");
						return;
					}
					// Clears the selection before removing, so the combo box does not move the
					// selection onto a neighbouring time during the removal.
					cbCrlDownloadSchedual.setSelectedIndex(-1);
					cbCrlDownloadSchedual.removeItem(str);
					logDeb(func + "CRL 下載時機 : " + str + ", 已經移除");		
					setDirty();
				}
			});
		}
		return btnRemoveDownloadSchedual;
	}

	/**
	 * Defaults to 300. Typed text is saved unchecked; the 5-second floor and 300-second default
	 * apply only when the file is read back.
	 */
	private JTextField getEdSleepTime() {
		if (edSleepTime == null) {
			edSleepTime = new JTextField();
			edSleepTime.setBounds(new Rectangle(160, 10, 41, 31));
			edSleepTime.setText("300");
			edSleepTime.addKeyListener(new KeyAdapter () {
				public void keyTyped(KeyEvent e) {
					setDirty();
				}
			});
		}
		return edSleepTime;
	}

	private JTextField getEdLogPath() {
		if (edLogPath == null) {
			edLogPath = new JTextField();
			edLogPath.setBounds(new Rectangle(10, 90, 631, 31));
			edLogPath.setEditable(false);
		}
		return edLogPath;
	}

	private JButton getBtnLogPath() {
		String func = className +".getBtnLogPath() ";
		if (btnLogPath == null) {
			btnLogPath = new JButton();
			btnLogPath.setBounds(new Rectangle(530, 130, 111, 31));
			btnLogPath.setText("瀏覽 ...");
			btnLogPath.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str= selectFolder();
					if (str.length() > 0) {
						logDeb(func + "LogPath 所選的路徑 : " + str);
						edLogPath.setText(str);
						setDirty();
					}
				}
			});
		}
		return btnLogPath;
	}

	/**
	 * Editable send-node combo box. Each selection change blanks the four fields, then fills them
	 * from the first SecuritySet whose node matches. A typed node with no entry leaves them blank.
	 */
	private JComboBox getCbSendToNode() {
		if (cbSendToNode == null) {
			cbSendToNode = new JComboBox();
			cbSendToNode.setBounds(new Rectangle(130, 10, 391, 31));
			cbSendToNode.setEditable(true);
			cbSendToNode.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String thisNode = (String)cbSendToNode.getSelectedItem();
					edSendToCertCN.setText("");
					edSendToInputPath.setText("");
					edSendToOutputPath.setText("");
					edSendToBackupPath.setText("");
					if (thisNode == null || thisNode.length() <= 0)
						return;
					int count = sendList.size();
					for (int i = 0; i < count; ++i) {
						SecuritySet thisSet = (SecuritySet) sendList.get(i);
						if (thisSet.getNode().compareTo(thisNode) == 0) {
							edSendToCertCN.setText(thisSet.getCertCN());
							edSendToInputPath.setText(thisSet.getInputDir());
							edSendToOutputPath.setText(thisSet.getOutDir());
							edSendToBackupPath.setText(thisSet.getBakDir());
							break;
						}
					}
				}
			});
		}
		return cbSendToNode;
	}

	/**
	 * Adds a new node with empty folders and CN. A node already in sendList is refused. Selecting
	 * the new node makes the combo listener fill the fields with those blanks before
	 * onSendNodeChange copies them back and marks the settings dirty.
	 */
	private JButton getBtnAddSendToNode() {
		String func = className +".getBtnAddSendToNode() ";
		if (btnAddSendToNode == null) {
			btnAddSendToNode = new JButton();
			btnAddSendToNode.setBounds(new Rectangle(310, 50, 101, 31));
			btnAddSendToNode.setText("加入");
			btnAddSendToNode.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 	
					String node = (String)cbSendToNode.getSelectedItem();
					if (node == null || node.length() == 0) {
						JOptionPane.showMessageDialog(getJContentPane(), "沒有收件方會員帳號");
						logDeb(func + "沒有收件方會員帳號");
						return;
					}
					for (int i = 0; i < sendList.size(); ++i) {
						SecuritySet set = (SecuritySet) sendList.get(i);
						if (set.getNode().compareTo(node) == 0) {
							logDeb(func + "收件方會員帳號 : " + node + ", 已經存在, 不能加入");				
							return;								
						}
					}
					SecuritySet set = new SecuritySet("", "", "", "", node);
					sendList.add(set);
					insertAndSortComboBox(cbSendToNode, node);
					cbSendToNode.setSelectedItem(node);
					logDeb(func + "加入新收件方會員帳號 : " + node);		
					onSendNodeChange();
				}
			});
		}
		return btnAddSendToNode;
	}

	/**
	 * Removes the SecuritySet and combo item for the selected node. Clearing the selection first
	 * empties the fields through the combo listener.
	 */
	private JButton getBtnRemoveSendToNode() {
		String func = className +".getBtnRemoveSendToNode() ";
		if (btnRemoveSendToNode == null) {
			btnRemoveSendToNode = new JButton();
			btnRemoveSendToNode.setBounds(new Rectangle(420, 50, 101, 31));
			btnRemoveSendToNode.setText("移除");
			btnRemoveSendToNode.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 	
					String node = (String)cbSendToNode.getSelectedItem();
					if (node == null || node.length() == 0) {
						logDeb(func + "沒有收件方會員帳號");
						return;
					}
					int index = -1;
					for (int i = 0; i < sendList.size(); ++i) {
						SecuritySet set = (SecuritySet) sendList.get(i);
						if (set.getNode().compareTo(node) == 0) {
							index = i;
							break;
						}
					}
					if (index < 0) {
						logDeb(func + "收件方會員帳號 : " + node + ", 不存在, 不能移除");				
						return;
					}
					cbSendToNode.setSelectedIndex(-1);
					sendList.remove(index);
					cbSendToNode.removeItem(node);
					logDeb(func + "收件方會員帳號 : " + node + ", 已經移除");		
					setDirty();
				}
			});
		}
		return btnRemoveSendToNode;
	}

	private JTextField getEdSendToCertCN() {
		if (edSendToCertCN == null) {
			edSendToCertCN = new JTextField();
			edSendToCertCN.setBounds(new Rectangle(130, 90, 391, 31));
			edSendToCertCN.setEditable(false);
		}
		return edSendToCertCN;
	}

	/**
	 * Lets the user pick a .cer or .crt file from the partner folder. The CN parsed from it is
	 * stored on the current send node; a file that isn't X.509 is reported and changes nothing.
	 */
	private JButton getBtnSendToCertCN() {
		String func = className +".getBtnSendToCertCN() ";
		if (btnSendToCertCN == null) {
			btnSendToCertCN = new JButton();
			btnSendToCertCN.setBounds(new Rectangle(530, 90, 111, 31));
			btnSendToCertCN.setText("選取憑證");
			btnSendToCertCN.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 	
					String partnerPath = edPartnerPath.getText();
					partnerPath = AntiCheckMarxClass.AntiCheckMarxString(partnerPath);
					if (partnerPath == null || partnerPath.length() == 0) {
						JOptionPane.showMessageDialog(getJContentPane(), "沒有設定交易伙伴憑證檔(CER)存放目錄");
						logDeb(func + "沒有設定交易伙伴憑證檔(CER)存放目錄");
						return;
					}
					Fao certPath = new Fao(partnerPath);
					try {
						if (!certPath.exists()) {
							JOptionPane.showMessageDialog(getJContentPane(), "交易伙伴憑證檔存放目錄 : " + partnerPath + " 不存在, 無法選取憑證");
							logDeb(func +"交易伙伴憑證檔存放目錄 : " + partnerPath + " 不存在, 無法選取憑證");
							return;
						}
					} catch (Exception e1) {
						logger.error(e1);
					}
					JFileChooser fileChooser = new JFileChooser();
					TheFileFilter fillter = new TheFileFilter();
					fillter.addExtension("cer");
					fillter.addExtension("crt");
					fillter.setDescription("X509 憑證檔");
					fileChooser.setFileFilter(fillter);
					// only files can be selected
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fileChooser.setCurrentDirectory(new Fao(partnerPath));
					int ret = fileChooser.showOpenDialog(getJContentPane());
					// Only the CN is kept; the certificate file itself is not copied or registered
					// in partnerCerts.
					if(ret == JFileChooser.APPROVE_OPTION) {
						String certFileName = fileChooser.getSelectedFile().getPath();
						logDeb(func + "選取交易伙伴憑證檔 : " + certFileName);
						byte[] fileBytes = CryptoMethod.localFileRead(certFileName);
						X509CertificateStructure cert = null;
						try {
							cert = CryptoMethod.getX509Cert(fileBytes);

						} catch (Exception ex) {
							JOptionPane.showMessageDialog(getJContentPane(), "選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							logDeb(func + "選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							return;
						}
						String certCN = CryptoMethod.getX509CN(cert);
						edSendToCertCN.setText(certCN);				
						onSendNodeChange();
					}
				}
			});
		}
		return btnSendToCertCN;
	}

	private JTextField getEdSendToInputPath() {
		if (edSendToInputPath == null) {
			edSendToInputPath = new JTextField();
			edSendToInputPath.setBounds(new Rectangle(10, 170, 511, 31));
			edSendToInputPath.setEditable(false);
		}
		return edSendToInputPath;
	}

	/**
	 * Each folder browse copies the chosen path into the field, then onSendNodeChange pushes all
	 * four field values into the current node's SecuritySet.
	 */
	private JButton getBtnSendToInputPath() {
		String func = className +".getBtnSendToInputPath() ";
		if (btnSendToInputPath == null) {
			btnSendToInputPath = new JButton();
			btnSendToInputPath.setBounds(new Rectangle(530, 170, 111, 31));
			btnSendToInputPath.setText("瀏覽 ...");
			btnSendToInputPath.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str= selectFolder();
					if (str.length() > 0) {
						logDeb(func + "SendInputPath 所選的路徑 : " + str);
						edSendToInputPath.setText(str);
						onSendNodeChange();
					}
				}
			});
		}
		return btnSendToInputPath;
	}

	private JTextField getEdSendToOutputPath() {
		if (edSendToOutputPath == null) {
			edSendToOutputPath = new JTextField();
			edSendToOutputPath.setBounds(new Rectangle(10, 250, 511, 31));
			edSendToOutputPath.setEditable(false);
		}
		return edSendToOutputPath;
	}

	private JButton getBtnSendToOutputPath() {
		String func = className +".getBtnSendToOutputPath() ";
		if (btnSendToOutputPath == null) {
			btnSendToOutputPath = new JButton();
			btnSendToOutputPath.setBounds(new Rectangle(530, 250, 111, 31));
			btnSendToOutputPath.setText("瀏覽 ...");
			btnSendToOutputPath.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str= selectFolder();
					if (str.length() > 0) {
						logDeb(func + "SendOutputPath 所選的路徑 : " + str);
						edSendToOutputPath.setText(str);
						onSendNodeChange();
					}
				}
			});
		}
		return btnSendToOutputPath;
	}

	private JTextField getEdSendToBackupPath() {
		if (edSendToBackupPath == null) {
			edSendToBackupPath = new JTextField();
			edSendToBackupPath.setBounds(new Rectangle(10, 330, 511, 31));
			edSendToBackupPath.setEditable(false);
		}
		return edSendToBackupPath;
	}

	private JButton getBtnSendToBackupPath() {
		String func = className +".getBtnSendToBackupPath() ";
		if (btnSendToBackupPath == null) {
			btnSendToBackupPath = new JButton();
			btnSendToBackupPath.setBounds(new Rectangle(530, 330, 111, 31));
			btnSendToBackupPath.setText("瀏覽 ...");
			btnSendToBackupPath.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str= selectFolder();
					if (str.length() > 0) {
						logDeb(func + "SendBackupPath 所選的路徑 : " + str);
						edSendToBackupPath.setText(str);
						onSendNodeChange();
					}
				}
			});
		}
		return btnSendToBackupPath;
	}

	/**
	 * Ends up non-editable, because the second setEditable call wins. The key listener therefore
	 * sees no typing, and the CN changes only through the certificate picker.
	 */
	private JTextField getEdRecvCertCN() {
		if (edRecvCertCN == null) {
			edRecvCertCN = new JTextField();
			edRecvCertCN.setBounds(new Rectangle(130, 90, 391, 31));
			edRecvCertCN.setEditable(true);
			edRecvCertCN.setEditable(false);
			edRecvCertCN.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) { 
					onRecvNodeChange();
				}
			});
		}
		return edRecvCertCN;
	}

	private JTextField getEdRecvInputPath() {
		if (edRecvInputPath == null) {
			edRecvInputPath = new JTextField();
			edRecvInputPath.setBounds(new Rectangle(10, 170, 511, 31));
			edRecvInputPath.setEditable(false);
		}
		return edRecvInputPath;
	}

	private JButton getBtnRecvInputPath() {
		String func = className +".getBtnRecvInputPath() ";
		if (btnRecvInputPath == null) {
			btnRecvInputPath = new JButton();
			btnRecvInputPath.setBounds(new Rectangle(530, 170, 111, 31));
			btnRecvInputPath.setText("瀏覽 ...");
			btnRecvInputPath.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str= selectFolder();
					if (str.length() > 0) {
						logDeb(func + "RecvInputPath 所選的路徑 : " + str);
						edRecvInputPath.setText(str);
						onRecvNodeChange();
					}
				}
			});
		}
		return btnRecvInputPath;
	}

    /**
     * Result of the last postURL call: 0 on success, -1 otherwise. The message is set only on
     * failure, so after a success it still holds the text of an earlier failure.
     */
    int urlErrCode = -1;
    String urlErrMsg = null;
     
    private JTextField getEdRecvOutputPath() {
        if ( edRecvOutputPath == null ) {
        	edRecvOutputPath = new JTextField();
        	edRecvOutputPath.setBounds(new Rectangle(10, 250, 511, 31));
        	edRecvOutputPath.setEditable(false);
        }
		return edRecvOutputPath;
    }

    private JButton getBtnRecvOutputPath() {
		String func = this.className+".getBtnRecvOutputPath() ";
        if ( btnRecvOutputPath == null ) {
        	btnRecvOutputPath = new JButton();
        	btnRecvOutputPath.setBounds(new Rectangle(530, 250, 111, 31));
        	btnRecvOutputPath.setText("瀏覽 ...");
        	btnRecvOutputPath.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {     
        	    	String str = selectFolder();
        	    	if ( str.length() > 0 ) {
        	    		logDeb(func+"RecvOutputPath 所選的路徑 : "+str);
        	    		edRecvOutputPath.setText(str);
        	    		onRecvNodeChange();
        	    	}
        	    }
        	});
        }   
		return btnRecvOutputPath;
    }
    
    private JTextField getEdRecvBackupPath() {
        if ( edRecvBackupPath == null ) {
        	edRecvBackupPath = new JTextField();
        	edRecvBackupPath.setBounds(new Rectangle(10, 330, 511, 31));
        	edRecvBackupPath.setEditable(false);
        }
		return edRecvBackupPath;
    }
    
    private JButton getBtnRecvBackupPath() {
		String func = this.className+".getBtnRecvBackupPath() ";
        if ( btnRecvBackupPath == null ) {
        	btnRecvBackupPath = new JButton();
        	btnRecvBackupPath.setBounds(new Rectangle(530, 330, 111, 31));
        	btnRecvBackupPath.setText("瀏覽 ...");
        	btnRecvBackupPath.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {     
        	    	String str = selectFolder();
        	    	if ( str.length() > 0 ) {
        	    		logDeb(func+"RecvBackupPath 所選的路徑 : "+str);
        	    		edRecvBackupPath.setText(str);
        	    		onRecvNodeChange();
        	    	}
        	    }
        	});
        }   
		return btnRecvBackupPath;
    }
	
    private JTextField getEdRaRule() {
        if ( edRaRule == null ) {
        	edRaRule = new JTextField();
        	edRaRule.setBounds(new Rectangle(10, 330, 585, 31));
        	edRaRule.setEditable(false);
        	edRaRule.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edRaRule;
    }

    private JTextField getEdExecSendCommand() {
        if ( edExecSendCommand == null ) {
        	edExecSendCommand = new JTextField();
        	edExecSendCommand.setBounds(new Rectangle(10, 200, 631, 31));
        	edExecSendCommand.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edExecSendCommand;
    }

    private JTextField getEdExecRecvCommand() {
        if ( edExecRecvCommand == null ) {
        	edExecRecvCommand = new JTextField();
        	edExecRecvCommand.setBounds(new Rectangle(10, 280, 631, 31));
        	edExecRecvCommand.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edExecRecvCommand;
    }         
    
    /**
     * Receive-side counterpart of cbSendToNode, reading from recvList and filling the receive
     * fields from the first match.
     */
    private JComboBox getCbRecvNode() {
        if ( cbRecvNode == null ) {
        	cbRecvNode = new JComboBox<>();
        	cbRecvNode.setEditable(true);
        	cbRecvNode.setBounds(new Rectangle(130, 10, 391, 31));
        	cbRecvNode.addActionListener(new ActionListener() { 
       	    public void actionPerformed(java.awt.event.ActionEvent e) {
        	    	String thisNode = (String) cbRecvNode.getSelectedItem();
        	    	edRecvCertCN.setText("");
        	    	edRecvInputPath.setText("");
        	    	edRecvOutputPath.setText("");
        	    	edRecvBackupPath.setText("");
        	    	if ( thisNode == null || thisNode.length() <= 0 ) {
        	    		return;
        	    	}
        	    	// Show the settings of the selected node
        	    	int count = recvList.size();
        	    	for ( int i=0; i<count; i++ ) {
        	    		SecuritySet set = (SecuritySet) recvList.get(i);
        	    		if ( set.getNode().compareTo(thisNode) == 0 ) {
        	    			edRecvCertCN.setText(set.getCertCN());
        	    			edRecvInputPath.setText(set.getInputDir());
        	    			edRecvOutputPath.setText(set.getOutDir());
        	    			edRecvBackupPath.setText(set.getBakDir());
        	    			return;
        	    		}
        	    	}
        	    }
        	});
        }
		return cbRecvNode;
    }
    
    /**
     * Receive-side counterpart of the send Add button; it appends a blank SecuritySet to recvList.
     */
    private JButton getBtnAddRecvNode() {
		String func = this.className+".getBtnAddRecvNode() ";
		if ( btnAddRecvNode == null ) {
			btnAddRecvNode = new JButton();
			btnAddRecvNode.setBounds(new Rectangle(310, 50, 101, 31));
			btnAddRecvNode.setText("加入");
			btnAddRecvNode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String node = (String) cbRecvNode.getSelectedItem();
					if ( node == null || node.length() == 0 ) {
	        	        JOptionPane.showMessageDialog(getJContentPane(),
	        	                "沒有送件方會員帳號");
	        	        logDeb(func+"沒有送件方會員帳號");
	        	        return;
					}
					
					for ( int i=0; i<recvList.size(); i++ ) {
						SecuritySet set = (SecuritySet) recvList.get(i);
						if ( set.getNode().compareTo(node) == 0 ) {
		        	        logDeb(func+"送件方會員帳號 : "+node+", 已經存在, 不能加入");
							return;
						}
					}
					SecuritySet set = new SecuritySet("", "", "", "", node);
					recvList.add(set);
					insertAndSortComboBox(cbRecvNode, node);
					cbRecvNode.setSelectedItem(node);
					
    	        	logDeb(func+"加入送收件方會員帳號 : "+node);
    	        	onRecvNodeChange();
				}
			});
		}
		return btnAddRecvNode;
	}
    
    /**
     * Receive-side counterpart of the send Remove button.
     */
    private JButton getBtnRemoveRecvNode() {
		String func = this.className+".getBtnRemoveRecvNode() ";
		if ( btnRemoveRecvNode == null ) {
			btnRemoveRecvNode = new JButton();
			btnRemoveRecvNode.setBounds(new Rectangle(420, 50, 101, 31));
			btnRemoveRecvNode.setText("移除");
			btnRemoveRecvNode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String node = (String) cbRecvNode.getSelectedItem();
					if ( node == null || node.length() == 0 ) {
	        	        logDeb(func+"沒有送件方會員帳號");
	        	        return;
					}
					
					int index = -1;
					for ( int i=0; i<recvList.size(); i++ ) {
						SecuritySet set = (SecuritySet) recvList.get(i);
						if ( set.getNode().compareTo(node) == 0 ) {
							index = i;
							break;
						}
					}
					if ( index < 0 ) {
		        	        logDeb(func+"送件方會員帳號 : "+node+", 不存在, 不能移除");
		        	        return;
					}

					cbRecvNode.setSelectedIndex(-1);
					
					recvList.remove(index);
					cbRecvNode.removeItem(node);
					
    	        	logDeb(func+"送件方會員帳號 : "+node+", 已經移除");
    	        	setDirty()	;
				}
			});
		}
		return btnRemoveRecvNode;
	}
    
    /**
     * Set by the service button just before ServiceForm opens, and exposed through
     * getWorkingIniFile.
     */
    String workingIniFile = null;    
    @Override
    public String getWorkingIniFile() {
		return workingIniFile;
    }
    
    /**
     * Opens the service dialog for the default INI file in the working directory, or for a file
     * the user picks if that one is missing. This path is independent of the file currently being
     * edited.
     */
    private JButton getBtnService() {
		String func = this.className+".getBtnService ";
        if ( btnService == null ) {
        	btnService = new JButton();
        	btnService.setBounds(new Rectangle(30, 460, 150, 31));
        	btnService.setText("啟動 / 停止服務");
        	btnService.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {  
                    String iniFile = workingPath;
                    // For example, C:\work becomes C:\work\JCICSecurityV2.ini.
                    if ( iniFile.endsWith(File.separator) != true ) {
                    	iniFile += File.separator;
                    }
                    iniFile += defaultIniFile;                    
                    Fao file = new Fao(iniFile);
                    try {
                    	// Let the user pick an INI file when the default one is missing
    					if ( !file.exists() ) {
    	                    JFileChooser ini = new JFileChooser();	
    	                    TheFileFilter iniFillter = new TheFileFilter();
    	                    iniFillter.addExtension("ini");
    	                    iniFillter.setDescription("INI File");
   	                       	ini.setFileFilter( iniFillter );
   	                       	ini.setFileSelectionMode(JFileChooser.FILES_ONLY); 
    	                    ini.setCurrentDirectory(new Fao(workingPath));
    	                    
    	                    int ret = ini.showOpenDialog(getJContentPane());
    	                    if (ret != JFileChooser.APPROVE_OPTION) {        	              
                    			logDeb(func+"取消 INI 檔案選取");
                    			return;
    	                    }
    	                    iniFile = ini.getSelectedFile().getPath();
                    		logDeb(func+"已選取檔案 : "+iniFile);
                    		
    					}
    				} catch (Exception e1) {
    					logger.error(e1);
    				}
                    // Must be set before ServiceForm is created, since the form receives this
                    // editor and may read the path through getWorkingIniFile.
                    workingIniFile = iniFile;
                    
                    ServiceForm m = new ServiceForm(getJFrame(), myown);
                    m.setVisible(true);
        	    }
        	});
        }
		return btnService;
    }
    
    /**
     * Mode selector. Modes 0 and 1 show their stored URL read-only; mode 2 shows its URL and makes
     * it editable. Any selection that differs from the loaded execMode marks the settings dirty.
     */
    private JComboBox getCbExecMode() {
        if ( cbExecMode == null ) {
        	cbExecMode = new JComboBox<>();
        	cbExecMode.setEditable(false);
        	cbExecMode.setBounds(new Rectangle(140, 230, 161, 31));
        	cbExecMode.addActionListener(new ActionListener() { 
       	    public void actionPerformed(java.awt.event.ActionEvent e) {
        	    	edJcicP7bUrl.setEditable(false);        	    	
        	    	switch ( cbExecMode.getSelectedIndex() ) {
        	    	case 0:
        	    		edJcicP7bUrl.setText(strMode0Url);
        	    		break;
        	    	case 1:
        	    		edJcicP7bUrl.setText(strMode1Url);
        	    		break;
        	    	case 2:
        	    		edJcicP7bUrl.setText(strMode2Url);
        	    		edJcicP7bUrl.setEditable(true);
        	    		break;
        	    	default:
        	    		break;
        	    	} 
        	    	if ( execMode >= 0 && execMode != cbExecMode.getSelectedIndex() ) {
        	    		setDirty();
        	    	}
        	    }
        	});
        }
		return cbExecMode;
    }
    
    /**
     * Its contents decide where the Reset Mode button gets the chain. doSave writes it as
     * ExecMode2Url only while mode 2 is selected.
     */
    private JTextField getEdJcicP7bUrl() {
        if ( edJcicP7bUrl == null ) {
        	edJcicP7bUrl = new JTextField();
        	edJcicP7bUrl.setBounds(new Rectangle(110, 270, 541, 31));
        	edJcicP7bUrl.setEditable(false);
        	edJcicP7bUrl.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edJcicP7bUrl;
    }
    
    /**
     * Button that reloads the chain for the current mode. File URIs are read in place; http and
     * https URLs are downloaded first. Other schemes do nothing.
     */
    private JButton getBtnReloadP7B() {
		String func = this.className+".getBtnReloadP7B() ";
        if ( btnReloadP7B == null ) {
        	btnReloadP7B = new JButton();
        	btnReloadP7B.setBounds(new Rectangle(530, 310, 120, 31));
        	btnReloadP7B.setText("重設作業模式");
        	btnReloadP7B.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {        	    	
                    String p7bUrl = edJcicP7bUrl.getText();
                    p7bUrl = AntiCheckMarxClass.AntiCheckMarxString(p7bUrl);                
        	        if ( p7bUrl == null || p7bUrl.length() == 0 ) {
        	            JOptionPane.showMessageDialog(getJContentPane(),
        	                    "沒有指明憑證鏈下載點, 無法設定作業模式!");
        	            logErr(func+"沒有指明憑證鏈下載點, 無法設定作業模式");
        	            return;
        	        }
        	        
                    URI uri = null;
                    try {
						// A string that fails URI syntax is logged and ends the action without a
						// dialog.
						uri = new URI(p7bUrl);
					} catch (Exception ex) {
						logErr(func+"憑證鏈下載點錯誤:"+p7bUrl+", 無法設定作業模式");
						return;
					}
                    
                    String p7bFileName = null;
                    String scheme = new String(uri.getScheme()).toLowerCase();
        	        logInf(func+"憑證鏈下載點 scheme = "+scheme);
        	        
        	    	boolean ret = false;
        	    	
        	    	// A file URI is loaded in place; an http(s) URI is downloaded to JCIC.P7B in the working path first
        	        if ( scheme.compareToIgnoreCase("file") == 0 ) {
        	        	p7bFileName = new String(uri.getPath());
        	        	// "/C:/..." of a Windows file URI loses its leading slash
        	        	if ( p7bFileName.matches("/[A-Za-z]:.*") ) {
        	        		p7bFileName = p7bFileName.substring(1);
        	        	}
            	        logInf(func+"憑證鏈下載點 path = "+p7bFileName);
            	        
        	        	ret = loadP7bFileName(p7bFileName);
        	        } else {
        	        	if ( scheme.compareToIgnoreCase("http") == 0 || 
        	        		 scheme.compareToIgnoreCase("https") == 0 ) {
         	        		// A fixed file name in the working directory; any older copy is
         	        		// deleted before the download.
         	        		p7bFileName = workingPath;
         	        		if ( p7bFileName.endsWith(File.separator) != true) {
         	        			p7bFileName += File.separator;
         	        		}
         	        		p7bFileName += "JCIC.P7B";
         	        		if ( CryptoMethod.localFileExist(p7bFileName) ) {
         						CryptoMethod.localFileDelete(p7bFileName);
         	        		}
         	        		
 							// The timeout is 600 seconds, used for both connect and read. A
 							// failure leaves urlErrCode non-zero and shows urlErrMsg, and no file
 							// is written.
 							byte[] p7bBytes = postURL(p7bUrl, 300 * 2);
         					
 							if ( urlErrCode != 0 ) {
			        	            JOptionPane.showMessageDialog(getJContentPane(),
			        	                    "網路通訊失敗:" + urlErrMsg+"(" + urlErrCode + "), 無法設定作業模式!");
								return;
 							}
 							
 							CryptoMethod.localFileWrite(p7bFileName, p7bBytes);

 							ret = loadP7bFileName(p7bFileName);
        	        	}
        	        }
        	    }
        	});
        }
		return btnReloadP7B;
    }

  /**
   * Validates a P7B file and finds its encryption end-entity certificates, saving each one to the
   * partner folder. It then copies the chain into the P7B folder, sets the RA rule from the
   * certificate's issuer and the CRL URL from its distribution point, and marks the settings
   * dirty. Each failure shows a dialog and returns early.
   */
  private boolean loadP7bFileName(String p7bFileName) {
    String func = className + ".loadP7bFileName() ";
    boolean ret = false;
    
    Fao p7bFile = null;
    FileInputStream fis = null;
    ByteArrayOutputStream baos = null;
    byte[] buffer = new byte[256];
    byte[] p7bBytes = null;
    
    X509CertificateStructure[] certs = null;
    X509CertificateStructure eeCert = null;
        
    if (p7bFileName != null) {
      p7bFile = new Fao(p7bFileName);
      // -- 讀取交易伙伴憑證 --//        
      try {
        if (!p7bFile.exists()) {
          JOptionPane.showMessageDialog(getJContentPane(), 
            "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

          logErr(func + "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
          return ret;
        }
      }
      catch(Exception e) {    
        logger.error(e);
      }

      // -- 儲存交易伙伴憑證P7B --//
      String partnerPath = edPartnerPath.getText();
      // Both target folders must be set before anything is parsed; only emptiness is checked, not
      // whether they exist.
      if (partnerPath == null || partnerPath.length() == 0) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u4ea4\u6613\u4f19\u4f34\u6191\u8b49\u6a94(CER)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");        
        logErr(func + "\u4ea4\u6613\u4f19\u4f34\u6191\u8b49\u6a94(CER)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }

      String P7BPath = edP7bPath.getText();
      P7BPath = AntiCheckMarxClass.AntiCheckMarxString(P7BPath);
      if (P7BPath == null || P7BPath.length() == 0) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u6a94(P7B)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");        
        logErr(func + "\u6191\u8b49\u93c8\u6a94(P7B)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      
      // -- 讀取交易伙伴憑證(P7B) --//    
      try {
        // Reads in 256-byte chunks until end of stream. done becomes true only at end of stream,
        // so a read error stops the whole operation below.
        fis = new FileInputStream(p7bFile);
      }
      catch(Exception e) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        
        logErr(func + "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      baos = new ByteArrayOutputStream();      
      boolean done = false;
      while(true) {
        int len = 0;
        try {          
          len = fis.read(buffer);
          if (len < 0) {            
            fis.close();
            done = true;
            break;
          }
        }
        catch(Exception e) {    
          JOptionPane.showMessageDialog(getJContentPane(), 
            "\u8b80\u53d6\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
          
          logErr(func + "\u8b80\u53d6\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
          break;
        }
        try {
          baos.write(buffer, 0, len);
        }
        catch(Exception e) {    
          logger.error(e);
        }
      }
      
      if (!done) return ret;
      
      p7bBytes = baos.toByteArray();      
      String hexDump = CryptoMethod.hexDump(p7bBytes);
      logInf(func + "\u6191\u8b49\u93c8\u6a94\u5167\u5bb9 : \n" + hexDump);

      // -- 解析交易伙伴憑證(P7B) --//
      try {
        // The chain parse happens after the full file has been read and logged as a hex dump.
        certs = CryptoMethod.getP7bCerts(p7bBytes);
      }
      catch(Exception e) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        
        logErr(func + "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      
      // -- 找出 加解密憑證 --//
      for(int i = 0; i < certs.length; i++) {
        // A certificate is end-entity when neither keyCertSign (0x04) nor cRLSign (0x02) is set.
        // For example, 0xB0 qualifies and has dataEncipherment, so it is saved; 0x80 is end-entity
        // but not for encryption, so it is only logged.
        byte[] ku = CryptoMethod.getX509KeyUsageBytes(certs[i]);
        // 無 keyCertSign(0x04) 及 cRLSign(0x02) 者為 EE 憑證
        if ((ku[0] & 4) != 4 &&
            (ku[0] & 2) != 2) {
          
          // -- END-ENTITY憑證 --//
          logInf(func + "certs[" + i + "] \u662f EE \u6191\u8b49");
          // dataEncipherment(0x10) 或 keyEncipherment(0x20)
          if ((ku[0] & 0x10) == 16 ||
              (ku[0] & 0x20) == 32) {

            // Every qualifying certificate is saved, but eeCert keeps only the last one, and that
            // one drives the RA rule and the CDP below.
            eeCert = certs[i];
            
            // -- 儲存交易伙伴憑證(CER) --//
            saveX509ToPartnerPath(partnerPath, eeCert);
          }
          else {
            logInf(func + "EE \u6191\u8b49 Subject = " + CryptoMethod.getX509Subject(certs[i]));
            logInf(func + "EE \u6191\u8b49 Issuer = " + CryptoMethod.getX509Issuer(certs[i]));
            
            logInf(func + "certs[" + i + "] \u4e0d\u662f \u52a0\u89e3\u5bc6\u6191\u8b49!");
          }
        }
      }
      
      if (eeCert == null) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u627e\u4e0d\u5230 \u52a0\u89e3\u5bc6 EE \u6191\u8b49, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

        logErr(func + "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u627e\u4e0d\u5230 \u52a0\u89e3\u5bc6 EE \u6191\u8b49, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      
      // -- 儲存交易伙伴憑證(P7B) --//
      String p7bName = p7bFile.getName().toUpperCase();
      if (!p7bName.endsWith(".P7B")) {
        p7bName = p7bName + ".P7B";
      }
      p7bFileName = P7BPath + File.separator + p7bName;
      if (CryptoMethod.localFileExist(p7bFileName)) {
        CryptoMethod.localFileDelete(p7bFileName);
      }
      if (!CryptoMethod.localFileWrite(p7bFileName, p7bBytes)) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") \u5931\u6557, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

        logErr(func + "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") \u5931\u6557!");
        return ret;
      }      
      JOptionPane.showMessageDialog(getJContentPane(), 
        "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") : \u5b8c\u6210!");
      
      logInf(func + "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") \u6210\u529f!");
            
      //-- 寄件/收件方憑證過濾條件 --//      
      String rule = CryptoMethod.getX509Issuer(eeCert);
      rule = rule.replaceAll("C=", "I_C=");
      rule = rule.replaceAll("O=", "I_O=");
      rule = rule.replaceAll("OU=", "I_OU=");
      rule = rule.replaceAll("CN=", "I_CN=");
      edRaRule.setText(rule);
      JOptionPane.showMessageDialog(getJContentPane(), 
        "\u5bc4\u4ef6\u53ca\u6536\u4ef6\u65b9\u6191\u8b49\u904e\u6ffe\u689d\u4ef6 : \u5df2\u8a2d\u5b9a\u5b8c\u6210!");
      
      //-- 廢止清單(CRL)下載點 URL --//
      String cdp = CryptoMethod.getX509CrlDistributionPoint(eeCert);
      logInf(func + "EE \u6191\u8b49 CDP = " + cdp);
      edCdpURL.setText(cdp);
      JOptionPane.showMessageDialog(getJContentPane(), 
        "\u5ee2\u6b62\u6e05\u55ae(CRL)\u4e0b\u8f09\u9ede URL : \u5df2\u8a2d\u5b9a\u5b8c\u6210!");
      
      // -- 安控參數 設定 已更動 --//      
      setDirty();    
    }

    return ret;
  }
  
  /**
   * Writes the DER encoding to <partner folder>/<CN>-<serial>.crt, replacing any existing file.
   * Success or failure is shown in a dialog. Note the hyphen and .crt, unlike the
   * <CN>_<serial>.cer names from storeAndReloadPartnerCert.
   */
  private void saveX509ToPartnerPath(String partnerPath, X509CertificateStructure eeCert) {
    String func = className + ".saveX509ToPartnerPath() ";
    
    if (eeCert != null) {
      
      String eeCertCN = CryptoMethod.getX509CN(eeCert);
      String eeCertSerial = CryptoMethod.getX509Serial(eeCert);
      logInf(func + "EE \u6191\u8b49 CommonName = " + eeCertCN);
      logInf(func + "EE \u6191\u8b49 Subject = " + CryptoMethod.getX509Subject(eeCert));
      logInf(func + "EE \u6191\u8b49 Issuer = " + CryptoMethod.getX509Issuer(eeCert));
      logInf(func + "EE \u6191\u8b49 Serial = " + eeCertSerial);
        
      byte[] eeBytes = eeCert.getDEREncoded();
      
      logInf(func + "EE \u6191\u8b49 \u5167\u5bb9 = " + CryptoMethod.hexDump(eeBytes));
      
      String eeCertFileName = partnerPath + File.separator + eeCertCN + "-" +  eeCertSerial + ".crt";
      if (CryptoMethod.localFileExist(eeCertFileName)) {
        CryptoMethod.localFileDelete(eeCertFileName);
      }
      if (!CryptoMethod.localFileWrite(eeCertFileName, eeBytes)) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") \u5931\u6557, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

        logErr(func + "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") \u5931\u6557!");
      }      
      else {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") : \u5b8c\u6210!");
        
        logInf(func + "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") \u6210\u529f!");
      }
    }
  }
  
  /**
   * 取得jFrame的參照
   * 
   * @return JFrame
   */
  private JFrame getJFrame() {
    // Building the frame also builds the whole widget tree through getJContentPane; main calls
    // this once on the event thread.
    if (jFrame == null) {
      jFrame = new JFrame();
      jFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
      jFrame.setSize(700, 540);
      jFrame.setResizable(false);
      jFrame.setFont(new Font("\u7d30\u660e\u9ad4", Font.PLAIN, 12));
      jFrame.setContentPane(getJContentPane());
      jFrame.setTitle("JCICSecurityV2 \u4e3b\u63a7\u53f0 v." + versionInfo);
    }
    return jFrame;
  }

  /**
   * 取得jContentPane的參照
   * 
   * @return JPanel
   */
  private JPanel getJContentPane() {
    // Build order matters: the tab getters run before getBtnSave and getBtnService create those
    // buttons. Nothing called during tab construction may call setDirty, which is why execMode
    // starts at -1.
    if (jContentPane == null) {
      lbIniFileName = new JLabel();
      lbIniFileName.setText("\u8a2d\u5b9a\u6a94 :");
      lbIniFileName.setSize(new Dimension(61, 31));
      lbIniFileName.setLocation(new Point(10, 10));      
      
      jContentPane = new JPanel();
      jContentPane.setLayout(null);
      jContentPane.setFont(new java.awt.Font("\u7d30\u660e\u9ad4", java.awt.Font.PLAIN, 12));
      jContentPane.add(lbIniFileName, null);
      jContentPane.add(getEdIniFileName(), null);
      jContentPane.add(getBtnIniFileName(), null);
      jContentPane.add(getTabEdit(), null);      
      jContentPane.add(getBtnSave(), null);
      jContentPane.add(getBtnExit(), null);
      jContentPane.add(getBtnService(), null);
      jContentPane.add(getBtnViewLog(), null);
    }
    return jContentPane;
  }
  
  /**
   * 安控參數 是否 已更動?
   * 
   * @return boolean
   */
  private boolean isDirty() {
    // There is no separate flag; the Save button's enabled state records whether there are unsaved
    // edits.
    boolean ret;

    ret = btnSave.isEnabled();

    return ret;
  }
  
  /**
   * 安控參數 設定 已更動
   */
  private void setDirty() {
    // Every edit path calls this, enabling Save and blocking the service dialog until a save or
    // reload.
    btnSave.setEnabled(true);
    btnService.setEnabled(false);
  }
  
  /**
   * 選取目錄
   * 
   * @return String
   */
  private String selectFolder() {
    // Modal directory-only chooser that starts in the working directory. Returns an empty string
    // on cancel, never null.
    String ret = "";

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setCurrentDirectory(new Fao(workingPath));

    int ok = fileChooser.showOpenDialog(getJContentPane());
    if (ok == JFileChooser.APPROVE_OPTION) {
      ret = fileChooser.getSelectedFile().getPath();
    }

    return ret;
  }
  
  /**
   * Copies the four send fields into the SecuritySet whose node matches the combo box selection
   * and marks the settings dirty. Only the first match is updated; if no node matches, nothing
   * changes and nothing is marked.
   */
  private void onSendNodeChange() {
    String node = (String) cbSendToNode.getSelectedItem();
    for (int i = 0; i < sendList.size(); i++) {
      SecuritySet set = (SecuritySet) sendList.get(i);
      if (set.getNode().compareTo(node) != 0){
        continue;
      } 

      String inDir = edSendToInputPath.getText();
      String outDir = edSendToOutputPath.getText();
      String bakDir = edSendToBackupPath.getText();
      String certCN = edSendToCertCN.getText();
      
      set.reset(inDir, outDir, bakDir, certCN);
      setDirty();
      break;
    }
  }

  /**
   * Receive-side counterpart of onSendNodeChange.
   */
  private void onRecvNodeChange() {
    String node = (String) cbRecvNode.getSelectedItem();
    for (int i = 0; i < recvList.size(); i++) {
      SecuritySet set = (SecuritySet) recvList.get(i);
      if (set.getNode().compareTo(node) != 0){
        continue;
      } 

      String inDir = edRecvInputPath.getText();
      String outDir = edRecvOutputPath.getText();
      String bakDir = edRecvBackupPath.getText();
      String certCN = edRecvCertCN.getText();
      
      set.reset(inDir, outDir, bakDir, certCN);
      setDirty();
      break;
    }
  }

	/**
	 * Writes the INI file in a fixed order of sections. The existing file is first renamed to a
	 * timestamped backup, for example JCICSecurityV2.ini plus "." and a 14-digit yyyyMMddHHmmss
	 * suffix. If any step fails, the partly written file is deleted and the backup is renamed
	 * back. Returns true only when every section was written; a backup from a successful save is
	 * left in place.
	 */
	private boolean doSave()
	{
		final String func = className +".doSave() ";
		Calendar now = Calendar.getInstance();
		Fosao out = null;
		String content = "";
		String iniBakFileName = "";
		boolean done = false;

		SimpleDateFormat	dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		iniBakFileName = iniFileName +"."+ dateFormat.format(now.getTime());
		Fao iniFile = new Fao(iniFileName);

		Fao currentIniFile = null;
		Fao bakFile = null;

		// runs once; break leaves the block on error
		do
		{
			try
			{
				if ( !iniFile.exists() )
				{
					logErr(func +"INI 檔 : "+ iniFileName +" 已經不存在");
					break;
				}
				// If the rename fails, the loop exits before anything is opened, so the original
				// file is never touched.
				if ( !iniFile.renameTo( new Fao(iniBakFileName)) )
				{
					logErr(func +"INI 檔 : "+ iniFileName +" 更名為 "+ iniBakFileName +" 失敗");
					break;
				}
			}
			catch(Exception e)
			{
				logger.error(e);
			}
			try
			{
				// Fosao is created on the original name, which is free now that the old file
				// carries the backup name.
				out = new Fosao(iniFileName);
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			try
			{
				content = "# --> 註解行 : 由 # 開始,非 # 開始的內容,均視為有效內容,\r\n";
				content += "# 除註解內容之外, 所有內容需注意大小寫, 尤其是憑證 CN 及密碼, 不可輸入錯誤\r\n";
				content += "# 目錄位置請輸入絕對路徑, 並且, 需事先確定目錄已經存在, 否則服務無法啟動\r\n\r\n";
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}

			//---> 設定發送清單
			try
			{
				//---> 格式說明
				content = "# AddSend=IN_DIR,OUT_DIR,BAK_DIR,recvCN,NODE\r\n";
				content += "# IN_DIR  : 執行 簽章加密前,檔案所存放的目錄位置,\r\n";
				content += "# OUT_DIR : 執行 簽章加密後,檔案所存放的目錄位置,\r\n";
				content += "# BAK_DIR : 存放執行 簽章加密前,原始檔案的備份目錄位置\r\n";
				content += "# recvCN  : 收件方交易夥伴憑證的 CN\r\n";
				content += "# NODE    : 收件方會員帳號\r\n";
				content += "# AddSend 可以設多組\r\n";
				//---> 保留原來註解行
				if ( sendBakList.size() > 0 )
				{
					// Preserved "#AddSend" lines go first, right after the format header that is
					// written on every save.
					for( int i=0; i<sendBakList.size(); i++ )
					{
						String strBak = (String) sendBakList.get(i);
						content += strBak;
						content += "\r\n";
					}
				}

				boolean someError = false;
				// An entry is written only if it has a certificate CN and all three folders exist.
				// For a bad entry, Yes skips just that entry and No sets someError and leaves the
				// loop, which aborts the save and restores the backup.
				for( int i=0; i<sendList.size(); i++ )
				{
					SecuritySet	set = (SecuritySet) sendList.get(i);
					String	thisSet = "AddSend=";
					thisSet += set.getInputDir();
					thisSet += ",";
					thisSet += set.getOutDir();
					thisSet += ",";
					thisSet += set.getBakDir();
					thisSet += ",";
					thisSet += set.getCertCN();
					thisSet += ",";
					thisSet += set.getNode();
					thisSet += "\r\n";

					if ( set.getCertCN().length() == 0 )
					{
						someError = true;
						logDeb(func +"尚未設定收件方交易夥伴憑證");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定收件方交易夥伴憑證, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getInputDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getOutDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getBakDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					// Reached with someError true only after Yes, so it is reset and the loop
					// moves to the next entry. A No answer never gets here, because the break
					// above exits the loop first.
					if ( someError )
					{
						someError = false;
						continue;
					}
					else
						content += thisSet;
				}

				// Still true only after a No answer; this break leaves the do-block with done
				// false, which triggers the restore.
				if ( someError )
					break;

				content += "\r\n";
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定發送清單

			//---> 設定接收清單
			try
			{
				//---> 格式說明
				content = "# AddRecv=IN_DIR,OUT_DIR,BAK_DIR,sendCN\r\n";
				content += "# IN_DIR  : 執行 解密驗章前,檔案所存放的目錄位置\r\n";
				content += "# OUT_DIR : 執行 解密驗章後,檔案所存放的目錄位置\r\n";
				content += "# BAK_DIR : 存放執行 解密驗章前,原始檔案的備份目錄位置\r\n";
				content += "# sendCN  : 送件方交易夥伴憑證的 CN\r\n";
				content += "# NODE    : 送件方會員帳號\r\n";
				content += "# AddRecv 可以設多組\r\n";
				//---> 保留原來註解行
				if ( recvBakList.size() > 0 )
				{
					for( int i=0; i<recvBakList.size(); i++ )
					{
						String strBak = (String) recvBakList.get(i);
						content += strBak;
						content += "\r\n";
					}
				}

				boolean someError = false;
				// Same rules as the send list, but the CN is also checked for null.
				for( int i=0; i<recvList.size(); i++ )
				{
					SecuritySet	set = (SecuritySet) recvList.get(i);
					String	thisSet = "AddRecv=";
					thisSet += set.getInputDir();
					thisSet += ",";
					thisSet += set.getOutDir();
					thisSet += ",";
					thisSet += set.getBakDir();
					thisSet += ",";
					thisSet += set.getCertCN();
					thisSet += ",";
					thisSet += set.getNode();
					thisSet += "\r\n";

					if ( set.getCertCN() == null || set.getCertCN().length() == 0 )
					{
						someError = true;
						logDeb(func +"尚未設定送件方憑證CN");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定送件方憑證CN, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getInputDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getOutDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getBakDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					if ( someError )
					{
						someError = false;
						continue;
					}
					else
						content += thisSet;
				}

				if ( someError )
					break;

				content += "\r\n";

            	boolean isAdmin = true;
	            if ( isAdmin )
	            	out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定接收清單

			//---> 設定 CRL 清單目錄位置
			try
			{
				//---> 格式說明
				content = "# CRLFolder=DIR\r\n";
				content += "# DIR : 存放憑證廢止清單(CRL)下載後, 檔案存放目錄位置(唯一), 副檔名為 CRL\r\n";
				//---> 實際值
				content += "CRLFolder=";
				content += edCRLPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CRL 清單目錄位置

			//---> 設定 CdpURl
			try
			{
				//---> 格式說明
				content = "# CdpUrl=URL\r\n";
				content += "# URL : 憑證廢止清單(CRL)下載點, 支援 2 代以上的下載點, 執行編輯之前, 請先向 ExampleCA 確認, 並確定已經可以從 IE 瀏覽器上分別下載成功\r\n";
				content += "# 2 代以上的下載點, 請用 \"||\" 作為區隔, 例如 : http://crl-eval.example/user/FXML/Test_revoke2009.crl||http://crl-eval.example/user/FXML/Test_revoke2012.crl\r\n";
				//---> 實際值
				content += "CdpUrl=";
				content += edCdpURL.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CdpURl

			//---> 設定 CRLDownloadSchedual
			try
			{
				//---> 格式說明
				content = "# CRLDownloadSchedual=TIME1,TIME2,...\r\n";
				content += "# TIME : CRL 下載時機, 時間為 24 小時制, 指定當天幾點幾分執行下載, 可設定多次, 並以 , 作為區隔, 設定值如果錯誤, 則不下載該次設定, 其餘不受影響\r\n";
				//---> 實際值
				content += "CRLDownloadSchedual=";
				// Joins the times with ", "; loading splits on "," and trims, so the list survives
				// a save and reload unchanged.
				for( int i=0; i<cbCrlDownloadSchedual.getItemCount(); i++ )
				{
					String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);
					if ( i > 0 )
						content += ", ";
					content += thisDown;
				}
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CRLDownloadSchedual

			//---> 設定交易夥伴憑證目錄位置
			try
			{
				//---> 格式說明
				content = "# PartnerFolder=DIR\r\n";
				content += "# DIR : 存放交易夥伴憑證之(加密)憑證檔, 存放目錄位置(唯一), 副檔名為 CER\r\n";
				//---> 實際值
				content += "PartnerFolder=";
				content += edPartnerPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定交易夥伴憑證目錄位置

			//---> 設定CA 憑證鏈檔目錄位置
			try
			{
				//---> 格式說明
				content = "# UCAFolder=DIR\r\n";
				content += "# DIR : 存放 CA 憑證鏈檔(不含 EE 憑證), 存放目錄位置(唯一), 副檔名為 P7B\r\n";
				//---> 實際值
				content += "UCAFolder=";
				content += edP7bPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定CA 憑證鏈檔目錄位置

			//---> 設定 RARule 值
			try
			{
				//---> 格式說明
				content = "# RARule=//RULE//RULE//\r\n";
				content += "# RULE : 憑證過濾條件, 可多組, 以 \"//\" 作為區隔\r\n";
				content += "# S_ 開頭為 憑證主旨內容, 包括 S_C(國別), S_O(組織) 及 S_OU(部門)\r\n";
				content += "# I_ 開頭為 憑證發行者(CA)內容, 包括 I_C(國別), I_O(組織), I_OU(部門) 及 I_CN(CA用戶名稱)\r\n";
				//---> 實際值
				content += "RARule=";
				// The RARule written depends on the mode. Mode 0 prefers RARule0 and mode 1
				// prefers RARule1 when those are non-empty; otherwise, and always in mode 2, the
				// edited field is written.
				if ( cbExecMode.getSelectedIndex() == 0 )
				{
					if ( strRaRule0 != null && strRaRule0.length() > 0 )
						content += strRaRule0 +"\r\n";
					else
						content += edRaRule.getText() +"\r\n";
				}
				else if ( cbExecMode.getSelectedIndex() == 1 )
				{
					if ( strRaRule1 != null && strRaRule1.length() > 0 )
						content += strRaRule1 +"\r\n";
					else
						content += edRaRule.getText() +"\r\n";
				}
				else
					content += edRaRule.getText() +"\r\n";
				// Writes back the alternative rules so they survive the next load.
				if ( strRaRule0 != null && strRaRule0.length() > 0 )
				{
					content += "RARule0=";
					content += strRaRule0 +"\r\n";
				}
				if ( strRaRule1 != null && strRaRule1.length() > 0 )
				{
					content += "RARule1=";
					content += strRaRule1 +"\r\n\r\n";
				}
				content += "\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 RARule 值

			//---> 設定 SleepTime 值
			try
			{
				//---> 格式說明
				content = "# SleepTime=SECs\r\n";
				content += "# SECs : 執行完成 簽章加密 及 解密驗章 之後, 暫停作業時間, 單位秒, 最小 5 秒, 預設 300 秒\r\n";
				//---> 實際值
				content += "SleepTime=";
				content += edSleepTime.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 SleepTime 值

			//---> 設定 LogFilePath 值
			try
			{
				//---> 格式說明
				content = "# LogFilePath=DIR\r\n";
				content += "# DIR : 存放執行過程之處理記錄, 可用於追蹤問題, 排除錯誤\r\n";
				//---> 實際值
				content += "LogFilePath=";
				content += edLogPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 LogFilePath 值

			//---> 設定 CardCertCN 值
			try
			{
				//---> 格式說明
				content = "# CardCertCN=CN\r\n";
				content += "# CN : 簽章憑證的CN\r\n";
				//---> 實際值
				content += "CardCertCN=";
				content += edOwnerCN.getText();
				content += "\r\n\r\n";
				// Written alongside CardCertCN so the card-reading choice survives a reload.
				content += "JCICUseTwoPin=" + bUseTwoPin + "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CardCertCN 值

			//---> 設定 ExecSendCommand 值
			try
			{
				//---> 格式說明
				content = "# ExecSendCommand=EXEC\r\n";
				content += "# EXEC : 處理完成 簽章加密 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 簽章加密檔檔名(含完整路徑)\r\n";
				content += "# 程式執行時, 第一個參數為 NODE(收件方會員帳號), 第二個參數為欲傳送檔案之檔名(全路徑)\r\n";
				content += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
				//---> 實際值
				content += "ExecSendCommand=";
				content += edExecSendCommand.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定  ExecSendCommand 值

			//---> 設定 ExecRecvCommand 值
			try
			{
				//---> 格式說明
				content = "# ExecRecvCommand=EXEC\r\n";
				content += "# EXEC : 處理完成 解密驗章 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 解密驗章檔檔名(含完整路徑)\r\n";
				content += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
				//---> 實際值
				content += "ExecRecvCommand=";
				content += edExecRecvCommand.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定  ExecRecvCommand 值

			//---> 設定 ExecMode 值
			try
			{
				//---> 格式說明
				content = "# ExecMode=MODE\r\n";
				content += "# MODE : 0 = 正式環境, 對應下載 ExecMode0Url\r\n";
				content += "# MODE : 1 = 測式環境, 對應下載 ExecMode1Url\r\n";
				content += "# MODE : 2 = 自選環境, 對應下載 ExecMode2Url\r\n";
				//---> 實際值
				content += "ExecMode=";
				// Writes the selected index, 0 to 2; the strExecMode labels follow the same
				// indices.
				content += cbExecMode.getSelectedIndex();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 ExecMode 值

			//---> 設定 ExecMode Url 值
			try
			{
				//---> 格式說明
				content = "# ExecMode?Url=URL\r\n";
				content += "# 共 3 組, ExecMode0Url, ExecMode1Url 及 ExecMode2Url\r\n";
				content += "# URL : P7B 檔的 URL, 可為 http://... 或 https://... 或 file:///...\r\n";
				//---> 實際值
				content += "ExecMode0Url=";
				content += (strMode0Url == null ? "" : strMode0Url) +"\r\n";
				content += "ExecMode1Url=";
				content += (strMode1Url == null ? "" : strMode1Url) +"\r\n";
				content += "ExecMode2Url=";
				// Only mode 2 lets the user edit the URL field, so only then is the field's text
				// written; otherwise the value loaded from the file is kept.
				if ( cbExecMode.getSelectedIndex() == 2 )
					content += edJcicP7bUrl.getText();
				else
					content += (strMode2Url == null ? "" : strMode2Url);
				content += "\r\n\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 ExecMode Url 值

			//---> 設定 TWCA Domain Name 值
			try
			{
				//---> 格式說明
				content = "# TWCADomainName=NAME\r\n";
				content += "# NAME : ExampleCA 的 Domain Name for nslookup 用(不可修改)\r\n";
				content += "# TWCAVpnIP=IP\r\n";
				content += "# IP : ExampleCA VPN Server 的 IP Address\r\n";
				content += "# TWCAVpnPort=PORT\r\n";
				content += "# PORT : ExampleCA VPN Server 的連線埠號, 如要偵測多組請用逗號(,)區隔.\r\n";
				//---> 實際值
				content += "TWCADomainName=www.exampleca.example\r\n";
				content += "TWCAVpnIP=";
				content += edTwcaVpnIp.getText();
				content += "\r\n";
				content += "TWCAVpnPort=";
				content += edTwcaVpnPort.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 TWCA Domain Name 值

			//---> 設定 JCIC VPN IP 值
			try
			{
				//---> 格式說明
				content = "# JCICVpnIP=NAME\r\n";
				content += "# IP : 聯徵中心 VPN Server 的 IP Address\r\n";
				content += "# 測試環境: 172.31.200.225，Port 9981, 9982\r\n";
				content += "# 正式環境: 172.31.200.125，Port 9981, 9982\r\n";
				content += "# JCICVpnPort=PORT\r\n";
				content += "# PORT : 聯徵中心 VPN Server 的連線埠號, 如要偵測多組請用逗號(,)區隔.\r\n";
				//---> 實際值
				content += "JCICVpnIP=";
				// getSelectedItem returns whatever the editable combo box holds, including typed
				// text that is not in the default list.
				content += cbJcicVpnIp.getSelectedItem();
				content += "\r\n";
				content += "JCICVpnPort=";
				content += edJcicVpnPort.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 JCIC VPN IP 值

			//---> 設定內部參數
			try
			{
				content = "# ;開頭的內容為內部用途, 請勿任意變更\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());

				// The preserved ";" lines come last, in the order they were read.
				for( int i=0; i<internalList.size(); i++ )
				{
					content = (String) internalList.get(i) +"\r\n";
					if ( isAdmin )
					out.write(content.getBytes());
				}
				content = "\r\n";
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定內部參數

			done = true;
			// done is set only after every section above has been written without a break.
			JOptionPane.showMessageDialog( this.getJContentPane(), "設定檔("+ iniFileName +") : 已存檔成功!");
			logDeb(func +"INI 檔 : "+ iniFileName +" 已經存檔成功");
		}while( false );

		// Runs on both outcomes; a close failure is only logged.
		try
		{
			out.close();
		}
		catch( Exception e )
		{
			logger.error(e);
		}

		// The restore happens only if the backup exists, which means the earlier rename succeeded.
		if ( !done )
		{
			currentIniFile = new Fao(iniFileName);
			bakFile = new Fao(iniBakFileName);
			try
			{
				if ( bakFile.exists() )
				{
					if ( currentIniFile.exists() )
						currentIniFile.delete();
					logErr(func +"將 INI 備份檔 : "+ iniBakFileName +" 還原為 "+ iniFileName);
					if ( !bakFile.renameTo(new Fao(iniFileName)) )
					{
						logErr(func +"INI 檔 : "+ iniFileName +" 還原失敗");
					}
				}

			}
			catch(Exception e)
			{
				logger.error(e);
			}
		}
		return done;
	}
	
	/**
	 * Returns true only for a non-empty path naming an existing directory. Null, empty and plain
	 * files give false.
	 */
	private boolean checkFolderExists(String folder)
	{
		boolean ret = false;
		try {
			if (folder == null || folder.length() == 0){
				ret = false;
			} else {
				Fao f = new Fao(folder);
				if (f.exists() && f.isDirectory())
					ret = true;
				else
					ret = false;
			}
		} catch(Exception e) {
			logger.error(e);
		}
		
		return ret;
	}
	
	private JPanel tabLanDetect = null;
	private JLabel lbTwcaVpnIp = null;
	private JLabel lbTwcaVpnPort = null;
	private JLabel lbJcicVpnIp = null;
	private JLabel lbJcicVpnPort = null;
	private JButton btnViewLog = null;
	
	/**
	 * Opens the URL with 1000 times timeout_sec milliseconds for both connect and read, and
	 * returns the whole response body; no request body is sent. On any failure it returns null
	 * with urlErrCode left at -1 and urlErrMsg describing the failure.
	 */
	private byte[] postURL(String urlStr, int timeout_sec)
	{
		String func = className + ".postURL() ";
		byte[] recvMsg = null;
		
		ByteArrayOutputStream baos = null;
		URL url = null;
		URLConnection conn = null;
		DataInputStream dis = null;
		// Reset before each attempt, so a stale success code never survives a new failure.
		urlErrCode = -1;
		try {
			url = new URL(urlStr);
			
			conn = url.openConnection();
			conn.setConnectTimeout(timeout_sec * 1000);
			conn.setReadTimeout(timeout_sec * 1000);
			conn.setUseCaches(false);
			conn.setDoInput(true);
		}
		catch (UnknownHostException uhe) {
			urlErrMsg = "URL 連線失敗 - Host 錯誤";
			logErr(func + " URL 連線失敗 - Host 錯誤", uhe);
			return recvMsg;
		}
		catch (Exception e) {
			urlErrMsg = "URL 連線失敗";
			logErr(func + " URL 連線失敗", e);
			return recvMsg;
		}

		try {
			// Reads until end of stream in 256-byte pieces. A timeout or I/O error during the read
			// returns null and discards anything read so far.
			dis = new DataInputStream(conn.getInputStream());
			baos = new ByteArrayOutputStream();
			// read the whole response until end of stream
			for (boolean isAdmin = true; isAdmin;) {
				byte[] bytes = new byte[256];
				int i = 0;
				if (isAdmin)
					i = dis.read(bytes);
				if (i < 0)
					break;
				if (isAdmin)
					baos.write(bytes, 0, i);
			}
		}
		catch (UnknownHostException uhe) {
			urlErrMsg = "URL 通訊失敗 - Host 錯誤";
			logErr(func + " URL 通訊失敗 - Host 錯誤", uhe);
			return recvMsg;
		}
		catch (SocketTimeoutException sie) {
			urlErrMsg = "URL 通訊失敗 - 作業逾時";
			logErr(func + " URL 通訊失敗 - 作業逾時", sie);
			return recvMsg;
		}
		catch (Exception e) {
			urlErrMsg = "URL 通訊失敗";
			logErr(func + " URL 通訊失敗", e);
			return recvMsg;
		}

		// Set only after the full body has been read, so callers can use urlErrCode == 0 as the
		// success test.
		urlErrCode = 0;
		recvMsg = baos.toByteArray();
		
		return recvMsg;
	}
	
	private JButton btnRecvCertCN = null;
	/**
	 * This method initializes btnRecvCertCN	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnRecvCertCN() {
		// Receive-side counterpart of the send certificate picker; the parsed CN goes to
		// edRecvCertCN and is pushed into the current receive node.
		String func = className + ".getBtnRecvCertCN() ";
		
		if (btnRecvCertCN == null) {
			btnRecvCertCN = new JButton();
			btnRecvCertCN.setBounds(new Rectangle(530, 90, 111, 31));
			btnRecvCertCN.setText("選取憑證");
			btnRecvCertCN.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String partnerPath = edPartnerPath.getText();
					partnerPath = AntiCheckMarxClass.AntiCheckMarxString(partnerPath);
					
					if (partnerPath == null || partnerPath.length() == 0) {
						JOptionPane.showMessageDialog(getJContentPane(), "沒有設定交易夥伴憑證檔(CER)存放目錄");
						logDeb(func + "沒有設定交易夥伴憑證檔(CER)存放目錄");
						return;
					}

					try {
						Fao certPath = new Fao(partnerPath);
						if (!certPath.exists()) {
							JOptionPane.showMessageDialog(getJContentPane(), 
									"交易夥伴憑證檔存放目錄 : " + partnerPath + " 不存在, 無法選取憑證");
							logDeb(func + "交易夥伴憑證檔存放目錄 : " + partnerPath + " 不存在, 無法選取憑證");
							return;
						}
					}
					catch (Exception e1){
						logger.error(e1);
					}
					
					JFileChooser fileChooser = new JFileChooser();
					TheFileFilter fillter = new TheFileFilter();
					fillter.addExtension("cer");
					fillter.addExtension("crt");
					fillter.setDescription("X509 憑證檔");
					fileChooser.setFileFilter(fillter);
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					
					fileChooser.setCurrentDirectory(new Fao(partnerPath));
					
					int ret = fileChooser.showOpenDialog(getJContentPane());
					
					if(ret == JFileChooser.APPROVE_OPTION) {
						String certFileName = fileChooser.getSelectedFile().getPath();
						logDeb(func + "選取交易夥伴憑證檔 : " + certFileName);
						byte[] fileBytes = CryptoMethod.localFileRead(certFileName);
						
						X509CertificateStructure cert = null;
						try {
							cert = CryptoMethod.getX509Cert(fileBytes);
						} catch(Exception ex) {
							JOptionPane.showMessageDialog(getJContentPane(), 
									"選取交易夥伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							logDeb(func + "選取交易夥伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							return;
						}
						String certCN = CryptoMethod.getX509CN(cert);
						edRecvCertCN.setText(certCN);
						onRecvNodeChange();
					}
				}
			});
		}
		return btnRecvCertCN;
	}

	/**
	 * This method initializes tabLanDetect	
	 * 	
	 * @return javax.swing.JPanel
	 */
	private JPanel getTabLanDetect() {
		// Network check tab: the server IP and ports fields with one probe button, and the VPN IP
		// combo box and ports with another.
		if (tabLanDetect == null) {
			
			lbJcicVpnPort = new JLabel();
			lbJcicVpnPort.setBounds(new Rectangle(20, 140, 271, 30));
			lbJcicVpnPort.setText("聯徵中心 VPN 連線埠號 (Port) :");
			
			lbJcicVpnIp = new JLabel();
			lbJcicVpnIp.setBounds(new Rectangle(20, 100, 271, 31));
			lbJcicVpnIp.setText("聯徵中心加密檔案傳輸伺服器 VPN IP :");
			
			lbTwcaVpnPort = new JLabel();
			lbTwcaVpnPort.setBounds(new Rectangle(20, 50, 271, 31));
			lbTwcaVpnPort.setText("TWCA 伺服器 VPN 連線埠號 (Port) :");
			lbTwcaVpnPort.setVisible(true);
			
			lbTwcaVpnIp = new JLabel();
			lbTwcaVpnIp.setBounds(new Rectangle(20, 10, 271, 31));
			lbTwcaVpnIp.setText("TWCA 伺服器 VPN IP :");
			
			tabLanDetect = new JPanel();
			tabLanDetect.setLayout(null);
			
			tabLanDetect.add(lbTwcaVpnIp, null);
			tabLanDetect.add(lbTwcaVpnPort, null);
			tabLanDetect.add(lbJcicVpnIp, null);
			tabLanDetect.add(lbJcicVpnPort, null);
			tabLanDetect.add(getEdTwcaVpnIp(), null);
			tabLanDetect.add(getEdTwcaVpnPort(), null);
			tabLanDetect.add(getBtnTwcaVpnDetect(), null);
			tabLanDetect.add(getEdJcicVpnPort(), null);
			tabLanDetect.add(getBtnJcicVpnDetect(), null);
			tabLanDetect.add(getCbJcicVpnIp(), null);
		}
		return tabLanDetect;
	}
	
	/**
	 * This method initializes edTwcaVpnIp	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getEdTwcaVpnIp() {
		if (edTwcaVpnIp == null) {
			edTwcaVpnIp = new JTextField();
			edTwcaVpnIp.setBounds(new Rectangle(300, 10, 341, 31));
			// Default shown until a TWCAVpnIP line replaces it.
			edTwcaVpnIp.setText("10.18.16.41");
			
			edTwcaVpnIp.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					setDirty();
				}
			});
		}
		return edTwcaVpnIp;
	}

	/**
	 * This method initializes edTwcaVpnPort	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getEdTwcaVpnPort() {
		if (edTwcaVpnPort == null) {
			edTwcaVpnPort = new JTextField();
			edTwcaVpnPort.setBounds(new Rectangle(300, 50, 51, 31));
			edTwcaVpnPort.setText("80,443");
			edTwcaVpnPort.setToolTipText("多組連線埠號, 請以逗號(,)區隔");
			edTwcaVpnPort.setVisible(true);
			
			edTwcaVpnPort.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					setDirty();
				}
			});
		}
		return edTwcaVpnPort;
	}
	
	private JButton btnTwcaVpnDetect = null;
	
	/**
	 * Checks that a fixed host name resolves to exactly the IP typed in the field, then connects
	 * to every listed port in turn. Any mismatch or failure shows an error and stops; success is
	 * reported once, and the last port tried is logged.
	 */
	private void detectTwcaServer()
	{
		String func = className + ".detectTwcaServer() ";
		
		String twcaLanAddr = null;
		String twcaLanPort = null;
		String twcaHostAddress = null;
		
		int lanPort = -1;
		try {
			// A name that fails to resolve and one that resolves to an address different from the
			// field give the same error dialog.
			twcaHostAddress = Inet4Address.getByName("www.ca-vendor.example").getHostAddress();
		} catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(getJContentPane(),
					"請先行設定 VPN 網路之 Hosttable(TWCA VPN 網路主機)", "網路偵測作業",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		twcaLanAddr = edTwcaVpnIp.getText();
		
		if (twcaLanAddr == null || twcaLanAddr.length() == 0) {
			JOptionPane.showMessageDialog(getJContentPane(),
					"TWCA 憑證鏈網址內容是否正確?", "網路偵測作業",
					JOptionPane.ERROR_MESSAGE);
			return;
		} else {
			if (twcaHostAddress.compareTo(twcaLanAddr) != 0) {
				JOptionPane.showMessageDialog(getJContentPane(),
						"請先行設定 VPN 網路之 Hosttable(TWCA VPN 網路主機)", "網路偵測作業",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		twcaLanPort = edTwcaVpnPort.getText();
		
		if (twcaLanPort == null || twcaLanPort.length() == 0) {
			JOptionPane.showMessageDialog(getJContentPane(),
					"TWCA 連線埠號內容是否正確?", "網路偵測作業",
					JOptionPane.ERROR_MESSAGE);
			return;
		} else {
			
			// split drops trailing empty parts, so a field of just "," yields an empty array and
			// triggers the message below.
			String[] lanPorts = twcaLanPort.split(",");
			if (lanPorts == null || lanPorts.length == 0) {
				JOptionPane.showMessageDialog(getJContentPane(),
						"TWCA 連線埠號內容是否正確(整數值錯誤)? 如要偵測多組請用逗號(,)區隔.", "網路偵測作業",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try {
				boolean bError = false;
				for (int idx = 0; idx < lanPorts.length; idx++) {
					// Spaces are not trimmed. For example, "80,443" probes both ports, while "80,
					// 443" fails parseInt on " 443" and shows the integer error. Zero or a
					// negative port takes the same path.
					lanPort = Integer.parseInt(lanPorts[idx]);
					if (lanPort <= 0)
						throw new Exception();
					
					if (!detectServer(twcaLanAddr, lanPort)) {
						bError = true;
						break;
					}
				}
				
				if (bError) {
					return;
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(getJContentPane(),
						"TWCA 連線埠號內容是否正確(整數值錯誤)?", "網路偵測作業",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		JOptionPane.showMessageDialog(getJContentPane(),
				"TWCA 憑證鏈網路偵測連線作業 : 成功", "網路偵測作業",
				JOptionPane.INFORMATION_MESSAGE);
		logInf(func + "TWCA 憑證鏈網路偵測連線作業(" + twcaLanAddr + ":" + lanPort + ") : 成功");
	}
	
	/**
	 * Tries a TCP connect with a 60-second timeout. Returns true on connect; on failure it shows
	 * the error dialog itself and returns false, so callers only need to stop. The socket is
	 * closed in every case.
	 */
	private boolean detectServer(String serverAddr, int serverPort) {
		String func = className + ".detectServer() ";
		
		boolean ret = false;
		
		SocketAddress sockAddr = null;
		Socket sock = null;
		
		sockAddr = new InetSocketAddress(serverAddr, serverPort);
		sock = new java.net.Socket();
		try {
			sock.connect(sockAddr, 60000);
			ret = true;
		} catch (SocketTimeoutException ste) {
			JOptionPane.showMessageDialog(getJContentPane(),
					"網路偵測連線作業逾時", "網路偵測作業",
					JOptionPane.ERROR_MESSAGE);
			logErr(func + "網路偵測連線作業逾時(" + serverAddr + ":" + serverPort + ")", ste);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(getJContentPane(),
					"網路偵測連線期間發生錯誤(" + serverAddr + ":" + serverPort + ") : " + e.getClass().getName(), "網路偵測作業",
					JOptionPane.ERROR_MESSAGE);
			logErr(func + "連線期間發生錯誤(" + serverAddr + ":" + serverPort + ")", e);
		} finally {
			try {
				sock.close();
			} catch(Exception e) {
				logger.error(e);
			}
		}
		
		return ret;
	}
	
	private JButton btnJcicVpnDetect = null;
	
	/**
	 * This method initializes btnTwcaVpnDetect	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnTwcaVpnDetect() {
		if (btnTwcaVpnDetect == null) {
			
			btnTwcaVpnDetect = new JButton();
			btnTwcaVpnDetect.setBounds(new Rectangle(450, 50, 191, 29));
			btnTwcaVpnDetect.setText("偵測 TWCA VPN 網路");

			btnTwcaVpnDetect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {	
					detectTwcaServer();
				}
			});
		}
		return btnTwcaVpnDetect;
	}

	/**
	 * This method initializes edJcicVpnPort	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getEdJcicVpnPort() {
		if (edJcicVpnPort == null) {
			edJcicVpnPort = new JTextField();
			edJcicVpnPort.setBounds(new Rectangle(300, 140, 81, 31));
			edJcicVpnPort.setToolTipText("多組連線埠號, 請以逗號(,)區隔");
			edJcicVpnPort.setText("9981,9982");
			edJcicVpnPort.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					setDirty();
				}
			});
		}
		return edJcicVpnPort;
	}

	/**
	 * This method initializes btnJcicVpnDetect	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnJcicVpnDetect() {
		if (btnJcicVpnDetect == null) {
			
			btnJcicVpnDetect = new JButton();
			btnJcicVpnDetect.setBounds(new Rectangle(450, 140, 191, 31));
			btnJcicVpnDetect.setText("偵測 聯徵中心 VPN 網路");

			btnJcicVpnDetect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					detectVpnServer();
				}
			});
		}
		return btnJcicVpnDetect;
	}

	static {
		// Runs once at class load, so console output is added once no matter how many editors are
		// created.
		logger.addAppender(consoleAppender);
	}


    /**
     * Same port loop as detectTwcaServer, but it takes the address straight from the editable
     * combo box with no host-name check. A bad port or a failed connect stops at the first
     * problem.
     */
    private void detectVpnServer()
    {
        //------------------------------------
        // 功能 : JCIC VPN 網路連通偵測
        //------------------------------------
        String func = className + ".detectVpnServer() ";

        String vpnLanAddr = null;
        String vpnLanPort = null;

        int lanPort = -1;

        vpnLanAddr = (String)cbJcicVpnIp.getSelectedItem();

        if (vpnLanAddr == null || vpnLanAddr.length() == 0)
        {
            JOptionPane.showMessageDialog(getJContentPane(),
                   "VPN 網址內容是否正確?",
                   "VPN 網路偵測作業",
                    JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            vpnLanPort = edJcicVpnPort.getText();

            if (vpnLanPort == null || vpnLanPort.length() == 0)
            {
                JOptionPane.showMessageDialog(getJContentPane(),
                       "VPN 連線埠號內容是否正確?",
                       "VPN 網路偵測作業",
                       JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                String[] lanPorts = vpnLanPort.split(",");

                if (lanPorts == null || lanPorts.length == 0)
                {
                    JOptionPane.showMessageDialog(getJContentPane(),
                           "VPN 連線埠號內容是否正確(整數值錯誤)? 如要偵測多組請用逗號(,)區隔.",
                           "網路偵測作業",
                           JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    try
                    {
                        boolean bError = false;

                        for (int i = 0; i < lanPorts.length; i++)
                        {
                            lanPort = Integer.parseInt(lanPorts[i]);

                            if (lanPort > 0)
                            {
                                if (false == detectServer(vpnLanAddr, lanPort))
                                {
                                    bError = true;
                                    break;
                                }
                            }
                            else
                            {
                                throw new Exception();
                            }
                        }

                        if (bError)
                        {
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(getJContentPane(),
                               "VPN 連線埠號內容是否正確(整數值錯誤)?",
                               "VPN 網路偵測作業",
                               JOptionPane.ERROR_MESSAGE);

                        return;
                    }


                    JOptionPane.showMessageDialog(getJContentPane(),
                           "VPN 網路偵測作業 : 成功",
                           "VPN 網路偵測作業",
                           JOptionPane.INFORMATION_MESSAGE);

                    // lanPort still holds the last port probed, so with "9981,9982" the log shows
                    // :9982.
                    logInf(func + "VPN 網路偵測作業(" + vpnLanAddr + ":" + lanPort + ") : 成功");
                }
            }
        }
    }
	
	
	/**
	 * Opens the service log in a viewer window.
	 */
	private JButton getBtnViewLog() {
		if (btnViewLog == null) {
			btnViewLog = new JButton();
			btnViewLog.setBounds(new Rectangle(300, 460, 121, 31));
			btnViewLog.setText("作業記錄檢視");
			btnViewLog.addActionListener(new ActionListener() { 
				
				
				public void actionPerformed(ActionEvent e) { 
				
					viewLog();
				}

				
			});
		}
		return btnViewLog;
	}
	
	/**
	 * Opens the service log file, not this editor's own log. It uses the folder from LogFilePath,
	 * or the working directory's LOG folder when that is empty.
	 */
	private void viewLog()
	{
		String func = className + ".viewLog() ";
		
		Log4jViewerFrame logViewer = null;
        
        String logFileName = "";
                
        logFileName = edLogPath.getText();
        
        logFileName = AntiCheckMarxClass.AntiCheckMarxString(logFileName);
        
        if (logFileName == null || logFileName.length() == 0)
        {
          logFileName = this.workingPath + File.separator + "LOG";
        }
        
        if (!logFileName.endsWith(File.separator))
        {
          logFileName = logFileName + File.separator;
        }
        
        // For example, an empty log path with working directory C:\app gives
        // C:\app\LOG\JCICSecurity.Service.LOG.
        logFileName = logFileName + this.defaultServiceLogFileName;
		
        if (CryptoMethod.localFileExist(logFileName))
        {
          // The viewer gets the frame as its parent and is not kept after this method returns.
          logViewer = new Log4jViewerFrame(this.jFrame, logFileName);
        }
        else
        {
          JOptionPane.showMessageDialog(getJContentPane(),
          "作業記錄檔(" + logFileName + ")不存在, 請檢視設定目錄是否正確?", "作業記錄檢視錯誤",
          0);
          
          logDeb(func + "作業記錄檔(" + logFileName + ")不存在");
        }
	}
	
	/**
	 * Initial items of the editable VPN IP combo box, in display order.
	 */
	String[] twcaVpnDefault = new String[] {"172.31.201.125", "172.31.200.125"};
	
	private JComboBox getCbJcicVpnIp() {
		if (cbJcicVpnIp == null) {
			cbJcicVpnIp = new JComboBox(twcaVpnDefault);
			cbJcicVpnIp.setBounds(new Rectangle(300, 100, 341, 31));
			cbJcicVpnIp.setEditable(true);
		}
		return cbJcicVpnIp;
	}

	/**
	 * Launches this application
	 */
	public static void main(String[] args) {
		
		// The editor is built and shown on the Swing event thread, which all the widget getters
		// above rely on.
		SwingUtilities.invokeLater(new Runnable() { 
			
			
			public void run() {
				
				JCICSecurityV2 application = new JCICSecurityV2();
				JFrame frame = application.getJFrame();

				frame.setVisible(true);
			}
			});
	}


	/**
	 * Removes CR and LF so each message, including dialog text with embedded newlines, stays on
	 * one log line; the other three helpers do the same.
	 */
	private static void logInf(String msg)
	{
		logger.info(msg.replaceAll("\r", "").replaceAll("\n", ""));
	}

	private static void logDeb(String msg)
	{
		logger.debug(msg.replaceAll("\r", "").replaceAll("\n", ""));
	}

	private static void logErr(String msg)
	{
		logger.error(msg.replaceAll("\r", "").replaceAll("\n", ""));
	}

	private static void logErr(String msg, Throwable t)
	{
		logger.error(msg.replaceAll("\r", "").replaceAll("\n", ""), t);
	}

}
