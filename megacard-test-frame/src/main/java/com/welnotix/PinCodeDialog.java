/*
 * Shows a modal on-screen keyboard for typing a PIN of up to 16 characters into a password field.
 * The ten digit keys get a new random order each time the dialog is built. The constructor chooses
 * the title, Caps Lock message and OK/Cancel images from a language code, places every control at
 * fixed pixel positions, then calls setVisible(true) itself, so it blocks until OK, Cancel or
 * closing the window hides the dialog. Every key press goes through focusEdit, which appends to
 * pinField, and the Shift button flips isCapsLocked while changeCaps relabels the letter keys to
 * match. OK copies the field into pin, Cancel sets it to null, and the caller reads the result
 * with getEnteredPwd after the constructor returns.
 */
package com.welnotix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

public class PinCodeDialog extends JDialog {

    private static final long serialVersionUID = -5965380122307477202L;
    /**
     * Background panel built from a bundled image URL; its width and height fields are filled in
     * from the dialog's bounds near the end of the constructor, after setBounds has fixed the
     * size.
     */
    private final ImagePanel contentPanel = new ImagePanel(getClass().getResource("/BG_VERIFYPIN.png"));
    /**
     * Permutation of 0..9 filled by the shuffle in the constructor: num[k] is the digit shown on,
     * and entered by, the button named button_k. Labels and input both read this array, so a key's
     * label always matches the digit it types.
     */
    private int[] num = new int[10];
    /**
     * Language code from the caller, reduced to "en" when it contains "en_"; only the switch in
     * the constructor reads it.
     */
    private String oslanguage;
    private boolean isWindowsOS;
    /**
     * Case used by the letter buttons at click time; changed only by the Shift button and reset to
     * false in the constructor, so the dialog opens in lowercase.
     */
    private boolean isCapsLocked;
    private int focusEdit = 0;
    /**
     * Localized dialog title picked by the language switch.
     */
    private String titles;
    /**
     * Localized text put into capsIndicator while the keyboard's Caps Lock is on; blank text is
     * used when it is off.
     */
    private String capsLocks;
    /**
     * Resource URLs of the OK and Cancel button images for the chosen language, read once with
     * ImageIO when the buttons are built.
     */
    private URL bitmapOK, bitmapCancel;
    /**
     * Toolkit-wide key listener; it is created and registered only when isWindowsOS is true and is
     * null otherwise.
     */
    private AWTEventListener awt;

    private JPasswordField pinField;
    /**
     * Result of the dialog: the field text captured when OK is pressed, or null after Cancel or
     * when no button has been pressed yet.
     */
    private String pin;
    private JButton button_1, button_Q, button_A, button_Z;
    private JButton button_2, button_W, button_S, button_X;
    private JButton button_3, button_E, button_D, button_C;
    private JButton button_4, button_R, button_F, button_V;
    private JButton button_5, button_T, button_G, button_B;
    private JButton button_6, button_Y, button_H, button_N;
    private JButton button_7, button_U, button_J, button_M;
    private JButton button_8, button_I, button_K;
    private JButton button_9, button_O, button_L;
    private JButton button_0, button_P;
    private JButton button_Backspace, button_SHIFT;
    private JLabel capsIndicator;

