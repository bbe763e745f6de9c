/*
 * A Swing panel that draws a single image at its top-left corner, at the image's own size, beneath
 * the panel's child components.
 */
package com.welnotix;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

//JPanel with background image.
class ImagePanel extends JPanel {
	private Image			backgroundImage;
	private static final long serialVersionUID = 5801327868405603036L;
	int width = 0;
	int height = 0;

	// Constructor
	public ImagePanel(URL fileName) {
		try {
			// ImageIO.read returns null when no reader can decode the URL, which leaves no image
			// to draw.
			backgroundImage = ImageIO.read(fileName);


		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Constructor
	public ImagePanel(Image image) {
		backgroundImage = image;

	}

	@Override
	public void paintComponent(Graphics g) {
		// Runs first so the default background fill happens before the image, not over it.
		super.paintComponent(g);

		g.drawImage(backgroundImage, 0, 0, this);
	}
}
