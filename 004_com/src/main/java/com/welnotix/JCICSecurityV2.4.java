package com.welnotix;

import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;
import com.welnotix.controller.PasswdForm;
import com.welnotix.pkcs11.intf.jni.lib;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Builds the security settings widgets: partner, P7B and CRL folders, the owner certificate read
 * from an IC card, the CRL distribution URL and CRL download times. Each widget is created lazily
 * by its getter at a fixed position.
 */
public class JCICSecurityV2 implements JCICSecurityIntf {

	final String className = getClass().getSimpleName();
	
	private JTextField edPartnerPath = null;
	private JButton btnPartnerPath = null;
	private JTextField edOwnerCN = null;
	private JTextField edOwnerSubject = null;
	private JTextField edOwnerIssuer = null;
	private JTextField edOwnerSerial = null;
	private JTextField edOwnerNotbefore = null;
	private JTextField edOwnerNotafter = null;
	private JButton btnGetOwnerCert = null;
	private JTextField edP7bPath = null;
	private JButton btnP7bPath = null;
	private JTextField edCRLPath = null;
	private JButton btnCRLPath = null;
	private JTextField edCdpURL = null;
	private JComboBox cbCrlDownloadSchedual = null;
	private JButton btnAddDownloadSchedual = null;
	/**
	 * When true, reading the card asks for a second PIN and logs in with both.
	 */
	private boolean bUseTwoPin = true;
	
	private JButton getBtnPartnerPath() {
		final String func = className + ".getBtnPartnerPath() ";
		if (this.btnPartnerPath == null) {
			btnPartnerPath = new JButton();
			btnPartnerPath.setBounds(new Rectangle(530, 90, 121, 31));
			btnPartnerPath.setText("瀏覽 ...");
			btnPartnerPath.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String folder = "";
					folder = selectFolder();
					// An empty folder string is treated as no selection, so the field and the
					// dirty flag stay unchanged.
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
		// Built once on first call and reused afterwards. The owner fields are read-only and are
		// filled from the card certificate.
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
	 * These are two separate card library instances, and bUseTwoPin decides which one a card read
	 * uses.
	 */
	lib cardlib = new lib();
	lib cardlib2 = new lib();
	private JButton btnService = null;
	
	private JButton getBtnGetOwnerCert() {
		final String func = className + ".getBtnGetOwnerCert() ";
		if (this.btnGetOwnerCert == null) {
			btnGetOwnerCert = new JButton();
			btnGetOwnerCert.setBounds(new Rectangle(290, 210, 101, 31));
			// Starts disabled.
			btnGetOwnerCert.setEnabled(false);
			btnGetOwnerCert.setText("讀取 IC 卡");
			btnGetOwnerCert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					PasswdForm c7Form = new PasswdForm(getJFrame());
					c7Form.PresetPasswdForm("請輸入 IC 卡 第一組密碼");
					c7Form.setVisible(true);
					// Any non-zero dialog result counts as cancel and returns before the card is
					// touched.
					if ( c7Form.getModelResult() != 0 ) {
						logDeb(func + "取消作業");
						return;
					}
					String c7Pin = c7Form.getPasswd();
					
					// Stays empty unless two PINs are in use.
					String c9Pin = "";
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
					
					// Each mode uses its own lib instance, cardlib with two PINs and cardlib2 with
					// one. The same instance must be used through to Logout.
					if ( bUseTwoPin ) {
						cardRet = cardlib.SetTokenType(2);
						logDeb(func + "SetTokenType = " + cardRet);
						
						cardRet = cardlib.GetCardStatus();
						logDeb(func + "GetCardStatus = " + cardRet);
						
						cardRet = cardlib.GetCardType();
						logDeb(func + "GetCardType = " + cardRet);
						
						// Login is called only in two-PIN mode. In single-PIN mode, cardRet still
						// holds the GetCardType result when it is tested below.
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
					if ( bUseTwoPin ) {
						cardRet = cardlib.SelectCert(1);
					} else {
						cardRet = cardlib2.SelectCert(1);
					}
					logDeb(func + "SelectCert = " + cardRet);
					// If SelectCert fails, the owner fields keep their old values and the handler
					// still logs out.
					if ( cardRet == 0 ) {
						if ( bUseTwoPin ) {
							cardCertB64 = cardlib.GetSelectedCertB64();
						} else {
							cardCertB64 = cardlib2.GetSelectedCertB64();
						}
						X509CertificateStructure cert = null; 
						// A certificate that cannot be parsed shows an error and leaves all owner
						// fields unchanged.
						try {
							cert = CryptoMethod.getX509Cert(cardCertB64.getBytes());
						} catch (Exception ex0) {
							JOptionPane.showMessageDialog(getJContentPane(), "IC 卡 憑證格式錯誤"); 
							logDeb(func + "選取 IC 卡憑證格式錯誤 : " + cardCertB64);
							return;
						}
							
						// Only a changed CN marks the form dirty. Subject, issuer, serial and
						// validity dates are refreshed for display without doing so.
						String icCardCN = CryptoMethod.getX509CN(cert);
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
			// Preset CRL distribution point URL shown by default.
			edCdpURL.setText("http://ssl-eval.example/user/ssl/ecplus_revoke11.crl");
			edCdpURL.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					setDirty();
				}
			});
		}
		return edCdpURL;
	}

	private JComboBox getCbCrlDownloadSchedual() {
		if (this.cbCrlDownloadSchedual == null) {
			cbCrlDownloadSchedual = new JComboBox();
			cbCrlDownloadSchedual.setBounds(new Rectangle(220, 190, 191, 31));
			cbCrlDownloadSchedual.setEditable(true);
		}
		return cbCrlDownloadSchedual;
	}

	private JButton getBtnAddDownloadSchedual() {
		final String func = className + ".getBtnAddDownloadSchedual() ";
		if (this.btnAddDownloadSchedual == null) {
			btnAddDownloadSchedual = new JButton();
			btnAddDownloadSchedual.setBounds(new Rectangle(220, 230, 91, 31));
			btnAddDownloadSchedual.setText("加入");
			btnAddDownloadSchedual.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The combo is editable, so the selected item is whatever text was typed. Null
					// or empty means there is nothing to add.
					String time = (String) cbCrlDownloadSchedual.getSelectedItem();
					if (time == null || time.length() == 0) {
						logDeb(func + "沒有指示 CRL 下載時機, 無法加入清單");
						return;
					}
					// Only five-character input goes on, so "7:30" is refused and has to be
					// entered as "07:30".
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
					// Post-increment splits around the colon: for "07:30", index is 2, so strHH
					// takes "07", then index becomes 3 and strMM takes "30".
					String strHH = time.substring(0, index++);
					String strMM = time.substring(index);
					// Out-of-range hours (0-23) or minutes (0-59) are thrown as exceptions so they
					// share the parse-error path. Their message goes only to the debug log.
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
					// An exact string match with an existing entry ends quietly with only a debug
					// log, and the list and dirty flag stay unchanged. Items are cast to String,
					// so the combo must hold only strings.
					for (int i = 0; i < cbCrlDownloadSchedual.getItemCount(); i++) {
						String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);
						if (thisDown.compareTo(time) == 0) {
							logDeb(func + "CRL 下載時機 : " + time + ", 已經存在, 無法加入");
							return;
						}
						schedules.add(thisDown);
					}
					schedules.add(time);
					// Sorting compares strings. For zero-padded HH:MM that order matches time of
					// day, so "09:05" sorts before "18:00".
					Collections.sort(schedules);
					// The list is rebuilt from the sorted copy. The new entry is then reselected
					// and the form marked dirty.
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
	
}
