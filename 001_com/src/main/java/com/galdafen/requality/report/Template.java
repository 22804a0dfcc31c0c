/*
 * Reads a report template's template.xml with a StAX event reader and acts on each start element
 * as it arrives. A report element sets the id, the name and the read-only and global flags, a
 * template element adds a TemplateFile, file and dir elements copy resources, and gui, button and
 * label elements build a map of GUI element descriptions. Because the flags are read when each
 * TemplateFile is made, a report element only affects template elements that come after it.
 * reportPath, a URI string for the template directory, is fixed at construction and used both for
 * the XML and for each TemplateFile.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.RLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Template consists of template files that can be transformed into particular reports
 */

public class Template {

    private static final QName TEMPLATE = new QName("template");
    private static final QName FILE = new QName("file");
    private static final QName DIR = new QName("dir");
    private static final QName REPORT = new QName("report");
    private static final QName SOURCE = new QName("source");
    private static final QName LOCATION = new QName("location");
    private static final QName DATACLASS = new QName("class");
    private static final QName READONLY = new QName("read-only");
    private static final QName GUI = new QName("gui");
    private static final QName BUTTON = new QName("button");
    private static final QName LABEL = new QName("label");
    private static final QName COMMAND = new QName("command");
    private static final QName TEXT = new QName("text");
    private static final QName GLOBAL = new QName("global");
    public static final String DEFAULT_ID = "com.galdafen.requality.reports.requirements";

    private String reportPath;                          // URI of the template directory
    private List<TemplateFile> templates = new ArrayList<>();
    private String id;
    private String reportName;
    private boolean isGuiStarted;
    /**
     * Counter shared by buttons and labels for their generated ids; it is only ever incremented,
     * so ids keep growing across gui elements.
     */
    private long lastGuiIndex = 0;

    /**
     * Maps generated element ids such as "button_1" to their attribute maps; each gui element
     * replaces it with a new map holding only an empty "settings" entry.
     */
    private Map<String, Map<String,String> > guiMap = new HashMap<>();
    private boolean readonly = false;
    private boolean global = false;

