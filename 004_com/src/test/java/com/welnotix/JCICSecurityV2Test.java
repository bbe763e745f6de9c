package com.welnotix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The settings tool's window, built as main builds it, driven through its own buttons (under Xvfb). */
public class JCICSecurityV2Test {

	File dir;
	File ini;
	JCICSecurityV2 tool;
	/** messages of the option panes shown, answered with {@link #answer} */
	List<String> shown = new CopyOnWriteArrayList<>();
	volatile int answer = JOptionPane.NO_OPTION;
	Thread answerer;

	@Before
	public void openTool() throws Exception {
		dir = Files.createTempDirectory("tool").toFile();
		for (String d : new String[] { "in", "out", "bak", "crl", "partner", "uca", "LOG" }) {
			new File(dir, d).mkdirs();
		}
		ini = new File(dir, "JCICSecurityV2.ini");
		String p = dir.getPath() + File.separator;
		Files.write(ini.toPath(), ("LogFilePath=" + p + "LOG\n"
				+ "AddSend=" + p + "in," + p + "out," + p + "bak,Partner A,NODE1\n"
				+ "AddRecv=" + p + "in," + p + "out," + p + "bak,Partner B,NODE2\n"
				+ "CRLFolder=" + p + "crl\nCdpUrl=http://127.0.0.1:1/ca.crl\nCRLDownloadSchedual=06:00\n"
				+ "PartnerFolder=" + p + "partner\nUCAFolder=" + p + "uca\nRARule=//JCIC//\n"
				+ "CardCertCN=Card Owner\nSleepTime=5\nJCICUseTwoPin=false\nExecMode=0\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", dir.getPath());
		answerer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = (JOptionPane) find((Container) w, JOptionPane.class, null);
						if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
							shown.add(String.valueOf(pane.getMessage()));
							SwingUtilities.invokeLater(() -> pane.setValue(answer));
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		SwingUtilities.invokeAndWait(() -> {
			tool = new JCICSecurityV2();
			((javax.swing.JFrame) call("getJFrame")).setVisible(true);
		});
	}

	@After
	public void close() {
		answerer.interrupt();
		SwingUtilities.invokeLater(() -> ((javax.swing.JFrame) field("jFrame")).dispose());
	}

	Object field(String name) {
		try {
			Field f = JCICSecurityV2.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(tool);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object call(String name) {
		try {
			Method m = JCICSecurityV2.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(tool);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Component find(Container c, Class<?> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	void click(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JButton) field(button)).doClick());
	}

	void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	String text(String field) {
		return ((JTextField) field(field)).getText();
	}

	void load() throws Exception {
		click("btnIniFileName");
		assertEquals(ini.getPath(), text("edIniFileName"));
	}

	@Test
	public void loadFillsTheTabs() throws Exception {
		load();
		assertEquals("Card Owner", text("edOwnerCN"));
		assertEquals(dir.getPath() + File.separator + "uca", text("edP7bPath"));
		assertEquals("http://127.0.0.1:1/ca.crl", text("edCdpURL"));
		assertEquals("NODE1", ((JComboBox) field("cbSendToNode")).getSelectedItem());
		assertEquals(1, ((JComboBox) field("cbRecvNode")).getItemCount());
		assertEquals("06:00", ((JComboBox) field("cbCrlDownloadSchedual")).getItemAt(0));
		assertFalse(((JButton) field("btnSave")).isEnabled());
	}

	@Test
	public void editAndSaveKeepsBackup() throws Exception {
		load();
		onEdt(() -> {
			((JTextField) field("edSleepTime")).setText("9");
			call("setDirty");
		});
		click("btnSave");
		String saved = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("SleepTime=9"));
		assertTrue(saved, saved.contains("JCICUseTwoPin=false"));
		assertTrue(saved, saved.contains("ExecMode0Url=\r\n"));
		assertTrue(saved, saved.contains("AddRecv="));
		String[] backups = dir.list((d, n) -> n.startsWith("JCICSecurityV2.ini.") && !n.endsWith(".LOG"));
		assertEquals(1, backups.length);
		assertTrue(new String(Files.readAllBytes(new File(dir, backups[0]).toPath())).contains("SleepTime=5"));
	}

	@Test
	public void crlDownloadTimes() throws Exception {
		load();
		JComboBox times = (JComboBox) field("cbCrlDownloadSchedual");
		onEdt(() -> times.setSelectedItem("7:30"));
		click("btnAddDownloadSchedual");
		assertTrue(shown.get(shown.size() - 1).startsWith("CRL 下載時機格式錯誤"));
		assertEquals(1, times.getItemCount());
		onEdt(() -> times.setSelectedItem("18:45"));
		click("btnAddDownloadSchedual");
		assertEquals(2, times.getItemCount());
		onEdt(() -> times.setSelectedItem("06:00"));
		click("btnRemoveDownloadSchedual");
		assertEquals(1, times.getItemCount());
		assertEquals("18:45", times.getItemAt(0));
	}

	@Test
	public void addAndRemoveNodes() throws Exception {
		load();
		JComboBox recv = (JComboBox) field("cbRecvNode");
		onEdt(() -> recv.setSelectedItem("NODE9"));
		click("btnAddRecvNode");
		assertEquals(2, recv.getItemCount());
		onEdt(() -> ((JTextField) field("edRecvCertCN")).setText("Partner Z"));
		JComboBox send = (JComboBox) field("cbSendToNode");
		onEdt(() -> send.setSelectedItem("NODE7"));
		click("btnAddSendToNode");
		assertEquals(2, send.getItemCount());
		onEdt(() -> send.setSelectedItem("NODE1"));
		answer = JOptionPane.YES_OPTION;
		click("btnRemoveSendToNode");
		assertEquals(1, send.getItemCount());
		assertEquals("NODE7", send.getItemAt(0));
	}

	@Test
	public void jcicVpnCheck() throws Exception {
		load();
		try (java.net.ServerSocket open = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			onEdt(() -> {
				((JComboBox) field("cbJcicVpnIp")).setSelectedItem("127.0.0.1");
				((JTextField) field("edJcicVpnPort")).setText(String.valueOf(open.getLocalPort()));
			});
			click("btnJcicVpnDetect");
			assertEquals("VPN 網路偵測作業 : 成功", shown.get(shown.size() - 1));
		}
		int closed;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		onEdt(() -> ((JTextField) field("edJcicVpnPort")).setText(String.valueOf(closed)));
		click("btnJcicVpnDetect");
		assertTrue(shown.get(shown.size() - 1), shown.get(shown.size() - 1).startsWith("網路偵測連線期間發生錯誤(127.0.0.1:" + closed + ")"));
	}

	@Test
	public void logViewerShowsNumberedAndFilteredLog() throws Exception {
		load();
		Files.write(new File(dir, "LOG/JCICSecurity.Service.LOG").toPath(),
				("2026-01-01 00:00:00.000 INFO  [main] - started\n2026-01-01 00:00:01.000 DEBUG [main] - detail\n"
						+ "2026-01-01 00:00:02.000 ERROR [main] - failed\n").getBytes(StandardCharsets.UTF_8));
		click("btnViewLog");
		javax.swing.JDialog viewer = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof com.welnotix.controller.Log4jViewerFrame && w.isShowing()) {
				viewer = (javax.swing.JDialog) w;
			}
		}
		assertNotNull(viewer);
		javax.swing.JTextArea area = (javax.swing.JTextArea) find(viewer.getContentPane(), javax.swing.JTextArea.class, null);
		String text = area.getText();
		assertTrue(text, text.contains("started") && text.contains("failed") && !text.contains("detail"));
		javax.swing.JScrollPane scroller = (javax.swing.JScrollPane) find(viewer.getContentPane(), javax.swing.JScrollPane.class, null);
		com.welnotix.controller.LineNumberComponent gutter = (com.welnotix.controller.LineNumberComponent) scroller.getRowHeader().getView();
		assertTrue(gutter.getPreferredSize().width > 0 && gutter.getPreferredSize().height > 0);
		javax.swing.JCheckBox debug = findBox(viewer.getContentPane(), "DEBUG");
		JButton reloadButton = (JButton) find(viewer.getContentPane(), JButton.class, "重新載入");
		onEdt(() -> {
			debug.setSelected(true);
			reloadButton.doClick();
		});
		assertTrue(area.getText().contains("detail"));
		viewer.dispose();
	}

	static javax.swing.JCheckBox findBox(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof javax.swing.JCheckBox && text.equals(((javax.swing.JCheckBox) child).getText())) {
				return (javax.swing.JCheckBox) child;
			}
			if (child instanceof Container) {
				javax.swing.JCheckBox found = findBox((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("removal")
	public void exitAsksToSaveChanges() throws Exception {
		load();
		onEdt(() -> {
			((JTextField) field("edSleepTime")).setText("11");
			call("setDirty");
		});
		answer = JOptionPane.YES_OPTION;
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			onEdt(() -> {
				try {
					((JButton) field("btnExit")).doClick();
				} catch (SecurityException e) {
					shown.add(e.getMessage());
				}
			});
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(shown.toString(), shown.get(0).startsWith("是否在儲存現在編輯的檔案之後, 再結束程式?"));
		assertEquals("exit 0", shown.get(shown.size() - 1));
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("SleepTime=11"));
	}
}
