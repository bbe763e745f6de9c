/*
 * Swing dialog that manages one Windows service named in an INI file: it reads the service name,
 * control port and a log switch from INI lines starting with ';', then drives the service through
 * the Windows sc command to start, stop, pause and continue it. A ServiceDetect thread reports the
 * service state, and a Swing timer polls it each second to decide which of the four action buttons
 * are enabled. Starting waits for the running state, then asks for two IC card passwords. It sends
 * them to the service over a local socket as encrypted String objects followed by a MAC, using a
 * key and iv that the service sends first. If that exchange does not report success, or a password
 * prompt is cancelled, the service is stopped again.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Modal dialog whose constructor does all of the setup; the sc calls and polling loops run on the
 * Swing event thread, so the dialog does not respond while a start or stop is waiting.
 */
public class ServiceForm extends JDialog {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Static, and assigned from the JCICSecurity object in each constructor, so every instance
	 * logs through the logger set by the most recent construction.
	 */
	static Logger logger = null;

	/**
	 * Builds the UI, shows the INI path and loads the INI before any check, because the checks
	 * read the fields that loadProperty fills. A missing name or a negative port leaves the
	 * defaults "" and -1 in place; the constructor then returns before creating detect and timer,
	 * so the buttons stay disabled and onClose sees a null detect.
	 */
	@SuppressWarnings("deprecation")
	public ServiceForm(Frame owner, JCICSecurity jcic) {
		super(owner);
		String func = "ServiceForm() "; 
		String iniFileName = jcic.getWorkingIniFile();
		logger = jcic.getLogger();
		
		this.initialize();
		this.edIniFile.setText(iniFileName);
		this.loadProperty(iniFileName);
		if (windowsServiceName == null || windowsServiceName.length() == 0) {
			JOptionPane.showMessageDialog(getJContentPane(), "INI檔(" + iniFileName + ")內容不正確, 不是 JCICSecurityService 用途");
			logger.error(func + "INI檔(" + iniFileName + ")內容不正確, 不是 JCICSecurityService 用途");
			return;
		}
		if (socketServicePort < 0) {
			JOptionPane.showMessageDialog(getJContentPane(), "INI檔(" + iniFileName + ")內容不正確, 不是 JCICSecurityService 用途");
			logger.error(func + "INI檔(" + iniFileName + ")內容不正確, 不是 JCICSecurityService 用途");
			return;
		}
		this.edServiceName.setText(windowsServiceName);
		this.edServicePort.setText(Integer.toString(socketServicePort));
		// The detector thread is created and started once per dialog; the timer below and both
		// wait loops in startService and stopService read its state.
		this.detect = new ServiceDetect(windowsServiceName);
		detect.start();
		try {
			Thread.sleep(1000);
		}
		catch (Exception e) {
		}
		// The first tick fires one second after start, so the first poll comes at least two
		// seconds after the detector starts, counting the sleep above.
		timer = new Timer(1000, new ActionListener() {
			@SuppressWarnings("deprecation")
			public void actionPerformed(ActionEvent evt) {
				// Each tick first disables all four buttons and then enables only those that fit
				// the state, so the pending states and any value without a case leave every button
				// disabled.
				int state = detect.getServiceState();
				btnStartService.setEnabled(false);
				btnStopService.setEnabled(false);
				btnPauseService.setEnabled(false);
				btnContinueService.setEnabled(false);
				// 服務狀態 : -1 尚未安裝, 1 已停止, 2 啟動中, 3 停止中, 4 已啟動, 7 已暫停
				switch (state) {
				case ServiceDetect.SERVICE_STOPPED:
					btnStartService.setEnabled(true);
					break;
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
				case -1:
					// The timer is stopped before the message is shown, so the "not installed"
					// dialog appears only once instead of on every later tick.
					timer.stop();
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + windowsServiceName + " 尚未安裝");
					logger.error(func + "Windows 服務 : " + windowsServiceName + " 尚未安裝");
					break;
				}
			}
		});
		timer.start();
	}
	
	/**
	 * Set only once the INI has been checked; onClose tests it for null because an early return in
	 * the constructor never creates it.
	 */
	ServiceDetect detect = null;
	/**
	 * Stops the detector thread and waits for it before disposing, so no poll runs against a
	 * disposed dialog.
	 */
	private void onClose() {
		if (detect != null) {
			detect.stopAndWaitForService();
		}
		this.dispose();
	}
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel lbIniFile = null;
	private JTextField edIniFile = null;
	private JLabel lbServicePort = null;
	private JTextField edServicePort = null;
	private JLabel lbServiceName = null;
	private JTextField edServiceName = null;
	private JButton btnClose = null;
	private Timer timer;
	/**
	 * An empty name and a port of -1 are the "not configured" values that the constructor checks
	 * after loadProperty.
	 */
	String windowsServiceName = "";
	int socketServicePort = -1;
	private JButton btnStartService = null;
	private JButton btnStopService = null;
	private JButton btnPauseService = null;
	private JButton btnContinueService = null;
	/**
	 * Set true only by an EnableServiceLog=true INI line; it gates the extra debug lines in
	 * startService and stopService.
	 */
	@SuppressWarnings("deprecation")
	boolean enableServiceLog = false;
	String message;
	/**
	 * Reads the INI line by line and handles only lines that start with ';' and contain '='. The
	 * key is the text before the first '=', including the ';'. Keys compare case-insensitively,
	 * and a later duplicate overwrites an earlier one. A missing file shows a message and leaves
	 * every field at its default.
	 */
	@SuppressWarnings("deprecation")
	private void loadProperty(String iniFile) {
		String func = "loadProperty() ";
		File propertyFile = new File(iniFile);
		if (!propertyFile.exists()) {
			JOptionPane.showMessageDialog(getJContentPane(), "INI檔(" + iniFile + ")不存在");
			logger.error(func + "INI檔(" + iniFile + ")不存在");   
			return;
		}
		String buffer = null;
		try {
            BufferedReader propertyBuffer = new BufferedReader(new FileReader(propertyFile));  
            String name;
            String str;
            String value;
            while ((buffer = propertyBuffer.readLine()) != null) {  
            	buffer = buffer.trim();
                if (buffer.length() > 0) {
                	logger.debug(func + "讀取內容 : " + buffer);
                	// 只處理以 ; 開頭的設定行
                	if (buffer.startsWith(";")) {
                		// str is used only for the '#' test; the key and value are taken from the
                		// whole trimmed buffer.
                		str = buffer.substring(1).trim();
                		if (str.startsWith("#"))  //# 開頭 表示略過
                			continue;
		                // A ';' line without '=' is a comment and is skipped.
		                int index = buffer.indexOf("=");
		                if (index < 0)
		                	continue;
		                // Example: ";ServicePort = 9000" gives name ";ServicePort" and value
		                // "9000". "; ServicePort=9000" gives name "; ServicePort", which matches
		                // no key, so a space after ';' makes the line ignored.
		                name = buffer.substring(0, index++).trim();
		                value = buffer.substring(index).trim();
		                if (name.compareToIgnoreCase(";ServiceDisplayName") == 0)
		                	this.windowsServiceName = value;
		                else if (name.compareToIgnoreCase(";ServicePort") == 0)
		                	this.socketServicePort = Integer.parseInt(value);
		                else if (name.compareToIgnoreCase(";EnableServiceLog") == 0) {
		                	// Only a case-insensitive "true" changes the flag; any other value
		                	// leaves it as it was, so it is never set back to false.
		                	if (value.toLowerCase().compareTo("true") == 0)
		                		this.enableServiceLog = true;
		                }
                	}
                }
            }
            propertyBuffer.close();
		}
		catch(Exception e) {
			// buffer still holds the line being read when the failure happened, which gives the
			// log the offending line.
			logger.error(func + "設定檔讀取失敗 : " + iniFile + "@ " + buffer , e);
			return;
		}
	}
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// Fixed size that fits the absolute bounds given to the components in getJContentPane.
		this.setSize(562, 159);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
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
		// Builds the panel once and returns the same instance later, so the message dialogs that
		// use it as parent do not rebuild the UI.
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
			// With no layout manager each component is placed only by its setBounds rectangle.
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
			// Every action button starts disabled; only the timer in the constructor enables them
			// once a state is known.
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
	 * Kept as a field across calls; each start reassigns it, and the finally block in startService
	 * closes it.
	 */
	Socket socket = null;
	/**
	 * Runs "sc start", treats a "[SC] StartService" line as failure, then polls the detector until
	 * it reports running. Once running, it collects two passwords, sends them to the service and
	 * shows success, or stops the service again on cancel or failure.
	 */
	private void startService() {
		String func = "startService() ";
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try {
			String command = "sc start " + this.windowsServiceName;
			Process process = Runtime.getRuntime().exec(command);
			logger.debug(func + "執行 " + command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result;
			boolean someError = false;
			String errorMsg = "";
			if (enableServiceLog) {
				logger.debug(func + "執行啟動服務");
			}
			while ((result = reader.readLine()) != null) {
				result = result.trim();
				logger.debug(func + "返回 " + result);
				if (result.length() == 0)
					continue;
				if (someError) {
					errorMsg += "\n";
					errorMsg += result;
				}
				// Example: a line "[SC] StartService X: Y" sets errorMsg to "Y", and every later
				// non-empty line is added on its own line.
				if (result.startsWith("[SC] StartService")) {
					someError = true;
					int index = result.indexOf(":");
					index++;
					errorMsg = result.substring(index).trim();
				}
			}
			reader.close();
			if (someError) {
				throw new Exception(errorMsg);
			}
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 啟動失敗 :\n" + e.getMessage());
			logger.error(func + "Windows 服務 : " + this.windowsServiceName + " 啟動失敗 : " + e.getMessage());
			return;
		}
		// Count starts at 300 and drops after each one-second sleep; the loop gives up when it
		// goes below zero, after 301 polls that were not running, about five minutes.
		int count = 300;
		int serviceState;
		while (true) {
			serviceState = detect.getServiceState();
			// 4 : 服務已啟動
			if (serviceState != ServiceDetect.SERVICE_RUNNING) {
				if (enableServiceLog) {
					switch (serviceState) {
					case ServiceDetect.SERVICE_STOPPED:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 已經停止");
						break;
					case ServiceDetect.SERVICE_START_PENDING:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 正在啟動中...");
						break;
					case ServiceDetect.SERVICE_STOP_PENDING:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 正在停止中...");
						break;
					case ServiceDetect.SERVICE_RUNNING:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 已經啟動");
						break;
					case ServiceDetect.SERVICE_PAUSED:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 已經暫停");
						break;
					}
				}
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {
				}
				count--;
				if (count < 0) {
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 啟動失敗");
					break;
				}
			}
			else {
				logger.debug(func + "已經啟動服務");
				// Each prompt is shown modal, so setVisible blocks until the user closes it;
				// getModelResult and getPasswd are read only after that.
				PasswdForm c7Form = new PasswdForm(new JFrame());
				c7Form.PresetPasswdForm("請輸入 IC 卡 第一組密碼");
				c7Form.setVisible(true);
				// 非 0 表示取消
				if (c7Form.getModelResult() != 0) {
					// 回報停止服務
					logger.debug(func + "取消作業");
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 啟動作業已取消");
					// Cancelling stops the just-started service without the "stopped" message, so
					// the service does not keep running without the passwords.
					this.stopService(false);
					return;
				}
				String c7Pin = c7Form.getPasswd();
				PasswdForm c9Form= new PasswdForm(new JFrame());
				c9Form.PresetPasswdForm("請輸入 IC 卡 第二組密碼");
				c9Form.setVisible(true);
				if (c9Form.getModelResult() != 0) {
					// 回報停止服務
					logger.debug(func + "取消作業");
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 啟動作業已取消");
					this.stopService(false);
					return;
				}
				String c9Pin = c9Form.getPasswd();
				boolean pinSuccess = false;
				// 進行連線
				try { 
					//建立連接
					socket = new Socket("127.0.0.1", this.socketServicePort);
					//取得輸出串流
					out = new ObjectOutputStream(socket.getOutputStream()); 
					// The output stream header is written and flushed before the input stream is
					// built, because the ObjectInputStream constructor blocks until it reads the
					// peer's header; if both sides waited for input first, neither would proceed.
					out.flush();
					
					//取得輸入串流
					in = new ObjectInputStream(socket.getInputStream()) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Only java.lang.String may be deserialized from the service; any
							// other class, or a proxy below, throws InvalidClassException, so each
							// readObject here returns a String or fails.
							if (!String.class.getName().equals(desc.getName()))
								throw new InvalidClassException(desc.getName(), "unexpected class in stream");
							return super.resolveClass(desc);
						}
						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("proxy", "unexpected class in stream");
						}
					}; 
					//接收回傳內容
			        String sessionKey = ""; 
			        try {
						// If this read fails, sessionKey stays "", loadSessionKey leaves key and
						// iv as they were, and the encrypted fields below are built with those
						// values.
						sessionKey = (String) in.readObject();
					} catch (Exception e) {
						e.printStackTrace();
					}
			        sessionKey = sessionKey.replace("SessionKey=", "");
			        this.loadSessionKey(sessionKey);
			        String str = "";
			        String strBuffer = "";
			        // Each field goes out as its own String object in the form name=uppercase hex
			        // ciphertext, in the order command, first password, second password.
			        str = "ExecCommand=" + encryptData("LoadIcCard", this.key, this.iv);
			        this.sendMessage(out, str);
			        strBuffer += str;
			        str = "C7Pin=" + encryptData(c7Pin, this.key, this.iv);
			        this.sendMessage(out, str);
			        strBuffer += str;
			        str = "C9Pin=" + encryptData(c9Pin, this.key, this.iv);
			        this.sendMessage(out, str);
			        strBuffer += str;
			        // The MAC covers the three sent strings joined in send order with their name
			        // prefixes, as built in strBuffer, and is sent last under the name MacValue.
			        String mac = this.genMac(strBuffer, this.key, this.iv);
					this.sendMessage(out, "MacValue=" + mac);
			        
			        String msg = "";
			        String result = "";
			        // 讀取回應直到收到 bye, 以 [ 開頭者為執行結果
			        while (true) {
			        	try {
			        		msg = (String)in.readObject();
							if(msg.compareToIgnoreCase("bye") == 0){  
				                break;  
				            }  
							else if (msg.startsWith("[")) {
								result = msg;
							}
						} catch (Exception e) {
							// a closed connection or an unexpected object ends the exchange
							e.printStackTrace();
							break;
						} 
			        }
			        // 回傳內容以 [0] 開頭表示成功
			        if (result.startsWith("[0]"))
			        	pinSuccess = true;
				}
				catch (ConnectException e) {
					logger.debug(func + "連線失敗!");
				}
				catch (UnknownHostException unknownHost) {
					System.err.println("You are trying to connect to an unknown host!");
				}
				catch (IOException ioException) {
					ioException.printStackTrace();
				}
				finally {
					// Closes in the reverse order of creation; each null check covers a failure
					// that happened before that stream or socket was made.
					try { 
			            if (in != null)
			            		in.close(); 
			            if (out != null )
			            		out.close(); 
			            if (socket != null) 
			            		socket.close();
					} 
					catch(IOException ioException) { 
						ioException.printStackTrace();  
					} 
				} 
				if (pinSuccess) {
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 已經啟動成功");
					logger.error(func + "Windows 服務 : " + this.windowsServiceName + " 已經啟動成功");
				}
				else {
					this.stopService(false);
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 啟動失敗, 請檢視 LOG 內容");
					logger.error(func + "Windows 服務 : " + this.windowsServiceName + " 啟動失敗, 請檢視 LOG 內容");
				}
				// Leaves the polling loop after one exchange, whether or not it succeeded.
				break;
			}
		}
	}
	
	/**
	 * Encrypts data with key and iv and keeps only the last four ciphertext bytes as uppercase
	 * hex, so a MAC is 8 characters. Null data, or any exception, including a ciphertext shorter
	 * than four bytes, yields "".
	 */
	private String genMac(String data, byte[] key, byte[] iv) {
		String ret = "";
		if (data != null) {
			try {
				byte[] bytes = CryptoMethod.desEdeCbcEncrypt(data.getBytes(), key, iv);
				// 取密文最後 4 bytes 作為 MAC
				byte[] mac = new byte[4];
				int len = bytes.length;
				for (int i = 0; i < 4; i++) 
					mac[i] = bytes[len - 4 + i]; 
				ret = CryptoMethod.hexEncode(mac).toUpperCase();
			}
			catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * Returns the whole ciphertext as uppercase hex; null data or any exception from the
	 * encryption yields "", and that empty value is still sent after its name prefix.
	 */
	private String encryptData(String data, byte[] key, byte[] iv) {
		String ret = "";
		if (data != null) {
			try {
				byte[] bytes = CryptoMethod.desEdeCbcEncrypt(data.getBytes(), key, iv);
				ret = CryptoMethod.hexEncode(bytes).toUpperCase();
			}
			catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * A failed write is only printed, so the caller goes on sending the remaining fields and then
	 * waits for replies.
	 */
	void sendMessage(ObjectOutputStream out, String msg){
        try {  
            out.writeObject(msg);
            out.flush();
        }  
        catch(IOException ioException) {
        	ioException.printStackTrace();  
        }  
         
    } 
	
	/**
	 * Filled by loadSessionKey and read by encryptData and genMac; they hold the current session's
	 * values only after a session key of the right length has arrived.
	 */
	byte[] key = null;
	byte[] iv = null;
	
	private void loadSessionKey(String sessionKey) {
		byte[] bytes = (byte[])null;
		// 前 24 bytes 為 key, 後 8 bytes 為 iv
		if (sessionKey.length() == (24 + 8) * 2) {
			bytes = CryptoMethod.hexDecode(sessionKey);
			key = new byte[24];
			iv = new byte[8];
			for (int i = 0; i < key.length; i++)
				key[i] = bytes[i];
			for (int i = 0; i < iv.length; i++)
				iv[i] = bytes[key.length + i];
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
					// A stop from the button shows the "stopped" message; the calls from
					// startService pass false to suppress it.
					stopService(true);
				}
			});
		}
		return btnStopService;
	}

	@SuppressWarnings("deprecation")
	private void stopService(boolean isShowMessage) {
		String func = "stopService() ";
		try {
			
			String command = "sc stop " + this.windowsServiceName;
			Process process = Runtime.getRuntime().exec(command);
			logger.debug(func + "執行 " + command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result;
			boolean someError = false;
			String errorMsg = "";
			if (enableServiceLog) {
				logger.debug(func + "執行停止服務");
			}
			while ((result = reader.readLine()) != null) {
				result = result.trim();
				logger.debug(func + "返回 " + result);
				if (result.length() == 0)
					continue;
				if (someError) {
					errorMsg += "\n";
					errorMsg += result;
				}
				// Here the error text starts after the first space, so "[SC] OpenService FAILED"
				// becomes "OpenService FAILED", with later lines added on new lines.
				if (result.startsWith("[SC] OpenService")) {
					someError = true;
					int index = result.indexOf(" ");
					index++;
					errorMsg = result.substring(index).trim();
				}
			}
			reader.close();
			if (someError) {
				throw new Exception(errorMsg);
			}
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 執行停止服務失敗 :\n" + e.getMessage());
			logger.error(func + "Windows 服務 : " + this.windowsServiceName + " 停止服務失敗 : " + e.getMessage());
			return;
		}
		int count = 300;
		int serviceState;
		while (true) {
			serviceState = detect.getServiceState();
			// 1 : 服務已停止
			if (serviceState != ServiceDetect.SERVICE_STOPPED) {
				if (enableServiceLog) {
					switch (serviceState) {
					case ServiceDetect.SERVICE_STOPPED:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 已經停止");
						break;
					case ServiceDetect.SERVICE_START_PENDING:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 正在啟動中...");
						break;
					case ServiceDetect.SERVICE_STOP_PENDING:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 正在停止中...");
						break;
					case ServiceDetect.SERVICE_RUNNING:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 已經啟動");
						break;
					case ServiceDetect.SERVICE_PAUSED:
						logger.debug(func + "目前 Windows 服務 : " + windowsServiceName + " 已經暫停");
						break;
					}
				}
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {
				}
				count--;
				if (count < 0) {
					// After the limit the method only shows a message and returns; the service may
					// still be stopping, and the timer keeps updating the buttons.
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 停止失敗, 請檢查是否仍有檔案尚未處理完畢");
					break;
				}
			}
			else {
				logger.debug(func + "已經停止服務");
				if (isShowMessage)
					JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 已經停止");
				break;
			}
		}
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
	 * Runs "sc pause" and reports success as soon as sc ends without a failure line; unlike start
	 * and stop it does not wait for the detector to report paused.
	 */
	private void pauseService() {
		String func = "pauseService() ";
		try {
			String command = "sc pause " + this.windowsServiceName;
			Process process = Runtime.getRuntime().exec(command);
			logger.debug(func + "執行 " + command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result;
			boolean someError = false;
			String errorMsg = "";
			while ((result = reader.readLine()) != null) {
				result = result.trim();
				if (result.length() == 0)
					continue;
				logger.debug(func + "返回 " + result);
				if (someError) {
					errorMsg += "\n";
					errorMsg += result;
				}
				// Either an OpenService or a ControlService failure line counts; the text after
				// the first space and every following line form the message.
				if (result.startsWith("[SC] OpenService") || result.startsWith("[SC] ControlService")) {
					someError = true;
					int index = result.indexOf(" ");
					index++;
					errorMsg = result.substring(index).trim();
				}
			}
			reader.close();
			if (someError) {
				throw new Exception(errorMsg);
			}
			logger.debug(func + "執行暫停服務");
			JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 已經暫停");
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 暫停服務失敗 :\n" + e.getMessage());
			logger.error(func + "Windows 服務 : " + this.windowsServiceName + " 暫停服務失敗 : " + e.getMessage());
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
	 * Mirrors pauseService with "sc continue", reporting success when sc ends without a failure
	 * line and not waiting for the detector.
	 */
	private void continueService() {
		String func = "continueService() ";
		try {
			String command = "sc continue " + this.windowsServiceName;
			Process process = Runtime.getRuntime().exec(command);
			logger.debug(func + "執行 " + command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result;
			String errorMsg = "";
			// sc reports a failure on a line "[SC] OpenService FAILED ..." or "[SC] ControlService
			// FAILED ..."; its text after the first space and the lines after it are shown.
			while ((result = reader.readLine()) != null) {
				result = result.trim();
				if (result.length() == 0)
					continue;
				logger.debug(func + "返回 " + result);
				// errorMsg itself serves as the failure flag; it cannot stay empty after a failure
				// line, because the text after that line's first space begins with the non-empty
				// service word.
				if (errorMsg.length() > 0)
					errorMsg += "\n" + result;
				if (result.startsWith("[SC] OpenService") || result.startsWith("[SC] ControlService"))
					errorMsg = result.substring(result.indexOf(" ") + 1).trim();
			}
			reader.close();
			if (errorMsg.length() > 0)
				throw new Exception(errorMsg);
			logger.debug(func + "執行繼續服務");
			JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 已經繼續服務");
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(getJContentPane(), "Windows 服務 : " + this.windowsServiceName + " 繼續服務失敗 :\n" + e.getMessage());
			logger.error(func + "Exception" , e);			
		}
	}
}
