package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Comment;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * DocumentProcessor specialization based on well-formed document processing.
 */
public abstract class SAXDocumentProcessor extends DocumentProcessor
{
  /**
   * writer and eventFactory are set by process() and set back to null when it ends normally or
   * after a caught exception. doc keeps the last processed document. Instance helpers throw
   * "Document processing is not started" while the field they need is null.
   */
  XMLEventWriter writer;
  XMLEventFactory eventFactory;
  Document doc;

  /**
   * Prepare start tag without attributes
   *
   * @param writer             event writer
   * @param eventFactory       events factory
   * @param localname          tag name
   * @throws Exception         on prepare errors
   */
  protected static void startTag(final XMLEventWriter writer, final XMLEventFactory eventFactory, final String localname) throws Exception
  {
    // An empty map makes the tag come out without attributes.
    startTag(writer, eventFactory, localname, new HashMap<>());
  }

  /**
   * Prepare start tag with attributes
   *
   * @param writer             event writer
   * @param eventFactory       events factory
   * @param localname          tag name
   * @param attrib             tag attributes
   * @throws Exception         on prepare errors
   */
  protected static void startTag(final XMLEventWriter writer, final XMLEventFactory eventFactory, final String localname, final Map<String, String> attrib) throws Exception
  {
    // Only writer is checked, because eventFactory is assigned and cleared together with it in
    // process().
    if (writer == null)
      throw new Exception("Document processing is not started");
    // Attribute events are written straight after the start element so they attach to it.
    // Attribute order follows the map's iteration order, which for a HashMap is unspecified.
    writer.add(eventFactory.createStartElement("", "", localname));
    for(String s : attrib.keySet())
      writer.add(eventFactory.createAttribute(s, attrib.get(s)));
  }

  /**
   * Prepare start tag with attributes
   *
   * @param localname    tag name
   * @param attrib       tag attributes
   * @throws Exception   on prepare errors
   */
  protected void startTag(final String localname, final Map<String, String> attrib) throws Exception
  {
    startTag(writer, eventFactory, localname, attrib);
  }

  /**
   * Prepare start tag without attibutes
   *
   * @param localname    tag name
   * @throws Exception   on prepare errors
   */
  protected void startTag(final String localname) throws Exception
  {
    startTag(writer, eventFactory, localname);
  }

  /**
   * Prepare end tag
   *
   * @param writer        event writer
   * @param eventFactory  events factory
   * @param localname     tag name
   * @throws Exception    on prepare errors
   */
  protected static void endTag(final XMLEventWriter writer, final XMLEventFactory eventFactory, final String localname) throws Exception
  {
    if (writer == null)
      throw new Exception("Document processing is not started");
       writer.add(eventFactory.createEndElement("", "", localname));
  }

  /**
   * Prepare end tag
   *
   * @param localname      tag name
   * @throws Exception     on prepare errors
   */
  protected void endTag(final String localname) throws Exception
  {
    endTag(writer, eventFactory, localname);
  }

  /**
   * Wrap requirement fragment
   *
   * @param writer            event writer
   * @param eventFactory      events factory
   * @param doc               document
   * @param req               requirment to wrap
   * @param locid             location id (optionnal)
   * @return                  new or existing location id
   * @throws Exception        on wrap errors
   */
  protected static String startRequirementFragment(final XMLEventWriter writer, final XMLEventFactory eventFactory, final Document doc, final Requirement req, final String locid) throws Exception
  {
    if (writer == null)
      throw new Exception("Document processing is not started");
    // A null locid creates a new Location in doc and uses its id. A given locid is reused as is,
    // and doc is not touched.
    String locationId = locid;
    Location location = null;
    if (locationId == null)
    {
      location = doc.createLocation();
      locationId = location.getId().toString();
    }
    // Writes an open span and an empty anchor. For location id 7 the output is <span
    // class="requality_text id_7"><a name="7" id="id_7" class="requality_id"></a>. The span stays
    // open until endRequirementFragment, so every call needs exactly one matching close.
    writer.add(eventFactory.createStartElement("", "", "span"));
    writer.add(eventFactory.createAttribute("class", "requality_text id_"+locationId));

    writer.add(eventFactory.createStartElement("", "", "a"));
    writer.add(eventFactory.createAttribute("name", locationId));
    writer.add(eventFactory.createAttribute("id", "id_"+locationId));
    writer.add(eventFactory.createAttribute("class", "requality_id"));
    writer.add(eventFactory.createEndElement("", "", "a"));
    // Only a freshly created location is linked to req. Passing the returned id back for later
    // fragments keeps one link per location.
    if (locid == null)
      req.addLocation(location.getQualifiedId());
    return locationId;
  }

