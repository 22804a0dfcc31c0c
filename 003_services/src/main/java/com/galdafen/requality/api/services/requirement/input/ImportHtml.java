package com.galdafen.requality.api.services.requirement.input;

/**
 * Request to import requirements from an HTML document: {"html": ...}.
 */
public class ImportHtml {
	/**
	 * The whole HTML document carried as one JSON string. Its headings become requirement ids.
	 */
	private String html;

	public String getHtml() {
		return html;
	}
}
