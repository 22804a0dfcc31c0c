package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.nodetypes.Comment;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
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
 * Основной класс обработки документа
 * 
 */
public abstract class SAXDocumentProcessor extends DocumentProcessor {

	/**
	 * writer and eventFactory are set only while process() runs and are cleared afterwards. The
	 * instance helpers pass them on, so outside process() they throw "Document processing is not
	 * started".
	 */
	XMLEventWriter writer;
	XMLEventFactory eventFactory;
	/**
	 * Resolved by process() from docId before initProcess is called. The instance
	 * createRequirement, createComment, removeElement and getElement methods throw while it is
	 * null.
	 */
	protected Document doc;

	// =================================Tools ==============================

	protected static void startTag(XMLEventWriter writer,
	        XMLEventFactory eventFactory, String tagName) throws Exception {
		// With an empty attribute map the start element is written with no attributes.
		startTag(writer, eventFactory, tagName, new HashMap<String, String>());
	}

	/**
	 * Создание тега с указанными параметрами
	 */
	protected static void startTag(XMLEventWriter writer,
	        XMLEventFactory eventFactory, String tagName,
	        Map<String, String> attrib) throws Exception {
		if (writer == null)
			throw new Exception("Document processing is not started");
		// The empty prefix and namespace URI make every element come out with its bare local name.
		writer.add(eventFactory.createStartElement("", "", tagName));
		// Attributes must follow their start element directly, before any other event, or the
		// writer cannot attach them. Their order follows the map's iteration order.
		for (String s : attrib.keySet())
			writer.add(eventFactory.createAttribute(s, attrib.get(s)));
	}

	/**
	 * Создание тега с указанными параметрами
	 */
	protected void startTag(String tagName, Map<String, String> attrib)
	        throws Exception {
		startTag(writer, eventFactory, tagName, attrib);
	}

	/**
	 * Начало тега без параметров
	 */
	protected void startTag(String tagName) throws Exception {
		startTag(writer, eventFactory, tagName);
	}

	/**
	 * Сброс тега
	 */
	protected static void endTag(XMLEventWriter writer,
	        XMLEventFactory eventFactory, String tagName) throws Exception {
		if (writer == null)
			throw new Exception("Document processing is not started");
		writer.add(eventFactory.createEndElement("", "", tagName));
	}

	/**
	 * Сброс тега
	 */
	protected void endTag(String tagName) throws Exception {
		endTag(writer, eventFactory, tagName);
	}

	/**
	 * Задание параметра <TT>description</TT> узла <TT>node</TT> в документе,
	 * располагающемся по адресу <TT>dpath</TT>, с обновлением ссылок на
	 * изображения
	 */
	protected static void setDescription(TreeNode node, HtmlValueProvider newDesc, URI dpath) {
		// The raw HTML text and the list of added resources are both handed to updateImages, which
		// resolves image references against dpath.
		node.setDescription((RequalityCLI
		        .updateImages(
		                dpath,
                        newDesc
		                        .getRawValue().getValue().toString(), newDesc
		                        .getAdded())));
	}

	/**
	 * Записывает в writer начало фрагмента (span и якорь a), соответствующего
	 * требованию <TT>req</TT> в документе <TT>doc</TT>.
	 * <TT>locid</TT> - существующий идентификатор location (если null, то будет
	 * создан новый и добавлен к требованию). Возвращается идентификатор location
	 */
	protected static String startRequirementFragment(XMLEventWriter writer,
	        XMLEventFactory eventFactory, Document doc, Requirement req, String locid) 
	        		throws Exception {
		if (writer == null)
			throw new Exception("Document processing is not started");
		// If locid is given, that existing location is reused. If it is null, a new location is
		// created in doc and its id is returned, so callers can pass it back and several text
		// pieces share one location.
		String locationId = locid;
		Location location = null;
		if (locationId == null) {
			location = doc.createLocation();
			locationId = location.getId().toString();
		}
		// Output is <span class="requality_text id_ID"><a name="ID" id="id_ID"
		// class="requality_id"></a>. The span stays open until endRequirementFragment writes its
		// end tag.
		writer.add(eventFactory.createStartElement("", "", "span"));
		writer.add(eventFactory.createAttribute("class", "requality_text id_"
		        + locationId));
		// a для требования
		writer.add(eventFactory.createStartElement("", "", "a"));
		writer.add(eventFactory.createAttribute("name", locationId));
		writer.add(eventFactory.createAttribute("id", "id_" + locationId));
		writer.add(eventFactory.createAttribute("class", "requality_id"));
		writer.add(eventFactory.createEndElement("", "", "a"));
		// location is non-null only when locid was null, so a reused location is never added to
		// req a second time.
		if ((locid == null) && (location != null))
			req.addLocation(location.getUUId());
		return locationId;
	}

