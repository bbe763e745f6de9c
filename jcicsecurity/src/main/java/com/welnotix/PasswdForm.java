/*
 * Shows a modal, always-on-top dialog that collects an IC card PIN in a masked field and keeps its
 * length between minPasswdLen and maxPasswdLen. The field's key listener drops printable
 * characters at the maximum, enables OK only at the minimum and submits on Enter. OK stores the
 * text and sets the result to 0. Cancel or closing the window leaves the password null and the
 * result -1. Each path disposes the dialog, ending the modal wait, after which getModelResult and
 * getPasswd report the outcome.
 */
package com.welnotix;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * PasswdForm 是用來輸入 IC 卡的密碼
 * @see 處理 IC 卡密碼的要求及規定長度設定
 */
public class PasswdForm extends JDialog {
    public PasswdForm(Frame owner) {
        super(owner);
        // Must run first, because it builds the field and buttons that the window and key
        // listeners reference.
        this.initialize();
        this.setAlwaysOnTop(true);
        this.toFront();
        this.presetDefaultFocus();
    }
    
    private void presetDefaultFocus() {
        addWindowListener(new WindowAdapter() {// 連接視窗接收器
            // Focus is requested only after the window has opened, when the dialog can take it, so
            // typing goes straight into the password field.
            public void windowOpened(WindowEvent e) {
                requestFocus();// 設定預設焦點在自己
                edPassword.requestFocus(true);// 設定接收使用者輸入之焦點
            }
        });
    }
    
    public void PresetPasswdForm(String passFormTitle) {
        this.setTitle(passFormTitle);
    }
    
    /**
     * Reversed bounds are swapped, so (8, 4) becomes min 4 and max 8. Both are read on every key
     * event, so a change takes effect on the next keystroke.
     */
    void PresetPasswdLengthRange(int min, int max) {
        if (min > max) {
            int tmp = max;
            max = min;
            min = tmp;
        }
        minPasswdLen = min;
        maxPasswdLen = max;
    }
    
    private String password = null;
    
    /**
     * 0 after OK and -1 otherwise: it starts at -1, Cancel resets it to -1, and closing the window
     * leaves it unchanged.
     */
    private int modelResult = -1;
    
    private static final long serialVersionUID = 1L;
    
    private JPanel jContentPane = null;
    
    private JPasswordField edPassword = null;
    
    private JButton btnOK = null;
    
    private JButton btnCancel = null;
    
    private int minPasswdLen = 1;
    
    private int maxPasswdLen = 16;
    
    private JLabel lbPin = null;
    
    /**
     * This method initializes this
     */
    private void initialize() {
        Rectangle rect = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        rect = ge.getMaximumWindowBounds();
        // Places the top-left corner 200 and 60 pixels before the middle of the usable screen
        // area; with bounds of 1920x1040 it lands at (760, 460).
        this.setLocation((rect.width / 2 - 200), (rect.height / 2 - 60));
        this.setSize(241, 108);
        // Because the dialog is modal, showing it blocks the caller until OK, Cancel or the window
        // close disposes it.
        this.setModal(true);
        // Closing through the window frame bypasses both button handlers, so the result stays -1
        // and the password stays null.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle("請輸入 IC 卡密碼");
        this.setContentPane(getJContentPane());
    }
    
    /**
     * This method initializes jContentPane
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            lbPin = new JLabel();
            lbPin.setBounds(new Rectangle(10, 10, 66, 26));
            lbPin.setText("PIN Code : ");
            jContentPane = new JPanel();
            jContentPane.setLayout(null);
            jContentPane.add(getEdPassword(), null);
            jContentPane.add(getBtnOK(), null);
            jContentPane.add(getBtnCancel(), null);
            jContentPane.add(lbPin, null);
        }
        return jContentPane;
    }
    
    /**
     * This method initializes edPassword
     * @return javax.swing.JPasswordField
     */
    private JPasswordField getEdPassword() {
        if (edPassword == null) {
            edPassword = new JPasswordField();
            edPassword.setBounds(new Rectangle(75, 10, 146, 26));
            edPassword.setEchoChar('*');
            edPassword.addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {// 限制長度
                    char ch;
                    
                    // At the limit, characters from space through 127 are replaced by char 0,
                    // which the field does not insert, while control characters below space such
                    // as Backspace (8) still pass; with max 16 and 16 characters held, typing 'a'
                    // adds nothing.
                    if (edPassword.getPassword().length >= maxPasswdLen) {
                        ch = e.getKeyChar();
                        if (ch >= ' ' && ch <= 127) {// 是可印字元
                            e.setKeyChar((char) 0);// 拒收該字元
                            e.setKeyCode(KeyEvent.VK_UNDEFINED);// 禁止輸入該字元
                        }
                        
                    }
                }
                
                // Runs after the key is released, so the length already includes it; with min 4,
                // OK stays disabled at "123" and Enter does nothing, while "1234" plus Enter
                // submits.
                public void keyReleased(KeyEvent e) {// 處理 ENTER
                    char ch;
                    
                    // 設定確認鈕
                    // 狀態
                    btnOK.setEnabled(edPassword.getPassword().length >= minPasswdLen);
                    
                    // 檢測 ENTER 鍵
                    if (edPassword.getPassword().length >= minPasswdLen) {
                        ch = e.getKeyChar();
                        if (ch == '\n') { // 檢測 ENTER
                            btnOKClicked(null);// 送出密碼
                        }
                    }
                }
            });
        }
        return edPassword;
    }
    
    /**
     * This method initializes btnOK
     * @return javax.swing.JButton
     */
    private JButton getBtnOK() {
        if (btnOK == null) {
            btnOK = new JButton();
            btnOK.setBounds(new Rectangle(60, 40, 76, 26));
            // Stays disabled until the field holds minPasswdLen characters; the password field's
            // key listener enables it.
            btnOK.setEnabled(false);
            btnOK.setText("確定");
            btnOK.addMouseListener(new MouseAdapter() {
                /**
                 * Only mouse clicks reach here; Enter is handled by the key listener. A disabled button still
                 * gets mouse events, so a click counts only while OK is enabled.
                 */
                public void mouseClicked(MouseEvent e) {
                    if (btnOK.isEnabled())
                        btnOKClicked(e);
                }
            });
        }
        return btnOK;
    }
    
    private void btnOKClicked(MouseEvent evt) {
        // Copies the field's characters into the String that getPasswd returns; dispose then ends
        // the modal wait.
        password = new String(edPassword.getPassword());
        modelResult = 0;
        dispose();
    }
    
    /**
     * This method initializes btnCancel
     * @return javax.swing.JButton
     */
    private JButton getBtnCancel() {
        if (btnCancel == null) {
            btnCancel = new JButton();
            btnCancel.setBounds(new Rectangle(145, 40, 76, 26));
            btnCancel.setText("取消");
            btnCancel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    btnCancelClicked(e);
                }
            });
        }
        return btnCancel;
    }
    
    private void btnCancelClicked(MouseEvent evt) {
        // Clears any earlier value so getPasswd returns null after a cancel.
        password = null;
        modelResult = -1;
        dispose();
    }
    
    /**
     * Meaningful once the dialog has closed: 0 means OK was accepted.
     */
    public int getModelResult() {
        return modelResult;
    }
    
    public String getPasswd() {
        return password;
    }
    
}
