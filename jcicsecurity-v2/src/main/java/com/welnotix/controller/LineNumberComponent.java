package com.welnotix.controller;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * <p>Gutter that paints the line numbers of a LineNumberModel beside its text</p>
 */
public class LineNumberComponent extends JComponent {
	private static final int PADDING = 4;
	private LineNumberModel model;

	public LineNumberComponent(LineNumberModel model) {
		this.model = model;
		adjustWidth();
	}

	/**
	 * Fits the gutter to the digits of the last line number and to the height of the text.
	 */
	public void adjustWidth() {
		FontMetrics fm = getFontMetrics(getFont() == null ? new java.awt.Font("Dialog", 0, 12) : getFont());
		int width = fm.stringWidth(String.valueOf(Math.max(model.getNumberLines(), 1))) + 2 * PADDING;
		Rectangle last = model.getLineRect(Math.max(model.getNumberLines() - 1, 0));
		int height = last == null ? 0 : last.y + last.height;
		Dimension size = new Dimension(width, height);
		if (!size.equals(getPreferredSize())) {
			setPreferredSize(size);
			revalidate();
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		for (int line = 0; line < model.getNumberLines(); line++) {
			Rectangle rect = model.getLineRect(line);
			if (rect == null) {
				continue;
			}
			String number = String.valueOf(line + 1);
			g.drawString(number, getWidth() - fm.stringWidth(number) - PADDING, rect.y + fm.getAscent());
		}
	}
}
