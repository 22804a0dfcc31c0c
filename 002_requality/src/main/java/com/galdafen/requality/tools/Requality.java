/*
 * Command-line entry point that acts on its first argument. "help" prints the usage text stored
 * for a command name. "convert" loads a tree database from a filesystem path, registers four node
 * types, creates a Document node named after the input file, and runs a Converter that writes HTML
 * to the document's path and stores the returned map under the requirement type root. No arguments
 * or an unknown command prints the general usage line.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class Requality {
    public static final String cmdName = "requality";

    /**
     * Maps a command name to its full usage line; filled once by the static block below.
     */
    private static Map<String, String> usages = new HashMap<String, String>();

    static {
        usages.put("report",
                "Usage: " + cmdName +
                " report <path to template> <path to additional data> <path to catalogue> <root id> <save location>"
        );
        usages.put("convert",
                "Usage: " + cmdName +
                " convert <path to database> <path to document> [<document folder qid>] [<group requirement qid>]"
        );
    }

    public static void usage() {
        log("Usage: " + cmdName + " <help|convert> [params]");
    }

    /**
     * For an unknown subject, such as the empty string passed by a bare "help", prints the general
     * usage line and then a blank line, because the builder stays empty.
     */
    public static void usageHelp(String param) {
        StringBuilder result = new StringBuilder();
        if (usages.containsKey(param)) {
            result.append(usages.get(param));
        } else {
            usage();
        }
        log(result.toString());
    }

    private static void log(String string) {
        System.out.println(string);
    }

    /**
     * Starts requality processing
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            usage();
            return;
        }
        System.out.println("Welcome to Requality console mode! Process started...");
        if ("help".equals(args[0])) {
            String subj = args.length > 1 ? args[1] : "";
            usageHelp(subj);
            return;
        }
        if ("convert".equals(args[0])) {
            // Accepts three to five arguments: the command, the database path, the document path
            // and up to two qualified ids, so "convert db.xml" (length 2) prints the convert
            // usage.
            if (args.length <= 2 || args.length >= 6) {
                usageHelp("convert");
                return;
            }
            String pathToDB = args[1];
            String pathToDoc = args[2];
            // Copies arguments from index 3 on, giving an array of zero to two entries.
            String[] qids = new String[args.length - 3];
            for (int i = 3; i < args.length; i++) {
                qids[i - 3] = args[i];
            }

            File inFile = new File(pathToDoc);
            TreeDB db = TreeDB.load(new FSStorage(new File(pathToDB).toURI().toString()));
            // Node types are registered before any node is fetched or created below.
            db.addNodeType("Requirement", Requirement.class);
            db.addNodeType("Location", Location.class);
            db.addNodeType("DocFolder", DocFolder.class);
            db.addNodeType("Document", Document.class);

            // The casts expect the type root nodes to already exist with these classes; a
            // different node class would throw ClassCastException.
            Requirement groupNode = (Requirement)db.getNode(Requirement.getTypeRootQId());
            DocFolder folderNode = (DocFolder)db.getNode(Document.getTypeRootQId());
            Document doc = (Document)folderNode.createChild(inFile.getName(), "Document");

            Converter c = new Converter();
            try {
                // Parent directories are created first because FileWriter fails when the directory
                // is missing.
                new File(doc.getHTMLPath()).getParentFile().mkdirs();
                Writer out = new FileWriter(new File(doc.getHTMLPath()));
                Map<String, String[]> result = c.convert(new FileReader(inFile), out);
                // Runs only after convert has returned, linking its result to the new document's
                // qualified id.
                c.store(result, doc.getQualifiedId(), db, groupNode);
                System.out.println("OK");
            } catch (IOException e) {
                System.out.println("ERROR");
                e.printStackTrace();
            }
            return;
        }
        usage();
    }

    /**
     * Copies the whole file by transferring source.size() bytes starting at position 0, creating
     * the destination first if it does not exist.
     */
    public static void copyfile(String srFile, String dtFile) throws IOException {
        File sourceFile = new File(srFile);
        File destFile = new File(dtFile);
        if(!destFile.exists()) {
            destFile.createNewFile();
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    public static String htmlEscape(String str) {
        // Ampersand is replaced first; doing it later would turn the produced entities into
        // "&amp;lt;" and "&amp;gt;". Quotes are left unchanged.
        return str.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