	/**
	 * Начинает фрагмент нового location, соответствующего требованию req
	 */
	protected String startRequirementFragment(Requirement req) throws Exception {
		return startRequirementFragment(req, null);
	}

	protected String startRequirementFragment(Requirement req, String locid)
	        throws Exception {
		return startRequirementFragment(writer, eventFactory, doc, req, locid);
	}

	/**
	 * Заканчивает фрагмент location (то есть вставляет span end (аналог
	 * startRequirementFragment)
	 */
	protected static void endRequirementFragment(XMLEventWriter writer,
	        XMLEventFactory eventFactory) throws Exception {
		if (writer == null)
			throw new Exception("Document processing is not started");
		writer.add(eventFactory.createEndElement("", "", "span"));
	}

	protected void endRequirementFragment() throws Exception {
		endRequirementFragment(writer, eventFactory);
	}

	/*
	 * Примитивы работы с требованиями в текстовом документе. то есть -
	 * createRequirement, createComment, removeElement, getElement
	 */
	/**
	 * Создает требование с именем name под требованием parent
	 */
	protected static Requirement createRequirement(TreeDB db, String name, Requirement parent)
	        throws Exception {
		if (db == null)
			throw new Exception("Document processing is not started");

		// parent must be non-null. The child id comes from RequalityCLI.getNextId for type
		// "Requirement" under that parent.
		Requirement req = (Requirement) parent.createChild(
		        RequalityCLI.getNextId(parent, "Requirement", ""),
		        "Requirement");
		// A null name leaves the requirement unnamed. SAXHeaderProcessor relies on getName() being
		// null to find requirements that still wait for their header text.
		if (name != null) {
			req.setName(name);
			req.commitAttributes();
		}
		return req;
	}

	/**
	 * Создает требование с именем name в папке Requirements
	 */
	protected static Requirement createRequirement(TreeDB db, String name)
	        throws Exception {
		if (db == null)
			throw new Exception("Document processing is not started");

		// The "/Requirements" node is looked up by qualified id and cast to Requirement, so it has
		// to be of that type.
		Requirement req = (Requirement) db.getNode(
		        "/Requirements", Path.QID);

		return createRequirement(db, name, req);
	}

	/**
	 * Создает требование без имени в папке Requirements
	 */
	protected static Requirement createRequirement(TreeDB db) throws Exception {
		return createRequirement(db, null);
	}

	/**
	 * Создает требование с именем name под требованием parent
	 */
	protected Requirement createRequirement(String name, Requirement parent)
	        throws Exception {
		if (doc == null)
			throw new Exception("Document processing is not started");

		return createRequirement(doc.getTreeDB(), name, parent);
	}

	/**
	 * Создает требование с именем name в папке Requirements
	 */
	protected Requirement createRequirement(String name) throws Exception {
		if (doc == null)
			throw new Exception("Document processing is not started");

		return createRequirement(doc.getTreeDB(), name);
	}

	/**
	 * Создает требование без имени в папке Requirements
	 */
	protected Requirement createRequirement() throws Exception {
		if (doc == null)
			throw new Exception("Document processing is not started");
		return createRequirement(doc.getTreeDB());
	}

	/**
	 * Создает комментарий с description description и вставляет к parent
	 */
	protected static Comment createComment(TreeDB db, String description, Requirement parent)
	        throws Exception {
		if (db == null)
			throw new Exception("Document processing is not started");

		Comment comm = (Comment) parent.createChild(
		        RequalityCLI.getNextId(parent, "Comment", ""),
		        "Comment");
		comm.setDescription(description);
		comm.commitAttributes();

		return comm;
	}

	/**
	 * Создает комментарий description и вставляет к базовому требованию
	 * (/Requirements)
	 */
	protected static Comment createComment(TreeDB db, String description)
	        throws Exception {
		if (db == null)
			throw new Exception("Document processing is not started");
		Requirement defaultReq = (Requirement) db.getNode(
		        "/Requirements", Path.QID);
		return createComment(db, description, defaultReq);
	}

	/**
	 * Создает комментарий description и вставляет к parent
	 */
	protected Comment createComment(String description, Requirement parent)
	        throws Exception {

		if (doc == null)
			throw new Exception("Document processing is not started");

		return createComment(doc.getTreeDB(), description, parent);
	}

	/**
	 * Создает комментарий description и вставляет к базовому требованию
	 * (/Requirements)
	 */
	protected Comment createComment(String description) throws Exception {
		if (doc == null)
			throw new Exception("Document processing is not started");

		return createComment(doc.getTreeDB(), description);
	}

	/**
	 * Удаляет узел с qualified id id
	 */
	protected static boolean removeElement(TreeDB db, String id)
	        throws Exception {
		if (db == null)
			throw new Exception("Document processing is not started");
		TreeNode node = getElement(db, id);
		return removeElement(node);
	}

