package com.galdafen.requality.tools;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.tools.reqif.AbstractAttributeValue;
import com.galdafen.requality.tools.reqif.AttributeDefinition;
import com.galdafen.requality.tools.reqif.DefaultAttributeValue;
import com.galdafen.requality.tools.reqif.EnumAttributeValue;
import com.galdafen.requality.tools.reqif.EnumValue;
import com.galdafen.requality.tools.reqif.EnumValueRef;
import com.galdafen.requality.tools.reqif.NodeAttributeConverter;
import com.galdafen.requality.tools.reqif.OLEHelper;
import com.galdafen.requality.tools.reqif.ReqIFDefinition;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.RequalityReqIfAttributesConverter;
import com.galdafen.requality.tools.reqif.RequalityReqIfStructConverter;
import com.galdafen.requality.tools.reqif.SingleAttributeConverter;
import com.galdafen.requality.tools.reqif.SpecObject;
import com.galdafen.requality.tools.reqif.SpecRelation;
import com.galdafen.requality.tools.reqif.Specification;
import com.galdafen.requality.tools.reqif.XHTMLAttributeValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.w3c.dom.Document;

/**
 * Conversion between ReqIF files and Requality projects: loading ReqIF documents, importing their
 * specifications into projects and exporting projects into a ReqIF model.
 */
public class ReqIFConverter {
	/**
	 * Choices of the import wizard's attribute mapping (see ImportFromReqIFWizard).
	 */
	public static final String IGNORE_ATTRIBUTE = "~Ignore attribute~";
	public static final String ADD_NEW_ATTRIBUTE = "~Add new attribute~";

	/**
	 * Requality attributes and the names of the ReqIF attributes that stand for them.
	 */
	public static Map<String, List<String>> renames = new LinkedHashMap<String, List<String>>();

	static {
		// Each list holds ReqIF attribute names. On export, a ReqIF attribute named in a list is
		// filled from the key attribute, so ReqIF.Text receives the description.
		renames.put(TreeNode.ATTR_NAME, Arrays.asList("ReqIF.ChapterName", "ReqIF.Name", "Object Heading"));
		renames.put(TreeNode.ATTR_DESCRIPTION, Arrays.asList("ReqIF.Text", "ReqIF.Description", "Object Text"));
		renames.put("ForeignID", Arrays.asList("ReqIF.ForeignID", "Absolute Number"));
	}

	/**
	 * Statistics of the last export of each model.
	 */
	private static Map<ReqIFModel, Map<String, Integer>> counters = new WeakHashMap<ReqIFModel, Map<String, Integer>>();

