/*
 * Builds a user-visible identifier for a node: its name when set and not ignored, otherwise its
 * name or id prefixed with the parent's user-visible name and a slash. getOne returns the single
 * shared instance. attach registers a change listener on the node, stores a new UVIDPropagator
 * under the node's UUID in a static map kept per root TreeDB, and hands it to the work parent;
 * detach unhooks both. The listener keeps the map and the parents' propagators in step when nodes
 * are deleted or moved.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.propagators.UVIDPropagator;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVisibleIdProvider implements IValueProvider {

	private static String TYPE = "UserVisibleIdProvider";

	private void getValue(AttributeStorage as, StringBuilder sb) {
		getValue(as, sb, true);
	}

	private void getValue(AttributeStorage as, StringBuilder sb,
			boolean first) {
		String name = as.getNode().getName();
		if (name != null) {
			// A named node shows just its name unless ignoreName is true.
			Boolean ignore = as
					.getBooleanAttributeValue("ignoreName");
			if (!ignore) {
				sb.append(name);
				return;
			}
		}
		TreeNode parent = as.getNode().getWorkParent();
		// A node with no work parent, a DBRoot parent or a virtual-root parent shows only its name
		// or id.
		if (parent == null
				|| parent.getType().equals("DBRoot")) {
			sb.append(as.getNode().getNameOrId());
			return;
		}
		if (parent.isVRoot()) {
			sb.append(as.getNode().getNameOrId());
			return;
		} 
		// k records the length before the parent part, so a slash is added only when something was
		// appended.
		int k = sb.length();
		// a collapsed virtual node is skipped in the path
		if (parent.getType().equals("VirtualNode") && ((VirtualNode) parent).isCollapsed())
			parent = parent.getWorkParent();
		
		// A Requirement parent with no grandparent or a DBRoot grandparent contributes no prefix.
		// Its child with id n1 gives 'n1', while a parent shown as 'Docs' gives 'Docs/n1'.
		boolean ignore = false;
		if (parent.getWorkParent()==null || parent.getWorkParent().getType().equals("DBRoot"))
			ignore = true;
		boolean isreq = parent.getType().equals("Requirement");
		String val = parent.getUserVisibleName(true);
		if (!(ignore && isreq))
			sb.append(val);
		if (sb.length() != k)
			sb.append("/");
		sb.append(as.getNode().getNameOrId());
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		StringBuilder sb = new StringBuilder();
		getValue(as, sb);
		return new TypedValue(AttributeType.STRING, sb.toString());
	}

	private static Set<String> deps = new HashSet<String>();
	static {
		deps.add("_label");
		deps.add("ignoreName");
		deps.add("_hiddenstate");
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return deps;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public TypedValue getRawValue() {
		return null;
	}

	@Override
	public Map<String, Object> getRawStores() {
		return null;
	}

	private static INodeChangeListener nchl = new INodeChangeListener() {

		@Override
		public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean inner) {
		}

		@Override
		public void deleted(TreeNode source) {
			// For an attached node, the propagator is removed from a parent that is still live,
			// and the node's map entry is dropped.
			TreeDB db = Instantiator.getRootTree(source.getTreeDB());
			UUID uid = source.getUUId();
			if (prop.containsKey(db) && prop.get(db).containsKey(uid)) {
				TreeNode par = source.getWorkParent();
				if (par != null && !par.isDisposed())
					par.removeAPropogator(prop.get(db).get(uid));
				prop.get(db).remove(uid);
			}
		}

		@Override
		public void attributeChange(TreeNode source, String what,
				Attribute old) {
		}

		private void updateValue(TreeNode node, boolean andname, boolean uvch) {
			if (!andname) {
				String name = node.getName();
				if (name != null) {
					boolean ignorename = node
							.attrs()
							.getBooleanAttributeValue(
									"ignoreName", false);
					if (!ignorename)
						return;
				}
			}
		}

		@Override
		public void moved(TreeNode node, TreeNode oldParent, boolean internal) {
			// Only attached nodes are handled. The propagator leaves the old parent, then the
			// node's _uservisibleid provider is attached again, which for this provider puts a new
			// propagator under the new work parent.
			TreeDB db = Instantiator.getRootTree(node.getTreeDB());
			UUID uid = node.getUUId();
			if (prop.containsKey(db) && prop.get(db).containsKey(uid)) {
				AttributeDefinition ad = node.getVirtualAttributeDefinition("_uservisibleid");
				oldParent.removeAPropogator(prop.get(db).get(uid));
				ad.getValueProvider().attach(node);
				updateValue(node, false, true);
			}
		}

		@Override
		public void attributesChange(TreeNode source,
				ChangesSet<Attribute> what) {
		}
	};

	/**
	 * Shared by all nodes; keyed by the tree from Instantiator.getRootTree, then by node UUID.
	 */
	static Map<TreeDB, Map<UUID, UVIDPropagator>> prop = new HashMap<TreeDB, Map<UUID, UVIDPropagator>>();

	private static IValueProvider one = new UserVisibleIdProvider();

	@Override
	public void attach(TreeNode tn) {
		// The per-tree map is created on first use; attaching the same node again replaces its
		// propagator.
		TreeDB db = Instantiator.getRootTree(tn.getTreeDB());
		if (!prop.containsKey(db))
			prop.put(db, new HashMap<UUID, UVIDPropagator>());
		tn.addChangeListener(nchl);
		prop.get(db).put(tn.getUUId(), new UVIDPropagator(tn));
		if (tn.getWorkParent() != null)
			tn.getWorkParent().addAPropogator(
					prop.get(db).get(tn.getUUId()));
	}

	@Override
	public void detach(TreeNode tn) {
		// Expects attach to have run for this tree when a work parent exists; the map entry itself
		// is removed only by the deleted handler.
		TreeDB db = Instantiator.getRootTree(tn.getTreeDB());
		tn.removeChangeListener(nchl);
		if (tn.getWorkParent() != null)
			tn.getWorkParent().removeAPropogator(
					prop.get(db).get(tn.getUUId()));
	}

	public static IValueProvider getOne() {
		return one;
	}

	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public AttributeType getAttributeType() {
		return AttributeType.STRING;
	}

}