    public Template(String reportPath) {
        this.reportPath= reportPath;
        try {
            // The constructor loads template.xml at once; an IOException, such as for a missing
            // file, is printed and leaves the template without entries.
            load(reportPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getReportPath() {
        return reportPath;
    }

    /**
     * Loads template.xml from the report path directory.
     *
     * @param path unused; the report path of this template is used instead.
     */
    public String load(String path) throws IOException {
        // new File(URI) only accepts an absolute file: URI, so reportPath must be given in that
        // form.
        File file = new File(URI.create(reportPath + "/template.xml"));
        if (!file.exists() || !file.isFile()) {
            throw new IOException("File " + file.getPath() + " does not exist.");
        }
        // Both readers are closed in the finally block, the reader first, even when loading
        // throws.
        FileInputStream fis = new FileInputStream(file.getPath());
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");

        try {
            return load(isr);
        } finally {
            isr.close();
            fis.close();
        }
    }

    /**
     * Loads the template from reader. Copies files and directories defined in it to their locations.
     *
     * @param reader Reader with the template XML
     * @return location of the first element
     */
    public String load(Reader reader) throws IOException {
        Map<String, Object> vars = new HashMap<>();

        // first stays empty until an element returns a non-empty location, so the result is the
        // first non-empty location attribute in document order, or an empty string if there is
        // none.
        String first = "";
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are not resolved, so the XML cannot pull in outside files through
            // entity references.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader eReader = factory.createXMLEventReader(reader);

            while (eReader.hasNext()) {
                XMLEvent event = eReader.nextEvent();
                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        String res = processElem(event.asStartElement(), vars);
                        if (first.length() == 0) {
                            first = res;
                        }

                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (isGuiStarted) {
                            if (event.asEndElement().getName().equals(GUI)) {
                                isGuiStarted = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return first;
    }

    public Map<String, Map<String,String> > getGUIElements() {
        return Collections.unmodifiableMap(guiMap);
    }

    /**
     * This method handles the start element event from template XML
     *
     * @param elem an XMLEvent for this start element
     * @param vars variables map (unused)
     * @return The location attribute of this element
     */
    private String processElem(StartElement elem, Map<String, Object> vars) throws IOException {
        Attribute attr = elem.getAttributeByName(SOURCE);

        // Absent attributes become empty strings, so every branch below gets non-null values.
        String source = (attr != null ? attr.getValue() : "");
        attr = elem.getAttributeByName(LOCATION);
        String location = (attr != null ? attr.getValue() : "");
        attr = elem.getAttributeByName(DATACLASS);
        String className = (attr != null ? attr.getValue() : "");
        QName name = elem.getName();
        if (name.equals(TEMPLATE)) {
            try {
                // readonly and global hold whatever the last report element before this one set,
                // or false if there was none.
                this.templates.add(new TemplateFile(reportPath, source, location, className, readonly, global));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (name.equals(FILE)) {
            copyFile(source, location);
        } else if (name.equals(DIR)) {
            copyDir(source, location);
        } else if (name.equals(REPORT)) {
            attr = elem.getAttributeByName(new QName("id"));
            if (attr == null) {
                throw new IOException("report must have id attribute");
            }
            id = attr.getValue();
            attr = elem.getAttributeByName(new QName("name"));
            reportName = attr == null ? id : attr.getValue();

            attr = elem.getAttributeByName(READONLY);
            // Only a value equal to "true", ignoring case, sets the flag; any other value, or no
            // attribute, clears it.
            readonly = attr == null ? false : attr.getValue().toLowerCase().equals("true");
            attr = elem.getAttributeByName(GLOBAL);
            global = attr == null ? false : attr.getValue().toLowerCase().equals("true");
        } else if (name.equals(GUI)) {
            guiMap = new HashMap<>();
            Map<String,String> settings = new HashMap<>();
            guiMap.put("settings", settings);
            isGuiStarted = true;
        } else if (name.equals(BUTTON)) {
            attr = elem.getAttributeByName(COMMAND);
            lastGuiIndex++;

            HashMap<String, String> params = new HashMap<>();
            // The local id shadows the report id field. A QName without a namespace prints as its
            // local name, so the first button gets "button_1", and a button after one label gets
            // "button_2".
            String id = name + "_" + lastGuiIndex;

            params.put("_type", name.getLocalPart());
            params.put("_command", attr == null ? "" : attr.getValue());

            attr = elem.getAttributeByName(TEXT);
            // Without a text attribute the generated id is used as the text.
            params.put("_text", attr == null ? id : attr.getValue());

            guiMap.put(id, params);
        } else if (name.equals(LABEL)) {
            attr = elem.getAttributeByName(TEXT);
            lastGuiIndex++;

            HashMap<String, String> params = new HashMap<>();
            String id = name + "_" + lastGuiIndex;

            params.put("_type", name.getLocalPart());
            params.put("_text", attr == null ? id : attr.getValue());

            guiMap.put(id, params);
        }

        return location;
    }

    /**
     * Copy all files and directories from source directory in location directory.
     *
     * @param source   Path to source directory
     * @param location Path to location directory
     * @return false if the source directory does not exist
     */
    public boolean copyDir(String source, String location) {
        String fileSeparator = System.getProperty("file.separator");
        // Slashes in source and backslashes in location become the platform separator; otherwise
        // both are used as given, so relative paths resolve against the working directory.
        source = source.replace("/", fileSeparator);
        location = location.replace("\\", fileSeparator);

        boolean result = true;

        // Create destination directory if it does not exist
        File loc = new File(location);
        // The destination is created before the source is checked, so it exists even when nothing
        // is copied.
        if (!loc.exists()) {
            loc.mkdirs();
        }

        File dir = new File(source);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                String filePath = file.getPath();
                String locPath = (new File(location, file.getName())).getPath();
                if (file.isDirectory()) {
                    // Results of nested copies are not combined, so the return is false only when
                    // the top-level source directory is missing.
                    copyDir(filePath, locPath);
                } else {
                    copyFile(filePath, locPath);
                }
            }
        } else {
            System.err.println("Directory " + dir.getPath() + " does not exist.");
            result = false;
        }

        return result;
    }


    /**
     * Copy file from source to location
     *
     * @param source   File to copy
     * @param location Path of destination file
     * @return false if an exception occurred
     */
    public boolean copyFile(String source, String location) {
        boolean result = true;

        try {
            String fileSeparator = System.getProperty("file.separator");
            source = source.replace("/", fileSeparator);
            location = location.replace("\\", fileSeparator);

            File inFile = new File(source);
            if (inFile.exists() && inFile.isFile()) {
                File outFile = new File(location);

                // An existing destination is deleted and then written afresh; if the delete fails,
                // the file still exists and the copy is skipped with a message.
                if (outFile.exists()) {
                    System.err.println("File " + outFile.getPath() + " already exists.");
                    outFile.delete();
                }

                if (!outFile.exists()) {
                    // Copy file to destination directory
                    RLogger.logInfo("Creating input stream from file: " + inFile.getPath());
                    InputStream in = new FileInputStream(inFile);
                    OutputStream out = new FileOutputStream(outFile);
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // writes only the len bytes actually read into the 1024-byte buffer.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } else {
                    System.err.println("Cannot delete file " + outFile.getPath() + ".");
                }
            } else {
                // A missing source only prints a message; the result stays true.
                System.err.println("File " + inFile.getPath() + " does not exist.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Loads template from XML
     *
     * @param path to the template directory.
     * @param r  Reader with the template XML
     * @return Template object
     */
    static public Template fromXml(String path, Reader r) throws IOException {
        // The constructor already loads template.xml from path, so the entries read from r are
        // added to those.
        Template result = new Template(path);
        result.load(r);
        return result;
    }

    /**
     * Returns the live list, so callers see and can change the template's entries.
     */
    public List<TemplateFile> getTemplates() {
        return templates;
    }

    public String getId() {
        return id;
    }

    public boolean getReadOnly() {
        return readonly;
    }

    public boolean getIsGlobal() {
        return global;
    }

    public String getName() {
        return reportName;
    }
}
