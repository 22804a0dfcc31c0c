package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Index of the terms of a tree. A node defines the terms listed in its DEF_TERM attribute and
 * uses the terms listed in USE_TERM or USE_TERM_ALT; each attribute holds one term or a list of
 * terms. The index is built by initCaches and kept in step with node changes afterwards.
 */
public class TermsStorage {

	public static final String DEF_TERM = "DefTerm";
	public static final String USE_TERM = "UseTerm";
	/**
	 * Lower-case spelling met in imported documents; the importer maps it to USE_TERM.
	 */
	public static final String USE_TERM_ALT = "useterm";

	/**
	 * With a null db no listener is registered or removed.
	 */
	private TreeDB db;

	/**
	 * term -> nodes defining it, and term -> nodes using it.
	 */
	private Map<String, Set<UUID>> defs = new HashMap<String, Set<UUID>>();
	private Map<String, Set<UUID>> uses = new HashMap<String, Set<UUID>>();

	/**
	 * node -> terms it defines, and node -> terms it uses, so a changed node can be taken out of
	 * the index before it is added again.
	 */
	private Map<UUID, Set<String>> nodeDefs = new HashMap<UUID, Set<String>>();
	private Map<UUID, Set<String>> nodeUses = new HashMap<UUID, Set<String>>();

	public TermsStorage(CacheStorage cacheStorage, TreeDB db) {
		this.db = db;
		// The listener keeps the index current; close must be called to unregister it.
		if (db != null)
			db.addListener(changeListener);
	}

	public void close() {
		if (db != null)
			db.removeListener(changeListener);
	}

	public void initCaches() {
		initCaches(false);
	}

	/**
	 * Rebuilds the index from the whole tree; an instance tree is walked like any other.
	 */
	public synchronized void initCaches(boolean instances) {
		// All four maps are cleared together so the term-to-node and node-to-term maps stay in
		// step.
		defs.clear();
		uses.clear();
		nodeDefs.clear();
		nodeUses.clear();
		TreeNode root = db.getRootNode();
		if (root == null)
			return;
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root, false, false, true, true, false);
		for (Iterator<TreeNode> it = dftw.iterator(); it.hasNext();) {
			TreeNode node = it.next();
			// Null or disposed nodes from the walk are not indexed.
			if (node != null && !node.isDisposed())
				index(node);
		}
	}

	/**
	 * For each term the node uses, the nodes defining it. Terms no node defines are left out.
	 */
	public synchronized Map<String, Set<TreeNode>> getDirectTerms(TreeNode node) {
		return resolve(nodeUses.get(node.getUUId()), defs);
	}

	/**
	 * For each term the node defines, the nodes using it. Terms no node uses are left out.
	 */
	public synchronized Map<String, Set<TreeNode>> getRevertTerms(TreeNode node) {
		return resolve(nodeDefs.get(node.getUUId()), uses);
	}

	/**
	 * With no terms the result is an immutable empty map. UUIDs whose node is gone or disposed are
	 * dropped, and a term left with no node is omitted.
	 */
	private Map<String, Set<TreeNode>> resolve(Set<String> terms, Map<String, Set<UUID>> index) {
		if (terms == null || terms.isEmpty())
			return Collections.emptyMap();
		Map<String, Set<TreeNode>> ret = new HashMap<String, Set<TreeNode>>();
		for (String term : terms) {
			Set<UUID> uids = index.get(term);
			if (uids == null)
				continue;
			Set<TreeNode> nodes = new HashSet<TreeNode>();
			for (UUID uid : uids) {
				TreeNode n = db.getNode(uid);
				if (n != null && !n.isDisposed())
					nodes.add(n);
			}
			if (!nodes.isEmpty())
				ret.put(term, nodes);
		}
		return ret;
	}

	/**
	 * Callers hold the lock. A node already indexed must be unindexed first, or its old terms stay
	 * mapped to it. A node with no terms gets no entry in nodeDefs or nodeUses.
	 */
	private void index(TreeNode node) {
		UUID uid = node.getUUId();
		Set<String> d = new HashSet<String>(getTerms(node, DEF_TERM));
		Set<String> u = new HashSet<String>(getTerms(node, USE_TERM));
		// Both spellings feed one set, so a term named in both counts once.
		u.addAll(getTerms(node, USE_TERM_ALT));
		if (!d.isEmpty()) {
			nodeDefs.put(uid, d);
			for (String term : d)
				add(defs, term, uid);
		}
		if (!u.isEmpty()) {
			nodeUses.put(uid, u);
			for (String term : u)
				add(uses, term, uid);
		}
	}

	private void unindex(UUID uid) {
		Set<String> d = nodeDefs.remove(uid);
		if (d != null)
			for (String term : d)
				remove(defs, term, uid);
		Set<String> u = nodeUses.remove(uid);
		if (u != null)
			for (String term : u)
				remove(uses, term, uid);
	}

	private static void add(Map<String, Set<UUID>> index, String term, UUID uid) {
		if (!index.containsKey(term))
			index.put(term, new HashSet<UUID>());
		index.get(term).add(uid);
	}

	private static void remove(Map<String, Set<UUID>> index, String term, UUID uid) {
		Set<UUID> set = index.get(term);
		if (set != null) {
			set.remove(uid);
			// Empty sets are dropped, so defs and uses only key terms that have at least one node.
			if (set.isEmpty())
				index.remove(term);
		}
	}

	/**
	 * The terms an attribute holds: each item of a list, or the single value, trimmed.
	 */
	private static List<String> getTerms(TreeNode node, String key) {
		// Values are trimmed and blank ones skipped; e.g. a list [" A ", "", "B"] gives [A, B].
		List<String> res = new LinkedList<String>();
		Attribute a = node.attrs().getAttribute(key);
		Object v = a == null ? null : a.getValue();
		if (v instanceof ListValue) {
			for (Object o : ((ListValue) v).getValues()) {
				if (o != null && !o.toString().trim().isEmpty())
					res.add(o.toString().trim());
			}
		} else if (v != null && !v.toString().trim().isEmpty()) {
			res.add(v.toString().trim());
		}
		return res;
	}

	private ITreeChangeListener changeListener = new DefaultTreeChangeListener() {

		@Override
		public void created(TreeNode node) {
			// Events whose node belongs to another tree are ignored.
			if (node.getTreeDB() != db)
				return;
			synchronized (TermsStorage.this) {
				index(node);
			}
		}

		@Override
		public void changed(TreeNode node, ChangesSet<Attribute> what) {
			if (node.getTreeDB() != db)
				return;
			// A change that touches no term attribute leaves the index as is.
			if (!what.contains(DEF_TERM) && !what.contains(USE_TERM) && !what.contains(USE_TERM_ALT))
				return;
			synchronized (TermsStorage.this) {
				// Unindex before index, so terms removed from the node also leave the index.
				unindex(node.getUUId());
				index(node);
			}
		}

		@Override
		public void deleted(TreeNode node, boolean internal, Moment m) {
			// Only the event after the deletion takes the node out; the one before it is ignored.
			if (m != Moment.AFTER || node.getTreeDB() != db)
				return;
			synchronized (TermsStorage.this) {
				unindex(node.getUUId());
			}
		}
	};
}
