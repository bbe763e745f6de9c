/*
 * Shows a modal dialog that collects three password entries (original, new and confirmation),
 * either typed or entered through an on-screen keyboard whose ten digit keys show a different
 * random order each time the dialog is built. The constructor first loads localized labels and
 * button images through setLanguage, then shuffles the digits and places every component at fixed
 * pixel bounds. Key presses go through focusEdit(String), which appends to whichever password
 * field last gained focus, as recorded by the shared focusEdit index. OK copies the three fields
 * into oldPin, newPin and newPin2 and hides the dialog; Cancel sets them to null. Because the
 * dialog is modal, callers read the getters once setVisible returns.
 */
package com.welnotix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

public class ChangePinDialog extends JDialog {

	private static final long serialVersionUID = 347169290396577498L;
	/**
	 * Root panel of the dialog; it uses absolute positioning (null layout), so every child is
	 * placed by setBounds.
	 */
	private final ImagePanel contentPanel = new ImagePanel(MegaCARD.bkImageChangePIN);
	/**
	 * Digit permutation: button_k both shows and types num[k], so key positions stay fixed while
	 * the digits on them change per instance.
	 */
	private int num[] = new int[10];
	private String oslanguage;
	private boolean isWindowsOS;
	/**
	 * State of the on-screen caps toggle only; it is separate from the physical Caps Lock key,
	 * which setCapsLock tracks for the indicator label.
	 */
	private boolean isCapsLocked;
	/**
	 * Index of the field that keyboard keys write to: 0 is oldPIN, 1 is newPIN, 2 is newPIN2.
	 * Focus listeners set it, and focusEdit and Backspace read it.
	 */
	private int focusEdit = 0;
	/**
	 * Localized texts, assigned by setLanguage and read only when the labels and indicator are
	 * filled in.
	 */
	private String titles;
	private String oldPins;
	private String newPins;
	private String newPin2s;
	private String capsLocks;
	/**
	 * Localized OK and Cancel images chosen by setLanguage; they must be set before the buttons
	 * are built.
	 */
	private Image bitmapOK;
	private Image bitmapCancel;
	/**
	 * Application-wide key listener created in setCapsLock; it is held here so the anonymous
	 * privileged action can assign it.
	 */
	private AWTEventListener awt = null;
	/**
	 * Results read by the getters: set by OK, set to null by Cancel, and null by default until OK
	 * is pressed.
	 */
	private String oldPin;
	private String newPin;
	private String newPin2;
	private JPasswordField oldPIN;
	private JPasswordField newPIN;
	private JPasswordField newPIN2;
	private JButton button_1;
	private JButton button_Q;
	private JButton button_A;
	private JButton button_Z;
	private JButton button_2;
	private JButton button_W;
	private JButton button_S;
	private JButton button_X;
	private JButton button_3;
	private JButton button_E;
	private JButton button_D;
	private JButton button_C;
	private JButton button_4;
	private JButton button_R;
	private JButton button_F;
	private JButton button_V;
	private JButton button_5;
	private JButton button_T;
	private JButton button_G;
	private JButton button_B;
	private JButton button_6;
	private JButton button_Y;
	private JButton button_H;
	private JButton button_N;
	private JButton button_7;
	private JButton button_U;
	private JButton button_J;
	private JButton button_M;
	private JButton button_8;
	private JButton button_I;
	private JButton button_K;
	private JButton button_9;
	private JButton button_O;
	private JButton button_L;
	private JButton button_0;
	private JButton button_P;
	private JButton button_SHIFT;
	private JButton button_Backspace;
	private JLabel capsIndicator;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel labelOldPIN;
	private JLabel labelNewPIN;
	private JLabel labelNewPIN2;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			// The no-argument constructor builds the dialog with the TW default and shows it
			// during construction.
			ChangePinDialog dialog = new ChangePinDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public ChangePinDialog() {
		// Defaults: TW language, Windows caps handling on, and shown immediately.
		this("TW", true, true);
	}
	
