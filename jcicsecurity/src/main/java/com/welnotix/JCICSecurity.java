/*
 * Runs a Swing editor for the INI file that drives a file signing and encryption service: the load
 * button reads name=value lines into form fields and two node lists, the user edits folders,
 * partner nodes, CRL times and certificate data, and doSave writes every key back in a fixed
 * order. The unsaved-changes state is the Save button's enabled flag, set by setDirty and read by
 * isDirty, and while it is set the service button stays disabled. sendList and recvList must stay
 * index-aligned with cbSendToNode and cbRecvNode, because the combo listeners fetch SecuritySet
 * objects by the selected index. Other flows fill the owner fields from an IC card, derive a
 * partner certificate, a filter rule and a CRL URL from a P7B chain read from a file or HTTP(S)
 * URL, and poll the state of the service named in the INI once a second to lock the card button
 * while that service is active.
 */
package com.welnotix;

import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;
import com.welnotix.pkcs11.intf.jni.lib;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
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
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 金融卡聯合徵信中心 <br>
 * JCICSecurityService 服務程式參數設定工具程式 <br>
 */
@SuppressWarnings({ "unused", "rawtypes", "serial" })
public class JCICSecurity {
    // Opens the service form; setDirty disables it, and it is enabled again when the load or save
    // button resets the form, so the form can only be opened while no unsaved edits exist.
    private JButton btnService = null;
    final String versionInfo = "1.0.1.5";
    // Formats the timestamp that doSave appends to the INI backup name; the fixed 14-digit
    // yyyyMMddHHmmss form makes backups of one INI sort by time when listed by name.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    // Shared by every instance: the static block at the bottom creates the logger, layout and
    // console appender when the class loads, so all three exist before the constructor adds its
    // file appender built with the same patternLayout.
    static Logger logger;
    static PatternLayout patternLayout;
    static ConsoleAppender consoleAppender;
    // Per-instance daily file appender; it stays null when the constructor could not create it,
    // and logging then continues on the console appender only.
    DailyRollingFileAppender fileAppender = null;
    /**
     * <pre>
     * JVM 使用的工作目錄.
     * </pre>
     */
    private String workingPath = null;
    /**
     * <pre>
     * 最後選定的 INI 檔名.
     * </pre>
     */
    String iniFileName = null;
    // Holds this instance so the anonymous listener in getBtnService can hand the editor itself,
    // rather than the listener object, to ServiceForm.
    JCICSecurity myown = null;

    /**
     * This method returns the logger.
     * 
     * @return logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * <pre>
     * 記錄工作目錄, 並設定 Log 檔 (工作目錄下有 LOG 目錄時, 寫在 LOG 目錄中).
     * </pre>
     */
    public JCICSecurity() {
        myown = this;
        String func = getClass().getName();
        // user.dir is the JVM working directory; it is the base for the log file, the default
        // JCICSecurity.ini, the downloaded JCIC.P7B and the starting folder of every folder and
        // INI chooser.
        workingPath = System.getProperty("user.dir");
        // Log4J 檔案輸出
        String logFileName = workingPath;
        // With user.dir "D:\work" on Windows, the log is
        // "D:\work\LOG\JCICSecurity.Edit.LOG" when D:\work\LOG is a directory, and
        // "D:\work\JCICSecurity.Edit.LOG" otherwise.
        if (!logFileName.endsWith(File.separator)) {
            logFileName += File.separator;
        }
        File logPath = new File(logFileName + "LOG");
        if (logPath.exists() && logPath.isDirectory()) {
            logFileName += "LOG" + File.separator;
        }
        logFileName += "JCICSecurity.Edit.LOG";
        try {
            // The pattern '.'yyyy-MM-dd makes log4j roll the file once a day, keeping the old day
            // under the file name plus a dot and the date; if the appender cannot be created the
            // error is logged and the editor keeps running with console output only.
            fileAppender = new DailyRollingFileAppender(patternLayout, logFileName, "'.'yyyy-MM-dd");
            logger.addAppender(fileAppender);
            logger.debug(func + "JCICSecurity ----- " + "版本 : " + versionInfo);
            logger.debug(func + "----- " + "開始執行");
        } catch (Exception e) {
            logger.error(func + "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.", e);
        }
    }

    // Components are created lazily by their getX methods when getJContentPane first builds the
    // window; these fields stay null until then, so listeners that reach other components rely on
    // the whole form having been built first.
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

    // Shows the chain URL for the selected execution mode; getCbExecMode makes it editable only in
    // mode 2, and doSave writes its text as ExecMode2Url only in that mode.
    private JTextField edJcicP7bUrl = null;
    private JLabel lbJcicP7bUrl = null;
    private JButton btnReloadP7B = null;
    /**
     * 自己的憑證資訊
     */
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
    // Labels for modes 0, 1 and 2 in that order; the position of each label is the ExecMode number
    // written to and read from the INI and the case number handled in getCbExecMode.
    private final String[] strExecMode = { "正式環境", "測式環境", "自選環境" };

    // Read-only display of the loaded INI path; it is blanked when loading starts and only
    // receives a path after loadPropertyFile succeeds, so it is empty after a cancelled or failed
    // load.
    private JTextField getEdIniFileName() {
        if (edIniFileName == null) {
            edIniFileName = new JTextField();
            edIniFileName.setBounds(new Rectangle(70, 10, 460, 26));
            edIniFileName.setFont(new Font("細明體", Font.PLAIN, 12));
            edIniFileName.setEditable(false);
        }
        return edIniFileName;
    }

