package com.galdafen.requality.eclipse.views.documents;

/**
 * Data of a resource change made by a document processor: the whole document text was replaced,
 * so an open editor reloads the document instead of replaying a script.
 */
public class ProcessorData {
}
