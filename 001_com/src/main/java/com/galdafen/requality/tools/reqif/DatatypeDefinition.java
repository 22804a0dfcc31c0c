/*
 * Holds one ReqIF datatype definition, identified by its tag suffix, and for enumerations the enum
 * values it lists. load reads the suffix from the element name and passes each child of
 * SPECIFIED-VALUES through ReqIFModel.loadUValue. It registers each EnumValue result with
 * addValue, which records the value's position and indexes it by id and by name. save writes the
 * values back in that recorded order, and getDefaultValue builds a starting attribute value for an
 * attribute of this type.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.RLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Datatype definition
 */
public class DatatypeDefinition extends ReqIFDefinition {
	/**
	 * Joined with suffix, this forms the element name used by save and getFullName, e.g.
	 * DATATYPE-DEFINITION-INTEGER.
	 */
	private static String TAG_PREF = "DATATYPE-DEFINITION-";
	protected static String SV = "SPECIFIED-VALUES";

	/**
	 * Definition are identified by the suffix
	 */
	public String suffix;
	/**
	 * values by identifier
	 */
	public Map<String, ReqIFDefinition> valuesById = new HashMap<>();
	/**
	 * value by name
	 */
	public Map<String, Set<ReqIFDefinition>> valuesByName = new HashMap<>();

	public DatatypeDefinition(Map<String, Pair<String, String>> attrs, String suffix) {
		super(attrs);
		this.suffix = suffix;
	}

	/**
	 * Load data type definition from node
	 */
	public static DatatypeDefinition load(Node node, ReqIFModel model) {
		Map<String, Pair<String, String>> attrs = loadAttributes(node);
		// Keeps the text after the last hyphen, so an element named
		// DATATYPE-DEFINITION-ENUMERATION gives the suffix ENUMERATION.
		String suff = node.getNodeName().substring(node.getNodeName().lastIndexOf("-") + 1);
		DatatypeDefinition dd = new DatatypeDefinition(attrs, suff);
		Node childs = ReqIFModel.getFirstChild(node, SV);
		if (childs != null) {
			NodeList nl = childs.getChildNodes();
			// i counts every child node, whitespace text included, so the positions given to
			// values may have gaps such as 1, 3, 5; only their relative order matters to save.
			for (int i = 0; i < nl.getLength(); i++) {
				Object odef = ReqIFModel.loadUValue(nl.item(i), null);
				if (odef != null) {
					if (odef instanceof EnumValue) {
						dd.addValue((EnumValue) odef, i);
					} else {
						RLogger.logInfo("not enum on enum def!");
						try {
							throw new Exception("not enum on enum def!");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return dd;
	}

	/**
	 * Add enum value
	 */
	void addValue(EnumValue def, int i) {
		// The position lets save emit values in their loaded order.
		def.sort = i;
		valuesById.put(def.getId(), def);
		String name = def.getName();
		if (name != null) {
			// Several values may share a name, so each name maps to a set; values with a null name
			// can be reached only by id.
			valuesByName.putIfAbsent(name, new HashSet<>());
			valuesByName.get(name).add(def);
		}
	}

	/**
	 * get enum value by id
	 */
	public ReqIFDefinition getValueById(String id) {
		return valuesById.get(id);
	}

	/**
	 * get Enum value by key
	 */
	public Set<ReqIFDefinition> getValueByKey(String id) {
		return valuesByName.get(id);
	}

	/**
	 * Save to DOM
	 */
	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node dd = super.save(TAG_PREF + suffix, par, doc, model);
		if (!valuesById.isEmpty()) {
			Node sf = createElement(doc, getNamespace(model), SV);
			dd.appendChild(sf);
			dd.appendChild(doc.createTextNode("\n"));
			// sort before
			List<ReqIFDefinition> vals = new ArrayList<ReqIFDefinition>(valuesById.values());
			// Sorting by the positions set in addValue restores document order, which iteration
			// over the valuesById HashMap does not keep.
			Collections.sort(vals, new Comparator<ReqIFDefinition> () {
				@Override
				public int compare(ReqIFDefinition o1, ReqIFDefinition o2) { return Integer.compare(o1.sort, o2.sort); }
			});
			for (ReqIFDefinition def : vals) {
				def.save(sf, doc, model);
			}
		}
		return dd;
	}

	@Override
	public String generateId() {
		return "_" + UUID.randomUUID().toString();
	}

	public String getFullName() {
		return TAG_PREF + suffix;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * @return names of the enum values, in sorted order
	 */
	public List<String> getValues() {
		// Only EnumValue entries contribute names, in the order ReqIFModel.getSorted returns them.
		List<String> bvals = new LinkedList<>();
		Collection<ReqIFDefinition> defs = ReqIFModel.getSorted(valuesById.values());
		for (ReqIFDefinition def : defs) {
			if (def instanceof EnumValue) {
				bvals.add(((EnumValue) def).getName());
			}
		}
		return bvals;
	}

	/**
	 * Default Value
	 */
	public String getDefault() {
		// DefaultAttributeValue.load falls back to this when an element has no THE-VALUE
		// attribute, and DefaultAttributeValue.save writes nothing for an empty value.
		return "";
	}
	
	/**
	 * default attrubute value
	 */
	public AbstractAttributeValue getDefaultValue(AttributeDefinition ad) {
		List<AbstractAttributeValue> avs = ad.defvalues;
		// Explicit default values on the attribute definition take precedence; only the first one
		// is used.
		if (avs != null && !avs.isEmpty()) {
			return avs.iterator().next();
		}
		Pair<String, String> tv = ad.attributes.get("THE-VALUE");
		// INTEGER, DATE, REAL and XHTML match case-sensitively, BOOLEAN in any case; each takes
		// THE-VALUE from the attribute definition's attributes, or null when that attribute is
		// absent.
		if (suffix.equals("INTEGER")) {
			return new DefaultAttributeValue(ad, "INTEGER", tv != null ? tv.getSecond() : null);
		}
		if (suffix.equalsIgnoreCase("BOOLEAN")) {
			return new DefaultAttributeValue(ad, "BOOLEAN", tv != null ? tv.getSecond() : null);
		}
		if (suffix.equals("DATE")) {
			return new DefaultAttributeValue(ad, "DATE", tv != null ? tv.getSecond() : null);
		}
		if (suffix.equals("REAL")) {
			return new DefaultAttributeValue(ad, "REAL", tv != null ? tv.getSecond() : null);
		}
		if (suffix.equals("XHTML")) {
			return new XHTMLAttributeValue(ad, tv != null ? tv.getSecond() : null);
		}
		// Any suffix containing ENUM takes the first name from getValues, looks up the set of
		// values with that name and returns one element of it; with several values of that name,
		// which one is returned follows HashSet iteration. The datatype must hold at least one
		// value, or iterator().next() throws NoSuchElementException.
		if (suffix.contains("ENUM")) {
			EnumValue ev = (EnumValue) getValueByKey(getValues().iterator().next()).iterator().next();
			return new EnumAttributeValue(ad, new EnumValueRef(ev));
		}
		// last - return just default
		return new DefaultAttributeValue(ad, suffix, "");
	}
}
