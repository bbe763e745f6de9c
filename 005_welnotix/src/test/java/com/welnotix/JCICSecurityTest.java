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

/** The older settings tool's window, built as main builds it, driven through its own buttons (under Xvfb). */
public class JCICSecurityTest {

	File dir;
	File ini;
	JCICSecurity tool;
	GuiDriver gui;

	@Before
	public void openTool() throws Exception {
		dir = Files.createTempDirectory("oldtool").toFile();
		for (String d : new String[] { "in", "out", "bak", "crl", "partner", "uca", "LOG" }) {
			new File(dir, d).mkdirs();
		}
		ini = new File(dir, "JCICSecurity.ini");
		String p = dir.getPath() + File.separator;
		Files.write(ini.toPath(), ("# my own note\nLogFilePath=" + p + "LOG\n"
				+ "AddSend=" + p + "in," + p + "out," + p + "bak,Partner A,NODE1\n"
				+ "AddRecv=" + p + "in," + p + "out," + p + "bak,Partner B,NODE2\n"
				+ "CRLFolder=" + p + "crl\nCdpUrl=http://127.0.0.1:1/ca.crl\nCRLDownloadSchedual=06:00\n"
				+ "PartnerFolder=" + p + "partner\nUCAFolder=" + p + "uca\nRARule=//JCIC//\n"
				+ "CardCertCN=Card Owner\nSleepTime=5\nExecMode=0\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", dir.getPath());
		SwingUtilities.invokeAndWait(() -> tool = new JCICSecurity());
		gui = new GuiDriver(tool);
		SwingUtilities.invokeAndWait(() -> ((JFrame) gui.call("getJFrame")).setVisible(true));
		gui.click("btnIniFileName");
	}

	@After
	public void close() {
		gui.stop();
		SwingUtilities.invokeLater(() -> ((JFrame) gui.field("jFrame")).dispose());
	}

	@Test
	public void loadFillsTheTabs() throws Exception {
		assertEquals("Card Owner", gui.text("edOwnerCN"));
		assertEquals("http://127.0.0.1:1/ca.crl", gui.text("edCdpURL"));
		assertEquals("NODE1", ((JComboBox) gui.field("cbSendToNode")).getSelectedItem());
		assertEquals("NODE2", ((JComboBox) gui.field("cbRecvNode")).getItemAt(0));
		assertEquals("06:00", ((JComboBox) gui.field("cbCrlDownloadSchedual")).getItemAt(0));
	}

	@Test
	public void saveWritesNewValuesAndKeepsBackup() throws Exception {
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("9");
			gui.call("setDirty");
		});
		gui.click("btnSave");
		String saved = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("SleepTime=9"));
		assertFalse(saved.contains("# my own note"));
		assertTrue(saved, saved.contains("ExecMode0Url=\r\n"));
		String[] backups = dir.list((d, n) -> n.startsWith("JCICSecurity.ini."));
		assertEquals(1, backups.length);
		assertTrue(new String(Files.readAllBytes(new File(dir, backups[0]).toPath())).contains("# my own note"));
	}

	@Test
	@SuppressWarnings("removal")
	public void exitAsksToSaveChanges() throws Exception {
		GuiDriver.onEdt(() -> {
			((JTextField) gui.field("edSleepTime")).setText("11");
			gui.call("setDirty");
		});
		gui.answer = JOptionPane.NO_OPTION;
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			GuiDriver.onEdt(() -> {
				try {
					((javax.swing.JButton) gui.field("btnExit")).doClick();
				} catch (SecurityException e) {
					gui.shown.add(e.getMessage());
				}
			});
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(gui.shown.get(0).startsWith("是否在儲存現在編輯的檔案之後, 再結束程式?"));
		assertEquals("exit 0", gui.last());
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("SleepTime=5"));
	}

	@Test
	public void crlDownloadTimesAndNodes() throws Exception {
		JComboBox times = (JComboBox) gui.field("cbCrlDownloadSchedual");
		GuiDriver.onEdt(() -> times.setSelectedItem("25:00"));
		gui.click("btnAddDownloadSchedual");
		assertTrue(gui.last().startsWith("CRL 下載時機格式錯誤"));
		GuiDriver.onEdt(() -> times.setSelectedItem("18:45"));
		gui.click("btnAddDownloadSchedual");
		assertEquals(2, times.getItemCount());

		JComboBox recv = (JComboBox) gui.field("cbRecvNode");
		GuiDriver.onEdt(() -> recv.setSelectedItem("NODE9"));
		gui.click("btnAddRecvNode");
		assertEquals(2, recv.getItemCount());
		GuiDriver.onEdt(() -> recv.setSelectedItem("NODE2"));
		gui.answer = JOptionPane.YES_OPTION;
		gui.click("btnRemoveRecvNode");
		assertEquals(1, recv.getItemCount());
		assertEquals("NODE9", recv.getItemAt(0));
	}
}
