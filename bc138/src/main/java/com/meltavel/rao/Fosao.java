/*
 * FileOutputStream subclass that only forwards its two constructors; the boolean one opens in
 * append mode when true.
 */
package com.meltavel.rao;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Fosao extends FileOutputStream{

	public Fosao(String name) throws FileNotFoundException {
		super(name);
	}

	public Fosao(String name, boolean append)
	throws FileNotFoundException {
		super(name, append);
	}

}
