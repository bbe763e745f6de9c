package com.welnotix;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.welnotix.controller.SecuritySet;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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

/**
 * Swing console that edits these security settings. Dialogs use the content pane as their parent,
 * so showing one builds the whole panel first.
 */
public class JCICSecurityV2 implements JCICSecurityIntf {
  final String className = this.getClass().getSimpleName();
  String versionInfo = "2.2.1.241009";

  static Logger logger = Logger.getLogger(JCICSecurityV2.class);

  private String workingPath = null;

  private JFrame jFrame = null;
  private JPanel jContentPane = null;  

  private JLabel lbIniFileName = null;
  private JButton btnSave = null;

  //-- subPanel : 金鑰配置設定 --//
  private JTextField edPartnerPath = null;
  private JTextField edP7bPath = null;
  private JTextField edCdpURL = null;

  //-- subPanel : 資料寄件方 --//
  private JComboBox cbSendToNode = null;
  private JTextField edSendToCertCN = null;
  private JTextField edSendToInputPath = null;
  private JTextField edSendToOutputPath = null;
  private JTextField edSendToBackupPath = null;

  //-- subPanel : 資料收件方 --//
  private JTextField edRecvCertCN = null;
  private JTextField edRecvInputPath = null;
  private JTextField edRecvOutputPath = null;
  private JTextField edRecvBackupPath = null;
  private JTextField edRaRule = null;
  
  private JComboBox cbRecvNode = null;
  
  /**
   * Raw Vectors holding SecuritySet entries. The node-change handlers cast each element and look
   * entries up by getNode().
   */
  Vector sendList = new Vector();
  Vector recvList = new Vector();
  private JButton btnService = null;

