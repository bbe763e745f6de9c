/*
 * Exercises ServiceForm against one service, installed once for the whole class in installService
 * and stopped in stopService. Each test opens its own form on the event thread through open().
 * open() passes a minimal JCICSecurityIntf that supplies only the INI path and a logger, so each
 * test chooses which INI the form reads. Tests press buttons, answer PIN prompts in order and wait
 * for button sets and messages, with only one fixed sleep.
 */
package com.welnotix.controller;

import static com.welnotix.ServiceWindowDriver.*;
import static org.junit.Assert.*;

import com.welnotix.GuiDriver;
import com.welnotix.JCICSecurityIntf;
import com.welnotix.ServiceWindowDriver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service window against the service run by the stand-ins of the Windows service manager and of the IC card.
 */
public class ServiceFormTest {

	static ServiceWindowDriver service;
	/**
	 * Created without a tool. The tests use it only to read the messages the form shows, through
	 * waitForMessage, last() and shown.
	 */
	GuiDriver gui = new GuiDriver(null);

	@BeforeClass
	public static void installService() throws Exception {
		service = new ServiceWindowDriver();
	}

	@AfterClass
	public static void stopService() throws Exception {
		service.stop();
	}

	ServiceForm open(String iniFile) throws Exception {
		JCICSecurityIntf tool = new JCICSecurityIntf() {
			public String getWorkingIniFile() {
				return iniFile;
			}

			public Logger getLogger() {
				return Logger.getLogger(ServiceFormTest.class);
			}
		};
		// A one-element array lets the lambda pass the form out of invokeAndWait.
		ServiceForm[] form = new ServiceForm[1];
		SwingUtilities.invokeAndWait(() -> form[0] = new ServiceForm(null, tool));
		return form[0];
	}

	@Test
	public void startLogsInPausesContinuesStopsAndWrongPinStopsAgain() throws Exception {
		ServiceForm form = open(service.ini.getPath());
		show(form);
		waitForButtons(form, "btnStartService");

		press(form, "btnStartService");
		// Two PINs are asked for because this INI has no JCICUseTwoPin=false line.
		// onePinWhenTheIniSaysSo adds one.
		enterPin("1111");
		enterPin("2222");
		waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 已經啟動成功");
		waitForButtons(form, "btnStopService", "btnPauseService");

		press(form, "btnPauseService");
		waitForButtons(form, "btnStopService", "btnContinueService");
		// paused, the service leaves a file to send where it is; continued, it sends it
		File base = service.folder.getParentFile();
		Files.write(new File(base, "in/paused.txt").toPath(), "while paused".getBytes());
		// After three seconds paused, the file must still be in place, showing the paused service
		// left it.
		Thread.sleep(3000);
		assertTrue(new File(base, "in/paused.txt").exists());
		press(form, "btnContinueService");
		waitForButtons(form, "btnStopService", "btnPauseService");
		// After continuing, allows up to 30 seconds for the service to produce the .p7 output.
		long until = System.currentTimeMillis() + 30000;
		while (!new File(base, "out/paused.txt.p7").exists()) {
			assertTrue(System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
		press(form, "btnStopService");
		waitForButtons(form, "btnStartService");

		press(form, "btnStartService");
		enterPin("1111");
		// A wrong second PIN must make the start fail and bring back only the start button.
		enterPin("9999");
		waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 啟動失敗, 請檢視 LOG 內容");
		waitForButtons(form, "btnStartService");

		service.pauseAndContinueRefused(form, gui);
		gui.stop();
		SwingUtilities.invokeAndWait(form::dispose);
	}

	@Test
	public void serviceThatHangsUpWithoutAnAnswerFailsTheStart() throws Exception {
		ServiceForm form = open(service.iniThatHangsUp().getPath());
		show(form);
		waitForButtons(form, "btnStartService");
		press(form, "btnStartService");
		enterPin("1111");
		enterPin("2222");
		waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 啟動失敗, 請檢視 LOG 內容");
		waitForButtons(form, "btnStartService");
		gui.stop();
		SwingUtilities.invokeAndWait(form::dispose);
	}

	@Test
	public void onePinWhenTheIniSaysSo() throws Exception {
		String text = new String(Files.readAllBytes(service.ini.toPath()), StandardCharsets.UTF_8);
		// The appended line is removed in finally, so later tests see the original INI.
		Files.write(service.ini.toPath(), (text + "JCICUseTwoPin=false\n").getBytes(StandardCharsets.UTF_8));
		try {
			ServiceForm form = open(service.ini.getPath());
			show(form);
			waitForButtons(form, "btnStartService");
			press(form, "btnStartService");
			enterPin("1111");
			waitForMessage(gui, "Windows 服務 : " + service.serviceName + " 已經啟動成功");
			waitForButtons(form, "btnStopService", "btnPauseService");
			press(form, "btnStopService");
			waitForButtons(form, "btnStartService");
			gui.stop();
			SwingUtilities.invokeAndWait(form::dispose);
		} finally {
			Files.write(service.ini.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void refusesIniWithoutServiceSettingsAndReportsUninstalledService() throws Exception {
		File ini = File.createTempFile("noservice", ".ini");
		// Holds only CardCertCN and a line starting with ';'. The form must refuse it as not meant
		// for the service.
		Files.write(ini.toPath(), "CardCertCN=Card Owner\n;ServicePort=15000\n".getBytes());
		open(ini.getPath());
		assertTrue(gui.shown.toString(), gui.last().endsWith("內容不正確, 不是 JCICSecurityService 用途"));

		// a comment line without '=' leaves the settings after it in force
		Files.write(ini.toPath(), ";a comment\n;ServicePort=15000\n;ServiceDisplayName=NeverCreated\n".getBytes());
		ServiceForm form = open(ini.getPath());
		show(form);
		waitForMessage(gui, "Windows 服務 : NeverCreated 尚未安裝");
		gui.stop();
		SwingUtilities.invokeAndWait(form::dispose);
	}
}
