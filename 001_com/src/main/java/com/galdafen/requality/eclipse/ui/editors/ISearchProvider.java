/*
 * Lets an editor expose its selected text and a text search to callers.
 */
package com.galdafen.requality.eclipse.ui.editors;

public interface ISearchProvider {
	String getSelectionText();
	boolean findText(String aString, boolean aCaseSensitive, boolean aBackwards, boolean aWrapAround);
}
