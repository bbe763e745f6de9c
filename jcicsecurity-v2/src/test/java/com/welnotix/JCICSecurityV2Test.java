/*
 * Drives the settings tool's main window end to end. Each test writes an INI into a fresh
 * temporary directory, then builds the tool and shows its frame on the event thread. It then
 * clicks buttons through GuiDriver and checks field text, combo contents, files on disk and the
 * messages returned by gui.last(). load() is the shared first step of most tests. Clicks that open
 * modal dialogs are queued with invokeLater, so the test thread stays free to answer PIN prompts
 * and file choosers.
 */
package com.welnotix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.welnotix.service.TestPki;

/** The settings tool's window, built as main builds it, driven through its own buttons (under Xvfb). */
public class JCICSecurityV2Test {

	/**
	 * Per-test temporary directory. The tests write into its uca and LOG subfolders without
	 * creating them, so those folders must already exist once openTool has run.
	 */
	File dir;
	File ini;
	JCICSecurityV2 tool;
	GuiDriver gui;

	@Before
	public void openTool() throws Exception {
		dir = Files.createTempDirectory("tool").toFile();
		ini = new File(dir, "JCICSecurityV2.ini");
		// The settings text ends with JCICUseTwoPin=false, so the card test starts in one-PIN mode
		// and can switch to two by replacing that exact line.
		Files.write(ini.toPath(), (GuiDriver.settingsIn(dir) + "JCICUseTwoPin=false\n").getBytes(StandardCharsets.UTF_8));
		SwingUtilities.invokeAndWait(() -> tool = new JCICSecurityV2());
		gui = new GuiDriver(tool);
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JFrame) gui.call("getJFrame")).setVisible(true));
	}

	@After
	public void close() {
		gui.stop();
		// Disposal is queued with invokeLater, so teardown does not wait for the event thread.
		SwingUtilities.invokeLater(() -> ((javax.swing.JFrame) gui.field("jFrame")).dispose());
	}

	/**
	 * Most tests start here. The assertion fails early if the load button did not pick up the INI
	 * written in openTool.
	 */
	void load() throws Exception {
		gui.click("btnIniFileName");
		assertEquals(ini.getPath(), gui.text("edIniFileName"));
	}

	@Test
	public void loadFillsTheTabsAndWritesTheChainsPartners() throws Exception {
		java.security.cert.X509Certificate[] certs = TestPki.chainWithPartner("Partner D", null);
		java.security.cert.X509Certificate partner = certs[2];
		// The P7B is placed in uca before loading, so the load itself must extract the partner
		// certificate from it.
		Files.write(new File(dir, "uca/JCIC.P7B").toPath(), TestPki.p7b(certs));
		load();
		// The partner file written on load is named CN, underscore, serial text, ".cer". The
		// reload test below expects CN, hyphen, serial, ".crt" instead.
		assertArrayEquals(partner.getEncoded(), Files.readAllBytes(new File(dir, "partner/Partner D_" + serialText(partner) + ".cer").toPath()));
		assertEquals("Card Owner", gui.text("edOwnerCN"));
		assertEquals(dir.getPath() + File.separator + "uca", gui.text("edP7bPath"));
		assertEquals("http://127.0.0.1:1/ca.crl", gui.text("edCdpURL"));
		assertEquals("NODE1", ((JComboBox) gui.field("cbSendToNode")).getSelectedItem());
		assertEquals(1, ((JComboBox) gui.field("cbRecvNode")).getItemCount());
		assertEquals("06:00", ((JComboBox) gui.field("cbCrlDownloadSchedual")).getItemAt(0));
		// Save must stay disabled right after a load, so loading does not count as an edit.
		assertFalse(((JButton) gui.field("btnSave")).isEnabled());
	}

	@Test
	public void editAndSaveKeepsBackup() throws Exception {
		load();
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("9");
			// setText alone does not mark the form changed here, so setDirty is called explicitly
			// before saving.
			gui.call("setDirty");
		});
		gui.click("btnSave");
		String saved = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("SleepTime=9"));
		assertTrue(saved, saved.contains("JCICUseTwoPin=false"));
		// An unset ExecMode0Url must still be written, with an empty value and a CRLF line end.
		assertTrue(saved, saved.contains("ExecMode0Url=\r\n"));
		assertTrue(saved, saved.contains("AddRecv="));
		// Names ending in .LOG are left out of the count. Exactly one backup must remain, holding
		// the SleepTime=5 from before the edit.
		String[] backups = dir.list((d, n) -> n.startsWith("JCICSecurityV2.ini.") && !n.endsWith(".LOG"));
		assertEquals(1, backups.length);
		assertTrue(new String(Files.readAllBytes(new File(dir, backups[0]).toPath())).contains("SleepTime=5"));
	}

	@Test
	public void crlDownloadTimes() throws Exception {
		load();
		JComboBox times = (JComboBox) gui.field("cbCrlDownloadSchedual");
		// "7:30" has four characters, so it must be rejected with the format message, and the
		// single loaded 06:00 must stay.
		GuiDriver.onEdt(() -> times.setSelectedItem("7:30"));
		gui.click("btnAddDownloadSchedual");
		assertTrue(gui.last().startsWith("CRL 下載時機格式錯誤"));
		assertEquals(1, times.getItemCount());
		GuiDriver.onEdt(() -> times.setSelectedItem("18:45"));
		gui.click("btnAddDownloadSchedual");
		assertEquals(2, times.getItemCount());
		GuiDriver.onEdt(() -> times.setSelectedItem("06:00"));
		gui.click("btnRemoveDownloadSchedual");
		assertEquals(1, times.getItemCount());
		assertEquals("18:45", times.getItemAt(0));
	}

	@Test
	public void addAndRemoveNodes() throws Exception {
		load();
		JComboBox recv = (JComboBox) gui.field("cbRecvNode");
		GuiDriver.onEdt(() -> recv.setSelectedItem("NODE9"));
		gui.click("btnAddRecvNode");
		assertEquals(2, recv.getItemCount());
		GuiDriver.onEdt(() -> ((JTextField) gui.field("edRecvCertCN")).setText("Partner Z"));
		JComboBox send = (JComboBox) gui.field("cbSendToNode");
		GuiDriver.onEdt(() -> send.setSelectedItem("NODE7"));
		gui.click("btnAddSendToNode");
		assertEquals(2, send.getItemCount());
		GuiDriver.onEdt(() -> send.setSelectedItem("NODE1"));
		// The reply is preset before the click, so the confirmation expected on removing a send
		// node does not block the test.
		gui.answer = JOptionPane.YES_OPTION;
		gui.click("btnRemoveSendToNode");
		assertEquals(1, send.getItemCount());
		assertEquals("NODE7", send.getItemAt(0));
	}

	@Test
	public void jcicVpnCheck() throws Exception {
		load();
		// Listens on a free loopback port with backlog 5, so the detect button finds something to
		// connect to.
		try (java.net.ServerSocket open = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			GuiDriver.onEdt(() -> {
				((JComboBox) gui.field("cbJcicVpnIp")).setSelectedItem("127.0.0.1");
				((JTextField) gui.field("edJcicVpnPort")).setText(String.valueOf(open.getLocalPort()));
			});
			gui.click("btnJcicVpnDetect");
			assertEquals("VPN 網路偵測作業 : 成功", gui.last());
		}
		int closed;
		// The port is bound and released at once, so nothing listens on it afterwards and the
		// second detect must fail with that port in its message.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		GuiDriver.onEdt(() -> ((JTextField) gui.field("edJcicVpnPort")).setText(String.valueOf(closed)));
		gui.click("btnJcicVpnDetect");
		assertTrue(gui.last(), gui.last().startsWith("網路偵測連線期間發生錯誤(127.0.0.1:" + closed + ")"));
	}

	@Test
	public void logViewerShowsNumberedAndFilteredLog() throws Exception {
		load();
		// Three levels are written. With the viewer's initial filter, the INFO and ERROR lines
		// must show and the DEBUG line must not.
		Files.write(new File(dir, "LOG/JCICSecurity.Service.LOG").toPath(),
				("2026-01-01 00:00:00.000 INFO  [main] - started\n2026-01-01 00:00:01.000 DEBUG [main] - detail\n"
						+ "2026-01-01 00:00:02.000 ERROR [main] - failed\n").getBytes(StandardCharsets.UTF_8));
		gui.click("btnViewLog");
		javax.swing.JDialog viewer = null;
		// Scans every open window. The last showing Log4jViewerFrame found is the one checked.
		for (Window w : Window.getWindows()) {
			if (w instanceof com.welnotix.controller.Log4jViewerFrame && w.isShowing()) {
				viewer = (javax.swing.JDialog) w;
			}
		}
		assertNotNull(viewer);
		javax.swing.JTextArea area = (javax.swing.JTextArea) GuiDriver.find(viewer.getContentPane(), javax.swing.JTextArea.class, null);
		String text = area.getText();
		assertTrue(text, text.contains("started") && text.contains("failed") && !text.contains("detail"));
		javax.swing.JScrollPane scroller = (javax.swing.JScrollPane) GuiDriver.find(viewer.getContentPane(), javax.swing.JScrollPane.class, null);
		// The scroll pane's row header must hold the line-number gutter, with a nonzero preferred
		// size once text is loaded.
		com.welnotix.controller.LineNumberComponent gutter = (com.welnotix.controller.LineNumberComponent) scroller.getRowHeader().getView();
		assertTrue(gutter.getPreferredSize().width > 0 && gutter.getPreferredSize().height > 0);
		javax.swing.JCheckBox debug = (javax.swing.JCheckBox) GuiDriver.find(viewer.getContentPane(), javax.swing.JCheckBox.class, "DEBUG");
		JButton reloadButton = (JButton) GuiDriver.find(viewer.getContentPane(), JButton.class, "重新載入");
		// Ticking DEBUG and reloading run as one event-thread task, so the reload already sees the
		// new filter.
		GuiDriver.onEdt(() -> {
			debug.setSelected(true);
			reloadButton.doClick();
		});
		assertTrue(area.getText().contains("detail"));
		viewer.dispose();
	}

	@Test
	public void exitAsksToSaveChanges() throws Exception {
		load();
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("11");
			gui.call("setDirty");
		});
		gui.answer = JOptionPane.YES_OPTION;
		gui.clickExpectingExit("btnExit");
		// The first recorded message must be the save-before-exit question. The last must record
		// exit status 0, and the INI must then hold SleepTime=11, showing that Yes saved before
		// exiting.
		assertTrue(gui.shown.toString(), gui.shown.get(0).startsWith("是否在儲存現在編輯的檔案之後, 再結束程式?"));
		assertEquals("exit 0", gui.last());
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("SleepTime=11"));
	}

	@Test
	public void readsIcCardCertificateWithOnePinAndWithTwo() throws Exception {
		java.security.cert.X509Certificate card = TestPki.softCard(dir, "Card Holder");
		load();
		// Queued with invokeLater because the click waits on PIN dialogs, which enterPin answers
		// from this thread.
		SwingUtilities.invokeLater(((JButton) gui.field("btnGetOwnerCert"))::doClick);
		ServiceWindowDriver.enterPin("1111");
		waitForText("edOwnerCN", "Card Holder");
		// The serial field must show the card certificate's serial as uppercase hexadecimal.
		assertEquals(card.getSerialNumber().toString(16).toUpperCase(), gui.text("edOwnerSerial"));

		String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		// Turns on two PINs. The next load rereads the file, so the next card read asks for two
		// PINs.
		Files.write(ini.toPath(), text.replace("JCICUseTwoPin=false", "JCICUseTwoPin=true").getBytes(StandardCharsets.UTF_8));
		load();
		SwingUtilities.invokeLater(((JButton) gui.field("btnGetOwnerCert"))::doClick);
		ServiceWindowDriver.enterPin("1111");
		ServiceWindowDriver.enterPin("2222");
		waitForText("edOwnerCN", "Card Holder");

		SwingUtilities.invokeLater(((JButton) gui.field("btnGetOwnerCert"))::doClick);
		ServiceWindowDriver.enterPin("1111");
		// A wrong second PIN must end with the login failure message.
		ServiceWindowDriver.enterPin("9999");
		ServiceWindowDriver.waitForMessage(gui, "IC 卡 Login 失敗 : PIN incorrect");
	}

	/**
	 * Polls every 100 ms for up to 10 seconds. On timeout the assertion message is the field's
	 * current text.
	 */
	void waitForText(String field, String text) throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (!text.equals(gui.text(field))) {
			assertTrue(gui.text(field), System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
	}

	@Test
	public void chainFromFileAndHttpP7bAndPartnerFromCertificateFile() throws Exception {
		java.security.cert.X509Certificate[] certs = TestPki.chainWithPartner("Partner C", "http://127.0.0.1:1/uca.crl");
		java.security.cert.X509Certificate partner = certs[2];
		byte[] p7b = TestPki.p7b(certs);
		File chain = new File(dir, "chain.p7b");
		Files.write(chain.toPath(), p7b);
		load();
		String partnerFile = "Partner C-" + serialText(partner) + ".crt";

		// A file URI makes the reload read the chain file directly. The saved copy is expected
		// under the source name in upper case, CHAIN.P7B.
		GuiDriver.onEdt(() -> ((JTextField) gui.field("edJcicP7bUrl")).setText(chain.toURI().toString()));
		gui.click("btnReloadP7B");
		assertArrayEquals(p7b, Files.readAllBytes(new File(dir, "uca/CHAIN.P7B").toPath()));
		assertArrayEquals(partner.getEncoded(), Files.readAllBytes(new File(dir, "partner/" + partnerFile).toPath()));
		// The filter rule comes from the issuer DN with I_ prefixes, so the issuer CN appears as
		// I_CN=Test UCA.
		assertTrue(gui.text("edRaRule"), gui.text("edRaRule").contains("I_CN=Test UCA"));
		assertEquals("http://127.0.0.1:1/uca.crl", gui.text("edCdpURL"));

		com.sun.net.httpserver.HttpServer http = TestPki.serve(java.util.Collections.singletonMap("/jcic.p7b", p7b));
		try {
			// The partner file is deleted first, so its presence after the http reload shows that
			// reload wrote it again.
			new File(dir, "partner/" + partnerFile).delete();
			GuiDriver.onEdt(() -> ((JTextField) gui.field("edJcicP7bUrl")).setText("http://127.0.0.1:" + http.getAddress().getPort() + "/jcic.p7b"));
			gui.click("btnReloadP7B");
			// A chain fetched over http is expected in uca as JCIC.P7B.
			assertArrayEquals(p7b, Files.readAllBytes(new File(dir, "uca/JCIC.P7B").toPath()));
			assertTrue(new File(dir, "partner/" + partnerFile).exists());
		} finally {
			http.stop(0);
		}

		File cer = new File(dir, "partner.cer");
		Files.write(cer.toPath(), partner.getEncoded());
		// The chooser opens on the event thread, and chooseFile selects the DER file from this
		// thread.
		SwingUtilities.invokeLater(((JButton) gui.field("btnSendToCertCN"))::doClick);
		GuiDriver.chooseFile(cer);
		waitForText("edSendToCertCN", "Partner C");
	}

	/**
	 * Formats the serial with the crypto library's getX509Serial, the form used in the expected
	 * partner file names.
	 */
	static String serialText(java.security.cert.X509Certificate cert) throws Exception {
		return bc138.crypto.CryptoMethod.getX509Serial(TestPki.structure(cert));
	}
}
