/*
 * Runs the JCICSecurity settings window and checks loading, saving with a backup, the exit
 * question, the CRL time and node lists, card reads with two PINs, and loading a certificate
 * chain. Each test gets a fresh temporary folder and settings file. openTool loads the file
 * through the window's own button before the test body runs. The tests reach the tool's fields and
 * methods by name through GuiDriver. A test sets gui.answer before any click that asks a question,
 * and reads the recorded messages through shown and last.
 */
package com.welnotix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.welnotix.service.TestPki;

/** The older settings tool's window, built as main builds it, driven through its own buttons (under Xvfb). */
public class JCICSecurityTest {

	/**
	 * Fresh per test. It also receives the uca and partner folders and the settings backups that
	 * the tests check.
	 */
	File dir;
	File ini;
	JCICSecurity tool;
	GuiDriver gui;

	@Before
	public void openTool() throws Exception {
		dir = Files.createTempDirectory("oldtool").toFile();
		ini = new File(dir, "JCICSecurity.ini");
		// The leading note line tells the rewritten file apart from its backup, because a save
		// drops it and the backup keeps it.
		Files.write(ini.toPath(), ("# my own note\n" + GuiDriver.settingsIn(dir)).getBytes(StandardCharsets.UTF_8));
		// invokeAndWait builds the window on the event thread and returns only once tool is set,
		// so GuiDriver never sees null.
		SwingUtilities.invokeAndWait(() -> tool = new JCICSecurity());
		gui = new GuiDriver(tool);
		SwingUtilities.invokeAndWait(() -> ((JFrame) gui.call("getJFrame")).setVisible(true));
		// Loads the settings file. Every test below starts from the values it fills in, such as
		// the owner CN "Card Owner".
		gui.click("btnIniFileName");
	}

	@After
	public void close() {
		gui.stop();
		// Disposal is queued on the event thread.
		SwingUtilities.invokeLater(() -> ((JFrame) gui.field("jFrame")).dispose());
	}

	@Test
	public void loadFillsTheTabs() throws Exception {
		assertEquals("Card Owner", gui.text("edOwnerCN"));
		assertEquals("http://127.0.0.1:1/ca.crl", gui.text("edCdpURL"));
		// The send-to node is the selected item, while the receive node and the CRL time are read
		// as the first list entries.
		assertEquals("NODE1", ((JComboBox) gui.field("cbSendToNode")).getSelectedItem());
		assertEquals("NODE2", ((JComboBox) gui.field("cbRecvNode")).getItemAt(0));
		assertEquals("06:00", ((JComboBox) gui.field("cbCrlDownloadSchedual")).getItemAt(0));
	}

