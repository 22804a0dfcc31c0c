/*
 * Holds one template entry from a report's template.xml: the template path, an output name pattern
 * and a data class name, plus the read-only and global flags copied from the report element.
 * instanceDataObject loads that class from the classes directory under the report path, creates it
 * once and caches the instance. setDataObject can set an instance beforehand, and then no class is
 * loaded.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.TreeDB;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Template can consists of template files that can be transformated into particular reports
 */

public class TemplateFile {
    private IReportDataSource dataObject;
    private String templatePath;
    private String outputFile;
    private String dataClass;
    private String reportPath;
    private boolean readOnly;
    private boolean isGlobal;

    public TemplateFile(String reportPath, String templatePath, String outputFile, String dataClass, boolean readOnly, boolean global) {
        this.isGlobal = global;
        this.reportPath = reportPath;
        this.templatePath = templatePath;
        this.outputFile = outputFile;
        this.dataClass = dataClass;
        this.readOnly = readOnly;
    }

    public String getDataClass() {
        return dataClass;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getOutputFileName(TreeDB db) {
        // Every "{project_name}" is replaced by the database's resource name, so
        // "{project_name}_req.html" for a resource named "demo" gives "demo_req.html".
        return outputFile.replace("{project_name}", db.getResName());
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public boolean getIsGlobal() {
        return isGlobal;
    }

    public IReportDataSource instanceDataObject() throws
            InstantiationException, IllegalAccessException, ClassNotFoundException {
        return instanceDataObject(ClassLoader.getSystemClassLoader());
    }

    public IReportDataSource instanceDataObject(ClassLoader baseClassLoader) throws
            InstantiationException, IllegalAccessException, ClassNotFoundException {

        if (dataObject != null) {
            return dataObject;
        }

        URL[] classPaths = null;
        try {
            // The classes directory is the only search path added to the loader.
            classPaths = new URL[]{new File(URI.create(reportPath + "/classes")).toURI().toURL()};
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The new loader asks baseClassLoader first, so classes visible there take precedence over
        // those in the classes directory.
        URLClassLoader loader = URLClassLoader.newInstance(classPaths, baseClassLoader);
        // The loader stays open once the data object exists, since it may load further classes lazily.
        boolean loaded = false;
        try {
            Class<IReportDataSource> dataClassType = (Class<IReportDataSource>) loader.loadClass(getDataClass());
            // The class needs an accessible no-argument constructor; if loading or construction
            // throws, loaded stays false and the finally block closes the loader before the
            // exception propagates.
            dataObject = dataClassType.newInstance();
            loaded = true;
        } finally {
            if (!loaded) {
                try {
                    loader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dataObject;
    }

    public void setDataObject(IReportDataSource dataObject) {
        this.dataObject = dataObject;
    }

}
