package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import freemarker.ext.dom.NodeModel;

/**
 * A specification document. Its XHTML text is the node resource named by "_file"; the text marks
 * each location as spans of class "requality_text id_ID", the first one holding an anchor
 * {@code <a name="ID" id="id_ID" class="requality_id"/>}. The Location nodes are its children.
 * The parsed DOM and the location order are cached until the resource changes.
 */
public class Document extends TreeNode implements Comparable<TreeNode> {
  public static final String TYPE_NAME = "Document";

  private static final String TYPE_ROOT_QID = "/Documents";

  // name of the resource holding the document text
  public static final String ATTR_FILE = "_file";

  // set on both documents of a specification update while it is in progress
  public static final String ATTR_UPDATING = "_isUpdating";

  // set on the new document once a specification update is done
  public static final String ATTR_ALREADY_UPDATED = "_alreadyUpdated";

  private static final String LOCATION_SPAN_CLASS = "requality_text";

  private static final String LOCATION_ANCHOR_CLASS = "requality_id";

  private static final String LOCATION_ID_PREFIX = "id_";

  private org.w3c.dom.Document xmlDoc;

  private Map<UUID, Integer> locationUUIdToIndex;

  public Document() {
    // Made without a tree or UUID, and no type is set here.
    super(null, null);
  }

  public Document(TreeDB db, UUID uuid) {
    super(db, uuid);
    setType(TYPE_NAME);
  }

  public static String getTypeRootQId() {
    return TYPE_ROOT_QID;
  }

  /**
   * Shown by its id alone.
   */
  @Override
  public String toString() {
    return getId();
  }

  /**
   * Documents are ordered by their qualified ids.
   */
  @Override
  public int compareTo(TreeNode o) {
    // Comparing qualified ids orders documents by their place in the tree.
    return getQualifiedId().compareTo(o.getQualifiedId());
  }

  /**
   * The resource holding the text; the document id when none was set.
   */
  public String getResourceName() {
    // With no "_file" attribute, the resource is named by the document id.
    return attrs().getStringAttributeValue(ATTR_FILE, getId());
  }

  public void setResourceName(String name) {
    // Stored as a hidden constant attribute.
    attrs().setConstAttribute(ATTR_FILE, name, Flag.HIDDEN);
  }

  /**
   * The text's file: the resource inside the node resource folder.
   */
  public URI getHTMLPath() {
    URI res = getNodeResourcesPath();
    if (res == null)
      return null;
    // Null when the node has no resource folder.
    return new File(new File(res), getResourceName()).toURI();
  }

  // ---------------------------------------------------------------- DOM

  /**
   * Parses XHTML without fetching external entities or DTDs.
   */
  public static org.w3c.dom.Document loadDOM(InputStream in) throws ParserConfigurationException, SAXException,
      IOException {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // External entities are not resolved, so parsing the text reads no other file or URL.
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // The DTD named by a DOCTYPE is not loaded. A parser that does not know one of these features
    // throws ParserConfigurationException.
    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    dbFactory.setXIncludeAware(false);
    return dbFactory.newDocumentBuilder().parse(in);
  }

  /**
   * Parses the stored text afresh, bypassing the cache. Null when the resource is missing.
   */
  public org.w3c.dom.Document loadDOM() throws ParserConfigurationException, SAXException, IOException {
    InputStream in = getResourceContent(getResourceName());
    if (in == null)
      return null;
    try {
      return loadDOM(in);
    } finally {
      // The stream is closed even when parsing fails.
      in.close();
    }
  }

  /**
   * The cached DOM, parsed from the resource on first use.
   */
  public org.w3c.dom.Document getDOM() throws ParserConfigurationException, SAXException, IOException {
    // A null result is not cached, so every call tries the resource again.
    if (xmlDoc == null)
      xmlDoc = loadDOM();
    return xmlDoc;
  }

  /**
   * The cached DOM as it is, null when none is loaded.
   */
  public org.w3c.dom.Document getXmlDoc() {
    return xmlDoc;
  }

