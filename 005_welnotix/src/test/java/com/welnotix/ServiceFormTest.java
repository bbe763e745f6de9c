package com.welnotix;

import static com.welnotix.ServiceWindowDriver.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The older tool's service window against the service run by the stand-ins of the Windows service manager and
 * of the IC card.
 */
public class ServiceFormTest {

	@Test
	public void startLogsInPausesContinuesAndStops() throws Exception {
		ServiceWindowDriver service = new ServiceWindowDriver();
		GuiDriver gui = new GuiDriver(null);
		try {
			JCICSecurity tool = new JCICSecurity();
			tool.workingIniFile = service.ini.getPath();
			ServiceForm[] form = new ServiceForm[1];
			SwingUtilities.invokeAndWait(() -> form[0] = new ServiceForm(null, tool));
			show(form[0]);
			waitForButtons(form[0], "btnStartService");

			press(form[0], "btnStartService");
			enterPin("1111");
			enterPin("2222");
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
			SwingUtilities.invokeAndWait(form[0]::dispose);
		} finally {
			gui.stop();
			service.stop();
		}
	}
}
