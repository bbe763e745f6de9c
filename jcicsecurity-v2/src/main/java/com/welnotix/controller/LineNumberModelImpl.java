package com.welnotix.controller;

import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * <p>LineNumberModel of a JTextArea: its line count and where each line starts</p>
 */
public class LineNumberModelImpl implements LineNumberModel {
	private JTextArea textArea;

	public LineNumberModelImpl(JTextArea textArea) {
		this.textArea = textArea;
	}

	public int getNumberLines() {
		return textArea.getLineCount();
	}

	public Rectangle getLineRect(int line) {
		try {
			return textArea.modelToView(textArea.getLineStartOffset(line));
		} catch (BadLocationException e) {
			return new Rectangle();
		}
	}
}
