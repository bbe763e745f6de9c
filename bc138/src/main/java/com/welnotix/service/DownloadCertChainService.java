/*
 * Runs as a background thread that downloads each certificate chain URL from the owner's list once
 * at start and then once a day, handing every fetched file to the owner to store. run keeps a
 * next-due Calendar and polls it every ten seconds. stopAndWaitForService clears onService and
 * blocks until the loop exits. Each entry's file name comes from the last path segment of its URL
 * and its bytes come from postURL; a failed entry is logged and skipped while the others continue.
 * The logger is taken from the owner in the constructor.
 */
package com.welnotix.service;

import bc138.crypto.CryptoMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DownloadCertChainService extends Thread { 
	static final String className = DownloadCertChainService.class.getSimpleName(); 
	Logger logger = null;

	/**
	 * The owner supplies the logger and the URL list and receives each downloaded file.
	 */
	JCICSecurityServiceIntf mainProgram = null;
	public DownloadCertChainService(JCICSecurityServiceIntf main) {
		String func = className + " - DownloadCrlService() ";
		
		mainProgram = main;
		logger = main.getLogger();
		setName("憑證鏈下載排程");
	}

	/**
	 * onService is the stop request read by the run loop; serviceRunning tells
	 * stopAndWaitForService that the loop is still active.
	 */
	boolean onService = true;
	boolean serviceRunning = false;
	@Override
	public void run() {
		String func = className + " - run() ";
		logger.info(func + "排程下載服務 - 開始執行 ......");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar now = null;
		Calendar next = Calendar.getInstance();
		
		// The first daily run falls at the top of the current hour one day later: starting at
		// 14:37 gives next as tomorrow at 14:00.
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.add(Calendar.DATE, 1);
		downloadCertChain(mainProgram.getCertChainDownloadList()); // 初始下載
		logger.info(func + "下次排程時間 : " + sdf.format(next.getTime()));
		while (onService) {
			serviceRunning = true;
			now = Calendar.getInstance();
			CryptoMethod.calculateHours(now, next);
			// The check runs every ten seconds, so a download starts at most about ten seconds
			// after next passes; next then moves exactly one day on.
			if (now.after(next)) { // 下次排程時間 -- 每天更新一次
				logger.info(func + "本次憑證鏈下載服務 - 開始執行 ......");
				
				downloadCertChain(mainProgram.getCertChainDownloadList());
				
				next.add(Calendar.DATE, 1);
				logger.info(func + "下次排程時間 : " + sdf.format(next.getTime()));
				logger.info(func + "本次憑證鏈 下載服務 - 結束 ......");
			}
			try {
				sleep(10000);
			} catch (Exception e) {}
		}
		serviceRunning = false;
		logger.info(func + "排程下載服務 - 結束 ......");
	}
	/**
	 * Returns only after the loop has ended, so calling it from this thread itself would never
	 * return.
	 */
	public void stopAndWaitForService() {
		onService = false;
		while (serviceRunning) {
			try {sleep(1000); } catch (Exception e) {}
		}
	}

	
	/**
	 * Formats bytes as a hex dump of 32 bytes per line, each byte as two hex digits, followed by "
	 * - " and the printable ASCII characters, with other bytes shown as dots. showLines -1 prints
	 * everything. Otherwise the break comes when a full line ends with the counter already above
	 * showLines, so showLines 3 prints five full lines (160 bytes) and then "... more data".
	 */
	protected String hexDump(byte[] in, int showLines) {
		char[] hexTable = new char[] {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
						'C', 'D', 'E', 'F' };

		String retR = "";
		StringBuffer sb = new StringBuffer();

		int iLen = in.length;
		char ch;
		int step = 0;
		int lines = 0;
		sb.append("\t");
		for (int i = 0; i < iLen; i++) {
			int octet = in[i] & 0xFF;
			ch = (char) octet;
			sb.append(hexTable[((octet >> 4) & 0x0f)]);
			sb.append(hexTable[(octet & 0x0f)]);
			if ((ch >= 32) && (ch < 127))
				retR += Character.toString(ch);
			else {
				retR += ".";
			}
			step++;
			if (step % 32 == 0) {
				sb.append(" - ");
				sb.append(retR);
				retR = "";
				sb.append("\r\n\t");
				step = 0;

				if (showLines != -1) {
					if (lines > showLines) {
						sb.append("... more data");
						break;
					}
					lines++;
				}
			}
		}
		// A partial last line still gets its text column; after the early break, step is zero, so
		// nothing more is added.
		if (step > 0) {
			for (int i = step; i < 32; i++) {
				sb.append("");
			}

			sb.append(" - ");
			sb.append(retR);
			sb.append("\r\n");
		}

		return sb.toString();
	}

	/**
	 * Fetches the URL with a GET request and returns the whole body, or null if opening or reading
	 * fails; the first bytes are logged as a hex dump at debug level.
	 */
	protected byte[] postURL(String urlAddr) {
		String func = className + " - getURL() ";
		byte[] ret = null;
		URL url = null;
		URLConnection urlConnection = null;

		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			url = new URL(urlAddr);
			urlConnection = url.openConnection();
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection
					.setRequestProperty(
							"Accept",
							"image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			urlConnection.setRequestProperty("User-Agent",
					"Mozilla/4.0");
			urlConnection.setRequestProperty("Accept-Encoding",
					"gzip, deflate");

			// No request body is sent, so the connection stays a plain read.
			urlConnection.setDoOutput(false);
		} catch (Exception e) {
			logger.error(func + "URL openConnection 出現 Exception.", e);
			return ret;
		}
		byte[] buffer = new byte[256];
		try {
			is = DownloadCrlService.openDecoded(urlConnection);
			// Reads in 256-byte chunks until read returns -1 at end of stream.
			for (;;) {
				boolean isAdmin = true;
				int len = 0;
				if (isAdmin)
					len = is.read(buffer);
				if (len <= 0)
					break;
				if (isAdmin)
					baos.write(buffer, 0, len);
			}

			is.close();
		} catch (Exception e) {
			logger.error(func + "URL Recv Data 出現 Exception.", e);
			return ret;
		}

		ret = baos.toByteArray();
		// At most five lines of 32 bytes are dumped, whatever the body size.
		String dump = hexDump(ret, 3);
		logger.debug(func + "URL 接收資料 : " + ret.length + " Bytes\r\n" + dump);

		return ret;
	}

	/**
	 * Downloads every http or https entry of the list in order and stores each non-null result
	 * under the file name taken from its URL.
	 */
	protected void downloadCertChain(Vector certChainDownloadList) {
		String func = className + " - downloadCertChain() ";
		
		int downloadCount = 0;
		if (certChainDownloadList == null || certChainDownloadList.size() == 0) {
			logger.error(func + "憑證鏈 下載點為空值");
			return;
		}
		downloadCount = certChainDownloadList.size();
		for(int i = 0; i < downloadCount; i++) {
			String certChainUrl = (String) certChainDownloadList.get(i);
			// 只處理以 http 開頭的 URL
			if (certChainUrl.toLowerCase().startsWith("http")) {
				try {
					URL url = new URL(certChainUrl);
					String crlFileName = url.getFile();
					int index = crlFileName.lastIndexOf('/');
					// 針對 windows 檔案分隔點 "\"
					if (index < 0)
						index = crlFileName.lastIndexOf('\\');
					crlFileName = crlFileName.substring(index + 1);
					logger.debug(func + "憑證鏈 下載檔檔名 : " + crlFileName);
					
					// 下載憑證鏈 憑證
					byte[] bytes = postURL(certChainUrl);
					// A null result means postURL already logged the failure, so nothing is stored
					// for this entry.
					if (bytes != null)
						mainProgram.storeCertChainByService(crlFileName, bytes);
				} catch (Exception e) {
					// An exception for one entry, such as a malformed URL or an error while
					// storing, is logged and the loop moves on to the next entry.
					logger.error(func + "憑證鏈 下載點錯誤", e);
				}
			}
		}
	}	
}
