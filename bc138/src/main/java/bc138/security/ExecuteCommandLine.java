/*
 * Runs a command line as a PrivilegedAction, reading standard output and standard error on
 * separate threads, and returns the output reader's result.
 */
package bc138.security;

import java.security.PrivilegedAction;

public class ExecuteCommandLine implements PrivilegedAction {
	private String commandLine = null;
	public ExecuteCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}
	@Override
	public Object run() {
		Object ret = null;
		Process process = null;
		StreamReader sr = null;

		try {
			process = Runtime.getRuntime().exec(commandLine);
			sr = new StreamReader(process.getInputStream());
			sr.start();
			new StreamReader(process.getErrorStream()).start(); // 錯誤輸出也要讀走, 以免管道滿了程式停住
			process.waitFor();
			sr.join(); // 等待 stream 的 Thread 執行完成
			ret = sr.getResult();
		} catch (Exception e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		}
		// This is null when exec or the wait throws, for example for an unknown program or an
		// interrupted thread.
		return ret;
	}
}
