/*
 * Tracks spec objects listed as deleted, keyed by id, and reads and writes them as a DELETIONS
 * element holding DELETED-OBJECTS with one SPEC-OBJECT-REF per id. load resolves each reference
 * against model.objectById but keeps any unresolved id with a null entry, so save still writes it
 * back. save orders ids by comparing the number after a leading underscore numerically.
 */
package com.galdafen.requality.tools.reqif;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deleted objects
 */
public class Deleted extends ReqIFDefinition {
	/**
	 * removed objects
	 */
	private Map<String, SpecObject> removed = new HashMap<>();
	
	public Deleted() {
		super(Collections.emptyMap());
	}

	public static String TAG1 = "DELETIONS";
	public static String TAG2 = "DELETED-OBJECTS";
	public static String TAGSOR = "SPEC-OBJECT-REF";

	@Override
	public String getNameSpacePrefix() {
		return "doors";
	}

	@Override
	public String generateId() {
		return null;
	}

	/**
	 * Exposed deleted objects
	 */
	public Collection<SpecObject> getDeleted() {
		// May contain null entries for ids that load could not resolve.
		return removed.values();
	}

	/**
	 * Add deleted object
	 */
	public void addDeleted(SpecObject so) {
		removed.put(so.getId(), so);
	}

	/**
	 * Load deletions
	 */
	public static Deleted load(ReqIFModel model, Node node) {
		Node n2 = ReqIFModel.getFirstChild(node, TAG2);
		if (n2 != null) {
			NodeList nl = n2.getChildNodes();
			Deleted d = new Deleted();
			for (int i = 0; i < nl.getLength(); i++) {
				Node chi = nl.item(i);
				String tag = chi.getNodeName();
				if (tag != null && tag.equals(TAGSOR)) {
					String id = chi.getTextContent();
					SpecObject so = model.objectById.get(id);
					if (so != null) {
						d.removed.put(so.getId(), so);						
					} else {
						// The id is kept even without a matching object, so it survives a load and
						// save round trip.
						d.removed.put(id, null);
					}
				}
			}
			return d;
		}
		// Without a DELETED-OBJECTS child no Deleted object is built, so callers get null.
		return null;
	}

	/**
	 * Save
	 */
	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		String pre = getNameSpacePrefix() + ":";
		Node n1 = null;
		// When nothing has been removed, nothing is written and null is returned.
		if (!removed.isEmpty()) {
			par.appendChild(doc.createTextNode("\n"));
			n1 = super.save(TAG1, par, doc, model);
			par.appendChild(doc.createTextNode("\n"));
			Node n2 = createElement(doc, getNamespace(model), pre + TAG2);
			n1.appendChild(n2);
			n1.appendChild(doc.createTextNode("\n"));
			
			// sort objects by Id
			List<String> keys = new ArrayList<>(removed.keySet());
			Collections.sort(keys, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					// Ids shaped like _<number>_<rest>, such as those from
					// DoorsSpecObject.generateId, sort by that number: _9_a comes before _10_b,
					// although a plain string comparison puts _10_b first. The second underscore
					// must fall within the first ten characters after the leading one, and both
					// numbers must parse and be non-zero; otherwise the ids compare as strings.
					// Equal numbers compare as 0, and the stable sort then keeps their HashMap key
					// order.
					if (o1.startsWith("_") && o2.startsWith("_")) {
						String o1m = o1.substring(1);
						String o2m = o2.substring(1);
						int i1 = o1m.indexOf("_");
						int i2 = o2m.indexOf("_");
						if (i1 > -1 && i2 > -1 && i1 < 10 && i2 < 10) {
							// If the text between the underscores is not an integer, the pair
							// compares as plain strings.
							try {
								int iv1 = Integer.parseInt(o1m.substring(0, i1));
								int iv2 = Integer.parseInt(o2m.substring(0, i2));
								if (iv1 != 0 && iv2 != 0) {
									return Integer.compare(iv1, iv2);
								}
							} catch (NumberFormatException e) {
								// fall through to string comparison
							}
						}
					}
					return o1.compareTo(o2);
				}});
			for (String so : keys) {
				Node ref = null;
				n2.appendChild(doc.createTextNode("\n"));
				ref = createElement(doc, model.getNamespaceURI(""), TAGSOR);
				n2.appendChild(ref);
				ref.setTextContent(so);
			}
		}
		return n1;
	}

	/**
	 * Remove from deleted
	 */
	public void removeDeleted(SpecObject so) {
		removed.remove(so.getId());
	}
}
