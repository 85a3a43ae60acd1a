/*
 * Draws a width × height RGB image, orange with a blue top-left quarter, and writes it as a JPEG
 * through ImageIO, creating missing parent folders first.
 */
package com.baidu.lifenote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Test helper: writes a real JPEG file (drawn with the JDK) of the given size. */
public final class Images {

	private Images() {
	}

	public static File write(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, width / 2, height / 2);
		g.dispose();
		// ImageIO.write returns false when no writer handles "jpg". That case becomes an
		// IOException instead of a file that silently fails to appear.
		if (!ImageIO.write(image, "jpg", file)) {
			throw new IOException("no JPEG writer");
		}
		return file;
	}
}
