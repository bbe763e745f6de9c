/*
 * Runs one password change end to end: starts a SocketServer on a free port in a background
 * thread, sends it a change request through SocketClient, prints the reply, then shows
 * ExportPfxPasswdDialog and prints its result.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.io.File;
import java.net.ServerSocket;

/**
 * 範例: 呼叫端的工作做一次. 以 SocketServer 服務一個 PFX, 經由 SocketClient 變更其密碼, 再顯示一個對話盒並印出結果.
 * 用法: PfxExample PFX檔 原密碼 新密碼
 */
public class PfxExample {

	/**
	 * SocketServer 協定中的密碼欄位: 以協定的金鑰 3DES 加密後的 hex
	 */
	public static String protocolPassword(String password) throws Exception {
		byte[] passHash = CryptoMethod.sha1Hash("PLACEHOLDER_KEY".getBytes());
		// SHA-1 yields 20 bytes for indexes 0–19, and four fixed bytes fill 20–23, giving the
		// 24-byte 3DES key.
		byte[] encKey = new byte[24];
		System.arraycopy(passHash, 0, encKey, 0, passHash.length);
		System.arraycopy("SALT".getBytes(), 0, encKey, 20, 4);
		return CryptoMethod.hexEncode(CryptoMethod.desEdeCbcEncrypt(password.getBytes(), encKey));
	}

	public static void main(String[] args) throws Exception {
		File pfx = new File(args[0]).getAbsoluteFile();
		int port;
		// Binding port 0 lets the system pick a free port, which is closed again so the server can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();

		Thread server = new Thread(new SocketServer(port, pfx.getParent(), pfx.getPath(), ""));
		server.setDaemon(true);
		server.start();

		// Fields are joined with "||", with the new password sent before the original one.
		String result = new SocketClient(port).communicate("1||" + pfx.getParent() + "||" + pfx.getPath() + "||"
				+ protocolPassword(args[2]) + "||" + protocolPassword(args[1]));
		System.out.println("變更密碼結果 (錯誤碼||路徑||檔案||密碼||port) : " + result);

		ExportPfxPasswdDialog dialog = new ExportPfxPasswdDialog(null);
		dialog.setVisible(true);
		System.out.println("對話盒結果 : " + dialog.getModelResult() + (dialog.getModelResult() == 1 ? ", 密碼長度 " + dialog.getPfxPasswd().length : ""));
		System.exit(0);
	}
}
