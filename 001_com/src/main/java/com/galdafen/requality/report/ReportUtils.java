package com.galdafen.requality.report;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

/**
 * The "utils" object of the template model: the tree, the root node and the template file a
 * report is generated from.
 */
public class ReportUtils {
	private TreeDB db;
	private TreeNode rootReq;
	private TemplateFile templateFile;

	/**
	 * Keeps the references as given, without null checks; the getters return these same objects.
	 */
	public ReportUtils(TreeDB db, TreeNode rootReq, TemplateFile templateFile) {
		this.db = db;
		this.rootReq = rootReq;
		this.templateFile = templateFile;
	}

	public TreeDB getTreeDB() {
		return db;
	}

	public TreeNode getRootReq() {
		return rootReq;
	}

	public TemplateFile getTemplateFile() {
		return templateFile;
	}
}
