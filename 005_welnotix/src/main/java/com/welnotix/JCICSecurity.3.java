package com.welnotix;

import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import com.welnotix.pkcs11.intf.jni.lib;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import org.apache.log4j.Logger;

/**
 * Swing settings window. Each getXxx method creates its component on the first call and returns
 * the same instance afterwards, so panels can call the getters in any order.
 */
public class JCICSecurity {
	static Logger logger;

	String iniFileName = null;
	private JTabbedPane tabEdit = null;
	private JButton btnSave = null;
	private JButton btnExit = null;
	private JPanel tabService = null;
	private JPanel tabOwner = null;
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

	private JTextField edP7bPath = null;
	private JButton btnP7bPath = null;
	private JTextField edCRLPath = null;
	private JButton btnCRLPath = null;
	private JTextField edCdpURL = null;
	private JComboBox cbCrlDownloadSchedual = null;
	private JLabel lbSleepTime = null;
	private JLabel jLabel = null;
	private JLabel lbLogPath = null;
	private JComboBox cbSendToNode = null;
	private JLabel lbRaRule = null;
	private JTextField edRaRule = null;
	private JLabel lbExecSendCommand = null;
	private JLabel lbExecRecvCommand = null;
	private JComboBox cbRecvNode = null;

	private ServiceDetect detect = null;
	private Timer timer;

	/**
	 * These lists are kept alongside cbSendToNode and cbRecvNode and are cleared together with
	 * them after a save.
	 */
	Vector sendList = new Vector<>();
	Vector recvList = new Vector<>();

	/**
	 * 產生存檔按鈕.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBtnSave() {
		// Prefix for log lines, so each entry shows which handler wrote it.
		String func = this.getClass().getName() + ".getBtnSave() ";
		if (btnSave == null) {
			btnSave = new JButton();
			// Save spans x 430 to 526, leaving a 4 px gap before Exit at x 530.
			btnSave.setBounds(new java.awt.Rectangle(430, 415, 96, 26));
			btnSave.setEnabled(false);
			btnSave.setText("存檔");
			btnSave.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					logger.debug(func + "執行存檔");
					// doSave must run before the widgets below are cleared, or it would write the
					// emptied fields and combo boxes instead of what was on screen.
					doSave();
					
					// The combo boxes and their Vector lists are emptied before loadPropertyFile
					// runs, so the reload starts from empty lists.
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
					
					// The file is reloaded right after saving, so the screen shows what was
					// written. Editing is switched back on only if the reload succeeds; otherwise
					// the tabs, card button and filter field stay disabled with empty owner
					// fields, and only the service button is enabled.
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

					// The question is asked only when there are unsaved edits; otherwise the
					// program exits straight away.
					if (isDirty()) {
						ret = javax.swing.JOptionPane.showConfirmDialog(getJContentPane(),
								"是否在儲存現在編輯的檔案之後, 再結束程式?\n" + "是(Yes) = 儲存後結束\n" + "否(No) = 放棄所有設定, 直接結束",
								"儲存設定",
								javax.swing.JOptionPane.YES_NO_OPTION,
								javax.swing.JOptionPane.WARNING_MESSAGE);

						// 0 is JOptionPane.YES_OPTION. Closing the dialog returns CLOSED_OPTION
						// (-1), which takes the else branch and exits without saving, the same as
						// No.
						if (ret == 0) {
							logger.debug(func + "按 YES : 儲存後結束");
							doSave();
						} else {
							logger.debug(func + "按 NO : 放棄所有設定, 直接結束");
						}
					}
					
					logger.debug(func + "----- 結束執行\n");
					// The timer and the detected service are stopped before System.exit(0),
					// because exit ends every thread at once. stopAndWaitForService is the last
					// chance for the service to finish.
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
			jLabel = new JLabel();
			jLabel.setBounds(new java.awt.Rectangle(205, 10, 21, 26));
			jLabel.setText("秒");
			lbSleepTime = new JLabel();
			lbSleepTime.setBounds(new java.awt.Rectangle(15, 10, 136, 26));
			lbSleepTime.setText("完成作業後暫停時間 :");
			tabService = new JPanel();
			// With a null layout nothing is positioned automatically, so every component added
			// here needs its own setBounds.
			tabService.setLayout(null);
			tabService.add(lbSleepTime, null);
			tabService.add(getEdSleepTime(), null);
			tabService.add(jLabel, null);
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
			// A null layout is used here, so positions are absolute pixels. For example, the card
			// button at x 290 sits 14 px to the right of the expiry field, which ends at 100 + 176
			// = 276 on the same row.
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
					String str = selectFolder();
					// An empty string from selectFolder is treated as "nothing chosen", so the
					// path field stays unchanged and nothing is marked dirty.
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

	/**
	 * One card library instance is created with the window and reused for every IC card read.
	 */
	lib cardlib = new lib();
	private JButton btnService = null;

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
					javax.swing.JOptionPane.showConfirmDialog(getJContentPane(),
							"選取 IC 卡資訊, 將可能造成設定內容遺失?\n" + "選擇 是(Yes) = 先存檔再重新讀取\n" + "選擇 否(No) = 放棄所有設定, 重新讀取設定檔",
							"儲存設定",
							javax.swing.JOptionPane.YES_NO_OPTION,
							javax.swing.JOptionPane.WARNING_MESSAGE);

					String c7Pin, c9Pin;

					// Both PINs are collected before the card is touched. A nonzero model result
					// from either form means the user cancelled, and nothing further happens.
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

					// Calls run in this order: token type, status, card type, then login. Only the
					// Login result is checked; the earlier return values are only logged.
					cardRet = cardlib.SetTokenType(2);
					logger.debug(func + "SetTokenType = " + cardRet);
					cardRet = cardlib.GetCardStatus();
					logger.debug(func + "GetCardStatus = " + cardRet);
					cardRet = cardlib.GetCardType();
					logger.debug(func + "GetCardType = " + cardRet);
					cardRet = cardlib.Login(c7Pin, c9Pin);
					logger.debug(func + "Card Login =" + cardRet);
					logger.debug(func + "GetErrorMsg = " + cardlib.GetErrorMsg());
					// If login fails, no owner field changes and the settings are not marked
					// dirty.
					if (cardRet != 0) {
						logger.error(func + "IC 卡 Login 失敗 : " + cardlib.GetErrorMsg());
						return;
					}

					// The certificate is always taken from key index 1. If selection fails, the
					// owner fields keep their old text and the card is still logged out below.
					cardRet = cardlib.SelectCert(keyIndex);
					logger.debug(func + "SelectCert = " + cardRet);
					if (cardRet == 0) {
					    cardCertB64 = cardlib.GetSelectedCertB64();
					    X509CertificateStructure cert = null;
					    try {
						// The Base64 certificate text is ASCII, so getBytes with the default
						// charset yields the same bytes on any platform.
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

					    // The settings are marked dirty only after all six owner fields have been
					    // filled from the same certificate.
					    setDirty();
					}

					// This is reached after a successful login whether or not SelectCert
					// succeeded.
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
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String str = selectFolder();
					// As with the other browse buttons, only a non-empty selection replaces the
					// path and marks the settings dirty.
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
			// This default address is shown until a loaded value replaces it.
			edCdpURL.setText("http://crl.example/user/ssl/ecplus_revoke11.crl");
			edCdpURL.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyTyped(java.awt.event.KeyEvent e) {
					// Any typed key marks the settings dirty, even if it leaves the text
					// unchanged.
					setDirty();
				}
			});
		}
		return edCdpURL;
	}
}
