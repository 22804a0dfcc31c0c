/*
 * Turns an XHTML stream into a requirement tree that follows its h1 to h7 headings and outermost
 * p, ol and ul blocks, while marking their text in the copied output. Each heading or outermost
 * block creates a numbered child requirement with an _order attribute and a new Location in
 * document docId. Two stacks track the current parent at each heading depth and the last child
 * number used under it. Text inside a heading or block is collected as the location name and
 * wrapped in spans keyed by the location id, with one anchor at its first non-blank run. Heading
 * ends name the requirement and hide the location; block ends leave the requirement unnamed.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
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

public class HTMLStructureDocumentProcessor extends DocumentProcessor {

    protected boolean process(String docId, Reader in, Writer out, TreeNode rootNode, PrintStream ps) throws IOException {
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader reader = inputFactory.createXMLEventReader(in);
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
            XMLEventFactory eventFactory = XMLEventFactory.newInstance();
            // -1 means outside any location, 0 inside a block, and 1 to 7 inside a heading of that
            // level; character events are only collected when it is 0 or more.
            int headLevel = -1;
            int chIndex = 0;
            // Nesting depth of p/ol/ul blocks; only the outermost block becomes a location.
            int blockDepth = 0;

            // rootNodes.get(i) is the requirement opened by the last heading of level i, with the
            // root at index 0 and null where a level was skipped; ids.get(i+1) holds the last
            // child number used under rootNodes.get(i).
            Stack<Requirement> rootNodes = new Stack<Requirement>();
            Stack<Integer> ids = new Stack<Integer>();
            rootNodes.push((Requirement) rootNode);
            ids.push(0);

            Requirement req = null;
            Location location = null;
            String locationId = null;
            String name = null;
            // Raised for every requirement created, so _order records document order across
            // headings and blocks.
            int order = 0;

            while (reader.hasNext()) {
                XMLEvent event = (XMLEvent) reader.next();
                if (event.isStartElement()) {
                    String tagName = event.asStartElement().getName().getLocalPart();
                    int hl = headLevel(tagName);
                    if (hl > 0) {
                        // starting new location

                        headLevel = hl;
                        // Truncating drops deeper headings, and padding leaves nulls for skipped
                        // levels. Example from the root alone: an h2 gives rootNodes [root, null]
                        // and ids [0, null, null]; the loop skips index 1, takes root, sets ids[1]
                        // to 1 and creates child "1", pushed at index 2. A following h3 creates
                        // child "1" of that requirement; a later h2 cuts back to [root, null] and
                        // creates root's child "2".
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

                        // Ids only need to differ among one parent's children, so the requirement
                        // id is the counter value as a string.
                        req = (Requirement) parent.createChild("" + id);
                        req.putAttribute(new Attribute(req, AttributeType.INT, "_order", order++));
                        rootNodes.push(req);
                        Document doc = (Document) req.getTreeDB().getNode(docId);
                        location = (Location) doc.createChild(UUID.randomUUID().toString(), "Location");
                        locationId = location.getId().toString();
                        req.addLocation(location.getQualifiedId());
                        name = "";
                        chIndex = 0;
                    } else {
                        // blockDepth is raised only for p, ol and ul, and only the start that
                        // takes it from 0 to 1 opens a location, so a p inside a list adds its
                        // text to the list's location.
                        if (hl == 0 && blockDepth++ == 0) {
                            headLevel = hl;
                            // The top of rootNodes is the requirement of the latest heading, or
                            // the root, so the block becomes its child and shares the ids counter
                            // with its subheadings; the counter slot is created if this parent had
                            // no children yet.
                            int level = rootNodes.size();
                            Requirement parent = rootNodes.get(level - 1);
                            if (ids.size() < level + 1)
                                ids.setSize(level + 1);
                            Integer id = ids.get(level);
                            id = (id != null ? id : 0) + 1;
                            ids.set(level, id);
                            req = (Requirement) parent.createChild("" + id);
                            req.putAttribute(new Attribute(req, AttributeType.INT, "_order", order++));
                            Document doc = (Document) req.getTreeDB().getNode(docId);
                            location = (Location) doc.createChild(UUID.randomUUID().toString(), "Location");
                            locationId = location.getId().toString();
                            req.addLocation(location.getQualifiedId());
                            name = "";
                            chIndex = 0;
                        }
                    }

                    // Start tags are always copied first, so the inserted spans land inside the
                    // element.
                    writer.add(event);

                } else {
                    if (event.isEndElement()) {
                        String tagName = event.asEndElement().getName().getLocalPart();
                        int hl = headLevel(tagName);
                        if (hl > 0) {
                            // stop location
                            headLevel = -1;
                            // Whitespace runs collapse to single spaces and the ends are trimmed,
                            // so a heading split over lines gives a one-line name.
                            name = name.replaceAll("\\s+", " ").trim();
                            req.setName(name);
                            req.saveAttributes();
                            location.setDescription(name);
                            // Only heading locations are hidden; block locations stay visible.
                            location.setHidden(true);
                            location.saveAttributes();
                            location = null;
                            req = null;
                            name = null;
                        } else {

                            // Only the close that brings blockDepth back to 0 ends the location,
                            // matching the start rule above.
                            if (hl == 0 && --blockDepth == 0) {
                                // stop location
                                headLevel = -1;
                                req.setName("");
                                req.saveAttributes();
                                // The block's description is its collected text as written,
                                // without the whitespace collapsing used for headings.
                                location.setDescription(name);
                                location.saveAttributes();
                                location = null;
                                req = null;
                                name = null;
                            }
                        }
                        writer.add(event);
                    } else

                    if (event.isCharacters()) {

                        String data = event.asCharacters().getData();

                        // Text outside headings and outermost blocks, including text after a
                        // location has ended, is copied unchanged.
                        if (headLevel >= 0) {
                            // Text is collected and wrapped only from the first non-blank run on.
                            // chIndex is raised again after every wrapped run, so only the first
                            // non-blank run of the location gets the anchor.
                            if (chIndex == 0) {
                                if (data.trim().length() > 0) {
                                    chIndex++;
                                }
                            } else {
                                chIndex++;
                            }

                            if (chIndex > 0) {
                                // Blank runs before the first non-blank one are left out of the
                                // name as well as out of the spans.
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
                                writer.add(event);
                                writer.add(eventFactory.createEndElement("", "", "span"));
                                chIndex++;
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
            return true;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Maps a tag name, ignoring case, to 0 for p, ol and ul, to n for h1 to h7, and to -1
     * otherwise.
     */
    private int headLevel(String tagName) {
        if ("p".equalsIgnoreCase(tagName)) {
            return 0;
        }
        if ("ol".equalsIgnoreCase(tagName)) {
            return 0;
        }
        if ("ul".equalsIgnoreCase(tagName)) {
            return 0;
        }

        if (tagName.length() != 2) {
            return -1;
        }
        char h = tagName.charAt(0);
        if (h != 'h' && h != 'H') {
            return -1;
        }
        // The digit is read by subtracting '0', so "hr" gives 66 and "h0" gives 0, both rejected
        // by the range check.
        int headLevel = tagName.charAt(1) - '0';
        if (headLevel < 1 || headLevel > 7) {
            return -1;
        }
        return headLevel;
    }

}
