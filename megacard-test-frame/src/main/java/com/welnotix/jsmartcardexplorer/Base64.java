/*
 * Standard Base64 with padding, through the JDK encoder.
 */
package com.welnotix.jsmartcardexplorer;

/**
 * Base64 編碼.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
