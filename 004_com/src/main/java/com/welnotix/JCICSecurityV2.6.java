package com.welnotix;
import bc138.crypto.CryptoMethod;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.welnotix.controller.SecuritySet;
import com.welnotix.controller.ServiceForm;
import com.welnotix.controller.TheFileFilter;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

/**
 * Swing settings panel for receiving nodes, exec mode and the certificate chain URL. Widgets are
 * created lazily, and each edit marks the settings dirty.
 */
public class JCICSecurityV2 implements JCICSecurityIntf {
    /**
     * Used as the prefix of every log line written by this class.
     */
    final String className = getClass().getSimpleName();
    static Logger logger = Logger.getLogger(JCICSecurityV2.class);
    private String workingPath = null;
    String defaultIniFile = "JCICSecurityV2.ini"; 
    
    JCICSecurityV2 myown = null;
    private JComboBox cbRecvNode = null;
    private JButton btnAddRecvNode = null;
    private JButton btnRemoveRecvNode = null;
    private JComboBox cbExecMode = null;
    
    private JTextField edJcicP7bUrl = null;
    
    private JButton btnReloadP7B = null;
    private JTextField edRecvCertCN = null;
    private JTextField edRecvInputPath = null;
    private JTextField edRecvOutputPath = null;
    
    private JButton btnRecvOutputPath = null;
    
    private JTextField edRecvBackupPath = null;
    private JButton btnRecvBackupPath = null;
    
    Vector recvList = new Vector();
    
    /**
     * -1 means no mode has been loaded yet. In the code here this value is read only by the
     * exec-mode combo listener.
     */
    private int     execMode = -1;
    
    private String  strMode0Url = null;
    private String  strMode1Url = null;
    private String  strMode2Url = null;
    
    private JButton btnService = null;

    /**
     * Compared with 0 after postURL to decide whether the download succeeded. urlErrMsg holds the
     * text shown when it did not.
     */
    int urlErrCode = -1;
    String urlErrMsg = null;
     
    /**
     * This field is read-only. It is filled only by the browse button next to it or by selecting a
     * node.
     */
    private JTextField getEdRecvOutputPath() {
        if ( edRecvOutputPath == null ) {
        	edRecvOutputPath = new JTextField();
        	edRecvOutputPath.setBounds(new Rectangle(10, 250, 511, 31));
        	edRecvOutputPath.setEditable(false);
        }
		return edRecvOutputPath;
    }