    /**
     * Stand-alone launcher. Because the constructor already shows the modal dialog and blocks
     * until it is hidden, the two calls after it run only once the user has finished, and they
     * show the same dialog a second time, now set to dispose on close.
     */
    public static void main(String[] args) {
        try {
            PinCodeDialog dialog = new PinCodeDialog();
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the dialog.
     */
    public PinCodeDialog() {
        // Defaults to the "TW" language code, which takes the switch's default branch, and turns
        // on Caps Lock tracking.
        this("TW", true);
    }

    /**
     * Builds and shows the dialog; oslang must be non-null, since contains is called on it before
     * anything else. When the constructor returns, the user has already confirmed or cancelled.
     */
    public PinCodeDialog(String oslang, boolean isWinOS) {
        oslanguage = oslang;
        isWindowsOS = isWinOS;
        // Shuffle the digits: give each of the ten positions a random key, then rank the keys, so
        // a position's rank becomes the digit it shows.
        double[] randIndicator = new double[10];
        int i, j;
        for (i = 0; i < 10; i++) {
            randIndicator[i] = Math.random();
        }
        // Pass i finds the smallest key still unused and gives its position digit i. For example,
        // if keys 0.2, 0.7 and 0.4 sat at positions 0, 1 and 2 with nothing smaller, those
        // positions would get digits 0, 2 and 1.
        for (i = 0; i < 10; i++) {
            double temp = randIndicator[i];
            int index = i;
            // Scans every position, because the start value at i may already have been used; even
            // then it is Double.MAX_VALUE, and the scan moves to an unused key, which is always
            // smaller since Math.random returns less than 1.
            for (j = 0; j < 10; j++) {
                if (randIndicator[j] < temp) {
                    index = j;
                    temp = randIndicator[j];
                }
            }
            // Marks the chosen key as used so later passes skip it; the strict < keeps ties from
            // taking the same position twice, so num ends up holding each of 0..9 exactly once.
            randIndicator[index] = Double.MAX_VALUE;
            num[index] = i;
        }
        // Any locale-style code containing "en_", such as "en_US", is folded into the English
        // branch.
        if (oslang.contains("en_"))
            oslanguage = "en";
        // Matching is case-insensitive, so "EN", "English", "GB" and "zh_CN" all hit their
        // branches; any other code, including the default "TW", gets the traditional Chinese
        // strings and the TW images.
        switch (oslanguage.toLowerCase()) {
            case "english":
            case "en":
                titles = "PIN CODE";
                capsLocks = "The capital is locked";
                bitmapOK = getClass().getResource("/BITMAP_OK_EN.png");
                bitmapCancel = getClass().getResource("/BITMAP_CANCEL_EN.png");
                break;
            case "gb":
            case "zh_cn":
                titles = "输入密码";
                capsLocks = "大写已锁定";
                bitmapOK = getClass().getResource("/BITMAP_OK_CN.png");
                bitmapCancel = getClass().getResource("/BITMAP_CANCEL_CN.png");
                break;
            default:
                titles = "輸入密碼";
                capsLocks = "大寫已鎖定";
                bitmapOK = getClass().getResource("/BITMAP_OK_TW.png");
                bitmapCancel = getClass().getResource("/BITMAP_CANCEL_TW.png");
                break;
        }
        setTitle(titles);
        setResizable(false);
        // Fixed 350 by 265 window; the background panel later copies this size, and every child
        // below is placed in absolute pixels that assume it.
        setBounds(100, 100, 350, 265);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // A null layout means each component shows only where its own setBounds puts it; a
        // component added without bounds would have zero size.
        contentPanel.setLayout(null);
        {
            // Transparent strip under the password field that holds the Caps Lock label on the
            // left and the OK and Cancel image buttons on the right.
            JPanel buttonPane = new JPanel();
            buttonPane.setOpaque(false);
            buttonPane.setBounds(10, 41, 316, 33);
            contentPanel.add(buttonPane);
            buttonPane.setLayout(null);
            {
                try {
                    // Only IOException is caught here; if reading fails, the OK button is never
                    // added and Enter has no default button.
                    BufferedImage buttonIcon = ImageIO.read(bitmapOK);
                    JButton okButton = new JButton(new ImageIcon(buttonIcon));
                    okButton.setBounds(151, 5, 76, 24);
                    okButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Takes a snapshot of the field's chars as a String before hiding, so
                            // getEnteredPwd holds the text even if the field is edited later.
                            pin = new String(pinField.getPassword());
                            // Hiding the modal dialog lets the setVisible(true) call at the end of
                            // the constructor return.
                            setVisible(false);
                        }
                    });
                    okButton.setActionCommand("OK");
                    buttonPane.add(okButton);
                    // Makes Enter in the dialog fire OK, so a typed PIN can be confirmed from the
                    // physical keyboard.
                    getRootPane().setDefaultButton(okButton);
                    okButton.setBorder(BorderFactory.createEmptyBorder());
                    okButton.setContentAreaFilled(false);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            {
                try {
                    BufferedImage buttonIcon = ImageIO.read(bitmapCancel);
                    JButton cancelButton = new JButton(new ImageIcon(buttonIcon));
                    cancelButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Null is the cancel marker a caller tests for; closing the window
                            // leaves pin at its last value, which is null unless OK was pressed.
                            pin = null;
                            setVisible(false);
                        }
                    });
                    cancelButton.setBounds(230, 5, 76, 24);
                    cancelButton.setActionCommand("Cancel");
                    buttonPane.add(cancelButton);
                    cancelButton.setBorder(BorderFactory.createEmptyBorder());
                    cancelButton.setContentAreaFilled(false);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Starts blank; it gets text only through the Caps Lock checks, which run when
            // isWindowsOS is true.
            capsIndicator = new JLabel("");
            capsIndicator.setBounds(10, 0, 131, 33);
            buttonPane.add(capsIndicator);
        }
        {
            // Transparent panel holding the on-screen keys in three rows at y 0/34/68/102, each
            // key 24 pixels square, spaced 30 pixels apart horizontally.
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setBounds(10, 88, 316, 129);
            contentPanel.add(panel);
            panel.setLayout(null);
            {
                // Each digit key is in a fixed position, but its label and its input both come
                // from num, so the digit it shows changes from one dialog to the next.
                button_1 = new JButton(Integer.toString(num[1]));
                button_1.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The shuffled digit, not the button's position, is what gets appended;
                        // button_1 with num[1] == 7 types "7".
                        focusEdit(num[1]);
                    }
                });
                button_1.setBorder(null);
                button_1.setBounds(0, 0, 24, 24);
                panel.add(button_1);
            }
            {
                button_2 = new JButton(Integer.toString(num[2]));
                button_2.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[2]);
                    }
                });
                button_2.setBorder(null);
                button_2.setBounds(30, 0, 24, 24);
                panel.add(button_2);
            }
            {
                button_3 = new JButton(Integer.toString(num[3]));
                button_3.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[3]);
                    }
                });
                button_3.setBorder(null);
                button_3.setBounds(60, 0, 24, 24);
                panel.add(button_3);
            }
            {
                button_4 = new JButton(Integer.toString(num[4]));
                button_4.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[4]);
                    }
                });
                button_4.setBorder(null);
                button_4.setBounds(90, 0, 24, 24);
                panel.add(button_4);
            }
            {
                button_5 = new JButton(Integer.toString(num[5]));
                button_5.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[5]);
                    }
                });
                button_5.setBorder(null);
                button_5.setBounds(120, 0, 24, 24);
                panel.add(button_5);
            }
            {
                button_6 = new JButton(Integer.toString(num[6]));
                button_6.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[6]);
                    }
                });
                button_6.setBorder(null);
                button_6.setBounds(150, 0, 24, 24);
                panel.add(button_6);
            }
            {
                button_7 = new JButton(Integer.toString(num[7]));
                button_7.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[7]);
                    }
                });
                button_7.setBorder(null);
                button_7.setBounds(180, 0, 24, 24);
                panel.add(button_7);
            }
            {
                button_8 = new JButton(Integer.toString(num[8]));
                button_8.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[8]);
                    }
                });
                button_8.setBorder(null);
                button_8.setBounds(210, 0, 24, 24);
                panel.add(button_8);
            }
            {
                button_9 = new JButton(Integer.toString(num[9]));
                button_9.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[9]);
                    }
                });
                button_9.setBorder(null);
                button_9.setBounds(240, 0, 24, 24);
                panel.add(button_9);
            }
            {
                // The zero-named key sits last in the top row at x=270, like a physical keyboard,
                // but shows and types num[0].
                button_0 = new JButton(Integer.toString(num[0]));
                button_0.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        focusEdit(num[0]);
                    }
                });
                button_0.setBorder(null);
                button_0.setBounds(270, 0, 24, 24);
                panel.add(button_0);
            }
            {
                // Letter keys follow the QWERTY layout: the rows start at x=10, 20 and 30, so each
                // row is shifted 10 pixels right of the one above.
                button_Q = new JButton("q");
                button_Q.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The case is read when the key is clicked, so a Shift press takes effect
                        // on the next letter without rebuilding any listener.
                        if (isCapsLocked)
                            focusEdit("Q");
                        else
                            focusEdit("q");
                    }
                });
                button_Q.setBorder(null);
                button_Q.setBounds(10, 34, 24, 24);
                panel.add(button_Q);
            }
            {
                button_A = new JButton("a");
                button_A.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("A");
                        else
                            focusEdit("a");
                    }
                });
                button_A.setBorder(null);
                button_A.setBounds(20, 68, 24, 24);
                panel.add(button_A);
            }
            {
                button_Z = new JButton("z");
                button_Z.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("Z");
                        else
                            focusEdit("z");
                    }
                });
                button_Z.setBorder(null);
                button_Z.setBounds(30, 102, 24, 24);
                panel.add(button_Z);
            }
            {
                button_W = new JButton("w");
                button_W.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("W");
                        else
                            focusEdit("w");
                    }
                });
                button_W.setBorder(null);
                button_W.setBounds(40, 34, 24, 24);
                panel.add(button_W);
            }
            {
                button_S = new JButton("s");
                button_S.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("S");
                        else
                            focusEdit("s");
                    }
                });
                button_S.setBorder(null);
                button_S.setBounds(50, 68, 24, 24);
                panel.add(button_S);
            }
            {
                button_X = new JButton("x");
                button_X.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("X");
                        else
                            focusEdit("x");
                    }
                });
                button_X.setBorder(null);
                button_X.setBounds(60, 102, 24, 24);
                panel.add(button_X);
            }
            {
                button_C = new JButton("c");
                button_C.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("C");
                        else
                            focusEdit("c");
                    }
                });
                button_C.setBorder(null);
                button_C.setBounds(90, 102, 24, 24);
                panel.add(button_C);
            }
            {
                button_D = new JButton("d");
                button_D.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("D");
                        else
                            focusEdit("d");
                    }
                });
                button_D.setBorder(null);
                button_D.setBounds(80, 68, 24, 24);
                panel.add(button_D);
            }
            {
                button_E = new JButton("e");
                button_E.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("E");
                        else
                            focusEdit("e");
                    }
                });
                button_E.setBorder(null);
                button_E.setBounds(70, 34, 24, 24);
                panel.add(button_E);
            }
            {
                button_V = new JButton("v");
                button_V.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("V");
                        else
                            focusEdit("v");
                    }
                });
                button_V.setBorder(null);
                button_V.setBounds(120, 102, 24, 24);
                panel.add(button_V);
            }
            {
                button_F = new JButton("f");
                button_F.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("F");
                        else
                            focusEdit("f");
                    }
                });
                button_F.setBorder(null);
                button_F.setBounds(110, 68, 24, 24);
                panel.add(button_F);
            }
            {
                button_R = new JButton("r");
                button_R.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("R");
                        else
                            focusEdit("r");
                    }
                });
                button_R.setBorder(null);
                button_R.setBounds(100, 34, 24, 24);
                panel.add(button_R);
            }
            {
                button_B = new JButton("b");
                button_B.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("B");
                        else
                            focusEdit("b");
                    }
                });
                button_B.setBorder(null);
                button_B.setBounds(150, 102, 24, 24);
                panel.add(button_B);
            }
            {
                button_G = new JButton("g");
                button_G.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("G");
                        else
                            focusEdit("g");
                    }
                });
                button_G.setBorder(null);
                button_G.setBounds(140, 68, 24, 24);
                panel.add(button_G);
            }
            {
                button_T = new JButton("t");
                button_T.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("T");
                        else
                            focusEdit("t");
                    }
                });
                button_T.setBorder(null);
                button_T.setBounds(130, 34, 24, 24);
                panel.add(button_T);
            }
            {
                button_N = new JButton("n");
                button_N.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("N");
                        else
                            focusEdit("n");
                    }
                });
                button_N.setBorder(null);
                button_N.setBounds(180, 102, 24, 24);
                panel.add(button_N);
            }
            {
                button_H = new JButton("h");
                button_H.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("H");
                        else
                            focusEdit("h");
                    }
                });
                button_H.setBorder(null);
                button_H.setBounds(170, 68, 24, 24);
                panel.add(button_H);
            }
            {
                button_Y = new JButton("y");
                button_Y.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("Y");
                        else
                            focusEdit("y");
                    }
                });
                button_Y.setBorder(null);
                button_Y.setBounds(160, 34, 24, 24);
                panel.add(button_Y);
            }
            {
                button_M = new JButton("m");
                button_M.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("M");
                        else
                            focusEdit("m");
                    }
                });
                button_M.setBorder(null);
                button_M.setBounds(210, 102, 24, 24);
                panel.add(button_M);
            }
            {
                button_J = new JButton("j");
                button_J.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("J");
                        else
                            focusEdit("j");
                    }
                });
                button_J.setBorder(null);
                button_J.setBounds(200, 68, 24, 24);
                panel.add(button_J);
            }
            {
                button_U = new JButton("u");
                button_U.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("U");
                        else
                            focusEdit("u");
                    }
                });
                button_U.setBorder(null);
                button_U.setBounds(190, 34, 24, 24);
                panel.add(button_U);
            }
            {
                button_K = new JButton("k");
                button_K.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("K");
                        else
                            focusEdit("k");
                    }
                });
                button_K.setBorder(null);
                button_K.setBounds(230, 68, 24, 24);
                panel.add(button_K);
            }
            {
                button_I = new JButton("i");
                button_I.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("I");
                        else
                            focusEdit("i");
                    }
                });
                button_I.setBorder(null);
                button_I.setBounds(220, 34, 24, 24);
                panel.add(button_I);
            }
            {
                button_L = new JButton("l");
                button_L.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("L");
                        else
                            focusEdit("l");
                    }
                });
                button_L.setBorder(null);
                button_L.setBounds(260, 68, 24, 24);
                panel.add(button_L);
            }
            {
                button_O = new JButton("o");
                button_O.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("O");
                        else
                            focusEdit("o");
                    }
                });
                button_O.setBorder(null);
                button_O.setBounds(250, 34, 24, 24);
                panel.add(button_O);
            }
            {
                button_P = new JButton("p");
                button_P.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (isCapsLocked)
                            focusEdit("P");
                        else
                            focusEdit("p");
                    }
                });
                button_P.setBorder(null);
                button_P.setBounds(280, 34, 24, 24);
                panel.add(button_P);
            }
            {
                // Backspace and Shift use bundled images; as with OK and Cancel, a failed read
                // leaves that key off the panel, and changeCaps, which uses both keys, would then
                // fail.
                try {
                    BufferedImage buttonIcon = ImageIO.read(getClass().getResource("/Bitmap_27003.png"));
                    button_Backspace = new JButton(new ImageIcon(buttonIcon));
                    button_Backspace.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The length check keeps substring from getting an end index of -1 on
                            // an empty field.
                            if (pinField.getPassword().length > 0)
                                pinField.setText(new String(pinField.getPassword()).substring(0,
                                        pinField.getPassword().length - 1));
                            // Gives focus back to the field so that typing can go on from the
                            // physical keyboard after clicking.
                            pinField.requestFocus();
                        }
                    });
                    button_Backspace.setBorder(null);
                    button_Backspace.setBounds(290, 102, 37, 24);
                    button_Backspace.setBorder(BorderFactory.createEmptyBorder());
                    button_Backspace.setContentAreaFilled(false);
                    panel.add(button_Backspace);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            {
                try {
                    BufferedImage buttonIcon = ImageIO.read(getClass().getResource("/Bitmap_27004.png"));
                    button_SHIFT = new JButton(new ImageIcon(buttonIcon));
                    button_SHIFT.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Only toggles the on-screen case; it neither reads nor changes the
                            // keyboard's real Caps Lock, which only the indicator label follows.
                            isCapsLocked = (!isCapsLocked);
                            changeCaps(isCapsLocked);
                        }
                    });
                    // Shift shares the bottom row with the letters and sits just left of
                    // Backspace.
                    button_SHIFT.setBounds(260, 102, 37, 24);
                    button_SHIFT.setBorder(BorderFactory.createEmptyBorder());
                    button_SHIFT.setContentAreaFilled(false);
                    panel.add(button_SHIFT);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        {
            // Text typed here from the physical keyboard goes straight into the field and is not
            // held to the 16-character cap that focusEdit applies to on-screen keys.
            pinField = new JPasswordField();
            pinField.setBounds(10, 10, 316, 21);
            contentPanel.add(pinField);
        }
        // The dialog size set earlier is copied into the background panel's width and height
        // fields.
        Rectangle r = this.getBounds();
        contentPanel.width = r.width;
        contentPanel.height = r.height;
        focusEdit = 0;
        // Matches the lowercase labels the letter keys were created with.
        isCapsLocked = false;
        // The lock-state query and the global listener are set up only when the caller says the OS
        // is Windows; otherwise the indicator stays blank.
        if (isWindowsOS) {
            // Sets the indicator right away, so a Caps Lock that was already on before the dialog
            // opened is shown.
            boolean isOn = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
            if (isOn)
                capsIndicator.setText(capsLocks);
            else
                capsIndicator.setText("");
            // Receives key events for the whole application through the default Toolkit, not only
            // for this dialog, and refreshes the label on each Caps Lock press.
            awt = new AWTEventListener() {

                @Override
                public void eventDispatched(AWTEvent ev) {
                    if (ev instanceof KeyEvent) {
                        KeyEvent key = (KeyEvent) ev;
                        // Reacts only to presses, so the lock state is queried once per toggle and
                        // not again on release.
                        if (key.getID() == KeyEvent.KEY_PRESSED
                                && KeyEvent.getKeyText(key.getKeyCode()).equals("Caps Lock")) {
                            // Queries the toolkit for the lock state, which it reports itself,
                            // instead of counting presses.
                            boolean isOn = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
                            if (isOn)
                                capsIndicator.setText(capsLocks);
                            else
                                capsIndicator.setText("");
                        }
                    }
                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(awt, AWTEvent.KEY_EVENT_MASK);
        }
        this.setAlwaysOnTop(true);
        // Modality must be set before the final setVisible(true), so that call blocks until OK,
        // Cancel or closing hides the dialog.
        this.setModal(true);
        this.setResizable(false);
        // A null reference centers the dialog on the screen.
        this.setLocationRelativeTo(null);
        // After this pair of calls the letter keys are lowercase, in line with isCapsLocked being
        // false, and Shift and Backspace carry arrow text next to their images.
        changeCaps(true);
        changeCaps(false);
        // Blocks here until the dialog is hidden; only after that does the constructor return and
        // the caller get control back.
        this.setVisible(true);
    }

    /**
     * Relabels every key; it changes only the text, so the caller must keep isCapsLocked in step
     * with isCaps, as the Shift listener does.
     */
    private void changeCaps(boolean isCaps) {
        // Each key text is first cleared and then set again; the final values are up arrow for
        // Shift and left arrow for Backspace.
        button_SHIFT.setText("");
        button_SHIFT.setText("\u2191");
        button_Backspace.setText("");
        button_Backspace.setText("\u2190");
        // Digit labels are rewritten from num, which never changes after the shuffle, so they keep
        // showing the same shuffled digits.
        button_0.setText("");
        button_0.setText(Integer.toString(num[0]));
        button_1.setText("");
        button_1.setText(Integer.toString(num[1]));
        button_2.setText("");
        button_2.setText(Integer.toString(num[2]));
        button_3.setText("");
        button_3.setText(Integer.toString(num[3]));
        button_4.setText("");
        button_4.setText(Integer.toString(num[4]));
        button_5.setText("");
        button_5.setText(Integer.toString(num[5]));
        button_6.setText("");
        button_6.setText(Integer.toString(num[6]));
        button_7.setText("");
        button_7.setText(Integer.toString(num[7]));
        button_8.setText("");
        button_8.setText(Integer.toString(num[8]));
        button_9.setText("");
        button_9.setText(Integer.toString(num[9]));
        // From here on each letter key gets uppercase text when isCaps is true and lowercase
        // otherwise; the input each key sends is still chosen by isCapsLocked in its listener.
        if (isCaps)
            button_Q.setText("Q");
        else
            button_Q.setText("q");
        if (isCaps)
            button_A.setText("A");
        else
            button_A.setText("a");
        if (isCaps)
            button_Z.setText("Z");
        else
            button_Z.setText("z");
        if (isCaps)
            button_W.setText("W");
        else
            button_W.setText("w");
        if (isCaps)
            button_S.setText("S");
        else
            button_S.setText("s");
        if (isCaps)
            button_X.setText("X");
        else
            button_X.setText("x");
        if (isCaps)
            button_E.setText("E");
        else
            button_E.setText("e");
        if (isCaps)
            button_D.setText("D");
        else
            button_D.setText("d");
        if (isCaps)
            button_C.setText("C");
        else
            button_C.setText("c");
        if (isCaps)
            button_R.setText("R");
        else
            button_R.setText("r");
        if (isCaps)
            button_F.setText("F");
        else
            button_F.setText("f");
        if (isCaps)
            button_V.setText("V");
        else
            button_V.setText("v");
        if (isCaps)
            button_T.setText("T");
        else
            button_T.setText("t");
        if (isCaps)
            button_G.setText("G");
        else
            button_G.setText("g");
        if (isCaps)
            button_B.setText("B");
        else
            button_B.setText("b");
        if (isCaps)
            button_Y.setText("Y");
        else
            button_Y.setText("y");
        if (isCaps)
            button_H.setText("H");
        else
            button_H.setText("h");
        if (isCaps)
            button_N.setText("N");
        else
            button_N.setText("n");
        if (isCaps)
            button_U.setText("U");
        else
            button_U.setText("u");
        if (isCaps)
            button_J.setText("J");
        else
            button_J.setText("j");
        if (isCaps)
            button_M.setText("M");
        else
            button_M.setText("m");
        if (isCaps)
            button_I.setText("I");
        else
            button_I.setText("i");
        if (isCaps)
            button_K.setText("K");
        else
            button_K.setText("k");
        if (isCaps)
            button_O.setText("O");
        else
            button_O.setText("o");
        if (isCaps)
            button_L.setText("L");
        else
            button_L.setText("l");
        if (isCaps)
            button_P.setText("P");
        else
            button_P.setText("p");
    }

    /**
     * Digits go through the string version; for example, 7 becomes "7".
     */
    private void focusEdit(int i) {
        focusEdit("" + i);
    }

    /**
     * Appends one key's text only while the field holds fewer than 16 chars, so a press at 15
     * fills it to 16 and later presses are ignored.
     */
    private void focusEdit(String s) {
        if (pinField.getPassword().length < 16)
            pinField.setText(new String(pinField.getPassword()) + s);
        // Focus goes back to the field even when the press is ignored, so Enter and physical
        // typing still reach the dialog.
        pinField.requestFocus();
    }

    /**
     * Meant to be called after the constructor returns: it gives the text confirmed with OK, or
     * null if the dialog was cancelled or closed before OK.
     */
    public String getEnteredPwd() {
        return pin;
    }
}
