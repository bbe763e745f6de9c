/*
 * Opens Main's frame once and drives it by clicking buttons found by text or action command,
 * reading results from text fields reached through reflection. The tests run in name order because
 * the card keeps its state. The PIN locked in d_ is unlocked in e_, e_ resets it to 5678, f_
 * changes it to 2468, and g_ enters that PIN. press clicks with invokeAndWait. Buttons that open a
 * modal dialog are clicked with invokeLater and the dialog is polled for, because invokeAndWait
 * would block until the dialog closed.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Base64;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.welnotix.ErrorHandle;

import stub.smartcardio.SimCardProvider;

/**
 * Main's frame (under Xvfb) with the stand-in reader and card: each button calls MegaCARD, and the error fields
 * show the result. The card keeps its state through the tests, which run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

	static Main main;
	static JFrame frame;

	@BeforeClass
	public static void openFrame() throws Exception {
		// The frame is built and shown on the event thread before any test runs.
		SwingUtilities.invokeAndWait(() -> {
			main = new Main();
			frame = (JFrame) field("frmMain");
			frame.setVisible(true);
		});
	}

	static Object field(String name) {
		try {
			// getDeclaredField with setAccessible reaches Main's private fields. Any failure is
			// rethrown unchecked.
			Field f = Main.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(main);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void type(String field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextField) field(field)).setText(text));
	}

	static String text(String field) {
		return ((JTextField) field(field)).getText();
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			// Searches depth first and returns the first button whose text or action command
			// matches.
			if (child instanceof AbstractButton && (text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getActionCommand()))) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton found = button((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses a button of the frame and gives the error code it then shows. */
	static int press(String text) throws Exception {
		// invokeAndWait returns after the click handler has run, so the error code field already
		// shows its result.
		SwingUtilities.invokeAndWait(() -> button(frame.getContentPane(), text).doClick());
		return Integer.parseInt(text("edErrorCode"));
	}

	/** Presses a frame button that opens a modal dialog, answers the dialog with keys, and gives the error code. */
	static int pressWithDialog(String text, String... keys) throws Exception {
		return answer(openDialog(text), keys);
	}

	/** Presses a frame button that opens a modal dialog, and gives the dialog once it is shown. */
	static JDialog openDialog(String text) throws Exception {
		// invokeLater, because the click does not finish while the modal dialog stays open.
		SwingUtilities.invokeLater(() -> button(frame.getContentPane(), text).doClick());
		JDialog dialog = null;
		long until = System.currentTimeMillis() + 10000;
		while (dialog == null) {
			assertTrue("no dialog", System.currentTimeMillis() < until);
			Thread.sleep(100);
			// Takes a showing JDialog, waiting up to 10 seconds for one to appear.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		return dialog;
	}

	/** Answers the shown dialog with keys, and gives the error code once it has closed. */
	static int answer(JDialog shown, String... keys) throws Exception {
		for (String key : keys) {
			SwingUtilities.invokeAndWait(() -> button(shown.getContentPane(), key).doClick());
		}
		while (shown.isShowing()) {
			Thread.sleep(50);
		}
		// the button's handler finishes on the event thread once the dialog has closed
		SwingUtilities.invokeAndWait(() -> {
		});
		return Integer.parseInt(text("edErrorCode"));
	}

	@Test
	public void a_setLanguage() throws Exception {
		// Index 1 picks the language whose English button images h_ later expects.
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JComboBox) field("cbLang")).setSelectedIndex(1));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("SetLanguage()"));
	}

	@Test
	public void b_connectWithoutReaderThenConnectAndDisconnect() throws Exception {
		// Zero readers makes ConnectCard answer TWCA_NO_READER. The property is cleared in finally
		// so later connects find the reader.
		System.setProperty("stub.smartcardio.readers", "0");
		try {
			assertEquals(ErrorHandle.TWCA_NO_READER, press("ConnectCard()"));
		} finally {
			System.clearProperty("stub.smartcardio.readers");
		}
		assertEquals(ErrorHandle.RTN_SUCCESS, press("ConnectCard()"));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("DisConnectCard()"));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("ConnectCard()"));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("CardType()"));
		// 5 means the fifth applet in MegaCARD's list answered.
		assertEquals("5", text("edCardType"));
	}

	@Test
	public void c_serialAndRandom() throws Exception {
		assertEquals(ErrorHandle.RTN_SUCCESS, press("GetSN()"));
		assertEquals("TWCA-SIM-CARD-0000000000012345", text("edSN"));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("GetRand()"));
		String first = text("edRand");
		// The random is 8 bytes long, and a second call gives a different value.
		assertEquals(8, Base64.getDecoder().decode(first).length);
		press("GetRand()");
		assertNotEquals(first, text("edRand"));

		// the card stops answering (taken out while connected): the serial read reports an error
		java.lang.reflect.Field card = com.welnotix.jsmartcardexplorer.SmartCard.class.getDeclaredField("card");
		card.setAccessible(true);
		((javax.smartcardio.Card) card.get(null)).disconnect(false);
		assertEquals(ErrorHandle.TWCA_SELECTFILE_ERROR, press("GetSN()"));
		assertEquals("", text("edSN"));
		// Disconnecting and connecting again restores a working link for the later tests.
		assertEquals(ErrorHandle.RTN_SUCCESS, press("DisConnectCard()"));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("ConnectCard()"));
	}

	@Test
	public void d_verifyPinRightWrongAndLocked() throws Exception {
		type("edPIN", "1234");
		assertEquals(ErrorHandle.RTN_SUCCESS, press("VerifyANPin()"));
		type("edPIN", "9999");
		// Two wrong tries answer incorrect and the third locks the PIN. After that even the right
		// PIN 1234 is refused.
		assertEquals(ErrorHandle.TWCA_USER_PIN_INCORRECT, press("VerifyANPin()"));
		assertEquals(ErrorHandle.TWCA_USER_PIN_INCORRECT, press("VerifyANPin()"));
		assertEquals(ErrorHandle.TWCA_USER_PIN_LOCKED, press("VerifyANPin()"));
		type("edPIN", "1234");
		assertEquals(ErrorHandle.TWCA_USER_PIN_LOCKED, press("VerifyANPin()"));
	}

	/** The terminal's cryptogram for the random number the frame shows. */
	static String cryptogram() {
		// Computes the cryptogram for the random currently shown, so it must follow the GetRand it
		// belongs to.
		return Base64.getEncoder().encodeToString(SimCardProvider.cryptogram(Base64.getDecoder().decode(text("edRand"))));
	}

	@Test
	public void e_termAuthThenUnlockAndResetPin() throws Exception {
		// Unlocking before terminal authentication is refused.
		assertEquals(ErrorHandle.TWCA_UNLOCKPIN_NO_SECURITY_ERROR, press("Unlock()"));
		press("GetRand()");
		// A cryptogram not computed from the random fails verification.
		type("edTermAuthB64", Base64.getEncoder().encodeToString(new byte[8]));
		assertEquals(ErrorHandle.TWCA_TERMAUTH_VERIIFYFAIL, press("TermAuth()"));
		// A fresh random, with the cryptogram made for it, authenticates.
		press("GetRand()");
		type("edTermAuthB64", cryptogram());
		assertEquals(ErrorHandle.RTN_SUCCESS, press("TermAuth()"));
		assertEquals(ErrorHandle.RTN_SUCCESS, press("Unlock()"));
		type("edPIN", "1234");
		// After the unlock, the old PIN 1234 works again.
		assertEquals(ErrorHandle.RTN_SUCCESS, press("VerifyANPin()"));

		type("edResetPin", "5678");
		assertEquals(ErrorHandle.RTN_SUCCESS, press("ResetPin()"));
		type("edPIN", "5678");
		assertEquals(ErrorHandle.RTN_SUCCESS, press("VerifyANPin()"));
	}

	@Test
	public void f_changePin() throws Exception {
		// Changes 5678, set by the reset, to 2468. Afterwards the old PIN is refused.
		type("edOldPIN", "5678");
		type("edNewPIN", "2468");
		assertEquals(ErrorHandle.RTN_SUCCESS, press("ChangeANPin()"));
		type("edPIN", "2468");
		assertEquals(ErrorHandle.RTN_SUCCESS, press("VerifyANPin()"));
		type("edPIN", "5678");
		assertEquals(ErrorHandle.TWCA_USER_PIN_INCORRECT, press("VerifyANPin()"));
	}

	@Test
	public void g_verifyPinThroughPinCodeDialog() throws Exception {
		// An empty PIN makes VerifyANPin open the PIN dialog. Keys 2, 4, 6, 8 and OK enter 2468,
		// and Cancel gives TWCA_USER_CANCEL.
		type("edPIN", "");
		assertEquals(ErrorHandle.RTN_SUCCESS, pressWithDialog("VerifyANPin()", "2", "4", "6", "8", "OK"));
		assertEquals(ErrorHandle.TWCA_USER_CANCEL, pressWithDialog("VerifyANPin()", "Cancel"));
	}

	@Test
	public void h_changePinDialogInTheChosenLanguage() throws Exception {
		// An empty old PIN makes ChangeANPin open its dialog.
		type("edOldPIN", "");
		JDialog dialog = openDialog("ChangeANPin()");
		// The dialog's icons must be the very Image objects MegaCARD loaded for English, the
		// language chosen in a_.
		assertSame(com.welnotix.MegaCARD.btnOK_EN, ((javax.swing.ImageIcon) button(dialog.getContentPane(), "OK").getIcon()).getImage());
		assertSame(com.welnotix.MegaCARD.btnCancel_EN, ((javax.swing.ImageIcon) button(dialog.getContentPane(), "Cancel").getIcon()).getImage());
		assertEquals(ErrorHandle.TWCA_USER_CANCEL, answer(dialog, "Cancel"));
	}
}