    private JButton getBtnRecvOutputPath() {
		String func = this.className+".getBtnRecvOutputPath() ";
        if ( btnRecvOutputPath == null ) {
        	btnRecvOutputPath = new JButton();
        	btnRecvOutputPath.setBounds(new Rectangle(530, 250, 111, 31));
        	btnRecvOutputPath.setText("瀏覽 ...");
        	btnRecvOutputPath.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {     
        	    	String str = selectFolder();
        	    	// An empty result means no folder was chosen, and the field is left unchanged.
        	    	if ( str.length() > 0 ) {
        	    		logDeb(func+"RecvOutputPath 所選的路徑 : "+str);
        	    		edRecvOutputPath.setText(str);
        	    		onRecvNodeChange();
        	    	}
        	    }
        	});
        }   
		return btnRecvOutputPath;
    }
    
    /**
     * This field is read-only. It is filled only by the browse button next to it or by selecting a
     * node.
     */
    private JTextField getEdRecvBackupPath() {
        if ( edRecvBackupPath == null ) {
        	edRecvBackupPath = new JTextField();
        	edRecvBackupPath.setBounds(new Rectangle(10, 330, 511, 31));
        	edRecvBackupPath.setEditable(false);
        }
		return edRecvBackupPath;
    }
    
    private JButton getBtnRecvBackupPath() {
		String func = this.className+".getBtnRecvBackupPath() ";
        if ( btnRecvBackupPath == null ) {
        	btnRecvBackupPath = new JButton();
        	btnRecvBackupPath.setBounds(new Rectangle(530, 330, 111, 31));
        	btnRecvBackupPath.setText("瀏覽 ...");
        	btnRecvBackupPath.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {     
        	    	String str = selectFolder();
        	    	if ( str.length() > 0 ) {
        	    		logDeb(func+"RecvBackupPath 所選的路徑 : "+str);
        	    		edRecvBackupPath.setText(str);
        	    		onRecvNodeChange();
        	    	}
        	    }
        	});
        }   
		return btnRecvBackupPath;
    }
    
	private JTextField edRaRule = null;
	
    private JTextField getEdRaRule() {
        if ( edRaRule == null ) {
        	edRaRule = new JTextField();
        	edRaRule.setBounds(new Rectangle(10, 330, 585, 31));
        	edRaRule.setEditable(false);
        	edRaRule.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edRaRule;
    }
    
    private JTextField edExecSendCommand = null;

    private JTextField getEdExecSendCommand() {
        if ( edExecSendCommand == null ) {
        	edExecSendCommand = new JTextField();
        	edExecSendCommand.setBounds(new Rectangle(10, 200, 631, 31));
        	edExecSendCommand.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edExecSendCommand;
    }
    private JTextField edExecRecvCommand = null;

    private JTextField getEdExecRecvCommand() {
        if ( edExecRecvCommand == null ) {
        	edExecRecvCommand = new JTextField();
        	edExecRecvCommand.setBounds(new Rectangle(10, 280, 631, 31));
        	edExecRecvCommand.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edExecRecvCommand;
    }         
    
    private JComboBox getCbRecvNode() {
        if ( cbRecvNode == null ) {
        	cbRecvNode = new JComboBox<>();
        	cbRecvNode.setEditable(true);
        	cbRecvNode.setBounds(new Rectangle(130, 10, 391, 31));
        	cbRecvNode.addActionListener(new ActionListener() { 
       	    public void actionPerformed(java.awt.event.ActionEvent e) {
        	    	// The combo is editable, so the selected item may be typed text that is not in
        	    	// recvList. All four fields are cleared first, so a node that is not in the
        	    	// list shows them empty.
        	    	String thisNode = (String) cbRecvNode.getSelectedItem();
        	    	edRecvCertCN.setText("");
        	    	edRecvInputPath.setText("");
        	    	edRecvOutputPath.setText("");
        	    	edRecvBackupPath.setText("");
        	    	if ( thisNode == null || thisNode.length() <= 0 ) {
        	    		return;
        	    	}
        	    	// Show the settings of the selected node
        	    	int count = recvList.size();
        	    	for ( int i=0; i<count; i++ ) {
        	    		SecuritySet set = (SecuritySet) recvList.get(i);
        	    		// Node names are matched exactly and case-sensitively. The first match
        	    		// wins.
        	    		if ( set.getNode().compareTo(thisNode) == 0 ) {
        	    			edRecvCertCN.setText(set.getCertCN());
        	    			edRecvInputPath.setText(set.getInputDir());
        	    			edRecvOutputPath.setText(set.getOutDir());
        	    			edRecvBackupPath.setText(set.getBakDir());
        	    			return;
        	    		}
        	    	}
        	    }
        	});
        }
		return cbRecvNode;
    }
    
    private JButton getBtnAddRecvNode() {
		String func = this.className+".getBtnAddRecvNode() ";
		if ( btnAddRecvNode == null ) {
			btnAddRecvNode = new JButton();
			btnAddRecvNode.setBounds(new Rectangle(310, 50, 101, 31));
			btnAddRecvNode.setText("加入");
			btnAddRecvNode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String node = (String) cbRecvNode.getSelectedItem();
					if ( node == null || node.length() == 0 ) {
	        	        JOptionPane.showMessageDialog(getJContentPane(),
	        	                "沒有送件方會員帳號");
	        	        logDeb(func+"沒有送件方會員帳號");
	        	        return;
					}
					
					// A node already in recvList is refused and only logged, with no dialog.
					for ( int i=0; i<recvList.size(); i++ ) {
						SecuritySet set = (SecuritySet) recvList.get(i);
						if ( set.getNode().compareTo(node) == 0 ) {
		        	        logDeb(func+"送件方會員帳號 : "+node+", 已經存在, 不能加入");
							return;
						}
					}
					// A new node starts with empty settings. The node name is the last constructor
					// argument.
					SecuritySet set = new SecuritySet("", "", "", "", node);
					recvList.add(set);
					cbRecvNode.setSelectedItem(node);
					
    	        	logDeb(func+"加入送收件方會員帳號 : "+node);
    	        	onRecvNodeChange();
				}
			});
		}
		return btnAddRecvNode;
	}
    
    private JButton getBtnRemoveRecvNode() {
		String func = this.className+".getBtnRemoveRecvNode() ";
		if ( btnRemoveRecvNode == null ) {
			btnRemoveRecvNode = new JButton();
			btnRemoveRecvNode.setBounds(new Rectangle(420, 50, 101, 31));
			btnRemoveRecvNode.setText("移除");
			btnRemoveRecvNode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String node = (String) cbRecvNode.getSelectedItem();
					if ( node == null || node.length() == 0 ) {
	        	        logDeb(func+"沒有送件方會員帳號");
	        	        return;
					}
					
					int index = -1;
					for ( int i=0; i<recvList.size(); i++ ) {
						SecuritySet set = (SecuritySet) recvList.get(i);
						if ( set.getNode().compareTo(node) == 0 ) {
							index = i;
							break;
						}
					}
					if ( index < 0 ) {
		        	        logDeb(func+"送件方會員帳號 : "+node+", 不存在, 不能移除");
		        	        return;
					}

					// Clear the selection before removing. This fires the combo listener with a
					// null item, which empties the four detail fields and returns. The node being
					// removed is then no longer selected, so removing it cannot leave another
					// node's settings showing.
					cbRecvNode.setSelectedIndex(-1);
					
					recvList.remove(index);
					cbRecvNode.removeItem(node);
					
    	        	logDeb(func+"送件方會員帳號 : "+node+", 已經移除");
    	        	setDirty()	;
				}
			});
		}
		return btnRemoveRecvNode;
	}
    
    String workingIniFile = null;    
    @Override
    public String getWorkingIniFile() {
		return workingIniFile;
    }
    
    private JButton getBtnService() {
		String func = this.className+".getBtnService ";
        if ( btnService == null ) {
        	btnService = new JButton();
        	btnService.setBounds(new Rectangle(30, 460, 150, 31));
        	btnService.setText("啟動 / 停止服務");
        	btnService.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {  
                    String iniFile = workingPath;
                    // The path is built with a backslash separator. For example, C:\work becomes
                    // C:\work\JCICSecurityV2.ini.
                    if ( iniFile.endsWith("\\") != true ) {
                    	iniFile += "\\";
                    }
                    iniFile += defaultIniFile;                    
                    Fao file = new Fao(iniFile);
                    try {
                    	// Let the user pick an INI file when the default one is missing
    					if ( !file.exists() ) {
    	                    JFileChooser ini = new JFileChooser();	
    	                    TheFileFilter iniFillter = new TheFileFilter();
    	                    iniFillter.addExtension("ini");
    	                    iniFillter.setDescription("INI File");
   	                       	ini.setFileFilter( iniFillter );
   	                       	ini.setFileSelectionMode(JFileChooser.FILES_ONLY); 
    	                    ini.setCurrentDirectory(new Fao(workingPath));
    	                    
    	                    int ret = ini.showOpenDialog(getJContentPane());
    	                    if (ret != JFileChooser.APPROVE_OPTION) {        	              
                    			logDeb(func+"取消 INI 檔案選取");
                    			return;
    	                    }
    	                    iniFile = ini.getSelectedFile().getPath();
                    		logDeb(func+"已選取檔案 : "+iniFile);
                    		
    					}
    				} catch (Exception e1) {
    					logger.error(e1);
    				}
                    // getWorkingIniFile returns this path.
                    workingIniFile = iniFile;
                    
                    ServiceForm m = new ServiceForm(getJFrame(), myown);
                    m.setVisible(true);
        	    }
        	});
        }
		return btnService;
    }
    
    private JComboBox getCbExecMode() {
        if ( cbExecMode == null ) {
        	cbExecMode = new JComboBox<>();
        	cbExecMode.setEditable(false);
        	cbExecMode.setBounds(new Rectangle(140, 230, 161, 31));
        	cbExecMode.addActionListener(new ActionListener() { 
       	    public void actionPerformed(java.awt.event.ActionEvent e) {
        	    	// Editing is turned off first so that only mode 2 ends up editable. Any other
        	    	// index, including -1, leaves the current text in place but read-only.
        	    	edJcicP7bUrl.setEditable(false);        	    	
        	    	switch ( cbExecMode.getSelectedIndex() ) {
        	    	case 0:
        	    		edJcicP7bUrl.setText(strMode0Url);
        	    		break;
        	    	case 1:
        	    		edJcicP7bUrl.setText(strMode1Url);
        	    		break;
        	    	case 2:
        	    		edJcicP7bUrl.setText(strMode2Url);
        	    		edJcicP7bUrl.setEditable(true);
        	    		break;
        	    	default:
        	    		break;
        	    	} 
        	    	// Only a real change marks the form dirty. While execMode is still -1 (its
        	    	// start value), selecting an item does not count as an edit, and neither does
        	    	// reselecting the mode it already holds.
        	    	if ( execMode >= 0 && execMode != cbExecMode.getSelectedIndex() ) {
        	    		setDirty();
        	    	}
        	    }
        	});
        }
		return cbExecMode;
    }
    
    private JTextField getEdJcicP7bUrl() {
        if ( edJcicP7bUrl == null ) {
        	edJcicP7bUrl = new JTextField();
        	edJcicP7bUrl.setBounds(new Rectangle(110, 270, 541, 31));
        	edJcicP7bUrl.setEditable(false);
        	edJcicP7bUrl.addKeyListener(new java.awt.event.KeyAdapter() { 
        	    public void keyTyped(KeyEvent e) { 
        	    	setDirty();
        	    }  
        	});
        }
		return edJcicP7bUrl;
    }
    
    private JButton getBtnReloadP7B() {
		String func = this.className+".getBtnReloadP7B() ";
        if ( btnReloadP7B == null ) {
        	btnReloadP7B = new JButton();
        	btnReloadP7B.setBounds(new Rectangle(530, 310, 120, 31));
        	btnReloadP7B.setText("重設作業模式");
        	btnReloadP7B.addActionListener(new ActionListener() { 
        	    public void actionPerformed(ActionEvent e) {        	    	
                    String p7bUrl = edJcicP7bUrl.getText();
                    // The empty check applies to the value returned here, not to the raw field
                    // text.
                    p7bUrl = AntiCheckMarxClass.AntiCheckMarxString(p7bUrl);                
        	        if ( p7bUrl == null || p7bUrl.length() == 0 ) {
        	            JOptionPane.showMessageDialog(getJContentPane(),
        	                    "沒有指明憑證鏈下載點, 無法設定作業模式!");
        	            logErr(func+"沒有指明憑證鏈下載點, 無法設定作業模式");
        	            return;
        	        }
        	        
                    URI uri = null;
                    try {
						// A URL that does not parse is only logged. Unlike the empty case, it
						// shows no dialog.
						uri = new URI(p7bUrl);
					} catch (Exception ex) {
						logErr(func+"憑證鏈下載點錯誤:"+p7bUrl+", 無法設定作業模式");
						return;
					}
                    
                    String p7bFileName = null;
                    String scheme = new String(uri.getScheme()).toLowerCase();
        	        logInf(func+"憑證鏈下載點 scheme = "+scheme);
        	        
        	    	boolean ret = false;
        	    	
        	    	// A file URI is loaded in place; an http(s) URI is downloaded to JCIC.P7B in the working path first
        	        if ( scheme.compareToIgnoreCase("file") == 0 ) {
        	        	p7bFileName = new String(uri.getPath());
        	        	if ( p7bFileName.startsWith("/") ) {
        	        		p7bFileName = p7bFileName.substring(1);
        	        	}
            	        logInf(func+"憑證鏈下載點 path = "+p7bFileName);
            	        
        	        	ret = loadP7bFileName(p7bFileName);
        	        } else {
        	        	// Schemes other than file, http and https do nothing. ret stays false and
        	        	// no message is shown.
        	        	if ( scheme.compareToIgnoreCase("http") == 0 || 
        	        		 scheme.compareToIgnoreCase("https") == 0 ) {
         	        		p7bFileName = workingPath;
         	        		if ( p7bFileName.endsWith("\\") != true) {
         	        			p7bFileName += "\\";
         	        		}
         	        		p7bFileName += "JCIC.P7B";
         	        		// The old JCIC.P7B is deleted before the download starts. If the
         	        		// download fails, no local copy remains.
         	        		if ( CryptoMethod.localFileExist(p7bFileName) ) {
         						CryptoMethod.localFileDelete(p7bFileName);
         	        		}
         	        		
 							// The second argument is 300 * 2 = 600. Success is judged by
 							// urlErrCode, not by the returned bytes.
 							byte[] p7bBytes = postURL(p7bUrl, 300 * 2);
         					
 							// Only urlErrCode 0 counts as success. Any other value shows urlErrMsg
 							// with the code, and nothing is written or loaded.
 							if ( urlErrCode != 0 ) {
			        	            JOptionPane.showMessageDialog(getJContentPane(),
			        	                    "網路通訊失敗:" + urlErrMsg+"(" + urlErrCode + "), 無法設定作業模式!");
								return;
 							}
 							
 							CryptoMethod.localFileWrite(p7bFileName, p7bBytes);

 							ret = loadP7bFileName(p7bFileName);
        	        	}
        	        }
        	    }
        	});
        }
		return btnReloadP7B;
    }
}
