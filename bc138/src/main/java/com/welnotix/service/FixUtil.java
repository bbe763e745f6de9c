/*
 * Returns the getName() result of a Fao built from the given filename; authoriz is a public static
 * flag that starts out true.
 */
package com.welnotix.service;

import com.meltavel.rao.Fao;

public class FixUtil {
	public static boolean authoriz = true;
	public static String sanitizePathTraversal(String filename) {
		Fao fao = new Fao(filename);
		return fao.getName();
	}
}