  /**
   * Reads a P7B chain, saves each encryption end-entity certificate as a CER file, saves the chain
   * under P7BPath, then fills the rule and CDP fields. A null name does nothing. ret is never set
   * true, so every path returns false; success shows only through the fields and setDirty().
   */
  private boolean loadP7bFileName(String p7bFileName) {
    String func = className + ".loadP7bFileName() ";
    boolean ret = false;
    
    Fao p7bFile = null;
    FileInputStream fis = null;
    ByteArrayOutputStream baos = null;
    byte[] buffer = new byte[256];
    byte[] p7bBytes = null;
    
    X509CertificateStructure[] certs = null;
    X509CertificateStructure eeCert = null;
        
    if (p7bFileName != null) {
      p7bFile = new Fao(p7bFileName);
      // -- 讀取交易伙伴憑證 --//        
      try {
        // An exception from exists() is only logged, and the method goes on to open the file.
        if (!p7bFile.exists()) {
          JOptionPane.showMessageDialog(getJContentPane(), 
            "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

          logErr(func + "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
          return ret;
        }
      }
      catch(Exception e) {    
        logger.error(e);
      }

      // -- 儲存交易伙伴憑證P7B --//
      String partnerPath = edPartnerPath.getText();
      // Both target directories are checked before the file is opened, so nothing is read when
      // either is empty.
      if (partnerPath == null || partnerPath.length() == 0) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u4ea4\u6613\u4f19\u4f34\u6191\u8b49\u6a94(CER)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");        
        logErr(func + "\u4ea4\u6613\u4f19\u4f34\u6191\u8b49\u6a94(CER)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }

      String P7BPath = edP7bPath.getText();
      P7BPath = AntiCheckMarxClass.AntiCheckMarxString(P7BPath);
      // The check runs after AntiCheckMarxString, so an empty result from it is also rejected.
      if (P7BPath == null || P7BPath.length() == 0) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u6a94(P7B)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");        
        logErr(func + "\u6191\u8b49\u93c8\u6a94(P7B)\u5b58\u653e\u76ee\u9304\u5c1a\u672a\u8a2d\u5b9a, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      
      // -- 讀取交易伙伴憑證(P7B) --//    
      try {
        fis = new FileInputStream(p7bFile);
      }
      catch(Exception e) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        
        logErr(func + "\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u4e0d\u5b58\u5728, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      baos = new ByteArrayOutputStream();      
      boolean done = false;
      // done becomes true only when read() returns -1. A read exception leaves it false, and the
      // return below skips parsing.
      while(true) {
        int len = 0;
        try {          
          len = fis.read(buffer);
          if (len < 0) {            
            fis.close();
            done = true;
            break;
          }
        }
        catch(Exception e) {    
          JOptionPane.showMessageDialog(getJContentPane(), 
            "\u8b80\u53d6\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
          
          logErr(func + "\u8b80\u53d6\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ")\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
          break;
        }
        try {
          baos.write(buffer, 0, len);
        }
        catch(Exception e) {    
          logger.error(e);
        }
      }
      
      // A partial read is never parsed or saved.
      if (!done) return ret;
      
      p7bBytes = baos.toByteArray();      
      String hexDump = CryptoMethod.hexDump(p7bBytes);
      logInf(func + "\u6191\u8b49\u93c8\u6a94\u5167\u5bb9 : \n" + hexDump);

      // -- 解析交易伙伴憑證(P7B) --//
      try {
        certs = CryptoMethod.getP7bCerts(p7bBytes);
      }
      catch(Exception e) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        
        logErr(func + "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      
      // -- 找出 加解密憑證 --//
      for(int i = 0; i < certs.length; i++) {
        byte[] ku = CryptoMethod.getX509KeyUsageBytes(certs[i]);
        // 無 keyCertSign(0x04) 及 cRLSign(0x02) 者為 EE 憑證
        if ((ku[0] & 4) != 4 &&
            (ku[0] & 2) != 2) {
          
          // -- END-ENTITY憑證 --//
          logInf(func + "certs[" + i + "] \u662f EE \u6191\u8b49");
          // dataEncipherment(0x10) 或 keyEncipherment(0x20)
          if ((ku[0] & 0x10) == 16 ||
              (ku[0] & 0x20) == 32) {

            eeCert = certs[i];
            
            // -- 儲存交易伙伴憑證(CER) --//
            saveX509ToPartnerPath(partnerPath, eeCert);
          }
          else {
            logInf(func + "EE \u6191\u8b49 Subject = " + CryptoMethod.getX509Subject(certs[i]));
            logInf(func + "EE \u6191\u8b49 Issuer = " + CryptoMethod.getX509Issuer(certs[i]));
            
            logInf(func + "certs[" + i + "] \u4e0d\u662f \u52a0\u89e3\u5bc6\u6191\u8b49!");
          }
        }
      }
      
      // No matching certificate means no CER file was written, and the chain is not saved either.
      if (eeCert == null) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u627e\u4e0d\u5230 \u52a0\u89e3\u5bc6 EE \u6191\u8b49, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

        logErr(func + "\u6191\u8b49\u93c8\u5167\u5bb9\u932f\u8aa4, \u627e\u4e0d\u5230 \u52a0\u89e3\u5bc6 EE \u6191\u8b49, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");
        return ret;
      }
      
      // -- 儲存交易伙伴憑證(P7B) --//
      String p7bName = p7bFile.getName().toUpperCase();
      if (!p7bName.endsWith(".P7B")) {
        p7bName = p7bName + ".P7B";
      }
      // The separator is a backslash, so this path is Windows style.
      p7bFileName = P7BPath + "\\" + p7bName;
      // Any existing file is deleted first, so the write replaces it rather than leaving old
      // content.
      if (CryptoMethod.localFileExist(p7bFileName)) {
        CryptoMethod.localFileDelete(p7bFileName);
      }
      if (!CryptoMethod.localFileWrite(p7bFileName, p7bBytes)) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") \u5931\u6557, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

        logErr(func + "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") \u5931\u6557!");
        return ret;
      }      
      JOptionPane.showMessageDialog(getJContentPane(), 
        "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") : \u5b8c\u6210!");
      
      logInf(func + "\u5132\u5b58\u6191\u8b49\u93c8\u6a94(" + p7bFileName + ") \u6210\u529f!");
            
      //-- 寄件/收件方憑證過濾條件 --//      
      String rule = CryptoMethod.getX509Issuer(eeCert);
      // Each issuer attribute gets an I_ prefix. "C=TW, O=Org, OU=Unit, CN=Name" becomes "I_C=TW,
      // I_O=Org, I_OU=Unit, I_CN=Name". "OU=" does not contain "O=", so the O step leaves OU
      // alone. Other attributes such as ST stay unprefixed. Matching text inside a value is also
      // prefixed.
      rule = rule.replaceAll("C=", "I_C=");
      rule = rule.replaceAll("O=", "I_O=");
      rule = rule.replaceAll("OU=", "I_OU=");
      rule = rule.replaceAll("CN=", "I_CN=");
      edRaRule.setText(rule);
      JOptionPane.showMessageDialog(getJContentPane(), 
        "\u5bc4\u4ef6\u53ca\u6536\u4ef6\u65b9\u6191\u8b49\u904e\u6ffe\u689d\u4ef6 : \u5df2\u8a2d\u5b9a\u5b8c\u6210!");
      
      //-- 廢止清單(CRL)下載點 URL --//
      String cdp = CryptoMethod.getX509CrlDistributionPoint(eeCert);
      logInf(func + "EE \u6191\u8b49 CDP = " + cdp);
      edCdpURL.setText(cdp);
      JOptionPane.showMessageDialog(getJContentPane(), 
        "\u5ee2\u6b62\u6e05\u55ae(CRL)\u4e0b\u8f09\u9ede URL : \u5df2\u8a2d\u5b9a\u5b8c\u6210!");
      
      // -- 安控參數 設定 已更動 --//      
      setDirty();    
    }

    return ret;
  }
  
  /**
   * Writes the DER bytes as "<CN>-<serial>.crt" under partnerPath and replaces any file of that
   * name. A failed write only shows a dialog, and the caller still goes on to save the chain.
   */
  private void saveX509ToPartnerPath(String partnerPath, X509CertificateStructure eeCert) {
    String func = className + ".saveX509ToPartnerPath() ";
    
    if (eeCert != null) {
      
      String eeCertCN = CryptoMethod.getX509CN(eeCert);
      String eeCertSerial = CryptoMethod.getX509Serial(eeCert);
      logInf(func + "EE \u6191\u8b49 CommonName = " + eeCertCN);
      logInf(func + "EE \u6191\u8b49 Subject = " + CryptoMethod.getX509Subject(eeCert));
      logInf(func + "EE \u6191\u8b49 Issuer = " + CryptoMethod.getX509Issuer(eeCert));
      logInf(func + "EE \u6191\u8b49 Serial = " + eeCertSerial);
        
      byte[] eeBytes = eeCert.getDEREncoded();
      
      logInf(func + "EE \u6191\u8b49 \u5167\u5bb9 = " + CryptoMethod.hexDump(eeBytes));
      
      String eeCertFileName = partnerPath + "\\" + eeCertCN + "-" +  eeCertSerial + ".crt";
      if (CryptoMethod.localFileExist(eeCertFileName)) {
        CryptoMethod.localFileDelete(eeCertFileName);
      }
      if (!CryptoMethod.localFileWrite(eeCertFileName, eeBytes)) {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") \u5931\u6557, \u7121\u6cd5\u8a2d\u5b9a\u4f5c\u696d\u6a21\u5f0f!");

        logErr(func + "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") \u5931\u6557!");
      }      
      else {
        JOptionPane.showMessageDialog(getJContentPane(), 
          "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") : \u5b8c\u6210!");
        
        logInf(func + "\u5132\u5b58 EE \u6191\u8b49\u6a94(" + eeCertFileName + ") \u6210\u529f!");
      }
    }
  }
  
  /**
   * 取得jFrame的參照
   * 
   * @return JFrame
   */
  private JFrame getJFrame() {
    // Built once. EXIT_ON_CLOSE ends the whole JVM when the window closes.
    if (jFrame == null) {
      jFrame = new JFrame();
      jFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
      jFrame.setSize(700, 540);
      // The content pane uses a null layout with absolute positions, so the frame keeps a fixed
      // size.
      jFrame.setResizable(false);
      jFrame.setFont(new Font("\u7d30\u660e\u9ad4", Font.PLAIN, 12));
      jFrame.setContentPane(getJContentPane());
      jFrame.setTitle("JCICSecurityV2 \u4e3b\u63a7\u53f0 v." + versionInfo);
    }
    return jFrame;
  }

  /**
   * 取得jContentPane的參照
   * 
   * @return JPanel
   */
  private JPanel getJContentPane() {
    // Built on first call. Every component is placed by explicit size and location because the
    // layout is null.
    if (jContentPane == null) {
      lbIniFileName = new JLabel();
      lbIniFileName.setText("\u8a2d\u5b9a\u6a94 :");
      lbIniFileName.setSize(new Dimension(61, 31));
      lbIniFileName.setLocation(new Point(10, 10));      
      
      jContentPane = new JPanel();
      jContentPane.setLayout(null);
      jContentPane.setFont(new java.awt.Font("\u7d30\u660e\u9ad4", java.awt.Font.PLAIN, 12));
      jContentPane.add(lbIniFileName, null);
      jContentPane.add(getEdIniFileName(), null);
      jContentPane.add(getBtnIniFileName(), null);
      jContentPane.add(getTabEdit(), null);      
      jContentPane.add(getBtnSave(), null);
      jContentPane.add(getBtnExit(), null);
      jContentPane.add(getBtnService(), null);
      jContentPane.add(getBtnViewLog(), null);
    }
    return jContentPane;
  }
  
  /**
   * 安控參數 是否 已更動?
   * 
   * @return boolean
   */
  private boolean isDirty() {
    boolean ret;

    // The enabled state of the Save button is the only record of unsaved changes.
    ret = (btnSave.isEnabled() ? true : false);

    return ret;
  }
  
  /**
   * 安控參數 設定 已更動
   */
  private void setDirty() {
    btnSave.setEnabled(true);
    btnService.setEnabled(false);
  }
  
  /**
   * 選取目錄
   * 
   * @return String
   */
  private String selectFolder() {
    // Returns "" rather than null when the dialog is cancelled.
    String ret = "";

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setCurrentDirectory(new Fao(workingPath));

    int ok = fileChooser.showOpenDialog(getJContentPane());
    if (ok == JFileChooser.APPROVE_OPTION) {
      ret = fileChooser.getSelectedFile().getPath();
    }

    return ret;
  }
  
  private void onSendNodeChange() {
    String node = (String) cbSendToNode.getSelectedItem();
    // Copies the current field texts into the first set whose node equals the selected item. Only
    // that set changes. With no match nothing is stored and the settings are not marked dirty.
    for (int i = 0; i < sendList.size(); i++) {
      SecuritySet set = (SecuritySet) sendList.get(i);
      if (set.getNode().compareTo(node) != 0){
        continue;
      } 

      String inDir = edSendToInputPath.getText();
      String outDir = edSendToOutputPath.getText();
      String bakDir = edSendToBackupPath.getText();
      String certCN = edSendToCertCN.getText();
      
      set.reset(inDir, outDir, bakDir, certCN);
      // Marks the settings dirty even when the copied values are unchanged.
      setDirty();
      break;
    }
  }

  private void onRecvNodeChange() {
    String node = (String) cbRecvNode.getSelectedItem();
    // Same rule as the send side, applied to recvList and the receive fields.
    for (int i = 0; i < recvList.size(); i++) {
      SecuritySet set = (SecuritySet) recvList.get(i);
      if (set.getNode().compareTo(node) != 0){
        continue;
      } 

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