  /**
   * Wrap requirement fragment
   *
   * @param req               requirment to wrap
   * @return                  new or existing location id
   * @throws Exception        on wrap errors
   */
  protected String startRequirementFragment(final Requirement req) throws Exception
  {
    // A null locid means a new location is created for this fragment.
    return startRequirementFragment(req, null);
  }

  /**
   * Wrap requirement fragment
   *
   * @param req               requirment to wrap
   * @param locid             location id (optionnal)
   * @return                  new or existing location id
   * @throws Exception        on wrap errors
   */
  protected String startRequirementFragment(final Requirement req, final String locid) throws Exception
  {
    return startRequirementFragment(writer, eventFactory, doc, req, locid);
  }

  /**
   * Close wrapping
   *
   * @param writer              event writer
   * @param eventFactory        events factory
   * @throws Exception          on wrap errors
   */
  protected static void endRequirementFragment(final XMLEventWriter writer, final XMLEventFactory eventFactory) throws Exception
  {
    if (writer == null)
      throw new Exception("Document processing is not started");
    // Must match one earlier startRequirementFragment call. The anchor was already closed there,
    // so only the span remains.
    writer.add(eventFactory.createEndElement("", "", "span"));
  }

  /**
   * Close wrapping
   *
   * @throws Exception          on wrap errors
   */
  protected void endRequirementFragment() throws Exception
  {
    endRequirementFragment(writer, eventFactory);
  }

  /**
   * Create requirement tree item
   *
   * @param db               tree database
   * @param name              content of the new requirement
   * @param parent           parint for the new requirement
   * @return new requirement
   * @throws Exception       on creation errors
   */
  protected static Requirement createRequirement(final TreeDB db, final String name, final Requirement parent) throws Exception
  {
    // parent must be non-null, since only db is checked. With a null name the requirement stays
    // unnamed and its attributes are not saved here.
    if (db == null)
      throw new Exception("Document processing is not started");
    // The child id comes from RequalityCLI.getNextId for type "Requirement" under this parent. The
    // cast relies on createChild returning a Requirement for that type.
    Requirement req = (Requirement) parent.createChild(RequalityCLI.getNextId(parent, "Requirement", ""), "Requirement");
    if (name != null)
    {
      req.setName(name);
      req.saveAttributes();
    }
    return req;
  }

  /**
   * Create requirement tree item
   *
   * @param db               tree database
   * @param name              content of the new requirement
   * @return new requirement
   * @throws Exception       on creation errors
   */
  protected static Requirement createRequirement(final TreeDB db, final String name) throws Exception
  {
    if (db == null)
      throw new Exception("Document processing is not started");
    // Without a parent the requirement is placed under the "/Requirements" node.
    return createRequirement(db, name, (Requirement) db.getNode("/Requirements"));
  }

  /**
   * Create requirement tree item
   *
   * @param db               tree database
   * @return new requirement
   * @throws Exception       on creation errors
   */
  protected static Requirement createRequirement(final TreeDB db) throws Exception
  {
    return createRequirement(db, null);
  }

