/*
 * Accepts connections on the loopback address in a loop while OutServer is false, handling one UTF
 * request and one reply per connection. A request is split on "||". A first field of "1" asks to
 * change a PKCS#12 file's password, and anything else returns the stored path, name, password and
 * port. For a change, the old and new passwords arrive as hex text that is decrypted with
 * CryptoMethod.desEdeCbcDecrypt. The file is then opened with the old password, renamed as a
 * backup, saved with the new password, and the backup is deleted. When the request names the
 * server's own file, the stored password is replaced by the still-encrypted new-password field.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;
import bc138.jce.PKCS12Store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 接收Socket來自Client端的連線
 * 
 */
public class SocketServer implements Runnable{
	private int port = 0;
	private ServerSocket ss; //TCP用Server Socket物件
	private boolean OutServer = false;
	private String strPfxPath = null;
	private String strPfxName = null;
	private String strPfxPasswd = null;



	//接收參數 : 1.Port
	public SocketServer(int port, String PfxPath, String PfxName, String PfxPasswd)
			throws IOException {
		this.port = port;
		this.strPfxPath = PfxPath;
		this.strPfxName = PfxName;
		this.strPfxPasswd = PfxPasswd;
		// Uses a backlog of 50 and binds only to 127.0.0.1. A bind failure throws from the
		// constructor.
		ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));  // 建立Server端，也就是 server socket
	}

	
	public void run() {
		Socket sk=null;
		String ReadData = "";
		String strOldPass = "";
		String strNewPass = "";
		System.out.println("伺服器已啟動 ! port=" + port);  
		// The initial reply carries no error code: path||name||password||port. Replies to change
		// requests put errorCode in front, which makes five fields.
		String ServerData = strPfxPath + "||" + strPfxName + "||" + strPfxPasswd + "||" + port;
		int errorCode = 0;
		DataOutputStream out=null;
		DataInputStream is=null;
		while (!(OutServer)) {
			try {
				synchronized(ss) {
					sk = ss.accept();  
				}
				System.out.println("取得連線 : InetAddress = " + sk.getInetAddress());
				
				// 設定15秒 timeout
				sk.setSoTimeout(15000);
				is = new DataInputStream(sk.getInputStream());
				ReadData = is.readUTF();
				System.out.println("Server取得資料, 長度:" + ReadData.length());
				// 處理失敗時跳出此區塊, 直接回傳結果給Client
				handleRequest:
				if(!ReadData.equals("")) {
					// The fields are [0] command, [1] folder, [2] the file that is read and
					// renamed, [3] the encrypted new password and [4] the encrypted old password.
					// A change request with fewer than five fields throws, and the generic catch
					// closes the connection without a reply.
					String tmp[] = ReadData.split("\\|\\|");
					if(tmp[0].equals("1")) {
					    errorCode = 0;
					    byte[] passHash = CryptoMethod.sha1Hash("PLACEHOLDER_KEY".getBytes());
					    // The key is 24 bytes: the SHA-1 digest of a fixed string fills bytes 0 to
					    // 19, and 4 fixed bytes fill bytes 20 to 23.
					    byte[] EncKey = new byte[24];
					    System.arraycopy(passHash, 0, EncKey, 0, passHash.length);
					    System.arraycopy("SALT".getBytes(), 0, EncKey, 20, 4);
					    strOldPass = new String(CryptoMethod.desEdeCbcDecrypt(CryptoMethod.hexDecode(tmp[4]), EncKey));
					    strNewPass = new String(CryptoMethod.desEdeCbcDecrypt(CryptoMethod.hexDecode(tmp[3]), EncKey));

					    // A null result is treated as a read failure and reported as
					    // RTN_PFX_FILE_READ.
					    byte[] pfxBytes = CryptoMethod.localFileRead(tmp[2]);
						if (pfxBytes == null) {
							errorCode = ErrorHandle.RTN_PFX_FILE_READ;
							System.out.println("憑證交換檔("+ tmp[2] +")讀取失敗.");
							ServerData = errorCode + "||" + strPfxPath + "||"  + strPfxName + "||" + strPfxPasswd + "||" + port;
						} else {
							PKCS12Store pfxStore = null;
							try {
								pfxStore = new PKCS12Store(pfxBytes, strOldPass.toCharArray());
								if (pfxStore == null) {
									errorCode = ErrorHandle.RTN_CAPI_P12_PASSWD_ERROR;
									System.out.println("憑證交換檔("+ tmp[2] +")密碼驗證錯誤.");
									ServerData = errorCode + "||" + strPfxPath + "||"  + strPfxName + "||" + strPfxPasswd + "||" + port;
									break handleRequest;
								} 
							} catch(Exception e) {
								errorCode = ErrorHandle.RTN_CAPI_P12_PASSWD_ERROR;
								System.out.println("憑證交換檔("+ tmp[2] +")密碼驗證例外 : " + e.getMessage());	
								ServerData = errorCode + "||" + strPfxPath + "||"  + strPfxName + "||" + strPfxPasswd + "||" + port;
								break handleRequest;
							}
							
  
							// Equal passwords return success without touching the file.
							if(strOldPass.compareTo(strNewPass) == 0) {
								errorCode = 0;
								System.out.println("新舊密碼相同, 無需變更密碼.");
								ServerData = errorCode + "||" + strPfxPath + "||"  + strPfxName + "||" + strPfxPasswd + "||" + port;
							} else {
								// The original is renamed with the current date-time appended
								// before the save, so a failed save leaves it in place as the
								// backup.
								String newPfxFileName = tmp[2] + "." + CryptoMethod.getCurrentDateTime();
								if (!CryptoMethod.localFileRename(tmp[2], newPfxFileName)) {
									errorCode = ErrorHandle.RTN_PFX_FILE_WRITE;
									System.out.println("憑證交換檔備份(" + newPfxFileName +")寫入失敗");
									ServerData = errorCode + "||" + strPfxPath + "||"  + strPfxName + "||" + strPfxPasswd + "||" + port;
								} else {																			
									System.out.println("憑證交換檔備份為 : " + newPfxFileName);
									try {
										// 以新密碼儲存憑證交換檔
										if (!pfxStore.saveFile(tmp[2], strNewPass.toCharArray())){
											errorCode = ErrorHandle.RTN_PFX_FILE_WRITE;
											System.out.println("憑證交換檔(" + tmp[2] +")儲存失敗.");
											ServerData = errorCode + "||" + strPfxPath + "||" + strPfxName + "||" + strPfxPasswd + "||" + port;
											break handleRequest;
										}
									} catch (Exception e) {
										errorCode = ErrorHandle.RTN_PFX_FILE_WRITE;
										System.out.println("憑證交換檔(" + tmp[2] +")儲存例外 : " + e.getMessage());
										ServerData = errorCode + "||" + strPfxPath + "||" + strPfxName + "||" + strPfxPasswd + "||" + port;
										break handleRequest;
									}
									// The backup is deleted only after a successful save. A failed
									// delete does not change the reply.
									if (CryptoMethod.localFileDelete(newPfxFileName)) {
										System.out.println("憑證交換檔備份(" + newPfxFileName +")已刪除.");
									}
									
									
									// Both folders go through File.getPath before comparing. If
									// folder and name match the server's file, the stored password
									// becomes tmp[3]. Otherwise the change still reports code 0.
									File InputPath = new File(tmp[1]);
								    String path1 = InputPath.getPath();
								    File ServerPath = new File(strPfxPath);
								    String path2 = ServerPath.getPath();
								    if(path1.equals(path2) && tmp[2].equals(strPfxName)) {
										strPfxPasswd = tmp[3];
										System.out.println("Server密碼已改");   
								    } else {
								    	System.out.println("所選pfx與Socket Server之紀錄不符!");
								    	errorCode = 0;
								    }
									
								    ServerData = errorCode + "||" + strPfxPath + "||" + strPfxName + "||" + strPfxPasswd + "||" + port;
								}
							}
						}
					} else {
						ServerData = strPfxPath + "||" + strPfxName + "||" + strPfxPasswd + "||" + port;
					}
				}
				
				// 將處理結果傳回Client端
				out = new DataOutputStream(sk.getOutputStream());
				System.out.println("Server:送出資料");
				out.writeUTF(ServerData);
				out.flush(); 
				
				
			}  catch (java.io.IOException e) {
				System.out.println("Socket連線有問題 !");
				System.out.println("IOException :" + e.toString());
			} catch (Exception e) {
				System.out.println("Socket連線例外");
				e.printStackTrace();
			} finally {
				if(sk!=null)
				{
					try {
						sk.close();			
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(is!=null)
				{
					try {
						is.close();		
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(out!=null)
				{
					try {
						out.close();			
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
}
