package com.welnotix;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each dialog shown for real (under Xvfb), answered with OK and with Cancel. */
public class PfxDialogsTest {

	static File dir;

	@BeforeClass
	public static void makePfxFile() throws Exception {
		GuiDriver.preloadMouseEvent();
		dir = Files.createTempDirectory("dlg").toFile();
		Files.write(new File(dir, "owner.pfx").toPath(), new byte[] { 0x30 });
	}

	/** Shows the modal dialog from its own thread, presses the button, and waits until the dialog has closed. */
	static void answer(JDialog dialog, String button) throws Exception {
		close(dialog, show(dialog), button);
	}

	/** Shows the modal dialog from its own thread, which returns once the dialog has closed. */
	static Thread show(JDialog dialog) throws Exception {
		Thread shown = new Thread(() -> dialog.setVisible(true));
		shown.start();
		long until = System.currentTimeMillis() + 10000;
		while (!dialog.isShowing()) {
			assertTrue("dialog not shown", System.currentTimeMillis() < until);
			Thread.sleep(50);
		}
		return shown;
	}

	/** Types the text into the field and presses Enter, as the dialog's key listener sees it. */
	static void typeAndEnter(JDialog dialog, String field, String text) throws Exception {
		java.lang.reflect.Field f = dialog.getClass().getDeclaredField(field);
		f.setAccessible(true);
		JPasswordField p = (JPasswordField) f.get(dialog);
		SwingUtilities.invokeAndWait(() -> {
			p.setText(text);
			GuiDriver.keyReleased(p, java.awt.event.KeyEvent.VK_ENTER, '\n');
		});
	}

	/** Presses the button of the shown dialog and waits until the dialog has closed. */
	static void close(JDialog dialog, Thread shown, String button) throws Exception {
		JButton b = (JButton) GuiDriver.find(dialog.getContentPane(), JButton.class, button);
		assertTrue(button + " enabled", b.isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			// some buttons answer the mouse click, the others the action
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			if (dialog.isDisplayable()) {
				b.doClick();
			}
		});
		shown.join(10000);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void okOnlyWhileItsConditionsHold() throws Exception {
		// a mouse click on the disabled OK while the password is too short
		ExportPfxPasswdDialog export = new ExportPfxPasswdDialog(null);
		export.PresetPasswdLengthRange(8, 16);
		Thread shown = show(export);
		JButton ok = (JButton) GuiDriver.find(export.getContentPane(), JButton.class, "確定");
		SwingUtilities.invokeAndWait(() -> ok.dispatchEvent(new MouseEvent(ok, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
		assertTrue(export.isShowing());
		close(export, shown, "取消");
		assertEquals(2, export.getModelResult());

		// Enter in a password field before a certificate file is chosen
		SelectPfxFileDialog file = new SelectPfxFileDialog(null);
		shown = show(file);
		typeAndEnter(file, "edCertPass", "pass1");
		assertTrue(file.isShowing());
		close(file, shown, "取消");
		assertEquals(2, file.getModelResult());

		SelectPfxPathDialog path = new SelectPfxPathDialog(null);
		shown = show(path);
		typeAndEnter(path, "edCertPass", "pass2");
		typeAndEnter(path, "edCertPass2", "pass2");
		assertTrue(path.isShowing());
		close(path, shown, "取消");
		assertEquals(2, path.getModelResult());
	}

	@Test
	public void exportPfxPasswd() throws Exception {
		ExportPfxPasswdDialog ok = new ExportPfxPasswdDialog(null);
		JPasswordField field = (JPasswordField) GuiDriver.find(ok.getContentPane(), JPasswordField.class, null);
		field.setText("export1");
		// the dialog checks the password as a key is released
		GuiDriver.keyReleased(field, java.awt.event.KeyEvent.VK_1, '1');
		answer(ok, "確定");
		assertEquals(1, ok.getModelResult());
		assertEquals("export1", new String(ok.getPfxPasswd()));

		ExportPfxPasswdDialog cancel = new ExportPfxPasswdDialog(null);
		answer(cancel, "取消");
		assertEquals(2, cancel.getModelResult());
	}

	@Test
	public void selectPfxFile() throws Exception {
		SelectPfxFileDialog ok = new SelectPfxFileDialog(null);
		ok.presetPfxFilepath(dir.getPath());
		ok.presetPfxFilename("owner.pfx");
		ok.presetPfxPasswd("pass1");
		answer(ok, "確定");
		assertEquals(1, ok.getModelResult());
		assertEquals("pass1", ok.getPfxPasswd());

		SelectPfxFileDialog cancel = new SelectPfxFileDialog(null);
		answer(cancel, "取消");
		assertEquals(2, cancel.getModelResult());
	}

	@Test
	public void selectPfxPath() throws Exception {
		SelectPfxPathDialog ok = new SelectPfxPathDialog(null);
		ok.presetPfxFilepath(dir.getPath());
		ok.presetPfxFilename("owner.pfx");
		ok.presetPfxPasswd("pass2");
		answer(ok, "確定");
		assertEquals(1, ok.getModelResult());
		assertEquals("pass2", ok.getPfxPasswd());

		SelectPfxPathDialog cancel = new SelectPfxPathDialog(null);
		answer(cancel, "取消");
		assertEquals(2, cancel.getModelResult());
	}

	@Test
	public void changePfxPasswd() throws Exception {
		ChangePfxPasswdDialog ok = new ChangePfxPasswdDialog(null);
		ok.presetPfxFilepath(dir.getPath());
		ok.presetPfxFilename("owner.pfx");
		ok.presetOldPasswd("old1");
		ok.presetNewPasswd("new1");
		answer(ok, "確定");
		assertEquals(1, ok.getModelResult());
		assertEquals("old1", new String(ok.getOldPasswd()));
		assertEquals("new1", new String(ok.getNewPasswd()));

		ChangePfxPasswdDialog cancel = new ChangePfxPasswdDialog(null);
		answer(cancel, "取消");
		assertEquals(2, cancel.getModelResult());
	}

	@Test
	public void tobeSign() throws Exception {
		TobeSignDialog ok = new TobeSignDialog(null);
		ok.setContent("content to sign");
		// OK is the default button: pressed from the keyboard it gives an action, no mouse click
		Thread shown = show(ok);
		SwingUtilities.invokeAndWait(((JButton) GuiDriver.find(ok.getContentPane(), JButton.class, "確定"))::doClick);
		shown.join(10000);
		assertFalse(ok.isShowing());
		assertEquals(1, ok.getModelResult());

		TobeSignDialog cancel = new TobeSignDialog(null);
		answer(cancel, "取消");
		assertEquals(JOptionPane.CANCEL_OPTION, cancel.getModelResult());
	}
}
