package com.galdafen.requality.tests;

/**
 * An error raised by a test: its name, the test that raised it, an optional link and
 * description, and the requirements it violates.
 */
public class TestErrorInfo {

	private String name;
	private String testPath;
	private String uri;
	private String description;
	private boolean plainText;
	private String[] requirementsQIDs;

	public TestErrorInfo(String name, String testPath, String uri, String description, boolean plainText,
			String[] requirementsQIDs) {
		this.name = name;
		this.testPath = testPath;
		this.uri = uri;
		this.description = description;
		this.plainText = plainText;
		// Null becomes an empty array, so getRequirementsQIDs never returns null.
		this.requirementsQIDs = requirementsQIDs != null ? requirementsQIDs : new String[0];
	}

	public String getName() {
		return name;
	}

	/**
	 * The test path as the source gave it.
	 */
	public String getRawTestPath() {
		return testPath;
	}

	public String getURI() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * True for a plain text description, false for HTML.
	 */
	public boolean isPlainText() {
		return plainText;
	}

	/**
	 * Ids of the violated requirements as the source gave them.
	 */
	public String[] getRequirementsQIDs() {
		// Returns the internal array itself, so changes made by a caller show in this object.
		return requirementsQIDs;
	}
}
