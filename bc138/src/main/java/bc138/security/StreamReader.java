/*
 * A thread that drains an input stream into memory until end of stream. Call getResult after the
 * thread has finished to get everything that was read.
 */
package bc138.security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 讀取外部程式的輸出串流直到結束, getResult() 取得文字內容.
 */
public class StreamReader extends Thread {
	private InputStream is = null;
	private ByteArrayOutputStream result = new ByteArrayOutputStream();

	public StreamReader(InputStream is) {
		this.is = is;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		int len;
		try {
			// read returns -1 only at end of stream, so the loop stops there. A read of 0 bytes
			// just goes round again.
			while ((len = is.read(buffer)) >= 0) {
				result.write(buffer, 0, len);
			}
		} catch (Exception e) {
			// On an error only the message is printed, and result keeps the bytes read before it.
			System.out.print(e.getMessage());
		}
	}

	public String getResult() {
		// The bytes are decoded with the platform default charset.
		return result.toString();
	}
}
