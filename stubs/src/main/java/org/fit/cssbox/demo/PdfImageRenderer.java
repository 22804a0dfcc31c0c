// Stand-in for the CSSBox PDF renderer's PdfImageRenderer, written for this project from LibreCLI's
// calls (no registry serves it: cssbox 5.0.0 on Maven Central holds only ImageRenderer).
package org.fit.cssbox.demo;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.xml.sax.SAXException;

/**
 * Renders a page given by its URL with the CSSBox engine to a PNG picture, or to an SVG picture
 * that holds the rendered PNG.
 */
public class PdfImageRenderer {

	public enum Type {
		PNG, SVG
	}

	private ImageRenderer renderer = new ImageRenderer();

	public void setMediaType(String media) {
		renderer.setMediaType(media);
	}

	/**
	 * @param cropWindow whether the picture is cut to the window size instead of growing with the
	 *            content
	 */
	public void setWindowSize(Dimension size, boolean cropWindow) {
		renderer.setWindowSize(new org.fit.cssbox.layout.Dimension(size.width, size.height), cropWindow);
	}

	/**
	 * Renders the page at urlstring to out.
	 * @param pageFormat the paper format of paged output; PNG and SVG pictures are not paged, so
	 *            their size follows the window size and the content
	 * @return true on success
	 */
	public boolean renderURL(String urlstring, OutputStream out, Type type, String pageFormat) throws IOException, SAXException {
		if (type == Type.PNG) {
			return renderer.renderURL(urlstring, out);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (!renderer.renderURL(urlstring, png)) {
			return false;
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		int w = img.getWidth();
		int h = img.getHeight();
		Writer svg = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		svg.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		svg.write("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + w
				+ "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\">\n");
		svg.write("<image x=\"0\" y=\"0\" width=\"" + w + "\" height=\"" + h + "\" xlink:href=\"data:image/png;base64,"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/>\n");
		svg.write("</svg>\n");
		svg.flush();
		return true;
	}
}
