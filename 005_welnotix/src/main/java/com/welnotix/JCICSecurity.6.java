package com.welnotix;

import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

public class JCICSecurity {

	static Logger logger;
	
	private JFrame jFrame = null;
	private JPanel jContentPane = null;
	private JLabel lbIniFileName = null;
	private JButton btnSave = null;
	private JTextField edPartnerPath = null;
	private JTextField edP7bPath = null;
	private JTextField edCdpURL = null;
	private JComboBox cbSendToNode = null;
	private JTextField edSendToCertCN = null;
	private JTextField edSendToInputPath = null;
	private JTextField edSendToOutputPath = null;
	private JTextField edSendToBackupPath = null;
	private JTextField edRecvCertCN = null;
	private JTextField edRecvInputPath = null;
	private JTextField edRecvOutputPath = null;
	private JTextField edRecvBackupPath = null;
	private JTextField edRaRule = null;
	private JComboBox cbRecvNode = null;
	private JTextField edJcicP7bUrl = null;
	private JButton btnReloadP7B = null;

	private String workingPath = null;
	Vector sendList = new Vector();
	Vector recvList = new Vector();
	private JButton btnService = null;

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

					String p7bUrl = edJcicP7bUrl.getText();
					if (p7bUrl == null || p7bUrl.length() == 0) {

						JOptionPane.showMessageDialog(getJContentPane(), "沒有指明憑證鏈下載點, 無法設定作業模式!");
						logger.error(func + "沒有指明憑證鏈下載點, 無法設定作業模式");
						return;
					}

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
					// Only file, http and https are handled; any other scheme returns without a
					// message.
					if (scheme.compareToIgnoreCase("file") == 0) {

						p7bFileName = new String(uri.getPath()); 
						if (p7bFileName.startsWith("/")) {
							p7bFileName = p7bFileName.substring(1);
						}
						logger.info(func + "憑證鏈下載點 path = " + p7bFileName);
						ret = loadP7bFileName(p7bFileName);

					} else if (scheme.compareToIgnoreCase("http") == 0 ||
							scheme.compareToIgnoreCase("https") == 0) {

						// A download goes to workingPath plus "JCIC.P7B", e.g. "C:\jcic" becomes
						// "C:\jcic\JCIC.P7B".
						p7bFileName = workingPath;
						if (!p7bFileName.endsWith("\\"))
							p7bFileName += "\\";
						p7bFileName += "JCIC.P7B";
						
						// 如果過去有下載過 JCIC.P7B 要刪除它
						if (CryptoMethod.localFileExist(p7bFileName)) {
							CryptoMethod.localFileDelete(p7bFileName);
						}

						byte[] p7bBytes = postURL(p7bUrl, 600);
						// Success is judged by urlErrCode set by postURL, with 0 meaning success,
						// not by the returned bytes.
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

							// The file can still fail to open after the exists() check above, so
							// that case is reported the same way.
							JOptionPane.showMessageDialog(getJContentPane(), "憑證鏈檔(" + p7bFileName + ")不存在, 無法設定作業模式!");
							logger.error(func + "憑證鏈檔(" + p7bFileName + ")不存在, 無法設定作業模式!");
							return ret;
						}

						baos = new ByteArrayOutputStream();
						// done is set only on end of file. A read error breaks out with done still
						// false and the load stops.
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

							byte[] ku = CryptoMethod.getX509KeyUsageBytes(certs[i]);
							
							// 排除 CA 憑證 (keyCertSign / cRLSign)
							if ((ku[0] & (byte)0x04) == (byte)0x04 ||
								(ku[0] & (byte)0x02) == (byte)0x02)
								continue;

							logger.info(func + "certs[" + i + "] 是 EE 憑證");
							
							// 檢查是否是 加解密憑證
							if ((ku[0] & (byte)0x10) == (byte)0x10 ||
								(ku[0] & (byte)0x20) == (byte)0x20) {
								
								// Every matching certificate is saved, but eeCert keeps only the
								// last match. The rule and CDP below come from that last match.
								eeCert = certs[i];
								// A failed save here only shows a message and does not stop the
								// load.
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
						if (!p7bName.endsWith(".P7B")) {
							p7bName += ".P7B";
						}
						
						p7bFileName = P7BPath + "\\" + p7bName;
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
						// The issuer DN attributes are given an I_ prefix, e.g. "C=TW, O=X, OU=Y,
						// CN=Z" becomes "I_C=TW, I_O=X, I_OU=Y, I_CN=Z". Matching is plain
						// substring, so any "C=" or "O=" inside a value is rewritten too.
						rule = rule.replaceAll("C=", "I_C=");
						rule = rule.replaceAll("O=", "I_O=");
						rule = rule.replaceAll("OU=", "I_OU=");
						rule = rule.replaceAll("CN=", "I_CN=");
						
						edRaRule.setText(rule);
						JOptionPane.showMessageDialog(getJContentPane(), "寄件及收件方憑證過濾條件 : 已設定完成!");

						// 廢止清單(CRL)下載點 URL
						String cdp = CryptoMethod.getX509CrlDistributionPoint(eeCert);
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

			// The file name is CN-serial.crt. isPlainFileName rejects a CN that would put the file
			// outside partnerPath.
			String eeCertBaseName = eeCertCN + "-" + eeCertSerial + ".crt";
			if (!isPlainFileName(eeCertBaseName)) {

				JOptionPane.showMessageDialog(getJContentPane(), "EE 憑證檔名稱(" + eeCertBaseName + ")錯誤, 無法設定作業模式!");
				logger.error(func + "EE 憑證檔名稱(" + eeCertBaseName + ")錯誤!");
				return;
			}

			String eeCertFileName = partnerPath + "\\" + eeCertBaseName;
			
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




	/**
	 * True only for a non-empty name with no directory part, e.g. "a/b-1.crt" gives getName()
	 * "b-1.crt" and is rejected.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && new File(name).getName().equals(name);
	}

	private JFrame getJFrame() {
		if (jFrame == null) {
			jFrame = new JFrame();
			// Closing the window ends the whole JVM.
			jFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			jFrame.setSize(640, 480);
			jFrame.setResizable(false);
			jFrame.setFont(new java.awt.Font("細明體", java.awt.Font.PLAIN, 12));
			jFrame.setContentPane(getJContentPane());
			jFrame.setTitle("JCICSecurity 控制台");
		}
		return jFrame;
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			lbIniFileName = new JLabel();
			lbIniFileName.setText("設定檔 :");
			lbIniFileName.setSize(new Dimension(60, 26));
			lbIniFileName.setLocation(new Point(10, 10));
			jContentPane = new JPanel();
			// A null layout means every child relies on its own absolute bounds.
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

	/**
	 * The dirty state is held solely in whether the save button is enabled.
	 */
	private boolean isDirty() {
		return btnSave.isEnabled();
	}

	/**
	 * Unsaved changes enable Save and disable the service button until the settings are saved.
	 */
	final void setDirty() {
		btnSave.setEnabled(true);
		btnService.setEnabled(false);
	}

	/**
	 * Returns "" when the dialog is cancelled. The dialog starts in workingPath.
	 */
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

	/**
	 * Copies the four send-to fields into the first entry whose node equals the selected item and
	 * marks data changed. Nothing happens if no entry matches.
	 */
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

	/**
	 * Same as onSendNodeChange, for the receive-side fields and recvList.
	 */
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

}
