/*
 * Runs a loopback-only command server on its own thread, serving one client connection per pass of
 * a loop. Each pass makes a fresh 24-byte key and 8-byte IV, binds a server socket, accepts one
 * client and sends it the key and IV as hex. It then collects string lines until a "MacValue="
 * line arrives. If the MAC computed over those lines matches, each "name=hexciphertext" line is
 * decrypted and dispatched to a main-program handler, which returns a "[code][text]" reply; "bye"
 * is sent either way. The loop repeats until stopAndWaitForService clears onService and closes the
 * socket, then waits for run to clear serviceRunning.
 */
package com.welnotix.service;

import bc138.crypto.CryptoMethod;

import com.meltavel.rao.Soos;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SocketService extends Thread {
	
	/**
	 * Prefix for the func tag that each method puts in front of its log lines.
	 */
	static final String className = SocketService.class.getSimpleName();
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Static, but set from the main program in the constructor, so the most recently constructed
	 * instance decides the logger for all of them.
	 */
	static Logger logger = null;

	JCICSecurityServiceIntf mainProgram = null;
	boolean onService = false;
	int servicePort = 0;

	public SocketService(JCICSecurityServiceIntf main, int port) {
		String func = className + " - SocketService() ";
		mainProgram = main;
		logger = main.getLogger();
		servicePort = port;
		onService = true;
	}

	/**
	 * Adds the platform separator only when path lacks a trailing one, so "/logs" or "/logs/" with
	 * "X.LOG" both give "/logs/X.LOG"; path must not be null, since endsWith is called on it.
	 */
	private String takeFileName(String path, String name) {
		String ret = path;
		if (!ret.endsWith(java.io.File.separator))
			ret += java.io.File.separator;
		ret += name;
		return ret;
	}

	/**
	 * Clears onService before closing the socket, so the SocketException raised in accept is
	 * logged at debug level and ends run's loop.
	 */
	public void stopAndWaitForService() {
		String func = className + " - stopAndWaitForService() ";
		onService = false;
		try {
			if (service != null) {
				service.close();
			}
		} catch (IOException ioException) {
			logger.warn(func + "強制結束時, 發生Exception", ioException);
		}
		// Polls once a second until run clears serviceRunning; interruptions are ignored, and if
		// run never started this returns at once.
		for (;;) {
			if (serviceRunning) {
				try {
					sleep(1000);
				} catch (Exception ex1) {
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Joins the buffered lines in order with no separator, 3DES-CBC encrypts them with the session
	 * key and IV, and compares the hex of the last 4 ciphertext bytes without regard to case. A
	 * ciphertext ending 1A 2B 3C 4D matches "1a2b3c4d"; a null MAC or any exception gives false.
	 */
	private boolean doCheckMac(Vector buffer, String macValue) {
		String func = className + " - doCheckMac() ";
		boolean ret = false;
		if (macValue != null) {
			String joined = "";
			for (int i = 0; i < buffer.size(); i++) {
				String line = (String) buffer.get(i);
				joined += line;
			}
			byte[] bytes, mac;
			bytes = mac = null;
			try {
				// the MAC is the last 4 bytes of the 3DES-CBC ciphertext
				bytes = CryptoMethod.desEdeCbcEncrypt(joined.getBytes(), sessionKey, sessionIv);
				mac = new byte[4];
				int len = bytes.length;
				for (int i = 0; i < 4; i++) {
					mac[i] = bytes[len - 4 + i];
				}
				ret = (macValue.compareToIgnoreCase(CryptoMethod.hexEncode(mac)) == 0);
			} catch (Exception ex1) {
				logger.error(func + "發生Exception", ex1);
			}
		}
		return ret;
	}

	/**
	 * Shared with stopAndWaitForService, which closes it to unblock accept.
	 */
	ServerSocket service = null;
	Socket socket = null;

	String message = null;

	/**
	 * Regenerated for each connection and read by doCheckMac and decryptCommands.
	 */
	byte[] sessionKey = null;
	byte[] sessionIv = null;

	/**
	 * True while run's loop is active; stopAndWaitForService waits for it to turn false.
	 */
	boolean serviceRunning = false;

	public void run() {

		String func = className + " - run() ";
		Soos out = null;
		ObjectInputStream in = null;

		onService = true;
		logger.debug(func + "Socket Service - 開始服務 - 服務管理埠 : " + servicePort);

		// Counts consecutive IOExceptions and is reset by each successful accept, so only the
		// first nine in a row are logged.
		int ioExceptionCount = 0;

		for (;;) {
			if (onService) {
				serviceRunning = true;
			} else {
				break;
			}
			try {
				// 24 bytes for the 3DES key and 8 for the CBC IV, so each client gets its own
				// pair.
				sessionKey = CryptoMethod.genSessionKey(24);
				sessionIv = CryptoMethod.genSessionKey(8);
				// 只接受本機的設定工具連線
				service = new ServerSocket(servicePort, 50, java.net.InetAddress.getLoopbackAddress());
				try {
					// Blocks until a client connects; a SocketException, including the one from a
					// stop, leaves the loop.
					socket = service.accept();
					ioExceptionCount = 0;
				} catch (SocketException ex) {
					if (onService) {
						logger.error(func + "發生Exception", ex);
					} else {
						logger.debug(func + "強制結束時, 發生Exception(不影響功能)");
					}
					break;
				}
				out = new Soos(socket.getOutputStream());
				// Flushed before the input stream is built, because an ObjectInputStream
				// constructor blocks while reading the peer's stream header.
				out.flush();
				in = new SafeObjectInputStream(socket.getInputStream());
				// the session key and IV are sent to the client first; keep them out of the log
				sendMessage(out, CryptoMethod.hexEncode(sessionKey).toUpperCase() + CryptoMethod.hexEncode(sessionIv).toUpperCase(), false);

				// Holds the received lines in arrival order; the MacValue line itself is not
				// added.
				Vector buffer = new Vector();
				try {
					boolean isAdmin = true;

					// collect command lines until the MacValue line arrives
					for (;;) {
						if (isAdmin) {
							// A non-String object raises ClassCastException and a null raises
							// NullPointerException; both are caught below.
							message = ((String) in.readObject()).trim();
						}
						if (message.startsWith("MacValue=")) {
							// Removes every "MacValue=" occurrence, leaving only the hex MAC.
							String macValue = message.replaceAll("MacValue=", "");
							logger.debug(func + "RECV :");
							for (int i = 0; i < buffer.size(); i++) {
								String line = (String) buffer.get(i);
								line = line.replace("\n", "");
								line = line.replace("\r", "");
								logger.debug(func + line);
							}
							// Lines are decrypted and run only after the MAC matches; "bye" is
							// sent either way, and the break ends this connection.
							if (doCheckMac(buffer, macValue)) {
								message = executeCommand(buffer, sessionKey);
								sendMessage(out, message);
							} else {
								sendMessage(out, "ExecResult=[-1][MacValue 驗證錯誤]");
							}
							sendMessage(out, "bye");
							break;
						}
						buffer.add(message);
					}
				} catch (ClassNotFoundException | ClassCastException | NullPointerException classnot) {
					logger.error(func + "Data received in unknown format : 出現" + classnot.getClass().getSimpleName(), classnot);
				}
			} catch (IOException ioException) {
				ioExceptionCount++;
				if (ioExceptionCount < 10)
					logger.error(func + "出現IOException : " + ioException.getLocalizedMessage());
			} finally {
				// Closes all four each pass, so the next pass binds a new ServerSocket; each
				// safeClose ignores null.
				safeClose(in);
				safeClose(out);
				safeClose(socket);
				safeClose(service);
			}
		}
		// Cleared only after the loop exits, which releases stopAndWaitForService.
		serviceRunning = false;
		logger.debug(func + "Socket Service - 結束服務");
	}

	/**
	 * Each safeClose overload skips null and swallows close errors, so the later closes in run's
	 * finally still run.
	 */
	private void safeClose(ServerSocket serverSocket) {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private void safeClose(Socket clientSocket) {
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private void safeClose(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	private void safeClose(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	void sendMessage(Soos out, String msg) {
		sendMessage(out, msg, true);
	}

	/**
	 * With logContent false, the log shows "******" instead of the text. Write errors are logged
	 * and not thrown.
	 */
	private void sendMessage(Soos out, String msg, boolean logContent) {
		String func = className + " - sendMessage() ";
		try {
			out.writeObject(msg);
			out.flush();
			logger.debug(func + "SEND : " + (logContent ? msg : "******"));
		} catch (IOException ioException) {
			logger.error(func + "出現IOException", ioException);
		}
	}

	/**
	 * Hex-decodes, then 3DES-CBC decrypts with the session key and IV; returns "" on null input or
	 * any failure.
	 */
	private String doDecrypt(String data) {
		String func = className + " - doDecrypt() ";
		String ret = "";
		if (data != null) {
			byte[] dataBytes, bytes, mac;
			dataBytes = bytes = mac = null;
			try {
				dataBytes = CryptoMethod.hexDecode(data);
				bytes = CryptoMethod.desEdeCbcDecrypt(dataBytes, sessionKey, sessionIv);
				ret = new String(bytes);
			} catch (Exception ex) {
				logger.error(func + "解密失敗", ex);
			}
		}
		return ret;
	}

	/**
	 * Each line must be "name=hexciphertext". The value is decrypted; the ExecCommand value picks
	 * the handler, and other names become parameters, where a later duplicate overwrites an
	 * earlier one. A line with no '=' or an empty decryption ends with the decryption error reply,
	 * and an unknown command leaves the default reply.
	 */
	private String executeCommand(Vector commandList, byte[] key) {
		String func = className + " - executeCommand() ";
		Hashtable commands = new Hashtable();
		String execCommand = "";
		String ret = "[-1][參數錯誤]";

		if (commandList != null) {
			int commandCount = commandList.size();
			if (commandCount != 0) {
				boolean error = false;
				for (int i = 0; i < commandCount; i++) {
					String thisCmd = (String) commandList.get(i);
					int index = thisCmd.indexOf("=");
					if (index < 0) {
						error = true;
						break;
					}
					// The post-increment drops the '=', so "A=B" gives cmd "A" and the parameter
					// text "B".
					String cmd = thisCmd.substring(0, index++);
					String param = decryptCommands(thisCmd.substring(index));
					// An empty decryption counts as failure; the raw line is logged as a hex dump.
					if (param == null || param.length() == 0) {
						String line = CryptoMethod.hexDump(thisCmd.getBytes());
						line = line.replace("\n", "");
						line = line.replace("\r", "");
						logger.error(func + "解密失敗 : " + line);
						error = true;
						break;
					}
					// Logs the hex ciphertext, not the plaintext, with CR and LF stripped so the
					// entry stays on one line.
					logger.debug(func + "解密成功 " + cmd.replace("\n", "").replace("\r", "") + " = " + thisCmd.substring(index).replace("\n", "").replace("\r", ""));
					// The command name is matched without regard to case, but the handler
					// parameter keys such as C7Pin are looked up exactly.
					if (cmd.compareToIgnoreCase("ExecCommand") == 0) {
						execCommand = param;
					} else {
						commands.put(cmd, param);
					}
				}
				if (error) {
					ret = "[-1][參數錯誤, 解密錯誤]";
					return ret;
				}
				if (execCommand.length() == 0) {
					ret = "[-1][參數錯誤, 沒有 ExecCommand]";
					return ret;
				}
				if (execCommand.compareToIgnoreCase("LoadIcCard") == 0) {
					ret = doLoadIcCard(commands);
					return ret;
				}
				if (execCommand.compareToIgnoreCase("QueryIcCardReady") == 0) {
					ret = doQueryIcCardReady();
					return ret;
				}
				// No early return here, but the following check cannot also match.
				if (execCommand.compareToIgnoreCase("QueryPropertyLoaded") == 0) {
					ret = doQueryPropertyLoaded();
				}
				if (execCommand.compareToIgnoreCase("ReloadProperty") == 0) {
					ret = doReloadProperty();
				}
			}
		}
		return ret;
	}

	private String decryptCommands(String data) {
		String func = className + " - decryptCommands() ";
		String ret = "";
		if (data != null) {
			byte[] dataBytes, bytes, mac;
			dataBytes = bytes = mac = null;
			try {
				dataBytes = CryptoMethod.hexDecode(data);
				bytes = CryptoMethod.desEdeCbcDecrypt(dataBytes, sessionKey, sessionIv);
				ret = new String(bytes);
			} catch (Exception ex) {
				logger.error(func + "解密失敗", ex);
			}
		}
		return ret;
	}

	/**
	 * Needs both the C7Pin and C9Pin keys; otherwise the default reply stands. The main program's
	 * result maps to a reply: 1 is success, 0 is cancel, -2 is a CN mismatch, and any other value
	 * adds the card's error text.
	 */
	private String doLoadIcCard(Hashtable commands) {
		String ret = "[-1][參數錯誤]";
		if (commands != null) {
			String c7Pin = "";
			String c9Pin = "";
			if (commands.containsKey("C7Pin")) {
				c7Pin = (String) commands.get("C7Pin");
				if (commands.containsKey("C9Pin")) {
					c9Pin = (String) commands.get("C9Pin");
					int result = mainProgram.onLoadIcCard(c7Pin, c9Pin);
					switch (result) {
					case 1:
						ret = "[0][成功]";
						break;
					case 0:
						ret = "[-1][執行失敗, 取消作業]";
						break;
					case -2:
						ret = "[-1][執行失敗, IC 卡憑證 CN 不符, 取消作業]";
						break;
					default:
						ret = "[-1][執行失敗, IC 卡返回錯誤訊息 : " + mainProgram.getIcCardErrorMsg() + "]";
					}
				}
			}
		}
		return ret;
	}

	private String doQueryIcCardReady() {
		String ret = "[-1][參數錯誤]";
		boolean ready = mainProgram.onQueryIcCardReady();
		if (ready) {
			ret = "[0][IC卡已登入成功，目前正在服務中]";
		} else {
			ret = "[-1][IC卡尚未登入，或登入失敗]";
		}
		return ret;
	}

	/**
	 * The failure reply points to a log file in the main program's log path.
	 */
	private String doQueryPropertyLoaded() {
		String ret = "[-1][參數錯誤]";
		boolean loaded = mainProgram.onQueryPropertyLoaded();
		if (loaded) {
			ret = "[0][服務參數已載入，目前正在服務中]";
		} else {
			ret = "[-1][服務參數載入失敗, 請參考 " + takeFileName(mainProgram.getLogFilePath(), "JCICSecurity.Service.LOG") + "]";
		}
		return ret;
	}

	private String doReloadProperty() {
		String ret = "[-1][參數錯誤]";
		boolean reloaded = mainProgram.onReloadProperty();
		if (reloaded) {
			ret = "[0][服務參數已載入，目前正在服務中]";
		} else {
			// Unlike the query handler, this points to a log file in the working path.
			ret = "[-1][服務參數載入失敗, 請參考 " + takeFileName(mainProgram.getWorkingPath(), "JCICSecurity.Info.LOG") + "]";
		}
		return ret;
	}

	// only allows deserialization of the expected form class
	class SafeObjectInputStream extends ObjectInputStream {
		public SafeObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * Called for each class descriptor in the stream, and any name other than the form class
		 * is rejected. InvalidClassException is an IOException, so run's outer catch logs it.
		 * Strings carry no class descriptor and do not reach this method.
		 */
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!desc.getName().equals("com.welnotix.controller.ServiceForm")) {
				throw new InvalidClassException("Unsupported Class: ", desc.getName());
			}
			return super.resolveClass(desc);
		}
	}
}