    /**
     * <pre>
     * 按鍵 ( 載入 ... ) 的事件 , 觸動後讀取 INI 檔案 , 並顯示於 TAB 中 . 成功後, 載入的檔名記在 iniFileName 中 
     * </pre>
     */
    private JButton getBtnIniFileName() {
        String func = getClass().getName() + ".getBtnIniFileName() ";
        if (btnIniFileName == null) {
            btnIniFileName = new JButton();
            btnIniFileName.setBounds(new Rectangle(535, 10, 91, 26));
            btnIniFileName.setText("載入 ...");
            // The listener discards all form state, picks the INI file and reloads it; on success
            // iniFileName holds the loaded path, which doSave and the Save button use afterwards.
            btnIniFileName.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    logger.debug(func + "載入設定檔");
                    // The service button is disabled while the reload runs and enabled again once
                    // the form has been reset; the save prompt below only appears when isDirty
                    // finds the Save button enabled.
                    btnService.setEnabled(false);
                    int ret = 0;
                    if (isDirty()) {
                        ret = JOptionPane.showConfirmDialog(getJContentPane(),
                                "設定檔內容已變更, 是否先儲存再重新讀取檔案?\n是(Yes) = 先存檔再重新讀取\n否(No) = 放棄所有設定, 重新讀取設定檔", "儲存設定",
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        // Any answer other than Yes, including closing the dialog, goes on without
                        // saving, and the edits are lost in the reset that follows.
                        if (ret == JOptionPane.YES_OPTION) {
                            logger.debug(func + "按 YES : 先存檔再重新讀取");
                            doSave();
                        } else {
                            logger.debug(func + "按 NO : 放棄所有設定, 重新讀取設定檔");
                        }
                    }
                    // Every list, combo and owner field is cleared before reading, because
                    // getPropertyNameValue only appends to sendList, recvList and the combos;
                    // without this a second load would duplicate every node and every CRL time.
                    iniFileName = "";
                    edIniFileName.setText(iniFileName);
                    cbCrlDownloadSchedual.removeAllItems();
                    sendList.clear();
                    cbSendToNode.removeAllItems();
                    recvList.clear();
                    cbRecvNode.removeAllItems();
                    // Disabling Save is what clears the dirty state, since isDirty reads that
                    // flag.
                    btnSave.setEnabled(false);
                    btnService.setEnabled(true);
                    // The tabs, the card button and the filter rule field stay locked until a load
                    // succeeds below; the owner tab is brought to the front first.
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
                    // Builds <user.dir>/JCICSecurity.ini; the chooser only appears when that file
                    // is missing, so while the default file exists it is the one loaded every
                    // time.
                    String iniFile = workingPath;
                    if (!iniFile.endsWith(File.separator)) {
                        iniFile += File.separator;
                    }
                    iniFile += "JCICSecurity.ini";
                    File ini = new File(iniFile);
                    if (!ini.exists()) {
                        JFileChooser iniFileChooser = new JFileChooser();
                        TheFileFilter iniFillter = new TheFileFilter();
                        iniFillter.addExtension("ini");
                        iniFillter.setDescription("INI File");
                        iniFileChooser.setFileFilter(iniFillter);
                        iniFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        iniFileChooser.setCurrentDirectory(new File(workingPath));
                        ret = iniFileChooser.showOpenDialog(getJContentPane());
                        // Cancelling leaves the form cleared and locked with iniFileName empty, so
                        // a later save has no file to write.
                        if (ret != JFileChooser.APPROVE_OPTION) {
                            logger.debug(func + "取消檔案選取");
                            return;
                        }
                        iniFile = iniFileChooser.getSelectedFile().getPath();
                        logger.debug(func + "已選取檔案 : " + iniFile);
                    }
                    // loadPropertyFile returns false both for an unreadable file and for a file
                    // with no recognised key, and both cases show the same message.
                    if (loadPropertyFile(iniFile)) {
                        tabEdit.setEnabled(true);
                        btnGetOwnerCert.setEnabled(true);
                        edRaRule.setEnabled(true);
                        iniFileName = iniFile;
                        edIniFileName.setText(iniFileName);
                    } else {
                        JOptionPane.showMessageDialog(getJContentPane(), "INI檔(" + iniFile + ")內容不是 JCICSecurityService 用途");
                        logger.debug(func + "INI檔(" + iniFile + ")內容不是 JCICSecurityService 用途");
                    }
                }
            });
        }
        return btnIniFileName;
    }

    // Both belong to the currently loaded INI: loadPropertyFile stops and drops the previous pair
    // before reading a new file, and the exit button stops them before System.exit.
    private ServiceDetect detect = null;
    private Timer timer;

    /**
     * <pre>
     * 讀取 INI 設定檔 (略過空行與 # 開頭的註解行), 並開始偵測服務狀態.
     * </pre>
     * 
     * @param iniFile
     * @return 有效設定值數目大於 0 時為 true
     */
    private boolean loadPropertyFile(String iniFile) {
        // Besides the rules in the Javadoc, this method first shuts down the watcher of the
        // previously loaded file and only restarts one for the new file after a successful read.
        String func = getClass().getName() + ".loadPropertyFile() ";
        boolean ret = false;
        // 由前次服務程式中卸載
        if (timer != null) {
            // The timer goes first because its listener calls detect.getServiceState on the field
            // at every tick, and detect is set to null right after the detector is stopped.
            timer.stop();
            timer = null;
        }
        if (detect != null) {
            detect.stopAndWaitForService();
            detect = null;
        }
        // 開始讀取設定檔
        File propertyFile = new File(iniFile);
        if (!propertyFile.exists()) {
            logger.error(func + "檔案不存在 : " + iniFile);
            return ret;
        }
        BufferedReader propertyBuffer;
        Vector propertyList = new Vector();
        int validCount = 0;
        try {
            // internalList is emptied here, while sendList, recvList and the combos are cleared by
            // the callers; the ';' lines of the new file then replace those of the old one.
            internalList.removeAllElements();
            propertyBuffer = new BufferedReader(new FileReader(propertyFile));
            String buffer = "";
            while ((buffer = propertyBuffer.readLine()) != null) {
                // Lines are trimmed before the checks, so indented comments and whitespace-only
                // lines are skipped as well; for example '   # note' is ignored and '
                // CRLFolder=D:\crl' is parsed as CRLFolder.
                buffer = buffer.trim();
                if (buffer.length() > 0) {
                    // 不是註解
                    if (!buffer.startsWith("#")) {
                        propertyList.add(buffer);
                        // getPropertyNameValue writes each recognised value straight into the
                        // form; it returns false for ';' lines and unknown names, so those never
                        // count toward validCount.
                        if (getPropertyNameValue(buffer)) {
                            validCount++;
                        }
                    }
                }
            }
            propertyBuffer.close();
            ret = (validCount > 0);
        } catch (Exception e) {
            // A read error returns false, leaving whatever lines were parsed before the error in
            // the form.
            logger.error(func + "設定檔讀取失敗 : " + iniFile);
            e.printStackTrace();
            return ret;
        }

        // 完成讀取後, 欄位顯示設定
        if (ret == true) {
            // Only the CN of the owner certificate comes from the INI, as CardCertCN, so the other
            // owner details are blanked; then the first CRL time and send node are selected and
            // cbExecMode is set to the ExecMode read.
            edOwnerSubject.setText("");
            edOwnerIssuer.setText("");
            edOwnerSerial.setText("");
            edOwnerNotbefore.setText("");
            edOwnerNotafter.setText("");
            // Clearing the selection and then choosing index 0 fires the combo listener, which
            // fills the send fields from sendList.get(0); with no AddSend lines the combo is
            // empty, the index stays -1 and the fields stay blank.
            cbSendToNode.setSelectedIndex(-1);
            if (cbCrlDownloadSchedual.getItemCount() > 0) {
                cbCrlDownloadSchedual.setSelectedIndex(0);
            }
            if (cbSendToNode.getItemCount() > 0) {
                cbSendToNode.setSelectedIndex(0);
            }
            // Selecting execMode fires the cbExecMode listener, which shows the matching stored
            // URL; because execMode equals the new index, that listener does not mark the form
            // dirty. execMode is -1 only until some loaded file has had an ExecMode line, and then
            // no mode is selected.
            cbExecMode.setSelectedIndex(execMode);
        }
        // 開始偵測服務是否啟用 (only after a load that succeeded)
        if (ret && windowsServiceName != null && windowsServiceName.length() > 0) {
            // The watcher starts only when the file has a non-empty ';ServiceDisplayName' line.
            // The Swing Timer fires every 1000 ms on the event thread, so its listener can change
            // btnGetOwnerCert directly.
            detect = new ServiceDetect(windowsServiceName);
            detect.start();
            timer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    int state = detect.getServiceState();
                    // The button is enabled on every tick and disabled again for the four listed
                    // states, so it follows the service state with at most one second of lag; any
                    // other state code leaves it enabled.
                    btnGetOwnerCert.setEnabled(true);
                    // 服務在這些狀態時, 不允許取得憑證
                    switch (state) {
                    case ServiceDetect.SERVICE_START_PENDING:
                    case ServiceDetect.SERVICE_STOP_PENDING:
                    case ServiceDetect.SERVICE_RUNNING:
                    case ServiceDetect.SERVICE_PAUSED:
                        btnGetOwnerCert.setEnabled(false);
                        break;
                    default:
                        break;
                    }
                }

            });
            timer.start();
        }
        return ret;
    }

    /**
     * <pre>
     * 對應 cbSendToNode 與 cbRecvNode 的節點列表
     * </pre>
     */
    Vector sendList = new Vector();
    // Element i of each list is the SecuritySet for item i of its combo; every add and remove in
    // this class changes both in step, list first, because the combo listeners read the list by
    // the selected index.
    Vector recvList = new Vector();
    /**
     * <pre>
     * 所有內部須保留的屬性值
     * </pre>
     */
    Vector internalList = new Vector();
    /**
     * <pre>
     * The service to be detected.
     * </pre>
     */
    private String windowsServiceName = null;
    /**
     * <pre>
     * The execution mode.
     * </pre>
     */
    private int execMode = -1;

    /**
     * <pre>
     * The 3 URL strings,
     * for mode 0(Production), 1(QA), 2(Others).
     * </pre>
     */
    private String strMode0Url = null;
    // Each of the three URL fields keeps the value last read from an INI; doSave writes them back
    // unchanged, except ExecMode2Url, which is taken from the text field when mode 2 is selected.
    private String strMode1Url = null;
    private String strMode2Url = null;
	

	// Parses one trimmed, non-comment INI line of the form name=value, stores the value in the
	// matching form field or list, and returns true for a recognised key. The name is everything
	// before the first '=', compared case-insensitively as it stands, and the value is the rest,
	// trimmed; for example 'sleeptime= 60' puts 60 in the sleep field, while a line without '='
	// returns false.
	protected boolean getPropertyNameValue(String buffer) {
		String func = getClass().getName() + ".getPropertyNameValue() ";
		boolean ret = false;

		if (buffer == null || buffer.length() == 0)
			return false;

		int index = buffer.indexOf("=");
		if (index < 0) {
			return false;
		}
		String temp = null;

		// index++ cuts the name at the '=' and then moves index past it, so the value starts one
		// character after the '='; the same idiom steps past each comma below.
		String propertyName = buffer.substring(0, index++);
		String propertyValue = buffer.substring(index).trim();

		// AddSend holds five comma-separated parts in the order input folder, output folder,
		// backup folder, certificate CN, node; 'AddSend=D:\in,D:\out,D:\bak,CN1,NODE1' yields
		// those five strings, and any commas after the fourth stay inside the node. The set is
		// added to sendList before the node goes into the combo, because adding the first item
		// selects it and fires the listener, which reads sendList by index.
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
			cbSendToNode.addItem(node);

			logger.debug(func + "sendList : InDIR =  " + inDir);
			logger.debug(func + "sendList : OutDir = " + outDir);
			logger.debug(func + "sendList : BakDir = " + bakDir);
			logger.debug(func + "sendList : CertCN = " + certCN);
			logger.debug(func + "sendList : NODE = " + node);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
			// Same five-part layout as AddSend, stored in recvList and cbRecvNode with the same
			// list-before-combo order.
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
			cbRecvNode.addItem(node);
			logger.debug(func + "recvList : InDIR =  " + inDir);
			logger.debug(func + "recvList : OutDir = " + outDir);
			logger.debug(func + "recvList : BakDir = " + bakDir);
			logger.debug(func + "recvList : CertCN = " + certCN);
			logger.debug(func + "recvList : NODE = " + node);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CRLFolder") == 0) {
			edCRLPath.setText(propertyValue);
			logger.debug(func + "CRLFolder =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CdpUrl") == 0) {
			edCdpURL.setText(propertyValue);
			logger.debug(func + "CdpUrl =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CRLDownloadSchedual") == 0) {
			// The value is split on commas and each trimmed, non-empty piece becomes one combo
			// item in file order; '08:00, ,12:30' adds 08:00 and 12:30. The line counts as valid
			// only if at least one piece was added, and the pieces are not checked against HH:MM
			// here; only the add button checks that.
			String crlSchedual = propertyValue;
			logger.debug(func + "CRLDownloadSchedual =  " + crlSchedual);
			String[] crls = crlSchedual.split(",");
			for (int i = 0; i < crls.length; i++) {
				String thisCRLs = crls[i].trim();
				if (thisCRLs.length() > 0) {
					logger.debug(func + "thisCRLs[" + i + "] = " + thisCRLs);
					cbCrlDownloadSchedual.addItem(thisCRLs);
					ret = true;
				}
			}
		} else if (propertyName.compareToIgnoreCase("PartnerFolder") == 0) {
			String partnerFolder = propertyValue;
			edPartnerPath.setText(partnerFolder);
			logger.debug(func + "PartnerFolder =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("UCAFolder") == 0) {
			edP7bPath.setText(propertyValue);
			logger.debug(func + "UCAFolder =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule") == 0) {
			String raRule = propertyValue;
			edRaRule.setText(raRule);
			logger.debug(func + "RARule =  " + raRule);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("SleepTime") == 0) {
			// Values below 5 are raised to 5 and text that does not parse becomes 300; '2' shows
			// 5, '60' shows 60 and 'abc' shows 300. The key counts as valid in every case.
			int sleepTime = 0;
			try {
				sleepTime = Integer.parseInt(propertyValue);
				if (sleepTime < 5)
					sleepTime = 5;
			} catch (Throwable t) {
				t.printStackTrace();
				sleepTime = 300;
			}
			logger.debug(func + "SleepTime =  " + sleepTime);
			edSleepTime.setText(new StringBuffer().append(sleepTime).toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("LogFilePath") == 0) {
			edLogPath.setText(propertyValue);
			logger.debug(func + "LogFilePath =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecSendCommand") == 0) {
			edExecSendCommand.setText(propertyValue);
			logger.debug(func + "ExecSendCommand =  " + propertyValue);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecRecvCommand") == 0) {
			edExecRecvCommand.setText(propertyValue);
			logger.debug(func + "ExecRecvCommand =  " + propertyValue);
			ret = true;
		} else if(propertyName.compareToIgnoreCase("CardCertCN")==0){
			// Only the CN is kept in the INI; subject, issuer, serial and validity dates are
			// filled only when the card is read.
			edOwnerCN.setText(propertyValue);
			logger.debug(func+"CardCertCN =  "+propertyValue);
			ret = true;
		} else if ( propertyName.compareToIgnoreCase("ExecMode") == 0) {
			// A value that is not an integer falls back to mode 0; the key counts as valid either
			// way.
			try {
				String strExecMode = propertyValue;
				logger.debug(func+"ExecMode =  "+propertyValue);
				execMode = Integer.parseInt(strExecMode);
			} 
			catch (Exception e) {
				execMode = 0;
			}			
			ret = true;
		} else if ( propertyName.compareToIgnoreCase("ExecMode0Url") == 0) {
			// The three URLs are only held in fields here; the cbExecMode listener copies the one
			// for the selected mode into edJcicP7bUrl.
			strMode0Url = propertyValue;
			logger.debug(func+"ExecMode0Url =  "+propertyValue);			
			ret = true;
		} else if ( propertyName.compareToIgnoreCase("ExecMode1Url") == 0) {
			strMode1Url = propertyValue;
			logger.debug(func+"ExecMode1Url =  "+propertyValue);			
			ret = true;
		} else if ( propertyName.compareToIgnoreCase("ExecMode2Url") == 0) {
			logger.debug(func+"ExecMode2Url =  "+propertyValue);			
			strMode2Url = propertyValue;
			ret = true;
		} else if (propertyName.startsWith(";")) {
			// Lines whose name starts with ';' are kept verbatim in internalList and written back
			// unchanged at the end of doSave, but they return false and do not count as valid
			// settings.
			internalList.add(buffer);
		}
		
		// Checked outside the chain above, so a ';ServiceDisplayName' line is both kept in
		// internalList and used as the name of the service to watch; ';ServiceDisplayName=MySvc'
		// makes loadPropertyFile start a ServiceDetect for 'MySvc'.
		if ( propertyName.compareToIgnoreCase(";ServiceDisplayName") == 0 ){
			windowsServiceName = propertyValue;
			logger.debug(func+"ServiceName =  "+windowsServiceName);			
		}		

		return ret;
	}

	/**
	 * This method initializes tabEdit
	 * 
	 * @return javax.swing.JTabbedPane
	 */
	private javax.swing.JTabbedPane getTabEdit() {
		// The tabbed pane is created disabled and only enabled by a successful load; the owner tab
		// is added first, and the load button brings it to the front on every reset.
		if (tabEdit == null) {
			tabEdit = new javax.swing.JTabbedPane();
			tabEdit.setBounds(new java.awt.Rectangle(10, 40, 616, 366));
			tabEdit.setEnabled(false);
			tabEdit.addTab("憑證持有人", null, getTabOwner(), null);
			tabEdit.addTab("交易伙伴 / 憑證鏈", null, getTabCerts(), null);
			tabEdit.addTab("憑證廢止資訊(CRL)", null, getTabCRL(), null);
			tabEdit.addTab("傳送檔案", null, getTabSend(), null);
			tabEdit.addTab("接收檔案", null, getTabRecv(), null);
			tabEdit.addTab("服務", null, getTabService(), null);
		}
		return tabEdit;
	}

	/**
	 * This method initializes tabSend
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTabSend() {
		// Labels are created first, then the panel is filled using absolute bounds (null layout);
		// the getX calls build the combo, fields and buttons on first use, so their listeners
		// exist from the start.
		if (tabSend == null) {
			lbSendToBackupPath = new javax.swing.JLabel();
			lbSendToBackupPath.setBounds(new java.awt.Rectangle(15, 220, 170,
					26));
			lbSendToBackupPath.setText("簽章加密後, 檔案備份目錄 :");
			lbSendToOutputPath = new javax.swing.JLabel();
			lbSendToOutputPath.setBounds(new java.awt.Rectangle(15, 160, 170,
					26));
			lbSendToOutputPath.setText("簽章加密後, 檔案目錄 :");
			lbSendToInputPath = new javax.swing.JLabel();
			lbSendToInputPath.setBounds(new java.awt.Rectangle(15, 100, 170,
					26));
			lbSendToInputPath.setText("簽章加密前, 檔案目錄 :");
			lbSendToCertCN = new javax.swing.JLabel();
			lbSendToCertCN.setBounds(new java.awt.Rectangle(15, 70, 106, 26));
			lbSendToCertCN.setText("收件方憑證 CN :");
			lbSendToNode = new javax.swing.JLabel();
			lbSendToNode.setBounds(new java.awt.Rectangle(15, 10, 106, 26));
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
	 * This method initializes tabRecv
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTabRecv() {
		// Same layout as the send tab for the sending party; the certificate button is added last
		// but sits on the CN row through its own bounds.
		if (tabRecv == null) {
			lbRecvNode = new javax.swing.JLabel();
			lbRecvNode.setBounds(new java.awt.Rectangle(15, 10, 106, 26));
			lbRecvNode.setText("送件方會員帳號 :");
			lbRecvBackupPath = new javax.swing.JLabel();
			lbRecvBackupPath.setBounds(new java.awt.Rectangle(15, 220, 170, 26));
			lbRecvBackupPath.setText("驗章解密後, 檔案備份目錄 :");
			lbRecvOutputPath = new javax.swing.JLabel();
			lbRecvOutputPath.setBounds(new java.awt.Rectangle(15, 160, 170, 26));
			lbRecvOutputPath.setText("驗章解密後, 檔案目錄 :");
			lbRecvInputPath = new javax.swing.JLabel();
			lbRecvInputPath.setBounds(new java.awt.Rectangle(15, 100, 170, 26));
			lbRecvInputPath.setText("驗章解密前, 檔案目錄 :");
			lbRecvCertCN = new javax.swing.JLabel();
			lbRecvCertCN.setBounds(new java.awt.Rectangle(15, 70, 106, 26));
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
	 * This method initializes tabCerts
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTabCerts() {
		if (tabCerts == null) {
			lbJcicP7bUrl = new javax.swing.JLabel();
			lbJcicP7bUrl.setBounds(new java.awt.Rectangle(15, 226, 90, 26));
			lbJcicP7bUrl.setText("憑證鏈下載點 :");			
			
			lbExecMode = new javax.swing.JLabel();
			lbExecMode.setBounds(new java.awt.Rectangle(15, 192, 116, 26));
			lbExecMode.setText("檔案傳輸作業模式 :");
			
			lbP7bPath = new javax.swing.JLabel();
			lbP7bPath.setBounds(new java.awt.Rectangle(15, 105, 200, 26));
			lbP7bPath.setText("憑證鏈檔(P7B)存放目錄 :");
			lbPartnerPath = new javax.swing.JLabel();
			lbPartnerPath.setBounds(new java.awt.Rectangle(15, 10, 200, 26));
			lbPartnerPath.setText("交易伙伴憑證檔(CER)存放目錄 :");
			tabCerts = new JPanel();
			tabCerts.setLayout(null);
			tabCerts.add(lbPartnerPath, null);
			tabCerts.add(getEdPartnerPath(), null);
			tabCerts.add(getBtnPartnerPath(), null);
			tabCerts.add(lbP7bPath, null);
			tabCerts.add(getEdP7bPath(), null);
			tabCerts.add(getBtnP7bPath(), null);
			tabCerts.add(lbExecMode,null);
			tabCerts.add(getCbExecMode(),null);
			tabCerts.add(getEdJcicP7bUrl(),null);
			tabCerts.add(getBtnReloadP7B(),null);
			tabCerts.add(lbJcicP7bUrl,null);
			
			// The mode items are added only after the URL field exists, because adding the first
			// item selects it and fires the combo listener, which writes into edJcicP7bUrl;
			// execMode is still -1 here, so that listener does not call setDirty, whose btnSave
			// has not been built yet.
			for(int i=0; i<strExecMode.length; i++)
				cbExecMode.addItem(strExecMode[i]);
			cbExecMode.setSelectedIndex(0);
			
		}
		return tabCerts;
	}

	/**
	 * This method initializes tabCRL
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTabCRL() {
		// Holds the CRL folder, download URL and schedule combo with its add and remove buttons;
		// only the folder has a browse button, and the URL field is read-only, so it changes only
		// through the INI or a P7B load.
		if (tabCRL == null) {
			lbCrlDownloadSchedual = new javax.swing.JLabel();
			lbCrlDownloadSchedual
					.setBounds(new java.awt.Rectangle(15, 160, 200, 26));
			lbCrlDownloadSchedual.setText("廢止清單(CRL)下載時機 :");
			lbCdpURL = new javax.swing.JLabel();
			lbCdpURL.setBounds(new java.awt.Rectangle(15, 100, 200, 26));
			lbCdpURL.setText("廢止清單(CRL)下載點 URL :");
			lbCRLPath = new javax.swing.JLabel();
			lbCRLPath.setBounds(new java.awt.Rectangle(15, 10, 200, 26));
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
	 * 產生存檔按鈕.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBtnSave() {
		String func = this.getClass().getName() + ".getBtnSave() ";
		if (btnSave == null) {
			btnSave = new JButton();
			btnSave.setBounds(new java.awt.Rectangle(430, 415, 96, 26));
			btnSave.setEnabled(false);
			btnSave.setText("存檔");
			btnSave.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					logger.debug(func + "執行存檔");
					// Saves, then rebuilds the form from the file on disk whether or not doSave
					// succeeded: after success that is the new content, after a failure whatever
					// doSave restored. The lists and combos are cleared first because
					// loadPropertyFile only appends to them.
					doSave();
					
					cbCrlDownloadSchedual.removeAllItems();
					sendList.clear();
					cbSendToNode.removeAllItems();
					recvList.clear();
					cbRecvNode.removeAllItems();
					
					// Save is disabled and the service button enabled, returning the form to the
					// clean state; editing is unlocked again only if the reload succeeds.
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
					
					if (loadPropertyFile(iniFileName)) {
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
	 * 產生結束按鈕.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBtnExit() {
		String func = this.getClass().getName() + ".getBtnExit() ";
		if (btnExit == null) {
			btnExit = new JButton();
			btnExit.setBounds(new java.awt.Rectangle(530, 415, 96, 26));
			btnExit.setText("結束");
			btnExit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					int ret = 0;

					if (isDirty()) {
						ret = javax.swing.JOptionPane.showConfirmDialog(getJContentPane(),
								"是否在儲存現在編輯的檔案之後, 再結束程式?\n" + "是(Yes) = 儲存後結束\n" + "否(No) = 放棄所有設定, 直接結束",
								"儲存設定",
								javax.swing.JOptionPane.YES_NO_OPTION,
								javax.swing.JOptionPane.WARNING_MESSAGE);

						// Closing the dialog returns CLOSED_OPTION (-1), which takes the else branch
						// and exits without saving, the same as No.
						if (ret == javax.swing.JOptionPane.YES_OPTION) {
							logger.debug(func + "按 YES : 儲存後結束");
							doSave();
						} else {
							logger.debug(func + "按 NO : 放棄所有設定, 直接結束");
						}
					}
					
					// Before exiting, the timer is stopped and then the service detector is
					// stopped and waited for, in the same order loadPropertyFile uses.
					logger.debug(func + "----- 結束執行\n");
					if (timer != null) {
						timer.stop();
						timer = null;
					}
					
					if (detect != null) {
						detect.stopAndWaitForService();
					}
					
					System.exit(0);
				}
			});
		}
		return btnExit;
	}

	/**
	 * 產生服務設定分頁 .
	 * 
	 * @return JPanel
	 */
	private JPanel getTabService() {
		// The sleep time and the two command fields are typed in directly; the log folder can only
		// be set through its browse button.
		if (tabService == null) {
			lbExecRecvCommand = new JLabel();
			lbExecRecvCommand.setBounds(new java.awt.Rectangle(15, 190, 231, 26));
			lbExecRecvCommand.setText("完成 解密驗章 後, 所執行的外部指令 :");
			lbExecSendCommand = new JLabel();
			lbExecSendCommand.setBounds(new java.awt.Rectangle(15, 130, 231, 26));
			lbExecSendCommand.setText("完成 簽章加密 後, 所執行的外部指令 :");
			lbLogPath = new JLabel();
			lbLogPath.setBounds(new java.awt.Rectangle(15, 41, 136, 26));
			lbLogPath.setText("執行過程記錄檔目錄 :");
			lbSleepTimeUnit = new JLabel();
			lbSleepTimeUnit.setBounds(new java.awt.Rectangle(205, 10, 21, 26));
			lbSleepTimeUnit.setText("秒");
			lbSleepTime = new JLabel();
			lbSleepTime.setBounds(new java.awt.Rectangle(15, 10, 136, 26));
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
	 * 產生憑證擁有者分頁.
	 * 
	 * @return JPanel
	 */
	private JPanel getTabOwner() {
		// The owner fields are display-only and filled by the card button, apart from the CN,
		// which also comes from CardCertCN; the filter rule field is enabled by a load and filled
		// by the INI or a P7B load.
		if (tabOwner == null) {
			lbRaRule = new JLabel();
			lbRaRule.setBounds(new java.awt.Rectangle(15, 220, 182, 26));
			lbRaRule.setText("寄件及收件方憑證過濾條件  :");
			lbOwnerNotafter = new JLabel();
			lbOwnerNotafter.setBounds(new java.awt.Rectangle(15, 185, 75, 26));
			lbOwnerNotafter.setText("憑證到期日 :");
			lbOwnerNotbefore = new JLabel();
			lbOwnerNotbefore.setBounds(new java.awt.Rectangle(15, 150, 75, 26));
			lbOwnerNotbefore.setText("憑證生效日 :");
			lbOwnerSerial = new JLabel();
			lbOwnerSerial.setBounds(new java.awt.Rectangle(15, 116, 75, 26));
			lbOwnerSerial.setText("憑證序號 :");
			lbOwnerIssuer = new JLabel();
			lbOwnerIssuer.setBounds(new java.awt.Rectangle(15, 80, 75, 26));
			lbOwnerIssuer.setText("憑證發行者 :");
			lbOwnerSubject = new JLabel();
			lbOwnerSubject.setBounds(new java.awt.Rectangle(15, 45, 75, 26));
			lbOwnerSubject.setText("憑證主旨 :");
			lbOwnerCN = new JLabel();
			lbOwnerCN.setBounds(new java.awt.Rectangle(15, 10, 75, 26));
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
	 * 生成PartnerPath相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdPartnerPath() {
		// Read-only; it changes only through its browse button or the PartnerFolder key, and the
		// certificate buttons and loadP7bFileName read their folder from it.
		if (edPartnerPath == null) {
			edPartnerPath = new JTextField();
			edPartnerPath.setBounds(new java.awt.Rectangle(15, 40, 586, 26));
			edPartnerPath.setEditable(false);
		}
		return edPartnerPath;
	}

	/**
	 * 產生PartnerPath的瀏覽按鈕 .
	 * 
	 * @return JButton
	 */
	private JButton getBtnPartnerPath() {
		String func = this.getClass().getName() + ".getBtnPartnerPath() ";
		if (btnPartnerPath == null) {
			btnPartnerPath = new JButton();
			btnPartnerPath.setBounds(new java.awt.Rectangle(510, 70, 91, 26));
			btnPartnerPath.setText("瀏覽 ...");
			btnPartnerPath.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// selectFolder returns an empty string when the chooser is cancelled, so the
					// field and the dirty flag change only when a folder was actually chosen; the
					// other browse buttons follow the same rule.
					String str = selectFolder();
					if (str.length() > 0) {
						logger.debug(func + "PartnerPath 所選的路徑 : " + str);
						edPartnerPath.setText(str);
						setDirty();
					}
				}
			});
		}
		return btnPartnerPath;
	}

	/**
	 * 生成OwnerCN相關的物件.
	 * 
	 * @return JTextField
	 */
	private JTextField getEdOwnerCN() {
		if (edOwnerCN == null) {
			edOwnerCN = new JTextField();
			edOwnerCN.setBounds(new java.awt.Rectangle(100, 10, 501, 26));
			edOwnerCN.setEditable(false);
		}
		return edOwnerCN;
	}

	/**
	 * 生成OwnerSubject相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdOwnerSubject() {
		if (edOwnerSubject == null) {
			edOwnerSubject = new JTextField();
			edOwnerSubject.setBounds(new java.awt.Rectangle(100, 45, 501, 26));
			edOwnerSubject.setEditable(false);
		}
		return edOwnerSubject;
	}

	/**
	 * 生成OwnerIssuer相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdOwnerIssuer() {
		if (edOwnerIssuer == null) {
			edOwnerIssuer = new JTextField();
			edOwnerIssuer.setBounds(new java.awt.Rectangle(100, 80, 501, 26));
			edOwnerIssuer.setEditable(false);
		}
		return edOwnerIssuer;
	}

	/**
	 * 生成OwnerSerial相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdOwnerSerial() {
		if (edOwnerSerial == null) {
			edOwnerSerial = new JTextField();
			edOwnerSerial.setBounds(new java.awt.Rectangle(100, 115, 176, 26));
			edOwnerSerial.setEditable(false);
		}
		return edOwnerSerial;
	}

	/**
	 * 生成OwnerNotbefore相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdOwnerNotbefore() {
		if (edOwnerNotbefore == null) {
			edOwnerNotbefore = new JTextField();
			edOwnerNotbefore.setBounds(new java.awt.Rectangle(100, 150, 176, 26));
			edOwnerNotbefore.setEditable(false);
		}
		return edOwnerNotbefore;
	}

	/**
	 * 生成OwnerNotafter相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdOwnerNotafter() {
		if (edOwnerNotafter == null) {
			edOwnerNotafter = new JTextField();
			edOwnerNotafter.setBounds(new java.awt.Rectangle(100, 186, 176, 26));
			edOwnerNotafter.setEditable(false);
		}
		return edOwnerNotafter;
	}

	// One card library instance per editor, used only by the card button, which calls it in the
	// order token type, status, card type, login, select, read certificate, logout.
	lib cardlib = new lib();

	/**
	 * 產生選取 IC 卡憑證按鈕.
	 * 
	 * @return JButton
	 */
	private JButton getBtnGetOwnerCert() {
		String func = this.getClass().getName() + ".getBtnGetOwnerCert() ";
		if (btnGetOwnerCert == null) {
			btnGetOwnerCert = new JButton();
			btnGetOwnerCert.setBounds(new java.awt.Rectangle(290, 185, 91, 26));
			btnGetOwnerCert.setEnabled(false);
			btnGetOwnerCert.setText("讀取 IC 卡");
			btnGetOwnerCert.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The prompt appears on every press, even with no unsaved edits. Yes saves the
					// current form and keeps it on screen; any other answer clears the lists and
					// reloads the INI, discarding edits, before the card is read.
					int ret = javax.swing.JOptionPane.showConfirmDialog(getJContentPane(),
							"選取 IC 卡資訊, 將可能造成設定內容遺失?\n" + "選擇 是(Yes) = 先存檔再重新讀取\n" + "選擇 否(No) = 放棄所有設定, 重新讀取設定檔",
							"儲存設定",
							javax.swing.JOptionPane.YES_NO_OPTION,
							javax.swing.JOptionPane.WARNING_MESSAGE);
					if (ret == javax.swing.JOptionPane.YES_OPTION) {
						logger.debug(func + "按 YES : 先存檔再重新讀取");
						doSave();
					} else {
						logger.debug(func + "按 NO : 放棄所有設定, 重新讀取設定檔");
						cbCrlDownloadSchedual.removeAllItems();
						sendList.clear();
						cbSendToNode.removeAllItems();
						recvList.clear();
						cbRecvNode.removeAllItems();
						loadPropertyFile(iniFileName);
					}

					String c7Pin, c9Pin;

					// Both PINs are collected before the card is touched; a non-zero result from
					// either modal form cancels the whole operation with no card call made.
					PasswdForm c7Form = new PasswdForm(getJFrame());
					c7Form.PresetPasswdForm("請輸入 IC 卡 第一組密碼");
					c7Form.setVisible(true);
					if (c7Form.getModelResult() != 0) {
						logger.debug(func + "取消作業");
						return;
					}
					c7Pin = c7Form.getPasswd();

					PasswdForm c9Form = new PasswdForm(getJFrame());
					c9Form.PresetPasswdForm("請輸入 IC 卡 第二組密碼");
					c9Form.setVisible(true);
					if (c9Form.getModelResult() != 0) {
						logger.debug(func + "取消作業");
						return;
					}
					c9Pin = c9Form.getPasswd();

					int cardRet = 0, keyIndex = 1;
					String cardCertB64 = null;

					// The return codes of the first three calls are only logged; Login's code
					// alone decides whether to go on, and a non-zero code returns after logging
					// the library's error message.
					cardRet = cardlib.SetTokenType(2);
					logger.debug(func + "SetTokenType = " + cardRet);
					cardRet = cardlib.GetCardStatus();
					logger.debug(func + "GetCardStatus = " + cardRet);
					cardRet = cardlib.GetCardType();
					logger.debug(func + "GetCardType = " + cardRet);
					cardRet = cardlib.Login(c7Pin, c9Pin);
					logger.debug(func + "Card Login =" + cardRet);
					logger.debug(func + "GetErrorMsg = " + cardlib.GetErrorMsg());
					if (cardRet != 0) {
						logger.error(func + "IC 卡 Login 失敗 : " + cardlib.GetErrorMsg());
						return;
					}

					cardRet = cardlib.SelectCert(keyIndex);
					logger.debug(func + "SelectCert = " + cardRet);
					// Only when SelectCert returns 0 is the certificate read and the six owner
					// fields filled, which marks the form dirty so the CN gets saved as
					// CardCertCN; a certificate that fails to parse returns before any field
					// changes.
					if (cardRet == 0) {
					    cardCertB64 = cardlib.GetSelectedCertB64();
					    X509CertificateStructure cert = null;
					    try {
						cert = CryptoMethod.getX509Cert(cardCertB64.getBytes());
					    } catch (Exception ex) {
						logger.debug(func + "選取 IC 卡憑證格式錯誤 : " + cardCertB64);
						return;
					    }
					    edOwnerCN.setText(CryptoMethod.getX509CN(cert));
					    edOwnerSubject.setText(CryptoMethod.getX509Subject(cert));
					    edOwnerIssuer.setText(CryptoMethod.getX509Issuer(cert));
					    edOwnerSerial.setText(CryptoMethod.getX509Serial(cert));
					    edOwnerNotbefore.setText(CryptoMethod.getX509NotBefore(cert));
					    edOwnerNotafter.setText(CryptoMethod.getX509NotAfter(cert));

					    setDirty();
					}

					// Logout runs after the selection attempt whether or not a certificate was
					// selected.
					cardlib.Logout();
				}
			});
		}
		return btnGetOwnerCert;
	}

	/**
	 * 生成P7bPath相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdP7bPath() {
		if (edP7bPath == null) {
			edP7bPath = new JTextField();
			edP7bPath.setBounds(new java.awt.Rectangle(15, 135, 586, 26));
			edP7bPath.setEditable(false);
		}
		return edP7bPath;
	}

	/**
	 * 產生P7bPath的瀏覽按鈕 .
	 * 
	 * @return JButton
	 */
	private JButton getBtnP7bPath() {
		String func = this.getClass().getName() + ".getBtnP7bPath() ";
		if (btnP7bPath == null) {
			btnP7bPath = new JButton();
			btnP7bPath.setBounds(new java.awt.Rectangle(510, 165, 91, 26));
			btnP7bPath.setText("瀏覽 ...");
			btnP7bPath.addActionListener(new java.awt.event.ActionListener() {
				// The folder chosen here is where loadP7bFileName copies the chain file; it is
				// written to the INI as UCAFolder.
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String str = selectFolder();
					if (str.length() > 0) {
						logger.debug(func + "UCAPath 所選的路徑 : " + str);
						edP7bPath.setText(str);
						setDirty();
					}
				}
			});
		}
		return btnP7bPath;
	}

	/**
	 * 生成CRLPath相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdCRLPath() {
		if (edCRLPath == null) {
			edCRLPath = new JTextField();
			edCRLPath.setBounds(new java.awt.Rectangle(15, 40, 586, 26));
			edCRLPath.setEditable(false);
		}
		return edCRLPath;
	}

	/**
	 * 產生CRLPath的瀏覽按鈕 .
	 * 
	 * @return JButton
	 */
	private JButton getBtnCRLPath() {
		String func = this.getClass().getName() + ".getBtnCRLPath() ";
		if (btnCRLPath == null) {
			btnCRLPath = new JButton();
			btnCRLPath.setBounds(new java.awt.Rectangle(510, 70, 91, 26));
			btnCRLPath.setText("瀏覽 ...");
			btnCRLPath.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String str = selectFolder();
					if (str.length() > 0) {
						logger.debug(func + "CRLPath 所選的路徑 : " + str);
						edCRLPath.setText(str);
						setDirty();
					}
				}
			});
		}
		return btnCRLPath;
	}

	/**
	 * 生成CdpURL相關的物件 .
	 * 
	 * @return JTextField
	 */
	private JTextField getEdCdpURL() {
		if (edCdpURL == null) {
			edCdpURL = new JTextField();
			edCdpURL.setBounds(new java.awt.Rectangle(15, 130, 586, 26));
			edCdpURL.setEditable(false);
			// The built-in URL is only a starting value; a CdpUrl line in the INI or a P7B load
			// overwrites it.
			edCdpURL.setText("http://crl.example/user/ssl/ecplus_revoke11.crl");
			edCdpURL.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					setDirty();
				}
			});
		}
		return edCdpURL;
	}

