package com.welnotix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper of the settings tools' GUI tests: reaches a window's components by their field names, presses
 * buttons on the event thread, and answers every option pane that is shown, recording its message.
 */
public class GuiDriver {
	static {
		preloadMouseEvent();
	}

	/**
	 * Sets up MouseEvent's class before a window shows. Set up on another thread while the toolkit handles the
	 * pointer entering a window, the two wait on each other for good.
	 */
	public static void preloadMouseEvent() {
		try {
			Class.forName("java.awt.event.MouseEvent");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	final Object target;
	/** messages of the option panes shown */
	public final List<String> shown = new CopyOnWriteArrayList<>();
	/** the value given to the next option panes */
	public volatile int answer = JOptionPane.NO_OPTION;
	private final Thread answerer;

	public GuiDriver(Object target) {
		this.target = target;
		answerer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = (JOptionPane) find((Container) w, JOptionPane.class, null);
						if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
							shown.add(String.valueOf(pane.getMessage()));
							int value = answer;
							SwingUtilities.invokeLater(() -> pane.setValue(value));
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
	}

	public void stop() {
		answerer.interrupt();
	}

	public String last() {
		return shown.get(shown.size() - 1);
	}

	public Object field(String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Object call(String name) {
		try {
			Method m = target.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String text(String field) {
		return ((JTextField) field(field)).getText();
	}

	public void click(String button) throws Exception {
		onEdt(() -> ((AbstractButton) field(button)).doClick());
	}

	/** Presses a button that ends the program, with System.exit held back and recorded as "exit N" in shown. */
	@SuppressWarnings("removal")
	public void clickExpectingExit(String button) throws Exception {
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
					((AbstractButton) field(button)).doClick();
				} catch (SecurityException e) {
					shown.add(e.getMessage());
				}
			});
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** Tells the field's key listeners that a key was released, as typing into it does. */
	public static void keyReleased(java.awt.Component field, int keyCode, char keyChar) {
		for (java.awt.event.KeyListener l : field.getKeyListeners()) {
			l.keyReleased(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, keyChar));
		}
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Settings of the tools in a new working folder (made the current one) whose IN, OUT, BAK, CRL, partner, UCA and
	 * LOG folders exist: nodes NODE1 (send, Partner A) and NODE2 (receive, Partner B), CRL time 06:00.
	 */
	public static String settingsIn(java.io.File dir) {
		for (String d : new String[] { "in", "out", "bak", "crl", "partner", "uca", "LOG" }) {
			new java.io.File(dir, d).mkdirs();
		}
		System.setProperty("user.dir", dir.getPath());
		String p = dir.getPath() + java.io.File.separator;
		return "LogFilePath=" + p + "LOG\n"
				+ "AddSend=" + p + "in," + p + "out," + p + "bak,Partner A,NODE1\n"
				+ "AddRecv=" + p + "in," + p + "out," + p + "bak,Partner B,NODE2\n"
				+ "CRLFolder=" + p + "crl\nCdpUrl=http://127.0.0.1:1/ca.crl\nCRLDownloadSchedual=06:00\n"
				+ "PartnerFolder=" + p + "partner\nUCAFolder=" + p + "uca\nRARule=//JCIC//\n"
				+ "CardCertCN=Card Owner\nSleepTime=5\nExecMode=0\n";
	}

	/** Picks the file in the next file chooser that is shown, as a user would. */
	public static void chooseFile(java.io.File file) throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < until) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) find(((JDialog) w).getContentPane(), javax.swing.JFileChooser.class, null);
					if (chooser != null) {
						onEdt(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file chooser");
	}

	/** The first component of the type inside c, or with text (a button's or check box's) when given. */
	public static Component find(Container c, Class<?> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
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
}
