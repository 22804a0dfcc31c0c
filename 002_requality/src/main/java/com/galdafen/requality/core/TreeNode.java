package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.IReqURIResolver;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.ReqURIResolveResult;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.VersionsStorage;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.LabelProvider;
import com.galdafen.requality.core.attribute.valueproviders.NameOrIdProvider;
import com.galdafen.requality.core.attribute.valueproviders.TermsValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.UserVisibleIdProvider;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.operations.CopyPasteHelper;
import com.galdafen.requality.core.operations.PasteIntoHandler;
import com.galdafen.requality.core.propagators.IAttributeChangePropagator;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class TreeNode implements Iterable<TreeNode> {

	public static final String ATTR_TYPE = "_type";
	public static final String ATTR_NAME = "_name";
	public static final String ATTR_ID = "_id";
	protected static String NumberRegex="(-){0,1}\\d*";
	public static final String ATTR_PREDICATE="_predicate";
	public static final String ATTR_DESCRIPTION="_description";
	public static final String ATTR_LINKS="_links";
	public static final String ATTR_GENERATORS="_generators";
	public static final String NODE_GROUP="com.galdafen.nodegroup.requality";
	public static final String ATTR_UNDEFINED="_undefined";
	public static final String ATTR_ERROR = "_error";
	public static final String SORT_BY_LOCATIONS="_sort_by_locations";
	public static final String ATTR_REVLINKS="__revlinks";
	public static final String SORT_SEP_TYPES="_separate_types_in_sort";
	public static final String SORT_BY_INDEX="_sort_by_index";
	public static final String ATTR_IGNORE_NAME = "ignoreName";
	public static final String ATTR_FOREIGN_ID = "ForeignID";
	public static final String ATTR_TEXT_NODE_TYPE = "_textNodeType";
	public static final String ATTR_NODE_HIDDEN = "_%hidden";
	public static final String ATTR_VIRTSTATUS = "_%virtstatus";

	/**
	 * Names of the attributes every node has without storing them; their values are computed by
	 * the value providers of getVirtualAttributeDefinition.
	 */
	public static final String ATTR_USER_VISIBLE_ID = "_uservisibleid";
	public static final String ATTR_NAME_OR_ID = "_nameorid";
	public static final String ATTR_LABEL = "_label";
	public static final String ATTR_TERMS = "_terms";
	public static final String ATTR_TERMS_REV = "_termsRev";

	private static final Set<String> VIRT_NAMES = Collections.unmodifiableSet(new LinkedHashSet<String>(
			Arrays.asList(ATTR_USER_VISIBLE_ID, ATTR_NAME_OR_ID, ATTR_LABEL, ATTR_TERMS, ATTR_TERMS_REV)));

	private static final Set<String> LABEL_DEPS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(ATTR_NAME, ATTR_ID)));

	/**
	 * Matches an HTML link to a node: group 1 is everything up to the path, group 2 the path after
	 * "requality://", group 3 the rest of the opening tag and group 4 the link text.
	 */
	private static final Pattern REQ_LINK = Pattern.compile(
			"(<a\\s[^>]*?href\\s*=\\s*[\"'])requality://([^\"']*)([\"'][^>]*>)(.*?)</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private UUID uuid;
	private final TreeDB db;
	protected String id;
	/**
	 * UUID of the work parent; set by TreeDB when the node is loaded or moved.
	 */
	UUID parent;
	/**
	 * UUID of the node this one is a clone of, or null.
	 */
	UUID cloneParent;
	/**
	 * Root of the instance (virtual tree) the node belongs to, or null.
	 */
	UUID vroot;
	/**
	 * Set by TreeDB once the node is fully loaded and cached.
	 */
	boolean loaded = false;
	/**
	 * Work children, as stored; outchildren caches the shown children and is null when it has to
	 * be built again.
	 */
	protected List<UUID> children = new ArrayList<UUID>();
	protected List<UUID> outchildren = null;
	private final Object chlock = new Object();
	private AttributeStorage attrs;
	private boolean disposed = false;
	protected Index index;
	private List<INodeChangeListener> listenerList;
	private List<INodeChangeListener> guilistenerList;
	private List<IAttributeChangePropagator> propagators;

	/**
	 * The nodes that refer to this one, by the key of the referring attribute; with validate only
	 * references that still resolve to this node are kept.
	 */
	public Map<String, Set<TreeNode>> getRevertLinks(boolean validate) {
		return getTreeDB().getLinkResolver().getStorage().getRevLinks(this, validate);
	}

	public Map<String, Set<TreeNode>> getRevertLinks() {
		return getRevertLinks(false);
	}

	public boolean containsWorkChildUUID(UUID uid) {
		synchronized (chlock) {
			return children.contains(uid);
		}
	}

	public String getMultiTypeLabel(){
		return getTypeLabel() + "s";
	}

	public final String getTypeLabel() {
		return db.getNodeType(getType()).getVisibleClassName();
	}


	/**
	 * Any change to the work children invalidates the cached shown list and pushes the change to
	 * the clones.
	 */
	protected void addChildUUID(UUID uid) {
		synchronized (chlock) {
			if (!children.contains(uid))
				children.add(uid);
			outchildren = null;
		}
		VirtualNode.updateClonesChildren(this);
	}

	public void removeChildUUID(UUID uid) {
		synchronized (chlock) {
			children.remove(uid);
			if ((outchildren!=null)&&(outchildren.contains(uid))) outchildren.remove(uid);
			else outchildren = null;
		}
		VirtualNode.updateClonesChildren(this);
	}

	/**
	 * The list is copied, so later changes to the caller's list do not reach this node. Outside
	 * the first load a changed order is reported to the tree.
	 */
	public void setChildrenUUIDs(List<UUID> newChildren, boolean init) {
		boolean changed;
		synchronized (chlock) {
			changed = !children.equals(newChildren);
			this.children=new ArrayList<UUID>(newChildren);
			this.outchildren=null;
		}
		if (changed && !init && db != null)
			db.fireNodeChildrenOrderChange(this, false);
	}

	public void setChildrenUUIDs(List<UUID> newChildren) {
		setChildrenUUIDs(newChildren, false);
	}

	public void clearShownChildren() {
		synchronized (chlock) {
			outchildren = null;
		}
	}

	public String getGroup() {
		return NODE_GROUP;
	}

	public boolean isVirtual() {
		if (db==null) return false;
		return db.isVirtual() || vroot != null;
	}

	public String getError() {
		String s = attrs().getStringAttributeValue(ATTR_ERROR);
		if (s!=null) return s;
		return "";
	}

	/**
	 * With a null UUID a random one is generated. The attributes are loaded by TreeDB after the
	 * node is built.
	 */
	public TreeNode(TreeDB db, UUID uuid ) {
		if (uuid==null) uuid=UUID.randomUUID();
		this.uuid = uuid;
		this.db = db;
		this.disposed = false;
	}

	/**
	 * The attribute storage of the node, created on first use.
	 */
	public AttributeStorage attrs() {
		if (attrs == null)
			attrs = AttributeStorage.loadOrCreate(this, db);
		return attrs;
	}

	public VersionsStorage getVS() {
		return attrs().getVersionsStorage();
	}

	/**
	 * Applies and saves the pending attribute changes.
	 */
	public void commitAttributes() {
		attrs().commitAttributes();
	}

	public static AttributeDefinition formIdAttribute(UUID node, String id) {
		return new AttributeDefinition(node, ATTR_ID,
				AttributeDefinition.detectValueProvider(ATTR_ID, AttributeType.STRING, id));
	}


	public static Set<String> getAllVirtAttrsNames(TreeNode node) {
		return VIRT_NAMES;
	}

	public Set<String> getVirtAttrsNames() {
		return getAllVirtAttrsNames(this);
	}

	public static boolean isVirtName(TreeNode node, String key) {
		return getAllVirtAttrsNames(node).contains(key);
	}

	/**
	 * The definition of a computed attribute of this node, or null when the key names none.
	 */
	public AttributeDefinition getVirtualAttributeDefinition(String key) {
		if (key == null || !getVirtAttrsNames().contains(key))
			return null;
		IValueProvider vp = null;
		switch (key) {
		case ATTR_USER_VISIBLE_ID:
			vp = UserVisibleIdProvider.getOne();
			break;
		case ATTR_NAME_OR_ID:
			vp = NameOrIdProvider.getOne();
			break;
		case ATTR_LABEL:
			vp = LabelProvider.getOne();
			break;
		case ATTR_TERMS:
			vp = TermsValueProvider.getOne(true);
			break;
		case ATTR_TERMS_REV:
			vp = TermsValueProvider.getOne(false);
			break;
		}
		if (vp == null)
			return null;
		return new AttributeDefinition(uuid, key, vp, AttributeDefinition.detectFlags(key));
	}

	/**
	 * The label shown for the node: its full name, which follows the tree's full-name mode.
	 */
	public String formLabel() {
		return getTreeDB().getFullName(this);
	}

	public Set<String> getLabelDeps() {
		return LABEL_DEPS;
	}


	public Collection<IAttributeChangePropagator> getAPropogators() {
		if (propagators == null)
			return Collections.emptyList();
		synchronized (propagators) {
			return new ArrayList<IAttributeChangePropagator>(propagators);
		}
	}

	public void addAPropogator(IAttributeChangePropagator p) {
		if (propagators == null) propagators = new LinkedList<IAttributeChangePropagator>();
		synchronized (propagators) {
			if (!propagators.contains(p)) propagators.add(p);
		}
	}

	public void removeAPropogator(IAttributeChangePropagator p) {
		if (propagators == null) return;
		synchronized (propagators) {
			propagators.remove(p);
		}
	}


	/**
	 * An empty predicate removes the stored attribute.
	 */
	public void setPredicate(String pred) {
		if (pred.equals(""))	attrs().removeAttribute(ATTR_PREDICATE);
		else attrs().setAttribute(new AttributeDefinition(uuid, ATTR_PREDICATE, AttributeType.STRING, pred));
	}

	/**
	 * Predicates are ANDed from the root down, each wrapped in parentheses; for example a parent
	 * "a>1" and own "b" give "(a>1) && (b)". An empty side is dropped rather than producing "() &&
	 * (...)". For a clone the clone parent's full predicate is ANDed in front of the rest.
	 */
	public String getPredicate() {
		String pred = attrs().getStringAttributeValue(ATTR_PREDICATE);
		if (pred==null) pred = "";
		String fullpred = pred;
		TreeNode node =  getWorkParent();
		if (node!=null) {
			pred = node.getPredicate();
			if (!pred.equals("")) {
				if (!fullpred.equals("")) fullpred = "("+pred+") && ("+fullpred+")";
				else fullpred = pred;
			}
		}
		if (this.isVirtual()) {
			TreeNode cp = getCloneParent();
			if (cp != null) {
				pred = cp.getPredicate();
				if (!pred.equals("")) {
					if (!fullpred.equals("")) fullpred = "("+pred+") && ("+fullpred+")";
					else fullpred = pred;
				}
			}
		}
		return fullpred;
	}

	public TreeNode getCloneParent() {
		if (cloneParent==null) return null;
		return getTreeDB().getNode(cloneParent);
	}

	public UUID getCloneParentUUId() {
		return cloneParent;
	}

	public UUID getVRoot() {
		return vroot;
	}

	/**
	 * True for the root of an instance: its "_%virtstatus" names itself.
	 */
	public boolean isVRoot() {
		return uuid.equals(vroot);
	}

	/**
	 * The instance tree rooted at this node, or the tree of the node when there is none.
	 */
	public TreeDB getVirtualDB() {
		return Instantiator.getExistVirtualTreeDB(getTreeDB(), getUUId());
	}

	public void setType(String type) {
		attrs().setAttribute(new AttributeDefinition(uuid, ATTR_TYPE, AttributeType.STRING, type));
	}


	public final UUID getUUId() {
		return uuid;
	}

	/**
	 * The new id is stored by the next commit, which renames the node. A node without an id yet
	 * takes it at once.
	 */
	public void setId(String id) {
		// Character 160 (non-breaking space) is replaced by an ordinary space so ids typed or
		// pasted with it still match in findChild and createChild.
		id = id.replace((char)160,' ');
		if (this.id == null)
			this.id = id;
		attrs().setAttribute(formIdAttribute(uuid, id));
		updateTreeNodes(this,ATTR_ID);
	}

	public String getId() {
		return id;
	}

	/**
	 * The stored form of the id, before any template in it is filled in.
	 */
	public String getRawId() {
		Object raw = rawValue(attrs().getAttribute(ATTR_ID));
		return raw != null ? raw.toString() : getId();
	}

	private static Object rawValue(Attribute a) {
		if (a == null)
			return null;
		TypedValue tv = a.getDefinition().getRawValue();
		if ((tv != null) && (tv.getValue() != null))
			return tv.getValue();
		return a.getValue();
	}

	/**
	 * A type set but not committed yet is returned too.
	 */
	public String getType() {
		Attribute a = attrs().getAttribute(ATTR_TYPE);
		if ((a != null) && (a.getValue() != null))
			return a.getValue().toString();
		AttributeDefinition ad = attrs().getWorkAttributeDefinition(ATTR_TYPE);
		if ((ad == null) || (ad.getRawValue() == null) || (ad.getRawValue().getValue() == null))
			return null;
		return ad.getRawValue().getValue().toString();
	}

	/**
	 * A real node is moved in storage; the tree then moves its inherited attributes and tells the
	 * listeners. A virtual node is moved by pasting it into the new parent.
	 */
	public void setParent(TreeNode parent) {
		TreeNode newParent = parent;
		if (!isVirtual()) {
			db.moveNode(this, parent);
		}
		else {
			// A virtual node is moved by pasting it into the new parent through the clipboard
			// helper; the clipboard contents are saved first and put back afterwards so the user's
			// clipboard is left as it was.
			CopyPasteHelper cph = CopyPasteHelper.getInstance();
			List<TreeNode> nodes = new ArrayList<TreeNode>();
			List<NodeDesc> ns = cph.getNodes();
			nodes.add(this);
			cph.setNodes(nodes);
			PasteIntoHandler pih = new PasteIntoHandler();
			pih.pasteNodes(newParent, null, true, true, true, true);
			if (parent.isVirtual()) parent.getTreeDB().getStorage().moveNodeTo(uuid, parent.getUUId());
			cph.setNodesDescs(ns);
			commitAttributes();
		}
	}

	protected void fireNodeMoved(final TreeNode oldParent, final boolean internal) {
		fire(listenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.moved(TreeNode.this, oldParent, internal);
			}
		});
	}

	protected void fireGUINodeMoved(final TreeNode oldParent, final boolean internal) {
		fire(guilistenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.moved(TreeNode.this, oldParent, internal);
			}
		});
	}

	public UUID getParentUUId() {
		return getParentUUId(false);
	}

	public UUID getParentUUId(boolean local) {
		return local ? getWorkParentUUID() : getShownParentUUID();
	}


	public UUID getWorkParentUUID() {
		return parent;
	}

	public TreeNode getWorkParent() {
		if (parent == null)
			return null;
		try {
			return db.getNode(parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A collapsed VirtualNode parent is skipped and its own shown parent returned, so collapsed
	 * virtual layers are invisible to callers.
	 */
	public TreeNode getShownParentExc() throws NodeNotFoundException {
		if (parent == null)
			return null;
		TreeNode node = db.getNodeExc(parent);
		if ((node instanceof VirtualNode) && (((VirtualNode) node).isCollapsed()))
			return node.getShownParentExc();
		return node;
	}

	public TreeNode getShownParent() {
		try {
			return getShownParentExc();
		} catch (NodeNotFoundException e) {
			return null;
		}
	}

	public UUID getShownParentUUIDExc() throws NodeNotFoundException {
		TreeNode node = getShownParentExc();
		if (node!=null) return node.getUUId();
		return parent;
	}

	public UUID getShownParentUUID() {
		TreeNode node = getShownParent();
		if (node!=null) return node.getUUId();
		return parent;
	}

	public void removeChild(TreeNode node) {
		db.removeNode(node);
	}


	public void setDescription(String description) {
		if ((description==null)||(description.equals(""))) attrs().removeAttribute(ATTR_DESCRIPTION);
		else attrs().setAttribute(new AttributeDefinition(uuid, ATTR_DESCRIPTION,
				AttributeDefinition.detectValueProvider(ATTR_DESCRIPTION, AttributeType.HTML, description)));
	}

	/**
	 * Sets the description from a ready value provider, e.g. an HTML provider that also carries
	 * the images to store with the node.
	 */
	public void setDDescription(IValueProvider vp) {
		attrs().setAttribute(new AttributeDefinition(uuid, ATTR_DESCRIPTION, vp,
				AttributeDefinition.detectFlags(ATTR_DESCRIPTION)));
	}

	/**
	 * The description as the report shows it; links to nodes are rewritten by the resolver when
	 * one is given.
	 */
	public String getDescription(String prefix, String postfix, String basePath, IReqURIResolver rslv) {
		String desc = getDescription();
		if (desc==null) return desc;
		URI res = getNodeResourcesPath();
		try {
			return resolveURI(rslv, RequalityCLI.getReportDescription(TreeNode.this,
					res != null ? new File(res).getPath() + File.separator : null, desc, prefix, postfix, basePath));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDescription(String prefix, String postfix, String basePath) {
		return getDescription(prefix, postfix, basePath, null);
	}

	public String getDescription(String basePath) {
		return getDescription("<div>","</div>",basePath);
	}

	public String getDescription() {
		return getDescription(false);
	}

	/**
	 * With process=true the resource placeholder is replaced by this node's resource URL.
	 */
	public String getDescription(boolean process) {
		Object value = attrs().getAttributeValue(ATTR_DESCRIPTION);
		if (value != null) {
			String result = value.toString();
			if (process)
				result = processResourcesPath(result);
			return result;
		}
		return null;
	}

	/**
	 * The stored description, with its placeholders.
	 */
	public String getRawDescription() {
		Object raw = rawValue(attrs().getAttribute(ATTR_DESCRIPTION));
		return raw != null ? raw.toString() : null;
	}

	public String processResourcesPath(String desc) {
		 URI resPath = getNodeResourcesPath();
		 String result = desc;
		 if (resPath != null)
			 result = desc.replace("${node.resURL}",resPath.toString()).replace("{node.resURL}",resPath.toString());
		 return result;
	}

	/**
	 * Rewrites the links to nodes ("requality://path") in the HTML with what the resolver gives for
	 * them; links the resolver does not know stay as they are.
	 */
	public String resolveURI(IReqURIResolver rslv, String html) {
		if ((rslv == null) || (html == null))
			return html;
		Matcher m = REQ_LINK.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			ReqURIResolveResult r = rslv.resolve(this, m.group(2), m.group(4));
			if (r == null)
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
			else
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + r.link + m.group(3) + r.value + "</a>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public TreeDB getTreeDB() {
		return db;
	}

	void setUUId(UUID uuid) {
		this.uuid = uuid;
	}

	public TreeNode getParent() {
		return getParent(false);
	}

	/**
	 * With local=true the work parent; otherwise the shown parent.
	 */
	public TreeNode getParent(boolean local) {
		return local ? getWorkParent() : getShownParent();
	}

	@Override
	public Iterator<TreeNode> iterator() {
		return new TreeNodeChildIterator();
	}

	public int sizeChildren() {
		return sizeShownChildren();
	}

	public TreeNode getChild(int i) {
		return getShownChild(i);
	}

	/**
	 * Qualified ids are built recursively from the root; for example the root gives "/", its child
	 * "A" gives "/A", and A's child "B" gives "/A/B". A disposed node gives "".
	 */
	public String getQualifiedId() {
		if (isDisposed()) return "";
		TreeNode par = getWorkParent();
		if (par==null) return "/";
		String parentQId = par.getQualifiedId();
		if (parentQId.equals("/"))
			parentQId+=getId();
		else parentQId+="/"+getId();
		return parentQId;
	}

	/**
	 * With work=true the path follows the work parents, otherwise the shown parents, so collapsed
	 * virtual nodes are left out.
	 */
	public String getQualifiedId(boolean work) {
		if (work)
			return getQualifiedId();
		if (isDisposed()) return "";
		TreeNode par = getShownParent();
		if (par==null) return "/";
		String parentQId = par.getQualifiedId(false);
		if (parentQId.equals("/"))
			parentQId+=getId();
		else parentQId+="/"+getId();
		return parentQId;
	}

	public TreeNode findChild(String id) {
		return findWorkChild(id);
	}

	/**
	 * An empty array gives ""; for example ["a","b","c"] joined with "/" gives "a/b/c".
	 */
	public static String join(String[] r, String d) {
		if (r.length == 0) return "";
		StringBuilder sb = new StringBuilder();
		int i;
		for(i=0; i<r.length-1; i++)
			sb.append(r[i]+d);
		return sb.toString() + r[i];
		}

	// old names of the shown and work children lists

	public List<UUID> getChildrenUUIds() {
		return getShownChildrenUUIDs();
	}

	/**
	 * A clone whose clone parent changed its structure reads its children from storage again,
	 * quietly, since this runs while the children are being read.
	 */
	private void updateFromCloneParent() {
		if (cloneParent == null || db == null)
			return;
		try {
			if (getVS().isCloneParentVersionOutdated(VersionsStorage.Type.STRUCT)) {
				TreeDB.updateNodeChildren(this, true);
				getVS().updateCloneParentVersion(VersionsStorage.Type.STRUCT);
			}
		} catch (Exception e) {
			RLogger.logError(e);
		}
	}

	public List<UUID> getWorkChildrenUUIDs() {
		return getWorkChildrenUUIDs(false);
	}

	public List<UUID> getWorkChildrenUUIDs(boolean onlyloaded) {
		return getWorkChildrenUUIDs(onlyloaded, false);
	}

	/**
	 * A snapshot, so callers may iterate while the children change. With onlyloaded only children
	 * already in the cache are listed; ignoreCPUP skips the refresh from the clone parent.
	 */
	public List<UUID> getWorkChildrenUUIDs(boolean onlyloaded, boolean ignoreCPUP) {
		if (!ignoreCPUP)
			updateFromCloneParent();
		List<UUID> res;
		synchronized (chlock) {
			res = new ArrayList<UUID>(children);
		}
		if (onlyloaded) {
			for (Iterator<UUID> it = res.iterator(); it.hasNext();)
				if (!db.isLoaded(it.next()))
					it.remove();
		}
		return res;
	}

	/**
	 * The work children as they stand now, without the refresh from the clone parent.
	 */
	public List<UUID> getActiveWorkChildrenUUIDs() {
		return getWorkChildrenUUIDs(false, true);
	}

	public TreeNode[] getActiveWorkChildren() {
		return getWorkChildren(null, false, false, true, true);
	}

	public int sizeWorkChildren() {
		return sizeWorkChildren(false);
	}

	public int sizeWorkChildren(boolean onlyloaded) {
		return getWorkChildrenUUIDs(onlyloaded).size();
	}

	public TreeNode getWorkChild(int i) {
		return getWorkChild(i, false, false);
	}

	public TreeNode getWorkChild(int i, boolean nch, boolean onlyloaded) {
		return loadChild(getWorkChildrenUUIDs(onlyloaded).get(i), nch);
	}

	private TreeNode loadChild(UUID uid, boolean nch) {
		try {
			return db.getNode(uid, TreeDB.DEFAULT_DEPTH, nch);
		} catch (NodeNotFoundException e) {
			return null;
		}
	}

	public TreeNode[] getWorkChildren() {
		return getWorkChildren(null, false, false, false);
	}

	public TreeNode[] getWorkChildren(String type) {
		return getWorkChildren(type, false, false, false);
	}

	public TreeNode[] getWorkChildren(String type, boolean nch, boolean onlyloaded, boolean ignoreCPUP) {
		return getWorkChildren(type, nch, onlyloaded, ignoreCPUP, false);
	}

	/**
	 * Children that cannot be loaded are left out; type, when given, keeps only children of that
	 * type; nch loads without running the checkers; skipDisposed leaves disposed children out.
	 */
	public TreeNode[] getWorkChildren(String type, boolean nch, boolean onlyloaded, boolean ignoreCPUP,
			boolean skipDisposed) {
		return toNodes(getWorkChildrenUUIDs(onlyloaded, ignoreCPUP), type, nch, skipDisposed);
	}

	private TreeNode[] toNodes(List<UUID> uids, String type, boolean nch, boolean skipDisposed) {
		List<TreeNode> result = new ArrayList<TreeNode>();
		for (UUID uid : uids) {
			TreeNode ch = loadChild(uid, nch);
			if (ch == null)
				continue;
			if (skipDisposed && ch.isDisposed())
				continue;
			if ((type == null) || type.equals(ch.getType()))
				result.add(ch);
		}
		return result.toArray(new TreeNode[0]);
	}

	public TreeNode[] getSortedWorkChildren() {
		return getSortedWorkChildren(null, null, false, false, false);
	}

	public TreeNode[] getSortedWorkChildren(String type) {
		return getSortedWorkChildren(null, type, false, false, false);
	}

	public TreeNode[] getSortedWorkChildren(Comparator<TreeNode> c, String type) {
		return getSortedWorkChildren(c, type, false, false, false);
	}

	public TreeNode[] getSortedWorkChildren(Comparator<TreeNode> c, String type, boolean nch) {
		return getSortedWorkChildren(c, type, nch, false, false);
	}

	/**
	 * Without a comparator the order comes from TreeNodeComparator for this tree.
	 */
	public TreeNode[] getSortedWorkChildren(Comparator<TreeNode> c, String type, boolean nch, boolean onlyloaded,
			boolean ignoreCPUP) {
		return sort(getWorkChildren(type, nch, onlyloaded, ignoreCPUP), c);
	}

	private TreeNode[] sort(TreeNode[] r, Comparator<TreeNode> c) {
		Arrays.sort(r, c != null ? c : TreeNodeComparator.getComparator(db));
		return r;
	}

	public Iterator<TreeNode> workIterator() {
		return Arrays.asList(getWorkChildren()).iterator();
	}

	/**
	 * Rebuilds the shown list: a collapsed VirtualNode is replaced in place by its own shown
	 * children. Visibility filtering runs only when this node is virtual or a collapsed child was
	 * found.
	 */
	public List<UUID> getShownChildrenUUIDs() {
		synchronized (chlock) {
			if (outchildren != null)
				return new ArrayList<UUID>(outchildren);
		}
		List<UUID> visible = new ArrayList<UUID>();
		boolean vchild = false;
		for (UUID uid: getWorkChildrenUUIDs()) {
			if ("VirtualNode".equals(getTreeDB().getNodeType(uid))) {
				TreeNode node = getTreeDB().getNode(uid);
				if ((node instanceof VirtualNode)&&(((VirtualNode) node).isCollapsed())) {
					vchild=true;
					visible.addAll(node.getShownChildrenUUIDs());
				} else
					visible.add(uid);
			} else {
				visible.add(uid);
			}
		}
		if (((isVirtual())||(vchild))&&(visible.size()>0)) visible = TreeDB.updateVisablility(getTreeDB(), visible);
		synchronized (chlock) {
			outchildren = visible;
			return new ArrayList<UUID>(outchildren);
		}
	}

	public int sizeShownChildren() {
		return getShownChildrenUUIDs().size();
	}

	public TreeNode getShownChild(int i) {
		return db.getNode(getShownChildrenUUIDs().get(i));
	}

	public TreeNode[] getShownChildren() {
		return getShownChildren(null, false, false);
	}

	public TreeNode[] getShownChildren(String type, boolean nch) {
		return getShownChildren(type, nch, false);
	}

	public TreeNode[] getShownChildren(String type, boolean nch, boolean onlyloaded) {
		List<UUID> uids = getShownChildrenUUIDs();
		if (onlyloaded) {
			for (Iterator<UUID> it = uids.iterator(); it.hasNext();)
				if (!db.isLoaded(it.next()))
					it.remove();
		}
		return toNodes(uids, type, nch, false);
	}

	public TreeNode[] getSortedShownChildren() {
		return getSortedShownChildren(null, null, false, false);
	}

	public TreeNode[] getSortedShownChildren(String type) {
		return getSortedShownChildren(null, type, false, false);
	}

	public TreeNode[] getSortedShownChildren(Comparator<TreeNode> c, String type) {
		return getSortedShownChildren(c, type, false, false);
	}

	public TreeNode[] getSortedShownChildren(Comparator<TreeNode> c, String type, boolean nch, boolean onlyloaded) {
		return sort(getShownChildren(type, nch, onlyloaded), c);
	}

	/**
	 * Ids are compared with non-breaking spaces turned into plain ones.
	 */
	public TreeNode findWorkChild(String id) {
		id = id.replace((char)160,' ');
		for (UUID uid : getWorkChildrenUUIDs()) {
			TreeNode child = db.getNode(uid);
			if ((child != null) && (id.equals(child.getId()))) return child;
		}
		return null;
	}

	/**
	 * A child matches when the step equals its id, name, raw id or UUID text.
	 */
	private static boolean matchesPlusName(TreeNode node, String s) {
		return s.equals(node.getId()) || s.equals(node.getName()) || s.equals(node.getRawId())
				|| node.getUUId().toString().equals(s);
	}

	private static List<TreeNode> findPlusName(TreeNode[] nodes, String s) {
		s = s.replace((char)160,' ');
		List<TreeNode> ret = new ArrayList<TreeNode>();
		for (TreeNode node : nodes)
			if (matchesPlusName(node, s))
				ret.add(node);
		return ret;
	}

	public List<TreeNode> findWorkChildPlusName(String s) {
		return findPlusName(getWorkChildren(), s);
	}

	public TreeNode findSingleWorkChildPlusName(String s) {
		List<TreeNode> l = findWorkChildPlusName(s);
		return l.isEmpty() ? null : l.get(0);
	}

	public List<TreeNode> findShownChildsPlusName(String s) {
		return findPlusName(getShownChildren(), s);
	}


	@Override
	public String toString() {
		if (getClass() == TreeNode.class)
			return id+"("+getType()+")";
		else return getNameOrId();
	}

	/**
	 * Throws if the id already exists. A child of the "DBRoot" node gets type "Node"; any other
	 * child takes the parent's type.
	 */
	public TreeNode createChild(String id) {
		if (findWorkChild(id) != null)
			throw new IllegalArgumentException("element with id '"+id+"' already exists");
		id = id.replace((char)160,' ');
		clearShownChildren();
		if (getType().equals("DBRoot"))
			return db.createChildNode(uuid, id, "Node");
		else return db.createChildNode(uuid, id, getType());
	}

	public TreeNode createChild(String id, String type) {
		return createChild(id, type, TreeDB.EMPTY_TEMPLATE);
	}

	/**
	 * A null template name takes the active template of the type.
	 */
	public TreeNode createChild(String id, String type, String templ) {
		clearShownChildren();
		id = id.replace((char)160,' ');
		return db.createChildNode(uuid, id, type, templ);
	}

	/**
	 * Creates the node newUUID with the given attributes under parentUUID of this node's tree.
	 */
	public TreeNode createChild(UUID parentUUID, UUID newUUID, String id, Map<String, AttributeDefinition> attrs) {
		clearShownChildren();
		return db.createChildNode(newUUID, parentUUID, id.replace((char)160,' '), attrs);
	}

	/**
	 * The tree takes the node and its subtree out of storage; its listeners then drop it from the
	 * parent and the caches.
	 */
	public void delete() {
		getTreeDB().removeNode(this);
	}

	/**
	 * With delayed the node is only queued; the tree deletes it when its change row closes.
	 */
	public void delete(boolean delayed) {
		if (delayed)
			getTreeDB().addRemovePool(this);
		else
			delete();
	}

	public Attribute rawPutAttribute(Attribute a) {
		return attrs().setAttribute(a);
	}

	/**
	 * The attribute is kept as a pending change until the next commit; the previous one is
	 * returned.
	 */
	public Attribute putAttribute(Attribute a) {
		return putAttribute(a,false,true);
	}

	/**
	 * Copies a non-LOCAL attribute onto the children that are already loaded and can receive it;
	 * unloaded children are not touched, and the changed children are returned so the caller can
	 * commit them.
	 */
	public List<TreeNode> propogateAttributeChange(Attribute a) {
		List<TreeNode> nd = new ArrayList<TreeNode>();
		if ((a!=null)&&(a.getAvailability()!=AttributeAvailability.LOCAL)) {
			for(UUID child:getWorkChildrenUUIDs()) {
				if (db.isLoaded(child)) {
					TreeNode node = db.getNode(child);
					if ((node != null) && a.getDefinition().isAvaiableOn(node)) {
						node.attrs().setAttribute(a.getDefinition());
						nd.add(node);
					}
				}
			}
		}
		return nd;
	}

	public Attribute putAttribute(Attribute a, boolean notchange, boolean propogate) {
		return attrs().setAttribute(a.getDefinition());
	}

	/**
	 * The attribute with the key, if it comes from the given origin.
	 */
	public Attribute getAttribute(String key, UUID origin) {
		Attribute a = attrs().getAttribute(key);
		if ((a!=null)&&(origin.equals(a.getOrigin()))) return a;
		return null;
	}

	public void rawSaveAttributes(Set<String> set) {
		commitAttributes();
	}

	public Attribute removeAttribute(String key) {
		return attrs().removeAttribute(key);
	}

	/**
	 * Removes the attribute only when it comes from the given origin.
	 */
	public Attribute removeAttribute(UUID origin,String key, boolean notchange, boolean propogate) {
		if (getAttribute(key, origin) == null)
			return null;
		return attrs().removeAttribute(key);
	}


	public Attribute getAttribute(String key) {
		return attrs().getAttribute(key);
	}

	public Object getAttributeValue(String key) {
		return getAttributeValue(key, null);
	}

	public Object getAttributeValue(String key, Object def) {
		return attrs().getAttributeValue(key, def);
	}


	/**
	 * The first node the expression resolves to from this node, or def.
	 */
	public TreeNode resolveLink(String expr,TreeNode def, String savedName) {
		if (expr == null)
			return def;
		try {
			List<TreeNode> res = getTreeDB().getLinkResolver().resolvePath(this, savedName, getTreeDB(), expr,
					LinkResolver.RESOLVE_MODE);
			if ((res != null) && (!res.isEmpty()))
				return res.iterator().next();
		} catch (NodeNotFoundException e) {
		}
		return def;
	}

	/**
	 * A key such as "refs[2]" selects element 2 of a list of references. An index out of range
	 * returns null.
	 */
	public TreeNode getLinkAttributeValue(String key,TreeNode def) {
		int ind = -1;
		if (key.contains("[")) {
			String l = key.substring(key.indexOf("[")+1);
			ind = Integer.parseInt(l.substring(0,l.indexOf("]")));
			key = key.substring(0,key.indexOf("["));
		}
		List<TreeNode> nodes = attrs().getLinkAttributeValue(key, ind < 0 ? def : null);
		if ((nodes == null) || nodes.isEmpty())
			return ind < 0 ? def : null;
		if (ind < 0)
			return nodes.get(0);
		if (ind >= nodes.size())
			return null;
		return nodes.get(ind);
	}

	public TreeNode getLinkAttributeValue(String key) {
		return getLinkAttributeValue(key, null);
	}

	public int getIntAttributeValue(String key, int def) {
		return attrs().getIntAttributeValue(key, def);
	}

	public int getIntAttributeValue(String key) {
		return getIntAttributeValue(key, 0);
	}

	public float getFloatAttributeValue(String key, float def) {
		return attrs().getFloatAttributeValue(key, def);
	}

	public float getFloatAttributeValue(String key) {
		return getFloatAttributeValue(key, 0);
	}

	public boolean getBooleanAttributeValue(String key, boolean def) {
		return attrs().getBooleanAttributeValue(key, def);
	}

	public boolean getBooleanAttributeValue(String key) {
		return getBooleanAttributeValue(key, false);
	}

	public String getStringAttributeValue(String key, String def) {
		return attrs().getStringAttributeValue(key, def);
	}

	public String getStringAttributeValue(String key) {
		return getStringAttributeValue(key, null);
	}

	public List<Object> getListAttributeValue(String key) {
		return attrs().getListAttributeValue(key);
	}

	public Set<String> getAttributeKeys() {
		return Collections.unmodifiableSet(getAttributes().keySet());
	}

	public Map<String, Attribute> getAttributes() {
		return Collections.unmodifiableMap(attrs().getMap());
	}

	public void saveAttributes() {
		commitAttributes();
	}

	/**
	 * Called before a changed attribute is stored.
	 */
	public void reactBeforeAttributeChange(String s, AttributeDefinition attribute) {
	}

	public void reactAfterAttributeChange(String s, Attribute attribute) {
		reactAfterAttributeChange(s, null, attribute);
	}

	/**
	 * A predicate change on a virtual node refreshes the parent's children so visibility is
	 * recomputed. Exceptions from this step are ignored.
	 */
	public void reactAfterAttributeChange(String s, Attribute oldAttribute, Attribute attribute) {
		if ((s.equals(ATTR_PREDICATE))&&(isVirtual())) {
			try {
				TreeDB.updateNodeChildren(getWorkParent(), false);
			} catch (RuntimeException e) {
			}
		}
		if ((s.equals(ATTR_DESCRIPTION))&&(attribute!=null)&&((attribute.getValue()==null)||(attribute.getValue().equals(""))))  attrs().removeAttribute(ATTR_DESCRIPTION);
		if (s.equals(TreeDB.INDEX_ATTRIBUTE)||s.equals(TreeDB.ORDER_ATTRIBUTE))
			index = null;
		if (s.equals(ATTR_ID)&&(attribute!=null)&&(attribute.getValue()!=null))
			id = attribute.getValue().toString();
		if (s.equals(ATTR_VIRTSTATUS))
			vroot = ((attribute!=null)&&(attribute.getValue()!=null))?UUID.fromString(attribute.getValue().toString()):null;
		if (s.equals(TreeDB.ACTIVE_TEMPLATES_ATTRIBUTE)) {
			TreeNode tf = db.getTemplatesFolder();
			if ((tf != null)&&(getUUId().equals(tf.getUUId())))
				db.loadActiveTemplates();
		}
	}

	/**
	 * Equal nodes must have the same UUID, the same qualified id and the same visible attribute
	 * values. hashCode is not overridden, so equal nodes may hash differently.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (super.equals(obj)) return true;
		if (!(obj instanceof TreeNode))
			return false;
		TreeNode node = (TreeNode)obj;
		if (!node.getUUId().equals(this.uuid))
			return false;
		if (!getQualifiedId().equals(node.getQualifiedId()))
			return false;
		if (!getAttributeKeys().equals(node.getAttributeKeys()))
			return false;
		for (String key : getAttributeKeys()) {
			if (!Objects.equals(getAttributeValue(key), node.getAttributeValue(key)))
				return false;
		}
		return true;
	}

	public TreeNode[] getSortedChildren() {
		return getSortedShownChildren();
	}

	public TreeNode[] getSortedChildren(String type) {
		return getSortedShownChildren(type);
	}

	public TreeNode[] getSortedChildren(Comparator<TreeNode> c,String type) {
		return getSortedShownChildren(c, type);
	}

	public Object getListAttributeValue(String attrLocations, AttributeType tp) {
		return attrs().getListAttributeValue(attrLocations, tp);
	}

	/**
	 * The resource folder as a string URL, as the old name gave it.
	 */
	public String getResourcesPath() {
		URI path = getNodeResourcesPath();
		return path != null ? path.toString() : null;
	}


	/**
	 * Follows clone parents down to the real node, then returns its resource folder, without a
	 * trailing "/". Null when the storage keeps no resources.
	 */
	public URI getNodeResourcesPath() {
		TreeNode node = this;
		TreeNode cp = node.getCloneParent();
		while (cp != null) {
			node = cp;
			cp = node.getCloneParent();
		}
		URI path = node.getTreeDB().getStorage().getNodeResourcePath(node.getUUId());
		if (path == null)
			return null;
		String s = path.toString();
		if (s.length() > 1 && s.endsWith("/"))
			return URI.create(s.substring(0, s.length() - 1));
		return path;
	}

	/**
	 * The resource folder of one attribute of the node.
	 */
	public URI getNodeResourcesPath(String key) {
		URI base = getNodeResourcesPath();
		if (base == null)
			return null;
		try {
			return URI.create(base.toString() + "/" + URIUtil.encodePath(key));
		} catch (URIException e) {
			e.printStackTrace();
		}
		return null;
	}

	public File getNodeResourcesFile() {
		URI path = getNodeResourcesPath();
		return path != null ? new File(path) : null;
	}

	public NodeDesc toNodeDesc() {
		return toNodeDesc(true);
	}

	public NodeDesc toNodeDesc(Boolean deep) {
		return NodeDesc.fromNode(this,deep,true);
	}

	public NodeDesc toNodeDesc(boolean deep, boolean keepattributesorigin) {
		return NodeDesc.fromNode(this, deep, keepattributesorigin);
	}

	public InputStream getResourceContent(String name) {
		return db.getStorage().getResourceContents(this.uuid, name);
	}

	public Set<String> listResources() {
		return db.getStorage().listResources(this.uuid);
	}

	public void setResourceContent(String name, InputStream in) {
		db.setResourceContent(this, name, in, null);
	}

	public void setResourceContent(String name, InputStream in, Object data) {
		db.setResourceContent(this, name, in, data);
	}

	public void deleteResource(String name) {
		db.deleteResource(this, name);
	}

	public boolean isResourceExists(String name) {
		return db.isResourceExists(this, name);
	}

	public boolean hasResource(String name) {
		return isResourceExists(name);
	}


	/**
	 * The index comes from "_index", or else "_order" (String or Integer); with neither,
	 * Integer.MAX_VALUE is used so unindexed nodes sort last.
	 */
	public Index getIndex() {
		if (index==null) {
			Object indexObj = getAttributeValue(TreeDB.INDEX_ATTRIBUTE);
			String indexStr = indexObj != null ? indexObj.toString() : null;
			Attribute a = attrs().getAttribute(TreeDB.ORDER_ATTRIBUTE);
			if ((a!=null)&&(a.getValue()!=null)) {
				if (indexStr==null) indexStr = a.getValue().toString();
			}
			if (indexStr!=null) {
				index = Index.create(indexStr);
			} else
				index = Index.create(Integer.valueOf(Integer.MAX_VALUE).toString());
		}
		return index;
	}

	public void setIndex(Index index) {
		attrs().setAttribute(new AttributeDefinition(uuid, TreeDB.INDEX_ATTRIBUTE, AttributeType.STRING, index.toString()));
		this.index = index;
		updateTreeNodes(this,TreeDB.INDEX_ATTRIBUTE);
	}


	public boolean isDisposed() {
		return disposed;
	}

	public void setDisposed() {
		disposed = true;
	}

	public void setNOTDisposed() {
		disposed = false;
	}

	public String getUserFriendlyName(boolean inner) {
		return getUserVisibleName(inner);
	}

	/**
	 * The computed visible name: the name, unless "ignoreName" is set, otherwise the path of
	 * names and ids from the top.
	 */
	public String getUserVisibleName(boolean inner) {
		String s = attrs().getStringAttributeValue(ATTR_USER_VISIBLE_ID);
		if (s != null)
			return s;
		return getNameOrId(inner);
	}

	public String getUserVisibleName() {
		return getUserVisibleName(true);
	}

	public String getUserFriendlyName() {
		return getUserFriendlyName(true);
	}

	public String getFullName(boolean inner) {
		return getTreeDB().getFullName(this, inner);
	}

	public void updateTreeNodes(TreeNode req, String what) {
		updateTreeNodes(req, what,false);
	}

	private void updateTreeNodes(TreeNode req, String what,boolean internal) {
		req.clearShownChildren();
	}


	public void addChangeListener(INodeChangeListener l) {
		if (listenerList==null) listenerList = new LinkedList<INodeChangeListener>();
		synchronized (listenerList) {
			if (!listenerList.contains(l)) listenerList.add(l);
		}
	}

	public void removeChangeListener(INodeChangeListener l) {
		if (listenerList==null) return;
		synchronized (listenerList) {
			if (listenerList.contains(l)) listenerList.remove(l);
		}
	}

	public void addGuiChangeListener(INodeChangeListener l) {
		if (guilistenerList==null) guilistenerList = new LinkedList<INodeChangeListener>();
		synchronized (guilistenerList) {
			if (!guilistenerList.contains(l)) guilistenerList.add(l);
		}
	}

	public void removeGuiChangeListener(INodeChangeListener l) {
		if (guilistenerList==null) return;
		synchronized (guilistenerList) {
			if (guilistenerList.contains(l)) guilistenerList.remove(l);
		}
	}

	/**
	 * A snapshot of the listeners, so they can unregister themselves while they are called.
	 */
	private static INodeChangeListener[] snapshot(List<INodeChangeListener> list) {
		if (list==null) return new INodeChangeListener[0];
		synchronized (list) {
			return list.toArray(new INodeChangeListener[0]);
		}
	}

	/**
	 * Any listener that throws is removed afterwards.
	 */
	private void dropFailed(List<INodeChangeListener> list, List<INodeChangeListener> failed) {
		if ((list==null)||failed.isEmpty()) return;
		synchronized (list) {
			list.removeAll(failed);
		}
	}

	private interface ListenerCall {
		void call(INodeChangeListener l);
	}

	private void fire(List<INodeChangeListener> list, ListenerCall c) {
		List<INodeChangeListener> failed = new LinkedList<INodeChangeListener>();
		for (INodeChangeListener k : snapshot(list)) {
			try {
				c.call(k);
			} catch (Exception e) {
				e.printStackTrace();
				failed.add(k);
			}
		}
		dropFailed(list, failed);
	}

	protected void fireNodeDelete() {
		fire(listenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.deleted(TreeNode.this);
			}
		});
	}

	protected void fireNodeAttributeChange(final ChangesSet<Attribute> what) {
		fire(listenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.attributesChange(TreeNode.this, what);
			}
		});
	}

	protected INodeChangeListener getChangeListener() {
		return null;
	}

	public Map<String,Object> getAttributesMap(boolean handlePredicate) {
		Map<String,Object> result = new HashMap<String, Object>();
		for (Attribute a: getAttributes().values()) {
			if ((result.containsKey(a.getKey()))&&(a.isGenerated())) continue;
			result.put(a.getKey(),a.getValue());
		}
		return result;
	}

	/**
	 * Evaluates the predicate against the node's attribute values; an empty predicate gives "",
	 * and any script error is returned as the exception text instead of being thrown.
	 */
	public String evaluatePredicateString(TreeNode node,String predicate) {
		return node.attrs().evaluatePredicateString(predicate, AttributeStorage.formPredDeps(predicate, node.attrs()));
	}

	/**
	 * The attribute with the references to other attributes of this node filled in.
	 */
	public Attribute getUpdatedAttribute(Attribute a) {
		return getUpdatedAttribute(a, Integer.parseInt(
				getStringAttributeValue("__i", "0")));
	}

	public Attribute getUpdatedAttribute(Attribute a, int num) {
		return a.getDefinition().toAttribute(attrs());
	}

	public Set<String> getDependencies(String key) {
		return attrs().getDependencies(key);
	}

	/**
	 * The attributes whose values depend on the given one.
	 */
	public Set<String> getRevertDependencies(String key) {
		Set<String> res = new HashSet<String>();
		for (String s : attrs().getAllAttributeKeys())
			if (!s.equals(key) && attrs().getDependencies(s).contains(key))
				res.add(s);
		return res;
	}

	public boolean isNameDefined() {
		if (getAttributeValue(ATTR_NAME)!=null) return true;
		return false;
	}

	public String getNameOrId() {
		return getNameOrId(true);
	}

	/**
	 * With inner=false the "Requirements" id is shown as "".
	 */
	private String getNameOrId(boolean inner) {
		if ((!inner)&&("Requirements".equals(id)))
			return "";
		if (getAttributeValue(ATTR_NAME)==null)
			return getId();
		return getName();
	}

	/**
	 * An empty name removes the attribute. Returns false when nothing changes.
	 */
	public boolean setName(String name) {
		if ((name==null)||(name.equals(""))) {
			if (attrs().getAttribute(ATTR_NAME)==null) return false;
			attrs().removeAttribute(ATTR_NAME);
		}
		else {
			name = name.replace((char)160,' ');
			if (name.equals(getRawName())) return false;
			attrs().setAttribute(new AttributeDefinition(uuid, ATTR_NAME,
					AttributeDefinition.detectValueProvider(ATTR_NAME, AttributeType.STRING, name)));
		}
		updateTreeNodes(this, ATTR_NAME);
		return true;
	}

	public String getName() {
		Object name = getAttributeValue(ATTR_NAME);
		return name != null ? name.toString() : null;
	}

	/**
	 * The stored form of the name, before any template in it is filled in.
	 */
	public String getRawName() {
		Object raw = rawValue(attrs().getAttribute(ATTR_NAME));
		return raw != null ? raw.toString() : null;
	}

	public void fireGUINodeDelete() {
		fire(guilistenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.deleted(TreeNode.this);
			}
		});
	}

	protected void fireGUINodeAttributeChange(final ChangesSet<Attribute> what) {
		fire(guilistenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.attributesChange(TreeNode.this, what);
			}
		});
	}

	protected void fireNodeResourceChange(final String resName, final Moment m, final boolean internal) {
		fire(listenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.fireNodeResourceChange(TreeNode.this, resName, m, internal);
			}
		});
	}

	protected void fireGUINodeResourceChange(final String resName, final Moment m, final boolean internal) {
		fire(guilistenerList, new ListenerCall() {
			@Override
			public void call(INodeChangeListener l) {
				l.fireNodeResourceChange(TreeNode.this, resName, m, internal);
			}
		});
	}

	/**
	 * Iterates the shown children by position, so children added or removed during iteration
	 * shift the positions.
	 */
	public class TreeNodeChildIterator implements Iterator<TreeNode> {

		private int index;

		@Override
		public boolean hasNext() {
			if(index<sizeShownChildren())
				return true;
			return false;
		}
		@Override
		public TreeNode next() {
			return getShownChild(index++);
		}
		@Override
		public void remove() {
			removeChild(getShownChild(--index));
		}
	}

	/**
	 * Sends the event down the tree: DIRECT_CHILDREN reaches one level only, since the children
	 * receive LOCAL.
	 */
	public void fireNodeAttributeChange(ChangesSet<Attribute> attributeName,
			AttributeAvailability availability) {
		fireNodeAttributeChange(attributeName);
		if (availability != AttributeAvailability.LOCAL) {
			for (TreeNode child:getSortedWorkChildren())
				child.fireNodeAttributeChange(attributeName,availability==AttributeAvailability.DIRECT_CHILDREN?AttributeAvailability.LOCAL:availability);
		}
	}

	public void fireGUINodeAttributeChange(ChangesSet<Attribute> attributeName,
			AttributeAvailability availability) {
		fireGUINodeAttributeChange(attributeName);
		if (availability != AttributeAvailability.LOCAL) {
			for (TreeNode child:getSortedWorkChildren())
				child.fireGUINodeAttributeChange(attributeName,availability==AttributeAvailability.DIRECT_CHILDREN?AttributeAvailability.LOCAL:availability);
		}
	}

	/**
	 * Each link is "[*]<uuid>_<path>"; the UUID is tried first and the path after "_" is the
	 * fallback. A node that cannot be found by either is still added as null.
	 */
	public List<TreeNode> getLinkedNodes() {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		List<Object> linksarray = attrs().getListAttributeValue(ATTR_LINKS);
		if (linksarray != null) {
			for (Object o : linksarray) {
					String link = o.toString();
					if (link.startsWith("*")) link = link.substring(1);
					String uid = link.substring(0,link.indexOf('_'));
					TreeNode node = this.db.getNode(UUID.fromString(uid));
					if (node == null)
						node = db.getNode(link.substring(uid.length()+1));
					nodes.add(node);
			}
			return nodes;
		}
		else return nodes;
	}

	/**
	 * The reference attributes of the node with what they hold, errors included: attribute key ->
	 * references. With hidden, hidden attributes are listed too.
	 */
	public Map<String, ReferenceValue[]> getLinksOrErrors(boolean hidden) {
		Map<String, ReferenceValue[]> ret = new HashMap<String, ReferenceValue[]>();
		for (Attribute a : attrs()) {
			if ((a == null) || !a.isReference())
				continue;
			if (!hidden && !a.isUserVisible())
				continue;
			ret.put(a.getKey(), LinkResolver.getRefValues(this, a.getKey(), null));
		}
		return ret;
	}

	/**
	 * The nodes the visible reference attributes of the node point at, each paired with the
	 * attribute key. A filter, when given, keeps the keys it accepts.
	 */
	public List<Pair<String, TreeNode>> getRelations(IObjectFilter<String> filter) {
		List<Pair<String, TreeNode>> ret = new ArrayList<Pair<String, TreeNode>>();
		for (Attribute a : attrs()) {
			if ((a == null) || !a.isReference() || !a.isUserVisible())
				continue;
			if ((filter != null) && !filter.filter(a.getKey()))
				continue;
			List<TreeNode> nodes = attrs().getLinkAttributeValue(a.getKey());
			if (nodes != null)
				for (TreeNode node : nodes)
					if (node != null)
						ret.add(new Pair<String, TreeNode>(a.getKey(), node));
		}
		return ret;
	}

	public List<TreeNode> getRelatedNodes(IObjectFilter<String> filter) {
		List<TreeNode> ret = new ArrayList<TreeNode>();
		for (Pair<String, TreeNode> p : getRelations(filter))
			if (!ret.contains(p.getSecond()))
				ret.add(p.getSecond());
		return ret;
	}

	/**
	 * Called when the references to this node kept by the link resolver changed because the
	 * attribute key of node changed; the views are told so they show the links again.
	 */
	public void revCacheChanged(TreeNode node, String key) {
		if ((node == null) || isDisposed())
			return;
		Attribute a = node.attrs().getAttribute(key);
		ChangesSet<Attribute> cs = new ChangesSet<Attribute>();
		cs.addSomeChange(key, a, a);
		cs.setOrder(new LinkedList<String>(Collections.singletonList(key)));
		getTreeDB().fireNodeGUIChange(this, cs, true);
	}

	public List<UUID> getRawChildrenUUIDs() {
		return Collections.unmodifiableList(getWorkChildrenUUIDs());
	}

	public int sizeRawChildren() {
		return sizeWorkChildren();
	}

	public void virtualReplaceNames() {
		if (!isVirtual()) return;
		List<Attribute> change = new LinkedList<Attribute>();
		if ((db!=null)&&(db.isVirtual())) {
		for (Attribute a: getAttributes().values()) {
			if ((a!=null)&&(a.getType()!=AttributeType.LIST)) {
				Attribute newa = getUpdatedAttribute(a, Integer.parseInt(
						getStringAttributeValue("__i", "0")));
				if ((newa.getValue()!=null)&&(!newa.getValue().equals(a.getValue())))
					change.add(newa);
			}
		}
		}
	}

	public TreeNode getRawChild(int i) {
		return getWorkChild(i);
	}

	/**
	 * The dependencies of an attribute are found again by computing its value anew.
	 */
	public void buildDependencies(Attribute a) {
		attrs().updateAttribute(a.getKey());
	}

	public String getLinkLabel(String key) {
		TreeNode node = getLinkAttributeValue(key);
		return (node == null) ? "Missing reference: \'" + getStringAttributeValue(key)+"\'" : node.getUserFriendlyName();
	}

	public static String getLinkLabel(TreeNode targ, String expression, String label) {
		TreeNode node = targ.resolveLink(expression,null,label);
		return (node == null) ? "Missing reference: \'" + expression+"\'" : node.getUserFriendlyName();
	}

	public boolean isRestricted() {
		return false;
	}

	public boolean hasUserAttributes() {
		return false;
	}

	public boolean isRoot() {
		if ((isVirtual())&&(Instantiator.getBaseTree(db) != null)&&
			(uuid.equals(Instantiator.getBaseTree(db).getRootNodeUUID())))
			return true;
		return uuid.equals(db.getRootNodeUUID());
	}

	public TreeNode getRoot() {
		return db.getRootNode();
	}

	/**
	 * The node that stands for this one in views; a node stands for itself.
	 */
	public TreeNode getExposedNode() {
		return this;
	}

	/**
	 * True when both nodes belong to the same root tree.
	 */
	public boolean isSameTree(TreeNode node) {
		if (node == null)
			return false;
		return Instantiator.getRootTree(getTreeDB()) == Instantiator.getRootTree(node.getTreeDB());
	}

	public String getForeignID() {
		Object v = attrs().getAttributeValue(ATTR_FOREIGN_ID);
		return v != null ? v.toString() : null;
	}

	public String getNodeVersion() {
		return attrs().getStringAttributeValue(AttributesVersioningRule.ATTR_NODE_VERSION);
	}

	public boolean hasHeaderAttribute() {
		return "header".equals(attrs().getStringAttributeValue(ATTR_TEXT_NODE_TYPE));
	}

	public boolean isHidden() {
		Object h = attrs().getAttributeValue(ATTR_NODE_HIDDEN);
		return (h != null) && h.toString().toLowerCase().equals("true");
	}

	public boolean canEditAttributesInTable() {
		return true;
	}

}
