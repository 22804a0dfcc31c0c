/*
 * Converts an attribute's plain string to XHTML inside a ReqIF THE-VALUE element and back. On
 * save, textToXHTML wraps the value in a div and parses it under a root that declares the
 * reqif-xhtml prefix. It then copies each top-level node into the target, where recRework prefixes
 * elements and attributes and flattens lists into br and pre elements. On load, the definition is
 * found through the reference under DEF, and xhtmlToText serializes THE-VALUE's children back to a
 * string. Because lists are flattened, a save followed by a load does not give back the original
 * list markup.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.RLogger;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XHTMLAttributeValue extends AbstractStringAttributeValue {
    public XHTMLAttributeValue(AttributeDefinition definition, String value) {
        super(definition, "XHTML");
        this.value = value;
    }

    /**
     * Serializes each child of res separately into one shared buffer, with no XML declaration. A
     * child that fails to transform is printed and left out, and a transformer that cannot be
     * created makes the method return null.
     */
    private static String xhtmlToText(Node res) {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = transFactory.newTransformer();
            StringWriter buffer = new StringWriter();
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            for (int i = 0; i < res.getChildNodes().getLength(); i++)
                try {
                    transformer.transform(new DOMSource(res.getChildNodes().item(i)),
                            new StreamResult(buffer));
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
            // The reqif-xhtml: prefix is removed everywhere. Then a leading "<div>" (5 characters)
            // and a trailing "</div>" (6 characters) are cut, and empty divs are dropped, so
            // "<div>a<br/>b</div>" becomes "a<br/>b".
            String ress = buffer.toString().trim().replace("reqif-xhtml:", "");
            if (ress.startsWith("<div>")) ress = ress.substring(5);
            if (ress.endsWith("</div>")) ress = ress.substring(0, ress.length() - 6);
            ress = ress.replace("<div/>", "");
            return ress.trim();
        } catch (TransformerConfigurationException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    private static String TAG_TV = "THE-VALUE";

    /**
     * Any exception is printed rather than thrown, so theval may be left empty or only partly
     * filled.
     */
    public static void textToXHTML(ReqIFModel model, String value, Node theval) {
        String s = "<root xmlns:reqif-xhtml=\"http://www.w3.org/1999/xhtml\">";
        // The div wrapper is added only for a non-empty value; for null or "" only what
        // htmlEncapsulate returns sits under the root.
        s += (value == null || value.isEmpty() ? "" : "<reqif-xhtml:div>");
        s += CoreUtils.htmlEncapsulate(value, true);
        s += (value == null || value.isEmpty() ? "" : "</reqif-xhtml:div>");
        s += "</root>";

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            dbf.setValidating(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document d = builder.parse(new ByteArrayInputStream(s.getBytes(Charset.forName("UTF-8"))));
            d.setStrictErrorChecking(false);
            Node n = d.getFirstChild();
            NodeList nl = n.getChildNodes();

            // Each child is deep-cloned and adopted into theval's document, because nodes of the
            // temporary parse document cannot be appended there directly.
            List<Node> nodes = new LinkedList<>();
            for (int i = 0; i < nl.getLength(); i++)
                nodes.add(nl.item(i));

            for (Node nli : nodes) {
                n = nli.cloneNode(true);
                n = theval.getOwnerDocument().adoptNode(n);
                theval.appendChild(n);
                if (!recRework(n, theval, "reqif-xhtml", model))
                    theval.removeChild(n);
            }
        } catch (Exception e) {
            if (value != null)
                RLogger.logInfo("Parsing error on '" + value + "'");
            e.printStackTrace();
        }
    }

    private static boolean recRework(Node n, Node par, String prefix, ReqIFModel model) {
        return recRework(n, par, prefix, model, 0, -1);
    }

    // Moves the node and its attributes into the prefix namespace and replaces list markup
    // with br/pre elements; returns false when the node itself has been removed.
    private static boolean recRework(Node n, Node par, String prefix, ReqIFModel model, int lilvl, int liind) {
        // Elements lacking the prefix are renamed into its namespace, and n takes the node that
        // renameNode returns; names starting with "#", such as text nodes, are left alone. par
        // must be an ancestor of n, since the upward walks below stop only at par.
        if ((n.getPrefix() == null || !n.getPrefix().equals(prefix)) && !n.getNodeName().startsWith("#"))
            n = n.getOwnerDocument().renameNode(n, model.getNamespaceURI(prefix), prefix + ":" + n.getNodeName());

        int nlvl = lilvl;
        boolean wasli = false;
        boolean deletenode = false;
        Node after = null;
        // A list item becomes a br and a pre holding a bullet, placed before n's ancestor that is
        // par's direct child. Level 1 or less gives "●", 2 gives "○", and 3 or more gives "■",
        // indented five spaces per level above 1. For example, an li in a ul nested inside another
        // ul has level 2, so it gets five spaces and then "○".
        if (n.getNodeName().endsWith("li")) {
            String ch = "●";
            if (nlvl > 1) ch = "○";
            if (nlvl > 2) ch = "■";
            for (int i = 1; i < nlvl; i++)
                ch = "     " + ch;

            Node trg = n;
            while (!par.equals(trg.getParentNode()))
                trg = trg.getParentNode();

            par.insertBefore(par.getOwnerDocument().createElement(prefix + ":br"), trg);
            Node pre = par.getOwnerDocument().createElement(prefix + ":pre");
            par.insertBefore(pre, trg);
            pre.appendChild(par.getOwnerDocument().createTextNode(ch));

            wasli = true;
            deletenode = true;
        }
        // A definition list raises the level and gets one br before it and another after its
        // contents.
        if (n.getNodeName().endsWith("dl")) {
            Node trg = n;
            nlvl++;
            while (!par.equals(trg.getParentNode()))
                trg = trg.getParentNode();

            par.insertBefore(par.getOwnerDocument().createElement(prefix + ":br"), trg);

            after = par.getOwnerDocument().createElement(prefix + ":br");
            deletenode = true;
        }
        // Terms and descriptions get a br after their contents.
        if (n.getNodeName().endsWith("dt")) {
            Node trg = n;
            while (!par.equals(trg.getParentNode()))
                trg = trg.getParentNode();
            after = par.getOwnerDocument().createElement(prefix + ":br");
            deletenode = true;
        }
        if (n.getNodeName().endsWith("dd")) {
            Node trg = n;
            while (!par.equals(trg.getParentNode()))
                trg = trg.getParentNode();
            after = par.getOwnerDocument().createElement(prefix + ":br");
            deletenode = true;
        }

        // ol and ul raise the level their items see, so the items of a top-level ul get level 1.
        if (n.getNodeName().endsWith("ol") || n.getNodeName().endsWith("ul")) {
            nlvl++;
            liind = (n.getNodeName().endsWith("ol") ? 0 : -1);
            deletenode = true;
        }

        // npar is n's ancestor directly under par, or n itself when n is already a child of par.
        Node npar = n;
        while (npar.getParentNode() != par)
            npar = npar.getParentNode();

        // A kept node sitting under a removed wrapper is moved up into par just before npar, which
        // keeps document order.
        if (n.getParentNode() != par && !deletenode)
            par.insertBefore(n, npar);

        // Except for object elements, each attribute is recreated in the prefix namespace with the
        // same value.
        if (!n.getNodeName().toLowerCase().endsWith("object")) {
            NamedNodeMap nnm = n.getAttributes();
            if (nnm != null) {
                List<Node> toa = new ArrayList<Node>();
                for (int i = 0; i < nnm.getLength(); i++) {
                    Node a = nnm.item(i);
                    Node na = n.getOwnerDocument().createAttributeNS(model.getNamespaceURI(prefix), prefix + ":" + a.getNodeName());
                    na.setNodeValue(a.getNodeValue());
                    toa.add(na);
                }
                int i = 0;
                // i stays 0 because each removal shrinks the map, so the loop ends once the map is
                // empty.
                while (nnm.getLength() > i) {
                    Node n2 = nnm.item(i);
                    if (n2.getNamespaceURI() != null)
                        nnm.removeNamedItemNS(n2.getNamespaceURI(), n2.getNodeName());
                    else
                        nnm.removeNamedItem(n2.getNodeName());
                }
                for (Node nd : toa)
                    nnm.setNamedItem(nd);
            }
        }

        // The children are copied to a list because the recursion moves and removes them, which
        // would shift a live NodeList.
        NodeList nl = n.getChildNodes();
        List<Node> nds = new LinkedList<Node>();
        for (int i = 0; i < nl.getLength(); i++)
            nds.add(nl.item(i));

        for (Node nde : nds) {
            Node rpar = n;
            // Children of a removed node are processed against par, so they are lifted into par in
            // that node's place.
            if (deletenode)
                rpar = par;
            recRework(nde, rpar, prefix, model, nlvl, liind);
        }
        if (after != null) {
            par.insertBefore(after, npar);
        }
        if (deletenode)
            n.getParentNode().removeChild(n);

        return !deletenode;

    }

    @Override
    public Element save(Node par, Document doc, ReqIFModel model) {
        // THE-VALUE is created in the namespace the model maps to the empty prefix, and
        // textToXHTML fills it.
        Element nd = super.save(par, doc, model);
        if (value != null) {
            Element val = ReqIFDefinition.createElement(doc, model.getNamespaceURI(""), TAG_TV);
            nd.appendChild(val);
            textToXHTML(model, value, val);
        }
        return nd;
    }

    /**
     * The text of the first DEF child whose name starts with DEF_TAG is the reference looked up in
     * type; an unknown or absent reference throws. A missing THE-VALUE gives a null value.
     */
    public static AbstractAttributeValue load(Node node, SpecObjectType type) {
        Node def = ReqIFModel.getFirstChild(node, DEF);
        String dval = null;
        if (def != null) {
            Node adef = def.getFirstChild();
            while (adef != null && (adef.getNodeName() == null || !adef.getNodeName().startsWith(DEF_TAG)))
                adef = adef.getNextSibling();
            if (adef != null)
                dval = adef.getTextContent();
        }
        AttributeDefinition ad = type.getAttributeDefinition(dval);
        if (ad == null)
            throw new RuntimeException("Attribute definition was not found! " + dval);

        Node vl = ReqIFModel.getFirstChild(node, TAG_TV);
        String val = null;
        if (vl != null) val = xhtmlToText(vl);
        return new XHTMLAttributeValue(ad, val);
    }

    @Override
    public String getNameSpaceTag() {
        return null;
    }

    @Override
    public Object clone() {
        // A value containing "test" is written to the info log; the copy keeps the same definition
        // and string.
        if (this.getString() != null && this.getString().contains("test")) {
            RLogger.logInfo(this.getString());
        }
        return new XHTMLAttributeValue(definition, this.getString());
    }

    @Override
    public void setString(String doorsOLECrutch) {
        value = doorsOLECrutch;
    }
}
