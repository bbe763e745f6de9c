/*
 * Writes ASN.1 objects in DER form to a wrapped stream. writeObject hands each object to its
 * encode method, which calls back writeEncoded to emit the tag, length and content bytes. The
 * static writeLength and calcWriteLength size length fields before large content is streamed.
 */
package bc138.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DER 編碼輸出串流; 另提供串流寫入大檔時, 預先計算 DER 長度的 calcWriteLength 及 writeLength.
 */
public class DEROutputStream extends FilterOutputStream implements DERTags {
	public DEROutputStream(OutputStream os) {
		super(os);
	}

	/**
	 * DER 長度欄位的位元組: 小於 128 為一個位元組, 否則為 0x80 | 位元組數, 再接長度本身.
	 */
	public static byte[] writeLength(long length) {
		// Lengths below 128 fit in one byte. Longer ones get a count byte 0x80|n followed by n
		// big-endian bytes, so 300 becomes 82 01 2C.
		if (length < 128) {
			return new byte[] { (byte) length };
		}
		int size = 1;
		long val = length;
		while ((val >>>= 8) != 0) {
			size++;
		}
		byte[] ret = new byte[size + 1];
		ret[0] = (byte) (size | 0x80);
		for (int i = size; i > 0; i--) {
			ret[i] = (byte) length;
			length >>>= 8;
		}
		return ret;
	}

	/**
	 * 單一 tag 的 tag-length-value 總長度.
	 */
	public static long calcWriteLength(int tag, long contentLength) {
		// The tag is always counted as one byte: content of 300 bytes gives 1 + 3 + 300 = 304.
		return 1L + writeLength(contentLength).length + contentLength;
	}

	private void writeLength(int length) throws IOException {
		out.write(writeLength((long) length));
	}

	void writeEncoded(int tag, byte[] bytes) throws IOException {
		write(tag);
		writeLength(bytes.length);
		write(bytes);
	}

	protected void writeNull() throws IOException {
		write(NULL);
		write(0x00);
	}

	public void write(byte[] buf) throws IOException {
		out.write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offSet, int len) throws IOException {
		out.write(buf, offSet, len);
	}

	public void writeObject(Object obj) throws IOException {
		// A null object is written as an empty NULL.
		if (obj == null) {
			writeNull();
		} else if (obj instanceof DERObject) {
			((DERObject) obj).encode(this);
		} else if (obj instanceof DEREncodable) {
			((DEREncodable) obj).getDERObject().encode(this);
		} else {
			throw new IOException("object not DEREncodable");
		}
	}
}
