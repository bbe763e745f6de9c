package com.welnotix;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

/**
 * Swing settings screen for send and receive nodes. Each getX method builds its component on the
 * first call and returns the same instance after that. Listeners read the other fields directly,
 * so those fields must be built before any event fires.
 */
public class JCICSecurity {

    static Logger logger;
    private String workingPath = null;
    JCICSecurity myown = null;
    private JTextField edSendToOutputPath = null;
    private JButton btnSendToOutputPath = null;
    private JTextField edSendToBackupPath = null;
    private JButton btnSendToBackupPath = null;
    private JTextField edRecvCertCN = null;
    private JTextField edRecvInputPath = null;
    private JButton btnRecvInputPath = null;
    private JTextField edRecvOutputPath = null;
    private JButton btnRecvOutputPath = null;
    private JTextField edRecvBackupPath = null;
    private JButton btnRecvBackupPath = null;
    private JTextField edRaRule = null;
    private JTextField edExecSendCommand = null;
    private JTextField edExecRecvCommand = null;
    private JComboBox cbRecvNode = null;
    private JButton btnAddRecvNode = null;
    private JButton btnRemoveRecvNode = null;
    private JComboBox cbExecMode = null;
    private JTextField edJcicP7bUrl = null;

    /**
     * One SecuritySet per receiving node, kept in the same order as the items of cbRecvNode. The
     * combo listener looks up entries here by the combo's selected index, so the two must be added
     * to and removed from together.
     */
    Vector recvList = new Vector();
    /**
     * Stays -1 until a mode is loaded. While it is negative, changing the mode combo does not mark
     * the settings dirty.
     */
    private int execMode = -1;
    private String strMode0Url = null;
    private String strMode1Url = null;
    private String strMode2Url = null;

    private JButton btnService = null;

