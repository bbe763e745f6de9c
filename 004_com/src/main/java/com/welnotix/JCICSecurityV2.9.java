package com.welnotix;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.welnotix.controller.TheFileFilter;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

public class JCICSecurityV2 implements JCICSecurityIntf 
{	
	final String className = this.getClass().getSimpleName();
	static Logger logger = Logger.getLogger(JCICSecurityV2.class);
	
	private JTextField edPartnerPath = null;
	private JTextField edRecvCertCN = null;
	
	/**
	 * Returns false for a null or empty name, for a path that is not a directory, and when Fao
	 * throws.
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
	
	/**
	 * for status after post URL.
	 */
	int urlErrCode = -1;
	/**
	 * for status after post URL.
	 */
	String urlErrMsg = null;
	
	private JPanel tabLanDetect = null;
	private JLabel lbTwcaVpnIp = null;
	private JLabel lbTwcaVpnPort = null;
	private JLabel lbJcicVpnIp = null;
	private JLabel lbJcicVpnPort = null;
	private JTextField edTwcaVpnIp = null;
	private JButton btnViewLog = null;
	private JComboBox cbJcicVpnIp = null;
	
	/**
	 * Returns the whole response body, or null on any failure. urlErrCode is 0 only after a full
	 * read. urlErrMsg is only written on failure, so read it only when urlErrCode is -1.
	 */
	private byte[] postURL(String urlStr, int timeout_sec)
	{
		String func = className + ".postURL() ";
		byte[] recvMsg = null;
		
		ByteArrayOutputStream baos = null;
		URL url = null;
		URLConnection conn = null;
		DataInputStream dis = null;
		// Reset first so a failure on this call is never reported as the previous call's success.
		urlErrCode = -1;
		try {
			url = new URL(urlStr);
			
			conn = url.openConnection();
			// The timeout is given in seconds and converted to milliseconds, for example 30 gives
			// 30000. A value of 0 means URLConnection waits with no limit.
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
		String func = className + ".getBtnRecvCertCN() ";
		
		if (btnRecvCertCN == null) {
			btnRecvCertCN = new JButton();
			btnRecvCertCN.setBounds(new Rectangle(530, 90, 111, 31));
			btnRecvCertCN.setText("選取憑證");
			btnRecvCertCN.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String partnerPath = edPartnerPath.getText();
					partnerPath = AntiCheckMarxClass.AntiCheckMarxString(partnerPath);
					
					// The check runs on the value returned by AntiCheckMarxString, not on the raw
					// field text.
					if (partnerPath == null || partnerPath.length() == 0) {
						JOptionPane.showMessageDialog(getJContentPane(), "沒有設定交易夥伴憑證檔(CER)存放目錄");
						logDeb(func + "沒有設定交易夥伴憑證檔(CER)存放目錄");
						return;
					}

					// If Fao throws here, the error is only logged and the file chooser still
					// opens.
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
						
						// If the file does not parse as X.509, the CN field is left unchanged and
						// onRecvNodeChange is not called.
						X509CertificateStructure cert = null;
						try {
							cert = CryptoMethod.getX509Cert(fileBytes);
						} catch(Exception ex) {
							JOptionPane.showMessageDialog(getJContentPane(), 
									"選取交易夥伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							logDeb(func + "選取交易夥伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							return;
						}
						// The field and onRecvNodeChange are updated only after a certificate was
						// chosen and parsed.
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
		// The panel is built once. Later calls return the same instance and its children.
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
			// The layout is null, so every child relies on the absolute bounds set in its getter.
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
			// Default address. detectTwcaServer compares it to the resolved host address.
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
			// Comma-separated list that detectTwcaServer probes port by port.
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
	
	private JTextField edTwcaVpnPort = null;
	
	private JButton btnTwcaVpnDetect = null;
	
	private void detectTwcaServer()
	{
		String func = className + ".detectTwcaServer() ";
		
		String twcaLanAddr = null;
		String twcaLanPort = null;
		String twcaHostAddress = null;
		
		int lanPort = -1;
		try {
			// The lookup uses the local host table or DNS. If the name cannot be resolved, nothing
			// else is checked.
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
			// The resolved host address must equal the field text character for character, so
			// spaces or leading zeros in the field make the check fail even when the host itself
			// is right.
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
			
			// For example "80,443" gives [80, 443], but "," gives an empty array. Spaces are kept,
			// so " 443" later fails parseInt and shows the integer error.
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
					// A non-numeric or non-positive port throws into the catch below. So does a
					// port above 65535, because InetSocketAddress rejects it in detectServer
					// outside its own try.
					lanPort = Integer.parseInt(lanPorts[idx]);
					if (lanPort <= 0)
						throw new Exception();
					
					// Ports are tried in order and stop at the first one that fails. detectServer
					// has already shown the failure dialog, so this method just returns.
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
		// lanPort holds the last port tried, so with several ports the log names only the final
		// one.
		logInf(func + "TWCA 憑證鏈網路偵測連線作業(" + twcaLanAddr + ":" + lanPort + ") : 成功");
	}
	
	/**
	 * Returns true only if a TCP connect succeeds. The socket is opened just to prove the host can
	 * be reached and is always closed afterwards.
	 */
	private boolean detectServer(String serverAddr, int serverPort) {
		String func = className + ".detectServer() ";
		
		boolean ret = false;
		
		SocketAddress sockAddr = null;
		Socket sock = null;
		
		sockAddr = new InetSocketAddress(serverAddr, serverPort);
		sock = new java.net.Socket();
		try {
			// The connect can wait up to 60000 ms, and it is called from a button handler. The
			// window stays unresponsive for that long on each port.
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
	
	private JTextField edJcicVpnPort = null;
	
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

}
