package com.welnotix.controller;

import static org.junit.Assert.*;

import com.welnotix.GuiDriver;
import com.welnotix.JCICSecurityIntf;
import com.welnotix.service.TestPki;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service window against the service run by the stand-ins of the Windows service manager (stubs/sc, on
 * PATH through the build) and of the IC card (its key, certificate and PINs 1111/2222 are named by the build).
 */
public class ServiceFormTest {

	static File folder;
	static String serviceName = "JCICTest" + System.currentTimeMillis();
	static int port;

	@BeforeClass
	public static void installService() throws Exception {
		File base = Files.createTempDirectory("scsvc").toFile();
		KeyPair rootKeys = TestPki.keyPair(), caKeys = TestPki.keyPair(), cardKeys = TestPki.keyPair();
		X509Certificate root = TestPki.cert("Test Root", rootKeys, null, null, true, null);
		X509Certificate ca = TestPki.cert("Test UCA", caKeys, root, rootKeys, true, null);
		X509Certificate card = TestPki.cert("Card Owner", cardKeys, ca, caKeys, false, null);
		File cardDir = new File("target/sc-card");
		cardDir.mkdirs();
		TestPki.writePem(new File(cardDir, "card.key"), "PRIVATE KEY", cardKeys.getPrivate().getEncoded());
		TestPki.writePem(new File(cardDir, "card.pem"), "CERTIFICATE", card.getEncoded());
		for (String d : new String[] { "in", "out", "bak", "crl", "partner", "uca", "LOG", "service/lib" }) {
			new File(base, d).mkdirs();
		}
		Files.write(new File(base, "uca/JCIC.P7B").toPath(), TestPki.p7b(root, ca));
		Files.write(new File(base, "partner/card.cer").toPath(), card.getEncoded());
		folder = new File(base, "service");
		File built = new File("../003_bc138/target");
		Files.copy(new File(built, "bc138-1.0.jar").toPath(), new File(folder, "bc138-1.0.jar").toPath());
		for (File jar : new File(built, "lib").listFiles()) {
			Files.copy(jar.toPath(), new File(folder, "lib/" + jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String p = base.getPath() + File.separator;
		Files.write(new File(folder, "JCICSecurityV2.ini").toPath(), ("LogFilePath=" + p + "LOG\n"
				+ "AddSend=" + p + "in," + p + "out," + p + "bak,Card Owner,NODE1\n"
				+ "AddRecv=" + p + "in," + p + "out," + p + "bak,Card Owner,NODE2\n"
				+ "CRLFolder=" + p + "crl\nCdpUrl=http://127.0.0.1:1/ca.crl\nPartnerFolder=" + p + "partner\n"
				+ "UCAFolder=" + p + "uca\nRARule=//JCIC//\nCardCertCN=Card Owner\nSleepTime=1\n"
				+ ";ServicePort=" + port + "\n;ServiceDisplayName=" + serviceName + "\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, new ProcessBuilder("sc", "create", serviceName, folder.getPath()).inheritIO().start().waitFor());
	}

	@AfterClass
	public static void stopService() throws Exception {
		new ProcessBuilder("sc", "stop", serviceName).start().waitFor();
	}

	static ServiceForm open(String iniFile, GuiDriver[] gui) throws Exception {
		JCICSecurityIntf tool = new JCICSecurityIntf() {
			public String getWorkingIniFile() {
				return iniFile;
			}

			public Logger getLogger() {
				return Logger.getLogger(ServiceFormTest.class);
			}
		};
		gui[0] = new GuiDriver(null);
		ServiceForm[] form = new ServiceForm[1];
		SwingUtilities.invokeAndWait(() -> form[0] = new ServiceForm(null, tool));
		return form[0];
	}

	/** Shows the modal window from its own thread. */
	static void show(ServiceForm form) {
		new Thread(() -> form.setVisible(true)).start();
	}

	static JButton button(ServiceForm form, String name) throws Exception {
		java.lang.reflect.Field f = ServiceForm.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JButton) f.get(form);
	}

	/** Waits until exactly the named buttons are enabled. */
	static void waitForButtons(ServiceForm form, String... enabled) throws Exception {
		String[] all = { "btnStartService", "btnStopService", "btnPauseService", "btnContinueService" };
		long until = System.currentTimeMillis() + 90000;
		while (true) {
			boolean match = true;
			for (String name : all) {
				match &= button(form, name).isEnabled() == java.util.Arrays.asList(enabled).contains(name);
			}
			if (match) {
				return;
			}
			assertTrue("buttons never became " + java.util.Arrays.toString(enabled), System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
	}

	/** Answers the next PIN window with the PIN. */
	static void enterPin(String pin) throws Exception {
		long until = System.currentTimeMillis() + 60000;
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof PasswdForm && w.isShowing()) {
					JPasswordField field = (JPasswordField) GuiDriver.find(((PasswdForm) w).getContentPane(), JPasswordField.class, null);
					JButton ok = (JButton) GuiDriver.find(((PasswdForm) w).getContentPane(), JButton.class, "確定");
					SwingUtilities.invokeAndWait(() -> {
						field.setText(pin);
						ok.dispatchEvent(new MouseEvent(ok, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
					});
					while (w.isShowing()) {
						Thread.sleep(50);
					}
					return;
				}
			}
			assertTrue("no PIN window", System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
	}

	static void press(JButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	@Test
	public void startLogsInPausesContinuesStopsAndWrongPinStopsAgain() throws Exception {
		GuiDriver[] gui = new GuiDriver[1];
		ServiceForm form = open(new File(folder, "JCICSecurityV2.ini").getPath(), gui);
		show(form);
		waitForButtons(form, "btnStartService");

		press(button(form, "btnStartService"));
		enterPin("1111");
		enterPin("2222");
		waitForButtons(form, "btnStopService", "btnPauseService");
		assertTrue(gui[0].shown.toString(), gui[0].shown.contains("Windows 服務 : " + serviceName + " 已經啟動成功"));

		press(button(form, "btnPauseService"));
		waitForButtons(form, "btnStopService", "btnContinueService");
		press(button(form, "btnContinueService"));
		waitForButtons(form, "btnStopService", "btnPauseService");
		press(button(form, "btnStopService"));
		waitForButtons(form, "btnStartService");

		press(button(form, "btnStartService"));
		enterPin("1111");
		enterPin("9999");
		long until = System.currentTimeMillis() + 90000;
		while (!gui[0].shown.contains("Windows 服務 : " + serviceName + " 啟動失敗, 請檢視 LOG 內容")) {
			assertTrue(gui[0].shown.toString(), System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
		waitForButtons(form, "btnStartService");
		gui[0].stop();
		SwingUtilities.invokeAndWait(form::dispose);
	}

	@Test
	public void onePinWhenTheIniSaysSo() throws Exception {
		File ini = new File(folder, "JCICSecurityV2.ini");
		String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		Files.write(ini.toPath(), (text + "JCICUseTwoPin=false\n").getBytes(StandardCharsets.UTF_8));
		try {
			GuiDriver[] gui = new GuiDriver[1];
			ServiceForm form = open(ini.getPath(), gui);
			show(form);
			waitForButtons(form, "btnStartService");
			press(button(form, "btnStartService"));
			enterPin("1111");
			waitForButtons(form, "btnStopService", "btnPauseService");
			assertTrue(gui[0].shown.toString(), gui[0].shown.contains("Windows 服務 : " + serviceName + " 已經啟動成功"));
			press(button(form, "btnStopService"));
			waitForButtons(form, "btnStartService");
			gui[0].stop();
			SwingUtilities.invokeAndWait(form::dispose);
		} finally {
			Files.write(ini.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void refusesIniWithoutServiceSettingsAndReportsUninstalledService() throws Exception {
		File ini = File.createTempFile("noservice", ".ini");
		Files.write(ini.toPath(), "CardCertCN=Card Owner\n;ServicePort=15000\n".getBytes());
		GuiDriver[] gui = new GuiDriver[1];
		open(ini.getPath(), gui);
		assertTrue(gui[0].shown.toString(), gui[0].last().endsWith("內容不正確, 不是 JCICSecurityService 用途"));
		gui[0].stop();

		Files.write(ini.toPath(), ";ServicePort=15000\n;ServiceDisplayName=NeverCreated\n".getBytes());
		ServiceForm form = open(ini.getPath(), gui);
		show(form);
		long until = System.currentTimeMillis() + 10000;
		while (!gui[0].shown.contains("Windows 服務 : NeverCreated 尚未安裝")) {
			assertTrue(gui[0].shown.toString(), System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
		gui[0].stop();
		SwingUtilities.invokeAndWait(form::dispose);
	}
}