	/**
	 * oslang picks the texts and images, isWin turns on Caps Lock tracking, and isShow decides
	 * whether to show the dialog at the end; since the dialog is modal, showing it blocks the
	 * constructor until the dialog is hidden.
	 */
	public ChangePinDialog(String oslang, boolean isWin, boolean isShow) {
		// Set oslanguage.
		oslanguage = oslang;
		isWindowsOS = isWin;
		// Must run before any component is built, because the title, labels and OK/Cancel icons
		// read the fields it sets.
		setLanguage(oslanguage);
		// Builds a random permutation of 0..9: each digit's slot gets its rank among ten random
		// doubles.
		double randIndicator[] = new double[10];
		// Create random.
		for (int i = 0 ; i < 10 ; i++) {
			randIndicator[i] = Math.random();
		}
		// Sort the number from min to max.
		for (int i = 0 ; i < 10 ; i++) {
			double temp = randIndicator[i];
			int index = i;
			for (int j = 0 ; j < 10 ; j++) {
				if (randIndicator[j] < temp) {
					index = j;
					temp = randIndicator[j];
				}
			}
			// Marks the chosen slot as used so later passes skip it; each index is picked exactly
			// once, so num always ends as a permutation.
			randIndicator[index] = Double.MAX_VALUE;
			num[index] = i;
		}
		setTitle(titles);
		setResizable(false);
		setBounds(100, 100, 350, 370);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setOpaque(false);
			// Strip above the keyboard holding the caps indicator on the left and OK and Cancel on
			// the right.
			buttonPane.setBounds(10, 145, 316, 33);
			contentPanel.add(buttonPane);
			buttonPane.setLayout(null);
			// Any exception while building a button is printed and construction goes on.
			try {
				okButton = new JButton(new ImageIcon(bitmapOK));
				okButton.setBounds(151, 5, 76, 24);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Captures all three fields at press time; the dialog does not compare the
						// new PIN with its confirmation or check the length.
						oldPin = new String(oldPIN.getPassword());
						newPin = new String(newPIN.getPassword());
						newPin2 = new String(newPIN2.getPassword());
						// Hiding the modal dialog returns control to the code that showed it,
						// which can then call the getters.
						setVisible(false);
					}
				});
				// Empty at first; setCapsLock fills it with the localized Caps Lock text when the
				// physical key is on.
				capsIndicator = new JLabel("");
				capsIndicator.setAlignmentX(Component.CENTER_ALIGNMENT);
				capsIndicator.setBounds(10, 0, 125, 33);
				buttonPane.add(capsIndicator);
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Makes Enter in the dialog trigger OK.
				getRootPane().setDefaultButton(okButton);
				okButton.setBorder(BorderFactory.createEmptyBorder());
				okButton.setContentAreaFilled(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				cancelButton = new JButton(new ImageIcon(bitmapCancel));
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// null results let the caller tell a cancel from an OK with empty fields,
						// which yields empty strings.
						oldPin = null;
						newPin = null;
						newPin2 = null;
						setVisible(false);
					}
				});
				cancelButton.setBounds(230, 5, 76, 24);
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
				cancelButton.setBorder(BorderFactory.createEmptyBorder());
				cancelButton.setContentAreaFilled(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Keyboard panel: digits on row y=0, then three letter rows at y=34, 68 and 102.
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setBounds(10, 188, 316, 129);
		contentPanel.add(panel);
		panel.setLayout(null);
		{
			// Digit keys sit 30 px apart in fixed order; the label and the typed value both come
			// from num, so the shuffle affects only which digit each position carries.
			button_1 = new JButton(Integer.toString(num[1]));
			button_1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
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
			// Letter keys read isCapsLocked at click time, so the toggle affects the next key
			// press without rebuilding the listeners.
			button_Q = new JButton("q");
			button_Q.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isCapsLocked) {
						focusEdit("Q");
					} else {
						focusEdit("q");
					}
				}
			});
			button_Q.setBorder(null);
			// The letter rows start at x=10, 20 and 30 to form a staggered QWERTY layout with a 30
			// px pitch.
			button_Q.setBounds(10, 34, 24, 24);
			panel.add(button_Q);
		}
		{
			button_A = new JButton("a");
			button_A.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isCapsLocked) {
						focusEdit("A");
					} else {
						focusEdit("a");
					}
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
					if (isCapsLocked) {
						focusEdit("Z");
					} else {
						focusEdit("z");
					}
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
					if (isCapsLocked) {
						focusEdit("W");
					} else {
						focusEdit("w");
					}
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
					if (isCapsLocked) {
						focusEdit("S");
					} else {
						focusEdit("s");
					}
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
					if (isCapsLocked) {
						focusEdit("X");
					} else {
						focusEdit("x");
					}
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
					if (isCapsLocked) {
						focusEdit("C");
					} else {
						focusEdit("c");
					}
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
					if (isCapsLocked) {
						focusEdit("D");
					} else {
						focusEdit("d");
					}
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
					if (isCapsLocked) {
						focusEdit("E");
					} else {
						focusEdit("e");
					}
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
					if (isCapsLocked) {
						focusEdit("V");
					} else {
						focusEdit("v");
					}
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
					if (isCapsLocked) {
						focusEdit("F");
					} else {
						focusEdit("f");
					}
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
					if (isCapsLocked) {
						focusEdit("R");
					} else {
						focusEdit("r");
					}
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
					if (isCapsLocked) {
						focusEdit("B");
					} else {
						focusEdit("b");
					}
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
					if (isCapsLocked) {
						focusEdit("G");
					} else {
						focusEdit("g");
					}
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
					if (isCapsLocked) {
						focusEdit("T");
					} else {
						focusEdit("t");
					}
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
					if (isCapsLocked) {
						focusEdit("N");
					} else {
						focusEdit("n");
					}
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
					if (isCapsLocked) {
						focusEdit("H");
					} else {
						focusEdit("h");
					}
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
					if (isCapsLocked) {
						focusEdit("Y");
					} else {
						focusEdit("y");
					}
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
					if (isCapsLocked) {
						focusEdit("M");
					} else {
						focusEdit("m");
					}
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
					if (isCapsLocked) {
						focusEdit("J");
					} else {
						focusEdit("j");
					}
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
					if (isCapsLocked) {
						focusEdit("U");
					} else {
						focusEdit("u");
					}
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
					if (isCapsLocked) {
						focusEdit("K");
					} else {
						focusEdit("k");
					}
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
					if (isCapsLocked) {
						focusEdit("I");
					} else {
						focusEdit("i");
					}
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
					if (isCapsLocked) {
						focusEdit("L");
					} else {
						focusEdit("l");
					}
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
					if (isCapsLocked) {
						focusEdit("O");
					} else {
						focusEdit("o");
					}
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
					if (isCapsLocked) {
						focusEdit("P");
					} else {
						focusEdit("p");
					}
				}
			});
			button_P.setBorder(null);
			button_P.setBounds(280, 34, 24, 24);
			panel.add(button_P);
		}
		// Backspace removes the last character of the field chosen by focusEdit.
		try {
			button_Backspace = new JButton(new ImageIcon(MegaCARD.btnShift));
			button_Backspace.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPasswordField pwdField = null;
					// Only 0, 1 and 2 are ever assigned in the shown code; any other value leaves
					// the fields untouched.
					switch (focusEdit) {
					case 0:
						pwdField = oldPIN;
						break;
					case 1:
						pwdField = newPIN;
						break;
					case 2:
						pwdField = newPIN2;
						break;
					default:
						return;
					}
					// An empty field is left as is, so pressing Backspace on it does nothing.
					if (pwdField.getPassword().length > 0) {
						pwdField.setText(new String(pwdField.getPassword()).substring(0, pwdField.getPassword().length - 1));
					}
					// Returning focus to the field keeps focusEdit pointing at it and lets typing
					// continue there.
					pwdField.requestFocus();
				}
			});
			button_Backspace.setBorder(null);
			button_Backspace.setBounds(290, 102, 37, 24);
			button_Backspace.setBorder(BorderFactory.createEmptyBorder());
			button_Backspace.setContentAreaFilled(false);
			panel.add(button_Backspace);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// Toggles the on-screen caps state and relabels the letter keys to match.
			button_SHIFT = new JButton(new ImageIcon(MegaCARD.btnCapsLock));
			button_SHIFT.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					isCapsLocked = !isCapsLocked;
					changeCaps(isCapsLocked);
				}
			});
			button_SHIFT.setBounds(260, 102, 37, 24);
			button_SHIFT.setBorder(BorderFactory.createEmptyBorder());
			button_SHIFT.setContentAreaFilled(false);
			panel.add(button_SHIFT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		labelOldPIN = new JLabel(oldPins);
		labelOldPIN.setBounds(10, 10, 318, 15);
		contentPanel.add(labelOldPIN);
		{
			// Clicking a keyboard button does not change focusEdit, so keys keep writing to the
			// last field that had focus; each field's focus listener updates the index.
			oldPIN = new JPasswordField();
			oldPIN.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					focusEdit = 0;
				}
			});
			oldPIN.setBounds(10, 24, 318, 21);
			contentPanel.add(oldPIN);
		}
		labelNewPIN = new JLabel(newPins);
		labelNewPIN.setBounds(10, 55, 318, 15);
		contentPanel.add(labelNewPIN);
		{
			newPIN = new JPasswordField();
			newPIN.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					focusEdit = 1;
				}
			});
			newPIN.setBounds(10, 69, 318, 21);
			contentPanel.add(newPIN);
		}
		labelNewPIN2 = new JLabel(newPin2s);
		labelNewPIN2.setBounds(10, 100, 318, 15);
		contentPanel.add(labelNewPIN2);
		{
			newPIN2 = new JPasswordField();
			newPIN2.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					focusEdit = 2;
				}
			});
			newPIN2.setBounds(10, 114, 318, 21);
			contentPanel.add(newPIN2);
		}
		// Together with focusEdit = 0, keyboard input starts in the original-PIN field.
		oldPIN.requestFocus();
		focusEdit = 0;
		isCapsLocked = false;
		setLanguage(oslanguage);
		// Needs capsIndicator and the localized capsLocks text, so it runs after both exist.
		setCapsLock();
		setAlwaysOnTop(true);
		// Modality must be set before the dialog is shown for setVisible(true) to block.
		setModal(true);
		setResizable(false);
		setLocationRelativeTo(null);
		// Calling with true and then false forces every letter key to be relabeled and leaves
		// lowercase labels, matching isCapsLocked = false.
		changeCaps(true);
		changeCaps(false);
		// With isShow true, this call blocks until OK or Cancel hides the dialog.
		setVisible(isShow);
	}
	
	/**
	 * Refreshes every key label: the arrow texts on SHIFT and Backspace, the digits from num, and
	 * the letters in upper or lower case according to isCaps.
	 */
	private void changeCaps(boolean isCaps) {
		// Clearing first makes the next setText see a different old value, so the button is
		// revalidated and repainted even when the text is the same.
		button_SHIFT.setText("");
		button_SHIFT.setText("\u2191");
		button_Backspace.setText("");
		button_Backspace.setText("\u2190");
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
		// Only the letter keys depend on isCaps; each pair sets the uppercase or lowercase form of
		// the same letter.
		if (isCaps) {
			button_Q.setText("Q");
		} else {
			button_Q.setText("q");
		}
		if (isCaps) {
			button_A.setText("A");
		} else {
			button_A.setText("a");
		}
		if (isCaps) {
			button_Z.setText("Z");
		} else {
			button_Z.setText("z");
		}
		if (isCaps) {
			button_W.setText("W");
		} else {
			button_W.setText("w");
		}
		if (isCaps) {
			button_S.setText("S");
		} else {
			button_S.setText("s");
		}
		if (isCaps) {
			button_X.setText("X");
		} else {
			button_X.setText("x");
		}
		if (isCaps) {
			button_E.setText("E");
		} else {
			button_E.setText("e");
		}
		if (isCaps) {
			button_D.setText("D");
		} else {
			button_D.setText("d");
		}
		if (isCaps) {
			button_C.setText("C");
		} else {
			button_C.setText("c");
		}
		if (isCaps) {
			button_R.setText("R");
		} else {
			button_R.setText("r");
		}
		if (isCaps) {
			button_F.setText("F");
		} else {
			button_F.setText("f");
		}
		if (isCaps) {
			button_V.setText("V");
		} else {
			button_V.setText("v");
		}
		if (isCaps) {
			button_T.setText("T");
		} else {
			button_T.setText("t");
		}
		if (isCaps) {
			button_G.setText("G");
		} else {
			button_G.setText("g");
		}
		if (isCaps) {
			button_B.setText("B");
		} else {
			button_B.setText("b");
		}
		if (isCaps) {
			button_Y.setText("Y");
		} else {
			button_Y.setText("y");
		}
		if (isCaps) {
			button_H.setText("H");
		} else {
			button_H.setText("h");
		}
		if (isCaps) {
			button_N.setText("N");
		} else {
			button_N.setText("n");
		}
		if (isCaps) {
			button_U.setText("U");
		} else {
			button_U.setText("u");
		}
		if (isCaps) {
			button_J.setText("J");
		} else {
			button_J.setText("j");
		}
		if (isCaps) {
			button_M.setText("M");
		} else {
			button_M.setText("m");
		}
		if (isCaps) {
			button_I.setText("I");
		} else {
			button_I.setText("i");
		}
		if (isCaps) {
			button_K.setText("K");
		} else {
			button_K.setText("k");
		}
		if (isCaps) {
			button_O.setText("O");
		} else {
			button_O.setText("o");
		}
		if (isCaps) {
			button_L.setText("L");
		} else {
			button_L.setText("l");
		}
		if (isCaps) {
			button_P.setText("P");
		} else {
			button_P.setText("p");
		}
	}
	
	/**
	 * Returns the value captured by the last OK, or null after Cancel or before any OK.
	 */
	public String getOldPin() {
		return oldPin;
	}
	
	public String getNewPin() {
		return newPin;
	}
	
	public String getNewPin2() {
		return newPin2;
	}
	
	/**
	 * Digits go through the same path as letters, as their decimal text.
	 */
	private void focusEdit(int i) {
		focusEdit("" + i);
	}
	
	/**
	 * Appends s to the field selected by focusEdit and returns focus to that field.
	 */
	private void focusEdit(String s) {
		JPasswordField pwdField = null;
		// Maps the shared index to its field; values other than 0, 1 and 2 cause a return with no
		// change.
		switch (focusEdit) {
		case 0:
			pwdField = oldPIN;
			break;
		case 1:
			pwdField = newPIN;
			break;
		case 2:
			pwdField = newPIN2;
			break;
		default:
			return;
		}
		// Limits on-screen entry to 16 characters: a field with 15 characters accepts one more,
		// and at 16 the key press is ignored.
		if (pwdField.getPassword().length < 16) {
			pwdField.setText(new String(pwdField.getPassword()) + s);
		}
		pwdField.requestFocus();
	}
	
	/**
	 * Picks the title, labels, caps text and button images for lang and stores the normalized code
	 * in oslanguage. It returns 0, or 0x02200 when the default branch runs for a lang that is not
	 * exactly "big5" or "zh_tw". The constructor ignores the return value.
	 */
	public int setLanguage(String lang) {
		int ret = 0;
		// This check is case-sensitive: "en_US" becomes "en", while "EN_US" does not match and
		// falls through to the default branch.
		if (lang.contains("en_")) lang = "en";
		// The switch compares the lowercased value, so "English" and "ZH_CN" match their cases.
		switch (lang.toLowerCase()) {
		case "english":
		case "en":
			oslanguage = "en";
			titles = "Change PIN";
			oldPins = "Original password (6-16 digits)";
			newPins = "New password (6-16 digits)";
			newPin2s = "Confirm (6-16 digits)";
			capsLocks = "The capital is locked";
			bitmapOK = MegaCARD.btnOK_EN;
			bitmapCancel = MegaCARD.btnCancel_EN;
			break;
		// Both "gb" and "zh_cn" map to the simplified set and normalize oslanguage to "zh_cn".
		case "gb":
		case "zh_cn":
			oslanguage = "zh_cn";
			titles = "\u4fee\u6539\u5bc6\u7801";
			oldPins = "\u539f\u5bc6\u7801 (6-16\u4f4d)\uff1a";
			newPins = "\u65b0\u5bc6\u7801 (6-16\u4f4d)\uff1a";
			newPin2s = "\u518d\u786e\u8ba4 (6-16\u4f4d)\uff1a";
			capsLocks = "\u5927\u5199\u5df2\u9501\u5b9a";
			bitmapOK = MegaCARD.btnOK_CN;
			bitmapCancel = MegaCARD.btnCancel_CN;
			break;
		// Any other value, "tw" included, gets the traditional set.
		default:
			oslanguage = "tw";
			titles = "\u4fee\u6539\u5bc6\u78bc";
			oldPins = "\u539f\u5bc6\u78bc (6-16\u4f4d)\uff1a";
			newPins = "\u65b0\u5bc6\u78bc (6-16\u4f4d)\uff1a";
			newPin2s = "\u518d\u78ba\u8a8d (6-16\u4f4d)\uff1a";
			capsLocks = "\u5927\u5beb\u5df2\u9396\u5b9a";
			bitmapOK = MegaCARD.btnOK_TW;
			bitmapCancel = MegaCARD.btnCancel_TW;
			// This test uses lang without lowercasing, so "TW" (the no-argument default) and
			// "ZH_TW" return the nonzero code, while "zh_tw" and "big5" return 0.
			if (!lang.equals("big5") && !lang.equals("zh_tw")) {
				ret = 0x02200;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Only on Windows: shows the current Caps Lock state in capsIndicator, then registers an
	 * application-wide key listener that refreshes the label whenever Caps Lock is pressed.
	 */
	private void setCapsLock() {
		if (isWindowsOS) {
			// Reads the physical lock state once so the label is right as soon as the dialog
			// opens.
			boolean isOn = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK); 
			if (isOn) {
				capsIndicator.setText(capsLocks);
			} else {
				capsIndicator.setText("");
			}
			awt = null;
			// The listener is only created inside the privileged action; the registration happens
			// after it returns.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					awt = new AWTEventListener() { 
						public void eventDispatched(AWTEvent ev) {
							if (ev instanceof KeyEvent) {
								KeyEvent key = (KeyEvent) ev;
								if (key.getID() == KeyEvent.KEY_PRESSED) {
									// Matches the key by its display text, then reads the lock
									// state again instead of flipping a flag, so the label follows
									// the actual key state.
									if (KeyEvent.getKeyText(key.getKeyCode()).equals("Caps Lock")) {
										boolean isOn = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK); 
										if (isOn) {
											capsIndicator.setText(capsLocks);
										} else {
											capsIndicator.setText("");
										}
									}
								}
							}
						}
					};
					return null;
				}
			});
			// The listener is added to the default Toolkit with KEY_EVENT_MASK, so it receives key
			// events from every window of the application, not just this dialog.
			Toolkit.getDefaultToolkit().addAWTEventListener(awt, AWTEvent.KEY_EVENT_MASK);
		}
	}

}
