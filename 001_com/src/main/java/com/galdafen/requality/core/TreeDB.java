/*
 * Keeps one tree of nodes over an ITreeStorage: nodes are loaded on demand into a UUID-keyed
 * cache, created, moved and deleted through the storage, and kept current by the storage's delta
 * callbacks, which update cached nodes and notify listeners. A tree is either a base tree or a
 * virtual (instance) tree; many calls forward to the root or base tree found through Instantiator,
 * and a node marked with _%virtstatus is loaded and handled by the virtual tree of that root. Work
 * is bracketed by startChangeRow/stopChangeRow: GUI events raised inside an open row are queued,
 * and when the count returns to zero they are collapsed and delivered to GUI listeners in one
 * batch. A transaction swaps the storage for a TransactionStorage wrapper and swaps it back on
 * commit or rollback. Templates, node types, sorting settings and the reference-target state are
 * kept as hidden attributes on the root or the Templates folder.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.SortingSettings.SortingMethod;
import com.galdafen.requality.core.TreeNodeChangeEvent.TreeNodeChangeEventType;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefToMerge;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeToMerge;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.MergeParams;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.VersionsStorage;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.checkers.CheckerContainer;
import com.galdafen.requality.core.checkers.IMark;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.core.operations.CommonRemoveLocation;
import com.galdafen.requality.core.propagators.AttributePropagatorComparator;
import com.galdafen.requality.core.propagators.IAttributeChangePropagator;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.NodeType;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class TreeDB {

	/**
	 * Hop budget for lookups that cross between base and virtual trees: getCachedNodeOrVirt and
	 * removeCache pass one less at each forwarded call, so the mutual recursion between a base
	 * tree and its virtual trees stops after four hops.
	 */
	public static final int DEFAULT_DEPTH = 4;
	/**
	 * Keys of hidden bookkeeping attributes: MAX_FID and the sort keys are read from the root,
	 * ACTIVE_TEMPLATES_ATTRIBUTE from the Templates folder, TEST_GENERATORS_FILTERS and
	 * DEFAULT_REFERENCE_NAME from the root.
	 */
	public static final String MAX_FID = "_maxForeignId";
	public static final String ORDER_ATTRIBUTE = "_order";
	public static final String INDEX_ATTRIBUTE = "_index";
	public static final String TEST_GENERATORS_FILTERS = "_testGenFilters";
	public static final String DEFAULT_REFERENCE_NAME = "_defRefName";
	public static final String ACTIVE_TEMPLATES_ATTRIBUTE = "_active_templates";
	/**
	 * Template name that getTemplate treats like null, so a node created with it receives no
	 * template attributes; the shorter createChildNode overloads pass it, while passing null
	 * instead selects the active template of the type.
	 */
	public static final String EMPTY_TEMPLATE = "&empty";
	public static final String SORT_BY_INDEX = "_sort_by_index";
	public static final String SORT_BY_LOCATIONS = "_sort_by_locations";
	public static final String SORT_SEP_TYPES = "_separate_types_in_sort";
	public static final String SORT_METHOD = "_sorting_method";

	/**
	 * Root attribute read by getFullNameMode and written by setFullNameMode; it chooses between
	 * user-visible names and requirement full names in getFullName.
	 */
	private static final String PREFERENCE_FNMODE = "_com.galdafen.requality.full_name_mode";

	public boolean textIsSimple = true;

	/**
	 * Holds the value passed to the constructor, returned by getLevelOfAbstraction; create always
	 * passes 0.
	 */
	private int loa = 0;

	/**
	 * Model listeners get each change from the delta handlers as it happens; copy-on-write lists
	 * let a listener add or remove listeners while an event is being delivered.
	 */
	private List<ITreeChangeListener> listeners = new CopyOnWriteArrayList<ITreeChangeListener>();
	/**
	 * GUI listeners receive events directly only while no change row is open; otherwise
	 * stopChangeRow hands them one collapsed list when the last row closes. Unlike model listeners
	 * they are never forwarded to the root tree.
	 */
	private List<ITreeChangeListener> guilisteners = new CopyOnWriteArrayList<ITreeChangeListener>();

	/**
	 * Checker marks per node UUID, filled when getNode loads and checks a node; getCheckerProblems
	 * removes the entry, so the marks for a node are handed out once.
	 */
	private Map<UUID, IMark[]> chprob = new HashMap<UUID, IMark[]>();

	/**
	 * Cached root node; set by getRootNode and also by getNode and createFromStorage whenever a
	 * node with id "/" is built.
	 */
	private TreeNode root;

	/**
	 * Every node of this tree loaded so far, keyed by UUID; synchronized because several threads
	 * may load nodes at once (see the per-UUID locks in getNode).
	 */
	private Map<UUID, TreeNode> cache = Collections.synchronizedMap(new HashMap<UUID, TreeNode>());

	private List<String> testgenfilters;

	private ITreeStorage storage;

	private IUUIDGenerator uuidGenerator;

	private TreeLogic tlogic;
	/**
	 * Nodes queued by addRemovePool for later deletion. The stack is static, so it is shared by
	 * all TreeDB instances and drained by whichever tree's change-row count drops to one or zero.
	 */
	private static Stack<TreeNode> rempool = new Stack<TreeNode>();

	public static char DATA_SEPARATOR = '\u00a6';

	/**
	 * Fallback used by loadSettings when there is no node or the node carries none of the sorting
	 * attributes: sort by index, types not separated.
	 */
	private static SortingSettings defaultSortSettings = SortingSettings
			.init(SortingMethod.BY_INDEX, false);
	/**
	 * Built-in node types registered by initRootTypes and addNodeType; getTypes overlays the
	 * children of /Types on a copy of this map.
	 */
	private Map<String, NodeType> defaultTypes = new HashMap<String, NodeType>();

	private boolean isVirtual;

	/**
	 * GUI events recorded while a change row is open; a virtual tree writes to and drains its base
	 * tree's queue (see getGuiChanges), so events of all instances end up in one batch.
	 */
	private ConcurrentLinkedQueue<TreeNodeChangeEvent> guichanges = new ConcurrentLinkedQueue<TreeNodeChangeEvent>();

	/**
	 * Nesting depth of open change rows, changed only under the write lock; while it is above zero
	 * the fireNodeGUI* methods queue events instead of delivering them.
	 */
	private int activeChangesRowsCount = 0;
	/**
	 * Map from node type to the id of its active template, or to null for none; left null until
	 * the first getActiveTemplates call, and reloaded by templch whenever the stored attribute
	 * changes.
	 */
	private Map<String, String> activeTemplates = null;
	protected CheckerContainer container = null;
	/**
	 * Change listeners of nodes whose link target could not be loaded yet, keyed by the target
	 * UUID; getNode attaches the listener once that target is loaded.
	 */
	private Map<UUID, INodeChangeListener> latechangelisteners;

	/**
	 * Per-UUID lock held by the thread that is currently building that node; the map itself is
	 * also the monitor that waiting loaders wait on and the finishing loader notifies.
	 */
	Map<UUID, ReentrantLock> cacheLocks = Collections.synchronizedMap(new HashMap<UUID, ReentrantLock>());

	/**
	 * Thread that registered each lock in cacheLocks; read only for the debug dump printed when a
	 * lock cannot be taken.
	 */
	Map<UUID, Thread> cacheThreads = Collections.synchronizedMap(new HashMap<UUID, Thread>());

	/**
	 * UUIDs whose createFromStorage call is in progress; a nested request for the same node during
	 * its own creation returns the cached node rather than building it again.
	 */
	private Set<UUID> loading = new HashSet<UUID>();

	/**
	 * Only the root tree's list is filled: addTransactionListener and removeTransactionListener on
	 * any other tree forward to the root tree.
	 */
	private ArrayList<ITransactionListener> transactionListeners = new ArrayList<ITransactionListener>();

	/**
	 * Shared empty list returned by getLinkToTypeFilter for every link type other than
	 * TestStepLinks.
	 */
	private static List<String> typeFilter = new ArrayList<String>();

	/**
	 * Matches the plain link markup "[linkto: X]", capturing X up to the first closing bracket.
	 */
	final static Pattern new_linkto_pattern = Pattern
			.compile("\\[linkto: ([^\\]]*)\\]", 0);

	/**
	 * Matches the span-wrapped link markup: group 1 is the span id (letters, digits and dashes),
	 * up to ten characters of span content may follow, and group 2 is the link target up to the
	 * first closing bracket.
	 */
	final static Pattern linkto_pattern = Pattern
			.compile(
					"\\[<span id=\"([a-zA-Z0-9-]+)\">.{0,10}</span>linkto: ([^\\]]*)\\]",
					0);

	/**
	 * Link resolver and terms storage of this tree, each created on first use and closed and
	 * dropped by close.
	 */
	private LinkResolver lr = null;
	private TermsStorage ts = null;

	/**
	 * Cross-project link resolver and its cache storage, shared by all trees and built once in the
	 * static initializer below.
	 */
	private static LinkResolver glr = null;

	private static CacheStorage gcs = null;
	/**
	 * Node that new requirements will reference, with a state that setRefTarget cycles through 1,
	 * 2 and 0; createChildNode consumes state 1 after one use.
	 */
	private TreeNode refTarget;
	private int refTargetState = 0;

	/**
	 * Set by create and setIsLoaded; commit clears it while the transaction is applied, so isBusy
	 * reports the tree busy during that time.
	 */
	boolean loaded = false;

	/**
	 * Two-way index between node UUIDs and string keys; removeCache drops a UUID from both maps
	 * and deletes string entries whose set becomes empty.
	 */
	public Map<UUID, Set<String>> attrRootRevCache = new HashMap<UUID, Set<String>>();
	public Map<String, Set<UUID>> attrRootCache = new HashMap<String, Set<UUID>>();
	/**
	 * Map from tag text to node, built by getByTags and dropped by clearTagsCache.
	 */
	private Map<String, TreeNode> btg = null;

	private AttributesRulesHolder vrh;

	/**
	 * Created on first call and reused; createChildNode and saveAttributes read the
	 * required-attribute and versioning rules from it.
	 */
	public com.galdafen.requality.core.AttributesRulesHolder getAttributeRules() {
		if (vrh == null) 
			vrh = new AttributesRulesHolder(this); 
		return vrh;
	}

	private String getMaxFid() {
		return root.attrs().getStringAttributeValue(MAX_FID);
	}

	public void clearTagsCache() {
		btg = null;
	}
 
	/**
	 * Builds the tag map on the first call after clearTagsCache by walking, depth-first, the
	 * requirement root of the given node's tree and recording each entry of every _tags list;
	 * later calls only look the link up. The node argument only selects the tree to walk.
	 */
	public TreeNode getByTags(TreeNode node, String link) {
		if (btg == null) {
			btg = new HashMap<String, TreeNode>();
			TreeNode rt = node.getTreeDB().getNode(Requirement.getTypeRootQId());
			DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(rt);

			for (Iterator<TreeNode> it = dftw.iterator(); it.hasNext();) {
				TreeNode nd = it.next();
				Attribute a = nd.attrs().getAttribute("_tags");
				// Disposed nodes are skipped; when two nodes carry the same tag, the one visited
				// later replaces the earlier in the map.
				if (a != null && !nd.isDisposed()) {
					List<Object> list = ((ListValue) a.getGValue()).getValues();
					for (Object o : list) {
						btg.put(o.toString(), nd);
					}
				}
			}
		}
		return btg != null ? btg.get(link) : null;
	}

	/**
	 * Returns the UUID strings of the nodes the link resolver finds for the name, in the
	 * resolver's order; an empty result gives an empty array.
	 */
	public String[] getNodesByUFName(String s, List<String> filter) {
		TreeNode[] nodes = getLinkResolver().getNodesByUFName(this, s, filter);
		String[] arr = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			arr[i] = nodes[i].getUUId().toString();
		}
		return arr;
	}

	public CheckerContainer getCheckerContainer() {
		if (container == null)
			container = new CheckerContainer();
		return container;
	}

	/**
	 * True only when the root's preference attribute reads "true" in any letter case; false while
	 * no root is loaded or the attribute is absent.
	 */
	public boolean getFullNameMode() {
		if (root == null)
			return false;
		Attribute a = root.attrs().getAttribute(PREFERENCE_FNMODE);
		return a != null && a.getValue() != null
				&& a.getValue().toString().toLowerCase().equals("true");
	}

	/**
	 * Stores the flag as a hidden constant on the root and commits at once; does nothing without a
	 * root.
	 */
	public void setFullNameMode(boolean useUVName) {
		if (root == null)
			return;
		root.attrs().setConstAttribute(PREFERENCE_FNMODE, useUVName,
				Flag.HIDDEN);
		root.commitAttributes();
	}

	/**
	 * Rebuilds the map from entries of the form "type|id". For example "Requirement|Template_1"
	 * maps Requirement to "Template_1" if that template exists under Templates and to null
	 * otherwise, and "Requirement|" maps it to null. The map is reset first, so without a
	 * Templates folder it ends up empty.
	 */
	public void loadActiveTemplates() {
		activeTemplates = new HashMap<String, String>();
		if (getTemplatesFolder() == null)
			return;
		Attribute a = getTemplatesFolder().attrs().getAttribute(
				ACTIVE_TEMPLATES_ATTRIBUTE);
		if (a != null) {
			ListValue info = (ListValue) a.getValue();
			for (Object o : info.getValues()) {
				String s = o.toString();
				// The type is the text before the first "|" and the id everything after it.
				String type = s.substring(0, s.indexOf("|"));
				String id = s.substring(s.indexOf("|") + 1);
				if (id.isEmpty()) {
					activeTemplates.put(type, null);
				} else {
					TreeNode node = getTemplate(id);
					if (node != null) {
						activeTemplates.put(type, id);
					} else {
						activeTemplates.put(type, null);
					}
				}
			}
		}

	}

	/**
	 * Loads lazily on the first call; every later caller gets the same live map, which
	 * setActiveTemplate edits in place before saving.
	 */
	public Map<String, String> getActiveTemplates() {
		if (activeTemplates == null) {
			loadActiveTemplates();
		}
		return activeTemplates;
	}

	/**
	 * Writes the map back as "type|id" strings; names whose template no longer exists are written
	 * as "type|", so the next load maps them to null.
	 */
	public void saveActiveTemplates() {
		List<Object> infos = new ArrayList<Object>();
		for (String s : getActiveTemplates().keySet()) {
			String name = getActiveTemplates().get(s);
			if (name != null) {
				TreeNode tmpl = getTemplate(name);
				if (tmpl != null) {
					infos.add(s + "|" + tmpl.getId());
				} else {
					infos.add(s + "|");
				}
			} else {
				infos.add(s + "|");
			}
		}

		// Committing the attribute on the folder fires templch, which reloads the map from what
		// was just written.
		TreeNode tf = getOrCreateTemplatesFolder();
		tf.attrs().setConstAttribute(ACTIVE_TEMPLATES_ATTRIBUTE,
				new ListValue(AttributeType.STRING, infos), Flag.HIDDEN);
		getOrCreateTemplatesFolder().commitAttributes();
	}

	/**
	 * Looks up the root's "Templates" child; any RuntimeException, including the one raised when
	 * no root is loaded, yields null.
	 */
	public TreeNode getTemplatesFolder() {
		try {
			return getRootNode().findWorkChild("Templates");
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Change listener of the Templates folder: only changes of ACTIVE_TEMPLATES_ATTRIBUTE matter,
	 * and they reload the active-template map; moves, deletes and resource changes are ignored.
	 */
	INodeChangeListener templch = new INodeChangeListener() {

		@Override
		public void moved(TreeNode node, TreeNode oldParent, boolean internal) {
		}

		@Override
		public void deleted(TreeNode source) {
		}

		@Override
		public void attributeChange(TreeNode source, String what, Attribute old) {
			if (what.equals(ACTIVE_TEMPLATES_ATTRIBUTE))
				loadActiveTemplates();
		}

		@Override
		public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {
			if (what.contains(ACTIVE_TEMPLATES_ATTRIBUTE)) {
				attributeChange(source, ACTIVE_TEMPLATES_ATTRIBUTE,
						what.getOld(ACTIVE_TEMPLATES_ATTRIBUTE));
			}
		}

		@Override
		public void fireNodeResourceChange(TreeNode treeNode, String resName,
				Moment m, boolean inner) {
		}
	};

	/**
	 * Goes through the current storage, so during a transaction it returns the wrapper's cache
	 * storage.
	 */
	public CacheStorage getCacheStorage() {

		return getStorage().getCacheStorage();
	}

	/**
	 * Creates the folder as a RestrictedFolder under the root when it is missing; templch is
	 * attached on every call so the folder's listener is in place even for a folder loaded from
	 * storage.
	 */
	public TreeNode getOrCreateTemplatesFolder() {
		TreeNode node = getTemplatesFolder();
		if (node == null)
			node = root.createChild("Templates", "RestrictedFolder");
		node.addChangeListener(templch);
		return node;
	}

	/**
	 * The id comes from RequalityCLI.getNextId with the "Template_" prefix; the node is created
	 * under the Templates folder with the given type.
	 */
	public TreeNode createTemplate(String type) {
		TreeNode fol = getOrCreateTemplatesFolder();
		String id = RequalityCLI.getNextId(fol, type, "Template_");
		return fol.createChild(id, type, null);
	}

	/**
	 * Copies the node's non-virtual attribute definitions, rebound to a fresh random UUID, into a
	 * new child of Templates built from a NodeDesc. Returns false without creating anything when
	 * getTemplate already finds a template with that name.
	 */
	public boolean extractTemplate(TreeNode node, String name) {
		TreeNode fold = getOrCreateTemplatesFolder();
		NodeDesc nd;
		TreeNode tt = getTemplate(name);
		if (tt != null)
			return false;
		Map<String, AttributeDefinition> map = new HashMap<String, AttributeDefinition>();
		UUID newuid = UUID.randomUUID();

		Map<String, Attribute> omap = node.attrs().getMap();
		for (String s : new HashSet<String>(omap.keySet()))
			if (!omap.get(s).isVirtual())
				map.put(s, omap.get(s).getDefinition().copy(newuid));
		// Picks a free child id: if "Spec" is taken it tries "Spec_0", then "Spec_1", and so on.
		int num = 0;
		String retname = name;
		while (fold.findWorkChild(retname) != null) {
			retname = name + "_" + num;
			num++;
		}
		nd = new NodeDesc(this, newuid, null, fold.getUUId(), fold.getUUId(),
				retname, map, new ArrayList<UUID>(), true);
		nd.createNode(this);
		return true;
	}

	/**
	 * Returns a new list of the folder's work children, or an empty immutable list when there is
	 * no Templates folder.
	 */
	public List<TreeNode> getTemplates() {
		List<TreeNode> templates = new ArrayList<TreeNode>();
		TreeNode tfolder = getTemplatesFolder();
		if (tfolder == null)
			return Collections.emptyList();
		for (TreeNode templ : tfolder.getWorkChildren())
			templates.add(templ);
		return templates;
	}

	/**
	 * Null for a null name, for EMPTY_TEMPLATE and when there is no Templates folder; otherwise
	 * the folder's child with that id.
	 */
	public TreeNode getTemplate(String name) {
		if (name == null || name.equals(EMPTY_TEMPLATE))
			return null;
		if (getTemplatesFolder() == null)
			return null;
		return getTemplatesFolder().findWorkChild(name);
	}

	/**
	 * Creates the folder first so templch is attached before the save commits the attribute.
	 */
	public void setActiveTemplate(String type, String templ) {
		getOrCreateTemplatesFolder();
		getActiveTemplates().put(type, templ);
		saveActiveTemplates();
	}

	/**
	 * Null both when the type has no entry and when its entry is null (no template chosen).
	 */
	public TreeNode getActiveTemplate(String type) {
		if (getActiveTemplates().containsKey(type) == false)
			return null;
		return getTemplate(getActiveTemplates().get(type));
	}

	/**
	 * A virtual tree uses its base tree's queue, so events raised in instances are collapsed
	 * together with those of the base tree.
	 */
	private ConcurrentLinkedQueue<TreeNodeChangeEvent> getGuiChanges() {
		if (isVirtual) {
			TreeDB db = Instantiator.getBaseTree(this);
			if (db != null && db != this)
				return db.getGuiChanges();
		}
		return guichanges;
	}

	/**
	 * Read from the root once and kept; later changes of the root attribute are not seen by this
	 * method.
	 */
	public List<String> getTestGeneratorsFilters() {
		if (testgenfilters == null)
			testgenfilters = (List<String>) getRootNode().attrs()
					.getListAttributeValue(TEST_GENERATORS_FILTERS,
							AttributeType.STRING);
		return testgenfilters;
	}

	/**
	 * Uses the loaded node when there is one; otherwise the storage's raw type, then the _type
	 * value of an AttributeStorage already cached for the UUID. May return null.
	 */
	public String getNodeType(UUID uid) {
		if (isLoaded(uid)) {
			return getNode(uid).getType();
		}
		String tp = storage.getNodeRawType(uid);
		if (tp == null) {
			AttributeStorage as = AttributeStorage.getCachedStorage(this, uid);
			if (as != null) {
				Object res = AttributeStorage.getAttributeValue(this,
						as.getActiveAttributes(), uid, "_type");
				if (res != null)
					return res.toString();
			}
		}
		return tp;
	}

	/**
	 * Only the write lock is taken in this class; being reentrant matters because stopChangeRow
	 * holds it while deleting pooled nodes and firing listeners, which open nested rows and queue
	 * further events.
	 */
	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rl = rwl.readLock();
	private ReentrantReadWriteLock.WriteLock wl = rwl.writeLock();

	/**
	 * Every call must be matched by stopChangeRow, usually in a finally block as the delta
	 * handlers do.
	 */
	public void startChangeRow() {
		wl.lock();
		activeChangesRowsCount++;
		wl.unlock();
	}

	public boolean isVirtual() {
		return isVirtual;
	}

	public void setVirtualState(boolean value) {
		this.isVirtual = value;
	}

	/**
	 * Closes one change row. When at most one row is left, pooled nodes are deleted; when none is
	 * left, the queued GUI events are collapsed and delivered once to each GUI listener.
	 */
	public void stopChangeRow() {
		wl.lock();
		try {
			activeChangesRowsCount--;

			// Pool deletion happens while the outermost row (count 1) or no row is still accounted
			// for; the deletes open and close their own nested rows under the same reentrant lock.
			if (activeChangesRowsCount <= 1) {

				try {
					clearRemPool();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo("Stop change row for "
						+ ResManager.getManager().getName(this));
			}
			// Only the outermost close collapses the queue, so a whole operation produces one
			// event list.
			if (activeChangesRowsCount == 0) {
				if (CoreUtils.DEBUG_LEVEL > 1) {
					RLogger.logInfo("Row is 0, actions for "
							+ ResManager.getManager().getName(this));
				}
				HashMap<UUID, Integer> lastchange = new HashMap<UUID, Integer>();
				HashSet<UUID> deleted = new HashSet<UUID>();
				HashSet<UUID> created = new HashSet<UUID>();
				HashMap<UUID, ChangesSet<Attribute>> changeParams = new HashMap<UUID, ChangesSet<Attribute>>();
				int i = 0;
				TreeNodeChangeEvent lastfocus = null;
				List<TreeNodeChangeEvent> handled = new LinkedList<TreeNodeChangeEvent>();

				// first pass: collect the last change per node and the deleted/created nodes
				while (!getGuiChanges().isEmpty()) {
					TreeNodeChangeEvent change = getGuiChanges().poll();
					// Each polled entry is kept, even a null one, so its position in handled
					// matches the counter i used in both passes.
					handled.add(change);
					if (change == null || change.getType() == null)
						continue;
					// A DELETE records the UUID from the node description when there is one,
					// otherwise from the tree node.
					if (change.getType() == TreeNodeChangeEventType.DELETE) {
						NodeDesc nd = change.getNodeDescTarget();
						if (nd != null) {
							deleted.add(nd.getUUId());
						} else {
							deleted.add(change.getTreeNodeTarget().getUUId());
						}
					} else if (change.getType() == TreeNodeChangeEventType.CHANGE) {
						// A CHANGE on a disposed node counts as a delete. Otherwise the index of
						// the node's latest CHANGE is remembered and its ChangesSet (argument 1)
						// is merged into the node's accumulated set. For example, CHANGE events
						// for node N at positions 2 and 5 with sets {a} and {b} leave lastchange
						// N->5 and changeParams N->{a}+{b}.
						TreeNode node = change.getTreeNodeTarget();
						if (node.isDisposed()) {
							if (!deleted.contains(node)) {
								deleted.add(node.getUUId());
							}
						} else {
							lastchange.put(node.getUUId(), i);
							ChangesSet<Attribute> na = (ChangesSet<Attribute>) change
									.getArguments()[1];
							if (na != null) {
								if (!changeParams.containsKey(node.getUUId())) {
									changeParams.put(node.getUUId(),
											na);
								} else {
									changeParams.put(
											node.getUUId(),
											changeParams.get(node.getUUId())
													.merge((ChangesSet<Attribute>) change
															.getArguments()[1]));
								}
							}
						}

					} else if (change.getType() == TreeNodeChangeEventType.MOVE) {
						TreeNode node = change.getTreeNodeTarget();
						if (node.isDisposed()) {
							if (!deleted.contains(node)) {
								deleted.add(node.getUUId());
							}
						}
					}
					// Tested apart from the chain above; a CREATE of a node already disposed
					// counts as a delete, otherwise the node is marked created.
					if (change.getType() == TreeNodeChangeEventType.CREATE) {
						TreeNode node = change.getTreeNodeTarget();
						if (node != null) {
							if (node.isDisposed()) {
								if (!deleted.contains(node)) {
									deleted.add(node.getUUId());
								}
							} else {
								created.add(node.getUUId());
							}
						}
					}
					i++;
				}
				// Deleted nodes lose their pending changes and creation; created nodes lose their
				// changes because the CREATE event already stands for the new node.
				for (UUID uid : deleted) {
					lastchange.remove(uid);
					created.remove(uid);
				}
				for (UUID uid : created) {
					lastchange.remove(uid);

				}

				// Second pass: events are replayed in their original order, with i again counting
				// positions so it can be matched against the indexes kept in lastchange.
				i = 0;
				Set<Integer> events = new HashSet<Integer>();
				events.addAll(lastchange.values());
				List<TreeNodeChangeEvent> retevents = new LinkedList<TreeNodeChangeEvent>();
				if (CoreUtils.DEBUG_LEVEL > 1) {

					RLogger.logInfo("Before change set  on "
							+ ResManager.getManager().getName(this));
				}

				while (!handled.isEmpty()) {
					TreeNodeChangeEvent change = handled.remove(0);
					try {
						if (change != null) {
						switch (change.getType()) {
						case CHANGE:
							TreeNode node = change.getTreeNodeTarget();
							try {
								// Only the event at a node's last-change index is emitted,
								// carrying the merged set; in the example above the event at 5
								// goes out with {a}+{b} and the one at 2 is dropped.
								if (events.contains(i)) {
									ChangesSet<Attribute> params = changeParams
											.get(node.getUUId());
									Object[] args = change.getArguments();
									// The merged set replaces argument 1 in the original event's
									// argument array before a new CHANGE event is built from it.
									args[1] = params;

									retevents
											.add(new TreeNodeChangeEvent(
													TreeNodeChangeEventType.CHANGE,
													node, args));
									change.getTreeNodeTarget()
											.fireGUINodeAttributeChange(params);
								}
							} catch (NullPointerException p) {
								p.printStackTrace();
							}
							break;
						case CACHE_CHANGE:
							node = change.getTreeNodeTarget();
							if (node != null) {
								retevents.add(change);
							}
							break;
						case CREATE:
							node = change.getTreeNodeTarget();

							if (node != null) {
								retevents.add(change);
							}
							break;
						// Every DELETE is passed on, and the deleted node's own GUI listeners are
						// told as well.
						case DELETE:
							retevents.add(change);
							TreeNode targ = change.getTreeNodeTarget();
							if (targ != null)
								targ.fireGUINodeDelete();
							break;
						case MOVE:
							retevents.add(change);
							break;
						// Only the last focus request on a node still alive is kept; it is
						// appended after all other events so it takes effect once the tree is
						// updated.
						case SETFOCUS:
							node = change.getTreeNodeTarget();
							if (!node.isDisposed())
								lastfocus = change;
							break;
						case CHILDREN_ORDER_CHANGE:
							retevents.add(change);
							break;

						}
						}
					} catch (Exception e) {
						RLogger.logInfo("error during event ex");
						e.printStackTrace();
					}

					i++;
				}

				if (CoreUtils.DEBUG_LEVEL > 1) {

					RLogger.logInfo("After change set  on "
							+ ResManager.getManager().getName(this));
				}
				// Listeners are called only when something survived the collapse.
				if (lastfocus != null)
					retevents.add(lastfocus);
				if (retevents.size() > 0) {
					for (ITreeChangeListener l : getGUIListeners()) {
						l.changed(retevents);
					}
				}

			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Pops pooled nodes most recently added first and deletes those not already disposed, for
	 * instance by the deletion of an ancestor popped earlier.
	 */
	private void clearRemPool() {
		while (!rempool.isEmpty()) {
			TreeNode node = rempool.pop();
			if (!node.isDisposed()) {
				node.delete();
			}
		}
	}

	/**
	 * Created on first use; create sets it directly.
	 */
	public TreeLogic getTreeLogic() {
		if (tlogic == null)
			tlogic = new TreeLogic();
		return tlogic;
	}

	/**
	 * Instances are made only through the static create and load methods.
	 */
	private TreeDB(int levelOfAbstraction) {
		latechangelisteners = new HashMap<UUID, INodeChangeListener>();
		loa = levelOfAbstraction;
	}

	/**
	 * Registers the five built-in types DBRoot, NodeType, VirtualNode, Requirement and Node with
	 * the Java class used for their nodes, and initializes each type node's attributes from its
	 * own pending new-value map.
	 */
	public void initRootTypes() {

		NodeType dbroot = new NodeType("DBRoot", this);
		dbroot.setClass(TreeNode.class);
		defaultTypes.put("DBRoot", dbroot);
		initNodeAttributes(dbroot, dbroot.attrs().getChanged().getNewMap());

		NodeType nodetype = new NodeType("NodeType", this);
		nodetype.setClass(NodeType.class);
		defaultTypes.put("NodeType", nodetype);
		initNodeAttributes(nodetype, nodetype.attrs().getChanged().getNewMap());

		NodeType vnodetype = new NodeType("VirtualNode", this);
		vnodetype.setClass(VirtualNode.class);
		defaultTypes.put("VirtualNode", vnodetype);
		initNodeAttributes(vnodetype, vnodetype.attrs().getChanged()
				.getNewMap());

		NodeType req = new NodeType("Requirement", this);
		req.setClass(Requirement.class);
		defaultTypes.put("Requirement", req);
		initNodeAttributes(req, req.attrs().getChanged().getNewMap());

		NodeType node = new NodeType("Node", this);
		node.setClass(TreeNode.class);
		defaultTypes.put("Node", node);
		initNodeAttributes(node, node.attrs().getChanged().getNewMap());

	}


	/**
	 * Uses EMPTY_TEMPLATE, so the new node receives no template attributes.
	 */
	public TreeNode createChildNode(UUID pUUId, String id, String type) {
		return createChildNode(pUUId, id, type, EMPTY_TEMPLATE);
	}

	/**
	 * Draws the new UUID from the tree's generator.
	 */
	public TreeNode createChildNode(UUID pUUId, String id, String type,
			String templ) {
		UUID uuid = uuidGenerator.nextUUId();
		return createChildNode(uuid, pUUId, id, type, templ, false);
	}

	public TreeNode createChildNode(UUID uuid, UUID pUUId, String id,
			String type, boolean ignoreTemplate) {
		return createChildNode(uuid, pUUId, id, type, EMPTY_TEMPLATE,
				ignoreTemplate);
	}

	/**
	 * Creates a child in storage and then completes it: required attributes for the type, then
	 * template attributes the node lacks, then for a Requirement a reference to the armed
	 * reference target; all of this is committed once at the end. ignoreTemplate skips the
	 * template step only.
	 */
	public TreeNode createChildNode(UUID uuid, UUID pUUId, String id,
			String type, String templ, boolean ignoreTemplate) {
		// Ids are unique among a parent's work children; a duplicate throws
		// IllegalArgumentException naming the parent's qualified id.
		if (getNode(pUUId).findWorkChild(id) != null) {
			throw new IllegalArgumentException("Child with id: \"" + id
					+ "\" exists in " + getNode(pUUId).getQualifiedId());
		}
		if (type == null)
			RLogger.logInfo("null type");
		// The storage reports the creation through the delta listener, which may already load and
		// announce the node; getNode then returns the cached node or loads it.
		storage.createNode(pUUId, uuid, type, id);
		TreeNode node = getNode(uuid);
		TreeNode rnode = getRefTarget();
		// Each required definition for the type is rebuilt for the new node, with the value
		// provider detected again from the key, type and raw value, keeping the rule's flags.
		Map<String, AttributeDefinition> map = getAttributeRules()
				.getRequiredAttrRule().getMap().get(type);
		boolean changed = false;
		if (map != null) {
			for (Map.Entry<String, AttributeDefinition> ev : map.entrySet()) {
				AttributeDefinition ad = ev.getValue();
				node.attrs().setAttribute(
						new AttributeDefinition(node.getUUId(), ev.getKey(),
								AttributeDefinition.detectValueProvider(
										ev.getKey(), ad.getType(),
										ad.getRawValue().getValue()), ad
										.getFlags())); 
				changed = true;
			}
		}
		// State 0 means no armed target for the new node, so no reference is added.
		if (getRefTargetState(rnode) == 0)
			rnode = null;
		TreeNode template = null;
		// A null templ selects the type's active template; EMPTY_TEMPLATE or an unknown name
		// selects none.
		if (templ != null) {
			template = getTemplate(templ);
		} else {
			template = getActiveTemplate(type);
		}
		if (node != null && template != null && ignoreTemplate == false) {
			for (Attribute a : template.attrs()) {
				// Attributes already local on the node, such as those set by the required rule
				// just above, win over the template's.
				if (node.attrs().getLocalAttributeKeys().contains(a.getKey())) {
					continue;
				}
				changed = true;
				node.attrs().setAttribute(
						new AttributeDefinition(node.getUUId(), a.getKey(), a
								.getAvailability(), a.getDefinition()
								.getValueProvider(), a.getDefinition()
								.getFlags())); 
			}
		}

		// The reference attribute is named by getDefReferenceName and points at the target's
		// user-visible name.
		if (node != null && "Requirement".equals(node.getType()) && rnode != null) {
			changed = true;
			node.attrs().setAttribute(
					new AttributeDefinition(
							node.getUUId(),
							getDefReferenceName(),
							new ReferenceValueProvider(AttributeType.REFERENCE,
									rnode.getUserVisibleName(true)),
							AttributeDefinition
									.detectFlags(getDefReferenceName())));
			// State 1 is a one-shot: after the first requirement uses it, the target is cleared
			// and the former target gets a GUI change naming the reference attribute. In state 2
			// the target stays armed for further nodes.
			if (getRefTargetState(rnode) == 1) {
				setRefTarget(null);
				Map<String, Attribute> old = new HashMap<String, Attribute>();
				old.put(getDefReferenceName(),
						rnode.attrs().getAttribute(getDefReferenceName()));
				ChangesSet<Attribute> cs = new ChangesSet<Attribute>();
				cs.addSomeChange(getDefReferenceName(),
						old.get(getDefReferenceName()),
						rnode.attrs().getAttribute(getDefReferenceName()));
				fireNodeGUIChange(rnode, cs, true);
			}

		}
		if (node != null && changed)
			node.commitAttributes();
		return node;
	} 

	/**
	 * Creates a node from a full attribute map; no required rules or templates are applied, only
	 * the reference to an armed target for a Requirement.
	 */
	public TreeNode createChildNode(UUID uuid, UUID pUUId, String id,
			Map<String, AttributeDefinition> attrs) {
		if (getNode(pUUId).findWorkChild(id) != null) {
			throw new IllegalArgumentException("Child with id: \"" + id
					+ "\" exists in " + getNode(pUUId).getQualifiedId());
		}
		// The type is read from the raw _type value; if it is missing the failure is swallowed and
		// only logged below.
		String type = null;
		try {
			type = attrs.get("_type").getRawValue().getValue().toString();
		} catch (Exception e) {
		}
		if (type == null)
			RLogger.logInfo("null type");
		storage.createNode(pUUId, uuid, id, attrs);
		TreeNode node = getNode(uuid);

		TreeNode rnode = getRefTarget();

		if (getRefTargetState(rnode) == 0)
			rnode = null;
		// Same reference handling as the other overload; here the GUI change for the former target
		// carries a null old value.
		if (node != null && "Requirement".equals(node.getType()) && rnode != null) {
			node.attrs().setAttribute(
					new AttributeDefinition(
							node.getUUId(),
							getDefReferenceName(),
							new ReferenceValueProvider(AttributeType.REFERENCE,
									rnode.getUserVisibleName(true)),
							AttributeDefinition
									.detectFlags(getDefReferenceName())));
			node.attrs().getLinkAttributeValue(getDefReferenceName());
			if (getRefTargetState(rnode) == 1) {
				setRefTarget(null);
				Map<String, Attribute> old = new HashMap<String, Attribute>();
				old.put(getDefReferenceName(),
						rnode.attrs().getAttribute(getDefReferenceName()));
				ChangesSet<Attribute> cs = new ChangesSet<Attribute>();
				cs.addSomeChange(getDefReferenceName(), null,
						old.get(getDefReferenceName()));
				fireNodeGUIChange(rnode, cs, true);
			}

			node.commitAttributes();
		}
		return node;
	}

	/**
	 * A virtual node removed through a base tree is handed to the virtual tree of the node's
	 * virtual root. Otherwise the storage removal runs inside a change row, so the resulting
	 * delete events are batched; failures are printed, not rethrown.
	 */
	public void removeNode(TreeNode node) {
		if (node.isVirtual() && isVirtual == false) {
			TreeDB db = Instantiator.getExistVirtualTreeDB(this,
					node.getVRoot());
			if (db != this) {
				db.removeNode(node); 
				return;
			}
		}
		startChangeRow();
		try { 

			storage.remove(node.getUUId());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stopChangeRow();
		}
	}

	/**
	 * Wraps the move in a single-commit cache transaction, committed here only when
	 * startCacheTransaction returned null, the same rule clearAllCaches follows.
	 */
	public void moveNode(TreeNode node, TreeNode newParent) {
		String ret = storage.getCacheStorage().startCacheTransaction(
				"Move node", CacheStorage.COMMIT_SINGLE);
		storage.moveNodeTo(node.getUUId(), newParent.getUUId());
		if (ret == null)
			storage.getCacheStorage().commitCache();
	}

	/**
	 * The storage is called only when the id really changes; the node itself is updated through
	 * the delta callbacks.
	 */
	void setId(TreeNode node, String id) {
		if (node.getId().equals(id) == false)
			storage.changeNodeId(node.getUUId(), id);
	}

	/**
	 * The cached root's UUID, else the storage's root UUID, else null when there is no storage.
	 */
	public UUID getRootNodeUUID() {
		return root != null ? root.getUUId() : storage != null ? storage
				.getRootNode() : null;
	}

	public TreeNode getCachedRootNode() {
		return root;
	}

	/**
	 * Loads the root on first use; returns null when the storage has no root or loading it fails,
	 * in which case the failure is logged.
	 */
	public TreeNode getRootNode() {
		if (root == null) {
			UUID rootUUID;
			if ((rootUUID = storage.getRootNode()) == null) {
				return null;
			}
			try {
				root = getNode(rootUUID, DEFAULT_DEPTH, false);
			} catch (NodeNotFoundException nne) {
				RLogger.logInfo(CoreUtils.getTrace(nne));
				return null;
			}
		}
		return getCachedRootNode();
	}

	public void updateRequirementName(TreeNode node) {
		getLinkResolver().updateName(node.getUUId(), node.getName());
	}

	/**
	 * A node that cannot be found is logged and reported as null.
	 */
	public TreeNode getNode(UUID uuid) {
		try {
			return getNode(uuid, DEFAULT_DEPTH, false);
		} catch (NodeNotFoundException nnfe) {
			RLogger.logInfo(CoreUtils.getTrace(nnfe));
			return null;
		}
	}

	/**
	 * A cached node exists unless disposed; an uncached one exists if the storage can load it.
	 */
	public boolean isNodeExist(UUID uid) {
		TreeNode node = getCachedNode(uid);
		if (node != null) {
			return !node.isDisposed();
		}
		return storage.canLoad(uid);
	}

	public TreeNode getNodeExc(UUID uuid) throws NodeNotFoundException {
		return getNode(uuid, DEFAULT_DEPTH, false);

	}

	public TreeNode getCachedNodeOrVirt(UUID uuid) {
		return getCachedNodeOrVirt(uuid, DEFAULT_DEPTH);
	}

	/**
	 * Searches this tree's cache, then for a virtual tree the root tree's lookup, for a base tree
	 * each virtual tree's lookup. Each hop passes one less depth, so with the default of 4 the
	 * search goes base, virtual, base, virtual and stops at zero.
	 */
	public TreeNode getCachedNodeOrVirt(UUID uuid, int deep) {
		TreeNode node = cache.get(uuid);
		if (node != null) {
			return node;
		}
		if (isVirtual && deep > 0) {
			return Instantiator.getRootTree(this).getCachedNodeOrVirt(uuid,
					deep - 1);
		} else if (!isVirtual && deep > 0) {
			for (TreeDB db : Instantiator.getVirtualTreeDBs(this)) {
				if (db != null && db != this) {
					TreeNode nde = db.getCachedNodeOrVirt(uuid, deep - 1);
					if (nde != null)
						return nde;
				}
			}
		}
		return null;
	}

	/**
	 * Looks only in this tree's cache, unlike getCachedNodeOrVirt.
	 */
	public TreeNode getCachedNode(UUID uuid) {
		TreeNode node = cache.get(uuid);
		if (node != null) {
			return node;
		}

		return null;
	}

	/**
	 * Returns a node from any related cache or builds it: testLoad decides whether this tree may
	 * load it, another tree may be chosen from _%virtstatus or the base tree, then one thread per
	 * UUID builds the node while others wait. Afterwards links, late listeners and checkers are
	 * wired. Throws NodeNotFoundException when no tree can load it; notcheck skips the checkers.
	 */
	public TreeNode getNode(final UUID uuid, final int depth,
			final boolean notcheck) throws NodeNotFoundException {
		if (uuid == null)
			return null;

		// The cross-tree cache search always uses DEFAULT_DEPTH, whatever depth the caller passed.
		TreeNode node = getCachedNodeOrVirt(uuid, DEFAULT_DEPTH);
		if (node != null) {
			return node;
		}
		if (root != null && root.getUUId().equals(uuid)) {
			return root;
		}

		boolean isClone = false;
		boolean canLoad = false;
		Map<String, AttributeDefinition> attrs = null;
		boolean isroot = false;
		String type = null;
		if (CoreUtils.DEBUG_LEVEL > 1)
			RLogger.logInfo("Loading " + uuid);
		long l = System.currentTimeMillis();
		TreeDB db = this;
		// The array holds {attributes, canLoad, type, isroot, isClone}, or is null when the
		// storage cannot load the UUID at all.
		Object[] tl = testLoad(storage, uuid, depth);

		canLoad = tl != null;
		if (tl != null) {
			attrs = (Map<String, AttributeDefinition>) tl[0];
			canLoad = ((Boolean) tl[1]).booleanValue();
			type = (String) tl[2];
			isroot = ((Boolean) tl[3]).booleanValue();
			isClone = ((Boolean) tl[4]).booleanValue();
		}
		if (CoreUtils.DEBUG_LEVEL > 1) {
			RLogger.logInfo(uuid + " Determine params "
					+ (System.currentTimeMillis() - l));
			l = System.currentTimeMillis();
		}

		// The tree's own root counts as a root even without a virtual mark.
		if (isroot == false)
			isroot = db.getRootNodeUUID().equals(uuid);

		// When this tree may not load the node, a base tree keeps unmarked nodes for itself and
		// hands a node marked by _%virtstatus to the virtual tree with that root; a virtual tree
		// hands it to its base tree. With depth 0 no other tree is tried.
		if (canLoad == false) {
			db = null;
			if (depth > 0) {
				if (depth > 0 && isVirtual() == false) {

					// The storage root itself being unloadable is logged as damage and reported as
					// null.
					if (uuid.equals(storage.getRootNode())) {
						RLogger.logInfo("Root node damaged! on " + getName());
						return null;
					}

					if (attrs == null
							|| attrs.get("_%virtstatus") == null) {
						db = this;
					} else if (attrs.get("_%virtstatus") != null) {
						if (canLoad == false)
							db = Instantiator.getExistVirtualTreeDB(this,
									UUID.fromString(attrs.get("_%virtstatus")
											.getRawValue().getValue()
											.toString()));
					} else {
						db = this;
					}
				} else if (isVirtual()) {
					db = Instantiator.getBaseTree(this);
				}

			}
		}

		// The chosen tree repeats the test against its own storage and its own virtual state.
		if (db != null && db != this) {
			tl = db.testLoad(storage, uuid, depth);
			if (tl == null)
				canLoad = false;
			else {
				attrs = (Map<String, AttributeDefinition>) tl[0];
				canLoad = ((Boolean) tl[1]).booleanValue();
				type = (String) tl[2];
				isroot = ((Boolean) tl[3]).booleanValue();
				isClone = ((Boolean) tl[4]).booleanValue();
				if (isroot == false)
					isroot = db.getRootNodeUUID().equals(uuid);
			}
		}
		// Clones and roots are loaded even when the test said no.
		if (canLoad == false)
			canLoad = isClone || isroot;
		if (CoreUtils.DEBUG_LEVEL > 1) {
			RLogger.logInfo(uuid + " Get proper tree "
					+ (System.currentTimeMillis() - l));
			l = System.currentTimeMillis();
		}

		// Without another tree, a loadable node is built by this one.
		if (db == null && canLoad == true) {
			db = this;
		}

		if (db != null && canLoad == true) {
			if (attrs == null)
				throw new RuntimeException("Null attributes!");

			// Checked again in the chosen tree's cache, which the cross-tree search may not have
			// reached.
			node = db.getCache().get(uuid);
			if (node != null) {
				return node;
			}
			// another thread is loading this node: wait for it a limited time
			ReentrantLock lock = db.cacheLocks.get(uuid);
			if (lock != null) {
				// Another thread holds the load: up to 100 tries, pausing about 10 ms each while
				// its lock is still held, so roughly one second; the node is returned as soon as
				// it appears, otherwise null.
				int triesLeft = 100;
				while (triesLeft > 0) {
					node = db.getCachedNodeOrVirt(uuid);
					if (lock.isLocked()) {
						try {
							Thread.currentThread().join(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					triesLeft--;
					if (node != null)
						return node;
				}
				return null;
			}

			// Checking and registering the lock under the map's monitor makes exactly one thread
			// the loader of each UUID.
			synchronized (db.cacheLocks) {
				if (db.cacheLocks.containsKey(uuid)) {
					try {
						// Waits up to a second for this node's loader; other nodes' loads also wake it.
						long end = System.currentTimeMillis() + 1000;
						long w;
						while (db.cacheLocks.containsKey(uuid) && (w = end - System.currentTimeMillis()) > 0)
							db.cacheLocks.wait(w);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return db.cache.get(uuid);
				}

				// This thread becomes the loader: its lock and thread are registered so that later
				// callers wait instead of loading again.
				ReentrantLock rl = new ReentrantLock();
				db.cacheLocks.put(uuid, rl);
				db.cacheThreads.put(uuid, Thread.currentThread());
				boolean locked = false;

				// Only this code locks the new lock, so tryLock succeeds unless the thread is
				// interrupted, which is logged and retried.
				while (locked == false) {

					try {
						locked = rl.tryLock(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						RLogger.logInfo("interrupted!" + uuid);
						if (CoreUtils.DEBUG_LEVEL > 0)
							e.printStackTrace();
					}
					// If the node reached the cache meanwhile, the lock is released and removed
					// and that node is returned.
					if (locked) {
						node = db.cache.get(uuid);
						if (node != null) {
							rl.unlock();
							if (rl == db.cacheLocks.get(uuid)) {
								db.cacheLocks.remove(uuid);
								db.cacheThreads.remove(uuid);
							}
							return node;
						}
						locked = true;
					} else {
						// Debug dump of both threads' stacks when the lock could not be taken.
						if (CoreUtils.DEBUG_LEVEL > 0) {
							System.out.println("T1:");
							System.out.println(Thread.currentThread().getId()
									+ " "
									+ Thread.currentThread().isAlive()
									+ " "
									+ Thread.currentThread().isInterrupted());
							print(Thread.currentThread().getStackTrace());
							System.out.println("T2:");
							System.out.println(db.cacheThreads.get(uuid)
									.getId()
									+ " "
									+ db.cacheThreads.get(uuid).isAlive()
									+ " "
									+ db.cacheThreads.get(uuid)
											.isInterrupted());

							print(db.cacheThreads.get(uuid).getStackTrace());

							if (db.cacheLocks.get(uuid).isHeldByCurrentThread())
								System.out.println(1);
							System.out.println(db.cacheThreads.get(uuid)
									.getState());

						}
					}

				}
			}
			// An AttributeStorage already cached for this UUID may hold a node object, which is
			// reused instead of building a new one.
			AttributeStorage as = AttributeStorage.getCachedStorage(db, uuid);

			TreeNode n = null;
			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo(uuid + " preload "
						+ (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}
			if (as != null && as.getNode() != null) {
				n = as.getNode();
			} else {
				// A nested request for the same UUID during its own creation gets whatever the
				// cache holds; createModelNode caches the node before its attributes are
				// initialized.
				if (db.loading.contains(uuid)) {
					return db.cache.get(uuid);
				}
				db.loading.add(uuid);

				if (CoreUtils.DEBUG_LEVEL > 1) {
					RLogger.logInfo(uuid + " attrs upped "
							+ (System.currentTimeMillis() - l));
					l = System.currentTimeMillis();
				}
				n = db.createFromStorage(uuid, type, attrs);
				if (CoreUtils.DEBUG_LEVEL > 1) {
					RLogger.logInfo(uuid + " item created "
							+ (System.currentTimeMillis() - l));
					l = System.currentTimeMillis();
				}
			}

			// The node with id "/" becomes the chosen tree's root.
			if ("/".equals(n.getId())) {
				assert (n.parent == null);
				db.root = n;
			}
			n.getVS().saveVers();

			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo(uuid + " inc versies "
						+ (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			if (db.loading.contains(uuid)) {
				db.loading.remove(uuid);
			}
			// Published to the cache before the lock is released, so waiters woken below find it.
			db.cache.put(n.getUUId(), n);

			db.updateRequirementName(n);

			// Releases and removes the loader's lock and wakes every thread waiting on the map.
			synchronized (db.cacheLocks) {
				db.cacheLocks.get(uuid).unlock();
				db.cacheLocks.remove(uuid);
				db.cacheLocks.notifyAll();
			}

			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo(uuid + " up names "
						+ (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			// Each _links entry names a linked node by the UUID before its first underscore, for
			// example "*<uuid>_x" gives <uuid> after the leading star is dropped. The node's
			// change listener is added to that linked node, or parked in latechangelisteners when
			// the linked node cannot be loaded yet.
			Attribute a = n.attrs().getAttribute("_links");
			if (a != null) {
				ArrayList<Object> links = (ArrayList<Object>) ((ListValue) a
						.getValue()).getValues();
				for (Object linko : links) {
					String link = linko.toString();
					if (link.startsWith("*"))
						link = link.substring(1);
					UUID uid = UUID.fromString(link.substring(0,
							link.indexOf('_')));
					INodeChangeListener ncl = n.getChangeListener();
					if (ncl == null)
						continue;
					if (n.getUUId().equals(uid) == false) {
						try {
							db.getNode(uid).addChangeListener(ncl);
						} catch (RuntimeException re) {
							db.latechangelisteners.put(uid, ncl);
						}
					} else {
						n.addChangeListener(ncl);
					}
				}

			}

			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo(uuid + " up links "
						+ (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			// If an earlier node parked its listener waiting for this one, it is attached now.
			if (db.latechangelisteners.containsKey(uuid)) {
				n.addChangeListener(db.latechangelisteners.get(uuid));
				db.latechangelisteners.remove(uuid);
			}
			// Checkers run once per node unless notcheck is set; their marks wait in chprob for
			// getCheckerProblems.
			if (notcheck == false && db.getCheckerContainer().isChecked(n) == false) {
				IMark[] cp = db.getCheckerContainer().check(n);
				db.getChprob().put(uuid, cp);
			}
			// Nodes that implement the listener interfaces subscribe themselves to the tree and to
			// their own changes.
			if (n instanceof ITreeChangeListener)
				db.addListener((ITreeChangeListener) n);
			if (n instanceof INodeChangeListener) {
				n.addChangeListener((INodeChangeListener) n);
			}
			n.loaded = true;
			return n;
		} else {
			throw new NodeNotFoundException(uuid);

		}

	}

	private void print(StackTraceElement[] trace) {
		System.out.println(this);
		for (StackTraceElement traceElement : trace)
			System.out.println("\tat " + traceElement);
	}

	// returns {attrs, canLoad, type, isroot, isClone} or null if the node cannot be loaded
	private Object[] testLoad(ITreeStorage itemStorage, UUID uuid, int depth) {
		// Nothing is returned when the storage cannot load the UUID, so the caller treats the node
		// as unavailable from this tree.
		if (storage.canLoad(uuid)) {
			boolean isClone = false;
			boolean canLoad = false;
			Map<String, AttributeDefinition> attrs = null;
			boolean isroot = false;
			String type = null;
			attrs = storage.getAttributes(uuid);
			Object ta = AttributeStorage.getAttributeDefValue(this, attrs, uuid,
					"_type");
			if (ta != null) {
				type = ta.toString();
			}

			// Without a type or attributes the array is still returned, with canLoad false.
			if (type == null || attrs == null)
				;
			else {
				canLoad = true;
				boolean virt = false;
				// A node marked with value V is loadable only in a virtual tree whose instancer
				// root is V, and is a root when its own UUID is V.
				if (canLoad && attrs.containsKey("_%virtstatus")
						&& attrs.get("_%virtstatus") != null) {
					Object val = attrs.get("_%virtstatus").getRawValue()
							.getValue();

					if (val != null) {
						canLoad = isVirtual
								&& getVStorage().getRootNode().toString()
										.equals(val);
						isroot = uuid.toString().equals(val);
						virt = true;
						// At depth 0 a marked node is treated as loadable regardless of which tree
						// asks.
						if (depth == 0)
							canLoad = true;
					}
				}

				// Instantiator may also declare the node a default virtual root from its
				// attributes.
				if (isroot == false
						&& Instantiator.isDefVRoot(this, uuid,
								attrs)) {

					isroot = true;
					virt = true;
				}

				// A virtual tree loads only nodes that are marked as virtual or are virtual roots.
				if (virt == false && isVirtual()) {
					canLoad = false;
				}

				// A node carrying _cloneparent is a clone, which getNode loads even when canLoad
				// is false.
				if (attrs.containsKey("_cloneparent")
						|| attrs.containsKey("_cloneparent"))
					isClone = true;
			}
			return new Object[] { attrs, canLoad, type, isroot, isClone };
		} else {
			return null;
		}
	}

	/**
	 * Resolves the string as a qualified id, a user-visible name or a UUID, whichever the link
	 * resolver matches.
	 */
	public TreeNode getNode(String qId) {
		return getNode(qId, Path.QID | Path.UV | Path.UUID);
	}

	public TreeNode getNode(String qId, int mode) {
		try {
			return getNodeExc(qId, mode);
		} catch (NodeNotFoundException e) {
			return null;
		}
	}

	/**
	 * A "name::rest" string is resolved in the tree that ResManager knows by that name, using the
	 * default modes there; for example "Other::/A/B" looks up "/A/B" in tree "Other". Otherwise
	 * the first match of the link resolver is returned, or null for none.
	 */
	public TreeNode getNodeExc(String qId, int mode) throws NodeNotFoundException {
		int pos = qId.indexOf("::");
		if (pos > -1) {
			String dbname = qId.substring(0, pos);
			qId = qId.substring(pos + 2);
			TreeDB fdb = ResManager.getManager().getTreeDB(dbname);
			if (fdb == null)
				return null;
			return fdb.getNode(qId);
		}

		List<TreeNode> res = getLinkResolver().resolvePath(null, null, this,
				qId, mode);

		if (res == null || res.size() == 0)
			return null;
		return res.iterator().next();
	}

	/**
	 * Runs the BEFORE propagators that accept the change, sorted by AttributePropagatorComparator,
	 * then saves, then the accepted AFTER propagators in the same order; all of them receive the
	 * same ChangesSet instance that is saved. An empty set does nothing.
	 */
	public void commitAttributes(TreeNode node,
			final ChangesSet<Attribute> changes, boolean save) {
		if (changes.isEmpty())
			return;
		List<IAttributeChangePropagator> pps = new ArrayList<IAttributeChangePropagator>();
		for (IAttributeChangePropagator pch : node.getAPropogators()) {
			if (pch.shouldBeApplied(node, changes, Moment.BEFORE)) {
				pps.add(pch);
			}
		}

		// Propagators are sorted so their effects apply in a fixed order regardless of how the
		// node lists them.
		Collections.sort(pps, AttributePropagatorComparator.getOne());

		for (IAttributeChangePropagator pch : pps) {
			pch.apply(node, changes);
		}
		// AFTER propagators are selected only after saving, against the set as it stands then.
		saveAttributes(node, changes, save);
		pps = new ArrayList<IAttributeChangePropagator>();
		for (IAttributeChangePropagator pch : node.getAPropogators()) {
			if (pch.shouldBeApplied(node, changes, Moment.AFTER)) {
				pps.add(pch);
			}
		}
		Collections.sort(pps, AttributePropagatorComparator.getOne());
		for (IAttributeChangePropagator pch : pps) {
			pch.apply(node, changes);
		}

	}

	/**
	 * Lets the node react before the change, writes it to storage when save is set and the set is
	 * not empty, then runs the AFTER handling in every case.
	 */
	public void saveAttributes(TreeNode node, ChangesSet<Attribute> changes,
			boolean save) {
		handleTreeNodeChanges(node, changes, Moment.BEFORE, true); 
		if (changes.isEmpty() == false && save) {
			// When the versioning rules match the change, the node version is bumped and added to
			// the saved set: no version gives "1*", a version "3" gives "4*".
			if (getAttributeRules().matchAChanges(node.getType(), changes)) {
				String val = "1*";
				Attribute old = node.attrs().getAttribute(
						AttributesVersioningRule.ATTR_NODE_VERSION);
				if (old != null) {
					String s = (String) old.getGValue();
					if (s != null && s.endsWith("*") == false) {
						val = (Long.parseLong(s) + 1) + "*";
					}
				}

				String key = AttributesVersioningRule.ATTR_NODE_VERSION;
				Attribute newa = new Attribute(new AttributeDefinition(
						node.getUUId(), 
						key,
						new ConstValueProvider(AttributeType.STRING, val)),
						node.attrs());
				node.attrs().setAttribute(newa);
				changes.addSomeChange(
						AttributesVersioningRule.ATTR_NODE_VERSION, old, newa);
			}
			storage.saveAttributes(node.getUUId(), changes);
		} else
			System.out.println("null ch");

		// The AFTER handling fires model, node and GUI notifications for the change.
		handleTreeNodeChanges(node, changes, Moment.AFTER, true);
	}

	public void setResourceContent(TreeNode node, String name,
			InputStream in, Object data) {
		storage.setResourceContents(node.getUUId(), name, in, data);
	}

	public void deleteResource(TreeNode node, String name) {
		storage.deleteResource(node.getUUId(), name);
	}

	public boolean isResourceExists(TreeNode node, String name) {
		return storage.isResourceExists(node.getUUId(), name);
	}

	public String getName() {
		return storage.getName();
	}

	/**
	 * The name under which ResManager knows this tree, or null.
	 */
	public String getResName() {
		String rn = ResManager.getManager().getName(this);
		if (rn != null) {
			return rn;
		}
		return null;
	}

	public boolean startTransaction(String name) {
		return startTransaction(name, false);
	}

	/**
	 * A virtual tree starts the transaction on its root tree. A running transaction makes
	 * check=true return false and check=false throw IllegalStateException.
	 */
	public boolean startTransaction(String name, boolean check) {
		if (isVirtual && Instantiator.getRootTree(this) != this) {
			return Instantiator.getRootTree(this).startTransaction(name, check);
		}
		if (inTransaction()) {
			if (check)
				return false;
			throw new IllegalStateException("transaction \"" + getName()
					+ "\"is started");
		}
		if (CoreUtils.DEBUG_LEVEL > 1)
			System.out.println("\t Start transaction "
					+ ResManager.getManager().getName(this) + " " + name);
		// The change row opened here stays open until commit or rollback closes it, so GUI events
		// of the whole transaction are delivered together.
		startChangeRow();
		TreeInstancer vstorage = null;
		// A base tree includes its default instancer so changes of instances are part of the
		// transaction.
		if (isVirtual == false) {
			vstorage = Instantiator.getVirtualStorage(this,
					Instantiator.DEFAULT_INSTANCE_NAME);
		}
		TransactionStorage tStorage = new TransactionStorage(storage, vstorage,
				getTransactionListeners());
		tStorage.setName(name);
		// The delta listener moves to the wrapper and the inner storage gets the null listener, so
		// each change is reported once, by the wrapper.
		tStorage.setDeltaTarget(storageDeltaListener);
		storage.setDeltaTarget(nullDeltaListener);
		storage = tStorage;
		return true;
	}

	/**
	 * A virtual tree commits through its root tree. The queued delayed tasks are awaited, the
	 * wrapper applies its changes, and the inner storage with its delta listener is restored; the
	 * change row opened by startTransaction is closed in every case.
	 */
	public TransactionStorage commit() {
		if (isVirtual && Instantiator.getRootTree(this) != this)
			return Instantiator.getRootTree(this).commit();
		try {
			if (!inTransaction()) {
				throw new IllegalStateException("transaction not started");
			}
			if (CoreUtils.DEBUG_LEVEL > 1)
				System.out.println("\t Stop transaction "
						+ ResManager.getManager().getName(this));
			// Delayed tasks submitted during the transaction finish before it is applied; failures
			// are only printed.
			while (!que.isEmpty()) {
				Set<Future<?>> toq = new HashSet<Future<?>>(que);
				for (Iterator<Future<?>> it = toq.iterator();;) {
					if (!it.hasNext())
						break;
					Future<?> r = it.next();
					try {
						if (!r.isCancelled() && !r.isDone()) {
							r.get();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					it.remove();
					que.remove();
				}
			}

			boolean isl = isLoaded();
			TransactionStorage tStorage = ((TransactionStorage) storage);
			// The tree reports not-loaded while the wrapper applies, which makes isBusy true; the
			// earlier flag is restored afterwards.
			setIsLoaded(false);
			tStorage.apply();
			tStorage.setDeltaTarget(nullDeltaListener);
			storage = tStorage.getStorage();
			setIsLoaded(isl);
			storage.setDeltaTarget(storageDeltaListener);
			return tStorage;
		} finally {
			stopChangeRow();
		}

	}

	/**
	 * Unlike commit, queued delayed tasks are cancelled; the wrapper discards its changes and the
	 * inner storage gets the delta listener back, and the change row is closed in every case.
	 */
	public void rollback() {
		if (isVirtual) {
			Instantiator.getRootTree(this).rollback();
			return;
		}
		try {
			while (!que.isEmpty()) {
				Set<Future<?>> toq = new HashSet<Future<?>>(que);
				for (Iterator<Future<?>> it = toq.iterator();;) {
					if (!it.hasNext())
						break;
					Future<?> r = it.next();
					if (!r.isCancelled() && !r.isDone()) {
						r.cancel(true);
					}
					it.remove();
					que.remove();
				}
			}
			if (!(storage instanceof TransactionStorage)) {
				throw new IllegalStateException("transaction not started");
			}
			if (CoreUtils.DEBUG_LEVEL > 1)
				System.out.println("\t Rollback "
						+ ResManager.getManager().getName(this));

			TransactionStorage tStorage = ((TransactionStorage) storage);
			tStorage.setDeltaTarget(nullDeltaListener);
			tStorage.rollback(tStorage);
			storage = tStorage.getStorage();
			storage.setDeltaTarget(storageDeltaListener);
		} finally {
			stopChangeRow();
		}
	}

	/**
	 * Transaction listeners are kept only on the root tree.
	 */
	public void addTransactionListener(ITransactionListener l) {
		TreeDB root = Instantiator.getRootTree(this);
		if (root.equals(this))
			transactionListeners.add(l);
		else
			root.addTransactionListener(l);
	}

	public void removeTransactionListener(ITransactionListener l) {
		TreeDB root = Instantiator.getRootTree(this);

		if (root.equals(this))
			transactionListeners.remove(l);
		else
			root.removeTransactionListener(l);
	}

	/**
	 * Ignored on a virtual tree; types live on the root tree.
	 */
	@SuppressWarnings("unchecked")
	public void addNodeType(String name, Class<? extends TreeNode> clazz) {
		if (isVirtual == false) {
			NodeType nt = new NodeType(name, this);
			nt.setClass(clazz);
			defaultTypes.put(name, nt);
			initNodeAttributes(nt, nt.attrs().getChanged().getNewMap());

		}
	}

	/**
	 * The class's simple name becomes the type name; a virtual tree registers it on its root tree.
	 */
	@SuppressWarnings("unchecked")
	public void addNodeType(Class<? extends TreeNode> clazz) {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				db.addNodeType(clazz);
			}
		} else {
			addNodeType(clazz.getSimpleName(), clazz);
		}
	}

	@SuppressWarnings("unchecked")
	public void addNodeTypes(Map<String, Class<? extends TreeNode>> nts) {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				db.addNodeTypes(nts);
			}
		} else {
			for (String name : nts.keySet()) {
				addNodeType(name, nts.get(name));
			}
		}
	}

	/**
	 * Returns a new map: the built-in types overlaid by the children of /Types keyed by id, so a
	 * /Types child with a built-in name replaces it. A virtual tree answers from its root tree.
	 */
	public Map<String, NodeType> getTypes() {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.getTypes();
			}
		}

		Map<String, NodeType> result = new HashMap<String, NodeType>(
				defaultTypes);
		// Every child of /Types is expected to be a NodeType node.
		TreeNode typesNode = getNode("/Types", Path.QID);
		if (typesNode != null && typesNode.sizeWorkChildren() > 0) {
			int num = typesNode.sizeWorkChildren();
			for (int i = 0; i < num; i++) {
				NodeType node = (NodeType) typesNode.getWorkChild(i);
				result.put(node.getId(), node);
			}
		}

		return result;
	}

	/**
	 * Creates /Types, as a NodeType node, when missing, then a child named after the new type,
	 * committed at once.
	 */
	public void createType(NodeType newType) {
		if (isVirtual) {
			Instantiator.getRootTree(this).createType(newType);
		} else {
			TreeNode types = getNode("/Types", Path.QID);
			if (types == null) {
				types = getRootNode().createChild("Types", "NodeType", null);
			}
			TreeNode newTypeNode = types.createChild(newType.getName());
			newTypeNode.commitAttributes();

		}
	}

	/**
	 * Linear search over getTypes by id; null when nothing matches.
	 */
	public NodeType getNodeType(String name) {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.getNodeType(name);
			}
		}
		for (NodeType type : getTypes().values()) {
			if (type.getId().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * False when /Types or the named child is missing; otherwise the type node is deleted.
	 */
	public boolean removeType(String typeName) {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.removeType(typeName);
			}
		}
		TreeNode types = getNode("/Types", Path.QID);

		if (types == null) {
			return false;
		}
		TreeNode n = types.findWorkChild(typeName);
		if (n == null) {
			return false;
		}
		n.delete();
		return true;
	}



	/**
	 * Creates a new storage with a DBRoot "/" and its fixed children, then attaches the tree's
	 * delta listener and marks the tree loaded.
	 */
	public static TreeDB create(String name, ITreeStorage storage,
			IUUIDGenerator uuidGenerator) {
		TreeDB newDB = new TreeDB(0);
		newDB.uuidGenerator = uuidGenerator;
		// The null listener keeps the initial node creations from reaching the tree before it is
		// set up.
		storage.setDeltaTarget(newDB.nullDeltaListener);
		storage.createStorage(name);
		newDB.storage = storage;
		newDB.initRootTypes();

		UUID uuid = uuidGenerator.nextUUId();

		storage.createNode(null, uuid, "DBRoot", "/");
		// A new tree starts with its three fixed roots (see TreeLogic.canBeDeleted), which the
		// tools and views look up by qualified id.
		storage.createNode(uuid, uuidGenerator.nextUUId(), "Requirement",
				Requirement.getTypeRootQId().substring(1));
		storage.createNode(uuid, uuidGenerator.nextUUId(), "DocFolder",
				Document.getTypeRootQId().substring(1));
		storage.createNode(uuid, uuidGenerator.nextUUId(), "ReportFolder", "Reports");

		// Logic is set before the delta listener is attached so callbacks from then on find it.
		newDB.tlogic = new TreeLogic();

		// From here on storage changes are reported to this tree.
		storage.setDeltaTarget(newDB.storageDeltaListener);

		newDB.setIsLoaded(true);
		return newDB;
	}

	public static TreeDB create(String name, ITreeStorage storage) {
		return create(name, storage, new DefaultUUIDGenerator());
	}

	public static TreeDB load(ITreeStorage storage,
			IUUIDGenerator uuidGenerator) {
		return load(storage, uuidGenerator, 0, null);
	}

	/**
	 * Reads no nodes; the root is loaded lazily by getRootNode, and the loaded flag stays false
	 * until setIsLoaded is called.
	 */
	public static TreeDB load(ITreeStorage storage,
			IUUIDGenerator uuidGenerator, int loa, TreeDB base) {
		TreeDB newDB = new TreeDB(loa);
		newDB.uuidGenerator = uuidGenerator;
		newDB.storage = storage;
		newDB.initRootTypes();
		// A delta target already set on the storage is kept.
		if (storage.getDeltaTarget() == null)
			storage.setDeltaTarget(newDB.storageDeltaListener);
		return newDB;
	}

	/**
	 * Walks the subtree (root included, per the walker flags) and refreshes each node's name in
	 * the link resolver.
	 */
	public void updateRequirementsNames(TreeNode node) {
		DeepFirstTreeWalker tw = new DeepFirstTreeWalker(node, false, false,
				true);
		for (Iterator<TreeNode> it = tw.iterator(); it.hasNext();) {
			TreeNode n = it.next();
			if (n != null) {
				updateRequirementName(n);
			}
		}
	}

	public static TreeDB load(ITreeStorage storage) {
		return load(storage, new DefaultUUIDGenerator());
	}

	/**
	 * Null is rejected; a virtual tree registers the listener on its root tree.
	 */
	public boolean addListener(ITreeChangeListener listener) {
		if (listener == null) {
			return false;
		}
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.addListener(listener);
			}
		}
		return listeners.add(listener);
	}

	public boolean removeListener(ITreeChangeListener listener) {
		if (listener == null) {
			return false;
		}
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.removeListener(listener);
			}
		}
		return listeners.remove(listener);
	}

	public List<ITreeChangeListener> getListeners() {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.getListeners();
			}
		}
		return Collections.unmodifiableList(listeners);
	}

	/**
	 * A read-only view of the GUI listeners, which stay on the tree where they were added.
	 */
	public List<ITreeChangeListener> getGUIListeners() {
		return Collections.unmodifiableList(guilisteners);
	}

	public boolean addGUIListener(ITreeChangeListener listener) {
		if (listener == null) {
			return false;
		}
		return guilisteners.add(listener);
	}

	public boolean removeGUIListener(ITreeChangeListener listener) {
		if (listener == null) {
			return false;
		}
		return guilisteners.remove(listener);
	}

	/**
	 * Listener that ignores every callback and reports changeAttributes as not handled; set on the
	 * inner storage during transactions and during create.
	 */
	private IStorageDeltaListener nullDeltaListener = new IStorageDeltaListener() {

		@Override
		public void startChangeRow() {

		}

		@Override
		public void stopChangeRow() {

		}

		@Override
		public void created(UUID uuid, boolean forceInternal) {

		}

		@Override
		public void deleted(UUID uuid, Moment m, boolean forceInternal) {
		}

		@Override
		public void resourceChanged(UUID uuid, String resName, Moment m,
				boolean forceInternal) {

		}

		@Override
		public void moved(UUID uuid, UUID oldParent, UUID newParent, Moment m,
				boolean forceInternal) {

		}

		@Override
		public void beforeCreated(UUID uuid, UUID par,
				Map<String, AttributeDefinition> attrs, boolean internal) {

		}

		@Override
		public void versionChanged(UUID uuid, ChangesSet<Version> changes,
				Moment m, boolean forceInternal) {

		}

		@Override
		public boolean changeAttributes(UUID uuid, ChangesSet<Attribute> what) {
			return false;
		}
	};

	/**
	 * Called for changes not marked internal; tells each of this tree's transaction listeners to
	 * dispose.
	 */
	private void notifyExternalChange() {
		for (ITransactionListener tl : transactionListeners)
			tl._dispose();
	}

	/**
	 * Compares with a node description's attribute map.
	 */
	private boolean isSameClone(TreeNode node, NodeDesc desc) {
		return isSameClone(node, desc.getAttributes());
	}

	private boolean isSameClone(TreeNode node, TreeNode desc) {
		return isSameClone(node, desc.attrs().getActiveAttributeDefs());
	}
	/**
	 * True only when the given attributes carry a non-null _%virtstatus value, both this tree and
	 * the node are virtual, and the node's _cloneid and clone parent equal those in the
	 * attributes; a missing _cloneid or _cloneparent counts as "". Used to find a sibling that
	 * duplicates a new or moved clone.
	 */
	private boolean isSameClone(TreeNode node,
			Map<String, AttributeDefinition> atrs) {
		boolean descVirt = atrs.containsKey("_%virtstatus") == false ? false
				: atrs.get("_%virtstatus") == null ? false : atrs
						.get("_%virtstatus").getRawValue().getValue() != null;

		if (descVirt == false)
			return false;
		String cloneid = atrs.containsKey("_cloneid") == false ? "" : atrs
				.get("_cloneid") == null ? "" : getAttributeValue(
				node.getUUId(), atrs.get("_cloneid"), "", true).toString();
		String clonepar = atrs.containsKey("_cloneparent") == false ? ""
				: atrs.get("_cloneparent") == null ? "" : getAttributeValue(
						node.getUUId(), atrs.get("_cloneparent"), "", true)
						.toString();
		return node.isVirtual()
				&& isVirtual
				&& cloneid.equals(node.attrs()
						.getAttributeValue("_cloneid", ""))
				&& clonepar.equals(node.getCloneParentUUId().toString());
	}

	private ChangesSet<Attribute> updateParentCloneParentAttributes(
			final UUID nodeUUID, final TreeNode node, UUID cp, UUID parent,
			Map<String, Attribute> attrs) {
		UUID cloneP = cp;
		if (isVirtual == true && cp == null) {
			cloneP = getVStorage().getCloneParent(cp);
		}

		Map<String, Attribute> cpa = null;
		Map<String, Attribute> pa = null;
		TreeNode cloneParent = null;
		if (cloneP == null) {
			Object cpo = AttributeStorage.getAttributeValue(this, attrs, nodeUUID,
					"_cloneparent");
			if (cpo != null)
				cloneP = UUID.fromString(cpo.toString());
		}
		if (cloneP != null) {
			try {
				cloneParent = getNode(cloneP);
				if (cloneParent != null
						&& cloneParent.getVS().isCloneParentVersionOutdated(
								VersionsStorage.Type.ATTRIBUTES)) {
					cloneParent.getTreeDB()
							.updateParentCloneParentAttributes(
									cloneParent.getUUId(), cloneParent, null,
									cloneParent.getWorkParentUUID(),
									cloneParent.attrs().getLocalAttributes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cloneParent != null
				&& (node == null || VersionsStorage
						.isCloneParentVersionOutdated(
								Instantiator.getRootTree(this),
								VersionsStorage.Type.ATTRIBUTES,
								nodeUUID, cloneP))) {

			cpa = cloneParent.attrs().getLocalAttributes();
			if (node != null) {
				node.attrs()
						.getVersionsStorage()
						.updateCloneParentVersion(VersionsStorage.Type.ATTRIBUTES);
			}
		}

		if (attrs == null)
			RLogger.logInfo("null attributes! " + nodeUUID);
		if (attrs != null && cpa != null) {
			Set<String> keys = new HashSet<String>(attrs.keySet());
			keys.addAll(cpa.keySet());
			ChangesSet<Attribute> changes = new ChangesSet<Attribute>();
			for (String s : keys) {
				if (s.startsWith("_%") == false) {
					Attribute old = attrs.get(s);
					attrs.put(
							s,
							AttributeStorage
									.mergeAttrs(
											this,
											nodeUUID,
											new AttributeToMerge(
													cpa.get(s),
													MergeParams.ALL, true),
											new AttributeToMerge(
													attrs.get(s),
													MergeParams.ALLHP,
													false)));
					if (attrs.get(s) == null)
						attrs.remove(s);
					changes.addSomeChange(s, old, attrs.get(s));
				}
			}
			return changes;
		}
		return null;

	}

	/**
	 * Merges inherited definitions into attrs in place, before a node is built from them: the
	 * clone parent's active definitions, the parent's propagating definitions and the node's own,
	 * key by key through mergeAttrDefs, which decides precedence. Keys starting with "_%" are left
	 * untouched, and keys that merge to null are removed.
	 */
	private void updateParentCloneParentAttributeDefs(final UUID nodeUUID,
			final AttributeStorage as, UUID cp, UUID parent,
			Map<String, AttributeDefinition> attrs) {
		UUID cloneP = cp;
		if (isVirtual == true && cp == null) {
			cloneP = getVStorage().getCloneParent(cp);
		}

		Map<String, AttributeDefinition> cpa = null;
		Map<String, AttributeDefinition> pa = null;
		TreeNode cloneParent = null;
		// Without a given clone parent, it is read from the definitions' _cloneparent value.
		if (cloneP == null) {
			Object cpo = AttributeStorage.getAttributeDefValue(this, attrs,
					nodeUUID, "_cloneparent");
			if (cpo != null)
				cloneP = UUID.fromString(cpo.toString());
		}
		// An outdated clone parent is brought up to date first, recursively, so a chain of clones
		// is merged from the top down; failures are printed and the merge goes on.
		if (cloneP != null) {
			try {
				cloneParent = getNode(cloneP);
				if (cloneParent != null
						&& cloneParent.getVS().isCloneParentVersionOutdated(
								VersionsStorage.Type.ATTRIBUTES)) {
					cloneParent.getTreeDB().updateParentCloneParentAttributeDefs(cloneParent.getUUId(),
							cloneParent.attrs(), null,
							cloneParent.getWorkParentUUID(),
							cloneParent.attrs().getRawDMap());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clone-parent definitions take part only for a node not built yet (as is null) or one
		// whose recorded clone-parent version is outdated; the node's recorded version is then
		// brought up to date.
		if (cloneParent != null
				&& (as == null || VersionsStorage
						.isCloneParentVersionOutdated(
								Instantiator.getRootTree(this),
								VersionsStorage.Type.ATTRIBUTES, nodeUUID,
								cloneP))) {

			cpa = cloneParent.attrs().getActiveAttributeDefs();
			if (as != null) {
				as.getVersionsStorage().updateCloneParentVersion(
						VersionsStorage.Type.ATTRIBUTES);
			}
		}

		// The parent is taken only from caches; an uncached parent contributes nothing.
		if (parent != null) {
			TreeNode par = getCachedNodeOrVirt(parent);
			if (par != null) {
				pa = par.attrs().getPropogatingAttributeDefs();
			}
		}
		if (attrs == null)
			RLogger.logInfo("null attributes! " + nodeUUID);
		// Nothing is merged when neither a clone parent nor a parent contributes.
		if (attrs != null && (cpa != null || pa != null)) {
			Set<String> keys = new HashSet<String>(attrs.keySet());
			if (pa != null)
				keys.addAll(pa.keySet());
			if (cpa != null)
				keys.addAll(cpa.keySet());
			for (String s : keys) {
				if (s.startsWith("_%") == false) {
					AttributeDefinition old = attrs.get(s);
					attrs.put(
							s,
							AttributeStorage
									.mergeAttrDefs(
											this,
											nodeUUID,
											new AttributeDefToMerge(!s
													.startsWith("_%")
													&& cpa != null ? cpa
													.get(s) : null,
													MergeParams.ALL, true),
											new AttributeDefToMerge(
													!s.startsWith("_%")
															&& pa != null ? pa
															.get(s) : null,
													MergeParams.NOTLOCAL, true),
											new AttributeDefToMerge(
													attrs.get(s),
													MergeParams.ALLHP, false)));
					if (attrs.get(s) == null)
						attrs.remove(s);
				}
			}
		}

	}


	/**
	 * Receives the storage's change callbacks for this tree; for nodes that belong to a virtual
	 * tree, getProperListener reroutes the callback to that tree's listener.
	 */
	private IStorageDeltaListener storageDeltaListener = new IStorageDeltaListener() {

		// picks the delta listener of the virtual tree that owns the node, if any
		private IStorageDeltaListener getProperListener(UUID uuid, String newId,
				Map<String, AttributeDefinition> attrs) {
			// A virtual tree always handles the callback itself; only a base tree reroutes.
			TreeNode curNode = getCachedNodeOrVirt(uuid);
			if (attrs == null)
				attrs = storage.getAttributes(uuid);
			if (isVirtual == false) {
				if (attrs == null)
					attrs = storage.getAttributes(uuid);
				if (attrs != null) {
					AttributeDefinition la = attrs.get("_%virtstatus");
					// For a node marked as virtual, or cached as virtual, the _%virtstatus value
					// names the virtual root; if that tree exists and differs, its delta listener
					// is returned.
					if (((la != null && la.getRawValue() != null && la
							.getRawValue().getValue() != null) || (curNode != null && curNode
							.isVirtual()))) {
						boolean nvirt = false;
						Object val = getAttributeValue(uuid, la, null, false);
						if (val == null)
							nvirt = true;
						else {
							TreeDB db = Instantiator.getExistVirtualTreeDB(TreeDB.this,
									UUID.fromString(val.toString()));
							if (db != null && db != TreeDB.this)
								return db.getDeltaTarget();
						}
						// A virtual node without a root value stays with this listener.
						if (nvirt) {
							nvirt = true;
							return getDeltaTarget();
						}
					}
				}
			}
			return this;
		}

		// Before the storage builds a node, merges inherited definitions into the pending
		// attribute map inside a change row; an already cached node or a rerouted callback is
		// skipped here.
		@Override
		public void beforeCreated(UUID uuid, UUID parent,
				Map<String, AttributeDefinition> attrs, boolean internal) {
			if (CoreUtils.DEBUG_LEVEL > 1)
				RLogger.logInfo("Before creation of " + uuid + " on "
						+ ResManager.getManager().getName(TreeDB.this));

			TreeNode curNode = getCachedNodeOrVirt(uuid);
			// Nothing to prepare for a node that is already cached.
			if (curNode != null) {
				return;
			}
			String newId = storage.getNodeId(uuid);
			IStorageDeltaListener lis = getProperListener(uuid, newId, attrs);
			if (lis == null)
				return;

			if (lis != this) {
				lis.beforeCreated(uuid, parent, attrs, internal);
				return;
			}
			// The row groups any events raised while the parent and clone parent are loaded.
			startChangeRow();
			try {
				Object cp = AttributeStorage.getAttributeDefValue(TreeDB.this,
						attrs, uuid, "_cloneparent");
				UUID cpu = null;
				if (cp != null) {
					cpu = UUID.fromString(cp.toString());
				}
				updateParentCloneParentAttributeDefs(uuid, null, cpu, parent,
						attrs);
			} finally {
				stopChangeRow();
			}
			if (CoreUtils.DEBUG_LEVEL > 1)
				RLogger.logInfo("Before creation of " + uuid + " on "
						+ ResManager.getManager().getName(TreeDB.this)
						+ " ended");

		}

		// Announces a node the storage has created: reroutes it, loads it, removes duplicate
		// clones among its siblings, links it to its parent and notifies GUI, external and model
		// listeners.
		@Override
		public void created(UUID uuid, boolean forceInternal) {
			TreeNode curNode = getCachedNodeOrVirt(uuid);
			NodeDesc newNodeDesc;
			// An already cached node was announced earlier and is left alone.
			if (curNode != null) {
				curNode.isDisposed();

				return;
			}
			String newId = storage.getNodeId(uuid);
			// A copy of the storage's attributes is used for routing and for the node description.
			Map<String, AttributeDefinition> satrs = new HashMap<String, AttributeDefinition>(
					storage.getAttributes(uuid));
			IStorageDeltaListener lis = getProperListener(uuid, newId, satrs);
			if (lis == null)
				return;

			if (lis != this) {
				lis.created(uuid, forceInternal);
				return;
			}

			newNodeDesc = loadNodeDescription(uuid, satrs, forceInternal);
			// No description means the storage cannot load the node, so nothing is announced.
			if (newNodeDesc == null) {
				newNodeDesc = loadNodeDescription(uuid, satrs, forceInternal);
				return;
			}
			// A node loaded meanwhile, for instance by the type lookup in loadNodeDescription, is
			// not announced again.
			curNode = cache.get(uuid);
			if (curNode != null) {
				return;
			}
			startChangeRow();
			try {
				// Child UUIDs that no longer load are dropped from the parent; a sibling that is
				// the same clone as the new node gets both delete phases, so one clone does not
				// appear twice under a parent.
				TreeNode par = TreeDB.this.getNode(newNodeDesc.getWorkParentUUID());
				if (par != null) {
					for (UUID chi : par.getActiveWorkChildrenUUIDs()) {
						TreeNode child = TreeDB.this.getNode(chi);
						if (child == null) {
							par.removeChildUUID(chi);
							if (!par.isVirtual())
								RLogger.logInfo("null child in " + uuid);
						} else if (child.getUUId().equals(
								newNodeDesc.getUUId()) == false
								&& TreeDB.this
										.isSameClone(child, newNodeDesc)) {
							deleted(chi, Moment.BEFORE, true);
							deleted(chi, Moment.AFTER, true);
						}
					}
				}

				// The node is loaded here, so its attributes already include the merge done in
				// beforeCreated.
				curNode = TreeDB.this.getNode(uuid);
				if (curNode == null)
					return;
				curNode.parent = newNodeDesc.getWorkParentUUID();

				TreeNode parent = curNode.getWorkParent();

				// The CREATE event is queued while the row is open and delivered when it closes.
				TreeDB.this.addGuiChange(new TreeNodeChangeEvent(
						TreeNodeChangeEventType.CREATE, curNode,
						forceInternal));

				if (parent != null
						&& parent.containsWorkChildUUID(uuid) == false) {
					parent.addChildUUID(uuid);
				}
				if (!forceInternal) {
					notifyExternalChange();
				}

				for (ITreeChangeListener l : getListeners()) {
					if (l != null)
						l.created(curNode, forceInternal);
				}
				if (curNode instanceof ITreeChangeListener)
					addListener((ITreeChangeListener) curNode);
				if (curNode instanceof INodeChangeListener) {
					curNode.addChangeListener((INodeChangeListener) curNode);
				}
				// A new Requirement marks its locations and each location's label is reset and
				// committed.
				if ("Requirement".equals(curNode.getType())) {
					Location.markLocations(curNode, null);
					for (Location l : ((Requirement) curNode).getLocations()) {
						l.resetLabel();
						l.commitAttributes();
					}
				}
				updateRequirementName(curNode);
			} finally {
				stopChangeRow();
			}
		}

		// The root gets id "/" and no parent; the clone parent is taken from the raw _cloneparent
		// value.
		private NodeDesc loadNodeDescription(UUID uuid,
				Map<String, AttributeDefinition> attributes, boolean raw) {
			if (storage.canLoad(uuid) == false)
				return null;

			String typeName = getNodeType(uuid);
			String id;
			UUID parentUUId;
			if ("DBRoot".equals(typeName)) {
				id = "/";
				parentUUId = null;
			} else {
				id = storage.getNodeId(uuid);
				parentUUId = storage.getParent(uuid);
			}

			List<UUID> childrenUUId = new ArrayList<UUID>(
					storage.getChildren(uuid));
			UUID cp = null;
			if (attributes.containsKey("_cloneparent")) {
				cp = UUID.fromString(attributes
						.get("_cloneparent").getRawValue()
						.getValue().toString());
			}
			return new NodeDesc(TreeDB.this, uuid, cp, parentUUId, parentUUId,
					id, attributes, childrenUUId, false);
		}

		// Called twice per deletion: BEFORE, while the node still exists in storage, and AFTER.
		@Override
		public void deleted(UUID uuid, Moment m, boolean internal) {
			TreeNode node = cache.get(uuid);
			if (CoreUtils.DEBUG_LEVEL > 1)
				RLogger.logInfo("TreeDB delete of " + uuid + " on "
						+ ResManager.getManager().getName(TreeDB.this) + " "
						+ m.toString());
			// A node not in this cache is searched for across trees and, if it belongs to a
			// virtual tree, the callback is rerouted there.
			if (node == null) {
				TreeDB db = TreeDB.this;
				if (db.isVirtual)
					db = Instantiator.getRootTree(db);
				node = db.getCachedNodeOrVirt(uuid);
				if (node != null) {
					IStorageDeltaListener delta = getProperListener(uuid, null,
							node.attrs().getActiveAttributeDefs());
					if (delta == null)
						return;
					if (delta != this) {
						delta.deleted(uuid, m, internal);
						return;
					}
				}
			}

			if (node != null && node.getType() != null) {
				startChangeRow();
				try {

					TreeDB root = Instantiator.getRootTree(TreeDB.this);
					// BEFORE: the node is marked disposed first so later lookups treat it as gone,
					// then its children and clones are deleted and type-specific links are removed
					// before model listeners are told.
					if (m == Moment.BEFORE) {
						node.setDisposed();

						TreeNode[] children = node.getWorkChildren(null, true,
								false, true, false);
						for (TreeNode child : children) {
							child.delete(true);
						}

						for (TreeNode clone : Instantiator.getClones(TreeDB.this,
								node)) {
							clone.delete(true);
						}

						String tp = node.getType();
						TreeNode fnode = node;
						// A Requirement has all its locations removed; a Location has its
						// requirement links and its fragment removed.
						switch (tp) {
						case "Requirement":
							List<Requirement> reqs = new ArrayList<Requirement>();
							reqs.add((Requirement) fnode);
							Map<Location, List<Requirement>> locs = new HashMap<Location, List<Requirement>>();
							List<Location> llist = ((Requirement) fnode)
									.getLocations();
							for (Location s : llist)
								locs.put(s, reqs);
							if (llist.size() > 0)
								CommonRemoveLocation.getOne().removeLocations(
										locs, true);

							break;
						case "Location":
							Requirement[] rqs = ((Location) fnode)
									.getRequirements();
							List<Requirement> reqs1 = rqs != null ? (reqs = new ArrayList<Requirement>(
									Arrays.asList(rqs))) : null;
							if (reqs1 != null) {
								CommonRemoveLocation.getOne()
										.removeRequirementLocation(
												(Location) fnode, null, true,
												fnode.getUUId().toString());
								CommonRemoveLocation.getOne().removeFragment(
										(Location) fnode, null, true,
										fnode.getUUId().toString(), TreeDB.this);
							}
							break;
						}

						for (ITreeChangeListener l : getListeners()) {
							l.deleted(node, internal, m);
						}
					} else {
						// AFTER: a VirtualNode leaves Instantiator's reuse maps, dropping the set
						// of its UUID once it becomes empty.
						if ("VirtualNode".equals(node.getType())) {
							if (Instantiator.revreuses.containsKey(node)) {
								UUID uid = Instantiator.revreuses.remove(node);
								Instantiator.reuses.get(uid).remove(node);
								if (Instantiator.reuses.get(uid).isEmpty()) {
									Instantiator.reuses.remove(uid);
								}
							}
						}
						if (node instanceof ITreeChangeListener)
							removeListener((ITreeChangeListener) node);
						// The parent UUID is read before the node is finally disposed, for the
						// cache removal below.
						UUID par = node.getWorkParentUUID();
						node.setNOTDisposed();
						node.setDisposed();
						node.fireNodeDelete();
						if (node.getWorkParentUUID() != null) {
							TreeNode wp = node.getWorkParent();
							if (wp != null)
								wp.removeChildUUID(uuid);
						}
						for (ITreeChangeListener l : getListeners()) {
							l.deleted(node, internal, m);
						}
						addGuiChange(new TreeNodeChangeEvent(
								TreeNodeChangeEventType.DELETE, node, internal,
								node, m));
						if (!internal) {
							notifyExternalChange();
						}
						// Clones left in the root tree are deleted too, ignoring failures.
						for (TreeNode nd : Instantiator.getClones(root, node))
							try {
								nd.delete();
							} catch (Exception e) {
							}
						// Drops the node from caches in this and related trees, within the default
						// hop budget.
						TreeDB.this.removeCache(uuid, par, DEFAULT_DEPTH);
					}

					if (CoreUtils.DEBUG_LEVEL > 1)
						RLogger.logInfo("TreeDB delete fin on "
								+ ResManager.getManager().getName(TreeDB.this));
				} finally {
					stopChangeRow();
				}

			} else {
				// A node without a type, or not found at all, gets no events; on AFTER its cache
				// entry is still dropped when the node was found with a parent.
				if (m == Moment.AFTER && node != null
						&& node.getWorkParentUUID() != null)
					TreeDB.this.removeCache(uuid, node.getWorkParentUUID(),
							DEFAULT_DEPTH);
			}
		}

		// Returns false when the node cannot be loaded, which the caller sees as not handled.
		@Override
		public boolean changeAttributes(UUID uuid, ChangesSet<Attribute> cs) {
			TreeNode curNode = getNode(uuid);
			if (curNode == null) {
				RLogger.logInfo("null curNode " + uuid);
				return false;
			}
			// the storage already holds these values: they are not saved back
			curNode.attrs().commitChanges(cs, false);
			return true;
		}

		// Moves a cached node in two phases: BEFORE detaches it from the old parent, AFTER
		// attaches it to the new one, notifies listeners and repeats the move for clones. Throws
		// when the node is not cached in any related tree.
		@Override
		public void moved(final UUID nodeUUID, UUID oldParentUUId,
				UUID newParentUUId, Moment m, boolean internal) {
			TreeNode curNode = cache.get(nodeUUID);
			if (curNode == null) {
				TreeDB db = TreeDB.this;
				if (db.isVirtual)
					db = Instantiator.getRootTree(db);
				curNode = db.getCachedNodeOrVirt(nodeUUID);
			}
			// The node must be cached somewhere; the callback may be rerouted to the owning
			// virtual tree.
			if (curNode != null) {

				IStorageDeltaListener delta = getProperListener(nodeUUID,
						null, curNode.attrs().getActiveAttributeDefs());
				if (delta == null) {
					return;
				}
				if (delta != this) {
					delta.moved(nodeUUID, oldParentUUId, newParentUUId, m,
							internal);
					return;
				}

				startChangeRow();

				try {
					TreeNode oldParent = TreeDB.this.getNode(oldParentUUId);
					TreeNode newParent = TreeDB.this.getNode(newParentUUId);

					if (m == Moment.BEFORE) {
						boolean changes = false;
						// Inherited attributes are dropped when they share their origin with a
						// local attribute of the old parent and are not LOCAL.
						if (oldParent != null) {
							oldParent.removeChildUUID(nodeUUID);
							curNode.parent = null;
							// drop attributes inherited from the old parent
							for (String s : oldParent.attrs()
									.getLocalAttributeKeys()) {

								Attribute vars = oldParent.attrs()
										.getLocalAttribute(s);
								if (vars != null) {
									Attribute a = curNode.attrs()
											.getAttribute(s);
									if (a != null
											&& a.getOrigin().equals(
													vars.getOrigin())
											&& a.getAvailability() != AttributeAvailability.LOCAL) {
										curNode.attrs().removeAttribute(s);
										changes = true;
									}
								}
							}
							// Both parent version records are reset and the node's attributes are
							// committed whenever an old parent existed.
							curNode.getVS().setParentVersion(
									VersionsStorage.Type.ATTRIBUTES,
									Version.getMinusOne());
							curNode.getVS().setParentVersion(
									VersionsStorage.Type.STRUCT,
									Version.getMinusOne());
							changes = true;
						}
						if (changes)
							curNode.commitAttributes();
					} else {
						// AFTER: attaches the node to the new parent and copies that parent's
						// non-LOCAL local attributes the node does not have yet.
						boolean changes = false;
						if (newParent != null) {
							TreeNode par = TreeDB.this.getNode(oldParentUUId);
							if (par != null) {
								for (UUID chi : par
										.getActiveWorkChildrenUUIDs()) {
									TreeNode child = TreeDB.this.getNode(chi);
									if (child != null
											&& child.getUUId().equals(
													curNode.getUUId()) == false
											&& TreeDB.this.isSameClone(child,
													curNode)) {
										deleted(chi, Moment.BEFORE, true);
										deleted(chi, Moment.AFTER, true);
									}
								}
							}
							// If the new parent refuses the child, the node is put back under the
							// old parent and the failure is logged.
							try {
								newParent.addChildUUID(nodeUUID);
							} catch (Exception e) {
								newParentUUId = oldParentUUId;
								newParent = oldParent;
								newParent.addChildUUID(nodeUUID);
								RLogger.logInfo(CoreUtils.getTrace(e));
							}
							curNode.parent = newParentUUId;

							// take over inheritable attributes of the new parent
							for (String s : newParent.attrs()
									.getLocalAttributeKeys()) {
								Attribute list = newParent.attrs()
										.getLocalAttribute(s);
								if (list != null
										&& curNode.attrs().getAttribute(s) == null) {
									Attribute a = list;
									if (a.getAvailability() != AttributeAvailability.LOCAL) {
										curNode.attrs().setAttribute(
												a.getDefinition());
										changes = true;
									}
								}
							}
						}
						curNode.attrs().updateAttribute("_uservisibleid");
						if (changes || curNode.attrs().hasChanges())
							curNode.commitAttributes();

						if (internal == false) {
							notifyExternalChange();
						}
						if (curNode.getType() == null) {
							RLogger.logInfo("Null type!");
						}
						// A moved VirtualNode is marked so it can react to the move.
						if ("VirtualNode".equals(curNode.getType()))
							((VirtualNode) curNode).markMoved();
						// Listeners are told in this order: node listeners, node GUI listeners,
						// model listeners, tree GUI listeners (queued in the row); a missing
						// parent is replaced by the node's current parent for model listeners.
						curNode.fireNodeMoved(oldParent == null ? null
								: oldParent, internal);
						curNode.fireGUINodeMoved(oldParent == null ? null
								: oldParent, internal);

						for (ITreeChangeListener l : getListeners()) {
							l.moved(curNode, oldParent == null ? curNode
									.getWorkParent() : oldParent,
									newParent == null ? curNode.getWorkParent()
											: newParent, internal);
						}
						fireNodeGUIMove(curNode, oldParent == null ? null
								: oldParent, newParent == null ? null
								: newParent, internal);
						// Clones are moved after the original, and the new parent's structure
						// version is bumped so its clones refresh their children.
						clonesReact(nodeUUID, oldParent, newParent);
						if (newParent != null) {
							newParent.getVS().updateVersion(
									VersionsStorage.Type.STRUCT);
							VirtualNode.updateClonesChildren(newParent);
						}

					}
				} finally {
					stopChangeRow();

				}
			} else {
				// A move of a node unknown to all trees is treated as an error.
				throw new RuntimeException("Moved node not found! " + nodeUUID);
			}
		}

		// repeats the move for all clones of the moved node, using a relative path
		// ("..", child UUIDs) from the old parent to the new one
		private void clonesReact(UUID uuid, TreeNode oldParent,
				TreeNode newParent) {
			// The path is built from both ancestor chains, listed from the root down.
			TreeDB db = Instantiator.getRootTree(TreeDB.this);

			LinkedList<TreeNode> pars1 = new LinkedList<TreeNode>();
			LinkedList<TreeNode> pars2 = new LinkedList<TreeNode>();
			TreeNode nde = newParent;
			while (nde != null) {
				pars1.addFirst(nde);
				nde = nde.getWorkParent();
			}
			nde = oldParent;
			while (nde != null) {
				pars2.addFirst(nde);
				nde = nde.getWorkParent();
			}
			Iterator<TreeNode> it1 = pars1.iterator();
			Iterator<TreeNode> it2 = pars2.iterator();
			StringBuilder sb = new StringBuilder();
			TreeNode node1 = null;
			TreeNode node2 = null;
			// The common prefix is skipped; for an old parent /A/B and a new parent /A/C/D the
			// chains meet at A, the old remainder [B] gives "..", and the new remainder [C, D]
			// gives its UUIDs, so the path is "../<C>/<D>".
			while (it1.hasNext() && it2.hasNext()) {
				node1 = it1.next();
				node2 = it2.next();
				if (node1.getUUId().equals(node2.getUUId()) == false) {
					break;
				}
			}
			// When one chain ends inside the other, the loop stops on a shared node; the next node
			// of each chain, if any, starts the remainders. For /A to /A/C the path is just "<C>".
			if (node1 != null
					&& node2 != null
					&& node1.getUUId().equals(node2.getUUId())) {
				node2 = node1 = null;
				if (it1.hasNext())
					node1 = it1.next();
				if (it2.hasNext())
					node2 = it2.next();
			}
			while (node2 != null) {
				if (sb.length() > 0) {
					sb.append("/");
				}
				sb.append("..");
				node2 = null;
				if (it2.hasNext())
					node2 = it2.next();
			}
			while (node1 != null) {
				if (sb.length() > 0) {
					sb.append("/");
				}
				sb.append(node1.getUUId());
				node1 = null;
				if (it1.hasNext())
					node1 = it1.next();
			}
			String sbs = sb.toString();
			Set<UUID> clones = new HashSet<UUID>(Instantiator.getClones(uuid,
					db));
			TreeNode node = db.getNode(uuid);
			if (clones.size() > 0) {
				for (UUID uid : clones) {
					try {
						TreeNode clone = db.getNode(uid);
						if (clone == null) {
							continue;
						}
						TreeNode posClone = clone.getWorkParent();
						// Each clone's target parent is found by walking the path from its current
						// parent.
						if (sbs.length() > 0) {
							String[] correction = sbs.split("/");
							for (int i = 0; i < correction.length; i++) {
								String action = correction[i];
								// Going up is allowed only from a non-VirtualNode to an ancestor
								// that is virtual or a VirtualNode; otherwise no target is found.
								if (action.equals("..")) {
									if (posClone.getType().equals(
											"VirtualNode")) {
										posClone = null;
										break;
									} else {
										posClone = posClone
												.getWorkParent();
										if (posClone.isVirtual()
												|| "VirtualNode"
														.equals(posClone
																.getType())) {
											continue;
										} else {
											posClone = null;
											break;
										}
									}
								} else {
									// A UUID step moves to the matching child, or its clone,
									// inside the instance.
									posClone = Instantiator.getChildOrClone(db,
											posClone, UUID.fromString(action));
									if (posClone == null) {
										break;
									}
								}
							}

						}
						// A clone with no target place is deleted, or, if deletion fails, both
						// delete phases are fired for it directly.
						if (posClone == null) {
							try {
								clone.delete();
							} catch (Exception e) {
								deleted(clone.getUUId(), Moment.BEFORE, true);
								deleted(clone.getUUId(), Moment.AFTER, true);
							}
						} else {
							// A clone other than the original takes the original's id as id and
							// _cloneid when at most one child of the target has the same clone
							// parent.
							if (clone.getUUId().equals(uuid) == false) {
								int cnt = 0;
								for (UUID ndeu : posClone
										.getActiveWorkChildrenUUIDs()) {
									Object cpo = AttributeStorage
											.getAttributeDefValue(db,
													db.getAttributes(ndeu),
													ndeu, "_cloneparent");
									if (cpo != null
											&& cpo.toString()
													.equals(clone
															.getCloneParentUUId()
															.toString())) {
										cnt++;
									}
								}
								if (cnt <= 1) {
									try {
										clone.attrs().setConstAttribute(
												"_cloneid", node.getId(),
												Flag.HIDDEN);

										clone.setId(node.getId());
										clone.commitAttributes();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							// The clone is reparented only when its target differs from its
							// current parent.
							if (posClone.getUUId().equals(
									clone.getWorkParent().getUUId()) == false) {
								clone.setParent(posClone);
							}
						}

					} catch (Exception e) {
					}
				}
			}
		}

		// Only a node already cached anywhere is told; node and GUI listeners of the node are
		// called directly.
		@Override
		public void resourceChanged(UUID uuid, String resName, Moment m,
				boolean forceInternal) {
			TreeNode node = getCachedNodeOrVirt(uuid, DEFAULT_DEPTH);
			if (node != null) {
				node.fireNodeResourceChange(resName, m, forceInternal);
				node.fireGUINodeResourceChange(resName, m, forceInternal);
			}
		}

		// The storage opens and closes rows around its operations so their callbacks are batched.
		@Override
		public void startChangeRow() {
			TreeDB.this.startChangeRow();
		}

		@Override
		public void stopChangeRow() {
			TreeDB.this.stopChangeRow();
		}

		@Override
		public void versionChanged(UUID uuid, ChangesSet<Version> changes,
				Moment m, boolean forceInternal) {

		}
	};

	/**
	 * BEFORE lets the node react to each changed key with its new definition, or null for a
	 * removed key. AFTER lets it react again, then notifies model listeners, node listeners, the
	 * link resolver when _name changed, and GUI listeners.
	 */
	public void handleTreeNodeChanges(TreeNode curNode,
			ChangesSet<Attribute> what, Moment m, boolean internal) {
		if (CoreUtils.DEBUG_LEVEL > 1)
			RLogger.logInfo("TreeDB changed on "
					+ ResManager.getManager().getName(TreeDB.this) + " "
					+ m.toString());
		// BEFORE is handled only by the tree that owns the node.
		if (curNode.getTreeDB() != this && m == Moment.BEFORE) {
			curNode.getTreeDB().handleTreeNodeChanges(curNode, what, m,
					internal);
			return;
		}
		startChangeRow();
		try {
			if (m == Moment.BEFORE) {
				Map<String, Attribute> newA = what.getNewMap();
				for (Map.Entry<String, Attribute> s : newA.entrySet()) {
					Attribute a = s.getValue();
					curNode.reactBeforeAttributeChange(s.getKey(),
							a != null ? a.getDefinition() : null);
				}
			} else {
				// AFTER requires a change set and a node id; either missing throws.
				if (what == null)
					throw new RuntimeException(
							"Empty changes set");
				if (curNode.getId() == null)
					throw new RuntimeException("null id");
				if (what.isEmpty() == false) {
					Map<String, Attribute> newA = what.getNewMap();
					for (Map.Entry<String, Attribute> s : newA.entrySet()) {
						Attribute a = s.getValue();
						curNode.reactAfterAttributeChange(s.getKey(), a);
					}
					fireNodeChange(curNode, what, internal);
					curNode.fireNodeAttributeChange(what);
				}
				// The link resolver's name index follows the node's _name.
				if (what.contains("_name"))
					getLinkResolver().updateName(curNode.getUUId(),
							curNode.getName());
				if (what.isEmpty() == false) {
					fireNodeGUIChange(curNode, what, internal);
					curNode.fireGUINodeAttributeChange(what);
					if (!internal) {
						notifyExternalChange();
					}
				}
				// AFTER is handled here and then again in the node's own tree when that is a
				// different tree.
				if (curNode.getTreeDB() != TreeDB.this && m == Moment.AFTER) {
					curNode.getTreeDB().handleTreeNodeChanges(curNode,
							what, m, internal);
					return;
				}
			}
		} finally {
			stopChangeRow();
		}

		if (CoreUtils.DEBUG_LEVEL > 1)
			RLogger.logInfo("TreeDB changed on "
					+ ResManager.getManager().getName(TreeDB.this) + " "
					+ m.toString());
	}

	/**
	 * Futures of tasks from addDelayed; commit waits for them and rollback cancels them.
	 */
	private ConcurrentLinkedQueue<Future<?>> que = new ConcurrentLinkedQueue<Future<?>>();

	private static java.nio.file.Path cpPath = null;

	static {
		// Builds the cross-project cache storage and link resolver once, under ResManager's global
		// cache location, when the class is loaded.
		cpPath = CoreUtils.getCacheDir(ResManager.getManager()
				.getGlobalCacheLocation());

		gcs = new CacheStorage(null, cpPath, "crossproject", "");
		glr = new LinkResolver(gcs);
	}

	public void addDelayed(Runnable object) {
		if (isVirtual && Instantiator.getRootTree(this) != this) {
			Instantiator.getRootTree(this).addDelayed(object);
			return;
		}
		// Each task runs at once on its own single-thread executor; its future is queued for the
		// transaction to settle. A virtual tree queues on its root tree.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		Future<?> f = executor.submit(object);
		que.add(f);
	}

	/**
	 * True only when the node's _%hidden value reads "true" in any letter case.
	 */
	public boolean isHidden(UUID uid) {
		Object attr = getAttributeValue(uid, "_%hidden", false,
				false);
		if (attr != null && attr.toString().toLowerCase().equals("true")) {
			return true;
		}
		return false;
	}

	// applies the pending attribute changes of the storage in dependency order
	public static ChangesSet<Attribute> addAttrsRec(
			AttributeStorage as) {
		// Dependencies among attributes decide the order: a changed key is applied only after
		// every key it depends on that is also affected. Returns the applied changes with that
		// order and clears the storage's pending changes.
		ChangesSet<Attribute> ret = new ChangesSet<Attribute>();
		Set<String> handled = new HashSet<String>();
		List<String> order = new LinkedList<String>();
		Map<String, Set<String>> links = new HashMap<String, Set<String>>();
		LinkedList<String> toh = new LinkedList<String>(
				as.getAllAttributeKeys());
		ChangesSet<AttributeDefinition> ch = as.getChanged();
		toh.addAll(ch.getAll());

		// Builds the reverse dependency map: links[x] holds the keys that depend on x and so must
		// be recomputed when x changes.
		while (!toh.isEmpty()) {
			String s = toh.removeFirst();

			Set<String> rev = null;

			rev = as.getDependencies(s);
			for (String s2 : rev) {
				if (links.containsKey(s2) == false) {
					links.put(s2, new HashSet<String>());
				}
				links.get(s2).add(s);

			}
		}
		// Collects the changed keys and everything that depends on them transitively; for c
		// depending on b and b on a, changing a gives {a, b, c}.
		LinkedList<String> openSet = new LinkedList<String>(ch.getAll());
		Set<String> fullSet = new HashSet<String>(openSet);
		while (openSet.isEmpty() == false) {
			Iterator<String> next = openSet.iterator();
			String cs = next.next();
			next.remove();
			Set<String> rel = links.get(cs);
			if (rel != null) {
				for (String s : rel) {
					if (!fullSet.contains(s)) {
						fullSet.add(s);
						openSet.add(s);
					}
				}
			}
		}
		// Repeatedly takes the first open key whose affected dependencies are all handled; in the
		// example a is applied first, then b, then c.
		openSet = new LinkedList<String>(ch.getAll());
		while (true) {
			Iterator<String> next = openSet.iterator();
			String chosen = null;
			while (next.hasNext() && chosen == null) {
				String cand = next.next();
				boolean dependenciesHandled = true;
				for (String s : as.getDependencies(cand)) {
					if (fullSet.contains(s) && !handled.contains(s)) {
						dependenciesHandled = false;
						break;
					}
				}
				if (dependenciesHandled) {
					chosen = cand;
					next.remove();
				}
			}
			// Nothing can be chosen either when all keys are done or when the remaining ones wait
			// on each other; the latter is logged below.
			if (chosen == null)
				break;

			String cs = chosen;
			order.add(cs);
			handled.add(cs);
			AttributeDefinition a = as.getWorkAttributeDefinition(cs);
			Attribute nw = null;
			Attribute ow = null;
			// A key without a working definition is removed from the node; otherwise its attribute
			// is built and set.
			if (a == null) {
				ow = as.actualRemoveFromAttributeList(cs);
			} else
				try {
					nw = a.toAttribute(as);
					ow = as.setAttribute(nw);
				} catch (Exception e) {
					RLogger.logError(e);
					throw e;
				}

			ret.addSomeChange(cs, ow, nw);
			Set<String> rel = links.get(cs);
			if (rel != null) {
				for (String s : rel) {
					if (!handled.contains(s)) {
						openSet.add(s);
					}
				}
			}
		}

		// The order is kept in the set so its users can replay the changes in dependency order.
		ret.setOrder(order);
		as.clearChanges();

		// Keys still open here form a dependency cycle and were never applied.
		if (openSet.isEmpty() == false) {
			RLogger.logInfo("uses cannot be resolved for " + as.getNode().getUUId());
		}
		return ret;
	}

	/**
	 * A cached node resolves the value through its own tree by following inherited origins; an
	 * uncached node is resolved from the storage's definitions.
	 */
	public Object getAttributeValue(UUID where, String key, Object object,
			boolean forcelocal) {
		TreeNode node = getCachedNodeOrVirt(where);
		if (node != null) {
			return node.getTreeDB().getAttributeValue(
					where,
					forcelocal ? node.attrs().getAttribute(key) : node.attrs()
							.getAttribute(key), object, forcelocal);
		}
		Map<String, AttributeDefinition> atrs = getStorage().getAttributes(where);
		return AttributeStorage.getAttributeDefValue(this, atrs, where, key);
	}

	/**
	 * A null value means the attribute is inherited, so the lookup repeats at its origin; if the
	 * origin is the node itself the result is null. For example, node N's attribute with a null
	 * value and origin P is looked up again at P.
	 */
	protected Object getAttributeValue(UUID where, Attribute next,
			Object object, boolean forcelocal) {
		if (next == null)
			return object;
		Object val = next.getValue();

		if (val == null) {
			if (where.equals(next.getOrigin()))
				return null;
			return getAttributeValue(next.getOrigin(), next.getKey(), object,
					forcelocal);
		} else {
			return val;
		}
	}

	/**
	 * Same resolution for a raw definition; a missing raw value gives the default.
	 */
	protected Object getAttributeValue(UUID where, AttributeDefinition next,
			Object object, boolean forcelocal) {
		if (next == null || next.getRawValue() == null)
			return object;
		Object val = next.getRawValue().getValue();

		if (val == null) {
			if (where.equals(next.getOrigin()))
				return null;
			return getAttributeValue(next.getOrigin(), next.getKey(), object,
					forcelocal);
		} else {
			return val;
		}
	}



	/**
	 * Prefers a cached AttributeStorage, then a cached node, then the storage; a virtual tree
	 * reads uncached nodes from its root tree's storage.
	 */
	protected Map<String, AttributeDefinition> getAttributes(UUID uid) {
		AttributeStorage as = AttributeStorage.getCachedStorage(this, uid);
		if (as != null)
			return as.getActiveAttributeDefs();
		TreeNode cache = getCachedNodeOrVirt(uid);
		if (cache != null)
			return cache.attrs().getActiveAttributeDefs();
		if (isVirtual)
			return Instantiator.getRootTree(this).getStorage().getAttributes(uid);
		return this.getStorage().getAttributes(uid);
	}

	/**
	 * Merges inherited definitions into the given map, marks every key as changed with the map as
	 * new values, applies them in dependency order and clears the pending changes. The map is
	 * changed in place.
	 */
	public void initNodeAttributes(TreeNode node,
			Map<String, AttributeDefinition> newAttributes) {
		Map<String, AttributeDefinition> now = newAttributes;

		updateParentCloneParentAttributeDefs(node.getUUId(),
				node.attrs(), null, node.getWorkParentUUID(), now);

		node.attrs().setChanged(
				new ChangesSet<AttributeDefinition>(new HashSet<String>(now
						.keySet()), null, null, null, now, null));

		addAttrsRec(
				node.attrs());
		node.attrs().clearChanges();
	}


	public IUUIDGenerator getUuidGenerator() {
		return uuidGenerator;
	}

	public ITreeStorage getStorage() {
		return storage;
	}

	/**
	 * A base tree uses its default instancer; a virtual tree uses its storage when that is an
	 * instancer, or the transaction wrapper's instancer. Otherwise null.
	 */
	public TreeInstancer getVStorage() {
		if (isVirtual == false)
			return Instantiator.getVirtualStorage(this,
					Instantiator.DEFAULT_INSTANCE_NAME);
		else
		{
			if (storage instanceof TreeInstancer) {
				return ((TreeInstancer) storage);
			} else if (storage instanceof TransactionStorage)
				return (TreeInstancer) ((TransactionStorage) storage)
						.getVStorage();
		}
		return null;
	}

	/**
	 * Built-in types live on the root tree, so a virtual tree asks there.
	 */
	private boolean defaultTypesContainsKey(String typeName) {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.defaultTypesContainsKey(typeName);
			}
		}
		return defaultTypes.containsKey(typeName);
	}

	private NodeType defaultTypesGet(String typeName) {
		if (isVirtual) {
			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				return db.defaultTypesGet(typeName);
			}
		}
		return defaultTypes.get(typeName);
	}

	/**
	 * Builds the Java node for a type and caches it before its attributes are initialized, so
	 * lookups made during initialization find it.
	 */
	private TreeNode createModelNode(UUID uuid, UUID puuid, UUID cloneparent,
			String id, String typeName,
			Map<String, AttributeDefinition> attributes) {
		// A copy is made because initialization changes the map in place.
		attributes = new HashMap<String, AttributeDefinition>(attributes);

		TreeNode result = null;

		// A built-in type is instantiated through its class's (TreeDB, UUID) constructor; if that
		// fails the plain TreeNode below is used.
		if (defaultTypesContainsKey(typeName)) {

			NodeType nt = null;
			nt = defaultTypesGet(typeName);

			try {
				Class<?>[] treeNodeArgs = new Class<?>[] { TreeDB.class,
						UUID.class };
				result = (TreeNode) nt.getTypeClass()
						.getConstructor(treeNodeArgs).newInstance(this, uuid);
				result.setType(typeName);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (result == null) {
			result = new TreeNode(this, uuid);
			result.setType(typeName);

		}

		result.setId(id);
		result.cloneParent = cloneparent;
		result.parent = puuid;
		// Without a given clone parent, the raw _cloneparent value is used.
		if (cloneparent == null) {
			Object cp = null;
			AttributeDefinition cpa = attributes
					.get("_cloneparent");
			if (cpa != null) {
				cp = cpa.getRawValue().getValue();
			}
			if (cp != null)
				result.cloneParent = UUID.fromString(cp.toString());
		}
		cache.put(uuid, result);
		initNodeAttributes(result, attributes);

		// A node marked by _%virtstatus records that value as its virtual root.
		Attribute parentRoot = result.attrs().getAttribute(
				"_%virtstatus");
		if (parentRoot != null && parentRoot.getValue() != null) {
			result.vroot = UUID.fromString(parentRoot.getDefinition()
					.getRawValue().getValue().toString());
		} 

		return result;
	}

	public void updateNodeChildren(TreeNode result) {
		updateNodeChildren(result, false);
	}

	/**
	 * Refreshes a node's child list from the tree that can load it: the root tree, or the virtual
	 * tree of the node's virtual root when the node is virtual and the chosen tree is not.
	 */
	public static void updateNodeChildren(TreeNode result, boolean init) {
		if (result == null) {
			return;
		}

		TreeDB db = Instantiator.getRootTree(result.getTreeDB(), 3);
		if (db.storage.canLoad(result.getUUId()) == false
				|| result.isVirtual() && db.isVirtual == false) {
			if (db.isVirtual == false && result.isVirtual()) {

				UUID vroot = result.getVRoot();
				if (vroot != null) {
					db = Instantiator.getExistVirtualTreeDB(db, vroot);
				}
			}
		}
		// Clones in a base tree list their children from the instancer (see childrenStorage).
		db.updateNodeChildren(result, db.childrenStorage(result.cloneParent).getChildren(result
				.getUUId()), init);
	}

	/**
	 * The storage that lists the children of a node. In a tree that is no instance tree the
	 * children of a clone (the reused copy of a node under a VirtualNode) are the clones of its
	 * clone parent's children, which the tree's instancer keeps.
	 */
	private ITreeStorage childrenStorage(UUID cloneParent) {
		if (cloneParent != null && !isVirtual && getVStorage() != null)
			return getVStorage();
		return storage;
	}

	private void updateNodeChildren(TreeNode result,
			Collection<UUID> children, boolean init) {
		result.setChildrenUUIDs(new ArrayList<UUID>(children), init);
	}

	/**
	 * Reads id and parent from storage (the root gets "/" and no parent), resolves the clone
	 * parent, builds the model node and fills its children; throws when the storage has no id for
	 * the UUID.
	 */
	private TreeNode createFromStorage(UUID uuid, String typeName,
			Map<String, AttributeDefinition> attributes) {
		long l = System.currentTimeMillis();
		String id;
		UUID puuid;
		if ("DBRoot".equals(typeName)) {
			id = "/";
			puuid = null;
		} else {
			id = storage.getNodeId(uuid);
			puuid = storage.getParent(uuid);
		}
		if (id == null)
			throw new RuntimeException("Id is null for" + uuid);

		UUID cloneP = null;
		
			// The clone parent is the raw _cloneparent value, or, when that is null, the value
			// inherited through the attribute's origin.
			if (attributes.containsKey("_cloneparent")
					&& attributes.get("_cloneparent") != null) {
				AttributeDefinition o = attributes
						.get("_cloneparent");
				Object val = o.getRawValue().getValue();
				if (val == null)
					val = getAttributeValue(uuid, o, null, false);
				if (val != null)
					cloneP = UUID.fromString(val.toString());
			}
			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo("\t get cp " + (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			TreeNode result = createModelNode(uuid, puuid, cloneP, id, typeName,
					attributes);
			if (result != null && result.getId() == null)
				throw new RuntimeException("Id is null for" + uuid);
			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo("\t create model " + (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			// Children come from the instancer for clones in a base tree, otherwise from this
			// tree's storage.
			Collection<UUID> children = childrenStorage(cloneP).getChildren(uuid);
			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo("\t get children " + (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			updateNodeChildren(result, children, true);
			if (CoreUtils.DEBUG_LEVEL > 1) {
				RLogger.logInfo("\t update children "
						+ (System.currentTimeMillis() - l));
				l = System.currentTimeMillis();
			}

			if (result == null)
				RLogger.logInfo("null res");

			// A node with id "/" becomes this tree's root.
			if (result != null && result.getId().equals("/")) {
				assert (result.parent == null);
				root = result;
			}

			return result;
		
	}

	/**
	 * A virtual tree passes the change to its root tree's model listeners; null entries are
	 * skipped.
	 */
	public void fireNodeChange(final TreeNode curNode, ChangesSet<Attribute> params,
			boolean internal) {
		if (isVirtual && curNode != null) {

			TreeDB db = Instantiator.getRootTree(this);
			if (db != null && db != this) {
				db.fireNodeChange(curNode, params, internal);
			}
		} else
			for (final ITreeChangeListener l : getListeners())
				if (l != null) {
					l.changed(curNode, params, internal);
				}
	}

	
	/**
	 * TestStepLinks is limited to TestPurpose nodes; every other link type gets the shared empty
	 * list.
	 */
	public List<String> getLinkToTypeFilter(String linktype) {
		if (linktype.equals("TestStepLinks")) {
			ArrayList<String> a = new ArrayList<String>();
			a.add("TestPurpose");
			return a;
		}
		return typeFilter;
	}

	public List<String> getRelatedLinkTo() {
		ArrayList<String> a = new ArrayList<String>();
		a.add("TestStepLinks");
		return a;
	}

	/**
	 * Joins the filters of all related link types; with TestStepLinks as the only one this gives
	 * [TestPurpose].
	 */
	public List<String> getLinkToTypeFilter() {
		List<String> types = new ArrayList<String>();
		List<String> lt = getRelatedLinkTo();
		for (String s : lt) {
			types.addAll(getLinkToTypeFilter(s));
		}
		return types;
	}

	public void updateLinks(TreeNode node, String attrname,
			boolean removeHiddenLinks) {
	}

	/**
	 * A virtual tree uses its base tree's settings and gets null when there is none.
	 */
	public SortingSettings getSortingSettings() {
		if (isVirtual) {
			TreeDB db = Instantiator.getBaseTree(this);
			if (db != null && db != this)
				return db.getSortingSettings();
			return null;
		}
		return loadSettings(getRootNode());
	}

	/**
	 * Reads the sorting method from a node's attributes. SORT_METHOD wins when present; otherwise
	 * SORT_BY_INDEX set to true beats SORT_BY_LOCATIONS set to true, and both absent give the
	 * default.
	 */
	public static SortingSettings loadSettings(TreeNode node) {
		if (node == null)
			return defaultSortSettings;
		Attribute al = node
				.attrs().getAttribute(SORT_BY_LOCATIONS);
		// BY_NAMES applies when a flag is present but false; for example _sort_by_locations
		// "false" alone gives BY_NAMES, while no attributes at all give BY_INDEX.
		SortingMethod sm = SortingMethod.BY_NAMES;
		if (al != null
				&& ((al.getValue().equals("true")) || al.getValue().equals(
						true)))
			sm = SortingMethod.BY_LOCATIONS;

		Attribute ai = node
				.attrs().getAttribute(SORT_BY_INDEX);
		if (ai != null
				&& ((ai.getValue().equals("true")) || ai.getValue().equals(
						true)))
			sm = SortingMethod.BY_INDEX;

		Attribute a = node
				.attrs().getAttribute(SORT_METHOD);

		// The stored method must be an enum constant name; valueOf throws IllegalArgumentException
		// for anything else.
		if (a != null) {
			String aval = a.getValue().toString();
			if (aval != null) {
				SortingMethod t = SortingSettings.SortingMethod
						.valueOf(aval);
				sm = t;
			} else {
				sm = defaultSortSettings.getMethod();
			}
		} else if (al == null && ai == null) {
			sm = defaultSortSettings.getMethod();
		}

		a = node
				.attrs().getAttribute(SORT_SEP_TYPES);

		// Types are separated when the attribute is "true" or true; without it the default
		// applies.
		boolean sepState = a != null ? a.getValue().equals("true")
				|| a.getValue().equals(true)
				: defaultSortSettings.getSeparateByTypesFlag();

		return SortingSettings.init(sm, sepState);
	}

	public void updateLinks(TreeNode node, String attrname) {
		updateLinks(node, attrname, false);
	}

	

	public void fireNodeChildrenOrderChange(TreeNode treeNode) {
		fireNodeChildrenOrderChange(treeNode, true);
	}

	/**
	 * Clears the node's shown-children cache when asked, then delivers at once outside a change
	 * row or queues the event inside one.
	 */
	public void fireNodeChildrenOrderChange(TreeNode treeNode, boolean clear) {
		if (clear)
			treeNode.clearShownChildren();
		// Only this tree's row count is checked here.
		if (activeChangesRowsCount == 0) {
			for (ITreeChangeListener l : getGUIListeners()) {
				l.childrenOrderChanged(treeNode);
			}
		} else {

			addGuiChange(new TreeNodeChangeEvent(
					TreeNodeChangeEventType.CHILDREN_ORDER_CHANGE, treeNode));
		}
	}

	public void fireNodeGUIChange(TreeNode curNode, ChangesSet<Attribute> cs,
			boolean internal) {
		if (activeChangesRowsCount == 0) {
			for (ITreeChangeListener l : getGUIListeners()) {
				l.changed(curNode, cs, internal);
			}
		} else {

			// A new ChangesSet built from cs is queued with the event.
			addGuiChange(new TreeNodeChangeEvent(
					TreeNodeChangeEventType.CHANGE, curNode, internal,
					new ChangesSet<Attribute>(cs)));
		}
	}

	/**
	 * Delivered at once outside a change row, queued as a MOVE inside one.
	 */
	public void fireNodeGUIMove(TreeNode curNode, TreeNode from, TreeNode to,
			boolean internal) {
		if (activeChangesRowsCount == 0) {
			for (ITreeChangeListener l : getGUIListeners()) {
				l.moved(curNode, from, to, internal);
			}
		} else {
			addGuiChange(new TreeNodeChangeEvent(TreeNodeChangeEventType.MOVE,
					curNode, internal, from, to));
		}
	}

	/**
	 * Adds under the write lock, the same lock stopChangeRow holds while draining the queue.
	 */
	private void addGuiChange(TreeNodeChangeEvent treeNodeChangeEvent) {
		wl.lock();

		getGuiChanges().add(treeNodeChangeEvent);
		wl.unlock();

	}

	public IStorageDeltaListener getDeltaTarget() {
		return storageDeltaListener;
	}

	/**
	 * Created on first use; close drops it.
	 */
	public LinkResolver getLinkResolver() {
		if (lr == null) {
			lr = new LinkResolver(this);
		}
		return lr;
	}

	/**
	 * Checks this tree's cache, then the base tree for a virtual tree or each virtual tree for a
	 * base tree.
	 */
	public boolean isLoaded(UUID uid) {
		if (cache.containsKey(uid)) {
			return true;
		}
		if (isVirtual) {
			TreeDB base = Instantiator.getBaseTree(this);
			if (base == null) {
				return false;
			}
			if (base != this) {
				return base.isLoaded(uid);
			}
			return false;
		} else {
			for (TreeDB vdb : Instantiator.getVirtualTreeDBs(this)) {
				if (vdb.cache.containsKey(uid)) {
					return true;
				}
			}
		}
		return false;
	}

	public TreeNode getRefTarget() {
		return refTarget;
	}

	/**
	 * The stored state belongs to the current target; any other node gets 0.
	 */
	public int getRefTargetState(TreeNode node) {
		if (refTarget != null && refTarget.equals(node)) {
			return refTargetState;
		}
		return 0;
	}

	/**
	 * Cycles the reference target: setting N with none armed gives state 1, setting N again gives
	 * 2, again 0, and again 1. Passing another node or null while a target exists clears the
	 * target without storing it; a further call is needed to arm the new node.
	 */
	public void setRefTarget(TreeNode node) {
		if (refTarget == null) {
			refTargetState = node != null ? 1 : 0;
		} else if (refTarget.equals(node) == false) {
			refTargetState = 0;
			refTarget = null;
			return;
		}
		// The state advances modulo 3, so it runs 1, 2, 0, 1 on repeated calls with the same node.
		if (refTarget != null && refTarget.equals(node)) {

			refTargetState = (refTargetState + 1) % 3;

		}
		refTarget = node;

		// The target's qualified id, or "" for none, is kept as a hidden root attribute and
		// committed at once.
		getRootNode().attrs().setConstAttribute("_refTarget", node == null
				? "" : node.getQualifiedId(), Flag.HIDDEN);
		getRootNode().commitAttributes();

	}

	/**
	 * A virtual tree answers from its base tree, or null without one; a base tree uses the root
	 * attribute and falls back to "elaborates".
	 */
	public String getDefReferenceName() {
		if (isVirtual) {
			TreeDB db = Instantiator.getBaseTree(this);
			if (db != null && db != this) {
				return db.getDefReferenceName();
			}
			return null;
		}
		if (getRootNode() == null || root.attrs() == null)
			RLogger.logInfo("null root or attrs");
		Attribute a = root.attrs().getAttribute(
				DEFAULT_REFERENCE_NAME);
		if (a != null)
			return a.getValue().toString();
		return "elaborates";
	}

	public int getGlobalRefTargetState() {
		return refTargetState;
	}

	public List<ITransactionListener> getTransactionListeners() {
		TreeDB root = Instantiator.getRootTree(this);
		if (root.equals(this)) {
			return transactionListeners;
		}
		return root.getTransactionListeners();
	}


	/**
	 * Builds the path from storage parents: the root gives "", its child "A" gives "/A", and A's
	 * child "B" gives "/A/B". A null or unloadable UUID gives "".
	 */
	public String getQualifiedId(UUID origin) {
		if (origin != null && getStorage().canLoad(origin)) {
			String id = getStorage().getNodeId(origin);

			if (id.equals("/")) {
				return "";
			}
			return getQualifiedId(getStorage().getParent(origin))
					+ "/" + id;
		}
		return "";
	}

	/**
	 * Delivered to GUI listeners at once, never queued.
	 */
	public void fireNodeGUIRemoved(TreeNode node, boolean b, Moment m) {
		node.fireGUINodeDelete();
		for (ITreeChangeListener inc : getGUIListeners()) {
			inc.deleted(node, true, m);
		}

	}

	public String getFullName(String targetQID) {
		try {
			return getFullName(getNode(targetQID, Path.QID | Path.UUID));
		} catch (Exception e) {
			return null;
		}
	}

	public String getFullName(TreeNode node) {
		return getFullName(node, false);
	}

	/**
	 * Null for a null node; the full-name mode chooses between the user-visible name and
	 * Requirement's full name.
	 */
	public String getFullName(TreeNode node, boolean inner) {
		if (node == null)
			return null;
		if (getFullNameMode()) 
			return node.getUserVisibleName(inner);
		else
		return Requirement.getFullName(node, this, inner);
	}

	public IStorageDeltaListener getNullDeltaListener() {
		return nullDeltaListener;
	}


	/**
	 * Collects the root's attributes of type ENUM_DEFINITION; the root must already be loaded.
	 */
	public Collection<Attribute> getEnumDefinitons() {
		HashSet<Attribute> ret = new HashSet<Attribute>();
		for (Attribute a : root.attrs()) {
			if (a != null && AttributeType.ENUM_DEFINITION.equals(a.getDefinition().getType())) {
				ret.add(a);
			}
		}
		return ret;
	}

	public void setCheckers(CheckerContainer checkers) {
		this.container = checkers;

	}

	/**
	 * Removing hands each node's marks out once.
	 */
	public IMark[] getCheckerProblems(TreeNode node) {
		return getChprob().remove(node.getUUId());

	}


	public int getLevelOfAbstraction() {
		return loa;
	}

	public void setIsLoaded() {
		setIsLoaded(true);
	}

	public void setIsLoaded(boolean val) {
		this.loaded = val;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getChangeRowCount() {
		return activeChangesRowsCount;
	}

	/**
	 * A virtual tree is judged by its root tree: busy while not loaded, in a transaction, or with
	 * any open change row.
	 */
	public boolean isBusy() {

		TreeDB db = this;
		if (this.isVirtual)
			db = Instantiator.getRootTree(db);

		return db.isLoaded() == false || db.inTransaction()
				|| db.getChangeRowCount() > 0;
	}

	/**
	 * Null when the node has no _cloneparent value.
	 */
	public UUID getCloneParent(UUID node) {
		Object val = getAttributeValue(node, "_cloneparent",
				null, false);
		if (val != null) {
			return UUID.fromString(val.toString());
		}
		return null;
	}

	/**
	 * Always writes to the root tree's root node; with save false the caller must commit.
	 */
	public void setSortingMethod(SortingSettings sortingSettings, boolean save) {
		TreeNode root = Instantiator.getRootTree(TreeDB.this)
				.getRootNode();

		root.attrs().setConstAttribute(SORT_METHOD,
				sortingSettings.getMethod().toString(), Flag.HIDDEN);

		root.attrs().setConstAttribute(SORT_SEP_TYPES,
				sortingSettings.getSeparateByTypesFlag(), Flag.HIDDEN);
		if (save)
			root.commitAttributes();		
	}

	/**
	 * Keeps the UUIDs of nodes that load, checkers skipped, and are not _virtRemoved, disposed or
	 * hidden; a node whose lookup throws is printed and dropped. Null or empty input is returned
	 * as it is.
	 */
	public static List<UUID> updateVisablility(TreeDB db, List<UUID> nodes) {
		if (nodes == null || nodes.size() == 0)
			return nodes;
		List<UUID> rnodes = new ArrayList<UUID>();
		for (UUID uid : nodes) {
			try {
			TreeNode node = db.getNode(uid, DEFAULT_DEPTH, true);
			if (node != null
					&& node.attrs().getBooleanAttributeValue(
					"_virtRemoved", false) == false
					&& node.isDisposed() == false
					&& node.isHidden() == false) {
				rnodes.add(uid);
			}
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rnodes;
	}

	public Map<UUID, IMark[]> getChprob() {
		return chprob;
	}

	public void setChprob(Map<UUID, IMark[]> chprob) {
		this.chprob = chprob;
	}

	public void setChprobUnit(UUID uid, IMark[] marks) {
		this.chprob.put(uid, marks);
	}

	/**
	 * Clears every cache tied to this tree: instancer, tags, checker marks, per-node caches of
	 * walked Document and Location nodes, the node cache with its locks, location and storage
	 * caches; then ResManager clears and reopens the tree.
	 */
	public void clearAllCaches(boolean clearOnlyLoaded) {
		Instantiator.clearCache(this);
		clearTagsCache();
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(getRootNode(), false,
				false, true, true, clearOnlyLoaded);
		Iterator<TreeNode> it = dftw.iterator();
		CheckerContainer cc = getCheckerContainer();
		if (cc != null)
			cc.clearChecked();
		Set<UUID> uids = new HashSet<UUID>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			uids.add(node.getUUId());
			clearAllCaches(this, node.getUUId());
		}
		// Loader locks are dropped together with the node cache, so later lookups load nodes
		// afresh.
		cacheLocks.clear();
		cacheThreads.clear();
		cache.clear();
		Location.clearCache(this);
		// Storage caches are cleared inside a commit-all cache transaction, committed here only
		// when this call opened it.
		String b = storage.getCacheStorage().startCacheTransaction(
				"clear all caches", CacheStorage.COMMIT_ALL);
		try {
			storage.clearCaches();
		} finally {
			if (b == null)
				storage.getCacheStorage().commitCache();
		}

		ResManager.getManager().clearCache(this);
		ResManager.getManager().reOpen(this);
	}

	/**
	 * Only nodes in the given tree's cache are touched: a Document clears its cache and a Location
	 * resets its related data.
	 */
	public static void clearAllCaches(TreeDB db, UUID uid) {
		if (db != null && db.cache.containsKey(uid)) {

			TreeNode node = db.cache.get(uid);
			if (node.getType().equals("Document")) {
				((Document) node).clearCache();
			}
			if (node.getType().equals("Location")) {
				((Location) node).resetRelated();
			}
		}
	}

	/**
	 * Drops a node from this tree's caches and, with one less hop each, from the base tree and
	 * virtual trees. From a base tree with depth 4 the calls go base, virtual, base, virtual and
	 * stop at zero.
	 */
	public void removeCache(UUID uuId, final UUID par, int deep) {
		if (deep <= 0)
			return;
		getLinkResolver().removeCache(uuId.toString());
		getCPLinkResolver().removeCache(getResName() + "::" + uuId.toString());
		// Removes the UUID from both attribute index maps, dropping string keys whose set becomes
		// empty.
		Set<String> rem = attrRootRevCache.remove(uuId);
		if (rem != null)
			for (String s : rem) {
				attrRootCache.get(s).remove(uuId);
				if (attrRootCache.get(s).isEmpty())
					attrRootCache.remove(s);
			}
		// When a parent is given, the node's shown-children cache is cleared as well.
		if (par != null) {
			TreeNode c = getCachedNodeOrVirt(uuId);
			if (c != null)
				c.clearShownChildren();
		}
		cache.remove(uuId);
		// Both directions are followed, so every related tree loses the entry within the hop
		// budget.
		if (isVirtual) {
			TreeDB db = Instantiator.getBaseTree(this);
			if (db != null)
				db.removeCache(uuId, par, deep - 1);
		}
		for (TreeDB db : Instantiator.getVirtualTreeDBs(this)) {
			db.removeCache(uuId, par, deep - 1);
		}

		Location.clearCache(this);
		AttributeStorage.removeCache(this, uuId);
	}

	/**
	 * Deletion is deferred until the change-row count falls to one or zero (see clearRemPool).
	 */
	public void addRemovePool(TreeNode node) {
		rempool.add(node);
	}

	public Map<UUID, TreeNode> getCache() {
		return cache;
	}

	/**
	 * Closes and drops the link resolver and terms storage; both are created again on next use.
	 */
	@SuppressWarnings("unchecked")
	public void close() {
		if (lr != null) {
			lr.close();
		}
		lr = null;
		if (ts != null)
			ts.close();

		ts = null;
	}

	public String toString() {
		return getName() + " " + super.toString();
	}

	public boolean inTransaction() {
		return storage instanceof TransactionStorage;
	}

	public static CacheStorage getCPCacheStorage() {

		return gcs;
	}

	public static LinkResolver getCPLinkResolver() {

		return glr;
	}

	/**
	 * Created on first use over the current cache storage and kept afterwards.
	 */
	public TermsStorage getTermsStorage() {
		if (ts == null)
			ts = new TermsStorage(getCacheStorage(), this);
		return ts;
	}

}
