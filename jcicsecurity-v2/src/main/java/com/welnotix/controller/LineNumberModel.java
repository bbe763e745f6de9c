package com.welnotix.controller;

import java.awt.Rectangle;

/**
 * <p>Interface for getting line numbers for a JTextArea component</p>
 */
public interface LineNumberModel {
	/**
	 * Supplies the line count and each line's bounds for drawing a number gutter.
	 */
	public int getNumberLines();
	public Rectangle getLineRect(int line) ;
}
