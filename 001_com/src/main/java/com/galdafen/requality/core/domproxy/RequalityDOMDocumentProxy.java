/*
 * Plain dom4j document that also carries a public TreeDB field alongside the standard document
 * content.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeDB;

import org.dom4j.tree.DefaultDocument;

/**
 * ПРОКСИ-ДОКУМЕНТ
 * 
 * 
 */
public class RequalityDOMDocumentProxy extends DefaultDocument {

	private static final long serialVersionUID = -3322564614313509740L;

	public TreeDB db;

}
