package com.welnotix;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Settings editor built from lazily created Swing parts; each getter creates its part on first
 * call and returns the same instance afterwards.
 */
public class JCICSecurityV2 implements JCICSecurityIntf
{
  /**
   * Prefix for log lines; getSimpleName() gives the runtime class, so a subclass logs under its
   * own name.
   */
  final String className       = this.getClass().getSimpleName();
              String iniFileName     = null;
              private JTabbedPane tabEdit    = null;
              private JPanel tabSend         = null;
              private JPanel tabRecv         = null;
              private JPanel tabCerts        = null;
              private JPanel tabCRL          = null;
              private JButton btnSave        = null;
              private JButton btnExit        = null;
              private JPanel tabService      = null;
              private JPanel tabOwner        = null;
              private JLabel lbPartnerPath   = null;
              private JTextField edPartnerPath = null;
              private JLabel lbOwnerCN       = null;
              private JTextField edOwnerCN   = null;
              private JLabel lbOwnerSubject  = null;
              private JTextField edOwnerSubject = null;
              private JLabel lbOwnerIssuer   = null;
              private JTextField edOwnerIssuer = null;
              private JLabel lbOwnerSerial   = null;
              private JTextField edOwnerSerial = null;
              private JLabel lbOwnerNotbefore = null;
              private JTextField edOwnerNotbefore = null;
              private JLabel lbOwnerNotafter = null;
              private JTextField edOwnerNotafter = null;
              private JButton btnGetOwnerCert = null;
              private JLabel lbP7bPath       = null;
              private JLabel lbCRLPath       = null;
              private JLabel lbCdpURL        = null;
              private JLabel lbCrlDownloadSchedual = null;
              private JComboBox cbCrlDownloadSchedual = null;
              private JLabel lbSleepTime     = null;
              private JLabel jLabel          = null;
              private JLabel lbLogPath       = null;
              private JLabel lbSendToNode    = null;
              private JComboBox cbSendToNode = null;
              private JLabel lbSendToCertCN  = null;
              private JLabel lbSendToInputPath = null;
              private JLabel lbSendToOutputPath = null;
              private JLabel lbSendToBackupPath = null;
              private JLabel lbRecvCertCN    = null;
              private JLabel lbRecvInputPath = null;
              private JLabel lbRecvOutputPath = null;
              private JLabel lbRecvBackupPath = null;
              private JLabel lbRaRule        = null;
              private JTextField edRaRule    = null;
              private JLabel lbExecSendCommand = null;
              private JLabel lbExecRecvCommand = null;
              private JLabel lbRecvNode      = null;
              private JComboBox cbRecvNode   = null;
              private JLabel lbExecMode      = null;
              private JComboBox cbExecMode   = null;
              private JLabel lbJcicP7bUrl    = null;
              /**
               * The order of these entries fixes the combo indices; getTabCerts selects index 0,
               * the first entry, by default.
               */
              private final String[] strExecMode   = {"正式環境","測式環境","自選環境"};
              private Timer timer;

              /**
               * Raw Vectors emptied together with their node combo boxes when the save button
               * runs, so list and box stay in step.
               */
              Vector sendList = new Vector<>();
              Vector recvList = new Vector<>();
              private JButton btnService     = null;

  private JTabbedPane getTabEdit()
  {
    if(tabEdit == null)
    {
      tabEdit = new JTabbedPane();
      tabEdit.setBounds(new Rectangle(10, 50, 671, 401));
      // Starts disabled; the save handler enables it only after loadPropertyFile succeeds.
      tabEdit.setEnabled(false);
      tabEdit.addTab("憑證持有人", null, getTabOwner(), null);
      tabEdit.addTab("交易夥伴 / 憑證鏈", null, getTabCerts(), null);
      tabEdit.addTab("憑證廢止資訊(CRL)", null, getTabCRL(), null);
      tabEdit.addTab("傳送檔案", null, getTabSend(), null);
      tabEdit.addTab("接收檔案", null, getTabRecv(), null);
      tabEdit.addTab("服務", null, getTabService(), null);
      tabEdit.addTab("VPN 網路偵測", null, getTabLanDetect(), null);
    }
    return tabEdit;
  }

