/*
 * Runs as a background thread that fetches certificate revocation lists from the configured
 * download URLs on a daily timetable and hands each fetched body to the main program's
 * storeAndReloadCRL. The constructor turns the main program's "HH:MM" strings into a list of times
 * and refuses to build when none is valid. run downloads once straight away, then works out the
 * next scheduled moment, wakes every ten seconds to check it, and moves to the following list
 * entry after each download. stopAndWaitForService clears the shared onService flag and blocks
 * until run's loop has seen it.
 */
package com.welnotix.service;

import bc138.crypto.CryptoMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DownloadCrlService extends Thread {
	static final String className=DownloadCrlService.class.getSimpleName();
	Logger logger = null;
	JCICSecurityServiceIntf mainProgram = null;
	String cdpURLs = "";
	/**
	 * DateTimeSet entries in the order the main program listed them; run moves through them by
	 * index and wraps to the first entry on the next day.
	 */
	Vector timerList = new Vector();
	public DownloadCrlService(JCICSecurityServiceIntf main) throws Exception {
		String func = className+" - DownloadCrlService() ";
		mainProgram = main;
		logger = main.getLogger();
		setName("CRL下載排程");

		cdpURLs = mainProgram.getCdpURL();
		Vector timers = mainProgram.getCrlDownloadList();
		for(int i=0 ; i<timers.size() ; i++) {
			String thisTime = (String)timers.get(i);
			// For "07:30", j is 2, so the hour is "07" and, after j++, the minute is "30"; a
			// string without a colon gives j = -1, and substring throws, so the entry is logged
			// and dropped.
			int j=thisTime.indexOf(":");			
			try {
				String thisHour = thisTime.substring(0, j++);
				String thisMin = thisTime.substring(j);
				int hour = Integer.parseInt(thisHour);
				if(hour<0) throw new Exception();
				if(hour>23) throw new Exception();
				// Minutes outside 0..59 are quietly set to 0 rather than rejected, so "08:75" is
				// scheduled as 08:00, while an hour outside 0..23 drops the entry.
				int min = Integer.parseInt(thisMin);
				if(min<0) min=0;
				if(min>59) min=0;
				
				DateTimeSet timeSet = new DateTimeSet(hour, min, 0);
				timerList.add(timeSet);
				
			} catch(Exception e) {
				logger.error(func + "thisCRLs["+i+"] = "+thisTime+" - 時間格式錯誤", e);
			}
		}
		// At least one parsed time is required, because run indexes timerList without checking its
		// size.
		if(timerList.size()==0)
			throw new Exception("沒有可用 CRL 下載服務時間");
	}
	/**
	 * Adds the file separator only if path lacks a trailing one, so "C:\crl" plus "a.crl" gives
	 * "C:\crl\a.crl" on Windows.
	 */
	private String takeFileName(String path , String name) {
		String ret = path;
		if(!ret.endsWith(java.io.File.separator)) ret += java.io.File.separator;
		ret+=name;
		return ret;
	}
	boolean onService = true;
	boolean serviceRunning = false;
	
	@Override
	public void run() {
		String func = className+" - run() ";
		logger.info(func+"排程下載服務 - 開始執行 ......");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar now = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		int currHour = now.get(Calendar.HOUR_OF_DAY);
		int currMin = now.get(Calendar.MINUTE);
		int index = 0;
		boolean found = false;
		// Picks the first entry, in list order, that is strictly later than the current hour and
		// minute; a time equal to the current minute does not count. With entries 06:00 and 18:00
		// at 12:30, this picks index 1, today at 18:00.
		for(int i=0 ; i<timerList.size() ; i++) {
			DateTimeSet thisTime = (DateTimeSet)timerList.get(i);
			int hour = thisTime.getHour();
			int min = thisTime.getMin();
			if(hour>currHour) {
				index = i;
				found = true;
				break;
			}
			else if(hour==currHour && min>currMin) {
				index = i;
				found = true;
				break;
			}
		}
		// At 19:00 no entry is later, so the first entry is used on the following day, giving
		// tomorrow at 06:00.
		if(!found) {
			index = 0;
			next.add(Calendar.DATE, 1);
		}
		DateTimeSet thisTime = (DateTimeSet)timerList.get(index);
		next.set(Calendar.HOUR_OF_DAY, thisTime.getHour());
		next.set(Calendar.MINUTE , thisTime.getMin());
		next.set(Calendar.SECOND , 0);
		
		// The first download happens at start-up, whatever the timetable says.
		downloadCRLs(cdpURLs);
		logger.info(""+func+"下次排程時間 : "+sdf.format(next.getTime()));
		while(onService) {
			serviceRunning = true;
			now = Calendar.getInstance();
			long hours = CryptoMethod.calculateHours(now, next);
			// A gap of more than 24 hours either way between now and next is treated as a system
			// clock change. next is moved back to today's date and the search is repeated from the
			// current time.
			if(hours<-24 || hours>24) {
				currHour = now.get(Calendar.HOUR_OF_DAY);
				currMin = now.get(Calendar.MINUTE);
				index = 0;
				found = false;
				next.set(Calendar.YEAR , now.get(Calendar.YEAR));
				next.set(Calendar.MONTH , now.get(Calendar.MONTH));
				next.set(Calendar.DATE , now.get(Calendar.DATE));
				for(int i=0 ; i<timerList.size() ; i++) {
					thisTime = (DateTimeSet)timerList.get(i);
					int hour = thisTime.getHour();
					int min = thisTime.getMin();
					if(hour>currHour) {
						index = i;
						found = true;
						break;
					}
					else if(hour==currHour && min>currMin) {
						index = i;
						found = true;
						break;
					}
				}
				if(!found) {
					index = 0;
					next.add(Calendar.DATE, 1);
				}
				thisTime = (DateTimeSet)timerList.get(index);
				next.set(Calendar.HOUR_OF_DAY, thisTime.getHour());
				next.set(Calendar.MINUTE , thisTime.getMin());
				next.set(Calendar.SECOND , 0);
				logger.debug(func+"系統時間已經調整, 進行時間微調, 下次排程時間 : "+sdf.format(next.getTime()));
			}
			
			// Once the scheduled moment has passed, one download runs and index moves to the
			// following entry. Moving past the last entry wraps to index 0 and adds one day.
			if(now.after(next)) {
				logger.debug(func+"本次 CRL 下載服務 - 開始執行 ......");
				// 下載 CRL
				downloadCRLs(cdpURLs);
				
				index++;
				if(index>=timerList.size()) {
					index = 0;
					next.add(Calendar.DATE, 1);
				}
				thisTime = (DateTimeSet)timerList.get(index);
				next.set(Calendar.HOUR_OF_DAY, thisTime.getHour());
				next.set(Calendar.MINUTE , thisTime.getMin());
				next.set(Calendar.SECOND , 0);

				logger.info(func+"下次排程時間 : "+sdf.format(next.getTime()));
				logger.info(func+"本次 CRL 下載服務 - 結束 ......");
			}
			// Polling every ten seconds means a download can start up to about ten seconds after
			// its scheduled minute.
			try { sleep(10*1000); } catch(Exception e) {}
		}
		serviceRunning = false;
		logger.info(func+"排程下載服務 - 結束 ......");
	}
	/**
	 * Returns only after run has left its loop, which can take one full sleep plus any download in
	 * progress. If the thread was never started, serviceRunning is still false and it returns at
	 * once.
	 */
	public void stopAndWaitForService() {
		onService = false;
		while(serviceRunning) {
			try { sleep(1*1000); } catch(Exception e) {}
		}
	}
	/**
	 * Prints 32 bytes per line as hex followed by their printable ASCII form, with '.' for other
	 * bytes. With showLines 3, four full lines pass the check and the fifth appends "... more
	 * data" and stops, so at most 160 bytes are shown; -1 removes the limit.
	 */
	protected String hexDump(byte[] in , int showLines) {
		char[] hexTable = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7','8' , '9' , 'A' , 'B' , 'C' , 'D' , 'E' , 'F' };
		String retR = "";
		StringBuffer sb = new StringBuffer();
		int iLen=in.length;
		int step = 0;
		int lines = 0;
		sb.append("	");
		for(int i=0 ; i<iLen ; i++) {
			// Masking with 0xff keeps the value in 0..255, so both nibble lookups stay inside
			// hexTable.
			char ch = (char)(in[i]&0xff);
			sb.append(hexTable[(ch>>4)&0x0f]);
			sb.append(hexTable[ch&0x0f]);
			if(ch>=0x20 && ch<0x7f)
				retR += Character.toString(ch);
			else
				retR += ".";
			step ++;
			if(step%32==0) {
				sb.append(" - ");
				sb.append(retR);
				retR="";
				sb.append("\r\n	");
				step=0;
				if(showLines==-1) continue;
				if(lines>showLines) {
					sb.append("... more data");
					break;
				}
				else
					lines++;
			}
		}
		// A final line shorter than 32 bytes still gets its ASCII column.
		if(step>0) {
			for(int i=step ; i<32 ; i++) {
				sb.append("");
			}
			sb.append(" - ");
			sb.append(retR);
			sb.append("\r\n");
		}
		return sb.toString();
	}
	/**
	 * Reads the whole response into memory and returns it. A failure while opening or reading is
	 * logged and gives null, and the caller skips that URL.
	 */
	protected byte[] postURL(String urlAddr) {
		String func = className+" - getURL() ";
		byte[] ret = null;
		URL url = null;
		URLConnection urlConnection = null;
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			url = new URL(urlAddr);
			urlConnection = url.openConnection();
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setRequestProperty( "Connection", "Keep-Alive" ); 
			urlConnection.setRequestProperty( "Accept","image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*" ); 
			urlConnection.setRequestProperty( "User-Agent", "Mozilla/4.0" ); 
			urlConnection.setRequestProperty( "Accept-Encoding","gzip, deflate" ); 
			// No request body is written; the connection is only read from.
			urlConnection.setDoOutput(false);
		} catch(Exception e) {
			logger.error(func+"URL openConnection 出現 Exception.", e);
			return ret;
		}
		byte[] buffer = new byte[256];
		try {
			is = openDecoded(urlConnection);
			while(true) {
				int len = 0;
				boolean isAdmin = true;
				if(isAdmin)
					len = is.read(buffer);
				// The loop stops when read reports end of stream.
				if(len<=0) break;
				if(isAdmin)
					baos.write(buffer, 0, len);
			}
			is.close();
		} catch(Exception e) {
			try { if(is!=null) is.close(); } catch(IOException e1) {}
			logger.error(func+"URL Recv Data 出現 Exception.", e);
			return ret;
		}
		ret = baos.toByteArray();
		// The debug log shows only the first few dump lines of the received bytes.
		String dump = hexDump(ret, 3);
		logger.debug(func + "URL 接收資料 : "+ret.length+" Bytes\r\n"+dump);
		return ret;
	}
	/**
	 * The body stream, decompressed when the server honours the requested Accept-Encoding.
	 */
	static InputStream openDecoded(URLConnection urlConnection) throws IOException {
		InputStream is = urlConnection.getInputStream();
		// Calling equalsIgnoreCase on the literal gives false when the header is absent and
		// getContentEncoding returns null, so the raw stream is kept.
		if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
			is = new java.util.zip.GZIPInputStream(is);
		else if ("deflate".equalsIgnoreCase(urlConnection.getContentEncoding()))
			is = new java.util.zip.InflaterInputStream(is);
		return is;
	}
	protected void downloadCRLs(String urlAddr) {
		String func = className+" - downloadCrl() ";
		if(urlAddr==null || urlAddr.length()==0) {
			logger.error(func+"CRL 下載點為空值");
			return;
		}
		
		// StringTokenizer treats each '|' as its own delimiter and skips empty tokens, so "a||b"
		// and "a|b" both give the two URLs a and b.
		StringTokenizer st = new StringTokenizer(urlAddr , "||");
		int j=0;
		while(st.hasMoreTokens()) {
			String cdpCrl = (String)st.nextElement();
			if(cdpCrl!=null) cdpCrl = cdpCrl.trim();
			logger.debug(func+"CRL 下載點["+j+"] = "+cdpCrl);
			j++;
			// Each URL is fetched in turn, so a failed fetch skips only that URL and the rest are
			// still tried.
			byte[] bytes = postURL(cdpCrl);
			if(bytes!=null) {
				mainProgram.storeAndReloadCRL(bytes , true);
			}
		}
	}

}
