package com.welnotix;
import bc138.crypto.CryptoMethod;

import com.meltavel.rao.AntiCheckMarxClass;
import com.welnotix.controller.Log4jViewerFrame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;

public class JCICSecurityV2 implements JCICSecurityIntf {

    final String className = getClass().getSimpleName();
    static Logger logger = Logger.getLogger(JCICSecurityV2.class);
    static ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout);
  	private String workingPath = null;

    String defaultServiceLogFileName = "JCICSecurity.Service.LOG";

	
	private JFrame jFrame = null;

	private JTextField edLogPath = null;
	
	private JTextField edJcicVpnPort = null;
	
	private JButton btnViewLog = null;
	
	private JComboBox cbJcicVpnIp = null;

	static {
		// Runs once when the class loads, so every instance shares one console appender.
		logger.addAppender(consoleAppender);
	}


    private void detectVpnServer()
    {
        //------------------------------------
        // 功能 : JCIC VPN 網路連通偵測
        //------------------------------------
        String func = new StringBuilder(String.valueOf(className)).append(".detectVpnServer() ").toString();

        String vpnLanAddr = null;
        String vpnLanPort = null;

        int lanPort = -1;

        vpnLanAddr = (String)cbJcicVpnIp.getSelectedItem();

        if (vpnLanAddr == null || vpnLanAddr.length() == 0)
        {
            JOptionPane.showMessageDialog(getJContentPane(),
                   "VPN 網址內容是否正確?",
                   "VPN 網路偵測作業",
                    JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            vpnLanPort = edJcicVpnPort.getText();

            if (vpnLanPort == null || vpnLanPort.length() == 0)
            {
                JOptionPane.showMessageDialog(getJContentPane(),
                       "VPN 連線埠號內容是否正確?",
                       "VPN 網路偵測作業",
                       JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                // A lone "," or ",,," splits to an empty array, so that input gets this dialog
                // rather than a parse error.
                String[] lanPorts = vpnLanPort.split(",");

                if (lanPorts == null || lanPorts.length == 0)
                {
                    JOptionPane.showMessageDialog(getJContentPane(),
                           "VPN 連線埠號內容是否正確(整數值錯誤)? 如要偵測多組請用逗號(,)區隔.",
                           "網路偵測作業",
                           JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    try
                    {
                        boolean bError = false;

                        for (int i = 0; i < lanPorts.length; i++)
                        {
                            // Spaces are not trimmed, so "80, 443" fails to parse " 443" and lands
                            // in the catch below.
                            lanPort = Integer.parseInt(lanPorts[i]);

                            if (lanPort > 0)
                            {
                                // Stops at the first port that fails, so later ports in the list
                                // are never probed.
                                if (false == detectServer(vpnLanAddr, lanPort))
                                {
                                    bError = true;
                                    break;
                                }
                            }
                            else
                            {
                                // Zero or negative ports are rejected the same way as non-numeric
                                // ones, through the shared catch dialog.
                                throw new Exception();
                            }
                        }

                        // A failed probe returns without the success dialog.
                        if (bError)
                        {
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(getJContentPane(),
                               "VPN 連線埠號內容是否正確(整數值錯誤)?",
                               "VPN 網路偵測作業",
                               JOptionPane.ERROR_MESSAGE);

                        return;
                    }


                    JOptionPane.showMessageDialog(getJContentPane(),
                           "VPN 網路偵測作業 : 成功",
                           "VPN 網路偵測作業",
                           JOptionPane.INFORMATION_MESSAGE);

                    // Only the last port checked is logged, even when several ports were given.
                    logInf(new StringBuilder(String.valueOf(func)).append("VPN 網路偵測作業(").append(vpnLanAddr).append(":").append(lanPort).append(") : 成功").toString());
                }
            }
        }
    }
	
	
	private JButton getBtnViewLog() {
		if (btnViewLog == null) {
			btnViewLog = new JButton();
			btnViewLog.setBounds(new Rectangle(300, 460, 121, 31));
			btnViewLog.setText("作業記錄檢視");
			btnViewLog.addActionListener(new ActionListener() { 
				
				
				public void actionPerformed(ActionEvent e) { 
				
					viewLog();
				}

				
			});
		}
		return btnViewLog;
	}
	
	private void viewLog()
	{
		String func = new StringBuilder(String.valueOf(className)).append(".viewLog() ").toString();
		
		Log4jViewerFrame logViewer = null;
        
        String logFileName = "";
                
        logFileName = edLogPath.getText();
        
        logFileName = AntiCheckMarxClass.AntiCheckMarxString(logFileName);
        
        if (logFileName == null || logFileName.length() == 0)
        {
          // An empty path field falls back to the LOG folder under the working path.
          logFileName = new StringBuilder(String.valueOf(this.workingPath)).append("\\LOG").toString();
        }
        
        // Adds the separator only when missing, so "C:\x" and "C:\x\" both give
        // "C:\x\JCICSecurity.Service.LOG".
        if (!logFileName.endsWith("\\"))
        {
          logFileName = new StringBuilder(String.valueOf(logFileName)).append("\\").toString();
        }
        
        logFileName = new StringBuilder(String.valueOf(logFileName)).append(this.defaultServiceLogFileName).toString();
		
        // The viewer frame is created only when the file exists; otherwise an error dialog is
        // shown and the path is logged at debug level.
        if (CryptoMethod.localFileExist(logFileName))
        {
          logViewer = new Log4jViewerFrame(this.jFrame, logFileName);
        }
        else
        {
          JOptionPane.showMessageDialog(getJContentPane(),
          new StringBuilder("作業記錄檔(").append(logFileName).append(")不存在, 請檢視設定目錄是否正確?").toString(), "作業記錄檢視錯誤",
          0);
          
          logDeb(new StringBuilder(String.valueOf(func)).append("作業記錄檔(").append(logFileName).append(")不存在").toString());
        }
	}
	
	String[] twcaVpnDefault = new String[] {"172.31.201.125", "172.31.200.125"};
	
	private JComboBox getCbJcicVpnIp() {
		if (cbJcicVpnIp == null) {
			cbJcicVpnIp = new JComboBox(twcaVpnDefault);
			cbJcicVpnIp.setBounds(new Rectangle(300, 100, 341, 31));
			// Editable, so an address outside the two defaults can be typed in.
			cbJcicVpnIp.setEditable(true);
		}
		return cbJcicVpnIp;
	}

	/**
	 * Launches this application
	 */
	public static void main(String[] args) {
		
		// The frame is built and shown on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() { 
			
			
			public void run() {
				
				JCICSecurityV2 application = new JCICSecurityV2();
				JFrame frame = application.getJFrame();

				frame.setVisible(true);
			}
			});
	}


	private static void logInf(String msg)
	{
		// Removing CR and LF keeps each message on a single log line.
		logger.info(msg.replaceAll("\r", "").replaceAll("\n", ""));
	}

	private static void logDeb(String msg)
	{
		logger.debug(msg.replaceAll("\r", "").replaceAll("\n", ""));
	}

	private static void logErr(String msg)
	{
		logger.error(msg.replaceAll("\r", "").replaceAll("\n", ""));
	}

	private static void logErr(String msg, Throwable t)
	{
		logger.error(msg.replaceAll("\r", "").replaceAll("\n", ""), t);
	}

}