    private JButton getBtnSendToOutputPath() {
        final String func = this.getClass().getName() + ".getBtnSendToOutputPath() ";

        if (btnSendToOutputPath == null) {
            btnSendToOutputPath = new JButton();
            btnSendToOutputPath.setBounds(new Rectangle(515, 190, 91, 26));
            btnSendToOutputPath.setText("瀏覽 ...");
            btnSendToOutputPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    // An empty result leaves the field untouched and raises no change event.
                    if (path.length() > 0) {
                        logger.debug(func + "SendOutputPath 所選的路徑 : " + path);
                        edSendToOutputPath.setText(path);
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
            edSendToBackupPath.setBounds(new Rectangle(15, 250, 500, 26));
            // Read-only, so the path only changes through the Browse button next to it.
            edSendToBackupPath.setEditable(false);
        }
        return edSendToBackupPath;
    }

    private JButton getBtnSendToBackupPath() {
        final String func = this.getClass().getName() + ".getBtnSendToBackupPath() ";

        if (btnSendToBackupPath == null) {
            btnSendToBackupPath = new JButton();
            btnSendToBackupPath.setBounds(new Rectangle(515, 250, 91, 26));
            btnSendToBackupPath.setText("瀏覽 ...");
            btnSendToBackupPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "SendBackupPath 所選的路徑 : " + path);
                        edSendToBackupPath.setText(path);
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
            edRecvCertCN.setBounds(new Rectangle(130, 70, 386, 26));
            edRecvCertCN.setEditable(true);
            // The second call wins, so the field ends up read-only.
            edRecvCertCN.setEditable(false);
            edRecvCertCN.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    onRecvNodeChange();
                }
            });
        }
        return edRecvCertCN;
    }

    private JTextField getEdRecvInputPath() {
        if (edRecvInputPath == null) {
            edRecvInputPath = new JTextField();
            edRecvInputPath.setBounds(new Rectangle(15, 130, 500, 26));
            edRecvInputPath.setEditable(false);
        }
        return edRecvInputPath;
    }

    private JButton getBtnRecvInputPath() {
        final String func = this.getClass().getName() + ".getBtnRecvInputPath() ";

        if (btnRecvInputPath == null) {
            btnRecvInputPath = new JButton();
            btnRecvInputPath.setBounds(new Rectangle(515, 130, 91, 26));
            btnRecvInputPath.setText("瀏覽 ...");
            btnRecvInputPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "RecvInputPath 所選的路徑 : " + path);
                        edRecvInputPath.setText(path);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnRecvInputPath;
    }

    private JTextField getEdRecvOutputPath() {
        if (edRecvOutputPath == null) {
            edRecvOutputPath = new JTextField();
            edRecvOutputPath.setBounds(new Rectangle(15, 190, 500, 26));
            edRecvOutputPath.setEditable(false);
        }
        return edRecvOutputPath;
    }

    private JButton getBtnRecvOutputPath() {
        final String func = this.getClass().getName() + ".getBtnRecvOutputPath() ";

        if (btnRecvOutputPath == null) {
            btnRecvOutputPath = new JButton();
            btnRecvOutputPath.setBounds(new Rectangle(515, 190, 91, 26));
            btnRecvOutputPath.setText("瀏覽 ...");
            btnRecvOutputPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "RecvOutputPath 所選的路徑 : " + path);
                        edRecvOutputPath.setText(path);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnRecvOutputPath;
    }

    private JTextField getEdRecvBackupPath() {
        if (edRecvBackupPath == null) {
            edRecvBackupPath = new JTextField();
            edRecvBackupPath.setBounds(new Rectangle(15, 250, 500, 26));
            edRecvBackupPath.setEditable(false);
        }
        return edRecvBackupPath;
    }

    private JButton getBtnRecvBackupPath() {
        final String func = this.getClass().getName() + ".getBtnRecvBackupPath() ";

        if (btnRecvBackupPath == null) {
            btnRecvBackupPath = new JButton();
            btnRecvBackupPath.setBounds(new Rectangle(515, 250, 91, 26));
            btnRecvBackupPath.setText("瀏覽 ...");
            btnRecvBackupPath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String path = selectFolder();
                    if (path.length() > 0) {
                        logger.debug(func + "RecvBackupPath 所選的路徑 : " + path);
                        edRecvBackupPath.setText(path);
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnRecvBackupPath;
    }

    private JTextField getEdRaRule() {
        if (edRaRule == null) {
            edRaRule = new JTextField();
            // Both disabled and read-only, so only code sets this text.
            edRaRule.setBounds(new Rectangle(15, 252, 585, 26));
            edRaRule.setEditable(false);
            edRaRule.setEnabled(false);
            edRaRule.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edRaRule;
    }

    private JTextField getEdExecSendCommand() {
        if (edExecSendCommand == null) {
            edExecSendCommand = new JTextField();
            edExecSendCommand.setBounds(new Rectangle(15, 160, 586, 26));
            edExecSendCommand.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edExecSendCommand;
    }

    private JTextField getEdExecRecvCommand() {
        if (edExecRecvCommand == null) {
            edExecRecvCommand = new JTextField();
            edExecRecvCommand.setBounds(new Rectangle(15, 220, 581, 26));
            edExecRecvCommand.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edExecRecvCommand;
    }

    private JComboBox getCbRecvNode() {
        if (cbRecvNode == null) {
            cbRecvNode = new JComboBox();
            cbRecvNode.setEditable(true);
            cbRecvNode.setBounds(new Rectangle(130, 10, 346, 27));
            cbRecvNode.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The fields are cleared first, so a selection of -1 leaves them empty rather
                    // than showing the previous node. The index is used directly on recvList,
                    // which relies on both lists being in the same order.
                    int index = cbRecvNode.getSelectedIndex();
                    edRecvCertCN.setText("");
                    edRecvInputPath.setText("");
                    edRecvOutputPath.setText("");
                    edRecvBackupPath.setText("");
                    if (index >= 0) {
                        SecuritySet set = (SecuritySet) recvList.get(index);
                        edRecvCertCN.setText(set.getCertCN());
                        edRecvInputPath.setText(set.getInputDir());
                        edRecvOutputPath.setText(set.getOutDir());
                        edRecvBackupPath.setText(set.getBakDir());
                    }
                }
            });
        }
        return cbRecvNode;
    }

    private JButton getBtnAddRecvNode() {
        final String func = this.getClass().getName() + ".getBtnAddRecvNode() ";

        if (btnAddRecvNode == null) {
            btnAddRecvNode = new JButton();
            btnAddRecvNode.setBounds(new Rectangle(295, 40, 86, 26));
            btnAddRecvNode.setText("加入");
            btnAddRecvNode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String node = (String) cbRecvNode.getSelectedItem();
                    // The combo is editable, so the selected item is whatever text was typed. Null
                    // or empty text is rejected here.
                    if (node == null || node.length() == 0) {
                        JOptionPane.showMessageDialog(getJContentPane(), "沒有送件方會員帳號");
                        logger.debug(func + "沒有送件方會員帳號");
                    } else {
                        // test if already exists.
                        for (int i = 0; i < recvList.size(); i++) {
                            SecuritySet set = (SecuritySet) recvList.get(i);
                            // Matching is exact and case-sensitive. An existing node is left as it
                            // is and no message is shown.
                            if (set.getNode().compareTo(node) == 0) {
                                logger.debug(func + "送件方會員帳號 : " + node + ", 已經存在, 不能加入");
                                return;
                            }
                        }

                        // A new node starts with empty CN and empty directories. The user fills
                        // them in afterwards.
                        SecuritySet set = new SecuritySet("", "", "", "", node);
                        recvList.add(set);
                        // This fires the combo's action listener, which reloads the detail fields
                        // for the current selection.
                        cbRecvNode.setSelectedItem(node); // cause event to put all content field to repaint
                        logger.debug(func + "加入送收件方會員帳號 : " + node);
                        // Reports the change through the receive-node path rather than calling
                        // setDirty directly.
                        onRecvNodeChange();
                    }
                }
            });
        }
        return btnAddRecvNode;
    }

    private JButton getBtnRemoveRecvNode() {
        final String func = this.getClass().getName() + ".getBtnRemoveRecvNode() ";

        if (btnRemoveRecvNode == null) {
            btnRemoveRecvNode = new JButton();
            btnRemoveRecvNode.setBounds(new Rectangle(390, 40, 86, 26));
            btnRemoveRecvNode.setText("移除");
            btnRemoveRecvNode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String node = (String) cbRecvNode.getSelectedItem();
                    // Missing or empty text only writes a log entry. The user sees no dialog.
                    if (node == null || node.length() == 0) {
                        logger.debug(func + "沒有送件方會員帳號");
                    } else {
                        // find the node's position in the list
                        int index = -1;
                        for (int i = 0; i < recvList.size(); i++) {
                            SecuritySet set = (SecuritySet) recvList.get(i);
                            if (set.getNode().compareTo(node) == 0) {
                                index = i;
                                break;
                            }
                        }
                        if (index < 0) {
                            logger.debug(func + "送件方會員帳號 : " + node + ", 不存在, 不能移除");
                            return;
                        }

                        // Deselect before shrinking recvList. The combo listener then sees index
                        // -1 and clears the fields instead of reading recvList at a stale index.
                        cbRecvNode.setSelectedIndex(-1);
                        recvList.remove(index);
                        // The item is removed from the combo after recvList, so both still hold
                        // the same nodes in the same order.
                        cbRecvNode.removeItem(node);
                        logger.debug(func + "送件方會員帳號 : " + node + ", 已經移除");
                        setDirty();
                    }
                }
            });
        }
        return btnRemoveRecvNode;
    }
    /**
     * This holds the INI path chosen by the Service button. It is null until that button has run
     * successfully once.
     */
    String workingIniFile = null;
    public String getWorkingIniFile() {
        return workingIniFile;
    }
    private JButton getBtnService() {
        final String func = this.getClass().getName() + ".getBtnService ";

        if (btnService == null) {
            btnService = new JButton();
            btnService.setBounds(new Rectangle(30, 415, 150, 26));
            btnService.setText("啟動 / 停止服務");
            btnService.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String iniFile = workingPath;
                    // Builds a Windows-style path by joining workingPath, a backslash separator
                    // and the fixed file name JCICSecurity.ini. Example: "C:\\app" becomes
                    // "C:\\app\\JCICSecurity.ini".
                    if (!iniFile.endsWith("\\"))
                        iniFile += "\\";
                    iniFile += "JCICSecurity.ini";
                    File ini = new File(iniFile);
                    // The chooser opens only when the default INI file is missing. It starts in
                    // workingPath and accepts only files with the .ini extension.
                    if (!ini.exists()) {
                        JFileChooser iniFileChooser = new javax.swing.JFileChooser();
                        TheFileFilter iniFillter = new TheFileFilter();
                        iniFillter.addExtension("ini");
                        iniFillter.setDescription("INI File");
                        iniFileChooser.setFileFilter(iniFillter);
                        iniFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                        iniFileChooser.setCurrentDirectory(new File(workingPath));
                        int ret = iniFileChooser.showOpenDialog(getJContentPane());
                        if (ret != javax.swing.JFileChooser.APPROVE_OPTION) {
                            logger.debug(func + "取消 INI 檔案選取");
                            // Cancelling returns here, before workingIniFile changes, so the
                            // previous path is kept and no service form opens.
                            return;
                        }
                        iniFile = iniFileChooser.getSelectedFile().getPath();
                        logger.debug(func + "已選取檔案 : " + iniFile);
                    }
                    // Stored before the form is created. The form is given myown, whose
                    // getWorkingIniFile then returns this path.
                    workingIniFile = iniFile;
                    ServiceForm serviceForm = new ServiceForm(getJFrame(), myown);
                    serviceForm.setVisible(true);
                }
            });
        }
        return btnService;
    }

    private JComboBox getCbExecMode() {
        if (cbExecMode == null) {
            cbExecMode = new JComboBox();
            cbExecMode.setEditable(false);
            cbExecMode.setBounds(new Rectangle(137, 192, 145, 26));
            cbExecMode.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The URL field is reset to read-only on every change. Only mode 2 makes it
                    // editable again.
                    edJcicP7bUrl.setEditable(false);
                    // Each mode shows its own stored URL. Any other index, such as -1, leaves the
                    // text as it was.
                    switch (cbExecMode.getSelectedIndex()) {
                        case 0:
                            edJcicP7bUrl.setText(strMode0Url);
                            break;
                        case 1:
                            edJcicP7bUrl.setText(strMode1Url);
                            break;
                        case 2:
                            edJcicP7bUrl.setText(strMode2Url);
                            // Text typed here marks the settings dirty. It is not copied back into
                            // strMode2Url by this listener.
                            edJcicP7bUrl.setEditable(true);
                            break;
                    }
                    // Marks dirty only after a mode has been loaded and only when the selection
                    // differs from it. Loading the combo therefore does not count as an edit.
                    if (execMode >= 0 && execMode != cbExecMode.getSelectedIndex()) {
                        setDirty();
                    }
                }
            });
        }
        return cbExecMode;
    }

    private JTextField getEdJcicP7bUrl() {
        if (edJcicP7bUrl == null) {
            edJcicP7bUrl = new JTextField();
            edJcicP7bUrl.setBounds(new Rectangle(108, 226, 493, 26));
            // Starts read-only. The mode combo decides later whether the field can be edited.
            edJcicP7bUrl.setEditable(false);
            edJcicP7bUrl.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    setDirty();
                }
            });
        }
        return edJcicP7bUrl;
    }

}
