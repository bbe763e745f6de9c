/*
 * Builds the bytes of a short command APDU once, in the constructor. getBytes hands out a copy.
 */
package com.welnotix.jsmartcardexplorer;

import java.io.ByteArrayOutputStream;

/**
 * ISO 7816 short APDU: CLA INS P1 P2 [Lc data] [Le].
 */
public class TWCACommandAPDU {
	private byte[] apdu;

	public TWCACommandAPDU(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, new byte[0], 0, 0, -1);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		this(cla, ins, p1, p2, data, 0, data.length, -1);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int offset, int length) {
		this(cla, ins, p1, p2, data, offset, length, -1);
	}

	/**
	 * @param le expected length, 0 for 256; -1 for none
	 */
	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int offset, int length, int le) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cla);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		// Lc and data appear only when length > 0. Lc is written as one byte, so length must stay
		// within 255.
		if (length > 0) {
			out.write(length);
			out.write(data, offset, length);
		}
		if (le >= 0) {
			// Le is written only when it is 0 or more. For example, (0x00, 0x84, 0, 0, data, 0, 0,
			// 8) gives 00 84 00 00 08.
			out.write(le);
		}
		apdu = out.toByteArray();
	}

	public byte[] getBytes() {
		return apdu.clone();
	}
}