  /**
   * Replaces the cached DOM; it reaches the resource only through saveDOMFromXMLCache or saveDOM.
   */
  public void setXmlDoc(org.w3c.dom.Document doc) {
    xmlDoc = doc;
    // The location order is derived from the DOM and is dropped with it.
    locationUUIdToIndex = null;
  }

  /**
   * Writes dom as the document text in UTF-8 and keeps it as the cached DOM. jsData goes with the
   * resource change, so an open editor can replay it on undo and redo.
   */
  public void saveDOM(String jsData, org.w3c.dom.Document dom) {
    if (dom == null)
      return;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(new DOMSource(dom), new StreamResult(out));
      ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
      setResourceContent(getResourceName(), in, jsData);
      in.close();
      // Assigned after setResourceContent, so a reset by fireNodeResourceChange during the write
      // cannot drop the new DOM.
      xmlDoc = dom;
      locationUUIdToIndex = null;
    } catch (TransformerException | IOException e) {
      RLogger.logError(CoreUtils.getTrace(e));
    }
  }

  public void saveDOMFromXMLCache() {
    // Null data: there is nothing for an editor to replay.
    saveDOM(null, xmlDoc);
  }

  /**
   * Forgets the cached DOM and location order, e.g. after the text was written from elsewhere.
   */
  public void resetUTI() {
    xmlDoc = null;
    locationUUIdToIndex = null;
  }

  public void clearCache() {
    resetUTI();
  }

  /**
   * The cache follows the text: it is dropped once the text resource has changed (also by undo and
   * redo), before the listeners hear of it.
   */
  @Override
  protected void fireNodeResourceChange(String resName, Moment m, boolean internal) {
    // Only the change of this document's own text resource, after it is done, drops the cache.
    if (m == Moment.AFTER && resName.equals(getResourceName()))
      resetUTI();
    super.fireNodeResourceChange(resName, m, internal);
  }

  /**
   * The DOM wrapped for report templates; null when it cannot be loaded.
   */
  public Object getNodeModel() {
    try {
      org.w3c.dom.Document dom = getDOM();
      if (dom == null)
        return null;
      return NodeModel.wrap(dom);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      RLogger.logError(CoreUtils.getTrace(e));
      return null;
    }
  }

  // ---------------------------------------------------------------- locations in the text

  /**
   * The location id an element marks: the id of a location span, the name of a location anchor,
   * otherwise null.
   */
  private static String getMarkedLocationId(Element el) {
    String cls = el.getAttribute("class");
    // DOM gives an empty string for a missing attribute.
    if (cls == null || cls.isEmpty())
      return null;
    Set<String> classes = new HashSet<String>();
    Collections.addAll(classes, cls.trim().split("\\s+"));
    // Element names are compared ignoring case. For example, class "requality_text id_42" on a
    // span marks location "42".
    if ("span".equalsIgnoreCase(el.getNodeName()) && classes.contains(LOCATION_SPAN_CLASS)) {
      for (String c : classes) {
        if (c.startsWith(LOCATION_ID_PREFIX))
          return c.substring(LOCATION_ID_PREFIX.length());
      }
    }
    // The anchor's id comes from its name attribute, not its id attribute.
    if ("a".equalsIgnoreCase(el.getNodeName()) && classes.contains(LOCATION_ANCHOR_CLASS)) {
      String name = el.getAttribute("name");
      if (name != null && !name.isEmpty())
        return name;
    }
    return null;
  }

  /**
   * A marked id is a location UUID; an older id is resolved through the location child of that id.
   */
  private UUID toLocationUUID(String locId) {
    try {
      // Text that is no UUID is taken as a child id. An id with no Location child gives null.
      return UUID.fromString(locId);
    } catch (IllegalArgumentException e) {
      Location loc = getLocation(locId);
      return loc != null ? loc.getUUId() : null;
    }
  }

  /**
   * Recomputes the location order from the DOM: each location gets the position of its first mark
   * in document order. Null when the text cannot be loaded.
   */
  public void reloadLocationUUIdToIndex() {
    org.w3c.dom.Document dom;
    try {
      dom = getDOM();
    } catch (ParserConfigurationException | SAXException | IOException e) {
      RLogger.logError(CoreUtils.getTrace(e));
      dom = null;
    }
    if (dom == null) {
      locationUUIdToIndex = null;
      return;
    }
    Map<UUID, Integer> map = new LinkedHashMap<UUID, Integer>();
    // The "*" list is in document order, so an index is the order of first marks.
    NodeList all = dom.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      String locId = getMarkedLocationId((Element) all.item(i));
      if (locId == null)
        continue;
      UUID uid = toLocationUUID(locId);
      // Only a location's first mark counts, and unresolved marks are skipped. Marks A, B, A, C
      // give A=0, B=1, C=2.
      if (uid != null && !map.containsKey(uid))
        map.put(uid, map.size());
    }
    // Left null when the text cannot be loaded, so the next getLocationIndexMap tries again.
    locationUUIdToIndex = map;
  }

  public Map<UUID, Integer> getLocationIndexMap() {
    if (locationUUIdToIndex == null)
      reloadLocationUUIdToIndex();
    return locationUUIdToIndex;
  }

  /**
   * Position of the location in the text, -1 when the text does not mark it.
   */
  public int getLocationIndex(UUID uid) {
    Map<UUID, Integer> map = getLocationIndexMap();
    if (map == null || !map.containsKey(uid))
      return -1;
    return map.get(uid);
  }

  /**
   * UUIDs of the locations the text marks, in text order.
   */
  public List<UUID> getLocations() {
    Map<UUID, Integer> map = getLocationIndexMap();
    if (map == null)
      return new ArrayList<UUID>();
    // A copy, so callers cannot change the cached order.
    return new ArrayList<UUID>(map.keySet());
  }

  public int sizeLocations() {
    return getLocations().size();
  }

  /**
   * The marked text of each location, its spans joined by line breaks and the anchors left out.
   */
  public Map<UUID, String> getLocationsDescriptions() {
    Map<UUID, String> result = new LinkedHashMap<UUID, String>();
    org.w3c.dom.Document dom;
    try {
      dom = getDOM();
    } catch (ParserConfigurationException | SAXException | IOException e) {
      RLogger.logError(CoreUtils.getTrace(e));
      return result;
    }
    if (dom == null)
      return result;
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // Each span part is written as a fragment without its own XML declaration.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      // Only spans hold location text; anchors are left out.
      NodeList spans = dom.getElementsByTagName("span");
      for (int i = 0; i < spans.getLength(); i++) {
        Element span = (Element) spans.item(i);
        String locId = getMarkedLocationId(span);
        if (locId == null)
          continue;
        UUID uid = toLocationUUID(locId);
        if (uid == null)
          continue;
        StringWriter sw = new StringWriter();
        appendLocationText(transformer, span, sw);
        String prev = result.get(uid);
        // Several spans of one location are joined in text order. For example, "x" and "y" give
        // "x<br/>y".
        result.put(uid, prev == null ? sw.toString() : prev + "<br/>" + sw.toString());
      }
    } catch (TransformerException e) {
      RLogger.logError(CoreUtils.getTrace(e));
    }
    return result;
  }

  /**
   * Writes the children of parent, leaving out location anchors and keeping the text of nested
   * location spans without their span element.
   */
  private static void appendLocationText(Transformer transformer, Node parent, StringWriter sw)
      throws TransformerException {
    for (Node ch = parent.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      // Nested location spans are unwrapped and anchors dropped. Marks inside an unmarked child
      // are written as they are.
      if (ch instanceof Element && getMarkedLocationId((Element) ch) != null) {
        if ("span".equalsIgnoreCase(ch.getNodeName()))
          appendLocationText(transformer, ch, sw);
        continue;
      }
      transformer.transform(new DOMSource(ch), new StreamResult(sw));
    }
  }

  /**
   * Unmarks the given locations in the cached DOM: their spans are replaced by their contents and
   * their anchors dropped. Returns the editor data of the change, null when the text cannot be
   * loaded. The DOM is not saved here.
   */
  public String removeLocationRegions(Set<String> locIds) {
    org.w3c.dom.Document dom;
    try {
      dom = getDOM();
    } catch (ParserConfigurationException | SAXException | IOException e) {
      RLogger.logError(CoreUtils.getTrace(e));
      return null;
    }
    if (dom == null)
      return null;
    // Collected first because the element list is live and would shift while elements are removed.
    List<Element> marked = new ArrayList<Element>();
    NodeList all = dom.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element el = (Element) all.item(i);
      String locId = getMarkedLocationId(el);
      // Ids are matched exactly as written in the text, not resolved to UUIDs.
      if (locId != null && locIds.contains(locId))
        marked.add(el);
    }
    for (Element el : marked) {
      Node parent = el.getParentNode();
      // An element already detached is skipped.
      if (parent == null)
        continue;
      if ("span".equalsIgnoreCase(el.getNodeName())) {
        // The children keep their order. The parent is read per element, so an inner mark moved
        // out of an outer one is removed from its new place.
        while (el.getFirstChild() != null)
          parent.insertBefore(el.getFirstChild(), el);
      }
      parent.removeChild(el);
    }
    // The cached DOM is changed in place; only the derived order is dropped.
    locationUUIdToIndex = null;
    StringBuilder js = new StringBuilder("{\"action\":\"removeLocation\",\"ids\":[");
    boolean first = true;
    for (String locId : locIds) {
      if (!first)
        js.append(",");
      first = false;
      // Backslashes are escaped before quotes, so the backslash added for a quote is not doubled.
      // For example, a"b becomes a\"b.
      js.append("\"").append(locId.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
    }
    js.append("]}");
    return js.toString();
  }

  public String removeLocationRegion(String locId) {
    return removeLocationRegions(Collections.singleton(locId));
  }

  /**
   * Unmarks the location in the text and saves the text.
   */
  public void removeLocation(String locId) {
    String js = removeLocationRegion(locId);
    // When the text cannot be loaded, getXmlDoc is null and saveDOM writes nothing.
    saveDOM(js, getXmlDoc());
    // saveDOM drops the order, so it is rebuilt from the saved DOM.
    reloadLocationUUIdToIndex();
  }

  // ---------------------------------------------------------------- location nodes

  /**
   * The Location child with this UUID or id, otherwise null.
   */
  public Location getLocation(String locId) {
    if (locId == null)
      return null;
    try {
      UUID uid = UUID.fromString(locId);
      // A UUID counts only for a Location whose work parent is this document; otherwise the text
      // is tried as a child id.
      if (getTreeDB().isNodeExist(uid)) {
        TreeNode node = getTreeDB().getNode(uid);
        if (node instanceof Location && getUUId().equals(node.getWorkParentUUID()))
          return (Location) node;
      }
    } catch (IllegalArgumentException e) {
    }
    TreeNode node = findWorkChild(locId);
    if (node instanceof Location)
      return (Location) node;
    return null;
  }

  public Location createLocation() {
    return createLocation(UUID.randomUUID());
  }

  /**
   * Creates the Location child with this UUID, its id being the UUID text.
   */
  public Location createLocation(UUID uid) {
    // The id is the UUID text, so getLocation finds the node by either form.
    return (Location) getTreeDB().createChildNode(uid, getUUId(), uid.toString(), Location.TYPE_NAME, false);
  }

  // ---------------------------------------------------------------- specification update

  /**
   * Marks the document as taking part in a specification update.
   */
  public void addUpdatedProblem() {
    attrs().setConstAttribute(ATTR_UPDATING, Boolean.TRUE, Flag.HIDDEN);
    // The hidden flag is committed at once.
    commitAttributes();
  }

  /**
   * Marks the document as the result of a specification update, which refuses a second one.
   */
  public void markDocumentAsUpdated() {
    attrs().setConstAttribute(ATTR_ALREADY_UPDATED, Boolean.TRUE, Flag.HIDDEN);
    commitAttributes();
  }
}
