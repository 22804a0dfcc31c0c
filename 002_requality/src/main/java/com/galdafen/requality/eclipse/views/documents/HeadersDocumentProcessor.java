/*
 * Builds a requirement tree from the h1 to h7 headings of an XHTML stream while copying the stream
 * with each heading's text marked. Every heading start creates a numbered child requirement and a
 * new Location in document docId, linked to each other. Two stacks keep the current parent per
 * heading depth and the last child number used under it. Text inside the heading is gathered as
 * the name and wrapped in spans keyed by the location id, with the first non-blank run also
 * getting an anchor. The heading's end sets the requirement name and the description of the hidden
 * location, and everything outside headings passes through unchanged.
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
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;

public class HeadersDocumentProcessor extends DocumentProcessor {

    protected boolean process(String docId, Reader in, Writer out, TreeNode rootNode, PrintStream ps) throws IOException {
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader reader = inputFactory.createXMLEventReader(in);
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
            XMLEventFactory eventFactory = XMLEventFactory.newInstance();
            // 0 means outside a heading and 1 to 7 is the level of the open heading; it gates text
            // collection below.
            int headLevel = 0;
            int chIndex = 0;

            // rootNodes.get(i) is the requirement of the latest heading of level i, with the root
            // at index 0 and null for skipped levels; ids.get(i+1) counts the children created
            // under rootNodes.get(i).
            Stack<Requirement> rootNodes = new Stack<Requirement>();
            Stack<Integer> ids = new Stack<Integer>();
            rootNodes.push((Requirement) rootNode);
            ids.push(0);

            Requirement req = null;
            Location location = null;
            String locationId = null;
            String name = null;

            while (reader.hasNext()) {
                XMLEvent event = (XMLEvent) reader.next();
                if (event.isStartElement()) {
                    String tagName = event.asStartElement().getName().getLocalPart();
                    int hl = headLevel(tagName);
                    if (hl > 0) {
                        // starting new location

                        headLevel = hl;
                        // Example: after h1 then h3, rootNodes is [root, r1, null, r1's child]; a
                        // following h2 cuts it to [root, r1] and ids to three slots, and the loop
                        // finds r1 at index 1, raises ids[2] from 1 to 2 and creates child "2" of
                        // r1.
                        rootNodes.setSize(headLevel);
                        ids.setSize(headLevel + 1);
                        Requirement parent = null;
                        Integer id = null;
                        for (int i = rootNodes.size() - 1; i >= 0; i--) {
                            parent = rootNodes.get(i);
                            if (parent != null) {
                                id = ids.get(i + 1);
                                id = (id != null ? id : 0) + 1;
                                ids.set(i + 1, id);
                                break;
                            }
                        }

                        // The id is the counter as a string, so children of one parent are
                        // numbered 1, 2, 3 in order of appearance, whatever their heading level.
                        req = (Requirement) parent.createChild("" + id);
                        // Pushed at index headLevel, so deeper headings that follow find it as
                        // their parent.
                        rootNodes.push(req);
                        Document doc = (Document) req.getTreeDB().getNode(docId);
                        location = (Location) doc.createChild(UUID.randomUUID().toString(), "Location");
                        locationId = location.getId().toString();
                        req.addLocation(location.getQualifiedId());
                        name = "";
                        // Reset for each heading, so each heading's first non-blank run gets its
                        // own anchor.
                        chIndex = 0;
                    }

                    writer.add(event);

                } else {
                    if (event.isEndElement()) {
                        String tagName = event.asEndElement().getName().getLocalPart();
                        int hl = headLevel(tagName);
                        if (hl > 0) {
                            // stop location
                            headLevel = 0;
                            // Whitespace runs collapse to single spaces and the ends are trimmed,
                            // so a heading broken over lines gets a one-line name.
                            name = name.replaceAll("\\s+", " ").trim();
                            req.setName(name);
                            req.saveAttributes();
                            location.setDescription(name);
                            // The location is hidden, and its description repeats the requirement
                            // name.
                            location.setHidden(true);
                            location.saveAttributes();
                            location = null;
                            req = null;
                            name = null;
                        }
                        writer.add(event);
                    } else

                    if (event.isCharacters()) {

                        String data = event.asCharacters().getData();

                        if (headLevel > 0) {
                            // Text is collected and wrapped only from the first non-blank run on;
                            // that run gets the anchor.
                            if (chIndex == 0) {
                                // Blank runs before the first non-blank one stay outside the span
                                // and the name; every later run, blank or not, is wrapped and
                                // collected.
                                if (data.trim().length() > 0) {
                                    chIndex++;
                                }
                            } else {
                                chIndex++;
                            }

                            if (chIndex > 0) {
                                name += data;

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
                                // The original text event is kept inside the span, after the
                                // anchor if there is one, so the visible text does not change.
                                writer.add(event);
                                writer.add(eventFactory.createEndElement("", "", "span"));
                            } else {
                                writer.add(event);
                            }

                        } else {
                            writer.add(event);
                        }

                    } else {
                        writer.add(event);
                    }
                }
            }

            writer.flush();
            writer.close();
            return true;
        } catch (

        Throwable e)

        {
            // Any failure, including a wrong node type in the casts, is rethrown as an IOException
            // with the cause kept.
            throw new IOException(e);
        }
    }

    /**
     * Returns the level 1 to 7 for h1 to h7 with either case of h, and 0 for every other tag, so 0
     * doubles as "not a heading".
     */
    private int headLevel(String tagName) {
        if (tagName.length() != 2) {
            return 0;
        }
        char h = tagName.charAt(0);
        if (h != 'h' && h != 'H') {
            return 0;
        }
        // Subtracting '0' turns the second character into a number, so "hr" gives 66 and "h0"
        // gives 0, both rejected below.
        int headLevel = tagName.charAt(1) - '0';
        if (headLevel < 1 || headLevel > 7) {
            return 0;
        }
        return headLevel;
    }

}