  /**
   * Create requirement tree item
   *
   * @param name              content of the new requirement
   * @param parent           parint for the new requirement
   * @return new requirement
   * @throws Exception       on creation errors
   */
  protected Requirement createRequirement(final String name, final Requirement parent) throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return createRequirement(doc.getTreeDB(), name, parent);
  }

  /**
   * Create requirement tree item
   *
   * @param name              content of the new requirement
   * @return new requirement
   * @throws Exception       on creation errors
   */
  protected Requirement createRequirement(final String name) throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return createRequirement(doc.getTreeDB(), name);
  }

  /**
   * Create requirement tree item
   *
   * @return new requirement
   * @throws Exception       on creation errors
   */
  protected Requirement createRequirement() throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return createRequirement(doc.getTreeDB());
  }

  /**
   * Create comment item
   *
   * @param db         tree database
   * @param description description for the new comment
   * @param parent parent for the new comment
   * @return new comment
   * @throws Exception on creation errors
   */
  protected static Comment createComment(final TreeDB db, final String description, final Requirement parent) throws Exception
  {
    if (db == null)
      throw new Exception("Document processing is not started");
    // Unlike createRequirement, the description is set and saved even when it is null.
    Comment comm= (Comment) parent.createChild(RequalityCLI.getNextId(parent, "Comment", ""), "Comment");
    comm.setDescription(description);
    comm.saveAttributes();
    return comm;
  }

  /**
   * Create comment item
   *
   * @param db         tree database
   * @param description description for the new comment
   * @return new comment
   * @throws Exception on creation errors
   */
  protected static Comment createComment(final TreeDB db, final String description) throws Exception
  {
    if (db == null)
      throw new Exception("Document processing is not started");
    return createComment(db, description, (Requirement) db.getNode("/Requirements"));
  }

  /**
   * Create comment item
   *
   * @param description description for the new comment
   * @param parent parent for the new comment
   * @return new comment
   * @throws Exception on creation errors
   */
  protected Comment createComment(final String description, final Requirement parent) throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return createComment(doc.getTreeDB(), description, parent);
  }

  /**
   * Create comment item
   *
   * @param description description for the new comment
   * @return new comment
   * @throws Exception on creation errors
   */
  protected Comment createComment(final String description) throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return createComment(doc.getTreeDB(), description);
  }

  /**
   * Remove element from tree
   *
   * @param id    element quilified id
   * @return      true if deletion was applied
   * @throws Exception on any error in node removing
   */
  protected static boolean removeElement(final TreeDB db, final String id) throws Exception
  {
    if (db == null)
      throw new Exception("Document processing is not started");
    // An id that does not resolve yields null, which the node overload rejects by throwing. This
    // method therefore returns true or throws, never false.
    removeElement(getElement(db, id));
    return true;
  }

  /**
   * Remove element from tree
   *
   * @param id    element quilified id
   * @return      true if deletion was applied
   * @throws Exception on any error in node removing
   */
  protected boolean removeElement(final String id) throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return removeElement(doc.getTreeDB(), id);
  }

  /**
   * Remove element from tree
   *
   * @param node   element for removing
   * @return       true if deletion was applied
   * @throws Exception on any error in node removing
   */
  protected static boolean removeElement(final TreeNode node) throws Exception
  {
    // The message is shared with the other guards, so callers also see it for an unresolved id.
    if (node == null)
      throw new Exception("Document processing is not started");
    node.delete();
    return true;
  }

  /**
   * Move element to new parent
   *
   * @param node    element for moving
   * @param newParent new parent
   * @return       true if move was applied
   * @throws Exception on any error in node moving
   */
  protected static boolean moveElement(final TreeNode node, final TreeNode newParent) throws Exception
  {
    // There is no null check here. The result is always true unless the call throws.
    node.setParent(newParent);
    return true;
  }

  /**
   * Get Tree item element by qualified id
   *
   * @param qualifiedId    requirement qualified id
   * @return               tree item
   * @throws Exception on reading errors
   */
  protected TreeNode getElement(final String qualifiedId) throws Exception
  {
    if (doc == null)
      throw new Exception("Document processing is not started");
    return getElement(doc.getTreeDB(), qualifiedId);
  }

  /**
   * Get Tree item element by qualified id
   *
   * @param db               tree database
   * @param qualifiedId    requirement qualified id
   * @return               tree item
   * @throws Exception on reading errors
   */
  protected static TreeNode getElement(final TreeDB db, final String qualifiedId) throws Exception
  {
    if (db == null)
      throw new Exception("Document processing is not started");
    // Any exception from the lookup becomes null, so callers cannot tell a missing node from a
    // failed lookup.
    try
    {
      return db.getNode(qualifiedId);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Get tag name
   *
   * @param event input event
   * @return tag name
   */
  protected static String getLocalTagName(final XMLEvent event)
  {
    // Non-element events give null. Only the local part is returned, so a prefixed "x:h1" and a
    // plain "h1" give the same name.
    if ((!event.isStartElement()) && (!event.isEndElement()))
      return null;
    if (event.isStartElement())
      return event.asStartElement().getName().getLocalPart();
    else
    if (event.isEndElement())
      return event.asEndElement().getName().getLocalPart();
    return null;
  }

  /**
   * Read attribute
   *
   * @param event input event
   * @param attribName attribute name
   * @param defValue default value
   * @return attribute value, defValue (if attribute is absent) or null (if current tag is not startTag event)
   */
  protected static String getTagAttribute(final XMLEvent event, final String attribName, final String defValue)
  {
    // Returns null for non-start events and defValue for an absent attribute. The name goes through
    // QName.valueOf, so "{uri}local" selects a namespaced attribute and a plain name selects one
    // without a namespace.
    if (!event.isStartElement())
      return null;
    Attribute a = event.asStartElement().
        getAttributeByName(QName.valueOf(attribName));
    return (a == null)?defValue:a.getValue();
  }

  /**
   * Read attribute
   *
   * @param event input event
   * @param attribName name of the attribute
   * @return attribute value or null (if attribute is absent or current tag is not startTag event)
   */
  protected static String getTagAttribute(final XMLEvent event, final String attribName)
  {
    return getTagAttribute(event, attribName, null);
  }

  /**
   * Document processing
   *
   * @param docId  document idenfikator
   * @param in  inpput reader
   * @param out output writer
   * @param rootNode root node of document tree
   *
   * @return true if processing was finished correctly
   * @throws IOException on reading or writing errors
   */
  @Override
  protected boolean process(final String docId, final Reader in, final Writer out , final TreeNode rootNode) throws IOException
  {
    try
    {
      final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      // external entities are not resolved
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      final XMLEventReader reader = inputFactory.createXMLEventReader(in);
      // The fields are set before initProcess() and the loop so that subclasses can call the
      // instance helpers while handling events.
      writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
      eventFactory = XMLEventFactory.newInstance();
      // docId must name a Document in the same tree as rootNode, or the cast fails.
      doc = (Document)rootNode.getTreeDB().getNode(docId);
      initProcess();
      // Processing stops at the first false from processEvent or when cancelled. Those returns
      // skip the reset below, so writer and eventFactory keep their values.
      while (reader.hasNext())
      {
        final XMLEvent event = (XMLEvent) reader.next();
        if (!processEvent(event, eventFactory, writer, rootNode))
        {
          writer.flush();
          return false;
        }
        if (isCanceled())
        {
          writer.flush();
          return false;
        }
      }
      writer.flush();
      writer = null;
      eventFactory = null;
      return true;
    }
    catch (XMLStreamException e)
    {
      e.printStackTrace();
    }
    catch (FactoryConfigurationError e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached only after a caught exception.
    writer = null;
    eventFactory = null;
    return false;
  }

  /**
   * Process event
   *
   * @param event           input event to process
   * @param eventFactory    events factory
   * @param writer          event writer
   * @param rootNode        root node of document tree

   * @return  false for process terminating
   * @throws Exception on processing errors
   */
  protected abstract boolean processEvent(XMLEvent event, XMLEventFactory eventFactory, XMLEventWriter writer, TreeNode rootNode) throws Exception;

  /**
   * Method for fields initialization before processing
   */
  protected abstract void initProcess();
}
