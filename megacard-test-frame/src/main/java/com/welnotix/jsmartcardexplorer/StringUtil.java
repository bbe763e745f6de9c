package com.welnotix.jsmartcardexplorer;

/**
 * APDU 所用的 hex 字串與位元組轉換.
 */
public class StringUtil {
	public static String byteToHex(int b) {
		return String.format("%02X", b & 0xff);
	}

	/**
	 * hex 字串轉整數, null 或空字串為 null
	 */
	public static Integer parseHex(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		return Integer.valueOf(Integer.parseInt(hex, 16));
	}

	/**
	 * hex 字串(可含空白)轉位元組
	 */
	public static byte[] stringToByteArr(String hex) {
		String s = hex == null ? "" : hex.replace(" ", "");
		byte[] ret = new byte[s.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	/**
	 * 位元組轉 hex 字串, 以 separator 分隔
	 */
	public static String byteArrToString(byte[] data, String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(byteToHex(data[i])).append(separator);
		}
		return sb.toString();
	}

	/**
	 * 位元組轉 ASCII 字串, 以 separator 分隔
	 */
	public static String byteArrToAsciiString(byte[] data, String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append((char) (data[i] & 0xff)).append(separator);
		}
		return sb.toString();
	}

	/**
	 * ASCII 字串轉 hex 字串
	 */
	public static String asciiToHex(String ascii) {
		return byteArrToString(ascii.getBytes(), "");
	}

	public static String base64Encode(byte[] data) {
		return Base64.encode(data);
	}
}