	/**
	 * Удаляет узел с qualified id id
	 */
	protected boolean removeElement(String id) throws Exception {
		if (doc == null)
			throw new Exception("Document processing is not started");

		return removeElement(doc.getTreeDB(), id);
	}

	protected static boolean removeElement(TreeNode node) throws Exception {
		// A null node, for example one getElement did not find, throws instead of returning false.
		// true is the only value ever returned.
		if (node == null)
			throw new Exception("Document processing is not started");
		node.delete();
		return true;
	}

	/**
	 * Переносит узел <TT>node</TT> под другой узел <TT>newParent</TT>
	 */
	protected static boolean moveElement(TreeNode node, TreeNode newParent) throws Exception {
		// Always returns true. Any failure can surface only as an exception from setParent.
		node.setParent(newParent);
		return true;
	}

	protected TreeNode getElement(String qualifiedId) throws Exception {
		if (doc == null)
			throw new Exception("Document processing is not started");

		return getElement(doc.getTreeDB(), qualifiedId);
	}

	protected static TreeNode getElement(TreeDB db, String qualifiedId)
	        throws Exception {
		if (db == null)
			throw new Exception("Document processing is not started");

		try {
			// Any exception from the lookup is turned into null, so callers see a missing node and
			// a failed lookup the same way.
			return db.getNode(qualifiedId, Path.QID | Path.UV);
		} catch (Exception e) {
			return null;
		}
	}

	// =================================Tools ==============================

	/**
	 * 
	 * @param e
	 *            = начальный или конечный тег элемента
	 * @return локальное имя тега или null
	 */
	protected static String getLocalTagName(XMLEvent e) {
		// Characters, comments and other non-tag events yield null.
		if (!e.isStartElement() && !e.isEndElement())
			return null;
		if (e.isStartElement())
			return e.asStartElement().getName().getLocalPart();
		if (e.isEndElement())
			return e.asEndElement().getName().getLocalPart();
		return null;
	}

	/**
	 * 
	 * @param e
	 *            = тег элемента
	 * @param attribName
	 * @param defValue
	 * @return значение атрибута с именем attribName или дефолтное значение
	 */
	protected static String getTagAttribute(XMLEvent e, String attribName,
	        String defValue) {
		if (!e.isStartElement())
			return defValue;
		// QName.valueOf on a plain name gives a name with no namespace, so an attribute that has a
		// namespace is not matched and defValue is returned.
		Attribute a = e.asStartElement().getAttributeByName(
		        QName.valueOf(attribName));
		if (a == null)
			return defValue;
		return a.getValue();
	}

	/**
	 * 
	 * @param e
	 *            = тег элемента
	 * @param attribName
	 * @return значение атрибута с именем attribName или null
	 */
	protected static String getTagAttribute(XMLEvent e, String attribName) {
		return getTagAttribute(e, attribName, null);
	}

	// =================================API ==============================

	@Override
	protected boolean process(String docId, Reader in, Writer out,
	        TreeNode rootNode, PrintStream ps) throws IOException {
		try {
			// External entities are disabled and entity references are not replaced, so they pass
			// through as their own events. Coalescing merges adjacent text into one Characters
			// event, which lets a processor see a whole text run at once.
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
			        false);
			xif.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES,
			        false);
			xif.setProperty(XMLInputFactory.IS_COALESCING, true);
			XMLEventReader reader = xif.createXMLEventReader(in);
			writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
			eventFactory = XMLEventFactory.newInstance();
			doc = (Document) rootNode.getTreeDB().getNode(docId, Path.QID);

			initProcess(rootNode);

			// Exceptions thrown by processEvent are printed and the loop goes on with the next
			// event. A false result or cancellation returns false at once, without calling
			// stopProcess.
			for (; reader.hasNext();) {
				XMLEvent event = (XMLEvent) reader.next();
				try {
					if (!processEvent(event, eventFactory, writer, rootNode, ps)
					        || isCanceled())
						return false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// stopProcess runs only after every event has been processed, and before the fields
			// are cleared.
			stopProcess();
			writer.flush();
			writer = null;
			eventFactory = null;
			return true;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any setup or stream failure. The fields are cleared and false is returned.
		writer = null;
		eventFactory = null;
		return false;
	}

	/**
	 * Обработка одного события
	 * 
	 */
	protected abstract boolean processEvent(XMLEvent event,
	        XMLEventFactory eventFactory, XMLEventWriter writer,
	        TreeNode rootNode, PrintStream ps) throws Exception;

	/**
	 * Заканчиваем обработку документа
	 * 
	 */
	protected abstract void stopProcess();

	/**
	 * Начало обработки документа
	 * 
	 */
	protected abstract void initProcess(TreeNode rootNode);

}