	/**
	 * Parses the ReqIF file at path; null when it cannot be read.
	 */
	public static Document loadDoc(String path) {
		try {
			// The stream is closed here whether or not parsing succeeds.
			InputStream is = new FileInputStream(new File(path));
			try {
				return loadDoc(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing file, is printed and gives null, so callers must
			// check for null.
			return null;
		}
	}

	/**
	 * Parses a ReqIF document from is; null when it cannot be parsed. Element names keep their
	 * prefixes, as ReqIFModel reads them.
	 */
	public static Document loadDoc(InputStream is) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Secure processing is on, and external entities, external DTDs and XInclude are off,
			// so the parser does not fetch anything the file refers to.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			return dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Specifications of the model, id to name; null without a model.
	 */
	public static Map<String, String> loadReqIFSpecifications(ReqIFModel model) {
		if (model == null)
			return null;
		Map<String, String> specs = new HashMap<String, String>();
		for (Specification s : model.getSpecifications()) {
			// A specification without a name is listed under its id.
			specs.put(s.getId(), s.getName() != null ? s.getName() : s.getId());
		}
		return specs;
	}

	/**
	 * Imports specifications of the model into projects.
	 * @param typeMapping ReqIF object type name to Requality node type
	 * @param attrMapping "type name.attribute name" to Requality attribute name, or to one of the
	 *            IGNORE_ATTRIBUTE, ADD_NEW_ATTRIBUTE choices
	 * @param specMapping "name" + TreeDB.DATA_SEPARATOR + "id" of a specification to the project
	 *            it is imported into; null creates a project named after the specification
	 */
	public static void convertToCatalog(ReqIFModel model, Map<String, String> typeMapping, Map<String, String> attrMapping,
			Map<String, TreeDB> specMapping) {
		RequalityReqIfStructConverter conv = createConverter(typeMapping, attrMapping);
		for (String key : specMapping.keySet()) {
			// Only the text after the last DATA_SEPARATOR is used as the id, so separators inside
			// the name do not matter; a key with no separator is used whole.
			Specification s = model.getSpecificationById(key.substring(key.lastIndexOf(TreeDB.DATA_SEPARATOR) + 1));
			TreeDB db = specMapping.get(key);
			if (db == null) {
				// The new project is named the way loadReqIFSpecifications names the
				// specification: by its name, or by its id when it has none.
				db = ResManager.getManager().createProject(s.getName() != null ? s.getName() : s.getId());
			}
			// Each specification is imported in its own change row, which is closed in finally
			// even when the conversion throws.
			db.startChangeRow();
			try {
				conv.convertDoorsToReq(s, db, model);
			} finally {
				db.stopChangeRow();
			}
		}
	}

	/**
	 * Exports the projects into their specifications of the model and builds the ReqIF document.
	 * When the office tools are set up (LibreCLI), tables and pictures of descriptions become
	 * embedded objects written to the folder path.
	 */
	public static Document convertCatalogToDocument(Map<Specification, TreeDB> map, ReqIFModel model, String path) {
		// The previous path is kept before the model switches to the export folder.
		model.setOldPath(model.getPath());
		model.setPath(path);
		Map<String, Boolean> ignored = new HashMap<String, Boolean>();
		// Every object and relation that exists before the export starts in ignored; those still
		// in ignored after conversion are marked with addIgnoreSave.
		for (SpecObject so : model.getSpecObjects())
			ignored.put(so.getId(), true);
		for (SpecRelation sr : model.getSpecRelations())
			ignored.put(sr.getId(), true);
		// Counted before conversion to get "New objects" below; for example, 40 before and 46
		// after gives 6.
		int before = model.getSpecObjects().size();

		createConverter(null, null).convertReqToDoors(map, model, ignored);

		for (String id : ignored.keySet())
			model.addIgnoreSave(id);
		// This runs after the ignore marks are set, once for each exported specification.
		for (Specification s : map.keySet())
			model.propogateNotIgnore(s);
		// the embedded objects are written by background threads
		while (OLEHelper.getAdditionalThreadsCount() > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; removeAll still runs after it.
				break;
			}
		}
		OLEHelper.removeAll();

		Map<String, Integer> cnt = new LinkedHashMap<String, Integer>();
		cnt.put("Specifications:", map.size());
		cnt.put("Objects:", model.getSpecObjects().size());
		cnt.put("New objects:", model.getSpecObjects().size() - before);
		cnt.put("Deleted objects:", model.getDeleted().size());
		cnt.put("Relations:", model.getSpecRelations().size());
		// Replaces the statistics of any earlier export of the same model. Because the map is a
		// WeakHashMap, an entry goes away once its model is no longer referenced.
		counters.put(model, cnt);
		return model.saveDoors();
	}

	/**
	 * Names of the statistics of the last export of model.
	 */
	public static Set<String> getCounters(ReqIFModel model) {
		Map<String, Integer> cnt = counters.get(model);
		if (cnt == null)
			return Collections.emptySet();
		// The keys keep insertion order: Specifications, Objects, New objects, Deleted objects,
		// Relations.
		return cnt.keySet();
	}

	/**
	 * Null for a model that has not been exported, or for a name that is not among the keys.
	 */
	public static Integer getCounterVal(ReqIFModel model, String name) {
		Map<String, Integer> cnt = counters.get(model);
		if (cnt == null)
			return null;
		return cnt.get(name);
	}

	/**
	 * Export passes null mappings, so type changes and mapped attribute imports do nothing there.
	 * The same object acts as both the node converter and the single attribute converter.
	 */
	private static RequalityReqIfStructConverter createConverter(Map<String, String> typeMapping, Map<String, String> attrMapping) {
		AttributesConverter ac = new AttributesConverter(typeMapping, attrMapping);
		return new RequalityReqIfStructConverter(new RequalityReqIfAttributesConverter(
				Collections.<NodeAttributeConverter>singletonList(ac), ac));
	}

	/**
	 * Copies the attribute values of objects to nodes by the import mapping, and of nodes to the
	 * attributes of the same (or renamed) name on export.
	 */
	private static class AttributesConverter implements NodeAttributeConverter, SingleAttributeConverter {
		private Map<String, String> typeMapping;
		private Map<String, String> attrMapping;

		AttributesConverter(Map<String, String> typeMapping, Map<String, String> attrMapping) {
			this.typeMapping = typeMapping;
			this.attrMapping = attrMapping;
		}

		@Override
		public boolean doors2Requality(SpecObject sobj, TreeNode node, ReqIFModel model) {
			if (typeMapping != null) {
				// The node type changes only when the mapping names a different type; unmapped
				// object types keep the node's current type.
				String type = typeMapping.get(sobj.definition.getNameOrId());
				if (type != null && !type.equals(node.getType()))
					node.setType(type);
			}
			boolean ret = false;
			for (AttributeDefinition ad : sobj.definition.getAttributeDefinitions()) {
				AbstractAttributeValue av = sobj.values.valuesByAttributeId.get(ad.getId());
				// Attributes with no value on the object are skipped; the result is true when any
				// attribute was copied.
				if (av != null && doors2Requality(sobj, av, node, model))
					ret = true;
			}
			return ret;
		}

		@Override
		public boolean doors2Requality(SpecObject so, AbstractAttributeValue av, TreeNode node, ReqIFModel model) {
			if (attrMapping == null)
				return false;
			// The key is the object type name, a dot, then the attribute name, e.g.
			// "Requirement.Object Text".
			String target = attrMapping.get(so.definition.getName() + "." + av.definition.getName());
			if (target == null || target.equals(IGNORE_ATTRIBUTE))
				return false;
			if (target.equals(ADD_NEW_ATTRIBUTE))
				target = av.definition.getName();
			String value = av.getString();
			if (value == null)
				return false;
			boolean xhtml = av instanceof XHTMLAttributeValue;
			// This is a plain substring test; only values that contain it have their embedded
			// objects turned back into tables and pictures.
			if (xhtml && value.contains("object"))
				value = OLEHelper.revertConvertTablesAndPics(value, model.getPath(), node);
			if (target.equals(TreeNode.ATTR_NAME)) {
				// XHTML names are reduced to their text with Jsoup; descriptions keep their XHTML.
				node.setName(xhtml ? Jsoup.parse(value).text() : value);
			} else if (target.equals(TreeNode.ATTR_DESCRIPTION)) {
				node.setDescription(value);
			} else {
				// Numbers that fail to parse fall through and are stored as strings; for example,
				// "12a" under INTEGER is kept as text.
				String type = av.definition.datatype.suffix;
				try {
					if (type.equals("INTEGER")) {
						node.attrs().setConstAttribute(target, Integer.valueOf(value.trim()), 0);
						return true;
					}
					if (type.equals("REAL")) {
						node.attrs().setConstAttribute(target, Double.valueOf(value.trim()), 0);
						return true;
					}
				} catch (NumberFormatException e) {
				}
				// Any text other than "true", in any case, becomes false.
				if (type.equalsIgnoreCase("BOOLEAN"))
					node.attrs().setConstAttribute(target, Boolean.valueOf(value.trim()), 0);
				else
					node.attrs().setConstAttribute(target, value, 0);
			}
			return true;
		}

		@Override
		public boolean requality2Doors(TreeNode node, SpecObject sobj, ReqIFModel model) {
			// The linked set keeps definition order and drops duplicates, so an attribute that
			// several ReqIF names point to is read only once.
			Set<String> sources = new LinkedHashSet<String>();
			for (AttributeDefinition ad : sobj.definition.getAttributeDefinitions()) {
				String source = ad.getName();
				if (source == null)
					continue;
				// A ReqIF name found in a renames list is read from the list's key; otherwise it
				// is read from the attribute of the same name.
				for (String key : renames.keySet()) {
					if (renames.get(key).contains(ad.getName()))
						source = key;
				}
				sources.add(source);
			}
			boolean ret = false;
			for (String source : sources) {
				Attribute item = node.attrs().getAttribute(source);
				if (item != null && requality2Doors(node, item, sobj, model))
					ret = true;
			}
			return ret;
		}

		/**
		 * Sets the value of item on every attribute of so that stands for it.
		 */
		@Override
		public boolean requality2Doors(TreeNode node, Attribute item, SpecObject so, ReqIFModel model) {
			Object v = item.getValue();
			if (v == null)
				return false;
			// Enum values are written as their string form so they can be matched against enum
			// keys below.
			String value = v instanceof AppliedEnumValue
					? Attribute.valueToString(node.attrs(), ((AppliedEnumValue) v).getType(), ((AppliedEnumValue) v).getValue())
					: v.toString();
			boolean ret = false;
			for (AttributeDefinition ad : so.definition.getAttributeDefinitions()) {
				String name = ad.getName();
				// An attribute takes the value when it has the item's name or is listed under it
				// in renames; the description fills both ReqIF.Text and ReqIF.Description when
				// both exist.
				if (name == null
						|| !(name.equals(item.getKey()) || (renames.containsKey(item.getKey()) && renames.get(item.getKey()).contains(name))))
					continue;
				String type = ad.datatype.suffix;
				if (type.equals("XHTML")) {
					String html = value;
					if (item.getKey().equals(TreeNode.ATTR_DESCRIPTION)) {
						// The description is rebuilt from the node's processed description, not
						// from value, using the model's mapping for this tree.
						html = CoreUtils.reworkLibreDesc(node, node.getDescription(true), true, null, model.getFidMapping(node.getTreeDB()));
						// tables and pictures become embedded objects rendered by the office tools
						if (LibreCLI.getDefault() != null)
							html = OLEHelper.convertTablesAndPics(node, html, model.getPath(), model.getFidMapping(node.getTreeDB()));
					} else {
						// Other values are escaped so they read as text inside XHTML.
						html = CoreUtils.htmlEscape(value);
					}
					so.setValue(ad.getId(), new XHTMLAttributeValue(ad, html));
				} else if (type.contains("ENUM")) {
					Set<ReqIFDefinition> evs = ad.datatype.getValueByKey(value);
					// A value that matches no enum key leaves the attribute unset and does not
					// count as set; when several values match, the first is used.
					if (evs == null || evs.isEmpty())
						continue;
					so.setValue(ad.getId(), new EnumAttributeValue(ad, new EnumValueRef((EnumValue) evs.iterator().next())));
				} else {
					// Other datatypes take the string as it is, tagged with the datatype suffix.
					so.setValue(ad.getId(), new DefaultAttributeValue(ad, type, value));
				}
				ret = true;
			}
			return ret;
		}
	}
}
