package com.welnotix;

import static org.junit.Assert.*;

import com.welnotix.service.TestPki;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Test helper of the settings tools' service windows: installs the service with the stand-in of the Windows
 * service manager (stubs/sc on PATH, through the build), writes the card the build names (target/sc-card, PINs
 * 1111 and 2222), answers PIN windows, and waits for the window's buttons.
 */
public class ServiceWindowDriver {
	public final String serviceName = "JCICTest" + System.nanoTime();
	public final File folder;
	public final File ini;

	/** A service folder (the service's jars and a working JCICSecurityV2.ini), created as serviceName. */
	public ServiceWindowDriver() throws Exception {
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
		File built = new File("../bc138/target");
		Files.copy(new File(built, "bc138-1.0.jar").toPath(), new File(folder, "bc138-1.0.jar").toPath());
		for (File jar : new File(built, "lib").listFiles()) {
			Files.copy(jar.toPath(), new File(folder, "lib/" + jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String p = base.getPath() + File.separator;
		ini = new File(folder, "JCICSecurityV2.ini");
		Files.write(ini.toPath(), ("LogFilePath=" + p + "LOG\n"
				+ "AddSend=" + p + "in," + p + "out," + p + "bak,Card Owner,NODE1\n"
				+ "AddRecv=" + p + "in," + p + "out," + p + "bak,Card Owner,NODE2\n"
				+ "CRLFolder=" + p + "crl\nCdpUrl=http://127.0.0.1:1/ca.crl\nPartnerFolder=" + p + "partner\n"
				+ "UCAFolder=" + p + "uca\nRARule=//JCIC//\nCardCertCN=Card Owner\nSleepTime=1\n"
				+ ";ServicePort=" + port + "\n;ServiceDisplayName=" + serviceName + "\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, new ProcessBuilder("sc", "create", serviceName, folder.getPath()).inheritIO().start().waitFor());
	}

	public void stop() throws Exception {
		new ProcessBuilder("sc", "stop", serviceName).start().waitFor();
	}

	/** Shows a modal window from its own thread. */
	public static void show(JDialog window) {
		new Thread(() -> window.setVisible(true)).start();
	}

	public static JButton button(Object window, String name) throws Exception {
		Field f = window.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (JButton) f.get(window);
	}

	public static void press(Object window, String name) throws Exception {
		JButton b = button(window, name);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits until exactly the named start/stop/pause/continue buttons are enabled. */
	public static void waitForButtons(Object window, String... enabled) throws Exception {
		String[] all = { "btnStartService", "btnStopService", "btnPauseService", "btnContinueService" };
		long until = System.currentTimeMillis() + 90000;
		while (true) {
			boolean match = true;
			for (String name : all) {
				match &= button(window, name).isEnabled() == Arrays.asList(enabled).contains(name);
			}
			if (match) {
				return;
			}
			assertTrue("buttons never became " + Arrays.toString(enabled), System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
	}

	public static void waitForMessage(GuiDriver gui, String message) throws Exception {
		long until = System.currentTimeMillis() + 90000;
		while (!gui.shown.contains(message)) {
			assertTrue(gui.shown.toString(), System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
	}

	/** Calls the window's method of that name, as its button does. */
	static void call(Object window, String method) throws Exception {
		java.lang.reflect.Method m = window.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(window);
	}

	/** The service window, after the service was stopped, reports that sc refuses to pause or continue it. */
	public void pauseAndContinueRefused(Object window, GuiDriver gui) throws Exception {
		String refused = "ControlService FAILED 1062: The service has not been started.";
		call(window, "pauseService");
		waitForMessage(gui, "Windows 服務 : " + serviceName + " 暫停服務失敗 :\n" + refused);
		call(window, "continueService");
		waitForMessage(gui, "Windows 服務 : " + serviceName + " 繼續服務失敗 :\n" + refused);
	}

	/** A copy of the service's settings whose ;ServicePort is one that hangs up after the login (hangUpAfterLogin). */
	public File iniThatHangsUp() throws Exception {
		String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		File copy = File.createTempFile("hangup", ".ini");
		Files.write(copy.toPath(), text.replaceAll(";ServicePort=\\d+", ";ServicePort=" + hangUpAfterLogin()).getBytes(StandardCharsets.UTF_8));
		return copy;
	}

	/**
	 * A stand-in service port on 127.0.0.1 that takes one login the way the service does (session key, then the
	 * command lines up to the MacValue) and hangs up without an answer.
	 */
	static int hangUpAfterLogin() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; java.net.Socket socket = s.accept()) {
				java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(socket.getOutputStream());
				out.writeObject("00".repeat(32));
				out.flush();
				java.io.ObjectInputStream in = new java.io.ObjectInputStream(socket.getInputStream());
				while (!((String) in.readObject()).startsWith("MacValue=")) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return server.getLocalPort();
	}

	/** Answers the next PIN window (a PasswdForm) with the PIN, after a click on its OK while that is disabled. */
	public static void enterPin(String pin) throws Exception {
		long until = System.currentTimeMillis() + 60000;
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w.getClass().getSimpleName().equals("PasswdForm") && w.isShowing()) {
					Container pane = ((JDialog) w).getContentPane();
					JPasswordField field = (JPasswordField) GuiDriver.find(pane, JPasswordField.class, null);
					JButton ok = (JButton) GuiDriver.find(pane, JButton.class, "確定");
					// the field is empty: OK is disabled, and a click on it does nothing
					SwingUtilities.invokeAndWait(() -> ok.dispatchEvent(new MouseEvent(ok, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
					assertTrue("a click on the disabled OK closed the PIN window", w.isShowing());
					SwingUtilities.invokeAndWait(() -> {
						field.setText(pin);
						// the window checks the length as a key is released
						GuiDriver.keyReleased(field, java.awt.event.KeyEvent.VK_1, '1');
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
}