  private JPanel getTabSend()
  {
    if(tabSend == null)
    {
      lbSendToBackupPath = new JLabel();
      lbSendToBackupPath.setBounds(new Rectangle(10, 290, 170, 31));
      lbSendToBackupPath.setText("簽章加密後, 檔案備份目錄 :");
      lbSendToOutputPath = new JLabel();
      lbSendToOutputPath.setBounds(new Rectangle(10, 210, 170, 31));
      lbSendToOutputPath.setText("簽章加密後, 檔案目錄 :");
      lbSendToInputPath = new JLabel();
      lbSendToInputPath.setBounds(new Rectangle(10, 130, 170, 31));
      lbSendToInputPath.setText("簽章加密前, 檔案目錄 :");
      lbSendToCertCN = new JLabel();
      lbSendToCertCN.setBounds(new Rectangle(10, 90, 111, 31));
      lbSendToCertCN.setText("收件方憑證 CN :");
      lbSendToNode = new JLabel();
      lbSendToNode.setBounds(new Rectangle(10, 10, 111, 31));
      lbSendToNode.setText("收件方會員帳號 :");
      tabSend = new JPanel();
      // A null layout places children only by their setBounds rectangles, so moving or resizing a
      // row means editing those coordinates by hand.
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

  private JPanel getTabRecv()
  {
    if(tabRecv == null)
    {
      lbRecvNode = new JLabel();
      lbRecvNode.setBounds(new Rectangle(10, 10, 111, 31));
      lbRecvNode.setText("送件方會員帳號 :");
      lbRecvBackupPath = new JLabel();
      lbRecvBackupPath.setBounds(new Rectangle(10, 290, 170, 31));
      lbRecvBackupPath.setText("驗章解密後, 檔案備份目錄 :");
      lbRecvOutputPath = new JLabel();
      lbRecvOutputPath.setBounds(new Rectangle(10, 210, 170, 31));
      lbRecvOutputPath.setText("驗章解密後, 檔案目錄 :");
      lbRecvInputPath = new JLabel();
      lbRecvInputPath.setBounds(new Rectangle(10, 130, 170, 31));
      lbRecvInputPath.setText("驗章解密前, 檔案目錄 :");
      lbRecvCertCN = new JLabel();
      lbRecvCertCN.setBounds(new Rectangle(10, 90, 111, 31));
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

  private JPanel getTabCerts()
  {
    if(tabCerts == null)
    {
      lbJcicP7bUrl = new JLabel();
      lbJcicP7bUrl.setBounds(new Rectangle(10, 270, 90, 31));
      lbJcicP7bUrl.setText("憑證鏈下載點 :");
      lbExecMode = new JLabel();
      lbExecMode.setBounds(new Rectangle(10, 230, 121, 31));
      lbExecMode.setText("檔案傳輸作業模式 :");
      lbP7bPath = new JLabel();
      lbP7bPath.setBounds(new Rectangle(10, 120, 200, 31));
      lbP7bPath.setText("憑證鏈檔(P7B)存放目錄 :");
      lbPartnerPath = new JLabel();
      lbPartnerPath.setBounds(new Rectangle(10, 10, 201, 31));
      lbPartnerPath.setText("交易夥伴憑證檔(CER)存放目錄 :");
      tabCerts = new JPanel();
      tabCerts.setLayout(null);
      tabCerts.add(lbPartnerPath, null);
      tabCerts.add(getEdPartnerPath(), null);
      tabCerts.add(getBtnPartnerPath(), null);
      tabCerts.add(lbP7bPath, null);
      tabCerts.add(getEdP7bPath(), null);
      tabCerts.add(getBtnP7bPath(), null);
      tabCerts.add(lbExecMode, null);
      // getCbExecMode() must run before the loop below, which dereferences cbExecMode directly and
      // would throw a NullPointerException if the field were still null.
      tabCerts.add(getCbExecMode(), null);
      tabCerts.add(getEdJcicP7bUrl(), null);
      tabCerts.add(getBtnReloadP7B(), null);
      tabCerts.add(lbJcicP7bUrl, null);
      
      // Runs once, inside the null check, so repeated calls to getTabCerts do not add the modes
      // twice.
      for(int i=0;i<strExecMode.length;i++){
        cbExecMode.addItem(strExecMode[i]);
      }
      cbExecMode.setSelectedIndex(0);
    }
    return tabCerts;
  }

  private JPanel getTabCRL()
  {
    if(tabCRL == null)
    {
      lbCrlDownloadSchedual = new JLabel();
      lbCrlDownloadSchedual.setBounds(new Rectangle(10, 190, 200, 31));
      lbCrlDownloadSchedual.setText("廢止清單(CRL)下載時機 :");
      lbCdpURL = new JLabel();
      lbCdpURL.setBounds(new Rectangle(10, 110, 200, 31));
      lbCdpURL.setText("廢止清單(CRL)下載點 URL :");
      lbCRLPath = new JLabel();
      lbCRLPath.setBounds(new Rectangle(10, 10, 201, 26));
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

  private JButton getBtnSave()
  {
    // Captured by the listener below; this needs func to stay effectively final.
    String func = className + ".getBtnSave() ";
    if(btnSave == null)
    {
      btnSave = new JButton();
      btnSave.setBounds(new Rectangle(430, 460, 101, 31));
      // Starts disabled, so there is nothing to save until some other code enables the button.
      btnSave.setEnabled(false);
      btnSave.setText("存檔");
      btnSave.addActionListener(new ActionListener()
      { 
        public void actionPerformed(ActionEvent e)
        {
          logDeb(func + "執行存檔");
          // Saving happens first, before any list or field below is cleared.
          doSave(); 
          // The combos and lists are emptied after the save and before the reload, so the reload
          // starts from empty boxes and lists.
          cbCrlDownloadSchedual.removeAllItems();
          sendList.clear(); 
          cbSendToNode.removeAllItems();
          recvList.clear(); 
          cbRecvNode.removeAllItems();
          
          // Lock editing until the reload succeeds; if loadPropertyFile returns false, the tabs,
          // the owner button and the rule field all stay disabled.
          btnSave.setEnabled(false);
          btnService.setEnabled(true);
          tabEdit.setEnabled(false);
          
          btnGetOwnerCert.setEnabled(false);
          edRaRule.setEnabled(false);
          // The owner fields are blanked so a failed reload leaves empty text rather than values
          // from before the save.
          edOwnerCN.setText("");
          edOwnerSubject.setText("");
          edOwnerIssuer.setText("");
          edOwnerSerial.setText("");
          edOwnerNotbefore.setText("");
          edOwnerNotafter.setText("");
          edRaRule.setText("");
          
          // reload the saved settings and unlock editing when that succeeds
          if(loadPropertyFile(iniFileName))
          {
            tabEdit.setEnabled(true);
            btnGetOwnerCert.setEnabled(true);
            edRaRule.setEnabled(true);
          }
          
        }
      });
    }
    return btnSave;
  }

  private JButton getBtnExit()
  {
    String func = className + ".getBtnExit() ";
    if(btnExit == null)
    {
      btnExit = new JButton();
      btnExit.setBounds(new Rectangle(540, 460, 101, 31));
      btnExit.setText("結束");
      btnExit.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Used only when isDirty() is true; with unsaved changes absent the program exits
          // without asking.
          int ret = 0;
          if(isDirty()){
            ret = JOptionPane.showConfirmDialog(getJContentPane()
                                , "是否在儲存現在編輯的檔案之後, 再結束程式?\n是(Yes) = 儲存後結束\n否(No) = 放棄所有設定, 直接結束"
                                , "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Only YES saves. NO, and closing the dialog (CLOSED_OPTION), both exit with the edits
            // discarded.
            if(ret == JOptionPane.YES_OPTION){
              logDeb(func + "按 YES : 儲存後結束");
              doSave();
            }else{
              logDeb(func + "按 NO : 放棄所有設定, 直接結束");
            }
          }
          logInf(func + "----- 結束執行\n");
          // The timer is stopped before System.exit(0), which ends the JVM whatever the timer is
          // doing.
          if(timer!=null){
            timer.stop();
            timer = null;
          }
          System.exit(0);
        }
      });
    }
    return btnExit;
  }


  private JPanel getTabService()
  {
    if(tabService == null)
    {
      lbExecRecvCommand = new JLabel();
      lbExecRecvCommand.setBounds(new Rectangle(10, 240, 231, 31));
      lbExecRecvCommand.setText("完成 解密驗章 後, 所執行的外部指令 :");
      lbExecSendCommand = new JLabel();
      lbExecSendCommand.setBounds(new Rectangle(10, 160, 231, 31));
      lbExecSendCommand.setText("完成 簽章加密 後, 所執行的外部指令 :");
      lbLogPath = new JLabel();
      lbLogPath.setBounds(new Rectangle(10, 50, 141, 31));
      lbLogPath.setText("執行過程記錄檔目錄 :");
      jLabel = new JLabel();
      // Unit label for the sleep-time field, placed to the right of it on the same row.
      jLabel.setBounds(new Rectangle(210, 10, 21, 31));
      jLabel.setText("秒");
      lbSleepTime = new JLabel();
      lbSleepTime.setBounds(new Rectangle(10, 10, 141, 31));
      lbSleepTime.setText("完成作業後暫停時間 :");
      tabService = new JPanel();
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

  private JPanel getTabOwner()
  {
    if(tabOwner == null)
    {
      lbRaRule = new JLabel();
      lbRaRule.setBounds(new Rectangle(10, 290, 181, 31));
      lbRaRule.setText("寄件及收件方憑證過濾條件  :");
      lbOwnerNotafter = new JLabel();
      lbOwnerNotafter.setBounds(new Rectangle(10, 210, 81, 31));
      lbOwnerNotafter.setText("憑證到期日 :");
      lbOwnerNotbefore = new JLabel();
      lbOwnerNotbefore.setBounds(new Rectangle(10, 170, 81, 31));
      lbOwnerNotbefore.setText("憑證生效日 :");
      lbOwnerSerial = new JLabel();
      lbOwnerSerial.setBounds(new Rectangle(10, 130, 81, 31));
      lbOwnerSerial.setText("憑證序號 :");
      lbOwnerIssuer = new JLabel();
      lbOwnerIssuer.setBounds(new Rectangle(10, 90, 81, 31));
      lbOwnerIssuer.setText("憑證發行者 :");
      lbOwnerSubject = new JLabel();
      lbOwnerSubject.setBounds(new Rectangle(10, 50, 81, 31));
      lbOwnerSubject.setText("憑證主旨 :");
      lbOwnerCN = new JLabel();
      lbOwnerCN.setBounds(new Rectangle(10, 10, 81, 31));
      lbOwnerCN.setText("憑證CN :");
      tabOwner = new JPanel();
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

  private JTextField getEdPartnerPath()
  {
    if(edPartnerPath == null)
    {
      edPartnerPath = new JTextField();
      edPartnerPath.setBounds(new Rectangle(10, 50, 641, 31));
      // Not editable, so the user cannot type a path here; the text changes only when code sets
      // it.
      edPartnerPath.setEditable(false);
    }
    return edPartnerPath;
  }

  
}