/**
 * This method initializes cbCrlDownloadSchedual	
 * 	
 * @return javax.swing.JComboBox	
 */
private JComboBox getCbCrlDownloadSchedual() {
	// Editable so a new time can be typed and then added with the add button; its items, in order,
	// are the schedule that doSave writes joined by ', '.
	if(cbCrlDownloadSchedual == null)
	{
		cbCrlDownloadSchedual = new JComboBox();
		cbCrlDownloadSchedual.setBounds(new Rectangle(220, 160, 191, 27));
		cbCrlDownloadSchedual.setEditable(true);
	}
	return cbCrlDownloadSchedual;
}

/**
 * This method initializes btnAddDownloadSchedual	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnAddDownloadSchedual() {
	String func = getClass().getName() + ".getBtnAddDownloadSchedual() ";
	if(btnAddDownloadSchedual == null)
	{
		btnAddDownloadSchedual = new JButton();
		btnAddDownloadSchedual.setBounds(new Rectangle(225, 190, 86, 26));
		btnAddDownloadSchedual.setText("加入");
		btnAddDownloadSchedual.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				// A typed time is accepted only as exactly five characters containing a colon,
				// with an hour from 0 to 23 and a minute from 0 to 59; '7:30' fails the length
				// check, '24:00' fails the hour check and '07:30' passes.
				String str = (String)cbCrlDownloadSchedual.getSelectedItem();
				if((str == null)||(str.length() == 0))
				{
					logger.debug(func + "沒有指示 CRL 下載時機, 無法加入清單");
					return;
				}
				if(str.length() != 5)
				{
					JOptionPane.showMessageDialog(getJContentPane(),"CRL 下載時機格式錯誤, " +
					"無法加入清單\n必須為 HH:MM, 24 小時制, 由 00:00 ~ 23:59");
					logger.debug(func + "CRL 下載時機格式錯誤, 無法加入清單");
					return;
				}
				int index = -1;
				index = str.indexOf(":");
				if(index < 0)
				{
					JOptionPane.showMessageDialog(getJContentPane(),"CRL 下載時機格式錯誤, " +
					"無法加入清單\n必須為 HH:MM, 24 小時制, 由 00:00 ~ 23:59");
					logger.debug(func + "CRL 下載時機格式錯誤, 無法加入清單");
					return;
				}				
				// With the length fixed at five, the colon index splits hour and minute; for
				// '07:30' the index is 2, giving '07' and '30'.
				String strHH  = str.substring(0,index++);
				String strMM = str.substring(index);
				try
				{
					int hh = Integer.parseInt(strHH);
					if((hh < 0) || (hh > 23))
						throw new Exception("小時設定值不正確 : " + hh);
					int mm = Integer.parseInt(strMM);
					if((mm < 0) || (mm > 59))
						throw new Exception("分鐘設定值不正確 : " + mm);
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(getJContentPane(),"CRL 下載時機格式錯誤, " +
					"無法加入清單\n必須為 HH:MM, 24 小時制, 由 00:00 ~ 23:59");
					logger.debug(func + ex.getMessage());
					return;
				}
				// Existing items are copied in order, and an exact duplicate ends the add with
				// only a log line. For zero-padded HH:MM strings, sorting the text also sorts by
				// time: adding '07:15' to 08:00 and 12:30 gives 07:15, 08:00, 12:30.
				Vector v = new Vector();
				for(int i = 0; i < cbCrlDownloadSchedual.getItemCount(); i++)
				{
					String thisDown = (String)cbCrlDownloadSchedual.getItemAt(i);
					if(thisDown.compareTo(str) == 0)
					{
						logger.debug(func + "CRL 下載時機 : " + str + ", 已經存在, 無法加入");
						return;
					}
					v.add(thisDown);
				}
				v.add(str);
				Collections.sort(v);
				// The combo is rebuilt from the sorted copy and the new time is selected again so
				// it stays in the editor.
				cbCrlDownloadSchedual.removeAllItems();
				for(int i = 0; i < v.size(); i++)
					cbCrlDownloadSchedual.addItem(v.get(i));
				cbCrlDownloadSchedual.setSelectedItem(str);
				setDirty();
			} 
		}); 
	}
	return btnAddDownloadSchedual;
}

/**
 * This method initializes btnRemoveDownloadSchedual	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnRemoveDownloadSchedual() {
	String func = getClass().getName() + ".getBtnRemoveDownloadSchedual() ";
	if(btnRemoveDownloadSchedual == null)
	{
		btnRemoveDownloadSchedual = new JButton();
		btnRemoveDownloadSchedual.setBounds(new Rectangle(320, 190, 86, 26));
		btnRemoveDownloadSchedual.setText("移除");
		btnRemoveDownloadSchedual.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				// The selected text is looked up among the items by exact match, and typed text
				// that is not an item only logs; clearing the selection before removing leaves the
				// editor empty instead of jumping to a neighbouring time.
				String str = (String)cbCrlDownloadSchedual.getSelectedItem();
				if((str == null)||(str.length() == 0))
				{
					logger.debug(func + "沒有指示 CRL 下載時機, 無法移除");
					return;
				}
				int index = -1;
				for(int i = 0; i < cbCrlDownloadSchedual.getItemCount(); i++)
				{
					String thisDown = (String)cbCrlDownloadSchedual.getItemAt(i);
					if(thisDown.compareTo(str) == 0)
					{
						index = i;
						break;
					}
				}
				if(index < 0)
				{
					logger.debug(func + "CRL 下載時機 : " + str + ", 不在清單內, 無法移除");
					return;
				}
				cbCrlDownloadSchedual.setSelectedIndex(-1);				
				cbCrlDownloadSchedual.removeItem(str);
				logger.debug(func + "CRL 下載時機 : " + str + ", 已經移除");
				setDirty();
			} 
		});
	}
	return btnRemoveDownloadSchedual;
}

/**
 * This method initializes edSleepTime	
 * 	
 * @return javax.swing.JTextField	
 */
