package stub.sc;

import com.welnotix.service.JCICSecurityService2;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the Windows program that runs JCICSecurityService2 as a Windows service. stubs/sc starts it
 * with the service's install folder on the class path and the service's folder of the sc stand-in as its
 * argument. It calls the service's main in this JVM, then takes the commands that sc writes to the file
 * "control" (stop, pause, continue), calls the service's exit(), pause() and cont(), and writes the new state
 * (RUNNING, PAUSED, STOP_PENDING) to the file "state".
 */
public class ServiceHost {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		File control = new File(dir, "control");
		JCICSecurityService2.main(new String[0]);
		state(dir, "RUNNING");
		while (true) {
			if (control.exists()) {
				String command = new String(Files.readAllBytes(control.toPath())).trim();
				control.delete();
				if (command.equals("stop")) {
					state(dir, "STOP_PENDING");
					JCICSecurityService2.exit();
				} else if (command.equals("pause")) {
					JCICSecurityService2.pause();
					state(dir, "PAUSED");
				} else if (command.equals("continue")) {
					JCICSecurityService2.cont();
					state(dir, "RUNNING");
				}
			}
			Thread.sleep(200);
		}
	}

	static void state(File dir, String state) throws Exception {
		File tmp = new File(dir, "state.tmp");
		Files.write(tmp.toPath(), state.getBytes());
		tmp.renameTo(new File(dir, "state"));
	}
}
