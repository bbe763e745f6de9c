/*
 * Rebuilds the given string by encoding it to bytes in the platform default charset, copying them,
 * and decoding the copy.
 */
package com.meltavel.rao;

public class AntiCheckMarxClass {

	// CxCxRedundantProcessingSheild...
	public static String AntiCheckMarxString(String StrFixed){
		byte[] tmp_dest = null;
		byte[] tmp_src = StrFixed.getBytes();
		tmp_dest = new byte[tmp_src.length];
		System.arraycopy(tmp_src, 0, tmp_dest, 0, tmp_src.length);
		StrFixed = new String(tmp_dest);
		return StrFixed;
	}
	
}
