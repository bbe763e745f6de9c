package com.welnotix;

import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class JCICSecurity
{
  static Logger  logger           = null;
  static PatternLayout        patternLayout   = null;
  static ConsoleAppender      consoleAppender = null;



  // 檢查指定檔案目錄是否存在
  private boolean checkFolderExists(String folderPath)
  {
    boolean            rtnOK        = false ;
    File               folderPathFm = null ;

    // Null and empty paths count as missing instead of resolving to the working directory.
    if ( folderPath != null && folderPath.length() != 0 ) {
      folderPathFm = new File(folderPath);
      // An existing plain file with this name does not pass; it must be a directory.
      if ( folderPathFm.exists() && folderPathFm.isDirectory() ) {
        rtnOK = true ;
      }
    }

    return rtnOK ;
  }

  private JTextField edPartnerPath = null;
  private JTextField edRecvCertCN = null;
  private JButton btnRecvCertCN = null;

  /**
   * -1 means the last postURL call failed, and 0 means it succeeded.
   */
  int  urlErrCode = -1 ;

	 String urlErrMsg  = null ;

   /**
   * This method reads the response of the specified URL.
   *
   * @param targetURL,timeout_second
   * @return byte[]
   */
  private byte[] postURL( String targetURL, int timeout_second) {

    String            strFuncName  = this.getClass().getName() + ".postURL() " ;
    byte[]            rtnMessage  = null ;
    ByteArrayOutputStream       baos  = null ;
    URL              url  = null ;
    URLConnection         urlConn  = null ;
    DataInputStream       dis   = null ;

    // The code starts as -1 and becomes 0 only after the whole body has been read, so any early
    // return leaves it at -1 with urlErrMsg set.
    this.urlErrCode = -1 ;
    try {
      url = new URL(targetURL);
      urlConn = (URLConnection) url.openConnection();
      // The timeout is given in seconds and converted to milliseconds: 30 becomes 30000. Zero
      // means no timeout. A product past the int range wraps negative, and setConnectTimeout then
      // throws, which the generic catch reports as a connection failure.
      urlConn.setConnectTimeout(timeout_second*1000);
      urlConn.setReadTimeout(timeout_second*1000);
      urlConn.setUseCaches ( false );
      urlConn.setDoInput  ( true );
    }
    catch ( UnknownHostException ue ) {
      urlErrMsg = "URL 連線失敗 - Host 錯誤" ;
      logger.error( strFuncName + " " + urlErrMsg, ue );
      return rtnMessage;
    }
    catch (Exception e) {
      urlErrMsg = "URL 連線失敗" ;
      logger.error( strFuncName + " " + urlErrMsg, e );
      return rtnMessage;
    }

    try {
      dis = new DataInputStream(urlConn.getInputStream());
      baos = new ByteArrayOutputStream();
      byte[] temp = new byte[256];
      int read_n = 0;
      // read returns -1 only at end of stream, so a zero-length read keeps looping instead of
      // ending the body early.
      while ((read_n = dis.read(temp)) >= 0) {
        baos.write(temp, 0, read_n);
      }
    }
    catch ( UnknownHostException ue ) {
      urlErrMsg = "URL 通訊失敗 - Host 錯誤" ;
      logger.error( strFuncName + " " + urlErrMsg, ue );
      return rtnMessage;
    }
    catch ( SocketTimeoutException se ) {
      urlErrMsg = "URL 通訊失敗 - 作業逾時" ;
      logger.error( strFuncName + " " + urlErrMsg, se );
      return rtnMessage;
    }
    catch (Exception e) {
      urlErrMsg = "URL 通訊失敗" ;
      logger.error( strFuncName + " " + urlErrMsg, e );
      return rtnMessage;
    }

    // This point is reached only when no exception occurred, so a non-null result always comes
    // with urlErrCode 0.
    urlErrCode = 0 ;
    rtnMessage = baos.toByteArray() ;

    return rtnMessage;
  }


  /**
   * This method initializes btnRecvCertCN
   *
   * @return javax.swing.JButton
   */
  private JButton getBtnRecvCertCN() {

    String               strFuncName = this.getClass().getName() + ".getBtnRecvCertCN() ";

    // The button and its listener are created once, on first request. Later calls return the same
    // instance, so the listener is never added twice.
    if (btnRecvCertCN == null) {
      btnRecvCertCN = new JButton();
      btnRecvCertCN.setBounds(new Rectangle(515, 70, 91, 26));
      btnRecvCertCN.setText("選取憑證");
      btnRecvCertCN.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          String          partnerPath   = null ;
          File            certPath   = null ;

          partnerPath = edPartnerPath.getText();

          if ( partnerPath == null || partnerPath.length() == 0 ) {
            JOptionPane.showMessageDialog(getJContentPane(), "沒有設定交易伙伴憑證檔(CER)存放目錄");
            logger.debug( strFuncName + "沒有設定交易伙伴憑證檔(CER)存放目錄" );
            return ;
          }

          // 檢查設定的交易伙伴憑證存放目錄是否存在
          certPath = new File(partnerPath) ;
          if ( !certPath.exists() ) {
            JOptionPane.showMessageDialog(getJContentPane(), "交易伙伴憑證檔存放目錄 : "+partnerPath+" 不存在, 無法選取憑證");
            logger.debug( strFuncName+"交易伙伴憑證檔存放目錄 : "+partnerPath+" 不存在, 無法選取憑證" );
            return ;
          }

          // 列示交易伙伴憑證存放目錄內的憑證清單
          JFileChooser fc = new JFileChooser();
          TheFileFilter fillter = new TheFileFilter();
          fillter.addExtension("cer");
          fillter.addExtension("crt");
          fillter.setDescription("X509 憑證檔");
          fc.setFileFilter(fillter);
          fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            fc.setCurrentDirectory(new File(partnerPath));

          int rtnValue = fc.showOpenDialog(getJContentPane());

          // 若使用者已選定交易伙伴憑證檔,則開始載入選定的憑證檔
          if (rtnValue == JFileChooser.APPROVE_OPTION) {
            String           certFileName  = fc.getSelectedFile().getPath();

            logger.debug( strFuncName + "選取交易伙伴憑證檔 : "+ certFileName );

            byte[]           certBytes  = null ;
            certBytes = CryptoMethod.localFileRead(certFileName);
            // 檢查憑證格式是否為 X509
            X509CertificateStructure x509Cert = null ;
            // A file that does not parse as X509 leaves the CN field untouched.
            try {
              x509Cert = CryptoMethod.getX509Cert(certBytes);
            }
            catch (Exception e1) {
              JOptionPane.showMessageDialog(getJContentPane(), "選取交易伙伴憑證檔 : "+certFileName+" 格式不正確, 不是 x509 憑證");
              logger.debug( strFuncName + "選取交易伙伴憑證檔 : "+certFileName+" 格式不正確, 不是 x509 憑證" );
              return ;
            }

            String certCN   = CryptoMethod.getX509CN(x509Cert);
            edRecvCertCN.setText(certCN);
            // This is called only after the field holds the new CN.
            onRecvNodeChange();
          }

        } // End of public void actionPerformed(ActionEvent e)
      }); // End of btnRecvCertCN.addActionListener(new ActionListener()
    }
    return btnRecvCertCN;
  }

  static {
    // The logger is configured at class load, before main builds any window.
    logger = Logger.getLogger(JCICSecurity.class);
    patternLayout = new PatternLayout(
    "%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n");
    consoleAppender = new ConsoleAppender(patternLayout);
    logger.addAppender(consoleAppender);
  }
	public static void main(String[] args) {
		// The frame is built and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
        JCICSecurity application = new JCICSecurity();
				application.getJFrame().setVisible(true);
			}
		});
	}

}