private JTextField getEdSleepTime() {
	if(edSleepTime == null)
	{
		edSleepTime = new JTextField();
		edSleepTime.setBounds(new Rectangle(160, 10, 40, 26));
		// Defaults to 300, the same value used when SleepTime does not parse. After each key
		// release, text that is not an integer loses its last character, or becomes '0' when one
		// character or less is left: '12a' becomes '12' and 'x' becomes '0'. The range is not
		// checked here; the 5-second floor applies only when the INI is read.
		edSleepTime.setText("300");
		edSleepTime.addKeyListener(new java.awt.event.KeyAdapter() { 
			public void keyReleased(java.awt.event.KeyEvent e) 
			{ 
				String str = edSleepTime.getText();
				try
				{
					Integer.parseInt(str);
				}
				catch(Exception ex)
				{
					edSleepTime.setText((str.length() > 1 ? str.substring(0,str.length() - 1) : "0"));
				}
				// Every key release marks the form dirty, including keys that change nothing, such
				// as arrow keys.
				setDirty();
			}
		});
	}
	return edSleepTime;
}

/**
 * This method initializes edLogPath	
 * 	
 * @return javax.swing.JTextField	
 */
private JTextField getEdLogPath() {
	if(edLogPath == null)
	{
		edLogPath = new JTextField();
		edLogPath.setBounds(new Rectangle(15, 70, 586, 26));
		edLogPath.setEditable(false);
	}
	return edLogPath;
}

/**
 * This method initializes btnLogPath	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnLogPath() {
	String func = getClass().getName() + ".getBtnLogPath() ";
	if(btnLogPath == null)
	{
		btnLogPath = new JButton();
		btnLogPath.setBounds(new Rectangle(510, 102, 91, 26));
		btnLogPath.setText("瀏覽 ...");
		btnLogPath.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				String str = selectFolder();
				if(str.length() > 0)
				{
					logger.debug(func + "LogPath 所選的路徑 : " + str);
					edLogPath.setText(str);
					setDirty();
				}
			}
		});
	}
	return btnLogPath;
}

/**
 * This method initializes cbSendToNode	
 * 	
 * @return javax.swing.JComboBox	
 */
private JComboBox getCbSendToNode() {
	if(cbSendToNode == null)
	{
		// Editable so a new node name can be typed before pressing the add button. On every
		// selection change the four send fields are cleared and, for an index of 0 or more,
		// refilled from the SecuritySet at the same position in sendList; typed text that is not
		// an item gives index -1 and blank fields.
		cbSendToNode = new JComboBox();
		cbSendToNode.setBounds(new Rectangle(130, 10, 346, 27));
		cbSendToNode.setEditable(true);
		cbSendToNode.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				int idx = cbSendToNode.getSelectedIndex();
				edSendToCertCN.setText("");
				edSendToInputPath.setText("");
				edSendToOutputPath.setText("");
				edSendToBackupPath.setText("");
				if(idx >= 0)
				{
					SecuritySet set = (SecuritySet)sendList.get(idx);
					edSendToCertCN.setText(set.getCertCN());
					edSendToInputPath.setText(set.getInputDir());
					edSendToOutputPath.setText(set.getOutDir());
					edSendToBackupPath.setText(set.getBakDir());
				}
			}
		});
	}
	return cbSendToNode;
}

