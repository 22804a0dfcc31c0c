package com.galdafen.requality.documents;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * A Word (docx) document that can be filled with pictures, one paragraph per picture.
 */
public class CustomXWPFDocument extends XWPFDocument {
	private int pictureCount = 0;

	/**
	 * Appends a paragraph holding the picture read from data, shown at width x height pixels.
	 * @param pictureType one of the XWPFDocument.PICTURE_TYPE_* constants
	 */
	public void addPicture(InputStream data, int pictureType, int width, int height) throws InvalidFormatException, IOException {
		// Counting first names the pictures Picture 1, Picture 2 and so on; the count also rises
		// when addPicture throws.
		pictureCount++;
		// Sizes are given in EMU; for example, 100 pixels become 952500 EMU.
		createParagraph().createRun().addPicture(data, pictureType, "Picture " + pictureCount, Units.pixelToEMU(width),
				Units.pixelToEMU(height));
	}
}
