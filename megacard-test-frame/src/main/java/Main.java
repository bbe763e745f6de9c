/*
 * Builds a Swing test window around one card component held in card_apt, so each of its operations
 * can be run from a button. The constructor lays out every control on a fixed grid, adds the card
 * component to the frame and runs its init and start calls before any button can be pressed. Each
 * button handler reads its inputs from text fields, calls one method on card_apt, then calls
 * showErrorMsg to copy the component's error code and message into the two top-row fields. The end
 * button runs stop and destroy before exiting the JVM.
 */
import com.welnotix.MegaCARD;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Main {

	/**
	 * The single card component shared by every listener below; all card calls and all error
	 * reporting go through this one instance, so its error state always reflects the most recent
	 * call from any button.
	 */
	final MegaCARD card_apt = new MegaCARD();
	private JFrame frmMain;
	private JTextField edErrorCode;
	private JTextField edErrorMsg;
	private JTextField edPIN;
	private JTextField edCardType;
	private JTextField edSN;
	private JTextField edRand;
	private JTextField edOldPIN;
	private JTextField edNewPIN;
	private JTextField edTermAuthKey;
	private JTextField edTermAuthB64;
	private JTextField edResetPin;
	private JComboBox cbLang;

	/**
	 * Grid constants used by every setBounds call; changing ColUnit or RowUnit moves all controls
	 * together, while the frame size stays fixed, so larger units can push the right or bottom
	 * controls out of the visible 800 by 600 area.
	 */
	private int FrameHeight = 600;
	private int FrameWidth = 800;
	private int firstCol = 15;
	private int firstRow = 15;
	private int ColUnit = 50;
	private int RowUnit = 50;
	private int btnDefaultWidth = 100;
	private int btnDefaultHeight = 30;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components must be built on the event dispatch thread, so the whole window,
		// including the card component's init and start, is created inside invokeLater rather than
		// on the main thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Main window = new Main();
					window.frmMain.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Main() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmMain = new JFrame();
		frmMain.setTitle("Applet 測試" + card_apt.GetVersion());
		// The frame is 800 by 600. With the null layout set below, every component is placed by x
		// = firstCol + n*ColUnit and y = firstRow + m*RowUnit. For example, n=10 and m=8 gives
		// 515,415.
		frmMain.setBounds(100, 100, FrameWidth, FrameHeight);
		// Closing the window from its title bar only disposes the frame; the stop and destroy
		// sequence runs only from the end button.
		frmMain.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frmMain.getContentPane().setLayout(null);

		// A zero width and height keeps the card component from covering any control, while adding
		// it to the content pane still places it in the frame's component tree before init is
		// called.
		card_apt.setBounds(-1, -1, 0, 0);
		frmMain.getContentPane().add(card_apt);
		// init runs before start, following the applet lifecycle order, and both complete before
		// any listener exists that could call the card methods.
		card_apt.init();
		System.out.println("appley inited!");
		card_apt.start();
		System.out.println("appley started!");

		// 結束應用程式
		JButton btnEndApplet = new JButton("結束 Applet");
		btnEndApplet.setBounds(firstCol + 10 * ColUnit, firstRow + 8 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		btnEndApplet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Teardown runs in reverse lifecycle order: stop, then destroy, then the frame is
				// disposed and System.exit(0) ends the process, so nothing runs after this
				// handler.
				card_apt.stop();
				System.out.println("appley stoped!");
				card_apt.destroy();
				frmMain.dispose();
				System.exit(0);
			}
		});
		frmMain.getContentPane().add(btnEndApplet);

		// 錯誤代碼
		JLabel lblErrorcode = new JLabel("ErrorCode");
		lblErrorcode.setBounds(firstCol, firstRow, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblErrorcode);

		edErrorCode = new JTextField();
		edErrorCode.setBounds(firstCol + 2 * ColUnit, firstRow, btnDefaultWidth, btnDefaultHeight);
		edErrorCode.setColumns(10);
		frmMain.getContentPane().add(edErrorCode);

		JLabel lblErrormsg = new JLabel("ErrorMsg");
		lblErrormsg.setBounds(firstCol + 4 * ColUnit, firstRow, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblErrormsg);

		edErrorMsg = new JTextField();
		edErrorMsg.setBounds(firstCol + 6 * ColUnit, firstRow, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edErrorMsg);
		edErrorMsg.setColumns(10);

		JButton btnClearError = new JButton("clear");
		btnClearError.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edErrorCode.setText("");
				edErrorMsg.setText("");
			}
		});
		btnClearError.setBounds(firstCol + 10 * ColUnit, firstRow, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnClearError);

		// 設定語言
		cbLang = new JComboBox();
		cbLang.setModel(new DefaultComboBoxModel(new String[] { "繁中", "英文", "簡中" }));
		cbLang.setSelectedIndex(0);
		cbLang.setBounds(firstCol, firstRow + RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(cbLang);

		JButton btnSetlanguage = new JButton("SetLanguage()");
		btnSetlanguage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = cbLang.getSelectedIndex();
				String lang = "";
				// Maps the combo position to a locale string: 1 gives en, 2 gives zh_CN, and 0 or
				// any other value, including -1 when nothing is selected, falls to zh_TW.
				switch (index) {
				case 1:
					lang = "en";
					break;
				case 2:
					lang = "zh_CN";
					break;
				default:
					lang = "zh_TW";
				}
				card_apt.SetLanguage(lang);
				showErrorMsg();
			}
		});
		btnSetlanguage.setBounds(firstCol + 2 * ColUnit, firstRow + RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnSetlanguage);

		// 連接卡片
		JButton btnConnectcard = new JButton("ConnectCard()");
		btnConnectcard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// No result is read from ConnectCard here; success or failure is seen only through
				// the error fields updated by showErrorMsg.
				card_apt.ConnectCard();
				showErrorMsg();
			}
		});
		btnConnectcard.setBounds(firstCol + 5 * ColUnit, firstRow + RowUnit, 2 * btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnConnectcard);

		// 中斷連線
		JButton btnDisconnectcard = new JButton("DisConnectCard()");
		btnDisconnectcard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				card_apt.DisConnectCard();
				showErrorMsg();
			}
		});
		btnDisconnectcard.setBounds(firstCol + 9 * ColUnit, firstRow + RowUnit, 2 * btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnDisconnectcard);

		// 驗證PIN
		JLabel lblPin = new JLabel("PIN");
		lblPin.setBounds(firstCol, firstRow + 2 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblPin);

		edPIN = new JTextField();
		edPIN.setBounds(firstCol + 2 * ColUnit, firstRow + 2 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edPIN);
		edPIN.setColumns(10);

		JButton btnVerifyanpin = new JButton("VerifyANPin()");
		btnVerifyanpin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The PIN is passed exactly as typed, with no trimming or length check, so an
				// empty field sends an empty string to VerifyANPin.
				String pin = edPIN.getText();
				card_apt.VerifyANPin(pin);
				showErrorMsg();
			}
		});
		btnVerifyanpin.setBounds(firstCol + 4 * ColUnit, firstRow + 2 * RowUnit, 2 * btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnVerifyanpin);

		// 讀取卡別
		JButton btnGetcardtype = new JButton("CardType()");
		btnGetcardtype.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// edCardType is created further down in initialize, but this handler only runs
				// after initialize finishes, so the field already exists when it is used.
				edCardType.setText("");
				int type = card_apt.GetCardType();
				// Unlike the SN and random handlers, the returned type is shown whatever its
				// value, so the error fields are the only way to tell whether it is meaningful.
				edCardType.setText("" + type);
				showErrorMsg();
			}
		});
		btnGetcardtype.setBounds(firstCol + 9 * ColUnit, firstRow + 2 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnGetcardtype);

		edCardType = new JTextField();
		edCardType.setBounds(firstCol + 11 * ColUnit, firstRow + 2 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edCardType);
		edCardType.setColumns(10);

		// 讀取SN
		JButton btnGetsn = new JButton("GetSN()");
		btnGetsn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edSN.setText("");
				int ret = card_apt.ReadSN();
				// GetSN is read only when ReadSN returns 0; on any other return the SN field stays
				// empty, as cleared just above.
				if (ret == 0) {
					String sn = card_apt.GetSN();
					edSN.setText(sn);
				}
				showErrorMsg();
			}
		});
		btnGetsn.setBounds(firstCol, firstRow + 3 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnGetsn);

		edSN = new JTextField();
		edSN.setBounds(firstCol + 2 * ColUnit, firstRow + 3 * RowUnit, 2 * btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edSN);
		edSN.setColumns(10);

		// 亂數
		JButton btnGetrand = new JButton("GetRand()");
		btnGetrand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edRand.setText("");
				// Same pattern as the SN button: GetRand is displayed only when GenRandom returns
				// 0, otherwise the field is left blank.
				int ret = card_apt.GenRandom();
				if (ret == 0) {
					edRand.setText(card_apt.GetRand());
				}
				showErrorMsg();
			}
		});
		btnGetrand.setBounds(firstCol, firstRow + 4 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnGetrand);

		edRand = new JTextField();
		edRand.setBounds(firstCol + 2 * ColUnit, firstRow + 4 * RowUnit, 2 * btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edRand);
		edRand.setColumns(10);

		// TermAuth
		// 終端機認證
		JLabel lblTerm = new JLabel("TermAuth Key");
		lblTerm.setBounds(firstCol, firstRow + 5 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblTerm);

		edTermAuthKey = new JTextField();
		edTermAuthKey.setBounds(firstCol + 2 * ColUnit, firstRow + 5 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		// The key field is prefilled so TermAuth can be run without typing a key; the cryptogram
		// field starts empty.
		edTermAuthKey.setText("C3");
		edTermAuthKey.setColumns(10);
		frmMain.getContentPane().add(edTermAuthKey);

		JLabel lblTermC = new JLabel("B64Cryptogram");
		lblTermC.setBounds(firstCol + 4 * ColUnit, firstRow + 5 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblTermC);

		edTermAuthB64 = new JTextField();
		edTermAuthB64.setBounds(firstCol + 6 * ColUnit, firstRow + 5 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edTermAuthB64);

		JButton btnTermAuth = new JButton("TermAuth()");
		btnTermAuth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

			}
		});
		btnTermAuth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both the key and the Base64 cryptogram are passed as raw field text, with no
				// decoding or validation in this class.
				String key = edTermAuthKey.getText();
				String cb64 = edTermAuthB64.getText();
				card_apt.TermAuth(key, cb64);
				showErrorMsg();
			}
		});
		btnTermAuth.setBounds(firstCol + 8 * ColUnit, firstRow + 5 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnTermAuth);

		// Restpin
		// 解鎖 Pin(重設pin次數)
		JButton btnUnlock = new JButton("Unlock()");
		btnUnlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// UnlockANPin takes no input from the form; its outcome shows only in the error
				// fields.
				card_apt.UnlockANPin();
				showErrorMsg();
			}
		});
		btnUnlock.setBounds(firstCol, firstRow + 6 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnUnlock);
		// Reset
		// 重設PIN碼
		edResetPin = new JTextField();
		edResetPin.setBounds(firstCol + 4 * ColUnit, firstRow + 6 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		edResetPin.setColumns(10);
		frmMain.getContentPane().add(edResetPin);

		JButton btnResetPin = new JButton("ResetPin()");
		btnResetPin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The reset value is read from edResetPin at click time and passed unchanged, so
				// an empty field sends an empty string.
				card_apt.ResetANPIN(edResetPin.getText());
				showErrorMsg();
			}
		});
		btnResetPin.setBounds(firstCol + 6 * ColUnit, firstRow + 6 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnResetPin);

		// Change PIN
		// 變更PIN
		JLabel lblOldPin = new JLabel("old PIN");
		lblOldPin.setBounds(firstCol, firstRow + 7 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblOldPin);

		edOldPIN = new JTextField();
		edOldPIN.setBounds(firstCol + 2 * ColUnit, firstRow + 7 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edOldPIN);
		edOldPIN.setColumns(10);

		JLabel lblNewPin = new JLabel("new PIN");
		lblNewPin.setBounds(firstCol + 4 * ColUnit, firstRow + 7 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(lblNewPin);

		edNewPIN = new JTextField();
		edNewPIN.setBounds(firstCol + 6 * ColUnit, firstRow + 7 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(edNewPIN);
		edNewPIN.setColumns(10);

		JButton btnChangeanpin = new JButton("ChangeANPin()");
		btnChangeanpin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String oldPIN = edOldPIN.getText();
				String newPIN = edNewPIN.getText();
				// The new PIN text is passed as both the second and third arguments of
				// ChangeANPin.
				card_apt.ChangeANPin(oldPIN, newPIN, newPIN);
				showErrorMsg();
			}
		});
		btnChangeanpin.setBounds(firstCol + 8 * ColUnit, firstRow + 7 * RowUnit, btnDefaultWidth, btnDefaultHeight);
		frmMain.getContentPane().add(btnChangeanpin);

		// Fills the error fields once at startup so they show the component's state right after
		// init and start, before any button is used.
		showErrorMsg();

	}

	/**
	 * Reads the error code and message from card_apt and overwrites both top-row fields; the clear
	 * button empties them until the next card call runs this again.
	 */
	private void showErrorMsg() {
		int errCode = card_apt.GetErrorCode();
		edErrorCode.setText("" + errCode);
		String errMsg = card_apt.GetErrorMsg();
		edErrorMsg.setText(errMsg);

	}

}
