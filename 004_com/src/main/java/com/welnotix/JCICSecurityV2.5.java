package com.welnotix;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.welnotix.controller.SecuritySet;
import com.welnotix.controller.TheFileFilter;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

/**
 * Settings panel whose controls are created lazily, each getter building its control once and
 * reusing it.
 */
public class JCICSecurityV2 implements JCICSecurityIntf {

	final String className = this.getClass().getSimpleName();
	static Logger logger = Logger.getLogger(JCICSecurityV2.class);
	private JTextField edPartnerPath = null;
	private JComboBox cbCrlDownloadSchedual = null;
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
	private JButton btnSendToOutputPath = null;
	private JTextField edSendToBackupPath = null;
	private JButton btnSendToBackupPath = null;
	private JTextField edRecvCertCN = null;
	private JTextField edRecvInputPath = null;
	private JButton btnRecvInputPath = null;

	/**
	 * Holds one SecuritySet per send node, matched by getNode(). Items are stored raw and cast
	 * back to SecuritySet on every read.
	 */
	Vector sendList = new Vector();

	private JButton getBtnRemoveDownloadSchedual() {
		// Captured by the listener below, so log lines keep this method's name.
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
					// getSelectedItem can return a value that is not among the items, so it is
					// looked up before removal.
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
					// Clearing the selection first lets removeItem drop an item that is no longer
					// selected. Otherwise the combo box would move the selection to a neighbouring
					// entry.
					cbCrlDownloadSchedual.setSelectedIndex(-1);
					cbCrlDownloadSchedual.removeItem(str);
					logDeb(func + "CRL 下載時機 : " + str + ", 已經移除");		
					setDirty();
				}
			});
		}
		return btnRemoveDownloadSchedual;
	}

	private JTextField getEdSleepTime() {
		if (edSleepTime == null) {
			edSleepTime = new JTextField();
			edSleepTime.setBounds(new Rectangle(160, 10, 41, 31));
			// Default shown until the user edits it. No range or number check is done here.
			edSleepTime.setText("300");
			edSleepTime.addKeyListener(new KeyAdapter () {
				// Every typed key marks the settings dirty, whether or not the text ends up
				// changed.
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
			// Read-only, so the text is set only through the browse button.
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
					// An empty result leaves the field and the dirty flag untouched. A null result
					// would throw here.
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

	private JComboBox getCbSendToNode() {
		if (cbSendToNode == null) {
			cbSendToNode = new JComboBox();
			cbSendToNode.setBounds(new Rectangle(130, 10, 391, 31));
			// Editable, so getSelectedItem can return typed text that is not yet in the list. The
			// add button relies on that to take new node names.
			cbSendToNode.setEditable(true);
			cbSendToNode.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String thisNode = (String)cbSendToNode.getSelectedItem();
					// Fields are blanked before the lookup, so a node that has no entry in
					// sendList shows empty fields.
					edSendToCertCN.setText("");
					edSendToInputPath.setText("");
					edSendToOutputPath.setText("");
					edSendToBackupPath.setText("");
					if (thisNode == null || thisNode.length() <= 0)
						return;
					int count = sendList.size();
					for (int i = 0; i < count; ++i) {
						SecuritySet thisSet = (SecuritySet) sendList.get(i);
						// Exact, case-sensitive match. The first matching entry wins.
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
					// Node names in sendList stay unique, because a duplicate is rejected here
					// before anything is added.
					for (int i = 0; i < sendList.size(); ++i) {
						SecuritySet set = (SecuritySet) sendList.get(i);
						if (set.getNode().compareTo(node) == 0) {
							logDeb(func + "收件方會員帳號 : " + node + ", 已經存在, 不能加入");				
							return;								
						}
					}
					// New node starts with blank settings; only the node name is filled.
					SecuritySet set = new SecuritySet("", "", "", "", node);
					sendList.add(set);
					// Selecting the new node fires the combo listener, which finds the blank set
					// just added and clears the detail fields.
					insertAndSortComboBox(cbSendToNode, node);
					cbSendToNode.setSelectedItem(node);
					logDeb(func + "加入新收件方會員帳號 : " + node);		
					onSendNodeChange();
				}
			});
		}
		return btnAddSendToNode;
	}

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
					// Deselecting first fires the node listener with a null item, which blanks the
					// four detail fields. Without it, removeItem would move the selection to a
					// neighbour and load that node's settings instead.
					cbSendToNode.setSelectedIndex(-1);
					// The entry leaves sendList before the combo item goes, so no listener call
					// can find the removed node's settings.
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
					// The path is checked after the AntiCheckMarxClass call, so both a null and an
					// empty result stop here.
					if (partnerPath == null || partnerPath.length() == 0) {
						JOptionPane.showMessageDialog(getJContentPane(), "沒有設定交易伙伴憑證檔(CER)存放目錄");
						logDeb(func + "沒有設定交易伙伴憑證檔(CER)存放目錄");
						return;
					}
					Fao certPath = new Fao(partnerPath);
					// If the existence check throws, the error is only logged and the file chooser
					// still opens.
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
					if(ret == JFileChooser.APPROVE_OPTION) {
						String certFileName = fileChooser.getSelectedFile().getPath();
						logDeb(func + "選取交易伙伴憑證檔 : " + certFileName);
						byte[] fileBytes = CryptoMethod.localFileRead(certFileName);
						X509CertificateStructure cert = null;
						// A file that does not parse as an X.509 certificate shows a message and
						// returns, leaving the CN field unchanged.
						try {
							cert = CryptoMethod.getX509Cert(fileBytes);

						} catch (Exception ex) {
							JOptionPane.showMessageDialog(getJContentPane(), "選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							logDeb(func + "選取交易伙伴憑證檔 : " + certFileName + " 格式不正確, 不是 x509 憑證");
							return;
						}
						// Only the certificate's CN is kept. It goes into a read-only field, so
						// this button is the only way to set it.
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

	private JButton getBtnSendToInputPath() {
		String func = className +".getBtnSendToInputPath() ";
		if (btnSendToInputPath == null) {
			btnSendToInputPath = new JButton();
			btnSendToInputPath.setBounds(new Rectangle(530, 170, 111, 31));
			btnSendToInputPath.setText("瀏覽 ...");
			btnSendToInputPath.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					String str= selectFolder();
					// An empty result leaves the path unchanged. Any chosen folder is pushed to
					// the current send node through onSendNodeChange.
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

	private JTextField getEdRecvCertCN() {
		if (edRecvCertCN == null) {
			edRecvCertCN = new JTextField();
			edRecvCertCN.setBounds(new Rectangle(130, 90, 391, 31));
			edRecvCertCN.setEditable(true);
			// The later call wins, so this field ends up read-only.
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
}
