/*
 * Keeps an in-memory tree of TreeNode objects over an ITreeStorage, caches them by UUID and builds
 * missing ones from storage on demand in getNode. Storage reports creations, deletions, attribute
 * changes and moves to the private storageDeltaListener. That listener updates the cache, the
 * parents' child lists and the requirement name index, notifies tree listeners and queues GUI
 * events. GUI events pile up between nested startChangeRow and stopChangeRow calls; the outermost
 * stopChangeRow merges them, one CHANGE per node, and hands them to GUI listeners. A transaction
 * swaps the storage for a TransactionStorage wrapper until commit or rollback puts the underlying
 * storage back. A virtual instance forwards types, listeners and GUI events to its base tree found
 * through VirtualNode.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.domproxy.LinkResolver;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.NodeType;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class TreeDB {

	public static final String ORDER_ATTRIBUTE = "_order";
	public static final String INDEX_ATTRIBUTE = "_index";
    public static final String TEST_GENERATORS_FILTERS = "_testGenFilters";
	public static final String DEFAULT_REFERENCE_NAME = "_defRefName";
	public static final String ACTIVE_TEMPLATES_ATTRIBUTE = "_active_templates";
	/**
	 * Sentinel template name: createChildNode treats it as "use the active template for the node's
	 * type" rather than as the name of a template node.
	 */
	public static final String EMPTY_TEMPLATE = "&empty";
	/**
	 * Stored on the root node as a BOOL attribute by setFullNameMode and read back as text by
	 * getFullNameMode.
	 */
	private static final String PREFERENCE_FNMODE 
	  = "_com.galdafen.requality.full_name_mode";
	
    /**
     * getSortingMehod picks one of these from flags stored on the root node.
     */
    public static enum SortingMethod {
        BY_NAMES, BY_LOCATIONS, BY_INDEX;
    }
	
    /**
     * Returns true only when the attribute's value, turned into lower-case text, is exactly
     * "true"; with no root or no attribute the mode is off.
     */
    public boolean getFullNameMode() {
    	if (root==null)
    		return false;
    	Attribute a = root.getAttribute(PREFERENCE_FNMODE); 
    	if ((a!=null) && (a.getValue().toString().toLowerCase().equals("true"))) {
    		return true;
    	}
    	return false;
    }

    /**
     * Does nothing before a root exists; otherwise overwrites the flag and persists it at once
     * with saveAttributes.
     */
    public void setFullNameMode(boolean useUVName) {
    	if (root==null) 
    		return;
    	root.putAttribute(
    			new Attribute(
    					root, AttributeType.BOOL, PREFERENCE_FNMODE, useUVName));
    	root.saveAttributes();
    }
	
    
	
	/**
	 * Copy-on-write lists let a listener add or remove listeners while a notification loop is
	 * iterating over them.
	 */
	private List<ITreeChangeListener> listeners = 
		new CopyOnWriteArrayList<ITreeChangeListener>();
	
	/**
	 * Receives the merged event lists from stopChangeRow and direct calls from fireNodeGUIChange
	 * when no change row is open.
	 */
	private List<ITreeChangeListener> guilisteners = 
		new CopyOnWriteArrayList<ITreeChangeListener>();
	
	private TreeNode root;
	
	/**
	 * One TreeNode per UUID; filled by getNode and createModelNode, emptied per node by the
	 * deleted callback.
	 */
	private Map<UUID, TreeNode> cache = new ConcurrentHashMap<UUID, TreeNode>();
	
	/**
	 * Read once from the root node and kept, so later edits to the attribute are not picked up.
	 */
	private List<String> testgenfilters;
	
	private ITreeStorage storage;
	private IUUIDGenerator uuidGenerator;
	
	private TreeLogic tlogic;
	
	
	/**
	 * Requirement name to UUIDs of requirements with that name; several requirements can share a
	 * name.
	 */
	private HashMap<String,Set<UUID>> namecache = new HashMap<String,Set<UUID>>();
	/**
	 * Reverse index, UUID to its indexed name, so updateRequirementName can find and clear the old
	 * entry on rename.
	 */
	private HashMap<UUID,String> backnamecache = new HashMap<UUID,String>();

	// db types
	private Map<String, NodeType> defaultTypes = new HashMap<String, NodeType>();

	private boolean isVirtual;
	
	/**
	 * Events waiting for the outermost stopChangeRow; a virtual tree writes to and drains its base
	 * tree's queue instead.
	 */
	private ConcurrentLinkedQueue<TreeNodeChangeEvent> guichanges = 
		new ConcurrentLinkedQueue<TreeNodeChangeEvent>();
	/**
	 * Nesting depth of open change rows; GUI events are delivered only when it returns to zero.
	 */
	private int activeChangesRowsCount = 0;

	/**
	 * Node type to template id, null until first requested; a null value means the type has no
	 * active template.
	 */
	private Map<String,String> activeTemplates = null;

	/**
	 * Change listeners waiting for a node that could not be loaded yet, keyed by that node's UUID;
	 * getNode attaches and removes them once the node is built. A second listener for the same
	 * UUID replaces the first.
	 */
	private Map<UUID, INodeChangeListener> latechangelisteners;

	private ArrayList<ITransactionListener> transactionListeners;

	/**
	 * Swallows every storage event; installed on whichever storage must stay silent, such as the
	 * wrapped storage during a transaction.
	 */
	private IStorageDeltaListener nullDeltaListener;
	private IStorageDeltaListener storageDeltaListener;

	/**
	 * Shared by all instances; getLinkToTypeFilter returns this same list for every link kind
	 * except "TestStepLinks".
	 */
	private static List<String> typeFilter = new ArrayList<String>();

	/**
	 * Captures the text after "linkto: " up to the closing bracket in markers of the form
	 * "[linkto: ...]".
	 */
	static final Pattern new_linkto_pattern = Pattern.compile("\\[linkto: ([^\\]]*)\\]", 0);
	/**
	 * Same marker preceded by a span with an id; group 1 is the span id, group 2 the link text,
	 * and the span may hold at most ten characters.
	 */
	static final Pattern linkto_pattern = Pattern.compile("\\[<span id=\"([a-zA-Z0-9-]+)\">.{0,10}</span>linkto: ([^\\]]*)\\]", 0);

	/**
	 * Each stored entry is "type|id", split at its first '|'; e.g. "Requirement|Template_1" maps
	 * "Requirement" to "Template_1". An empty id, or an id that names no child of the Templates
	 * folder, maps the type to null. Every entry must contain '|' or the substring call throws.
	 */
	public void loadActiveTemplates() {
		// The map is replaced before the folder check so that, with no Templates folder, callers
		// see an empty map rather than stale entries.
		activeTemplates = new HashMap<String,String>();
		if (getTemplatesFolder()==null)
			return;
		Attribute a = getTemplatesFolder().getAttribute(ACTIVE_TEMPLATES_ATTRIBUTE);
		if (a!=null) {
			@SuppressWarnings("unchecked")
			List<String> info = (List<String>)a.getValue();
			for (String s:info) {
				String type = s.substring(0,s.indexOf("|"));
				String id = s.substring(s.indexOf("|")+1);
				if (id.isEmpty()) {
					activeTemplates.put(type, null);
					continue;
				}
				TreeNode node = getTemplate(id);
				if (node!=null) {
					activeTemplates.put(type, id);
					continue;
				}
				activeTemplates.put(type, null);
			}
		}
	}

	/**
	 * Loads lazily and returns the live map, so setActiveTemplate can put into it directly before
	 * saving.
	 */
	public Map<String, String> getActiveTemplates() {
		if (activeTemplates==null)
			loadActiveTemplates();
		return activeTemplates;
	}
	
	/**
	 * Rebuilds the "type|id" list from the map; a type whose template is null or no longer found
	 * under the folder is saved as "type|" with an empty id.
	 */
	public void saveActiveTemplates() {
		List<Object> infos = new ArrayList<Object>();
		for (String s:getActiveTemplates().keySet()) {
			String name = getActiveTemplates().get(s);
			if (name!=null) {
				TreeNode tmpl = getTemplate(name);
				if (tmpl!=null)
					infos.add(s+"|"+tmpl.getId());
				else 
					infos.add(s+"|");
			} else 
				infos.add(s+"|");
		}
		
		// getOrCreateTemplatesFolder runs first in this expression, so the folder exists by the
		// time getTemplatesFolder is passed as the attribute owner.
		getOrCreateTemplatesFolder().putAttribute(new Attribute(getTemplatesFolder(), AttributeType.LIST, 
			ACTIVE_TEMPLATES_ATTRIBUTE, new ListValue(AttributeType.STRING, infos)));
		getOrCreateTemplatesFolder().saveAttributes();
	}

	/**
	 * Looks up the root's child "Templates"; needs a loaded root.
	 */
	private TreeNode getTemplatesFolder() {
		return root.findChild("Templates");
	}

	/**
	 * Creates the folder as a "RestrictedFolder" under the root when missing and attaches a
	 * listener that reloads activeTemplates whenever its ACTIVE_TEMPLATES_ATTRIBUTE changes. The
	 * listener is added only when this call creates the folder; a creation failure is printed and
	 * null is returned.
	 */
	public TreeNode getOrCreateTemplatesFolder() {
		TreeNode node = getTemplatesFolder();
		if (node==null) {
			try {
				node = root.createChild("Templates", "RestrictedFolder",null);
				node.addChangeListener(new INodeChangeListener() {
					@Override
					public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent) {
					}
					@Override
					public void deleted(TreeNode source) {
					}
					@Override
					public void attributeChange(TreeNode source, String what) {
						if (what.equals(ACTIVE_TEMPLATES_ATTRIBUTE))
							loadActiveTemplates();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}
		return node;
	}
	
	public TreeNode createTemplate(String type) {
		TreeNode fol = getOrCreateTemplatesFolder();
		// The new child's id comes from RequalityCLI.getNextId with the "Template_" prefix, looked
		// up under the templates folder.
		String id = RequalityCLI.getNextId(fol, type, "Template_");
		return fol.createChild(id, type, null);
	}
	
	/**
	 * Returns false when a template with this name already exists. Attributes the node owns itself
	 * are copied with the new UUID as their origin; inherited ones are shared as they are.
	 * Children are not copied: the description gets an empty child list.
	 */
	public boolean extractTemplate(TreeNode node, String name) {
		TreeNode fold = getOrCreateTemplatesFolder();
		if (getTemplate(name)!=null) {
			return false;
		}
		
		Map<String,Attribute> map = new HashMap<String,Attribute>();
		UUID newuid = UUID.randomUUID();
		
		for (Attribute a:node.getAttributes().values()) {
			if (a.getOrigin().equals(node.getUUId())) {
				map.put(a.getKey(),a.copy(newuid));
			} else 
				map.put(a.getKey(),a);
		}
		
		int num = 0;
		String retname = name;
		// Appends a counter while the name is taken: if "T" exists, "T_0" is tried, then "T_1",
		// and so on.
		while (fold.findChild(retname)!=null) {
			retname = name+"_"+num;
			num++;
		}
		
		NodeDesc nd = new NodeDesc(newuid, fold.getUUId(), retname, 
				map, new ArrayList<UUID>());
		
		// The template node is built from the prepared NodeDesc and placed under the templates
		// folder via its parent UUID.
		nd.createNode(this);
		
		return true;
	}
	
	/**
	 * Returns a new list of the folder's children, or the immutable empty list when there is no
	 * Templates folder.
	 */
	@SuppressWarnings("unchecked")
	public List<TreeNode> getTemplates() {
		List<TreeNode> templates = new ArrayList<TreeNode>();
		TreeNode tfolder = getTemplatesFolder();
		if (tfolder==null) {
			return Collections.EMPTY_LIST;
		}
		for (TreeNode templ:tfolder)
			templates.add(templ);
		return templates;
	}

	public TreeNode getTemplate(String name) {
		if (name==null)
			return null;
		if (getTemplatesFolder()==null) {
			return null;
		}
		return getTemplatesFolder().findChild(name);
	}
	
	/**
	 * Ensures the folder, and with it the reload listener, exists before the map is changed and
	 * written back.
	 */
	public void setActiveTemplate(String type, String templ) {
		getOrCreateTemplatesFolder();
		getActiveTemplates().put(type, templ);
		saveActiveTemplates();
	}

	/**
	 * Null when the type has no entry, when its entry is null (getTemplate(null) returns null), or
	 * when the named template is gone.
	 */
	public TreeNode getActiveTemplate(String type) {
		if (!getActiveTemplates().containsKey(type))
			return null;
		return getTemplate(getActiveTemplates().get(type));
	}

	/**
	 * Virtual trees hand back their base tree's queue so all events of a base and its virtual
	 * views are merged in one place.
	 */
	private ConcurrentLinkedQueue<TreeNodeChangeEvent> getGuiChanges() {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db!=null)
				return db.getGuiChanges();
		}
		return guichanges;
	}

	@SuppressWarnings("unchecked")
	public List<String> getTestGeneratorsFilters() {
		if (testgenfilters==null) {
			testgenfilters = (List<String>)getRootNode().getListAttributeValue(TEST_GENERATORS_FILTERS, AttributeType.STRING);
		}
		return testgenfilters;
	}

	/**
	 * Answers from the loaded node if any, including one loaded in the virtual tree, and otherwise
	 * asks storage so no node has to be built.
	 */
	public String getTreeNodeType(UUID uid) {
		if (isLoaded(uid))
			return getNode(uid).getType();
		return storage.getNodeType(uid);
	}

	/**
	 * Opens a change row; each call must be paired with stopChangeRow, and rows may nest.
	 */
	public void startChangeRow() {
		activeChangesRowsCount++;
	}
	
	public boolean isVirtual() {
		return isVirtual;
	}
	
	public void setVirtualState(boolean value) {
		this.isVirtual = value;
	}

	/**
	 * At depth zero the queue is processed in two passes over the same order, so event positions
	 * match. The first pass gathers deleted and created UUIDs, merges the changed attribute keys
	 * per node and records the position of each node's last CHANGE. Deleted nodes then lose their
	 * pending creates and changes, and created nodes lose their changes. The second pass drains
	 * the queue, keeping only the recorded CHANGE per node: e.g. node A changed "_name" at 0 and
	 * "_id" at 2 yields one event at 2 carrying both keys.
	 */
	@SuppressWarnings("unchecked")
	public void stopChangeRow() {
		// Depth never drops below zero, so a surplus call still flushes the queue.
		if (activeChangesRowsCount>0)
			activeChangesRowsCount--;
		if (activeChangesRowsCount==0) {
			HashMap<UUID,Integer> lastchange = new HashMap<UUID,Integer>();
			HashSet<UUID> deleted = new HashSet<UUID>();
			HashSet<UUID> created = new HashSet<UUID>();
			// Set of attributes and links +backlinks changes
			HashMap<UUID,Set<String>> changeParams = new HashMap<UUID,Set<String>>();
			int i=0;
			for (TreeNodeChangeEvent change:getGuiChanges()) {
				if (change.getType()==TreeNodeChangeEvent.TreeNodeChangeEventType.DELETE) {
					NodeDesc nd = change.getNodeDescTarget();
					if (nd!=null)
						deleted.add(nd.getUUId());
					else
						deleted.add(change.getTreeNodeTarget().getUUId());
					
				} else if (change.getType()==TreeNodeChangeEvent.TreeNodeChangeEventType.CHANGE) {
					TreeNode node = change.getTreeNodeTarget();
					if (node.isDisposed()) {
						if (!deleted.contains(node))
							deleted.add(node.getUUId());
					} else {
						// remember the position of the last change event of this node
						lastchange.put(node.getUUId(), i);
						if (!changeParams.containsKey(node.getUUId()))
							changeParams.put(node.getUUId(), new HashSet<String>());
						// The second event argument holds the changed keys, as queued by the
						// changed callback and fireNodeGUIChange.
						changeParams.get(node.getUUId()).addAll((Set<String>)change.getArguments()[1]);
					}
				} else if (change.getType()==TreeNodeChangeEvent.TreeNodeChangeEventType.MOVE) {
					TreeNode node = change.getTreeNodeTarget();
					if (node.isDisposed()) {
						if (!deleted.contains(node))
							deleted.add(node.getUUId());
					}					
				} else {
					TreeNode node = change.getTreeNodeTarget();
					if (node.isDisposed()) {
						if (!deleted.contains(node))
							deleted.add(node.getUUId());
					} else
						created.add(node.getUUId());
				}
				i++;
			}
			
			// A deletion overrides everything else recorded for the same node.
			for (UUID uid:deleted) {
				lastchange.remove(uid);
				created.remove(uid);
			}

			// A node created in this row is reported only by its CREATE event; its attribute
			// changes are dropped.
			for (UUID uid:created) {
				lastchange.remove(uid);
			}
			
			i=0;
			Set<Integer> events = new HashSet<Integer>();
			events.addAll(lastchange.values());
			
			List<TreeNodeChangeEvent> retevents = new LinkedList<TreeNodeChangeEvent>();
			// Polling empties the shared queue, so events queued after this point wait for the
			// next outermost stopChangeRow.
			while (!getGuiChanges().isEmpty()) {
				TreeNodeChangeEvent change = getGuiChanges().poll();
				switch (change.getType()) {
				case CREATE:
					TreeNode node = change.getTreeNodeTarget();
					if (node!=null)
						retevents.add(change);
					break;
				case CHANGE:
					node = change.getTreeNodeTarget();
					try {
						if (events.contains(i)) {
							Set<String> params = changeParams.get(node.getUUId());
							Object[] args = change.getArguments();
							// The kept event's argument array is rewritten in place to carry the
							// merged key set, and node-level GUI listeners get the same merged set
							// once.
							args[1] = params;
							retevents.add(new TreeNodeChangeEvent(
									TreeNodeChangeEvent.TreeNodeChangeEventType.CHANGE, 
									node, args));
							change.getTreeNodeTarget().fireGUINodeAttributeChange(params);
						}
					} catch (NullPointerException p) {
						p.printStackTrace();
					}
					break;
				case DELETE:
					retevents.add(change);
					// Deletions also notify the node's own GUI listeners.
					change.getTreeNodeTarget().fireGUINodeDelete();
					break;
				case MOVE:
					node = change.getTreeNodeTarget();
					retevents.add(change);
				default:
					break;
				}
				i++;
			}	
			
			// GUI listeners receive a single list, and only when at least one event survived the
			// merge.
			if (retevents.size()>0) {
				for (ITreeChangeListener l:getGUIListeners()) {
					l.changed(retevents);
				}
			}
		}
	}

	/**
	 * Created lazily on first use, except in create, which sets it up front.
	 */
	public TreeLogic getTreeLogic() {
		if (tlogic==null)
			tlogic = new TreeLogic();
		return tlogic;
	}
	
	/**
	 * Instances come only from create or load. The four built-in types map type names to Java
	 * classes that createModelNode instantiates through a (TreeDB, UUID) constructor.
	 */
	private TreeDB() {

		NodeType dbroot = new NodeType("DBRoot", this);
		dbroot.setClass(TreeNode.class);
		defaultTypes.put("DBRoot", dbroot);

		NodeType nodetype = new NodeType("NodeType", this);
		nodetype.setClass(NodeType.class);
		defaultTypes.put("NodeType", nodetype);

		NodeType vnodetype = new NodeType("VirtualNode", this);
		vnodetype.setClass(VirtualNode.class);
		defaultTypes.put("VirtualNode", vnodetype);

		NodeType node = new NodeType("Node", this);
		node.setClass(TreeNode.class);
		defaultTypes.put("Node", node);

		transactionListeners = new ArrayList<ITransactionListener>();
		
		// Empty implementation, swapped in to silence a storage during transactions.
		nullDeltaListener = new IStorageDeltaListener() {
			@Override
			public void moved(UUID uuid, UUID oldParent, UUID newParent, boolean internal) {
			}
			@Override
			public void deleted(UUID uuid, boolean internal) {
			}
			@Override
			public void created(UUID uuid, boolean internal) {
			}
			@Override
			public void changed(UUID uuid, Set<String> what, boolean forceInternal) {
			}
			@Override
			public void resourceChanged(UUID uuid, String resName,boolean forceInternal) {
			}
		};

		// Turns storage events, which only carry UUIDs, into model updates; each handler runs
		// inside its own change row so the GUI events it queues are flushed together.
		storageDeltaListener = new IStorageDeltaListener() {

			// If the UUID is already cached, the cached node must match the storage description
			// exactly or IllegalStateException is thrown; a matching node means nothing to do.
			// Otherwise the node is built, added to its parent's child list, cached, made root
			// when its id is "/", and announced to listeners.
			@Override
			public void created(UUID uuid, boolean forceInternal) {
				TreeNode curNode = cache.get(uuid);
				
				NodeDesc newNodeDesc = loadNodeDescription(uuid);
				
				if (curNode != null) {
					if (!compareNodes(curNode, newNodeDesc)) {
						throw new IllegalStateException("node with uuid: "
								+ curNode.getUUId() + "("
								+ curNode.getUserFriendlyName()
								+ ") exists");
					}
					return;
				}
				startChangeRow();
				curNode = createModelNode(newNodeDesc.getUUId(), newNodeDesc
						.getParentUUId(), newNodeDesc.getId(), (String) newNodeDesc
						.getAttributes().get("_type").getValue(), newNodeDesc.getAttributes().values(),
						newNodeDesc.getChildrenUUId());

				TreeNode parent = curNode.getParent(true);
				if (parent != null) {
					// Checked first so a creation reported twice does not list the child twice.
					if (!parent.containsChildUUID(uuid)) {
						parent.addChildUUID(uuid);
					}
				}

				cache.put(uuid, curNode);
				if (curNode.getId().equals("/")) {
					assert curNode.parent == null;
					root = curNode;
				}
				
				// Changes that did not come from inside this tree make every transaction listener
				// _dispose.
				if (!forceInternal) {
					notifyExternalChange();
				}
				
				addGuiChange(new TreeNodeChangeEvent(TreeNodeChangeEvent.TreeNodeChangeEventType.CREATE,curNode, forceInternal));
				for (ITreeChangeListener l:getListeners()) 
					l.created(curNode,forceInternal);

				if (curNode instanceof Requirement)
					updateRequirementName(curNode);
				stopChangeRow();
			}

			// Storage has no id or parent for the DBRoot type, so the root gets id "/" and no
			// parent; attributes are kept sorted by key in a TreeMap.
			private NodeDesc loadNodeDescription(UUID uuid) {

				String typeName = storage.getNodeType(uuid);
				String id;
				UUID parentUUId;
				if (typeName.equals("DBRoot")) {
					id = "/";
					parentUUId = null;
				} else {
					id = storage.getNodeId(uuid);
					parentUUId = storage.getParent(uuid);
				}

				Map<String, Attribute> attributes = new TreeMap<String, Attribute>();
				for (Attribute a : storage.getAttributes(uuid))
					attributes.put(a.getKey(), a);
				
				List<UUID> childrenUUId = new ArrayList<UUID>(storage
						.getChildren(uuid));

				return new NodeDesc(uuid, parentUUId, id, attributes,
						childrenUUId);
			}

			// if node deleted externally and forced local deletion is performed
			// internal = true
			@Override
			public void deleted(UUID uuid, boolean internal) {

				// Nodes that were never loaded need no model update and are ignored.
				TreeNode node = cache.get(uuid);
				if (node==null) return;
				
				startChangeRow();
				// The description is taken before disposal so listeners still get the node's data.
				NodeDesc nodeDesc = NodeDesc.fromNode(node);

				// A parent that cannot be resolved does not stop the deletion.
				try {
					TreeNode par = node.getParent(true);
					if (par != null) par.removeChildUUID(uuid);
				} catch (RuntimeException e) {
				}
				
				// A requirement in the name index loses its "_name" attribute before the index is
				// refreshed for it.
				if (backnamecache.containsKey(uuid)) {
					node.removeAttribute("_name");
					updateRequirementName(node);
				}
				
				addGuiChange(new TreeNodeChangeEvent(
						TreeNodeChangeEvent.TreeNodeChangeEventType.DELETE, node, internal, nodeDesc));
				
				// Node listeners are told before the node leaves the cache and is marked disposed,
				// so they still see a live node.
				node.fireNodeDelete();
				
				cache.remove(uuid);
				node.setDisposed();
				if (!internal) {
					notifyExternalChange();
				}
				for (ITreeChangeListener l:getListeners())  
					l.deleted(nodeDesc, internal);
				stopChangeRow();
			}

			// A null key set means every current attribute key. The id is reread from storage; a
			// Requirement whose id changed updates dependent nodes under "_id". Attributes are
			// reloaded, clones are updated, and tree, GUI and node listeners are notified.
			@Override
			public void changed(UUID uuid, Set<String> what, boolean internal) {
				startChangeRow();
				TreeNode curNode = getNode(uuid);
				if (what==null)
					what = curNode.getAttributeKeys();

				String newId = storage.getNodeId(uuid);
				boolean neq = !(newId).equals(curNode.id);
				curNode.id = newId;
				
				if ((curNode instanceof Requirement) && (neq)) {
					((Requirement) curNode).updateTreeNodes((Requirement) curNode, "_id");
				}

				loadNodeAttributes(uuid, curNode, what);
				VirtualNode.updateClonesAttributes(curNode, curNode.getAttributes(), false);
				
				addGuiChange(new TreeNodeChangeEvent(
						TreeNodeChangeEvent.TreeNodeChangeEventType.CHANGE, curNode, internal, what));
				
				if (!internal) {
					notifyExternalChange();
				}
				
				fireNodeChange(curNode, what, internal);
				// In a non-virtual tree the change row opened above is still active, so this
				// queues a second CHANGE event that stopChangeRow merges with the first.
				fireNodeGUIChange(curNode, what, internal);
				
				if (curNode!=null) {
					curNode.fireNodeAttributeChange(what);
					curNode.fireGUINodeAttributeChange(what);
				}
				
				stopChangeRow();
			}

			// Moves the node's parent pointer and both child lists; when getNode yields null for
			// the old parent, the MOVE event and listeners receive the node's current parent
			// instead.
			@Override
			public void moved(UUID nodeUUID, UUID oldParentUUId, UUID newParentUUId, boolean internal) {
				startChangeRow();
				TreeNode node = getNode(nodeUUID);
				TreeNode newParent = getNode(newParentUUId);
				TreeNode oldParent = getNode(oldParentUUId);
				node.parent = newParentUUId;
				if (oldParent != null) 
					oldParent.removeChildUUID(nodeUUID);
				newParent.addChildUUID(nodeUUID);
				
				if (!internal) {
					notifyExternalChange();
				}
				addGuiChange(new TreeNodeChangeEvent(
						TreeNodeChangeEvent.TreeNodeChangeEventType.MOVE, 
						node, internal, oldParent == null ? node.getParent(true) : oldParent));
				
				for (ITreeChangeListener l:getListeners()) 
					l.moved(node, 
							oldParent == null ? node.getParent(true) : oldParent, 
									internal);
				stopChangeRow();
			}

			// Resource changes are ignored by the model.
			@Override
			public void resourceChanged(UUID uuid, String resName, boolean forceInternal) {
					
			}
		};
		
		latechangelisteners = new HashMap<UUID, INodeChangeListener>();
	}

	/**
	 * The overloads without a template name use EMPTY_TEMPLATE, i.e. the active template for the
	 * type.
	 */
	public TreeNode createChildNode(UUID pUUId, String id, String type) {
		return createChildNode(pUUId, id, type, EMPTY_TEMPLATE);
	}

	public TreeNode createChildNode(UUID pUUId, String id, String type, String templ) {
		UUID uuid = uuidGenerator.nextUUId();
		return createChildNode(uuid, pUUId, id, type, templ, false);
	}

	public TreeNode createChildNode(UUID uuid, UUID pUUId, String id, String type, boolean ignoreTemplate) {
		return createChildNode(uuid, pUUId, id, type, EMPTY_TEMPLATE, ignoreTemplate);
	}
	
	/**
	 * Throws IllegalArgumentException when the parent already has a child with this id. After
	 * storage creates the node, it is fetched by UUID. Template attributes are added only for keys
	 * the new node lacks; the template's own attributes are re-owned by the new node. A new
	 * Requirement also gets a reference attribute named by getDefReferenceName pointing to the
	 * reference target when that target's state is not 0.
	 */
	public TreeNode createChildNode(UUID uuid, UUID pUUId, String id, String type, String templ, boolean ignoreTemplate) {
		
		if (getNode(pUUId).findChild(id) != null) {
			throw new IllegalArgumentException("Child with id: \"" + id
					+ "\" exists in " + getNode(pUUId).getQualifiedId());
		}
		storage.createNode(pUUId, uuid, type, id);
		
		TreeNode node = getNode(uuid);
		
		TreeNode rnode = getRefTarget();
		// State 0 means the reference target is inactive, so no reference is added.
		if (getRefTargetState(rnode)==0) {
			rnode = null;
		}
		
		TreeNode template = null;
		// A null name passes to getTemplate, which returns null, so the node gets no template.
		if ((templ!=null)&&(templ.equals(EMPTY_TEMPLATE))) {
			template = getActiveTemplate(type);
		} else {
			template = getTemplate(templ);
		}
		
		boolean changed = false;
		
		if ((node!=null)&&(template!=null)&&(!ignoreTemplate)) {
			for (Attribute a:template.getAttributes().values())
				if (!node.getAttributeKeys().contains(a.getKey())) {
					changed = true;
					if (a.getOrigin().equals(template.getUUId())) {
						node.putAttribute(a.copy(node.getUUId()));
					} else 
						node.putAttribute(a.copy());
				}
		} 
		
		if ((node!=null)&&(node.getType().equals("Requirement"))&&(rnode!=null)) {
			changed = true;
			node.putAttribute(new Attribute(node.getUUId(), AttributeType.REFERENCE, 
					getDefReferenceName(), rnode.getUserFriendlyName()));
			node.getLinkAttributeValue(getDefReferenceName()).saveAttributes();
			// State 1 is single-use: after the first Requirement is linked the target is cleared,
			// while state 2 stays for further creations.
			if (getRefTargetState(rnode)==1) {
				setRefTarget(null);
				fireNodeGUIChange(rnode, new HashSet<String>() {{ add(getDefReferenceName()); }}, true);
			}
			node.saveAttributes();
		} 
		
		return node;
	}

	/**
	 * Removes descendants first, inside one change row. The index only advances when a child
	 * survived its removal: with three children, removing child 0 shrinks the list to two and
	 * child 0 is now the former child 1. VirtualNode children are deleted through their own
	 * delete; children this storage cannot load are removed through the virtual tree.
	 */
	public void removeNode(TreeNode node) {
		startChangeRow();
		int i = 0;
		while(node.sizeChildren() > i) {
			int c = node.sizeChildren();
			if (storage.canLoad(node.getChild(i).getUUId())) {
				if (node.getChild(i).getType().equals("VirtualNode")) {
					node.getChild(i).delete();
				} else
					removeNode(node.getChild(i));
			} else {
				VirtualNode.getVirtualTreeDB(this).removeNode(node.getChild(i));
			}
			// skip the child if it was not removed
			if (c == node.sizeChildren()) {
				i++;
			}
		}
		UUID uuid = node.getUUId();
		storage.remove(uuid);
		node.setDisposed();
		stopChangeRow();
	}

	/**
	 * Only asks storage; the model is updated when the storage reports the move through the moved
	 * callback.
	 */
	public void moveNode(TreeNode node, TreeNode newParent) {
		storage.moveNodeTo(node.getUUId(), newParent.getUUId());
	}

	/**
	 * Does nothing for an unchanged id; otherwise renames in storage and notifies node listeners
	 * of "_id".
	 */
	void setId(TreeNode node, String id) {
		if (!node.getId().equals(id)) {
			storage.changeNodeId(node.getUUId(), id);
			node.fireNodeAttributeChange(new HashSet<String>() {{ add("_id"); }});
		}
	}

	/**
	 * Resolved lazily; null when storage has no root yet.
	 */
	public TreeNode getRootNode() {
		if (root == null) {
			UUID rootUUID;
			if ((rootUUID = storage.getRootNode()) == null) {
				return null;
			}
			root = getNode(rootUUID);
		}
		return root;
	}

	/**
	 * Non-Requirement nodes are ignored; the name comes from Requirement.getName.
	 */
	public synchronized void updateRequirementName(TreeNode node) {
		if (!(node instanceof Requirement))
			return;
		Requirement r  = (Requirement)node;
		updateRequirementName(node.getUUId(), r.getName());
	}
	
	/**
	 * Keeps namecache and backnamecache in step. E.g. renaming U from "A" to "B" removes U from
	 * the set for "A", adds it to the set for "B" and records U→"B". An unchanged non-empty name
	 * returns early; a null new name drops U from both indexes.
	 */
	public synchronized void updateRequirementName(UUID uid, String newName) {
		String oldName = "";
		
		if (backnamecache.containsKey(uid)) {
			oldName = backnamecache.get(uid);
			if (!oldName.equals("")&&oldName.equals(newName)) 
				return;
			Set<UUID> list = namecache.get(oldName);
			list.remove(uid);
			namecache.put(oldName,list);
		}
	  
		if (newName==null) {
			backnamecache.remove(uid);
			return;
		}
			
		Set<UUID> list = namecache.get(newName);
		if (list==null) list = new HashSet<UUID>(); 
		list.add(uid);
	  
		namecache.put(newName,list);
		backnamecache.put(uid, newName);
	}
	
	public synchronized String[] getNodesByUFName(String path) {
		return getNodesByUFName(path,null);
	}
	
	/**
	 * Descends one findChild per token and returns null as soon as a step fails; with no tokens it
	 * returns the start node's own UUID.
	 */
	public UUID findNode(TreeNode node, String tokens[]) {
		TreeNode temp = node;
		int i = 0;
		while ((i<tokens.length)&&(temp!=null)) {
			temp = temp.findChild(tokens[i]);
			i++;
		}
		return (temp==null)?null:temp.getUUId();
	}

	/**
	 * The first path segment picks candidates: the child of /Requirements with that id and every
	 * requirement with that name. The remaining segments are followed from each candidate, and the
	 * UUIDs of the nodes reached are returned as strings. E.g. "R1/a/b" looks for a, then b, under
	 * each R1. Null is returned when the name is indexed with no UUIDs, and an empty array when
	 * there is no candidate. The path needs at least one non-slash segment.
	 */
	public synchronized String[] getNodesByUFName(String path, List<String> types) {
		LinkedList<TreeNode> curnodes = new LinkedList<TreeNode>();
		StringTokenizer st = new StringTokenizer(path,"/");
		String nodeId = st.nextToken();
		TreeNode rnode = getNode("/Requirements/"+nodeId);
		if (rnode!=null) 
			curnodes.add(rnode);
		
		if (namecache.containsKey(nodeId)) {
			Set<UUID> nodes = namecache.get(nodeId);
			if (nodes.size()<1) return null;
			Iterator<UUID> it = nodes.iterator();
			while (it.hasNext()) {
				UUID uid = it.next();
				TreeNode nde = getNode(uid);
				if (!curnodes.contains(nde))
					curnodes.add(nde);
			}
		}
		if (curnodes.size() == 0) return new String[]{};
		
		String[] tokens = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			tokens[i++] = st.nextToken();
		}
		
		//find
		Iterator<TreeNode> it = curnodes.iterator();
		LinkedList<String> ll = new LinkedList<String>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			UUID uid = findNode(node, tokens);
			if (uid!=null) ll.add(uid.toString());
		}
		return ll.toArray(new String[0]);
	}

	/**
	 * Serves from the cache, otherwise builds from this storage; the fallback is the base tree for
	 * a TreeInstancer storage and the virtual tree for other storages. Fails with
	 * RuntimeException("node not found") when neither has the node.
	 */
	public synchronized TreeNode getNode(UUID uuid) {
		TreeNode node = cache.get(uuid);
		if (node != null) {
			return node;
		}
		if (storage.canLoad(uuid)) {
			TreeNode n = createFromStorage(uuid,storage.getNodeType(uuid));
			// The node is cached before its links are processed, so recursive lookups that come
			// back to this UUID find it instead of rebuilding it.
			cache.put(n.getUUId(), n);
			
			if (n instanceof Requirement)
				updateRequirementName(n);
			
			// try to update local ChangeListener links
			Attribute a = n.getAttribute("_links");
			if (a!=null) {
				@SuppressWarnings("unchecked")
				ArrayList<String> links = (ArrayList<String>)a.getValue();
				// Each link entry may start with '*' and begins with the target UUID up to the
				// first '_'. The node's change listener is registered on that target; if the
				// target cannot be loaded yet, the listener is parked in latechangelisteners.
				for (String link:links) {
					if (link.startsWith("*"))
						link = link.substring(1);
					UUID uid = UUID.fromString(link.substring(0,link.indexOf('_')));
					INodeChangeListener ncl = n.getChangeListener();
					if (ncl==null) continue;
					if (!n.getUUId().equals(uid)) {
						try {
							getNode(uid).addChangeListener(ncl);
						} catch (RuntimeException re) {
							latechangelisteners.put(uid,ncl);
						}
					} else {
						n.addChangeListener(ncl);
					}
				}
			}
			
			// Attaches a listener another node parked for this UUID before it could be loaded.
			if (latechangelisteners.containsKey(uuid)) {
				n.addChangeListener(latechangelisteners.get(uuid));
				latechangelisteners.remove(uuid);
			}
			return n;
		} else if (getStorage() instanceof TreeInstancer) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				// fix for Virtual tree
				if (db.getStorage().getRootNode().equals(uuid)) {
					return (db.root==null?db.getRootNode():db.root);
				}
				if (db.getStorage().canLoad(uuid)) {
					node = db.getNode(uuid);
				} else
					throw new RuntimeException("node not found: " + uuid);
				if (node != null) {
					return node;
				}
			}
			throw new RuntimeException("node not found: " + uuid);
		} else {
			// A tree whose virtual tree is itself has nowhere else to look.
			TreeDB db = VirtualNode.getVirtualTreeDB(this);
			if (!db.equals(this))
				return db.getNode(uuid);
			throw new RuntimeException("node not found: " + uuid);
		}
	}
	
	public TreeNode getNode(String qId) {
		return getNode(qId, false);
	}
	
	/**
     * getNode returns TreeNode using path from QID. it can:
     *         HANDLE FULL NAMES
     * 1. received full name, split into components: if == 1 => works NOT FULLY
     * 2. recived correct path from root through tree : works fully correctly
     * 3. recived fully or partialy virtual path : it ignore all virtual links 
     * 
     * So getNode is UNABLE TO GET virtual nodes by their QID as defined in UVModel/makefile
     * BUT it CAN get by direct path through virtual links filter.
     */
    public TreeNode getNode(String qId, boolean rawPath) {
        if (qId.equals("/")) {
            return getRootNode();
        }
        // Non-breaking spaces are turned into plain spaces so paths copied from displayed names
        // still match.
        qId = qId.replace('\u00A0',' ');
        if (qId.startsWith("/")) {
            StringTokenizer st = new StringTokenizer(qId, "/");
            TreeNode cur = getRootNode();
            while (st.hasMoreTokens()) {
                String nodeId = st.nextToken();
                int ccount = cur.sizeRawChildren();
                // rawPath walks the raw child list, otherwise the regular one, which is what the
                // javadoc calls the virtual-link filter.
                if (!rawPath) {
                    ccount = cur.sizeChildren();
                }

                TreeNode res = null;
                // find by id or by name

                for (int i = 0; i < ccount && res == null; i++) {
                	TreeNode node = null;
                    if (rawPath)
                    	node = cur.getRawChild(i);
                    else
                    	node = cur.getChild(i);

                    // A segment matches a child's "_name" attribute or its id; the loop stops at
                    // the first child that matches either way.
                    String name  = node.getStringAttributeValue("_name");
                    if (name != null && name.equals(nodeId)) res = node;
                    if (node.getId().equals(nodeId)) res = node;
                }
                cur = res;
                if (cur == null) {
                	// A virtual tree reports a miss as null; a base tree retries the whole path in
                	// its virtual tree.
                	if (isVirtual()) return null;
                    return VirtualNode.getVirtualTreeDB(this).getNode(qId, rawPath);
                }
            }
            return cur;
        } else {
        	// Paths without a leading '/' go through getNodesByUFName. With no matches, a base
        	// tree asks its virtual tree and a virtual tree returns null; with several matches the
        	// first UUID returned is used.
        	String[] nodes = getNodesByUFName(qId);
            if (nodes == null) {
                return null; 
            } else if (nodes.length != 1) {
                if (nodes.length == 0 && !isVirtual()) {
                    return VirtualNode.getVirtualTreeDB(this).getNode(qId);
                } else if (nodes.length == 1) {
                    return VirtualNode.getVirtualTreeDB(this).getNode(nodes[0]);
                } else if (nodes.length == 0) {
                    return null;
                }
            }
             return getNode(UUID.fromString(nodes[0]));
        }
    }
	
	/**
	 * An empty change set skips the storage call.
	 */
	public void saveAttributes(UUID uuid, Set<String> changes, Collection<Attribute> attributes) {
		if (changes.isEmpty()) return;
		storage.saveAttributes(uuid,  changes, attributes);
	}
	
	/**
	 * Requirement nodes are re-indexed by name after the content is stored.
	 */
	public void setResourceContent(TreeNode node,String name,
			InputStream in, Object data) {
		storage.setResourceContents(node.getUUId(),name,in,data);
		if (node.getType().equals("Requirement")) {
			updateRequirementName(node);
		}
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
	
	public boolean startTransaction(String name) {
		return startTransaction(name,false);
	}

	/**
	 * With check set, an already running transaction yields false instead of
	 * IllegalStateException. The change row opened here stays open until commit or rollback, so
	 * GUI events of the whole transaction are delivered together. The wrapper reports to
	 * storageDeltaListener, while the wrapped storage is silenced with nullDeltaListener.
	 */
	public boolean startTransaction(String name, boolean check) {
		if (storage instanceof TransactionStorage) {
			if (check) return false;
			throw new IllegalStateException("transaction \""+getName()+"\"is started");
		}
		startChangeRow();
		TransactionStorage tStorage = new TransactionStorage(storage, getTransactionListeners());
		tStorage.setName(name);
		tStorage.setDeltaTarget(storageDeltaListener);
		if (storage instanceof ResourceStorage) {
			// Blocks, retrying every 400 ms (join on the current thread serves as a sleep), until
			// the project lock is obtained.
			while (!((ResourceStorage)storage).lockProject()) { 
				try { Thread.currentThread().join(400); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		storage.setDeltaTarget(nullDeltaListener);

		storage = tStorage;
		return true;
	}
	
	/**
	 * Without a transaction it closes the change row and throws. Otherwise the wrapper applies its
	 * changes and is silenced, the underlying storage is restored and unlocked, the change row is
	 * closed so queued GUI events go out, and storage events are reconnected; the spent wrapper is
	 * returned.
	 */
	public TransactionStorage commit() {
		if (!(storage instanceof TransactionStorage)) {
			stopChangeRow();
			throw new IllegalStateException("transaction not started");
		}
		TransactionStorage tStorage = (TransactionStorage) storage;
		tStorage.apply();
		tStorage.setDeltaTarget(nullDeltaListener);
		storage = tStorage.getStorage();
		
		if (storage instanceof ResourceStorage) {
			((ResourceStorage)storage).unLockProject();
		}
		stopChangeRow();
		storage.setDeltaTarget(storageDeltaListener);
	
		return tStorage;
	}

	/**
	 * Same restore sequence as commit after rolling the wrapper back; when no transaction is
	 * running it throws without touching the change row.
	 */
	public void rollback() {
		if (!(storage instanceof TransactionStorage)) {
			throw new IllegalStateException("transaction not started");
		}
		TransactionStorage tStorage = (TransactionStorage) storage;
		
		tStorage.rollback(tStorage);
		tStorage.setDeltaTarget(nullDeltaListener);
		storage = tStorage.getStorage();
		
		if (storage instanceof ResourceStorage) {
			((ResourceStorage)storage).unLockProject();
		}
		stopChangeRow();
		storage.setDeltaTarget(storageDeltaListener);
	}

	/**
	 * Listeners are kept on the root tree given by VirtualNode.getRootTree, so every tree in the
	 * chain shares one list.
	 */
	public void addTransactionListener(ITransactionListener l) {
		TreeDB root = VirtualNode.getRootTree(this);
		if (root.equals(this))
			transactionListeners.add(l);
		else
			root.addTransactionListener(l);
	}

	public void removeTransactionListener(ITransactionListener l) {
		TreeDB root = VirtualNode.getRootTree(this);
		if (root.equals(this))
			transactionListeners.remove(l);
		else
			root.removeTransactionListener(l);
	}

	/**
	 * A virtual tree forwards to its base tree and drops the call when there is none; a later
	 * registration replaces an earlier one of the same name.
	 */
	public void addNodeType(String name, Class<? extends TreeNode> clazz) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				db.addNodeType(name, clazz);
			}
		} else {
			NodeType nt = new NodeType(name, this); 
			nt.setClass(clazz);
			defaultTypes.put(name, nt);
		}
	}

	/**
	 * Registers under the class's simple name.
	 */
	public void addNodeType(Class<? extends TreeNode> clazz) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				db.addNodeType(clazz);
			}
		} else {
			this.addNodeType(clazz.getSimpleName(), clazz);
		}
	}

	public void addNodeTypes(Map<String, Class<? extends TreeNode>> nts) {
		if (!isVirtual) {
			for (String name : nts.keySet()) {
				this.addNodeType(name, nts.get(name));
			}
		} else {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db!=null)
				db.addNodeTypes(nts);
		}
	}

	/**
	 * Built-in types plus each child of /Types (looked up on the raw path), each cast to NodeType;
	 * a child whose id equals a built-in name replaces it in the result.
	 */
	public Map<String, NodeType> getTypes() {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return db.getTypes();
			}
		}

		Map<String, NodeType> result = new HashMap<String, NodeType>(
				defaultTypes);

		TreeNode typesNode = getNode("/Types", true);
		if (typesNode != null && typesNode.sizeChildren() > 0) {
			int num = typesNode.sizeChildren();
			for (int i = 0; i < num; i++) {
				NodeType node = (NodeType) typesNode.getChild(i);
				result.put(node.getId(), node);
			}
		}
		return result;
	}

	/**
	 * Creates the /Types folder, with type "NodeType", under the root when missing, then adds a
	 * child named after the new type.
	 */
	public void createType(NodeType newType) {
		if (isVirtual) {
			VirtualNode.getBaseTree(this).createType(newType);
		} else {
			TreeNode types = (TreeNode) getNode("/Types", true);
			if (types == null) {
				types = (TreeNode) getRootNode().createChild("Types", "NodeType",null);
			}
			TreeNode newTypeNode = types.createChild(newType
					.getName());
			newTypeNode.saveAttributes();
		}
	}

	/**
	 * Linear search over getTypes by id; null when nothing matches.
	 */
	public NodeType getNodeType(String name) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return db.getNodeType(name);
			}
		}
		for (NodeType type : (this.getTypes()).values()) {
			if (type.getId().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Returns false only when /Types is missing.
	 */
	public boolean removeType(String typeName) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return db.removeType(typeName);
			}
		}
		TreeNode types = (TreeNode) getNode("/Types",
				true);
		if (types == null) {
			return false;
		}
		TreeNode n = (TreeNode) types
				.findChild(typeName);
		n.delete();
		return true;
	}

	/**
	 * The delta listener is attached before the root is created, so the root's creation event
	 * already reaches the new model.
	 */
	public static TreeDB create(String name, ITreeStorage storage,
			IUUIDGenerator uuidGenerator) {
		TreeDB newDB = new TreeDB();
		newDB.uuidGenerator = uuidGenerator;
		storage.createStorage(name);
		storage.setDeltaTarget(newDB.storageDeltaListener);
		newDB.storage = storage;
		UUID uuid = uuidGenerator.nextUUId();
		storage.createNode(null, uuid, "DBRoot", "/");
		newDB.tlogic = new TreeLogic();
		return newDB;
	}

	public static TreeDB create(String name, ITreeStorage storage) {
		return create(name, storage, new DefaultUUIDGenerator());
	}

	/**
	 * An existing delta target on the storage is kept; only a storage without one gets this tree's
	 * listener.
	 */
	public static TreeDB load(ITreeStorage storage, IUUIDGenerator uuidGenerator) {
		TreeDB newDB = new TreeDB();
		newDB.uuidGenerator = uuidGenerator;
		if (storage.getDeltaTarget() == null) {
			storage.setDeltaTarget(newDB.storageDeltaListener);
		}

		newDB.storage = storage;
		return newDB;
	}
	
	/**
	 * Walks the whole tree depth first, which loads every node, and indexes each Requirement by
	 * name.
	 */
	public void updateRequirementsNames() {
		DeepFirstTreeWalker tw = new DeepFirstTreeWalker(getRootNode());
		Iterator<TreeNode> it = tw.iterator();
		while (it.hasNext()) {
			TreeNode tn = it.next();
			if (tn.getType().equals("Requirement")) {
				updateRequirementName(tn);
			}
		}		
	}
	
	public static TreeDB load(ITreeStorage storage) {
		return load(storage, new DefaultUUIDGenerator());
	}

	/**
	 * Virtual trees register with their base tree so notifications from the base reach the
	 * listener.
	 */
	public boolean addListener(ITreeChangeListener listener) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db!=null) {
				return db.addListener(listener);
			}
		}
		return listeners.add(listener);
	}
	
	public boolean removeListener(ITreeChangeListener listener) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db!=null) {
				return db.removeListener(listener);
			}
		}
		return listeners.remove(listener);
	}
	
	/**
	 * Returns an unmodifiable view of the live list, not a copy.
	 */
	public List<ITreeChangeListener> getListeners() {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return db.getListeners();
			}
		}
		return Collections.<ITreeChangeListener>unmodifiableList(listeners);
	}

	public List<ITreeChangeListener> getGUIListeners() {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return db.getGUIListeners();
			}
		}
		return Collections.<ITreeChangeListener>unmodifiableList(guilisteners);
	}

	public boolean addGUIListener(ITreeChangeListener listener) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db!=null) {
				return db.addGUIListener(listener);
			}
		}
		return guilisteners.add(listener);
	}
	
	public boolean removeGUIListener(ITreeChangeListener listener) {
		if (isVirtual) {
			return VirtualNode.getBaseTree(this).removeGUIListener(listener);
		}
		return this.guilisteners.remove(listener);
	}
	
	/**
	 * Only this instance's own list is used, not the root tree's.
	 */
	private void notifyExternalChange() {
		for (ITransactionListener tl : transactionListeners) {
			tl._dispose();
		}
	}

	/**
	 * Two nodes match when UUID, parent (both null or equal), id, attribute keys and weakEquals of
	 * the values, and children agree. Children are compared as multisets, ignoring order: [a, b]
	 * matches [b, a].
	 */
	private boolean compareNodes(TreeNode node, NodeDesc nodeDesc) {
		if (!node.getUUId().equals(nodeDesc.getUUId())) {
			return false;
		}

		UUID nodeParentUUId = node.getParentUUId();
		UUID descParentUUId = nodeDesc.getParentUUId();

		if (nodeParentUUId == null && descParentUUId != null
				|| nodeParentUUId != null && descParentUUId == null) {
			return false;
		}
		if (nodeParentUUId != null && descParentUUId != null
				&& !nodeParentUUId.equals(descParentUUId)) {
			return false;
		}

		if (!node.getId().equals(nodeDesc.getId())) {
			return false;
		}

		Map<String, Attribute> oldMap = node.getAttributes();
		Map<String, Attribute> newMap = new HashMap<String, Attribute>(nodeDesc
				.getAttributes());
		for (Iterator iterator = oldMap.keySet().iterator(); iterator.hasNext();) {
			String attr_key = (String) iterator.next();

			Attribute oldAttr = oldMap.get(attr_key);
			Attribute newAttr = null;

			if (!newMap.containsKey(attr_key)) {
				// key doesn't exists in new tree
				return false;
			}
			newAttr = newMap.remove(attr_key);

			if (oldAttr == null && newAttr != null
					|| oldAttr != null && newAttr == null) {
				return false;
			}

			if (!(oldAttr == null || newAttr == null || oldAttr.weakEquals(newAttr))) {
				return false;
			}
		}
		
		if (!newMap.isEmpty()) {
			return false;
		}
		
		List<UUID> oldList = node.getChildrenUUIds();
		List<UUID> newList = new ArrayList<UUID>(nodeDesc.getChildrenUUId());
		
		for(UUID uuid:oldList) {
			if (!newList.contains(uuid)) {
				return false;
			} else {
				newList.remove(uuid);
			}
		}
		if (!newList.isEmpty())
			return false;
		return true;
	}

	private void loadNodeAttributes(UUID uuid, TreeNode node, Set<String> what) {
		Collection<Attribute> newAttributes;
		newAttributes = storage.getAttributes(uuid);
		applyNodeAttributes(node, newAttributes, what);
	}
	
	/**
	 * For a Requirement whose "_locations" changed, Location nodes that were dropped or added get
	 * their labels reset: old [A, B] and new [B, C] leave A in oldLocs and set fNewLoc for C, so
	 * A, B and C are reset. Around the update each changed key gets reactBeforeAttributeChange
	 * with its first old attribute, then reactAfterAttributeChange with old and new; a key that
	 * vanished gets null as new.
	 */
	@SuppressWarnings("unchecked")
	private void applyNodeAttributes(TreeNode node, Collection<Attribute> newAttributes, Set<String> what) {
		if (node instanceof Requirement) {
			Requirement req = (Requirement)node;
			String oldName = req.getName();
			String newName = null;
			List<String> oldLocs = new ArrayList<String>(req.getLocationQIds());
			List<String> newLocs = null;
			boolean locremoved = false;
			if (what.contains("_locations")||what.contains("_name")) {
				for (Attribute attr:newAttributes) {
					if (attr.getKey().equals("_locations")) {
						Object val = attr.getValue();
						if (val instanceof List<?>)
							newLocs = new ArrayList<String>((List<String>)val);
					} else if (attr.getKey().equals("_name")) {
						newName = (String) attr.getValue();
					}
				}
				if (what.contains("_locations")&&(newLocs==null)) {
					locremoved = true;
				}
			}
			boolean fNewLoc = false;
			if (newLocs!=null) {
				for (String newLoc:newLocs) {
					if (!oldLocs.remove(newLoc))
						fNewLoc = true;
				}
			}
			if (fNewLoc||(!oldLocs.isEmpty())) {
				for (String  oldLoc:oldLocs) {
					TreeNode locNode = getNode(oldLoc);
					if (locNode instanceof Location) {
						((Location)locNode).resetLabel();
					}
				}
				if (newLocs!=null) {
					for (String  newLoc:newLocs) {
						TreeNode locNode = getNode(newLoc);
						if (locNode instanceof Location) {
							((Location)locNode).resetLabel();
						}
					}
				}
			}
		}
		
		Map<String, List<Attribute>> oldAttributes = null;
		// Each key's list is copied, because updateNodeAttributes modifies the node's lists in
		// place.
		if (node.attributes!=null) {
			oldAttributes = new HashMap<String, List<Attribute>>();
			for (Map.Entry<String, List<Attribute>> e : node.attributes.entrySet())
				oldAttributes.put(e.getKey(), new ArrayList<Attribute>(e.getValue()));
		}
		if (oldAttributes!=null)
			for(String s:what) {
				if (oldAttributes.containsKey(s)) {
					List<Attribute> attrs = oldAttributes.get(s);
					if (!attrs.isEmpty())
						node.reactBeforeAttributeChange(s,attrs.get(0));
				}
			}
		
		updateNodeAttributes(node, newAttributes, what);
		
		Set<String> keys = new HashSet<String>(oldAttributes.keySet());
		for (Attribute attribute : newAttributes) {
			if (what.contains(attribute.getKey())) {
				Attribute old = null;
				if ((oldAttributes.containsKey(attribute.getKey()))&&
						(oldAttributes.get(attribute.getKey()).size()>0)) {
					old = oldAttributes.get(attribute.getKey()).get(0);
				} 
				node.reactAfterAttributeChange(attribute.getKey(),old,attribute);
			}
			keys.remove(attribute.getKey());
		}
		
		for(String s:keys) {
			if (what.contains(s)) {
				Attribute old = null;
				if ((oldAttributes.containsKey(s))&&
						(oldAttributes.get(s).size()>0)) {
					old = oldAttributes.get(s).get(0);
				} 
				node.reactAfterAttributeChange(s,old,null);
			}
		}
		
	}

	/**
	 * Refreshes every key the node has or storage has, so keys missing from storage are removed.
	 */
	public void updateNodeAttributes(TreeNode node) {
		Set<String> keys = new HashSet<String>(node.getAttributeKeys());
		Collection<Attribute> stA = storage.getAttributes(node.getUUId());
		for(Attribute a:stA) {
			keys.add(a.getKey());
		}
		updateNodeAttributes(node, stA, keys);
	}

	/**
	 * Attributes are layered in order: those of the clone parent, then inherited parent attributes
	 * other than LOCAL ones and "__" keys, then the node's stored attributes for the keys in what.
	 * A stored attribute first removes the top attribute when that one isMoreVisible. Keys in what
	 * that storage no longer has are removed as the node's own.
	 */
	private void updateNodeAttributes(TreeNode node, Collection<Attribute> newAttributes, Set<String> what) {
		HashSet<String> removeKeys = new HashSet<String>(node.attributes.keySet());
		UUID uid = node.getParentUUId(true);
		// True for the root and also for its direct children, whose attributes are stored raw
		// without inheritance or propagation.
		boolean isRoot = (uid==null)||uid.equals(storage.getRootNode());
		TreeNode basenode = node.getCloneParent();
		if (basenode != null) {
			for(String s:what) {
				if (basenode.getAttributes().containsKey(s)) {
					for(Attribute a:basenode.attributes.get(s)) {
						node.putAttribute(a,true,false);
					}
				}
			}
		}
		if (!isRoot) {
			TreeNode par = node.getParent(true);
			for(String s:what) {
				if (par.getAttributes().containsKey(s)) {
					for(Attribute a:par.attributes.get(s)) {
						if (!a.getKey().startsWith("__")) {
							if (a.getAvailability()==Attribute.ParameterAvailability.LOCAL)
								continue;
							node.putAttribute(a,true,false);
						}
					}
				}
			}
		}
		
		Set<TreeNode> settoup = new HashSet<TreeNode>();
		for (Attribute a : newAttributes) {
			if (!what.contains(a.getKey()))
				continue;
			
			if (node.attributes.containsKey(a.getKey())&&(node.attributes.get(a.getKey()).size()>0)) {
				if (node.attributes.get(a.getKey()).get(0).isMoreVisible(a,node.getUUId())) {
					node.removeAttribute(node.attributes.get(a.getKey()).get(0).getOrigin(), a.getKey(), false, true);
				} 
			}
			removeKeys.remove(a.getKey());
			if (isRoot||a.getKey().startsWith("__")) { // for root - store without any recalculations
				node.rawPutAttribute(a);
			} else {
				node.putAttribute(a, true, false);
				// Collects nodes affected by propagation so they are saved once after the loop.
				settoup.addAll(node.propogateAttributeChange(a));
			}
		}
		// put saving changes to show attribute change correctly
		for (TreeNode nd:settoup)
			nd.saveAttributes();
		for (String key:removeKeys) {
			if (!what.contains(key)) 
				continue;
			node.removeAttribute(node.getUUId(), key, true, false);
		}
		if (node instanceof Requirement) {
			updateRequirementName((Requirement)node);
		}
	}

	public IUUIDGenerator getUuidGenerator() {
		return uuidGenerator;
	}

	public ITreeStorage getStorage() {
		return storage;
	}
	
	/**
	 * Virtual trees consult their base tree's built-in types.
	 */
	private boolean defaultTypesContainsKey(String typeName) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return  db.defaultTypesContainsKey(typeName);
			}
		}
		return  defaultTypes.containsKey(typeName);
	}

	private NodeType defaultTypesGet(String typeName) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				return  db.defaultTypesGet(typeName);
			}
		}
		return  defaultTypes.get(typeName);
	}

	/**
	 * A built-in type is instantiated reflectively through its (TreeDB, UUID) constructor; a
	 * failure is printed and an unknown type falls back to a plain TreeNode. The node is cached
	 * before attributes are applied, so lookups reaching it during inheritance find it.
	 */
	private TreeNode createModelNode(UUID uuid, UUID puuid, String id,
			String typeName, Collection<Attribute> attributes,
			Collection<UUID> children) {
		TreeNode result = null;


		if (defaultTypesContainsKey(typeName)) {
			NodeType nt = defaultTypesGet(typeName);
			try {
				Class[] treeNodeArgs = new Class[]{TreeDB.class, UUID.class}; 
				result = (TreeNode) nt.getTypeClass().getConstructor(treeNodeArgs).newInstance(this, uuid);
				result.setType(typeName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		if (result == null) {
			result = new TreeNode(this, uuid);
			result.setType(typeName);
		}

		result.id = id;

		result.parent = puuid;

		cache.put(uuid, result);
		
		Set<String> keys = new HashSet<String>();
		for (Attribute a:attributes)
			keys.add(a.getKey());

		updateNodeAttributes(result, attributes, keys);
		// init true sets the child list without firing a change.
		updateNodeChildren(result, children, true);
		
		return result;
	}

	public void updateNodeChildren(TreeNode result) {
		updateNodeChildren(result, false);
	}
	
	/**
	 * Rereads the child UUIDs from storage and, unless init is set, fires an "_id" change so
	 * listeners refresh.
	 */
	public void updateNodeChildren(TreeNode result, boolean init) {
		if ((result!=null) && (storage.canLoad(result.getUUId())) 
				&& (storage.getChildren(result.getUUId())!=null)) {
			updateNodeChildren(getNode(result.getUUId()), storage.getChildren(result.getUUId()), init);
		}
	}

	private void updateNodeChildren(TreeNode result, Collection<UUID> children, boolean init) {
		List<UUID> ids = new ArrayList<UUID>(children);
		result.setChildrenUUIDs(ids);
		if (!init) {
			fireNodeChange(result, new HashSet<String>() {{ add("_id"); }}, true);
		}
	}

	/**
	 * DBRoot gets id "/" and no parent; a non-root node without an id in storage yields null.
	 */
	private TreeNode createFromStorage(UUID uuid, String typeName) {
		UUID puuid;

		String id;
		if (typeName.equals("DBRoot")) {
			id = "/";
			puuid = null;
		} else {
			id = storage.getNodeId(uuid);
			puuid = storage.getParent(uuid);
		}

		Collection<Attribute> attributes = storage.getAttributes(uuid);
		Collection<UUID> children = storage.getChildren(uuid);
		
		if (id == null) return null;
		
		TreeNode result = createModelNode(uuid, puuid,
				id, typeName, attributes, children);

		if (result.getId().equals("/")) {
			assert result.parent == null;
			root = result;
		}

		return result;
	}

	/**
	 * Delivered immediately, not batched in a change row; a virtual tree forwards to its base when
	 * curNode is given.
	 */
	public void fireNodeChange(TreeNode curNode, Set<String> params, boolean internal) {
		if (isVirtual && (curNode!=null)) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) { 
				db.fireNodeChange(curNode, params, internal);
			}
		} else {
			for(ITreeChangeListener l:listeners) {
				l.changed(curNode, params, internal);
			}
		}
	}

	/**
	 * Only "TestStepLinks" is restricted, to "TestPurpose"; every other link kind gets the shared
	 * static list instance.
	 */
	public List<String> getLinkToTypeFilter(String linktype) {
		if (linktype.equals("TestStepLinks")) {
			ArrayList<String> a = new ArrayList<String>();
			a.add("TestPurpose");
			return a;
		}
		return TreeDB.typeFilter;
	}

	public List<String> getRelatedLinkTo() {
		ArrayList<String> a = new ArrayList<String>();
		a.add("TestStepLinks");
		return a;
	}
	
	/**
	 * Union of the filters of all related link kinds, here ["TestPurpose"].
	 */
	public List<String> getLinkToTypeFilter() {
		List<String> types = new ArrayList<String>();
		List<String> lt = getRelatedLinkTo();
		for (String s:lt) {
			types.addAll(getLinkToTypeFilter(s));
		}
		return types;
	}

	public void updateLinks(TreeNode node, String attrname) {
		updateLinks(node, attrname, false);
	}
	
	public void updateLinks(TreeNode node,String attrname, boolean removeHiddenLinks) {
	}

	/**
	 * Outside a change row GUI listeners are called at once; inside one, a CHANGE event is queued
	 * for stopChangeRow to merge.
	 */
	public void fireNodeGUIChange(TreeNode curNode, Set<String> attrs, boolean internal) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				db.fireNodeGUIChange(curNode, attrs, internal);
			}
		} else { 
			if (activeChangesRowsCount==0) {
				for(ITreeChangeListener l:this.getGUIListeners()) {
					l.changed(curNode, attrs, internal);
				}
			} else {
				addGuiChange(new TreeNodeChangeEvent(
							TreeNodeChangeEvent.TreeNodeChangeEventType.CHANGE, 
							curNode, 
							internal, attrs));
			}
		}
	}
	
	private void addGuiChange(TreeNodeChangeEvent treeNodeChangeEvent) {
		if (isVirtual) {
			TreeDB db = VirtualNode.getBaseTree(this);
			if (db != null) {
				db.addGuiChange(treeNodeChangeEvent);
				return;
			}
		}
		guichanges.add(treeNodeChangeEvent);
	}

	public IStorageDeltaListener getDeltaTarget() {
		return storageDeltaListener;
	}
	
	private LinkResolver lr = null;
	
	/**
	 * A virtual tree does not cache the resolver and asks its base each time; with no base it
	 * returns null.
	 */
	public LinkResolver getLinkResolver() {
		if (lr==null) {
			if (isVirtual) {
				TreeDB db = VirtualNode.getBaseTree(this);
				if (db != null) {
					return db.getLinkResolver();
				}
			} else
				this.lr = new LinkResolver();
		}
		return lr;
	}

	/**
	 * A base tree also counts nodes loaded in its virtual tree.
	 */
	public boolean isLoaded(UUID uid) {
		if (cache.containsKey(uid)||(!isVirtual()&&
				VirtualNode.getVirtualTreeDB(this).isLoaded(uid))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Target node for new requirements' default references; its state cycles through 0, 1 and 2 in
	 * setRefTarget.
	 */
	private TreeNode refTarget;
	private int refTargetState = 0;

	public TreeNode getRefTarget() {
		return refTarget;
	}

	/**
	 * A node that is not the current target always reads 0.
	 */
	public int getRefTargetState(TreeNode node) {
		if ((refTarget!=null)&&refTarget.equals(node))
			return refTargetState;
		return 0;
	}



	/**
	 * With no target, a node starts at state 1. Setting the same node again steps 1→2→0→1 and
	 * keeps it as target even at 0. Setting any other node, or null, while a target exists clears
	 * both and returns without writing "_refTarget". Otherwise the target's qualified id, or an
	 * empty string for null, is saved on the root.
	 */
	public void setRefTarget(TreeNode node) {
		if (refTarget==null) {
			refTargetState = (node==null?0:1);
		} else if (!refTarget.equals(node)) {
			refTargetState = 0;
			refTarget = null;
			return;
		}
		
		if ((refTarget!=null)&&refTarget.equals(node)) {
			refTargetState=(refTargetState + 1) % 3;
		}
		
		this.refTarget = node;
		getRootNode().putAttribute(
				new Attribute(getRootNode(), AttributeType.STRING, "_refTarget", node==null?"":node.getQualifiedId()));
		getRootNode().saveAttributes();
	}
	
	/**
	 * Needs a loaded root; "elaborates" is the default when the root has no DEFAULT_REFERENCE_NAME
	 * attribute.
	 */
	public String getDefReferenceName() {
		Attribute a = root.getAttribute(DEFAULT_REFERENCE_NAME);
		if (a != null) {
			return a.getValue().toString();
		}
		return "elaborates";
	}

	/**
	 * The state regardless of which node is the target.
	 */
	public int getGlobalRefTargetState() {
		return refTargetState;
	}
	
	public List<ITransactionListener> getTransactionListeners() {
		TreeDB root = VirtualNode.getRootTree(this);
		if (root.equals(this))
			return transactionListeners;
		else
			return root.getTransactionListeners();
	}

	/**
	 * Built from storage by recursing through parents; the root adds nothing, so node "b" under
	 * "a" under the root gives "/a/b". A null or unloadable UUID gives "".
	 */
	public String getQualifiedId(UUID origin) {
		if ((origin==null)||!getStorage().canLoad(origin))
			return "";
		String id = getStorage().getNodeId(origin);
		if (id.equals("/")) return "";
		return getQualifiedId(getStorage().getParent(origin))+"/"+id;
	}

	/**
	 * Not batched: node GUI listeners and tree GUI listeners are called at once, always with
	 * internal set to true.
	 */
	public void fireNodeGUIRemoved(TreeNode node, boolean b) {
		node.fireGUINodeDelete();
	
		for(ITreeChangeListener inc:getGUIListeners()) {
			inc.deleted(node.toNodeDesc(), true);
		}
	}

	/**
	 * On by default: false only when the attribute exists and is neither the string "true" nor
	 * Boolean true.
	 */
	private boolean getSortByLocationsState() {
		if (getRootNode()==null)
			return true;
		Attribute a = getRootNode().getAttribute("_sort_by_locations");
		if ((a!=null)&&(!a.getValue().equals("true"))&&(!a.getValue().equals(true)))
			return false;
		return true;
	}
	
	private boolean getSortSeparatorState() {
		if (getRootNode()==null)
			return true;
		Attribute a = getRootNode().getAttribute("_separate_types_in_sort");
		if ((a!=null)&&(!a.getValue().equals("true"))&&(!a.getValue().equals(true)))
			return false;
		return true;
	}
	
	/**
	 * Off by default: true only when the attribute is the string "true" or Boolean true.
	 */
	private boolean getSortByIndexState() {
		if (getRootNode()==null)
			return true;
		Attribute a = getRootNode().getAttribute("_sort_by_index");
		if ((a!=null)&&((a.getValue().equals("true"))||(a.getValue().equals(true))))
			return true;
		return false;
	}
	
	/**
	 * Sorting by locations takes precedence over sorting by index.
	 */
	public SortingMethod getSortingMehod() {
		if (this.getSortByLocationsState()) 
			return SortingMethod.BY_LOCATIONS;
		if (this.getSortByIndexState())
			return SortingMethod.BY_INDEX;
		return SortingMethod.BY_NAMES;
	}

	/**
	 * Joins the three flags; with no attributes set the result is "true_false_true".
	 */
	public String getSortingString() {
		return this.getSortByLocationsState()+"_"+
				this.getSortByIndexState()+"_"+
				this.getSortSeparatorState();
	}
	
	/**
	 * Any failure to resolve the path, such as "node not found", yields null.
	 */
	public String getFullName(String targetQID) {		
		try {
			return getFullName(getNode(targetQID));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * In full-name mode the user-friendly name is used; otherwise Requirement.getFullName builds
	 * the name.
	 */
	public String getFullName(TreeNode node) {
		if (node==null) {
			return null;
		}
		if (getFullNameMode()) {
			return node.getUserFriendlyName();
		} else {
			return Requirement.getFullName(node, this);
		}		
	}
}