	@Test
	public void saveWritesNewValuesAndKeepsBackup() throws Exception {
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("9");
			// Marks the window as changed, so save and exit treat the edit as unsaved.
			gui.call("setDirty");
		});
		gui.click("btnSave");
		String saved = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("SleepTime=9"));
		// The rewritten file carries only settings, so the hand-written note line is gone.
		assertFalse(saved.contains("# my own note"));
		// An empty setting is still written, ending in CR LF.
		assertTrue(saved, saved.contains("ExecMode0Url=\r\n"));
		// Backups are named after the settings file plus a dot and a suffix, and exactly one must
		// exist after one save.
		String[] backups = dir.list((d, n) -> n.startsWith("JCICSecurity.ini."));
		assertEquals(1, backups.length);
		assertTrue(new String(Files.readAllBytes(new File(dir, backups[0]).toPath())).contains("# my own note"));
	}

	@Test
	public void exitAsksToSaveChanges() throws Exception {
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("11");
			gui.call("setDirty");
		});
		// NO answers the save question, so the program exits without writing and the file keeps
		// its loaded SleepTime=5.
		gui.answer = JOptionPane.NO_OPTION;
		gui.clickExpectingExit("btnExit");
		assertTrue(gui.shown.get(0).startsWith("是否在儲存現在編輯的檔案之後, 再結束程式?"));
		assertEquals("exit 0", gui.last());
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("SleepTime=5"));
	}

	@Test
	public void crlDownloadTimesAndNodes() throws Exception {
		JComboBox times = (JComboBox) gui.field("cbCrlDownloadSchedual");
		// The list starts with 06:00. 25:00 is refused with a format error, 18:45 is added (two
		// entries), and removing 06:00 leaves 18:45 alone at index 0.
		GuiDriver.onEdt(() -> times.setSelectedItem("25:00"));
		gui.click("btnAddDownloadSchedual");
		assertTrue(gui.last().startsWith("CRL 下載時機格式錯誤"));
		GuiDriver.onEdt(() -> times.setSelectedItem("18:45"));
		gui.click("btnAddDownloadSchedual");
		assertEquals(2, times.getItemCount());
		GuiDriver.onEdt(() -> times.setSelectedItem("06:00"));
		gui.click("btnRemoveDownloadSchedual");
		assertEquals(1, times.getItemCount());
		assertEquals("18:45", times.getItemAt(0));

		JComboBox recv = (JComboBox) gui.field("cbRecvNode");
		GuiDriver.onEdt(() -> recv.setSelectedItem("NODE9"));
		gui.click("btnAddRecvNode");
		assertEquals(2, recv.getItemCount());
		GuiDriver.onEdt(() -> recv.setSelectedItem("NODE2"));
		// Removing a receive node asks for confirmation, and YES lets it go.
		gui.answer = JOptionPane.YES_OPTION;
		gui.click("btnRemoveRecvNode");
		assertEquals(1, recv.getItemCount());
		assertEquals("NODE9", recv.getItemAt(0));
	}

	@Test
	public void readsIcCardCertificateWithTwoPins() throws Exception {
		// Writes a card into the folder whose certificate is for "Card Holder", the name the
		// second read waits for.
		TestPki.softCard(dir, "Card Holder");

		// the card read first asks: Yes saves the changes
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("9");
			gui.call("setDirty");
		});
		// YES answers the save question the card read asks first, so SleepTime=9 reaches the file.
		gui.answer = JOptionPane.YES_OPTION;
		// invokeLater keeps the test thread free to type the two PINs while the click is still
		// running.
		SwingUtilities.invokeLater(((javax.swing.JButton) gui.field("btnGetOwnerCert"))::doClick);
		ServiceWindowDriver.enterPin("1111");
		// With 9999 as the second PIN the owner field stays "Card Owner", which the fixed wait
		// below then checks.
		ServiceWindowDriver.enterPin("9999");
		Thread.sleep(1000);
		assertEquals("Card Owner", gui.text("edOwnerCN"));
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("SleepTime=9"));

		// No drops them and reads the settings file again
		GuiDriver.onEdt(() -> ((JTextField) gui.field("edSleepTime")).setText("12"));
		// NO drops the edit (12) and reloads the file, so the sleep field returns to the 9 saved
		// by the first read.
		gui.answer = JOptionPane.NO_OPTION;
		SwingUtilities.invokeLater(((javax.swing.JButton) gui.field("btnGetOwnerCert"))::doClick);
		ServiceWindowDriver.enterPin("1111");
		ServiceWindowDriver.enterPin("2222");
		// Polls for up to 10 seconds until the card's CN appears.
		long until = System.currentTimeMillis() + 10000;
		while (!"Card Holder".equals(gui.text("edOwnerCN"))) {
			assertTrue(System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
		assertEquals("9", gui.text("edSleepTime"));
	}

	@Test
	public void failedLoadLeavesTheCardButtonOff() throws Exception {
		// a load that names a service starts watching it; a later file without settings stops that for good
		Files.write(ini.toPath(), (GuiDriver.settingsIn(dir) + ";ServiceDisplayName=NeverCreated\n").getBytes(StandardCharsets.UTF_8));
		// A file that names a service enables the card button.
		gui.click("btnIniFileName");
		assertTrue(((javax.swing.JButton) gui.field("btnGetOwnerCert")).isEnabled());
		// A file holding only a comment has no settings, so this load fails.
		Files.write(ini.toPath(), "# only a comment\n".getBytes(StandardCharsets.UTF_8));
		gui.click("btnIniFileName");
		// The pause gives the window time to act, and the button must still be off afterwards.
		Thread.sleep(2500);
		assertFalse(((javax.swing.JButton) gui.field("btnGetOwnerCert")).isEnabled());
	}

	@Test
	public void chainFromFileAndHttpP7bAndPartnerFromCertificateFile() throws Exception {
		java.security.cert.X509Certificate[] certs = TestPki.chainWithPartner("Partner C", "http://127.0.0.1:1/uca.crl");
		// The third certificate of the chain is the partner's, reused below as a separate .cer
		// file.
		java.security.cert.X509Certificate partner = certs[2];
		byte[] p7b = TestPki.p7b(certs);
		File chain = new File(dir, "chain.p7b");
		Files.write(chain.toPath(), p7b);
		// A file: URI as the P7B source. Its bytes are copied unchanged to uca/CHAIN.P7B, and the
		// RA rule and CDP URL come from the chain.
		GuiDriver.onEdt(() -> ((JTextField) gui.field("edJcicP7bUrl")).setText(chain.toURI().toString()));
		gui.click("btnReloadP7B");
		assertArrayEquals(p7b, Files.readAllBytes(new File(dir, "uca/CHAIN.P7B").toPath()));
		assertTrue(gui.text("edRaRule"), gui.text("edRaRule").contains("I_CN=Test UCA"));
		assertEquals("http://127.0.0.1:1/uca.crl", gui.text("edCdpURL"));

		// Serves the same bytes over HTTP on a free local port, read back through getAddress.
		com.sun.net.httpserver.HttpServer http = TestPki.serve(java.util.Collections.singletonMap("/jcic.p7b", p7b));
		try {
			GuiDriver.onEdt(() -> ((JTextField) gui.field("edJcicP7bUrl")).setText("http://127.0.0.1:" + http.getAddress().getPort() + "/jcic.p7b"));
			gui.click("btnReloadP7B");
			// An HTTP source is stored as uca/JCIC.P7B.
			assertArrayEquals(p7b, Files.readAllBytes(new File(dir, "uca/JCIC.P7B").toPath()));
		} finally {
			http.stop(0);
		}
		// After both loads the partner folder holds exactly one file for "Partner C".
		assertEquals(1, new File(dir, "partner").list((d, n) -> n.startsWith("Partner C-")).length);

		File cer = new File(dir, "partner.cer");
		Files.write(cer.toPath(), partner.getEncoded());
		// invokeLater, so that chooseFile can answer the file chooser the click opens.
		SwingUtilities.invokeLater(((javax.swing.JButton) gui.field("btnSendToCertCN"))::doClick);
		GuiDriver.chooseFile(cer);
		long until = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds, naming the field's current text if the time runs out.
		while (!"Partner C".equals(gui.text("edSendToCertCN"))) {
			assertTrue(gui.text("edSendToCertCN"), System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
	}
}
