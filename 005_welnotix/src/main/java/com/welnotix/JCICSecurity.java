package com.welnotix;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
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

/**
 * 金融卡聯合徵信中心 <br>
 * JCICSecurityService 服務程式參數設定工具程式 <br>
 */
@SuppressWarnings({ "unused", "rawtypes", "serial" })
public class JCICSecurity {
    private JButton btnService = null;
    final String versionInfo = "1.0.1.5";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    static Logger logger;
    static PatternLayout patternLayout;
    static ConsoleAppender consoleAppender;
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
        workingPath = System.getProperty("user.dir");
        // Log4J 檔案輸出
        String logFileName = workingPath;
        // Windows path form: with user.dir "D:\work", the log is
        // "D:\work\LOG\JCICSecurity.Edit.LOG" when D:\work\LOG is a directory, and
        // "D:\work\JCICSecurity.Edit.LOG" otherwise.
        if (!logFileName.endsWith("\\")) {
            logFileName += "\\";
        }
        File logPath = new File(logFileName + "LOG");
        if (logPath.exists() && logPath.isDirectory()) {
            logFileName += "LOG\\";
        }
        logFileName += "JCICSecurity.Edit.LOG";
        try {
            // logger and patternLayout are static and are not assigned in this class. They must be
            // set before the constructor runs. The log rolls once a day, and each old file gets a
            // dot and the day appended to its name.
            fileAppender = new DailyRollingFileAppender(patternLayout, logFileName, "'.'yyyy-MM-dd");
            logger.addAppender(fileAppender);
            logger.debug(func + "JCICSecurity ----- " + "版本 : " + versionInfo);
            logger.debug(func + "----- " + "開始執行");
        } catch (Exception e) {
            logger.error(func + "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.", e);
        }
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
    // The index of each entry is the execMode value and matches strMode0Url, strMode1Url and
    // strMode2Url.
    private final String[] strExecMode = { "正式環境", "測式環境", "自選環境" };

    private JTextField getEdIniFileName() {
        if (edIniFileName == null) {
            edIniFileName = new JTextField();
            edIniFileName.setBounds(new Rectangle(70, 10, 460, 26));
            edIniFileName.setFont(new Font("細明體", Font.PLAIN, 12));
            // Read-only, so the shown name changes only through the load button.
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
            btnIniFileName.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    logger.debug(func + "載入設定檔");
                    btnService.setEnabled(false);
                    int ret = 0;
                    // Answering Yes saves the changes before the fields are wiped. Answering No
                    // drops them.
                    if (isDirty()) {
                        ret = JOptionPane.showConfirmDialog(getJContentPane(),
                                "設定檔內容已變更, 是否先儲存再重新讀取檔案?\n是(Yes) = 先存檔再重新讀取\n否(No) = 放棄所有設定, 重新讀取設定檔", "儲存設定",
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (ret == JOptionPane.YES_OPTION) {
                            logger.debug(func + "按 YES : 先存檔再重新讀取");
                            doSave();
                        } else {
                            logger.debug(func + "按 NO : 放棄所有設定, 重新讀取設定檔");
                        }
                    }
                    // Clear everything before reading, so a cancelled or rejected load leaves an
                    // empty form with the tabs disabled.
                    iniFileName = "";
                    edIniFileName.setText(iniFileName);
                    cbCrlDownloadSchedual.removeAllItems();
                    // Each node list is cleared together with its combo box, so list index and
                    // combo index stay aligned.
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
                    String iniFile = workingPath;
                    if (!iniFile.endsWith("\\")) {
                        iniFile += "\\";
                    }
                    iniFile += "JCICSecurity.ini";
                    // The JCICSecurity.ini in the working directory is loaded without asking. The
                    // chooser appears only when that file is absent.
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
                        // On cancel the form stays cleared and iniFileName stays empty.
                        if (ret != JFileChooser.APPROVE_OPTION) {
                            logger.debug(func + "取消檔案選取");
                            return;
                        }
                        iniFile = iniFileChooser.getSelectedFile().getPath();
                        logger.debug(func + "已選取檔案 : " + iniFile);
                    }
                    // Editing is enabled and the file name is recorded only after a load that
                    // returns true.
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
        String func = getClass().getName() + ".loadPropertyFile() ";
        boolean ret = false;
        // 由前次服務程式中卸載
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (detect != null) {
            detect.stopAndWaitForService();
            detect = null;
        }
        // 開始讀取設定檔
        File propertyFile = new File(iniFile);
        // A missing file returns false after the old detector is gone, so no service detection
        // runs until the next good load.
        if (!propertyFile.exists()) {
            logger.error(func + "檔案不存在 : " + iniFile);
            return ret;
        }
        BufferedReader propertyBuffer;
        Vector propertyList = new Vector();
        int validCount = 0;
        try {
            // Cleared on every load so entries from an earlier file are not kept.
            internalList.removeAllElements();
            propertyBuffer = new BufferedReader(new FileReader(propertyFile));
            String buffer = "";
            while ((buffer = propertyBuffer.readLine()) != null) {
                // The line is trimmed first, so indented "#" lines count as comments and
                // whitespace-only lines are skipped.
                buffer = buffer.trim();
                if (buffer.length() > 0) {
                    // 不是註解
                    if (!buffer.startsWith("#")) {
                        // propertyList keeps every non-comment line, but only lines accepted by
                        // getPropertyNameValue count toward validCount.
                        propertyList.add(buffer);
                        if (getPropertyNameValue(buffer)) {
                            validCount++;
                        }
                    }
                }
            }
            propertyBuffer.close();
            // The result is true only when at least one line was accepted. A file holding only
            // blank and comment lines gives false.
            ret = (validCount > 0);
        } catch (Exception e) {
            logger.error(func + "設定檔讀取失敗 : " + iniFile);
            e.printStackTrace();
            return ret;
        }

        // 完成讀取後, 欄位顯示設定
        if (ret == true) {
            edOwnerSubject.setText("");
            edOwnerIssuer.setText("");
            edOwnerSerial.setText("");
            edOwnerNotbefore.setText("");
            edOwnerNotafter.setText("");
            // With no send nodes the selection stays empty.
            cbSendToNode.setSelectedIndex(-1);
            if (cbCrlDownloadSchedual.getItemCount() > 0) {
                cbCrlDownloadSchedual.setSelectedIndex(0);
            }
            if (cbSendToNode.getItemCount() > 0) {
                cbSendToNode.setSelectedIndex(0);
            }
            // execMode must be -1 (no selection) or 0 to 2, matching strExecMode. Any other index
            // makes setSelectedIndex throw IllegalArgumentException.
            cbExecMode.setSelectedIndex(execMode);
        }
        // 開始偵測服務是否啟用
        if (windowsServiceName != null && windowsServiceName.length() > 0) {
            detect = new ServiceDetect(windowsServiceName);
            detect.start();
            // A Swing Timer fires on the event dispatch thread, so the button is changed there
            // once every 1000 ms for as long as this load stays current.
            timer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    int state = detect.getServiceState();
                    // The button is re-enabled on every tick and turned off again only for states
                    // 2, 3, 4 and 7.
                    btnGetOwnerCert.setEnabled(true);
                    // 服務在這些狀態時, 不允許取得憑證
                    switch (state) {
                    case 2:
                    case 3:
                    case 4:
                    case 7:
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
    private String strMode1Url = null;
    private String strMode2Url = null;
}
