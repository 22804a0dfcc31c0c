/*
 * Registry of TreeDB projects addressed by caption. It creates, tracks (by storage URI, optionally
 * with an explicit db name), looks up, removes and reopens them, and exposes report templates plus
 * the root and global cache locations.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.report.Template;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

public interface IResTracker {

    TreeDB[] getTreeDBs();

    TreeDB createProject(String caption);

    void init(String... config);

    void clearCache(TreeDB treeDB);

    String getName(TreeDB treeDB);

    TreeDB getTreeDB(String caption);

    TreeDB trackTreeDB(URI storageLocation) throws IOException;

    TreeDB trackTreeDB(URI storageLocation, String dbName) throws IOException;

    void remove(String caption);

    String getLocation(TreeDB treeDb);

    Map<String, Template> getReportTemplates();

    void trackProject(String caption, TreeDB treeDB);

    void reOpen(TreeDB treeDB);

    void initClasses(TreeDB treeDB);

    Path getRootLocation();

    Path getGlobalCacheLocation();
}
