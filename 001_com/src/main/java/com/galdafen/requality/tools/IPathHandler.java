/*
 * Declares one callback that turns a path, with base URI, tree node and file list, into a string.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.TreeNode;

import java.io.File;
import java.net.URI;
import java.util.List;

public interface IPathHandler {

    String handlePath(URI baseURI, String path, TreeNode node, List<File> genFiles);
}
