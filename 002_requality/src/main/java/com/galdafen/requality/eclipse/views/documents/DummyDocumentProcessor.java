/*
 * Asks the user for a location limit, then copies an XHTML stream event by event, registering a
 * new requirement and document location for each text event until the limit is passed. The dialog
 * runs through Display.syncExec, so the job thread waits for the answer before parsing starts.
 * Each registered requirement is a child of rootNode, with a random UUID as id and as name, and is
 * linked to a Location created under the document docId. Wrapped text gets a span classed with its
 * location id, and the first non-blank text of the whole stream also gets the anchor. Returns
 * false on cancel and true once the whole stream is written.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DummyDocumentProcessor extends DocumentProcessor {

    /**
     * Static, so one value is shared by every instance and stays set between runs; process
     * overwrites it from the dialog each time.
     */
    private static int limit = 100;

    public static void setLimit(int lim) {
        limit = lim;
    }

    protected boolean process(String docId, Reader in, Writer out, TreeNode rootNode, PrintStream ps) throws IOException {

        // The dialog is opened on the UI thread, since processing runs in a job.
        final String[] value = { null };
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                // Both the initial text and the validator are null, so any string, including an
                // empty one, can be confirmed.
                InputDialog lim = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Location limit", "Set limit:", null, null);

                lim.open();
                value[0] = lim.getValue();
            }
        });
        // A cancelled dialog gives null: nothing is generated and the document text is kept.
        if (value[0] == null)
            return false;
        // The typed text is parsed as a decimal integer before the limit is replaced.
        setLimit(new Integer(value[0]));

        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are switched off, so the reader resolves nothing outside the given
            // stream.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader reader = inputFactory.createXMLEventReader(in);
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
            XMLEventFactory eventFactory = XMLEventFactory.newInstance();

            int chIndex = 0;
            int count = 0;
            Requirement req = null;
            Location location = null;
            String locationId = null;

            while (reader.hasNext()) {
                XMLEvent event = (XMLEvent) reader.next();
                // count is checked before it is raised, so limit+1 text events are processed: with
                // limit 2, the events seen at count 0, 1 and 2 create locations, and from the
                // fourth text event on everything passes through untouched.
                if (count > limit) {
                    writer.add(event);
                } else {

                    if (event.isCharacters()) {
                        String data = event.asCharacters().getData();
                        // register new location

                        Requirement parent = (Requirement) rootNode;
                        // Every text event within the limit creates a location, including
                        // whitespace-only ones that end up unwrapped below.
                        req = (Requirement) parent.createChild(UUID.randomUUID().toString());
                        Document doc = (Document) req.getTreeDB().getNode(docId);
                        location = (Location) doc.createChild(UUID.randomUUID().toString(), "Location");
                        locationId = location.getId().toString();
                        req.addLocation(location.getQualifiedId());
                        req.setName(UUID.randomUUID().toString());
                        req.saveAttributes();
                        count++;

                        // chIndex is never reset: blank events before the first non-blank one
                        // stay unwrapped, and only that first non-blank event gets the anchor.
                        if (chIndex == 0) {
                            if (data.trim().length() > 0) {
                                chIndex++;
                            }
                        } else {
                            chIndex++;
                        }

                        if (chIndex > 0) {
                            writer.add(eventFactory.createStartElement("", "", "span"));
                            writer.add(eventFactory.createAttribute("class", "requality_text id_" + locationId));
                            if (chIndex == 1) {
                                writer.add(eventFactory.createStartElement("", "", "a"));
                                // insert text location identification anchor
                                writer.add(eventFactory.createAttribute("name", locationId));
                                writer.add(eventFactory.createAttribute("id", "id_" + locationId));
                                writer.add(eventFactory.createAttribute("class", "requality_id"));
                                writer.add(eventFactory.createEndElement("", "", "a"));
                            }
                            // The original text event sits inside the span, after the anchor if
                            // there is one, so the visible text is unchanged.
                            writer.add(event);
                            writer.add(eventFactory.createEndElement("", "", "span"));
                        } else {
                            writer.add(event);
                        }
                    } else {
                        writer.add(event);

                    }

                }
            }
            // Events are added to the writer in input order, so the output is the input plus the
            // inserted span and a elements.
            writer.flush();
            return true;
        } catch (Throwable e) {
            // Any failure, including a wrong node type in the casts, reaches the caller as an
            // IOException with the cause kept.
            throw new IOException(e);
        }
    }

}