/**
 * This method initializes btnAddSendToNode	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnAddSendToNode() {
	String func = getClass().getName() + ".getBtnAddSendToNode() ";
	if(btnAddSendToNode == null)
	{
		btnAddSendToNode = new JButton();
		btnAddSendToNode.setBounds(new Rectangle(295, 40, 86, 26));
		btnAddSendToNode.setText("加入");
		btnAddSendToNode.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				// The typed or selected name is compared with every node in sendList by exact,
				// case-sensitive match, and a duplicate only logs. A new node starts with empty
				// folders and CN, so doSave will ask about it until a CN and existing folders are
				// set.
				String node = (String)cbSendToNode.getSelectedItem();
				if((node == null)||(node.length() == 0))
				{
					JOptionPane.showMessageDialog(getJContentPane(),"沒有收件方會員帳號");
					logger.debug(func + "沒有收件方會員帳號");
					return;
				}
				for(int i = 0; i < sendList.size(); i++)
				{
					SecuritySet set = (SecuritySet)sendList.get(i);
					if(set.getNode().compareTo(node) == 0)
					{
						logger.debug(func + "收件方會員帳號 : " + node + ", 已經存在, 不能加入");
						return;
					}
				}
				// sendList gets the set before the combo gets the name so the selection event can
				// find it; onSendNodeChange then copies the now-blank fields into the set and
				// marks the form dirty.
				SecuritySet set = new SecuritySet("","","","",node);
				sendList.add(set);
				cbSendToNode.addItem(node);
				cbSendToNode.setSelectedItem(node);
				logger.debug(func + "加入新收件方會員帳號 : " + node);
				onSendNodeChange();
			} 
		});
	}
	return btnAddSendToNode;
}

/**
 * This method initializes btnRemoveSendToNode	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnRemoveSendToNode() {
	String func = getClass().getName() + ".getBtnRemoveSendToNode() ";
	if(btnRemoveSendToNode == null)
	{
		btnRemoveSendToNode = new JButton();
		btnRemoveSendToNode.setBounds(new Rectangle(390, 40, 86, 26));
		btnRemoveSendToNode.setText("移除");
		btnRemoveSendToNode.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				// The node is located in sendList by name; clearing the combo selection first
				// fires the listener with index -1, which blanks the fields, so no listener call
				// reads sendList between removing the set and removing the combo item.
				String node = (String)cbSendToNode.getSelectedItem();
				if((node == null)||(node.length() == 0))
				{
					logger.debug(func + "沒有收件方會員帳號");
					return;
				}
				int index = -1;
				for(int i = 0; i < sendList.size(); i++)
				{
					SecuritySet set = (SecuritySet)sendList.get(i);
					if(set.getNode().compareTo(node) == 0)
					{
						index = i;
						break;
					}
				}
				if(index < 0)
				{
					logger.debug(func + "收件方會員帳號 : " + node + ", 不存在, 不能移除");
					return;
				}
				cbSendToNode.setSelectedIndex(-1);
				sendList.remove(index);
				cbSendToNode.removeItem(node);
				logger.debug(func + "收件方會員帳號 : " + node + ", 已經移除");
				setDirty();
			} 
		});
	}
	return btnRemoveSendToNode;
}

/**
 * This method initializes edSendToCertCN	
 * 	
 * @return javax.swing.JTextField	
 */
private JTextField getEdSendToCertCN() {
	if(edSendToCertCN == null)
	{
		edSendToCertCN = new JTextField();
		edSendToCertCN.setBounds(new Rectangle(130, 70, 386, 26));
		edSendToCertCN.setEditable(false);
	}
	return edSendToCertCN;
}

/**
 * This method initializes btnSendToCertCN	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnSendToCertCN() {
	String func = getClass().getName() + ".getBtnSendToCertCN() ";
	if(btnSendToCertCN == null)
	{
		btnSendToCertCN = new JButton();
		btnSendToCertCN.setBounds(new Rectangle(515, 70, 91, 26));
		btnSendToCertCN.setText("選取憑證");
		btnSendToCertCN.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				// The chooser opens in the partner folder and offers cer and crt files; of the
				// chosen certificate only its CN is kept.
				String partnerPath = edPartnerPath.getText();
				if((partnerPath == null)||(partnerPath.length() == 0))
				{
					JOptionPane.showMessageDialog(getJContentPane(),"沒有設定交易伙伴憑證檔(CER)存放目錄");
					logger.debug(func + "沒有設定交易伙伴憑證檔(CER)存放目錄");
					return;
				}
				File certPath = new File(partnerPath);
				if(!certPath.exists())
				{
					JOptionPane.showMessageDialog(getJContentPane(),
							"交易伙伴憑證檔存放目錄 : " + partnerPath + " 不存在, 無法選取憑證");
					logger.debug(func + "交易伙伴憑證檔存放目錄 : " + partnerPath + " 不存在, 無法選取憑證");
					return;

				}
				JFileChooser fileChooser = new JFileChooser();
				TheFileFilter fillter = new TheFileFilter();
				fillter.addExtension("cer");
				fillter.addExtension("crt");
				fillter.setDescription("X509 憑證檔");
				fileChooser.setFileFilter(fillter);
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setCurrentDirectory(new File(partnerPath));
				int ret = fileChooser.showOpenDialog(getJContentPane());
				if(ret == JFileChooser.APPROVE_OPTION)
				{
					String certFileName = fileChooser.getSelectedFile().getPath();
					logger.debug(func + "選取交易伙伴憑證檔 : " + certFileName);
					byte [] fileBytes = CryptoMethod.localFileRead(certFileName);
					X509CertificateStructure cert = null;
					try
					{
						cert = CryptoMethod.getX509Cert(fileBytes);
					}
					catch(Exception ex)
					{
						JOptionPane.showMessageDialog(getJContentPane(),
								"選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
						logger.debug(func + "選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
						return;
					}
					// The CN is stored into the selected node's SecuritySet by onSendNodeChange;
					// if no set in sendList has the combo's current text as node, the field shows
					// the CN but nothing is stored and the form is not marked dirty.
					String certCN = CryptoMethod.getX509CN(cert);
					edSendToCertCN.setText(certCN);
					onSendNodeChange();
				}
			} 
		});
	}
	return btnSendToCertCN;
}

/**
 * This method initializes edSendToInputPath	
 * 	
 * @return javax.swing.JTextField	
 */
private JTextField getEdSendToInputPath() {
	if(edSendToInputPath == null)
	{
		edSendToInputPath = new JTextField();
		edSendToInputPath.setBounds(new Rectangle(15, 130, 500, 26));
		edSendToInputPath.setEditable(false);
	}
	return edSendToInputPath;
}

/**
 * This method initializes btnSendToInputPath	
 * 	
 * @return javax.swing.JButton	
 */
private JButton getBtnSendToInputPath() {
	String func = getClass().getName() + ".getBtnSendToInputPath() ";
	if(btnSendToInputPath == null)
	{
		btnSendToInputPath = new JButton();
		btnSendToInputPath.setBounds(new Rectangle(515, 130, 91, 26));
		btnSendToInputPath.setText("瀏覽 ...");
		btnSendToInputPath.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				String str = selectFolder();
				if(str.length() > 0)
				{
					logger.debug(func + "SendInputPath 所選的路徑 : " + str);
					edSendToInputPath.setText(str);
					// Folder buttons on the send and receive tabs go through onSendNodeChange or
					// onRecvNodeChange instead of setDirty, so the chosen folder is written into
					// the current node's SecuritySet before the form is marked dirty.
					onSendNodeChange();
				}
			}
		});
	}
	return btnSendToInputPath;
}

/**
 * This method initializes edSendToOutputPath	
 * 	
 * @return javax.swing.JTextField	
 */
