/*
 * Shows a modal, always-on-top confirmation dialog with read-only text to be signed and a
 * certificate's serial, common name and validity range, and records whether the user accepted. The
 * constructor builds every component through lazily creating getters, so the setters can be called
 * right after construction. Because the dialog is modal, they must run before it is made visible,
 * and getModelResult is read after it closes. OK stores 1, while Cancel or closing the window
 * leaves 2, and each of these paths disposes the dialog.
 */
package com.welnotix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.AccessController;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class TobeSignDialog extends JDialog {
	/**
	 * Starts as 2, the value of JOptionPane.CANCEL_OPTION, so a dialog closed from its title bar
	 * reports the same result as Cancel; only OK makes it 1.
	 */
	private int modelResult = 2;
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel panContent = null;
	private JPanel panCertInfo = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;

	private JLabel lbSerial = null;
	private JTextField edSerial = null;
	private JTextField edCN = null;
	private JLabel lbCN = null;
	private JLabel lbDate = null;
	private JTextField edNotbefore = null;
	private JTextField edNotafter = null;
	private JLabel lbTo = null;
	private TextArea edContent = null;

	/**
	 * Each setter writes straight into a component created during initialize, so it works only
	 * after the constructor returns, and for this modal dialog only before setVisible(true) blocks
	 * the caller.
	 */
	public void setContent(String t) {
		this.edContent.setText(t);
	}

	public void setSerial(String t) {
		this.edSerial.setText(t);
	}

	public void setCN(String t) {
		this.edCN.setText(t);
	}

	public void setNotbefore(String t) {
		this.edNotbefore.setText(t);
	}

	public void setNotafter(String t) {
		this.edNotafter.setText(t);
	}

	/**
	 * Creates the modal dialog for the given owner frame
	 */
	public TobeSignDialog(Frame owner) {
		super(owner);
		initialize();
		// Adds a second windowOpened listener; together with the one registered in initialize,
		// opening the dialog makes OK both the focused button and the default button.
		presetDefaultFocus();
	}

	private void presetDefaultFocus() {
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				btnOK.requestFocus(true);
			}
		});
	}

	public int getModelResult() {
		return modelResult;
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		Rectangle rect = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		rect = ge.getMaximumWindowBounds();

		// Subtracting fixed offsets from half the usable screen area places the dialog roughly
		// centered; with 1920x1040 bounds it lands at (710, 355).
		this.setLocation(rect.width / 2 - 250, rect.height / 2 - 165);

		this.setSize(532, 344);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Modal, so showing the dialog blocks the calling thread until one of the dispose paths
		// closes it.
		this.setModal(true);
		this.setTitle("執行簽章(Sign with this Certificate)");
		this.setContentPane(getJContentPane());
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Making OK the root pane's default button lets Enter confirm from anywhere in the
				// dialog.
				jContentPane.getRootPane().setDefaultButton(btnOK);
			}
		});

		// The always-on-top change goes through AccessController.doPrivileged so it runs with this
		// code's own permissions; if it fails, TopMostWindowAction swallows the exception and the
		// dialog stays an ordinary window.
		this.SetTopMostDialog(true);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// With a null layout, every child is placed only by the absolute rectangle set in its
			// getter, so changing the dialog size means adjusting those rectangles by hand.
			jContentPane.setLayout(null);
			jContentPane.add(getPanContent(), null);
			jContentPane.add(getPanCertInfo(), null);
			jContentPane.add(getBtnCancel(), null);
			jContentPane.add(getBtnOK(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes panContent
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanContent() {
		if (panContent == null) {
			panContent = new JPanel();
			panContent.setLayout(new BorderLayout());
			panContent.setBounds(new Rectangle(8, 8, 505, 161));
			panContent.setBorder(BorderFactory.createTitledBorder(null, "簽章內容(Plain Text tobe sign)",
					TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog",
							Font.BOLD, 12), new Color(51, 51, 51)));
			panContent.setAutoscrolls(true);
			// The text area fills the whole titled panel under BorderLayout.
			panContent.add(getEdContent(), BorderLayout.CENTER);

		}
		return panContent;
	}

	/**
	 * This method initializes panCertInfo
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanCertInfo() {
		if (panCertInfo == null) {

			lbTo = new JLabel();
			lbTo.setBounds(new Rectangle(248, 92, 13, 18));
			lbTo.setText("to");
			lbDate = new JLabel();
			lbDate.setBounds(new Rectangle(15, 75, 226, 18));
			lbDate.setText("憑證效期(Certificate vaild from ):");
			lbCN = new JLabel();
			lbCN.setBounds(new Rectangle(15, 45, 143, 18));
			lbCN.setText("用戶名(CommonName) :");
			lbSerial = new JLabel();
			lbSerial.setBounds(new Rectangle(15, 15, 143, 18));
			lbSerial.setText("憑證序號(Serial) : ");
			panCertInfo = new JPanel();
			panCertInfo.setLayout(null);
			panCertInfo.setBounds(new Rectangle(8, 176, 417, 129));
			panCertInfo.setBorder(BorderFactory.createTitledBorder(null, "簽章憑證 (Certificate information)",
					TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog",
							Font.BOLD, 12), new Color(51, 51, 51)));
			panCertInfo.add(lbSerial, null);

			panCertInfo.add(getEdSerial(), null);
			panCertInfo.add(getEdCN(), null);
			panCertInfo.add(lbCN, null);
			panCertInfo.add(lbDate, null);
			panCertInfo.add(getEdNotbefore(), null);
			panCertInfo.add(getEdNotafter(), null);
			panCertInfo.add(lbTo, null);
		}
		return panCertInfo;
	}

	/**
	 * This method initializes btnOK
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBtnOK() {
		if (btnOK == null) {
			btnOK = new JButton();
			btnOK.setBounds(new Rectangle(432, 248, 77, 28));
			btnOK.setText("確定");
			btnOK.setEnabled(true);
			// modelResult changes only through OK (clicked, or Enter or Space as the default
			// button) or a mouse click on Cancel.
			btnOK.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Passes null because btnOKClick never reads its event argument.
					btnOKClick(null);
				}
			});
		}
		return btnOK;
	}

	private void btnOKClick(MouseEvent evt) {
		modelResult = 1;
		this.dispose();
	}

	/**
	 * This method initializes btnCancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton();
			btnCancel.setBounds(new Rectangle(432, 200, 76, 28));
			btnCancel.setText("取消");
			btnCancel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					btnCancelClick(e);
				}
			});
		}
		return btnCancel;
	}

	private void btnCancelClick(MouseEvent evt) {
		// CANCEL_OPTION equals the initial value of 2, so the caller cannot tell Cancel apart from
		// closing the window.
		modelResult = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * This method initializes edSerial
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getEdSerial() {
		if (edSerial == null) {
			edSerial = new JTextField();
			edSerial.setBounds(new Rectangle(165, 15, 226, 22));
			// Read-only, like the other certificate fields, so the values supplied through the
			// setters cannot be edited in the dialog.
			edSerial.setEditable(false);
		}
		return edSerial;
	}

	/**
	 * This method initializes edCN
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getEdCN() {
		if (edCN == null) {
			edCN = new JTextField();
			edCN.setBounds(new Rectangle(165, 45, 226, 22));
			edCN.setEditable(false);
		}
		return edCN;
	}

	/**
	 * This method initializes edNotbefore
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getEdNotbefore() {
		if (edNotbefore == null) {
			edNotbefore = new JTextField();
			edNotbefore.setBounds(new Rectangle(120, 90, 121, 22));
			edNotbefore.setEditable(false);
		}
		return edNotbefore;
	}

	/**
	 * This method initializes edNotafter
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getEdNotafter() {
		if (edNotafter == null) {
			edNotafter = new JTextField();
			edNotafter.setBounds(new Rectangle(270, 90, 121, 22));
			edNotafter.setEditable(false);
		}
		return edNotafter;
	}

	/**
	 * This method initializes edContent
	 * 
	 * @return java.awt.TextArea
	 */

	private TextArea getEdContent() {
		if (edContent == null) {
			edContent = new TextArea();
			// Not focusable, so keyboard focus cannot move into the text area and stays with the
			// buttons.
			edContent.setFocusable(false);
			edContent.setEditable(false);
			edContent.setName("edContent");
		}
		return edContent;
	}

	private void SetTopMostDialog(boolean mode) {
		TopMostWindowAction action = new TopMostWindowAction(this, mode);
		AccessController.doPrivileged(action);
	}
}
