package com.welnotix;

import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;
import java.awt.Rectangle;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

public class JCICSecurity {
	static Logger logger;
	private JTextField edPartnerPath = null;
	private JComboBox cbCrlDownloadSchedual = null;
	private JButton btnAddDownloadSchedual = null;
	private JButton btnRemoveDownloadSchedual = null;
	private JTextField edSleepTime = null;
	private JTextField edLogPath = null;
	private JButton btnLogPath = null;
	private JComboBox cbSendToNode = null;
	private JButton btnAddSendToNode = null;
	private JButton btnRemoveSendToNode = null;
	private JTextField edSendToCertCN = null;
	private JButton btnSendToCertCN = null;
	private JTextField edSendToInputPath = null;
	private JButton btnSendToInputPath = null;
	private JTextField edSendToOutputPath = null;
	private JTextField edSendToBackupPath = null;


// One SecuritySet per entry of cbSendToNode, kept in the same order
Vector sendList = new Vector();

/**
 * This method initializes cbCrlDownloadSchedual	
 * 	
 * @return javax.swing.JComboBox	
 */
private JComboBox getCbCrlDownloadSchedual() {
	// Created once; later calls return the same instance that the listeners refer to.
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
				String str = (String)cbCrlDownloadSchedual.getSelectedItem();
				if((str == null)||(str.length() == 0))
				{
					logger.debug(func + "沒有指示 CRL 下載時機, 無法加入清單");
					return;
				}
				// Five characters plus the colon check and the range checks below keep the common
				// entries zero-padded, for example "08:30", so the string sort further down also
				// puts them in time order; "8:30" is rejected for length.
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
				// The post-increment moves index past the colon, so "08:30" gives index 2, strHH
				// "08" and strMM "30".
				String strHH  = str.substring(0,index++);
				String strMM = str.substring(index);
				try
				{
					int hh = Integer.parseInt(strHH);
					// Range failures are thrown so they land in the same catch as parse failures
					// and show the same message.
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
				// The list is copied, extended and sorted, then the combo box is refilled, keeping
				// entries sorted and unique by exact string match.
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
				cbCrlDownloadSchedual.removeAllItems();
				for(int i = 0; i < v.size(); i++)
					cbCrlDownloadSchedual.addItem(v.get(i));
				cbCrlDownloadSchedual.setSelectedItem(str);
				// Only a real insertion marks the settings as changed; empty, invalid or duplicate
				// input returns earlier without setDirty.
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
				// Selection is cleared first so removing the matched item cannot leave it
				// selected.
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
		// Default value until the user edits it.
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
					// A non-numeric entry loses its last character, for example "30a" becomes
					// "30"; a single bad character or empty text becomes "0".
					edSleepTime.setText((str.length() > 1 ? str.substring(0,str.length() - 1) : "0"));
				}
				// Called on every key release, even when the text is unchanged.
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
		// Read-only; filled only by the browse button.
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
				// An empty result leaves the current path and the changed state untouched.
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
		cbSendToNode = new JComboBox();
		cbSendToNode.setBounds(new Rectangle(130, 10, 346, 27));
		cbSendToNode.setEditable(true);
		cbSendToNode.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) 
			{ 
				// Fields are cleared first so an index of -1, from typed text not in the list or a
				// cleared selection, leaves them blank.
				int idx = cbSendToNode.getSelectedIndex();
				// The listener uses the edSendTo fields directly, so they must exist before any
				// selection change on this combo box.
				edSendToCertCN.setText("");
				edSendToInputPath.setText("");
				edSendToOutputPath.setText("");
				edSendToBackupPath.setText("");
				if(idx >= 0)
				{
					// Relies on sendList holding one SecuritySet per combo item in the same order.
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
					// Node names must be unique by exact, case-sensitive match; a duplicate is
					// only logged.
					if(set.getNode().compareTo(node) == 0)
					{
						logger.debug(func + "收件方會員帳號 : " + node + ", 已經存在, 不能加入");
						return;
					}
				}
				// The set is added to sendList before the combo item because adding the first item
				// to an empty combo box selects it and fires the listener, which reads sendList at
				// that index.
				SecuritySet set = new SecuritySet("","","","",node);
				sendList.add(set);
				cbSendToNode.addItem(node);
				// Selecting the new node fires the combo listener, which fills the fields from the
				// new, empty set.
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
				// With the selection at -1, the listener only clears the fields and does not read
				// sendList while it and the combo box briefly differ in length.
				cbSendToNode.setSelectedIndex(-1);
				// sendList and the combo box must lose the same position to stay aligned.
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
				String partnerPath = edPartnerPath.getText();
				// The partner certificate folder must be set and exist, because it is the
				// chooser's starting folder.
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
						// A file that does not parse as an X.509 certificate leaves the CN field
						// unchanged.
						cert = CryptoMethod.getX509Cert(fileBytes);
					}
					catch(Exception ex)
					{
						JOptionPane.showMessageDialog(getJContentPane(),
								"選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
						logger.debug(func + "選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
						return;
					}
					String certCN = CryptoMethod.getX509CN(cert);
					// The CN field is read-only, so choosing a certificate is the only way it gets
					// set.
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

}