private JTextField getEdSendToOutputPath() {
	if(edSendToOutputPath == null)
	{
		edSendToOutputPath = new JTextField();
		edSendToOutputPath.setBounds(new Rectangle(15, 190, 500, 26));
		edSendToOutputPath.setEditable(false);
	}
	return edSendToOutputPath;
}

    private JButton getBtnSendToOutputPath() {
        final String func = this.getClass().getName() + ".getBtnSendToOutputPath() ";

        if (btnSendToOutputPath == null) {
            btnSendToOutputPath = new JButton();
            btnSendToOutputPath.setBounds(new Rectangle(515, 190, 91, 26));
            btnSendToOutputPath.setText("瀏覽 ...");
            btnSendToOutputPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "SendOutputPath 所選的路徑 : " + path);
                        edSendToOutputPath.setText(path);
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
            edSendToBackupPath.setBounds(new Rectangle(15, 250, 500, 26));
            edSendToBackupPath.setEditable(false);
        }
        return edSendToBackupPath;
    }

    private JButton getBtnSendToBackupPath() {
        final String func = this.getClass().getName() + ".getBtnSendToBackupPath() ";

        if (btnSendToBackupPath == null) {
            btnSendToBackupPath = new JButton();
            btnSendToBackupPath.setBounds(new Rectangle(515, 250, 91, 26));
            btnSendToBackupPath.setText("瀏覽 ...");
            btnSendToBackupPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "SendBackupPath 所選的路徑 : " + path);
                        edSendToBackupPath.setText(path);
                        onSendNodeChange();
                    }
                }
            });
        }
        return btnSendToBackupPath;
    }

    // Ends up read-only, since the second setEditable call wins; its text is set by the
    // certificate button, and each key release copies the receive fields into the current receive
    // node.
    private JTextField getEdRecvCertCN() {
        if (edRecvCertCN == null) {
            edRecvCertCN = new JTextField();
            edRecvCertCN.setBounds(new Rectangle(130, 70, 386, 26));
            edRecvCertCN.setEditable(true);
            edRecvCertCN.setEditable(false);
            edRecvCertCN.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyReleased(java.awt.event.KeyEvent e) {
                    onRecvNodeChange();
                }
            });
        }
        return edRecvCertCN;
    }

    private JTextField getEdRecvInputPath() {
        if (edRecvInputPath == null) {
            edRecvInputPath = new JTextField();
            edRecvInputPath.setBounds(new Rectangle(15, 130, 500, 26));
            edRecvInputPath.setEditable(false);
        }
        return edRecvInputPath;
    }

    private JButton getBtnRecvInputPath() {
        final String func = this.getClass().getName() + ".getBtnRecvInputPath() ";

        if (btnRecvInputPath == null) {
            btnRecvInputPath = new JButton();
            btnRecvInputPath.setBounds(new Rectangle(515, 130, 91, 26));
            btnRecvInputPath.setText("瀏覽 ...");
            btnRecvInputPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "RecvInputPath 所選的路徑 : " + path);
                        edRecvInputPath.setText(path);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnRecvInputPath;
    }

    private JTextField getEdRecvOutputPath() {
        if (edRecvOutputPath == null) {
            edRecvOutputPath = new JTextField();
            edRecvOutputPath.setBounds(new Rectangle(15, 190, 500, 26));
            edRecvOutputPath.setEditable(false);
        }
        return edRecvOutputPath;
    }

    private JButton getBtnRecvOutputPath() {
        final String func = this.getClass().getName() + ".getBtnRecvOutputPath() ";

        if (btnRecvOutputPath == null) {
            btnRecvOutputPath = new JButton();
            btnRecvOutputPath.setBounds(new Rectangle(515, 190, 91, 26));
            btnRecvOutputPath.setText("瀏覽 ...");
            btnRecvOutputPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "RecvOutputPath 所選的路徑 : " + path);
                        edRecvOutputPath.setText(path);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnRecvOutputPath;
    }

    private JTextField getEdRecvBackupPath() {
        if (edRecvBackupPath == null) {
            edRecvBackupPath = new JTextField();
            edRecvBackupPath.setBounds(new Rectangle(15, 250, 500, 26));
            edRecvBackupPath.setEditable(false);
        }
        return edRecvBackupPath;
    }

    private JButton getBtnRecvBackupPath() {
        final String func = this.getClass().getName() + ".getBtnRecvBackupPath() ";

        if (btnRecvBackupPath == null) {
            btnRecvBackupPath = new JButton();
            btnRecvBackupPath.setBounds(new Rectangle(515, 250, 91, 26));
            btnRecvBackupPath.setText("瀏覽 ...");
            btnRecvBackupPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "RecvBackupPath 所選的路徑 : " + path);
                        edRecvBackupPath.setText(path);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnRecvBackupPath;
    }

    // Created read-only and disabled; a load enables it, but it stays read-only, so its text comes
    // from the RARule key or from a P7B load, and doSave writes it as RARule.
    private JTextField getEdRaRule() {
        if (edRaRule == null) {
            edRaRule = new JTextField();
            edRaRule.setBounds(new Rectangle(15, 252, 585, 26));
            edRaRule.setEditable(false);
            edRaRule.setEnabled(false);
            edRaRule.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edRaRule;
    }

    // Free-text command fields; every typed key marks the form dirty, and doSave writes the text
    // unchanged as ExecSendCommand and ExecRecvCommand.
    private JTextField getEdExecSendCommand() {
        if (edExecSendCommand == null) {
            edExecSendCommand = new JTextField();
            edExecSendCommand.setBounds(new Rectangle(15, 160, 586, 26));
            edExecSendCommand.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edExecSendCommand;
    }

    private JTextField getEdExecRecvCommand() {
        if (edExecRecvCommand == null) {
            edExecRecvCommand = new JTextField();
            edExecRecvCommand.setBounds(new Rectangle(15, 220, 581, 26));
            edExecRecvCommand.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edExecRecvCommand;
    }

    // Receive-side counterpart of cbSendToNode: the four receive fields are cleared, then refilled
    // from recvList at the selected index when that index is 0 or more.
    private JComboBox getCbRecvNode() {
        if (cbRecvNode == null) {
            cbRecvNode = new JComboBox();
            cbRecvNode.setEditable(true);
            cbRecvNode.setBounds(new Rectangle(130, 10, 346, 27));
            cbRecvNode.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    int index = cbRecvNode.getSelectedIndex();
                    edRecvCertCN.setText("");
                    edRecvInputPath.setText("");
                    edRecvOutputPath.setText("");
                    edRecvBackupPath.setText("");
                    if (index >= 0) {
                        SecuritySet set = (SecuritySet) recvList.get(index);
                        edRecvCertCN.setText(set.getCertCN());
                        edRecvInputPath.setText(set.getInputDir());
                        edRecvOutputPath.setText(set.getOutDir());
                        edRecvBackupPath.setText(set.getBakDir());
                    }
                }
            });
        }
        return cbRecvNode;
    }

    // Same rules as the send add button: a non-empty name, no exact duplicate in recvList, and the
    // list updated before the combo.
    private JButton getBtnAddRecvNode() {
        final String func = this.getClass().getName() + ".getBtnAddRecvNode() ";

        if (btnAddRecvNode == null) {
            btnAddRecvNode = new JButton();
            btnAddRecvNode.setBounds(new Rectangle(295, 40, 86, 26));
            btnAddRecvNode.setText("加入");
            btnAddRecvNode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String node = (String) cbRecvNode.getSelectedItem();
                    if (node == null || node.length() == 0) {
                        JOptionPane.showMessageDialog(getJContentPane(), "沒有送件方會員帳號");
                        logger.debug(func + "沒有送件方會員帳號");
                    } else {
                        // test if already exists.
                        for (int i = 0; i < recvList.size(); i++) {
                            SecuritySet set = (SecuritySet) recvList.get(i);
                            if (set.getNode().compareTo(node) == 0) {
                                logger.debug(func + "送件方會員帳號 : " + node + ", 已經存在, 不能加入");
                                return;
                            }
                        }

                        SecuritySet set = new SecuritySet("", "", "", "", node);
                        recvList.add(set);
                        cbRecvNode.addItem(node);
                        cbRecvNode.setSelectedItem(node); // cause event to put all content field to repaint
                        logger.debug(func + "加入送收件方會員帳號 : " + node);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnAddRecvNode;
    }

    // Same order as the send remove button: find the node in recvList, clear the combo selection,
    // then remove from the list and from the combo.
    private JButton getBtnRemoveRecvNode() {
        final String func = this.getClass().getName() + ".getBtnRemoveRecvNode() ";

        if (btnRemoveRecvNode == null) {
            btnRemoveRecvNode = new JButton();
            btnRemoveRecvNode.setBounds(new Rectangle(390, 40, 86, 26));
            btnRemoveRecvNode.setText("移除");
            btnRemoveRecvNode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String node = (String) cbRecvNode.getSelectedItem();
                    if (node == null || node.length() == 0) {
                        logger.debug(func + "沒有送件方會員帳號");
                    } else {
                        // find the node's position in the list
                        int index = -1;
                        for (int i = 0; i < recvList.size(); i++) {
                            SecuritySet set = (SecuritySet) recvList.get(i);
                            if (set.getNode().compareTo(node) == 0) {
                                index = i;
                                break;
                            }
                        }
                        if (index < 0) {
                            logger.debug(func + "送件方會員帳號 : " + node + ", 不存在, 不能移除");
                            return;
                        }

                        cbRecvNode.setSelectedIndex(-1);
                        recvList.remove(index);
                        cbRecvNode.removeItem(node);
                        logger.debug(func + "送件方會員帳號 : " + node + ", 已經移除");
                        setDirty();
                    }
                }
            });
        }
        return btnRemoveRecvNode;
    }
    // Set by the service button just before ServiceForm is created, to the default
    // JCICSecurity.ini or the chosen file; it can differ from iniFileName, the file open in the
    // editor.
    String workingIniFile = null;
    public String getWorkingIniFile() {
        return workingIniFile;
    }
    // Resolves the INI in the same way as the load button, default file first and chooser only if
    // it is missing, but loads nothing into the form; it only records the path in workingIniFile
    // and opens ServiceForm with this editor.
    private JButton getBtnService() {
        final String func = this.getClass().getName() + ".getBtnService ";

        if (btnService == null) {
            btnService = new JButton();
            btnService.setBounds(new Rectangle(30, 415, 150, 26));
            btnService.setText("啟動 / 停止服務");
            btnService.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String iniFile = workingPath;
                    // Joins workingPath, the file separator and the fixed file name
                    // JCICSecurity.ini. Example: "C:\\app" becomes "C:\\app\\JCICSecurity.ini".
                    if (!iniFile.endsWith(File.separator))
                        iniFile += File.separator;
                    iniFile += "JCICSecurity.ini";
                    File ini = new File(iniFile);
                    if (!ini.exists()) {
                        JFileChooser iniFileChooser = new javax.swing.JFileChooser();
                        TheFileFilter iniFillter = new TheFileFilter();
                        iniFillter.addExtension("ini");
                        iniFillter.setDescription("INI File");
                        iniFileChooser.setFileFilter(iniFillter);
                        iniFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                        iniFileChooser.setCurrentDirectory(new File(workingPath));
                        int ret = iniFileChooser.showOpenDialog(getJContentPane());
                        if (ret != javax.swing.JFileChooser.APPROVE_OPTION) {
                            logger.debug(func + "取消 INI 檔案選取");
                            return;
                        }
                        iniFile = iniFileChooser.getSelectedFile().getPath();
                        logger.debug(func + "已選取檔案 : " + iniFile);
                    }
                    workingIniFile = iniFile;
                    ServiceForm serviceForm = new ServiceForm(getJFrame(), myown);
                    serviceForm.setVisible(true);
                }
            });
        }
        return btnService;
    }

    // Every selection change makes the URL field read-only again and shows the stored URL for that
    // mode, and only mode 2 unlocks it. A change counts as an edit only when execMode has been
    // read from an INI (0 or more) and differs from the new index, so selecting the loaded mode
    // does not mark the form dirty and the initial fill in getTabCerts never calls setDirty.
    private JComboBox getCbExecMode() {
        if (cbExecMode == null) {
            cbExecMode = new JComboBox();
            cbExecMode.setEditable(false);
            cbExecMode.setBounds(new Rectangle(137, 192, 145, 26));
            cbExecMode.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    edJcicP7bUrl.setEditable(false);
                    switch (cbExecMode.getSelectedIndex()) {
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
                    }
                    if (execMode >= 0 && execMode != cbExecMode.getSelectedIndex()) {
                        setDirty();
                    }
                }
            });
        }
        return cbExecMode;
    }

    // Key presses mark the form dirty; while the field is read-only in modes 0 and 1, its text
    // comes only from the stored URLs.
    private JTextField getEdJcicP7bUrl() {
        if (edJcicP7bUrl == null) {
            edJcicP7bUrl = new JTextField();
            edJcicP7bUrl.setBounds(new Rectangle(108, 226, 493, 26));
            edJcicP7bUrl.setEditable(false);
            edJcicP7bUrl.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edJcicP7bUrl;
    }

	// Results of the last postURL call: urlErrCode is -1 from the start of a call and after a
	// failure and 0 after success, and urlErrMsg holds the failure text shown in the dialog.
	int urlErrCode = -1;
	String urlErrMsg = null;

	private JButton getBtnReloadP7B() {

		String func = getClass().getName() + ".getBtnReloadP7B() ";

		if (btnReloadP7B == null) {
			btnReloadP7B = new JButton();
			btnReloadP7B.setBounds(new Rectangle(480, 257, 120, 26));
			btnReloadP7B.setText("重設作業模式");
			btnReloadP7B.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// Fetches the certificate chain named by the URL field and hands a local copy
					// to loadP7bFileName: file URLs are read in place, http and https URLs are
					// downloaded first, and any other scheme does nothing.
					String p7bUrl = edJcicP7bUrl.getText();
					if (p7bUrl == null || p7bUrl.length() == 0) {

						JOptionPane.showMessageDialog(getJContentPane(), "沒有指明憑證鏈下載點, 無法設定作業模式!");
						logger.error(func + "沒有指明憑證鏈下載點, 無法設定作業模式");
						return;
					}

					// A URL that URI cannot parse is only logged; no dialog is shown.
					URI uri = null;
					try {
						uri = new URI(p7bUrl);
					} catch (Exception ex) {

						logger.error(func + "憑證鏈下載點錯誤:" + p7bUrl + ", 無法設定作業模式");
						return;
					}

					String p7bFileName = null;
					String scheme = new String(uri.getScheme()).toLowerCase();
					logger.info(func + "憑證鏈下載點 scheme = " + scheme);

					boolean ret = false;
					if (scheme.compareToIgnoreCase("file") == 0) {

						p7bFileName = new String(uri.getPath()); 
						// "/C:/..." of a Windows file URI loses its leading slash
						if (p7bFileName.matches("/[A-Za-z]:.*")) {
							p7bFileName = p7bFileName.substring(1);
						}
						logger.info(func + "憑證鏈下載點 path = " + p7bFileName);
						ret = loadP7bFileName(p7bFileName);

					} else if (scheme.compareToIgnoreCase("http") == 0 ||
							scheme.compareToIgnoreCase("https") == 0) {

						// Downloads always land in <user.dir>/JCIC.P7B, and any earlier copy is
						// deleted before the download starts.
						p7bFileName = workingPath;
						if (!p7bFileName.endsWith(File.separator))
							p7bFileName += File.separator;
						p7bFileName += "JCIC.P7B";
						
						// 如果過去有下載過 JCIC.P7B 要刪除它
						if (CryptoMethod.localFileExist(p7bFileName)) {
							CryptoMethod.localFileDelete(p7bFileName);
						}

						// postURL gets 600 seconds for both the connect and the read timeout;
						// success is judged by urlErrCode, not by the returned array.
						byte[] p7bBytes = postURL(p7bUrl, 600);
						if (urlErrCode != 0) {

							JOptionPane.showMessageDialog(getJContentPane(),
									"網路通訊失敗:" + urlErrMsg + "(" + urlErrCode + "), 無法設定作業模式!");
							return;
						}

						CryptoMethod.localFileWrite(p7bFileName, p7bBytes);

						ret = loadP7bFileName(p7bFileName);

						// JCIC.P7B 不需要刪除, 把它保留起來
					}

				}
			});
		}
		return btnReloadP7B;
	}

	// Checks a local P7B file and the partner and P7B folders, then reads the file, saves each
	// encryption end-entity certificate into the partner folder, copies the chain into the P7B
	// folder, and fills the filter rule and CRL URL from the last such certificate, marking the
	// form dirty. Each failed check shows a dialog and stops before the later steps; the file,
	// partner folder and P7B folder are checked in that order.
	private boolean loadP7bFileName(String p7bFileName) {

		String func = getClass().getName() + ".loadP7bFileName() ";
		boolean ret = false;

		// 檢查設定
		File p7bFile = null;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		byte[] buffer = new byte[256];
		byte[] p7bBytes = null;
		X509CertificateStructure [] certs = null;
		X509CertificateStructure eeCert = null;

		if (p7bFileName != null) {
			p7bFile = new File(p7bFileName);
			if (!p7bFile.exists()) {

				JOptionPane.showMessageDialog(getJContentPane(), "憑證鏈檔(" + p7bFileName + ")不存在, 無法設定作業模式!");
				logger.error(func + "憑證鏈檔(" + p7bFileName + ")不存在, 無法設定作業模式!");

			} else {

				// Both folders are read from the form, so a chain load uses the folders currently
				// shown, saved or not.
				String partnerPath = edPartnerPath.getText();
				if (partnerPath == null || partnerPath.length() == 0) {

					JOptionPane.showMessageDialog(getJContentPane(), "交易伙伴憑證檔(CER)存放目錄尚未設定, 無法設定作業模式!");
					logger.error(func + "交易伙伴憑證檔(CER)存放目錄尚未設定, 無法設定作業模式!");

				} else {

					String P7BPath = edP7bPath.getText();
					if (P7BPath == null || P7BPath.length() == 0) {

						JOptionPane.showMessageDialog(getJContentPane(), "憑證鏈檔(P7B)存放目錄尚未設定, 無法設定作業模式!");
						logger.error(func + "憑證鏈檔(P7B)存放目錄尚未設定, 無法設定作業模式!");

					} else {

						try {
							fis = new FileInputStream(p7bFile);
						} catch (Exception e) {

							JOptionPane.showMessageDialog(getJContentPane(), "憑證鏈檔(" + p7bFileName + ")不存在, 無法設定作業模式!");
							logger.error(func + "憑證鏈檔(" + p7bFileName + ")不存在, 無法設定作業模式!");
							return ret;
						}

						// The file is read in 256-byte chunks into memory; done becomes true only
						// at end of file, so a read error stops before any parsing.
						baos = new ByteArrayOutputStream();
						boolean done = false;
						int len = 0;
						while (true) {							
							try {
								len = fis.read(buffer);
								if (len < 0) {
									fis.close();
									done = true;
									break;
								}
								baos.write(buffer, 0, len);
							} catch (Exception e) {

								JOptionPane.showMessageDialog(getJContentPane(), "讀取憑證鏈檔(" + p7bFileName + ")錯誤, 無法設定作業模式!");
								logger.error(func + "讀取憑證鏈檔(" + p7bFileName + ")錯誤, 無法設定作業模式!");
								break;
							}
						}
						
						if (!done)
							return ret;

						p7bBytes = baos.toByteArray();
						
						// DEBUG
						String hexDump = CryptoMethod.hexDump(p7bBytes);
						logger.info(func + "憑證鏈檔內容 : \n" + hexDump);

						try {
							certs = CryptoMethod.getP7bCerts(p7bBytes);
						} catch (Exception e) {
							JOptionPane.showMessageDialog(getJContentPane(), "憑證鏈內容錯誤, 無法設定作業模式!");
							logger.error(func + "憑證鏈內容錯誤, 無法設定作業模式!");
							return ret;
						}

						// 尋找 EE 憑證 (加解密憑證)
						for (int i=0; i<certs.length; i++) {

							// Only the first byte of the key usage bits is tested, read in the
							// X.509 KeyUsage bit order that the masks below follow.
							byte[] ku = CryptoMethod.getX509KeyUsageBytes(certs[i]);
							
							// 排除 CA 憑證 (keyCertSign / cRLSign)
							if ((ku[0] & (byte)0x04) == (byte)0x04 ||
								(ku[0] & (byte)0x02) == (byte)0x02)
								continue;

							logger.info(func + "certs[" + i + "] 是 EE 憑證");
							
							// 檢查是否是 加解密憑證
							if ((ku[0] & (byte)0x10) == (byte)0x10 ||
								(ku[0] & (byte)0x20) == (byte)0x20) {
								
								// Of the certificates that are not CA certificates, those with
								// 0x20 keyEncipherment or 0x10 dataEncipherment set are saved;
								// every match is written to the partner folder, and eeCert ends as
								// the last match, which supplies the rule and CRL URL below.
								eeCert = certs[i];
								saveX509ToPartnerPath(partnerPath, eeCert);
									
							} else {

								logger.info(func + "EE 憑證 Subject = " + CryptoMethod.getX509Subject(certs[i]));
								logger.info(func + "EE 憑證 Issuer = " + CryptoMethod.getX509Issuer(certs[i]));
								logger.info(func + "certs[" + i + "] 不是 加解密憑證!");
							}
						}

						if (eeCert == null) {

							JOptionPane.showMessageDialog(getJContentPane(), "憑證鏈內容錯誤, 找不到 加解密 EE 憑證, 無法設定作業模式!");
							logger.error(func + "憑證鏈內容錯誤, 找不到 加解密 EE 憑證, 無法設定作業模式!");
							return ret;
						}

						// 改存原始的憑證鏈檔 (P7B)
						String p7bName = p7bFile.getName().toUpperCase();
						// The copy keeps the source file name in upper case with a .P7B ending:
						// chain.p7b becomes CHAIN.P7B, chain becomes CHAIN.P7B, and a downloaded
						// JCIC.P7B keeps its name.
						if (!p7bName.endsWith(".P7B")) {
							p7bName += ".P7B";
						}
						
						p7bFileName = P7BPath + File.separator + p7bName;
						// 如果過去有下載過 .p7b 要刪除它
						if (CryptoMethod.localFileExist(p7bFileName)) {
							CryptoMethod.localFileDelete(p7bFileName);
						}
						
						if (!CryptoMethod.localFileWrite(p7bFileName, p7bBytes)) {

							JOptionPane.showMessageDialog(getJContentPane(), "儲存憑證鏈檔(" + p7bFileName + ") 失敗, 無法設定作業模式!");
							logger.error(func + "儲存憑證鏈檔(" + p7bFileName + ") 失敗!");
							return ret;

						} else {

							JOptionPane.showMessageDialog(getJContentPane(), "儲存憑證鏈檔(" + p7bFileName + ") : 完成!");
							logger.info(func + "儲存憑證鏈檔(" + p7bFileName + ") 成功!");
						}

						// 寄件及收件方憑證過濾條件
						String rule = CryptoMethod.getX509Issuer(eeCert);
						// The rule is the issuer of the encryption certificate with each attribute
						// prefixed I_; an issuer string 'C=TW, O=Org, OU=Unit, CN=Root' becomes
						// 'I_C=TW, I_O=Org, I_OU=Unit, I_CN=Root'. The earlier C= and O=
						// replacements leave OU= and CN= alone, because neither contains 'C=' or
						// 'O=' as a substring.
						rule = rule.replaceAll("C=", "I_C=");
						rule = rule.replaceAll("O=", "I_O=");
						rule = rule.replaceAll("OU=", "I_OU=");
						rule = rule.replaceAll("CN=", "I_CN=");
						
						edRaRule.setText(rule);
						JOptionPane.showMessageDialog(getJContentPane(), "寄件及收件方憑證過濾條件 : 已設定完成!");

						// 廢止清單(CRL)下載點 URL
						String cdp = CryptoMethod.getX509CrlDistributionPoint(eeCert);
						// The CRL URL comes from the CRL distribution point of the same
						// certificate and replaces any CdpUrl loaded from the INI.
						logger.info(func + "EE 憑證 CDP = " + cdp);
						
						edCdpURL.setText(cdp);
						JOptionPane.showMessageDialog(getJContentPane(), "廢止清單(CRL)下載點 URL : 已設定完成!");

						// 資料被異動過了
						setDirty();
					}
				}
			}
		}

		return ret;
	}



	// Writes the DER encoding of one certificate to the partner folder as <CN>-<serial>.crt,
	// replacing an existing file of that name; a name that would contain a directory part is
	// refused with a dialog before any file is touched.
	private void saveX509ToPartnerPath(String partnerPath, X509CertificateStructure eeCert) {

		String func = getClass().getName() + ".saveX509ToPartnerPath() ";

		if (eeCert != null) {
				
			String eeCertCN = CryptoMethod.getX509CN(eeCert);
			String eeCertSerial = CryptoMethod.getX509Serial(eeCert);
			
			logger.info(func + "EE 憑證 CommonName = " + eeCertCN);
			logger.info(func + "EE 憑證 Subject = " + CryptoMethod.getX509Subject(eeCert));
			logger.info(func + "EE 憑證 Issuer = " + CryptoMethod.getX509Issuer(eeCert));
			logger.info(func + "EE 憑證 Serial = " + eeCertSerial);

			byte[] eeBytes = eeCert.getDEREncoded();
			logger.info(func + "EE 憑證 內容 = " + CryptoMethod.hexDump(eeBytes));

			// For a CN of 'Partner01' and a serial text of '1F' the name is Partner01-1F.crt; a CN
			// containing a path separator makes isPlainFileName reject it.
			String eeCertBaseName = eeCertCN + "-" + eeCertSerial + ".crt";
			if (!isPlainFileName(eeCertBaseName)) {

				JOptionPane.showMessageDialog(getJContentPane(), "EE 憑證檔名稱(" + eeCertBaseName + ")錯誤, 無法設定作業模式!");
				logger.error(func + "EE 憑證檔名稱(" + eeCertBaseName + ")錯誤!");
				return;
			}

			String eeCertFileName = partnerPath + File.separator + eeCertBaseName;
			
			// 如果過去有下載過 XXXX.crt, 要刪除它
			if (CryptoMethod.localFileExist(eeCertFileName)) {
				CryptoMethod.localFileDelete(eeCertFileName);
			}

			// 存入 XXXX-nnn.crt
			if (!CryptoMethod.localFileWrite(eeCertFileName, eeBytes)) {

				JOptionPane.showMessageDialog(getJContentPane(), "儲存 EE 憑證檔(" + eeCertFileName + ") 失敗, 無法設定作業模式!");
				logger.error(func + "儲存 EE 憑證檔(" + eeCertFileName + ") 失敗!");

			} else {

				JOptionPane.showMessageDialog(getJContentPane(), "儲存 EE 憑證檔(" + eeCertFileName + ") : 完成!");
				logger.info(func + "儲存 EE 憑證檔(" + eeCertFileName + ") 成功!");
			}
		}

	}




	// True only for a non-empty name that File.getName returns unchanged, meaning it has no
	// directory part: 'a-1.crt' passes, while 'x/a-1.crt' gives 'a-1.crt' and fails.
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && new File(name).getName().equals(name);
	}

	// Fixed-size 640x480 frame holding the absolute-positioned content pane. EXIT_ON_CLOSE ends
	// the JVM when the window is closed, without the exit button's save prompt or its detector
	// shutdown.
	private JFrame getJFrame() {
		if (jFrame == null) {
			jFrame = new JFrame();
			jFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			jFrame.setSize(640, 480);
			jFrame.setResizable(false);
			jFrame.setFont(new java.awt.Font("細明體", java.awt.Font.PLAIN, 12));
			jFrame.setContentPane(getJContentPane());
			jFrame.setTitle("JCICSecurity 控制台");
		}
		return jFrame;
	}

	// Building the content pane builds the whole form through the getX methods; the load button,
	// the tabs and the save, exit and service buttons all exist once this returns, which the
	// listeners rely on when they reach each other's components.
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			lbIniFileName = new JLabel();
			lbIniFileName.setText("設定檔 :");
			lbIniFileName.setSize(new Dimension(60, 26));
			lbIniFileName.setLocation(new Point(10, 10));
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jContentPane.setFont(new Font("細明體", Font.PLAIN, 12));
			jContentPane.add(lbIniFileName, null);
			jContentPane.add(getEdIniFileName(), null);
			jContentPane.add(getBtnIniFileName(), null);
			jContentPane.add(getTabEdit(), null);
			jContentPane.add(getBtnSave(), null);
			jContentPane.add(getBtnExit(), null);
			jContentPane.add(getBtnService(), null);
		}
		return jContentPane;
	}

	// The unsaved-changes flag is the Save button's enabled state; no separate field is kept.
	private boolean isDirty() {
		return btnSave.isEnabled();
	}

	// Marking a change also disables the service button, so the service form cannot be opened on a
	// file with unsaved edits; the load and save buttons clear both states.
	final void setDirty() {
		btnSave.setEnabled(true);
		btnService.setEnabled(false);
	}

	// Returns the chosen folder path, or an empty string when the chooser is cancelled; the
	// chooser always starts in the working directory, not in the folder currently shown in the
	// field.
	private String selectFolder() {
		String ret = "";
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setCurrentDirectory(new File(workingPath));

		int result = fileChooser.showOpenDialog(getJContentPane());
		if (result == JFileChooser.APPROVE_OPTION) {

			File f = fileChooser.getSelectedFile();
			ret = f.getPath();
		}
		return ret;
	}

	// Copies the four send fields into the SecuritySet whose node equals the combo's current text
	// and marks the form dirty. Node names are unique because the add button refuses duplicates,
	// so at most one set changes; when no set matches, nothing is stored and the dirty flag is
	// untouched.
	private void onSendNodeChange() {

		String node = (String) cbSendToNode.getSelectedItem();
		
		for (int i=0; i<sendList.size(); i++) {
			
			SecuritySet set = (SecuritySet) sendList.get(i);
			if (set.getNode().compareTo(node) != 0)
				continue;
			
			// Save current data
			String inDir = edSendToInputPath.getText();
			String outDir = edSendToOutputPath.getText();
			String bakDir = edSendToBackupPath.getText();
			String certCN = edSendToCertCN.getText();
			
			set.reset(inDir, outDir, bakDir, certCN);
			
			setDirty();
			break;
		}
	}

	// Receive-side counterpart of onSendNodeChange, working on recvList and the four receive
	// fields.
	final void onRecvNodeChange() {

		String node = (String) cbRecvNode.getSelectedItem();
		
		for (int i=0; i<recvList.size(); i++) {
			
			SecuritySet set = (SecuritySet) recvList.get(i);
			if (set.getNode().compareTo(node) != 0)
				continue;
			
			// Save current data
			String inDir = edRecvInputPath.getText();
			String outDir = edRecvOutputPath.getText();
			String bakDir = edRecvBackupPath.getText();
			String certCN = edRecvCertCN.getText();
			
			set.reset(inDir, outDir, bakDir, certCN);
			
			setDirty();
			break;
		}
	}

    // 先將原 INI 檔更名備份再寫入新內容, 失敗時以備份檔還原
    private boolean doSave()
    {
        // Renames the INI to a timestamped backup, writes a fresh file section by section, and on
        // any failure deletes the partial file and renames the backup back; after success the
        // backup stays next to the new file. Each failing step leaves the labelled block JJJ with
        // done still false, and done is the result.
        String func = new StringBuffer().append(getClass().getName()).append(".doSave() ").toString();
        Calendar now = Calendar.getInstance();
        FileOutputStream fos = null;
        String str = "";
        String iniBakFileName = "";
        boolean someError = false;
        boolean done = false;

        // The backup name is the INI path, a dot and the 14-digit timestamp from sdf, so
        // JCICSecurity.ini is renamed to JCICSecurity.ini followed by .yyyyMMddHHmmss with the
        // current time.
        iniBakFileName = new StringBuffer().append(iniFileName).append(".").append(sdf.format(now.getTime())).toString();
        File iniFile = new File(iniFileName);
        JJJ:
        {
        // If the file is gone or cannot be renamed, nothing is written and done stays false; there
        // is then no backup, so the restore step below does nothing.
        if (!iniFile.exists())
        {
            logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 已經不存在").toString());
        }
        else if (!iniFile.renameTo(new File(iniBakFileName)))
        {
            // 更名失敗
            logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 更名為 ").append(iniBakFileName).append(" 失敗").toString());
        }
        else
        {
            try
            {
                fos = new FileOutputStream(iniFileName);
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                // Once the rename has happened there is no file under the INI name, so leaving the
                // block here lets the restore step rename the backup back.
                break JJJ;
            }

            try
            {
                // Text is written with CRLF line ends through String.getBytes, which encodes with
                // the platform default charset.
                str = "# --> 註解行 : 由 # 開始,非 # 開始的內容,均視為有效內容,\r\n";
                str += "# 除註解內容之外, 所有內容需注意大小寫, 尤其是憑證 CN 及密碼, 不可輸入錯誤\r\n";
                str += "# 目錄位置請輸入絕對路徑, 並且, 需事先確定目錄已經存在, 否則服務無法啟動\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# AddSend=IN_DIR,OUT_DIR,BAK_DIR,recvCN,NODE\r\n";
                str += "# IN_DIR  : 執行 簽章加密前,檔案所存放的目錄位置,\r\n";
                str += "# OUT_DIR : 執行 簽章加密後,檔案所存放的目錄位置,\r\n";
                str += "# BAK_DIR : 存放執行 簽章加密前,原始檔案的備份目錄位置\r\n";
                str += "# recvCN  : 收件方交易伙伴憑證的 CN\r\n";
                str += "# NODE    : 收件方會員帳號\r\n";
                str += "# AddSend 可以設多組\r\n";

                // Each send entry is checked in order: CN present, then input, output and backup
                // folders existing, and only the first failing check asks the user. Yes drops that
                // entry and continues, while any other answer abandons the whole save and restores
                // the backup. Entries that pass are appended, for example
                // 'AddSend=D:\in,D:\out,D:\bak,CN1,NODE1'.
                for (int i = 0; i < sendList.size(); i++)
                {
                    SecuritySet set = (SecuritySet) sendList.get(i);

                    String thisSet = "AddSend=";

                    thisSet += set.getInputDir();
                    thisSet += ",";
                    thisSet += set.getOutDir();
                    thisSet += ",";
                    thisSet += set.getBakDir();
                    thisSet += ",";
                    thisSet += set.getCertCN();
                    thisSet += ",";
                    thisSet += set.node;
                    thisSet += "\r\n";

                    if (set.getCertCN().length() == 0)
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定收件方交易伙伴憑證").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定收件方交易伙伴憑證, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getInputDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getOutDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getBakDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }

                    // someError is cleared for each entry, so a dropped entry does not affect the
                    // next one.
                    if (someError)
                    {
                        someError = false;
                    }
                    else
                    {
                        str += thisSet;
                    }
                }

                if (someError)
                {
                    break JJJ;
                }

                str += "\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                // Receive entries get the same checks and Yes/No handling and are written as
                // AddRecv lines with the node as the fifth part, the layout getPropertyNameValue
                // reads.
                str = "# AddRecv=IN_DIR,OUT_DIR,BAK_DIR,sendCN\r\n";
                str += "# IN_DIR  : 執行 解密驗章前,檔案所存放的目錄位置\r\n";
                str += "# OUT_DIR : 執行 解密驗章後,檔案所存放的目錄位置\r\n";
                str += "# BAK_DIR : 存放執行 解密驗章前,原始檔案的備份目錄位置\r\n";
                str += "# sendCN  : 送件方交易伙伴憑證的 CN\r\n";
                str += "# NODE    : 送件方會員帳號\r\n";
                str += "# AddRecv 可以設多組\r\n";

                for (int i = 0; i < recvList.size(); i++)
                {
                    SecuritySet set = (SecuritySet) recvList.get(i);

                    String thisSet = "AddRecv=";

                    thisSet += set.getInputDir();
                    thisSet += ",";
                    thisSet += set.getOutDir();
                    thisSet += ",";
                    thisSet += set.getBakDir();
                    thisSet += ",";
                    thisSet += set.getCertCN();
                    thisSet += ",";
                    thisSet += set.node;
                    thisSet += "\r\n";

                    if ((set.getCertCN() == null) || (set.getCertCN().length() == 0))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定送件方憑證CN").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定送件方憑證CN, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getInputDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getOutDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getBakDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }

                    if (someError)
                    {
                        someError = false;
                    }
                    else
                    {
                        str += thisSet;
                    }
                }

                if (someError)
                {
                    break JJJ;
                }

                str += "\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                // The single-value keys follow in a fixed order, each with its comment block and a
                // blank line, taking their values straight from the form fields.
                str = "# CRLFolder=DIR\r\n";
                str += "# DIR : 存放憑證廢止清單(CRL)下載後, 檔案存放目錄位置(唯一), 副檔名為 CRL\r\n";
                str += "CRLFolder=";
                str += edCRLPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CdpUrl=URL\r\n";
                str += "# URL : 憑證廢止清單(CRL)下載點\r\n";
                str += "CdpUrl=";
                str += edCdpURL.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CRLDownloadSchedual=TIME1,TIME2,...\r\n";
                str += "# TIME : CRL 下載時機, 時間為 24 小時制, 指定當天幾點幾分執行下載, 可設定多次, 並以 , 作為區隔, 設定值如果錯誤, 則不下載該次設定, 其餘不受影響\r\n";
                str += "CRLDownloadSchedual=";

                // CRL times are joined with ', ', giving for example '07:15, 08:00';
                // getPropertyNameValue trims each piece when reading, so the space is dropped on
                // the next load.
                for (int i = 0; i < cbCrlDownloadSchedual.getItemCount(); i++)
                {
                    String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);

                    if (i > 0)
                    {
                        str += ", ";
                    }

                    str += thisDown;
                }

                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# PartnerFolder=DIR\r\n";
                str += "# DIR : 存放交易伙伴憑證之(加密)憑證檔, 存放目錄位置(唯一), 副檔名為 CER\r\n";
                str += "PartnerFolder=";
                str += edPartnerPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# UCAFolder=DIR\r\n";
                str += "# DIR : 存放 CA 憑證鏈檔(不含 EE 憑證), 存放目錄位置(唯一), 副檔名為 P7B\r\n";
                str += "UCAFolder=";
                str += edP7bPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# RARule=RULE\r\n";
                str += "# RULE : 憑證過濾條件, \r\n";
                str += "# S_ 開頭為 憑證主旨內容, 包括 S_C(國別), S_O(組織) 及 S_OU(部門)\r\n";
                str += "# I_ 開頭為 憑證發行者(CA)內容, 包括 I_C(國別), I_O(組織), I_OU(部門) 及 I_CN(CA用戶名稱)\r\n";
                str += "RARule=";
                str += edRaRule.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# SleepTime=SECs\r\n";
                str += "# SECs : 執行完成 簽章加密 及 解密驗章 之後, 暫停作業時間, 單位秒, 最小 5 秒, 預設 300 秒\r\n";
                str += "SleepTime=";
                // The sleep time is written as typed; the 5-second floor is applied only when the
                // file is read.
                str += edSleepTime.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# LogFilePath=DIR\r\n";
                str += "# DIR : 存放執行過程之處理記錄, 可用於追蹤問題, 排除錯誤\r\n";
                str += "LogFilePath=";
                str += edLogPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CardCertCN=CN\r\n";
                str += "# CN : 簽章憑證的CN\r\n";
                str += "CardCertCN=";
                str += edOwnerCN.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ExecSendCommand=EXEC\r\n";
                str += "# EXEC : 處理完成 簽章加密 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 簽章加密檔檔名(含完整路徑)\r\n";
                str += "# 程式執行時, 第一個參數為 NODE(收件方會員帳號), 第二個參數為欲傳送檔案之檔名(全路徑)\r\n";
                str += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
                str += "ExecSendCommand=";
                str += edExecSendCommand.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ExecRecvCommand=EXEC\r\n";
                str += "# EXEC : 處理完成 解密驗章 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 解密驗章檔檔名(含完整路徑)\r\n";
                str += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
                str += "ExecRecvCommand=";
                str += edExecRecvCommand.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ExecMode=MODE\r\n";
                str += "# MODE : 0 = 正式環境, 對應下載 ExecMode0Url\r\n";
                str += "# MODE : 1 = 測式環境, 對應下載 ExecMode1Url\r\n";
                str += "# MODE : 2 = 自選環境, 對應下載 ExecMode2Url\r\n";
                str += "ExecMode=";
                // ExecMode is the combo's current index, so a change of mode is saved even though
                // execMode still holds the value read from the file.
                str += cbExecMode.getSelectedIndex();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }
            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }
            
            try
            {
                str = "# ExecMode?Url=URL\r\n";
                str += "# 共 3 組, ExecMode0Url, ExecMode1Url 及 ExecMode2Url\r\n";
                str += "# URL : P7B 檔的 URL, 可為 http://... 或 https://... 或 file:///...\r\n";
                str += "ExecMode0Url=";
                str += (strMode0Url == null ? "" : strMode0Url);
                str += "\r\n";
                str += "ExecMode1Url=";
                str += (strMode1Url == null ? "" : strMode1Url);
                str += "\r\n";
                str += "ExecMode2Url=";
                // 選自行輸入時, 按存檔的值取輸入框的值
                if (cbExecMode.getSelectedIndex() == 2)
                {
                    str += edJcicP7bUrl.getText();
                }
                else
                {
                    str += (strMode2Url == null ? "" : strMode2Url);
                }
                str += "\r\n\r\n\r\n";
                fos.write(str.getBytes());
            }
            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                // The ';' lines gathered by the last load are written back verbatim and in file
                // order after a warning comment, so the service's internal values survive editing.
                str = "# ;開頭的內容為內部用途, 請勿任意變更\r\n";
                fos.write(str.getBytes());

                for (int i = 0; i < internalList.size(); i++)
                {
                    str = (String) internalList.get(i);
                    str += "\r\n";
                    fos.write(str.getBytes());
                }

                str = "\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            // done is set only after every section has been written; the success dialog follows.
            done = true;

            JOptionPane.showMessageDialog(getJContentPane(), new StringBuffer("設定檔(").append(iniFileName).append(") : 已存檔成功!").toString());

            logger.debug(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 已經存檔成功").toString());
        }
        }

        try
        {
            fos.close();
        }

        catch (Exception e)
        {
        }

        // On failure the partial new file is deleted and the backup renamed back to the INI name;
        // if that rename fails, the backup stays under its timestamped name and only a log line
        // records it.
        if (!done)
        {
            File iniFile1 = new File(iniFileName);
            File bakFile = new File(iniBakFileName);
            if (bakFile.exists())
            {
                if (iniFile1.exists())
                {
                    iniFile1.delete();
                }

                logger.error(new StringBuffer().append(func).append("將 INI 備份檔 : ").append(iniBakFileName).append(" 還原為 ").append(iniFileName).toString());
                
                if (!bakFile.renameTo(new File(iniFileName)))
                {
                    logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 還原失敗").toString());
                }
            }
        }

        return done;
    }



  // 檢查指定檔案目錄是否存在
  private boolean checkFolderExists(String folderPath)
  {
    // True only for a non-empty path naming an existing directory; null, an empty string, a
    // missing path and a regular file all give false.
    boolean            rtnOK        = false ;
    File               folderPathFm = null ;

    if ( folderPath != null && folderPath.length() != 0 ) {
      folderPathFm = new File(folderPath);
      if ( folderPathFm.exists() && folderPathFm.isDirectory() ) {
        rtnOK = true ;
      }
    }

    return rtnOK ;
  }
  private JButton btnRecvCertCN = null;

   /**
   * This method reads the response of the specified URL.
   *
   * @param targetURL,timeout_second
   * @return byte[]
   */
  private byte[] postURL( String targetURL, int timeout_second) {

    // Reads the whole response body of targetURL into memory, using the given timeout in seconds
    // for both connecting and reading (600 becomes 600000 ms). urlErrCode is set to -1 at the
    // start and to 0 only after the stream reaches end of data; each failure fills urlErrMsg and
    // returns null.
    String            strFuncName  = this.getClass().getName() + ".postURL() " ;
    byte[]            rtnMessage  = null ;
    ByteArrayOutputStream       baos  = null ;
    URL              url  = null ;
    URLConnection         urlConn  = null ;
    DataInputStream       dis   = null ;

    this.urlErrCode = -1 ;
    try {
      url = new URL(targetURL);
      // openConnection does not contact the server; the connection is made by getInputStream in
      // the second try, so host and timeout errors normally surface there.
      urlConn = url.openConnection();
      urlConn.setConnectTimeout(timeout_second*1000);
      urlConn.setReadTimeout(timeout_second*1000);
      urlConn.setUseCaches ( false );
      urlConn.setDoInput  ( true );
    }
    catch ( UnknownHostException ue ) {
      urlErrMsg = "URL 連線失敗 - Host 錯誤" ;
      logger.error( strFuncName + " " + urlErrMsg, ue );
      return rtnMessage;
    }
    catch (Exception e) {
      urlErrMsg = "URL 連線失敗" ;
      logger.error( strFuncName + " " + urlErrMsg, e );
      return rtnMessage;
    }

    try {
      dis = new DataInputStream(urlConn.getInputStream());
      baos = new ByteArrayOutputStream();
      byte[] temp = new byte[256];
      int read_n = 0;
      while ((read_n = dis.read(temp)) >= 0) {
        baos.write(temp, 0, read_n);
      }
    }
    catch ( UnknownHostException ue ) {
      urlErrMsg = "URL 通訊失敗 - Host 錯誤" ;
      logger.error( strFuncName + " " + urlErrMsg, ue );
      return rtnMessage;
    }
    catch ( SocketTimeoutException se ) {
      urlErrMsg = "URL 通訊失敗 - 作業逾時" ;
      logger.error( strFuncName + " " + urlErrMsg, se );
      return rtnMessage;
    }
    catch (Exception e) {
      urlErrMsg = "URL 通訊失敗" ;
      logger.error( strFuncName + " " + urlErrMsg, e );
      return rtnMessage;
    }

    urlErrCode = 0 ;
    rtnMessage = baos.toByteArray() ;

    return rtnMessage;
  }


  /**
   * This method initializes btnRecvCertCN
   *
   * @return javax.swing.JButton
   */
  private JButton getBtnRecvCertCN() {

    // Receive-side counterpart of the send certificate button: the same partner-folder checks and
    // cer/crt chooser, with the chosen CN stored through onRecvNodeChange.
    String               strFuncName = this.getClass().getName() + ".getBtnRecvCertCN() ";

    if (btnRecvCertCN == null) {
      btnRecvCertCN = new JButton();
      btnRecvCertCN.setBounds(new Rectangle(515, 70, 91, 26));
      btnRecvCertCN.setText("選取憑證");
      btnRecvCertCN.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          String          partnerPath   = null ;
          File            certPath   = null ;

          partnerPath = edPartnerPath.getText();

          if ( partnerPath == null || partnerPath.length() == 0 ) {
            JOptionPane.showMessageDialog(getJContentPane(), "沒有設定交易伙伴憑證檔(CER)存放目錄");
            logger.debug( strFuncName + "沒有設定交易伙伴憑證檔(CER)存放目錄" );
            return ;
          }

          // 檢查設定的交易伙伴憑證存放目錄是否存在
          certPath = new File(partnerPath) ;
          if ( !certPath.exists() ) {
            JOptionPane.showMessageDialog(getJContentPane(), "交易伙伴憑證檔存放目錄 : "+partnerPath+" 不存在, 無法選取憑證");
            logger.debug( strFuncName+"交易伙伴憑證檔存放目錄 : "+partnerPath+" 不存在, 無法選取憑證" );
            return ;
          }

          // 列示交易伙伴憑證存放目錄內的憑證清單
          JFileChooser fc = new JFileChooser();
          TheFileFilter fillter = new TheFileFilter();
          fillter.addExtension("cer");
          fillter.addExtension("crt");
          fillter.setDescription("X509 憑證檔");
          fc.setFileFilter(fillter);
          fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            fc.setCurrentDirectory(new File(partnerPath));

          int rtnValue = fc.showOpenDialog(getJContentPane());

          // 若使用者已選定交易伙伴憑證檔,則開始載入選定的憑證檔
          if (rtnValue == JFileChooser.APPROVE_OPTION) {
            String           certFileName  = fc.getSelectedFile().getPath();

            logger.debug( strFuncName + "選取交易伙伴憑證檔 : "+ certFileName );

            byte[]           certBytes  = null ;
            certBytes = CryptoMethod.localFileRead(certFileName);
            // 檢查憑證格式是否為 X509
            X509CertificateStructure x509Cert = null ;
            try {
              x509Cert = CryptoMethod.getX509Cert(certBytes);
            }
            catch (Exception e1) {
              JOptionPane.showMessageDialog(getJContentPane(), "選取交易伙伴憑證檔 : "+certFileName+" 格式不正確, 不是 x509 憑證");
              logger.debug( strFuncName + "選取交易伙伴憑證檔 : "+certFileName+" 格式不正確, 不是 x509 憑證" );
              return ;
            }

            String certCN   = CryptoMethod.getX509CN(x509Cert);
            edRecvCertCN.setText(certCN);
            onRecvNodeChange();
          }

        } // End of public void actionPerformed(ActionEvent e)
      }); // End of btnRecvCertCN.addActionListener(new ActionListener()
    }
    return btnRecvCertCN;
  }

  static {
    // Runs once when the class loads: the logger gets a console appender with the shared layout,
    // which the constructor then reuses for its file appender.
    logger = Logger.getLogger(JCICSecurity.class);
    patternLayout = new PatternLayout(
    "%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n");
    consoleAppender = new ConsoleAppender(patternLayout);
    logger.addAppender(consoleAppender);
  }
	// Builds and shows the editor on the Swing event thread; the form stays locked until an INI is
	// loaded with the load button.
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
        JCICSecurity application = new JCICSecurity();
				application.getJFrame().setVisible(true);
			}
		});
	}
}
