/*
 * Runs ServiceForm against the service run by ServiceWindowDriver: a start with two PINs, then
 * pause, continue and stop, a start with a wrong PIN, refused pause and continue, and a service
 * that hangs up. A second test covers an ini without ServicePort and a service that is not
 * installed. The form reads tool.workingIniFile, so each test sets it before building the form on
 * the event thread. Button states are waited for rather than read at once, and messages are seen
 * through a GuiDriver built without a tool.
 */
package com.welnotix;

import static com.welnotix.ServiceWindowDriver.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The older tool's service window against the service run by the stand-ins of the Windows service manager and
 * of the IC card.
 */
public class ServiceFormTest {

	/** The tool writes its log into its working folder: a temporary one. */
	@BeforeClass
	public static void workInTemporaryFolder() throws Exception {
		System.setProperty("user.dir", Files.createTempDirectory("oldtoolsvc").toString());
	}

	@Test
	public void startLogsInPausesContinuesAndStops() throws Exception {
		ServiceWindowDriver service = new ServiceWindowDriver();
		GuiDriver gui = new GuiDriver(null);
		try {
			JCICSecurity tool = new JCICSecurity();
			tool.workingIniFile = service.ini.getPath();
			// A one-element holder lets the event-thread lambda hand the form back to the test.
			ServiceForm[] form = new ServiceForm[1];
			SwingUtilities.invokeAndWait(() -> form[0] = new ServiceForm(null, tool));
			show(form[0]);
			waitForButtons(form[0], "btnStartService");

			press(form[0], "btnStartService");
			enterPin("1111");
			// 1111 then 2222 starts the service, while 9999 as the second PIN makes the start
			// fail.
			enterPin("2222");
			waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 已經啟動成功");
			waitForButtons(form[0], "btnStopService", "btnPauseService");
			press(form[0], "btnPauseService");
			waitForButtons(form[0], "btnStopService", "btnContinueService");
			press(form[0], "btnContinueService");
			waitForButtons(form[0], "btnStopService", "btnPauseService");
			press(form[0], "btnStopService");
			waitForButtons(form[0], "btnStartService");

			press(form[0], "btnStartService");
			enterPin("1111");
			enterPin("9999");
			waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 啟動失敗, 請檢視 LOG 內容");
			waitForButtons(form[0], "btnStartService");

			// Checks the form's reaction when the service refuses pause and continue.
			service.pauseAndContinueRefused(form[0], gui);
			SwingUtilities.invokeAndWait(form[0]::dispose);

			// a service that hangs up without an answer fails the start
			tool.workingIniFile = service.iniThatHangsUp().getPath();
			SwingUtilities.invokeAndWait(() -> form[0] = new ServiceForm(null, tool));
			show(form[0]);
			waitForButtons(form[0], "btnStartService");
			// The same failure text was already shown, so clearing makes the wait match only the
			// new message.
			gui.shown.clear();
			press(form[0], "btnStartService");
			enterPin("1111");
			enterPin("2222");
			waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 啟動失敗, 請檢視 LOG 內容");
			waitForButtons(form[0], "btnStartService");
			SwingUtilities.invokeAndWait(form[0]::dispose);
		} finally {
			gui.stop();
			service.stop();
		}
	}

	@Test
	public void refusesIniWithoutServicePortAndReportsUninstalledService() throws Exception {
		File ini = File.createTempFile("noservice", ".ini");
		JCICSecurity tool = new JCICSecurity();
		tool.workingIniFile = ini.getPath();
		GuiDriver gui = new GuiDriver(null);
		try {
			// Without a ServicePort line the constructor alone reports the ini as unsuitable,
			// without the form being shown.
			Files.write(ini.toPath(), ";ServiceDisplayName=NeverCreated\n".getBytes());
			SwingUtilities.invokeAndWait(() -> new ServiceForm(null, tool));
			waitForMessage(gui, "INI檔(" + ini.getPath() + ")內容不正確, 不是 JCICSecurityService 用途");

			// a comment line without '=' leaves the settings after it in force
			Files.write(ini.toPath(), ";a comment\n;ServicePort=15000\n;ServiceDisplayName=NeverCreated\n".getBytes());
			ServiceForm[] form = new ServiceForm[1];
			SwingUtilities.invokeAndWait(() -> form[0] = new ServiceForm(null, tool));
			show(form[0]);
			waitForMessage(gui, "Windows 服務 : NeverCreated 尚未安裝");
			SwingUtilities.invokeAndWait(form[0]::dispose);
		} finally {
			gui.stop();
		}
	}
}
