package com.welnotix;

import java.util.Vector;
import javax.swing.JPanel;
import org.apache.log4j.Logger;

public class JCICSecurity {

	static Logger logger;

	private javax.swing.JTabbedPane tabEdit = null;

	private javax.swing.JPanel tabSend = null;

	private javax.swing.JPanel tabRecv = null;

	private javax.swing.JPanel tabCerts = null;

	private javax.swing.JPanel tabCRL = null;

	private javax.swing.JLabel lbPartnerPath = null;

	private javax.swing.JTextField edPartnerPath = null;

	private javax.swing.JTextField edOwnerCN = null;

	private javax.swing.JLabel lbP7bPath = null;

	private javax.swing.JTextField edP7bPath = null;

	private javax.swing.JLabel lbCRLPath = null;

	private javax.swing.JTextField edCRLPath = null;

	private javax.swing.JLabel lbCdpURL = null;

	private javax.swing.JTextField edCdpURL = null;

	private javax.swing.JLabel lbCrlDownloadSchedual = null;

	private javax.swing.JComboBox cbCrlDownloadSchedual = null;

	private javax.swing.JTextField edSleepTime = null;

	private javax.swing.JTextField edLogPath = null;
	

	private javax.swing.JLabel lbSendToNode = null;

	private javax.swing.JComboBox cbSendToNode = null;

	private javax.swing.JLabel lbSendToCertCN = null;

	private javax.swing.JLabel lbSendToInputPath = null;

	private javax.swing.JLabel lbSendToOutputPath = null;

	private javax.swing.JLabel lbSendToBackupPath = null;

	private javax.swing.JLabel lbRecvCertCN = null;

	private javax.swing.JLabel lbRecvInputPath = null;

	private javax.swing.JLabel lbRecvOutputPath = null;

	private javax.swing.JLabel lbRecvBackupPath = null;

	private javax.swing.JTextField edRaRule = null;
	
	private javax.swing.JTextField edExecSendCommand = null;

	private javax.swing.JTextField edExecRecvCommand = null;

	private javax.swing.JLabel lbRecvNode = null;

	private javax.swing.JComboBox cbRecvNode = null;
	
	private javax.swing.JLabel lbExecMode = null;
	
	private javax.swing.JComboBox cbExecMode = null;
	
	private javax.swing.JLabel lbJcicP7bUrl = null;
	
	/**
	 * These are the labels for cbExecMode, in list order. Index 0 is selected when the tab is
	 * built.
	 */
	private final String[] strExecMode = new String[]{"正式環境","測式環境","自選環境"};

	/**
	 * Each entry is a SecuritySet read from an AddSend line, in the order the lines were read.
	 */
	Vector sendList = new Vector();

	Vector recvList = new Vector();

	/**
	 * This holds the raw text of each configuration line whose name starts with ";".
	 */
	Vector internalList = new Vector();
	
	private String windowsServiceName = null;
	
	/**
	 * This stays at -1 until an ExecMode line is parsed.
	 */
	private int execMode = -1;
	
	private String strMode0Url = null;
	
	private String strMode1Url = null;
	
	private String strMode2Url = null;
	

	/**
	 * Parses one "name=value" line from the configuration and applies it to the matching field or
	 * list. Returns true only when the name is recognised and something was applied. The UI fields
	 * written here start as null, so the tabs must be built before any line is parsed.
	 */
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

		// The text before the first "=" is the name, and it is not trimmed, so "AddSend =x"
		// matches no key. The post-increment moves index past the "=" so the value starts on the
		// next character.
		String propertyName = buffer.substring(0, index++);
		String propertyValue = buffer.substring(index).trim();

		// The value must hold at least four commas, or indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException. Only the whole value is trimmed, not each part. For
		// example, "a,b,c,CN1,N1" gives inDir "a", outDir "b", bakDir "c", certCN "CN1" and node
		// "N1"; any further commas stay in node.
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
			// The set and its node name are appended together, so sendList and cbSendToNode stay
			// in the same order.
			sendList.add(set);
			cbSendToNode.addItem(node);

			logger.debug(func + "sendList : InDIR =  " + inDir);
			logger.debug(func + "sendList : OutDir = " + outDir);
			logger.debug(func + "sendList : BakDir = " + bakDir);
			logger.debug(func + "sendList : CertCN = " + certCN);
			logger.debug(func + "sendList : NODE = " + node);
			ret = true;
		} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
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
			edOwnerCN.setText(propertyValue);
			logger.debug(func+"CardCertCN =  "+propertyValue);
			ret = true;
		} else if ( propertyName.compareToIgnoreCase("ExecMode") == 0) {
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
			internalList.add(buffer);
		}
		
		// This check sits outside the if-else chain, so ";ServiceDisplayName" is both stored in
		// internalList and read into windowsServiceName.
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
			
			// This runs after getCbExecMode() has been added, so cbExecMode is already set when
			// the items are filled in.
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

}
