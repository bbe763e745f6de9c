/*
 * Runs a modal Windows service manager for the service named in an INI file. The constructor loads
 * the INI through loadProperty, which fills windowsServiceName, socketServicePort, bUseTwoPin and
 * enableServiceLog. It then starts a one-second Swing timer that polls ServiceDetect and enables
 * only the buttons that fit the current state. Each button runs an "sc" command and parses its
 * output for failure lines. Start also waits for the service to run, asks for one or two PINs
 * through PasswdForm, and exchanges serialized strings with the service on the loopback port. The
 * session key read there fills key and iv, which encryptData and genMac need, and a failed
 * exchange stops the service again.
 */
package com.welnotix.controller;

import bc138.crypto.CryptoMethod;

import com.meltavel.rao.Soos;
import com.welnotix.JCICSecurityIntf;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class ServiceForm extends JDialog {
    final String className = this.getClass().getSimpleName();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); // YYYYMMDDhhmmss
    /**
     * Static, yet replaced by each constructor with the logger from the JCICSecurityIntf passed
     * in. Every method logs through it, so it is set before any other work happens.
     */
    static Logger logger = null;
    
    private static final long serialVersionUID = 1L;
    private JPanel jContentPane = null;
    private JLabel lbIniFile = null;
    private JTextField edIniFile = null;
    private JLabel lbServicePort = null;
    private JTextField edServicePort = null;
    private JLabel lbServiceName = null;
    private JTextField edServiceName = null;
    private JButton btnClose = null;
    
    private Timer timer = null;

    /**
     * Stays empty unless loadProperty finds a ";ServiceDisplayName" line, and empty here stops the
     * constructor before the timer exists.
     */
    String windowsServiceName = "";
    int windowsServiceState = -1;
    String oldServiceName = "JCICSecurityService";
    /**
     * Set once in the constructor and never cleared, so while the legacy service runs every timer
     * tick leaves all four buttons disabled.
     */
    boolean oldServiceRunning = false;
    
    /**
     * Order matters: initialize builds the widgets before edIniFile is filled, and loadProperty
     * must run before the checks that read its fields. An early return leaves timer null and all
     * service buttons disabled for the dialog's life.
     */
    public ServiceForm(Frame owner, JCICSecurityIntf jcic) {
        super(owner);
        String func = className+".ServiceForm() ";
        String iniFileName = jcic.getWorkingIniFile();
        logger = jcic.getLogger();
        
        initialize();
        edIniFile.setText(iniFileName);
        loadProperty(iniFileName);
        // If the INI file was missing, loadProperty has already shown its own message, so the user
        // sees two dialogs.
        if (windowsServiceName == null || windowsServiceName.length()==0) {
            JOptionPane.showMessageDialog(getJContentPane(),"INI檔("+iniFileName+")內容不正確, 不是 JCICSecurityService 用途");
            logger.error(func+"INI檔("+iniFileName+")內容不正確, 不是 JCICSecurityService 用途");
            return;
        }
        // The port keeps its -1 default unless a ";ServicePort" line parsed. Example: ";
        // ServicePort=5000" does not count, because the name keeps the space after ';'.
        if (socketServicePort < 0) {
            JOptionPane.showMessageDialog(getJContentPane(),"INI檔("+iniFileName+")內容不正確, 不是 JCICSecurityService 用途");
            logger.error(func+"INI檔("+iniFileName+")內容不正確, 不是 JCICSecurityService 用途");
            return;
        }
        edServiceName.setText(windowsServiceName);
        edServicePort.setText(Integer.toString(socketServicePort));

        // 4 = running, 7 = paused
        int oldServiceState = ServiceDetect.detect(oldServiceName);
        if (oldServiceState == 4 || oldServiceState == 7) {
            oldServiceRunning = true;
            JOptionPane.showMessageDialog(getJContentPane(),"舊版服務(JCICSecurityService) 執行中, 請執行舊版程式停止服務");
            logger.error(func+"舊版服務(JCICSecurityService) 執行中");
        }
        // Ticks run on the Swing event thread and keep firing while this modal dialog is shown.
        // Each tick disables all four buttons first, then enables only those that fit the polled
        // state. Example: SERVICE_RUNNING enables Stop and Pause, and SERVICE_PAUSED enables Stop
        // and Continue.
        timer = new Timer(1000, new ActionListener() { 
                                 public void actionPerformed(ActionEvent evt) {
                                     btnStartService.setEnabled(false);
                                     btnStopService.setEnabled(false);
                                     btnPauseService.setEnabled(false);
                                     btnContinueService.setEnabled(false);
                                     if (oldServiceRunning)
                                         return;
                                     
                                     windowsServiceState = ServiceDetect.detect(windowsServiceName);
                                     switch (windowsServiceState) {
                                         // The timer is stopped so the not-installed message
                                         // appears once instead of every second. The buttons stay
                                         // disabled afterwards, because nothing restarts the
                                         // timer.
                                         case ServiceDetect.SERVICE_NOT_INSTALL:
                                             timer.stop();
                                             JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 尚未安裝");
                                             break;
                                         case ServiceDetect.SERVICE_STOPPED:
                                             btnStartService.setEnabled(true);
                                             break;
                                         // The pending states enable nothing, repeating the reset
                                         // done at the start of the tick.
                                         case ServiceDetect.SERVICE_START_PENDING:
                                             btnStartService.setEnabled(false);
                                             btnStopService.setEnabled(false);
                                             btnPauseService.setEnabled(false);
                                             btnContinueService.setEnabled(false);
                                             break;
                                         case ServiceDetect.SERVICE_STOP_PENDING:
                                             btnStartService.setEnabled(false);
                                             btnStopService.setEnabled(false);
                                             btnPauseService.setEnabled(false);
                                             btnContinueService.setEnabled(false);
                                             break;
                                         case ServiceDetect.SERVICE_RUNNING:
                                             btnStopService.setEnabled(true);
                                             btnPauseService.setEnabled(true);
                                             break;
                                         case ServiceDetect.SERVICE_PAUSED:
                                             btnStopService.setEnabled(true);
                                             btnContinueService.setEnabled(true);
                                             break;
                                         // Any other state code leaves every button disabled.
                                         default :
                                     }
                                 }
        });
        timer.start();
    }
    
    private void onClose() {
        // timer is null when the constructor returned early after an INI check failed.
        if (timer != null)
            timer.stop();
        this.dispose();
    }

    /**
     * -1 marks that no ";ServicePort" value has been read yet, and the constructor tests for it.
     */
    int socketServicePort = -1;
    private JButton btnStartService = null;
    private JButton btnStopService = null;
    private JButton btnPauseService = null;
    private JButton btnContinueService = null;
    /**
     * Only a ";EnableServiceLog" value of true turns this on. Nothing in the class turns it off
     * again.
     */
    boolean enableServiceLog = false;
    /**
     * Changed only by a literal true or false (any case) on a plain "JCICUseTwoPin" line. Any
     * other value leaves the previous setting.
     */
    boolean bUseTwoPin = true;
    String message;    
    /**
     * Reads two kinds of lines. A plain "name=value" line is checked only for JCICUseTwoPin. A
     * line starting with ';' and holding '=' is checked for ";ServiceDisplayName", ";ServicePort"
     * and ";EnableServiceLog". Names match without regard to case, and a later duplicate
     * overwrites an earlier one. Example: ";ServicePort = 5000" gives name ";ServicePort" and
     * value "5000".
     */
    private void loadProperty(String iniFile) {
        String func = className + ".loadProperty() ";
        File iniFileIO = new File(iniFile);
        // The three permission calls return booleans that are ignored, so reading goes on whether
        // or not they took effect.
        iniFileIO.setExecutable(false);
        iniFileIO.setReadable(true);
        iniFileIO.setWritable(true);
        try {
            // A missing file returns with every field at its default, which the constructor then
            // rejects.
            if (!iniFileIO.exists()) {
                JOptionPane.showMessageDialog(getJContentPane(),"INI檔("+iniFile+")不存在");
                logger.error(func+"INI檔("+iniFile+")不存在");
                return;
            }
        }
        catch (Exception e) {
            logger.error(e);
        }
        
        String buffer = null;
        try {
            BufferedReader propertyBuffer = new BufferedReader(new FileReader(iniFileIO));
            while (true) {
                if (true) {
                    buffer = propertyBuffer.readLine();
                }
                if (buffer == null) {
                    break;
                }
    
                buffer = buffer.trim();
                if (buffer.length() <= 0) {
                    continue;
                }
                // The index++ inside substring cuts the name before '=' and then moves index past
                // it for the value. Example: "JCICUseTwoPin = False" gives name "JCICUseTwoPin"
                // and value "False", which sets bUseTwoPin to false.
                int index = buffer.indexOf("=");
                if (index != -1) {
                    String name  = buffer.substring(0,index++).trim();
                    String value = buffer.substring(index).trim();
                    
                    if (name.compareToIgnoreCase("JCICUseTwoPin")==0) {
                        if (value.compareToIgnoreCase("true")==0) { // TRUE
                           bUseTwoPin = true;
                        } else {
                           if (value.compareToIgnoreCase("false")==0) { // FALSE
                              bUseTwoPin = false;
                           }
                        }
                    }
                }
                
                // Only ';' lines go on to the second parse. A plain line has been handled above
                // and ends here.
                if (!buffer.startsWith(";")) {
                    continue;
                }

                // Skips ';' lines whose text after ';' and spaces starts with '#', such as "; #
                // note".
                String str = buffer.substring(1).trim();
                if (str.startsWith("#") ) {
                    continue;
                }

                index = buffer.indexOf("=");
                if (index < 0) {
                    continue;
                }
                // The name keeps its leading ';', hence the ";"-prefixed names in the comparisons
                // below. Space between ';' and the key, as in "; ServicePort", makes no match.
                String name  = buffer.substring(0,index++).trim();
                String value = buffer.substring(index).trim();
                
                if (name.compareToIgnoreCase(";ServiceDisplayName")==0) {
                    windowsServiceName = value;
                }

                if (name.compareToIgnoreCase(";ServicePort")==0) {
                    // A non-numeric value throws NumberFormatException. The catch below then ends
                    // the read, so lines after it are never parsed.
                    socketServicePort = Integer.parseInt(value);
                }

                if (name.compareToIgnoreCase(";EnableServiceLog")==0) {
                    if (value.toLowerCase().compareTo("true")==0) {
                        enableServiceLog = true;
                    }
                }
            }
            propertyBuffer.close();
        } catch (Exception e) {
            // Logs the line being parsed, with CR and LF stripped, next to the exception.
            logger.error(func + "設定檔讀取失敗 : " + iniFile + "@ " + buffer.replace("\n","").replace("\r",""), e);
        }
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // Modal, so the caller's setVisible blocks until onClose or the window close disposes the
        // dialog.
        this.setSize(562, 159);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setModal(true);
        this.setTitle("JCICSecurityService 服務管理");
        this.setContentPane(getJContentPane());
    }

    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            lbServicePort = new JLabel();
            lbServicePort.setBounds(new Rectangle(4, 60, 125, 26));
            lbServicePort.setText("服務管理埠 :");
            lbServiceName = new JLabel();
            lbServiceName.setBounds(new Rectangle(4, 32, 125, 26));
            lbServiceName.setText("Windows 服務名稱 :");
            lbIniFile = new JLabel();
            lbIniFile.setBounds(new Rectangle(4, 4, 76, 26));
            lbIniFile.setText("INI 設定檔 :");
            jContentPane = new JPanel();
            // Null layout: every widget is placed by the fixed bounds set when it is created.
            jContentPane.setLayout(null);
            jContentPane.add(lbIniFile, null);
            jContentPane.add(getEdIniFile(), null);
            jContentPane.add(lbServicePort, null);
            jContentPane.add(getEdServicePort(), null);
            jContentPane.add(lbServiceName, null);
            jContentPane.add(getEdServiceName(), null);
            jContentPane.add(getBtnClose(), null);
            jContentPane.add(getBtnStartService(), null);
            jContentPane.add(getBtnStopService(), null);
            jContentPane.add(getBtnPauseService(), null);
            jContentPane.add(getBtnContinueService(), null);
        }
        return jContentPane;
    }

    /**
     * This method initializes edIniFile
     *
     * @return javax.swing.JTextField
     */
    private JTextField getEdIniFile() {
        if (edIniFile == null) {
            edIniFile = new JTextField();
            edIniFile.setBounds(new Rectangle(80, 4, 469, 26));
            // The INI path is only displayed, and cannot be changed here.
            edIniFile.setEditable(false);
        }
        return edIniFile;
    }

    /**
     * This method initializes edServicePort
     *
     * @return javax.swing.JTextField
     */
    private JTextField getEdServicePort() {
        if (edServicePort == null) {
            edServicePort = new JTextField();
            edServicePort.setBounds(new Rectangle(128, 60, 93, 26));
            edServicePort.setEditable(false);
            edServicePort.setText("");
        }
        return edServicePort;
    }

    /**
     * This method initializes edServiceName
     *
     * @return javax.swing.JTextField
     */
    private JTextField getEdServiceName() {
        if (edServiceName == null) {
            edServiceName = new JTextField();
            edServiceName.setBounds(new Rectangle(128, 32, 185, 26));
            edServiceName.setEditable(false);
            edServiceName.setText("");
        }
        return edServiceName;
    }

    /**
     * This method initializes btnClose
     *
     * @return javax.swing.JButton
     */
    private JButton getBtnClose() {
        if (btnClose == null) {
            btnClose = new JButton();
            btnClose.setBounds(new Rectangle(472, 88, 73, 26));
            btnClose.setText("結束");
            btnClose.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    onClose();
                }
            });
        }
        return btnClose;
    }

    /**
     * This method initializes btnStartService
     *
     * @return javax.swing.JButton
     */
    private JButton getBtnStartService() {
        if (btnStartService == null) {
            btnStartService = new JButton();
            btnStartService.setBounds(new Rectangle(20, 88, 97, 26));
            // Starts disabled, and only the timer enables it, once the service reports
            // SERVICE_STOPPED.
            btnStartService.setEnabled(false);
            btnStartService.setText("啟動服務");
            btnStartService.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    startService();
                }
            });
        }
        return btnStartService;
    }

    /**
     * Refuses, by throwing InvalidClassException, any class descriptor whose name is not
     * "com.welnotix.service.SocketService". Strings in the stream carry no class descriptor and
     * never reach resolveClass, so the String replies read in startService still pass.
     */
    class SafeObjectInputStream extends ObjectInputStream {
        public SafeObjectInputStream(InputStream in) throws IOException {
            super(in);
        }
        
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!desc.getName().equals("com.welnotix.service.SocketService")) {
                throw new InvalidClassException("Unsupported Class: ", desc.getName());
            }
            return super.resolveClass(desc);    
        }
    }

    /**
     * Kept as a field but opened and closed within a single startService call.
     */
    Socket socket = null;
    /**
     * Runs "sc start", then polls up to 301 times, one second apart, for SERVICE_RUNNING. When the
     * service runs, it collects PINs, sends the encrypted LoadIcCard command over the socket and
     * reads the service's reply. A cancelled PIN or a reply not starting "[0]" leads to
     * stopService(false).
     */
    private void startService() {
        String func = className+".startService() ";
        Soos out = null;
        ObjectInputStream in = null;
        try {
            String command = "sc start "+windowsServiceName;
            // exec with a single String splits the command on whitespace, so a service name
            // containing spaces reaches sc as several arguments.
            Process process = Runtime.getRuntime().exec(command);
            logger.debug(func+"執行 "+command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result;
            boolean someError = false;
            String errorMsg = "";
            if (enableServiceLog) {
                logger.debug(func+"執行啟動服務");
            }
            while (true) {
                result = reader.readLine();
                if (result == null) {
                    break;
                }
                result = result.trim();
                logger.debug(func+"返回 "+result);
                if (result.length() == 0) {
                    continue;
                }
                // Lines after the failure marker are appended to its message. This check comes
                // before the marker test, so the marker line is not appended to itself.
                if (someError) {
                    errorMsg += "\n";
                    errorMsg += result;
                }
                // Only a line starting "[SC] StartService" counts as failure. Its message is the
                // text after its first ':'. Example: "[SC] StartService X: Y" gives "Y".
                if (result.startsWith("[SC] StartService")) {
                    someError = true;
                    int index = result.indexOf(":");
                    index ++;
                    errorMsg = result.substring(index).trim();
                }
            }
            reader.close();
            if (someError) {
                throw new Exception(errorMsg);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 啟動失敗 :\n"+e.getMessage());
            logger.error(func+"Windows 服務 : "+windowsServiceName+" 啟動失敗 : "+e.getMessage());
            return;
        }
        // The do-while with --count >= 0 runs for count values 300 down to 0, which is 301 polls,
        // roughly five minutes at one second each.
        int count = 300;
        do {
            int serviceState = ServiceDetect.detect(windowsServiceName);
            if (serviceState == ServiceDetect.SERVICE_RUNNING) {
                boolean pinSuccess = false;
                logger.debug(func+"已經啟動服務");
                // Each PIN dialog gets a fresh JFrame as owner, and setVisible blocks because
                // PasswdForm is modal. A result other than 0 means cancelled or closed. The
                // service is then stopped with no success message, though a stop failure still
                // shows one.
                PasswdForm firstPinForm = new PasswdForm(new JFrame());
                firstPinForm.PresetPasswdForm("請輸入 IC 卡 第一組密碼");
                firstPinForm.setVisible(true);
                if (firstPinForm.getModelResult() != 0) {
                    logger.info(func+"取消作業");
                    JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 啟動作業已取消");
                    stopService(false);
                    return;
                }
                String firstPin = firstPinForm.getPasswd();
                String secondPin = "";
                String sessionKey = "";
                if (bUseTwoPin) {
                    PasswdForm secondPinForm = new PasswdForm(new JFrame());
                    secondPinForm.PresetPasswdForm("請輸入 IC 卡 第二組密碼");
                    secondPinForm.setVisible(true);
                    if (secondPinForm.getModelResult() != 0) {
                        logger.info(func+"取消作業");
                        JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 啟動作業已取消");
                        stopService(false);
                        return;
                    }
                    secondPin = secondPinForm.getPasswd();
                } else {
                    // With a single PIN, this fixed string is still sent as C9Pin, so the service
                    // always receives the same three fields.
                    secondPin = "123456";
                }
                
                try {
                    logger.info(func + "啟動socket port: " + socketServicePort);
                    // Connects to the loopback address on the INI port. out is flushed before the
                    // input stream is built, because the ObjectInputStream constructor blocks
                    // until it reads the stream header from the peer.
                    socket = new Socket("127.0.0.1", socketServicePort);
                    out = new Soos(socket.getOutputStream());
                    out.flush();
                    in = new SafeObjectInputStream(socket.getInputStream());
                               
                    // 取得sessionKey
                    try {
                        // Runs once. Any read failure is swallowed and leaves sessionKey as "",
                        // which loadSessionKey ignores, so key and iv keep whatever they held
                        // before.
                        while (true) {
                            boolean isAdmin = true;
                            if (isAdmin) {
                                sessionKey = (String)in.readObject();
                            }
                            break;
                        }
                    } catch (Exception e) {
                    }                            
                            
                    // The reply arrives as "SessionKey=" followed by hex, and only the hex part is
                    // passed on.
                    sessionKey = sessionKey.replace("SessionKey=", "");
                    loadSessionKey(sessionKey);
                    
                    String str = "", strBuffer = "";
                    // strBuffer collects each full "name=value" string in send order, for example
                    // "ExecCommand=<hex>C7Pin=<hex>C9Pin=<hex>". The MAC is computed over exactly
                    // that concatenation.
                    str = "ExecCommand=" + encryptData("LoadIcCard", key, iv);
                    sendMessage(out, str);    
                    strBuffer += str;
                    
                    str = "C7Pin=" + encryptData(firstPin, key, iv);
                    sendMessage(out, str);    
                    strBuffer += str;
                    
                    str = "C9Pin=" + encryptData(secondPin, key, iv);
                    sendMessage(out, str);    
                    strBuffer += str;
                    String mac = genMac(strBuffer, key, iv);
                    sendMessage(out, "MacValue=" + mac);
                    
                    String result = "";
                    // The outer loop runs once. Strings are read until "bye", and only the last
                    // one starting with "[" is kept. A read error ends the exchange with whatever
                    // result was kept so far.
                    while (true) {
                        try {
                            while (true) {
                                boolean isAdmin = true;
                                if (isAdmin) {
                                    str = (String)in.readObject();
                                }
                                if (str.compareToIgnoreCase("bye") == 0) {
                                    break;
                                }
                                else if (str.startsWith("[")) {
                                    result = str;
                                }
                            }
                            break;
                        } catch (Exception e) {
                            // a closed connection or an unexpected object ends the exchange
                            logger.error(e);
                            break;
                        }
                    }
                    // Only a kept reply starting "[0]" counts as success. Example: "[1]..." or no
                    // bracketed reply at all sends the flow to stopService.
                    if (result.startsWith("[0]")) {
                        pinSuccess = true;
                    }
                }
                catch (ConnectException e){
                	logger.error(func + "連線失敗!ConnectException", e);
                }
                catch (UnknownHostException unknownHost) {
                	logger.error(func + "連線失敗!UnknownHostException", unknownHost);
                }
                catch (IOException ioException) {
                	logger.error(func + "連線失敗!IOException", ioException);
                }
                finally {
                    // Closes in, out and then socket. An IOException from one close skips the
                    // closes after it.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                        
                    } catch (IOException ioException) {
                        logger.error(ioException);
                    }
                }
                
                if (pinSuccess) {
                    JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 已經啟動成功");
                    logger.info(func+"Windows 服務 : "+windowsServiceName+" 已經啟動成功");
                }
                else {
                    stopService(false);
                    JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 啟動失敗, 請檢視 LOG 內容");
                    logger.error(func+"Windows 服務 : "+windowsServiceName+" 啟動失敗, 請檢視 LOG 內容");
                }
                // Returns whatever the PIN exchange gave, so polling ends at the first RUNNING
                // state.
                return;
            }
            // While the service is not yet running, each poll may log its state when
            // enableServiceLog is on.
            if (enableServiceLog) {
                switch (serviceState) {
                    case ServiceDetect.SERVICE_STOPPED:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 已經停止");
                        break;
                    case ServiceDetect.SERVICE_START_PENDING:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 正在啟動中...");
                        break;
                    case ServiceDetect.SERVICE_STOP_PENDING:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 正在停止中...");
                        break;
                    case ServiceDetect.SERVICE_RUNNING:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 已經啟動");
                        break;
                    case ServiceDetect.SERVICE_PAUSED: 
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 已經暫停");
                        break;
                }                    
            }
            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {
                logger.error(e);
            }
        } while (-- count >= 0);
        // Reached after 301 polls without SERVICE_RUNNING. The service is left in whatever state
        // it reached.
        JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 啟動失敗");
    }

    /**
     * Encrypts data with CryptoMethod.desEdeCbcEncrypt using key and iv, keeps only the last 4
     * ciphertext bytes, and returns them as 8 uppercase hex characters. Example: last bytes 0x1A
     * 0x2B 0x3C 0x4D give "1A2B3C4D". It returns "" for null data or when encryption throws, so
     * key and iv must be loaded first. data.getBytes uses the platform's default charset, which
     * must match the service side.
     */
    private String genMac(String data, byte[] key, byte[] iv) {
        String ret = "";
        if (data != null) {
            try {        
                byte[] bytes = CryptoMethod.desEdeCbcEncrypt(data.getBytes(), key, iv);
                byte[] mac = new byte[4];
                int len = bytes.length;
                for (int i=0; i<4; i++) {
                    mac[i] = bytes[len-4+i];
                }
                ret = CryptoMethod.hexEncode(mac).toUpperCase();
            }
            catch (Exception e) {
                logger.error(e);
            }
        }
        return ret;
    }
    
    /**
     * Same encryption as genMac, but returns the whole ciphertext as uppercase hex. On failure it
     * returns "", and callers still send that.
     */
    private String encryptData(String data, byte[] key, byte[] iv) {
        String ret = "";
        if (data != null) {
            try {        
                byte[] bytes = CryptoMethod.desEdeCbcEncrypt(data.getBytes(), key, iv);
                ret = CryptoMethod.hexEncode(bytes).toUpperCase();
            }
            catch (Exception e) {
                logger.error(e);
            }
        }
        return ret;
    }

    /**
     * Write errors are only logged, so startService goes on sending the remaining messages after a
     * failed write.
     */
    void sendMessage(Soos out, String msg) {
        try {
            out.writeObject(msg);
            out.flush();
        }
        catch (IOException ioException) {
            logger.error(ioException);
        }
    }
    
    /**
     * Set only by loadSessionKey, and they persist across startService calls on the same dialog.
     */
    byte[] key = null;
    byte[] iv = null;
    /**
     * Accepts only a 64-character hex string, which decodes to 32 bytes: bytes 0 to 23 become key
     * and bytes 24 to 31 become iv. Any other length leaves key and iv unchanged.
     */
    private void loadSessionKey(String sessionKey) {
        byte[] bytes = null;
        
        // hex string: 24-byte key followed by 8-byte iv
        if (sessionKey.length() == 64) {
            bytes = CryptoMethod.hexDecode(sessionKey);
            key = new byte[24];
            iv  = new byte[8];
            
            for (int i=0; i<key.length; i++) {
                key[i] = bytes[i];
            }
            for (int i=0; i<iv.length; i++) {
                iv[i] = bytes[key.length + i];
            }
        }
    }
    
    /**
     * This method initializes btnStopService
     *
     * @return javax.swing.JButton
     */
    private JButton getBtnStopService() {
        if (btnStopService == null) {
            btnStopService = new JButton();
            btnStopService.setBounds(new Rectangle(120, 88, 97, 26));
            btnStopService.setEnabled(false);
            btnStopService.setText("停止服務");
            btnStopService.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    stopService(true);
                }
            });
        }
        return btnStopService;
    }

    /**
     * isShowMessage false is used when startService stops the service after a cancel or a failure.
     * It suppresses the success dialog and the debug line, but errors and the timeout dialog still
     * show.
     */
    private void stopService(boolean isShowMessage) {
        String func = className+".stopService() ";
        try {
            String command = "sc stop "+windowsServiceName;
            Process process = Runtime.getRuntime().exec(command);
            logger.debug(func+"執行 "+command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result;
            boolean someError = false;
            String errorMsg = "";
            if (isShowMessage && enableServiceLog) {
                logger.debug(func+"執行停止服務");
            }
            while (true) {
                result = reader.readLine();
                if (result == null) {
                    break;
                }
                result = result.trim();
                logger.debug(func+"返回 "+result);
                if (result.length() == 0) {
                    continue;
                }
                if (someError) {
                    errorMsg += "\n";
                    errorMsg += result;
                }
                // Here only "[SC] OpenService" lines mark failure, and the message is everything
                // after the first space. Example: "[SC] OpenService X" gives "OpenService X".
                if (result.startsWith("[SC] OpenService")) {
                    someError = true;
                    int index = result.indexOf(" ");
                    index ++;
                    errorMsg = result.substring(index).trim();
                }
            }
            reader.close();
            if (someError) {
                throw new Exception(errorMsg);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 執行停止服務失敗 :\n"+e.getMessage());
            logger.error(func+"Windows 服務 : "+windowsServiceName+" 停止服務失敗 : "+e.getMessage());
            return;
        }
        // Polls like startService: 301 passes, one second apart, until SERVICE_STOPPED.
        int count = 300;
        do {
            int serviceState = ServiceDetect.detect(windowsServiceName);
            if (serviceState == ServiceDetect.SERVICE_STOPPED) {
                logger.info(func+"已經停止服務");
                if (isShowMessage) {
                    JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 已經停止");
                }
                return;
            }
            if (enableServiceLog) {
                switch (serviceState) {
                    case ServiceDetect.SERVICE_STOPPED:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 已經停止");
                        break;
                    case ServiceDetect.SERVICE_START_PENDING:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 正在啟動中...");
                        break;
                    case ServiceDetect.SERVICE_STOP_PENDING:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 正在停止中...");
                        break;
                    case ServiceDetect.SERVICE_RUNNING:
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 已經啟動");
                        break;
                    case ServiceDetect.SERVICE_PAUSED: 
                        logger.debug(func+"目前 Windows 服務 : "+windowsServiceName+" 已經暫停");
                        break;
                }
            }
            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {
                logger.error(e);
            }
        } while (-- count >= 0);
        JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 停止失敗, 請檢查是否仍有檔案尚未處理完畢");
    }

    /**
     * This method initializes btnPauseService
     *
     * @return javax.swing.JButton
     */
    private JButton getBtnPauseService() {
        if (btnPauseService == null) {
            btnPauseService = new JButton();
            btnPauseService.setBounds(new Rectangle(220, 88, 97, 26));
            btnPauseService.setEnabled(false);
            btnPauseService.setText("暫停服務");
            btnPauseService.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    pauseService();
                }
            });
        }
        return btnPauseService;
    }

    /**
     * Unlike start and stop, there is no polling here. Success is reported as soon as the sc
     * output has no failure line. Blank lines are skipped before logging, so they are not logged.
     */
    private void pauseService() {
        String func = className+".pauseService() ";
        try {
            String command = "sc pause "+windowsServiceName;
            Process process = Runtime.getRuntime().exec(command);
            logger.debug(func+"執行 "+command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result;
            boolean someError = false;
            String errorMsg = "";
            while (true) {
                result = reader.readLine();
                if (result == null) {
                    break;
                }
                result = result.trim();
                if (result.length() == 0) {
                    continue;
                }
                logger.debug(func+"返回 "+result);
                if (someError) {
                    errorMsg += "\n";
                    errorMsg += result;
                }
                // Both OpenService and ControlService lines mark failure, and the text after the
                // first space becomes the message.
                if (result.startsWith("[SC] OpenService") || result.startsWith("[SC] ControlService")) {
                    someError = true;
                    int index = result.indexOf(" ");
                    index ++;
                    errorMsg = result.substring(index).trim();
                }
            }
            reader.close();
            if (someError) {
                throw new Exception(errorMsg);
            }
            logger.info(func+"執行暫停服務");
            JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 已經暫停");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 暫停服務失敗 :\n"+e.getMessage());
            logger.error(func+"Windows 服務 : "+windowsServiceName+" 暫停服務失敗 : "+e.getMessage());
        }
    }

    /**
     * This method initializes btnContinueService
     *
     * @return javax.swing.JButton
     */
    private JButton getBtnContinueService() {
        if (btnContinueService == null) {
            btnContinueService = new JButton();
            btnContinueService.setBounds(new Rectangle(320, 88, 97, 26));
            btnContinueService.setEnabled(false);
            btnContinueService.setText("繼續服務");
            btnContinueService.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    continueService();
                }
            });
        }
        return btnContinueService;
    }

    /**
     * Parses sc output like pauseService, but a non-empty errorMsg serves as the failure flag. The
     * text after the first space of a marker line starts with "OpenService" or "ControlService",
     * so it is never empty.
     */
    private void continueService() {
        String func = className+".continueService() ";
        try {
            String command = "sc continue "+windowsServiceName;
            Process process = Runtime.getRuntime().exec(command);
            logger.debug(func+"執行 "+command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result;
            String errorMsg = "";
            while (true) {
                result = reader.readLine();
                if (result == null) {
                    break;
                }
                result = result.trim();
                if (result.length() == 0) {
                    continue;
                }
                logger.debug(func+"返回 "+result);
                // sc reports a failure on a line "[SC] OpenService FAILED ..." or "[SC] ControlService FAILED ..."
                if (errorMsg.length() > 0) {
                    errorMsg += "\n" + result;
                }
                if (result.startsWith("[SC] OpenService") || result.startsWith("[SC] ControlService")) {
                    errorMsg = result.substring(result.indexOf(" ") + 1).trim();
                }
            }
            reader.close();
            if (errorMsg.length() > 0) {
                throw new Exception(errorMsg);
            }
            logger.info(func+"執行繼續服務");
            JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 已經繼續服務");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(getJContentPane(),"Windows 服務 : "+windowsServiceName+" 繼續服務失敗 :\n"+e.getMessage());
        	logger.error(func+"Exception", e);
        }
    }
}
