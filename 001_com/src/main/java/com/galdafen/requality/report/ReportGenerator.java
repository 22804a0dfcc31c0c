/*
 * Renders reports by processing each template file of a Template with FreeMarker. One public
 * overload opens a UTF-8 file per template under saveTo, after deleting images left by the
 * previous output; another takes writers from the caller. Both lead to the core generateReport. It
 * collapses expanded virtual nodes under the root requirement, then builds a fresh data model per
 * template and writes into that template's writer. ReportGenHelper keeps the same arguments so
 * templates can start nested generation into the same writers. The static flag useStat, set by the
 * overloads, picks the statistics manager.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.SharedConsts;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tests.CoverageFromFile;
import com.galdafen.requality.tests.CoverageStorage;
import com.galdafen.requality.tests.ICoverageStorageSource;
import com.galdafen.requality.tools.RequalityCLI;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReportGenerator {
    /**
     * Set to false by the file overload without a class loader and to true by the writer overload
     * without a class loader; the other two overloads leave the last value, which starts as false.
     */
    private static boolean useStat;

    /**
     * Exposed to templates as "generator".
     */
    public static class ReportGenHelper {
        /**
         * Holds names passed to registerFile; repeated names are stored once.
         */
        Set<String> repFiles = new HashSet<String>();
        /**
         * getGenerated returns this same live set, so later markGenerated calls show up in it.
         */
        Set<TreeDB> treeDBs = new HashSet<TreeDB>();
        Template templ;
        Map<TemplateFile, Writer> twriters;
        String saveTo;
        Map<String, Object> userData;
        ClassLoader baseCL;

        public ReportGenHelper(Template templ, Map<TemplateFile, Writer> twriters, String saveTo, Map<String, Object> userData, ClassLoader baseCL) {
            this.templ = templ;
            this.twriters = twriters;
            this.saveTo = saveTo;
            this.userData = userData;
            this.baseCL = baseCL;
        }

        /**
         * Runs the core generation for another root with the stored writers, so its output follows
         * what is already written. Unlike the core method, failures here are only logged and not
         * rethrown.
         */
        public void generate(Requirement rootReq) {
            try {
                generateReport(rootReq, templ, twriters, saveTo, userData, baseCL, this);
            } catch (Exception e) {
                RLogger.logInfo(CoreUtils.getTrace(e));
            }
        }

        public void registerFile(String file) {
            repFiles.add(file);
        }

        public Set<TreeDB> getGenerated() {
            return treeDBs;
        }

        public void markGenerated(TreeDB db) {
            treeDBs.add(db);
        }
    }

    /**
     * Has no effect when no previous output exists. Otherwise the old file's content goes to
     * RequalityCLI, which deletes the images it references under saveTo.
     */
    public static void clearOldImages(File f, String saveTo) {
        if (!f.exists())
            return;
        String fc = RequalityCLI.getFileContent(f);
        RequalityCLI.deleteOldImages(fc, null, null, saveTo);
    }

    private static void hideInstancers(TreeNode node, List<TreeNode> hidden) {
        if (node == null) return;
        TreeDB root = node.getTreeDB();
        // A node of a non-virtual DB is looked up in the virtual tree named by its VRoot UUID, or
        // else in its root tree, so collapsing acts on the tree the node is shown in; a virtual DB
        // is used as it is.
        if (!root.isVirtual()) {
            UUID uid = node.getVRoot();
            if (uid != null) {
                root = Instantiator.getExistVirtualTreeDB(root, uid);
            } else root = Instantiator.getRootTree(root);
        }
        node = root.getNode(node.getUUId());
        // A node missing from the chosen tree, or one without a type, is logged as "NF!" and its
        // subtree is skipped.
        if ((node == null) || (node.getType() == null)) {
            RLogger.logInfo("NF!");
            return;
        }

        if (node != null) {
            if (node.getType().equals("VirtualNode")) {
                // Only expanded nodes are collapsed and recorded; commitAttributes stores the
                // collapsed state on the node.
                if (!((VirtualNode) node).isCollapsed()) {
                    ((VirtualNode) node).collapse();
                    hidden.add(node);
                    node.commitAttributes();
                }
            }
        }
        if (node != null) {
            // Each child is resolved in the current node's DB, and the recursion again maps it
            // into its proper tree.
            for (UUID childUUID : node.getWorkChildrenUUIDs()) {
                hideInstancers(node.getTreeDB().getNode(childUUID), hidden);
            }
        }
    }

    /**
     * Renders each template file into its writer from twriters, flushing each writer after its
     * template whether or not it succeeds; the writers stay open, so a nested generation through
     * the helper can write into them. Exceptions are logged and rethrown, which stops the
     * remaining templates. The nodes collapsed by hideInstancers stay collapsed afterwards.
     */
    public static void generateReport(Requirement rootReq, Template templ, Map<TemplateFile, Writer> twriters, String saveTo, Map<String, Object> userData, ClassLoader baseCL, ReportGenHelper reportGenHelper) throws Exception {
        if (rootReq == null) throw new RuntimeException("Root node is null!");
        List<TreeNode> hidden = new ArrayList<>();
        hideInstancers(rootReq, hidden);
        Configuration cfg = new Configuration();
        cfg.setObjectWrapper(new DefaultObjectWrapper());
        // getReportPath must return a URI string, since it goes through URI.create.
        cfg.setDirectoryForTemplateLoading(new File(URI.create(templ.getReportPath())));

        for (TemplateFile templateFile : templ.getTemplates()) {
            Writer writer = twriters.get(templateFile);
            try {
                // Each template gets a fresh copy of userData, so entries don't carry over between
                // templates or into the caller's map. Fixed keys such as "report", "root" and
                // "utils" are put later and override user entries with the same name.
                Map<String, Object> data = new HashMap<>(userData);
                // A non-empty data class is instantiated through baseCL; its map is merged in and
                // the object itself becomes "report".
                if (templateFile.getDataClass().length() > 0) {
                    IReportDataSource repObject = templateFile.instanceDataObject(baseCL);
                    data.putAll(repObject.getData());
                    data.put("report", repObject);
                } else {
                    data.put("report", new ReportTools());
                }
                data.put("reportLocation", saveTo);
                data.put("rootReq", rootReq);
                data.put("root", rootReq.getTreeDB().getRootNode());
                data.put("utils", new ReportUtils(rootReq.getTreeDB(), rootReq, templateFile));
                CoverageStorage coverageStorage;
                // A "coverageStorageType" from user data or the data source picks a registered
                // source, whose comma-separated settings are split ("a,b" gives ["a","b"]). An
                // unknown type falls back to CoverageFromFile without settings. With no type
                // given, CoverageFromFile gets coverageFilePath as its only setting when present.
                // Non-String values fail at the casts.
                if (data.containsKey("coverageStorageType")) {
                    String type = (String) data.get("coverageStorageType");
                    String settings = (String) data.get("coverageStorageSettings");
                    ICoverageStorageSource coverageSource = API.getCoverageSource(type);
                    if (coverageSource != null) {
                        coverageStorage = CoverageStorage.getStorage(rootReq.getTreeDB(), coverageSource);
                        if (settings != null)
                            coverageStorage.setSettings(settings.split(","));
                    } else {
                        coverageStorage = CoverageStorage.getStorage(rootReq.getTreeDB(), new CoverageFromFile());
                    }
                } else {
                    coverageStorage = CoverageStorage.getStorage(rootReq.getTreeDB(), new CoverageFromFile());
                    if (data.containsKey("coverageFilePath")) {
                        coverageStorage.setSettings(new String[]{(String) data.get("coverageFilePath")});
                    }
                }
                data.put("coverage", coverageStorage);

                freemarker.template.Template freemarkerTemplate = cfg.getTemplate(templateFile.getTemplatePath(), "UTF-8");
                // The revision statistics stand beside the root node of the project's own tree:
                // a virtual DB (report instance) is first replaced by its root tree.
                TreeDB db = rootReq.getTreeDB();
                if (db.isVirtual())
                    db = Instantiator.getRootTree(db);
                // Progress is built from the resource path of the root tree's root node and from
                // saveTo.
                Progress progress = new Progress(db.getRootNode().getNodeResourcesPath(), saveTo);
                data.put("progress", progress);
                // useStat is a static field set by the public overloads, so concurrent generations
                // with different overloads affect each other. Without a registered statistics
                // class (the services) the CLI statistics stand in.
                if (useStat && SharedConsts.statManClass != null) {
                    Class<?> statManClass = SharedConsts.statManClass;
                    if (statManClass != null) {
                        // The statistics class is looked up at runtime and must offer a
                        // constructor taking (CoverageStorage, TreeDB, URI).
                        Object statManager = statManClass.getConstructor(CoverageStorage.class, TreeDB.class, URI.class).newInstance(coverageStorage, db, db.getRootNode().getNodeResourcesPath());
                        data.put("statman", statManager);
                    }
                } else {
                    // Also used when useStat is true but no statistics class is registered.
                    StatisticManagerCLI statManager = new StatisticManagerCLI(rootReq, coverageStorage);
                    data.put("statman", statManager);

                }
                data.put("userData", userData);
                data.put("coreUtils", new CoreUtils());
                data.put("generator", reportGenHelper);
                freemarkerTemplate.process(data, writer);
                // Coverage is saved only when the storage has settings for rootReq. With saveTo
                // "out" and output "index.html", it goes to "out/index.html_lastCov.xml".
                if (coverageStorage.getSettings(rootReq) != null) {
                    coverageStorage.saveCoverageToFile(saveTo + "/" + templateFile.getOutputFileName(rootReq.getTreeDB()) + "_lastCov.xml");
                }
            } catch (Exception e) {
                RLogger.logInfo(CoreUtils.getTrace(e));
                // Rethrowing ends the loop, so later templates are not rendered; the finally block
                // still flushes this writer.
                throw e;

            } finally {
                writer.flush();
            }
        }
    }

    /**
     * Opens a UTF-8 file writer per template under saveTo, which must be a URI string because it
     * goes through URI.create. Images referenced by a previous output file are deleted first. All
     * writers are closed in the finally block.
     */
    public static void generateReport(Requirement rootReq, Template templ, String saveTo, Map<String, Object> userData, ClassLoader baseCL) throws Exception {
        Map<TemplateFile, Writer> writers = new HashMap<>();
        try {
            for (TemplateFile templateFile : templ.getTemplates()) {
                // With saveTo "file:/out" and output name "index.html", the URI becomes
                // "file:/out/index.html". clearOldImages receives saveTo with a trailing slash.
                File outFile = new File(URI.create(saveTo + "/" + templateFile.getOutputFileName(rootReq.getTreeDB())));
                clearOldImages(outFile, saveTo + "/");
                outFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(outFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                writers.put(templateFile, osw);
            }
            // The helper shares this writers map, so nested generation writes into these files
            // before they are closed.
            generateReport(rootReq, templ, writers, saveTo, userData, baseCL, new ReportGenHelper(templ, writers, saveTo, userData, baseCL));
        } finally {
            // Also runs when opening a later file fails, closing the writers already opened.
            for (Writer w : writers.values()) w.close();
        }
    }

    public static void generateReport(Requirement rootReq, Template templ, String saveTo, Map<String, Object> userData) throws Exception {
        // false makes the core method use StatisticManagerCLI, and the system class loader
        // instantiates data classes.
        useStat = false;
        generateReport(rootReq, templ, saveTo, userData, ClassLoader.getSystemClassLoader());
    }

    public static void generateReport(Requirement rootReq, Template templ, Map<TemplateFile, Writer> twriters, String saveTo, Map<String, Object> userData) throws Exception {
        // true lets a registered statistics class replace the CLI one; cl is the same system class
        // loader passed directly.
        useStat = true;
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        generateReport(rootReq, templ, twriters, saveTo, userData, ClassLoader.getSystemClassLoader(), new ReportGenHelper(templ, twriters, saveTo, userData, cl));
    }

}
