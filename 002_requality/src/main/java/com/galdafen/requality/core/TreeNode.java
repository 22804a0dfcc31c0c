package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.Attribute.ParameterAvailability;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.handlers.copypaste.CopyPasteHelper;
import com.galdafen.requality.eclipse.handlers.copypaste.PasteIntoHandler;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class TreeNode implements Iterable<TreeNode> {

	public static final String ATTR_TYPE = "_type";
	public static final String ATTR_NAME = "_name";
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
	private UUID uuid;
	private final TreeDB db;
	protected String id;
	UUID parent;
	protected List<UUID> children = new ArrayList<UUID>();
	protected List<UUID> outchildren = null;
	Map<String, List<Attribute>> attributes = new LinkedHashMap<String, List<Attribute>>();
	private boolean disposed = false;
	private Map<String, Set<String>> dependencies = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> rdependencies = new HashMap<String, Set<String>>();
	private Map<String, TreeNode> linkCahce = new HashMap<String, TreeNode>();
	private Map<String, String> linkExpr = new HashMap<String, String>();
	private Map<TreeNode, Map<String, INodeChangeListener>> revlinks = null;
	protected Index index;
	private List<INodeChangeListener> listenerList;
	private List<INodeChangeListener> guilistenerList;
	
	protected void saveRevLinks() {
		// entries are stored as "<qualified id or uuid>|<attribute key>"
		List keys = new ArrayList<String>();
		// Persists the reverse links as one LIST attribute so getRevertLinks can rebuild them
		// after a reload; each entry is "<id>|<key>", where a virtual node is written by qualified
		// path because its UUID is not used to look it up again.
		for (TreeNode node : revlinks.keySet()) {
			for (String s : revlinks.get(node).keySet()) {
				keys.add( ((node.isVirtual()?node.getQualifiedId():node.getUUId())+"|"+s)); 
			}
		}
		putAttribute(new Attribute(this, AttributeType.LIST,ATTR_REVLINKS,new ListValue(AttributeType.STRING,keys)));
	}
	
	/**
	 * Builds the listener that this node registers on a node linking to it; when that node is
	 * deleted, or is moved or changed so the stored link expression no longer resolves to this
	 * node, the link is dropped on both sides and the listener removes itself.
	 */
	private INodeChangeListener formRevChangeListener(final TreeNode revowner, final String key) {
		
		return new INodeChangeListener() {
			@Override
			public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent) {
				if (!correct(TreeNode.this,key)) removeLink();
			}		
			
			@Override
			public void deleted(TreeNode source) {				
					removeLink();
			}
			
			// Clears the owner's cached target and expression before dropping the reverse entry,
			// so a later resolveLink resolves the expression again instead of returning a stale
			// target.
			private void removeLink() {
				revowner.linkCahce.remove(key);
				revowner.linkExpr.remove(key);
				TreeNode.this.removeRevLink(TreeNode.this, key);
				TreeNode.this.removeChangeListener(this);
				TreeNode.this.saveAttributes();
			}
			
			@Override
			public void attributeChange(TreeNode source, String what) {
				if (!correct(source,key)) {
					removeLink();
				}
			}
			
			private boolean correct(TreeNode source, String savedName) {
				return db.getLinkResolver().verify(TreeNode.this, revowner.linkExpr.get(savedName));
			}
		};
	}

	/**
	 * Adds a reverse link only once per (node, key) pair; the listener is registered and the
	 * attribute saved just on the first add, so repeated resolves do not stack listeners.
	 */
	protected void addRevLink(TreeNode node, String key) {
		revlinks = getRevertLinks();
		if (!revlinks.containsKey(node)) revlinks.put(node, new HashMap<String, INodeChangeListener>());
		if (!revlinks.get(node).containsKey(key)) {
			revlinks.get(node).put(key, formRevChangeListener(node, key));
			node.addChangeListener(revlinks.get(node).get(key));
			saveRevLinks();
		}
	}

	/**
	 * Unregisters the listener before forgetting it; doing it the other way round would leave a
	 * listener on the node with no way to reach it.
	 */
	protected void removeRevLink(TreeNode node,String key) {
		revlinks = getRevertLinks();
		if ((revlinks.containsKey(node))&&(revlinks.get(node).containsKey(key))) {
			node.removeChangeListener(revlinks.get(node).get(key));
			revlinks.get(node).remove(key);
			saveRevLinks();
		}
	}


	@SuppressWarnings("unchecked")
	public Map<TreeNode, Map<String, INodeChangeListener>> getRevertLinks() {
		if (revlinks == null) {
			// The map is built lazily from the saved "__revlinks" entries; an entry is kept only
			// if its node still resolves and that node's link attribute still points back at this
			// node, so stale entries are silently dropped.
			List pairs = getListAttributeValue(ATTR_REVLINKS);
			revlinks = new HashMap<TreeNode, Map<String, INodeChangeListener>>();
			if (pairs != null)
				for (Object o: pairs) {
					String s = (String)o;
					// An entry without "|" makes indexOf return -1 and substring throw here,
					// outside the try block.
					String path = s.substring(0, s.indexOf("|"));
					
					TreeNode node = null;
					// either a qualified path or a uuid
					try {
						// A path starting with "/" is looked up as a qualified id; anything else
						// must parse as a UUID, and a parse or lookup failure leaves node null so
						// the entry is skipped.
						if (path.startsWith("/"))
							node = db.getNode(path);
						else
							node = db.getNode(UUID.fromString(path));
					} catch (Exception e) {						
					}
					
					String key = s.substring(s.indexOf("|")+1);
					if (node!=null) {
						TreeNode linked = node.getLinkAttributeValue(key);
						if (linked != null)
						if (linked.getUUId().equals(getUUId())) {
							if (!revlinks.containsKey(node))
								revlinks.put(node, new HashMap<String, INodeChangeListener>());
							revlinks.get(node).put(key, formRevChangeListener(node, key));
						}
					}
				}	
		}
		return revlinks;
	}

	
	/**
	 * The membership check runs against the raw children, but the visible list is rebuilt first
	 * when it has been invalidated.
	 */
	protected boolean containsChildUUID(UUID uid) {
		synchronized (children) {
			if (outchildren == null)
				getChildrenUUIds();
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
	 * Any change to the raw children invalidates the cached visible list and pushes the change to
	 * the clones.
	 */
	protected void addChildUUID(UUID uid) {
		synchronized (children) {
			children.add(uid);
			outchildren = null;
			VirtualNode.updateClonesChildren(this);
		}
	}
	/**
	 * When the UUID is in the cached visible list it is removed from there directly; otherwise the
	 * cache is dropped and rebuilt on the next read.
	 */
	protected void removeChildUUID(UUID uid) {
		synchronized (children) {
			children.remove(uid);
			if ((outchildren!=null)&&(outchildren.contains(uid))) outchildren.remove(uid);
			else outchildren = null;
			VirtualNode.updateClonesChildren(this);
		}
	}
	
	/**
	 * The list is copied, so later changes to the caller's list do not reach this node.
	 */
	public void setChildrenUUIDs(List<UUID> newChildren) {
		synchronized (children) {
			this.children=new ArrayList<UUID>(newChildren);
			this.outchildren=null;
		}
	}
	
	public String getGroup() {
		return NODE_GROUP;
	}

	public boolean isVirtual() {
		if (db==null) return false;
		return db.isVirtual();
	}

	public String getError() {
		if (db.getStorage() instanceof TreeInstancer)		
		db.updateNodeAttributes(this);		
		String s = getStringAttributeValue(ATTR_ERROR);
		if (s!=null) return s;
		return "";
	}
	
	/**
	 * With a null UUID a random one is generated. An index is derived from the id only when
	 * neither "_index" nor "_order" exists; otherwise getIndex builds it lazily.
	 */
	public TreeNode(TreeDB db, UUID uuid ) {		
		if (uuid==null) uuid=UUID.randomUUID();		
		this.uuid = uuid;
		this.db = db;
		this.disposed = false;
		String indexStr = (String)getAttributeValue("_index");
		Attribute a = getAttribute("_order");
		String id = getId();
		if ((indexStr==null)&&(a==null)&&(id!=null)) { 
			index = Index.create(id);
		}	
	}

	/**
	 * An empty predicate removes the stored attribute and then stores an empty one again through
	 * the private overload.
	 */
	public void setPredicate(String pred) {
		if (pred.equals(""))	removeAttribute(ATTR_PREDICATE);
		setPredicate(pred,false);
	}
	
	/**
	 * On a virtual node the attribute's origin is this node only if the predicate was already
	 * changed locally; otherwise the origin is the clone parent, so the value is treated as
	 * inherited from it. Without a clone parent the origin falls back to this node's UUID and the
	 * predicate counts as unchanged.
	 */
	private void setPredicate(String pred, boolean temp) {
		boolean changed = true;
		UUID uid = null;
		if (this.isVirtual()) {
			uid = getCloneParentUUId();
			Map<String, Attribute> attrs = 
					VirtualNode.getVirtualStorage(getTreeDB()).getChangedAttributes(uuid);
			if (attrs!=null)
				changed = attrs.containsKey(ATTR_PREDICATE);
			if (uid == null) {
				changed = false;
				uid = uuid;
			}
		}
		putAttribute(new Attribute((changed?uuid:uid), AttributeType.STRING, ATTR_PREDICATE, pred,pred));
	}

	/**
	 * Predicates are ANDed from the root down, each wrapped in parentheses; for example a parent
	 * "a>1" and own "b" give "(a>1) && (b)". An empty side is dropped rather than producing "() &&
	 * (...)".
	 */
	public String getPredicate() {
		String pred = (String)getAttributeValue(ATTR_PREDICATE); 
		if (pred==null) pred = "";		
		String fullpred = pred.toString();		
		TreeNode node =  getParent(true);
		if (node!=null) { 
			pred = node.getPredicate();
			if (!pred.equals("")) {
				if (!fullpred.equals("")) fullpred = "("+pred.toString()+") && ("+fullpred+")";
				else fullpred = pred.toString();
			}
		}
		if (this.isVirtual()) {		
			TreeDB db = getTreeDB();
			// This call runs only for its side effect of making sure the virtual tree exists
			// before the clone parent is read.
			if (!db.isVirtual()) VirtualNode.getVirtualTreeDB(db);			
			// For a clone the clone parent's full predicate is ANDed in front of the rest.
			if (getCloneParentUUId() != null) {
				pred = getCloneParent().getPredicate();
				if (!pred.equals("")) {
					if (!fullpred.equals("")) fullpred = "("+getCloneParent().getPredicate()+") && ("+fullpred+")";
					else fullpred = pred;
				}
			}	
		}
		return fullpred;
	}

	public TreeNode getCloneParent() {
		UUID uid = VirtualNode.getVirtualStorage(db).getCloneParent(uuid);
		if (uid==null) return null;
		return VirtualNode.getVirtualTreeDB(db).getNode(uid);
	}
	
	public UUID getCloneParentUUId() {
		return VirtualNode.getVirtualStorage(db).getCloneParent(uuid);
	}
	
	public void setType(String type) {
		this.rawPutAttribute(new Attribute(this.uuid, AttributeType.STRING,ATTR_TYPE, type));
	}

	public final UUID getUUId() {
		return uuid;
	}
	
	public void setId(String id) {
		// Character 160 (non-breaking space) is replaced by an ordinary space so ids typed or
		// pasted with it still match in findChild and createChild.
		id = id.replace((char)160,' ');
		db.setId(this, id);
		updateTreeNodes(this,"_id");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return (String)getAttributeValue(ATTR_TYPE);		
	}

	/**
	 * For a real node, attributes inherited from the old parent (availability other than LOCAL)
	 * are removed, the node is moved, and the new parent's inherited attributes are copied in. The
	 * order matters: copying before the move would be undone by the removal step.
	 */
	public void setParent(TreeNode parent) { 
		TreeNode par = getParent(true);
		TreeDB masterDB = db;
		TreeNode newParent = parent;
		if (!isVirtual()) {
			for (String s: par.getAttributeKeys())
				if (par.getAttribute(s).getAvailability()!=ParameterAvailability.LOCAL)				
					removeAttribute(s);			
			db.moveNode(this, parent);						
			for (String s: newParent.getAttributeKeys())
				if (newParent.getAttribute(s).getAvailability()!=ParameterAvailability.LOCAL)				
					putAttribute(newParent.getAttribute(s).copy());
			saveAttributes();
		}
		else {
			// a virtual node is moved by pasting it into the new parent
			masterDB = VirtualNode.getBaseTree(db);
			// A virtual node is moved by pasting it into the new parent through the clipboard
			// helper; the clipboard contents are saved first and put back afterwards so the user's
			// clipboard is left as it was.
			CopyPasteHelper cph = CopyPasteHelper.getInstance();
			List<TreeNode> nodes = new ArrayList<TreeNode>(); 
			List<NodeDesc> ns = cph.getNodes();
			nodes.add(this);
			cph.setNodes(nodes);
			PasteIntoHandler pih = new PasteIntoHandler();
			String s = (String)pih.pasteNodes(newParent, null, true, true, true, true);			
			if (parent.isVirtual()) parent.getTreeDB().getStorage().moveNodeTo(uuid, parent.getUUId());
			cph.setNodesDescs(ns);	
			saveAttributes();
			// A non-null result from the paste ends the method before the move events fire.
			if (s!=null) return;
		}
		fireNodeMoved(par, newParent);
		fireGUINodeMoved(par, newParent);
	}
	
	private void fireGUINodeMoved(TreeNode par, TreeNode newParent) {
		if (guilistenerList!=null) {
			for(INodeChangeListener i:guilistenerList)
				i.moved(this,par,newParent);
		}
	}

	private void fireNodeMoved(TreeNode par, TreeNode newParent) {
		if (listenerList!=null)
			for(INodeChangeListener i:listenerList)
				i.moved(this,par,newParent);
	}

	public UUID getParentUUId() {
		return getParentUUId(false);
	}
	
	/**
	 * With local=true the stored parent UUID is returned as is; otherwise a hidden virtual parent
	 * is skipped and the UUID of the visible ancestor is returned.
	 */
	public UUID getParentUUId(boolean local) {
		if (local) return parent;
		TreeNode node = getParent(local);
		if (node!=null) return node.getUUId();
		return parent;
		
	}

	/**
	 * After the removal the visible list is always rebuilt from the raw children, and every clone
	 * of the removed node is removed from the clone storage too.
	 */
	public void removeChild(TreeNode node) {
		db.removeNode(node);
		synchronized(children) { 
			children.remove(node.getUUId());
			if ((outchildren!=null)&&(outchildren.contains(node.getUUId()))) outchildren.remove(node.getUUId());
			else outchildren = null;			
			// This assignment replaces whatever the lines above left in the cache.
			outchildren = VirtualNode.updateVisablility(db, children);
			if (!isDisposed())
				db.fireNodeGUIRemoved(node, true);
		}
		TreeInstancer ti = VirtualNode.getVirtualStorage(node.getTreeDB());
		for (UUID uid : ti.getClones(node.getUUId()))
			ti.remove(uid);
	}

	public void setDescription(String description) {
		if ((description==null)||(description.equals(""))) removeAttribute(ATTR_DESCRIPTION);
		else putAttribute(new Attribute(uuid, AttributeType.STRING, ATTR_DESCRIPTION, description));
	}

	public String getDescription(String prefix, String postfix, String basePath) {
		String desc = getDescription();
		if (desc==null) return desc;		
		return RequalityCLI.getReportDescription(TreeNode.this,getTreeDB().
		getStorage().getNodeResourcePath(getUUId())+File.separator, desc, prefix,postfix,basePath);
	}
	
	public String getDescription(String basePath) {
		String result = getDescription("<div>","</div>",basePath);
		return result;
	}
	
	public String getDescription() {
		return getDescription(false);
	}

	/**
	 * With process=true the "${node.resURL}" placeholder is replaced by this node's resource URL.
	 */
	public String getDescription(boolean process) {		
		if (getAttribute(ATTR_DESCRIPTION)!=null) {		
			String result = (String)getAttribute(ATTR_DESCRIPTION).getValue();
			if (process)
				result = processResourcesPath(result);
			return result;
		}
		return null;
	}
	
	public String processResourcesPath(String desc) {
		 String resPath = getResourcesPath();
		 String result = desc;
		 if (resPath != null) 
			 result = desc.replace("${node.resURL}",resPath);
		 return result;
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
	 * With local=false a VirtualNode parent whose "_hiddenstate" is "true" is skipped and its own
	 * parent returned, so hidden virtual layers are invisible to callers. Lookup errors are
	 * printed and yield null.
	 */
	public TreeNode getParent(boolean local) {
		if  (parent == null) {
			assert ( db.getRootNode().equals(this) ); 
			return null;
		}
		try {
			TreeNode node = null;
			if (!local)
				if (( db.getStorage().canLoad(parent) ) && ( "VirtualNode".equals(db.getTreeNodeType(parent)) )) {
					boolean find = false;
					for (Attribute a: db.getStorage().getAttributes(parent))
						if ((a.getKey().equals("_hiddenstate"))&&(a.getValue().equals("true"))) find = true;
					if (find) {
						node = db.getNode(parent).getParent(local);
						return node;					
					} 	
					else
					{
						node = db.getNode(parent);
						return node;
					}
				}			
			if (parent!=null) {
				node = db.getNode(parent);
				return node;					
			} 
			else return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null; 
	}

	@Override
	public Iterator<TreeNode> iterator() {
		if (outchildren == null)
			getChildrenUUIds();		
		return new TreeNodeChildIterator();
	}

	public int sizeChildren() {
		synchronized (children) {
			if (outchildren==null) getChildrenUUIds();
			if (outchildren != null) return outchildren.size();
			else return children.size();
		}
	}

	/**
	 * Indexes into the visible children when they have been computed, otherwise into the raw
	 * children; an index out of range throws.
	 */
	public TreeNode getChild(int i) {
		synchronized (children) {
			if (outchildren==null) getChildrenUUIds();
			if (outchildren != null) {
				return db.getNode(Collections.unmodifiableList(outchildren).get(i));
			} else return db.getNode(Collections.unmodifiableList(children).get(i));
		}
	}
	
	
	
	/**
	 * Qualified ids are built recursively from the root; for example the root gives "/", its child
	 * "A" gives "/A", and A's child "B" gives "/A/B". A disposed node gives "".
	 */
	public String getQualifiedId() {
		if (isDisposed()) return "";
		if (getParent()==null) return "/";
		String parentQId = db.getNode(parent).getQualifiedId();
		if (parentQId.equals("/"))
			parentQId+=id;
		else parentQId+="/"+id;
		return parentQId; 
	}

	/**
	 * Only raw children are searched, so children reached through hidden virtual nodes are not
	 * found here.
	 */
	public TreeNode findChild(String id) { 
		id = id.replace((char)160,' ');
		List<UUID> uids = getRawChildrenUUIDs();
		for (UUID uid : uids) {
			TreeNode child = db.getNode(uid);
			if (child.getId().equals(id)) return child;
		}
		return null;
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
	
	/**
	 * Rebuilds the visible list: children that cannot be loaded are skipped, and a hidden
	 * VirtualNode is replaced in place by its own visible children. Visibility filtering runs only
	 * when this tree is virtual or a hidden child was found.
	 */
	public List<UUID> getChildrenUUIds() {
		synchronized (children) {
			List<UUID> visible = new ArrayList<UUID>();
			boolean vchild = false;
			List<UUID> chds = children;
			for (UUID uid: chds) {
				if ( !getTreeDB().getStorage().canLoad(uid) ) continue;
				if ("VirtualNode".equals(getTreeDB().getStorage().getNodeType(uid))) {
					VirtualNode node = (VirtualNode) getTreeDB().getNode(uid);
					if (!node.isHidden())
						visible.add(uid);	
					else { 
						vchild=true;
						visible.addAll(node.getChildrenUUIds());
					}
				} else {
					visible.add(uid);
				}					
			}
			if (((isVirtual())||(vchild))&&(visible.size()>0)) visible = VirtualNode.updateVisablility(getTreeDB(), visible);
			outchildren = visible;
			VirtualNode.updateClonesChildren(this);
			return outchildren;
		}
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
		if (findChild(id) != null)
			throw new IllegalArgumentException("element with id '"+id+"' already exists");
		id = id.replace((char)160,' ');
		synchronized (children) {
			outchildren = null;
			if (getType().equals("DBRoot"))
				return db.createChildNode(uuid, id, "Node");
			else return db.createChildNode(uuid, id, getType());
		}		
	}

	public TreeNode createChild(String id, String type) {
		return createChild(id, type, "&empty");		
	}
	
	public TreeNode createChild(String id, String type, String templ) {
		synchronized  (children){
			outchildren = null;
			id = id.replace((char)160,' ');
			return db.createChildNode(uuid, id, type, templ);
		}
	}

	public void delete() {
		getParent(true).removeChild(this);
	}
	
	public Attribute rawPutAttribute(Attribute a) {
		Attribute result = getAttribute(a.getKey());
		putAttributeInList(a.getKey(),a);
		return result;
	}
	
	/**
	 * Keeps the per-key list ordered by visibility, with the visible attribute first. An existing
	 * entry with the same origin is replaced; p counts only the entries before the first one that
	 * is not more visible than the new one, and goes down by one when a removed entry lay before
	 * that point.
	 */
	private void putAttributeInList(String key, Attribute a) {
		List<Attribute> al = attributes.get(key);
		if (al == null) al = new LinkedList<Attribute>();		
		int p = 0;
		Iterator<Attribute> it = al.iterator();		
		Attribute ia = null;
		boolean stop = false;
		while (it.hasNext()) {
			ia = it.next();
			if (!ia.isMoreVisible(a, getUUId())) stop = true;
			if (ia.getOrigin().equals(a.getOrigin())) { 
				it.remove();				
				if (!stop) p--;				
			}			
			if (!stop) p++;
		}
		al.add(p, a);
		attributes.put(key, al);
	}
	public Attribute putAttribute(Attribute a) { 
		return putAttribute(a,false,true);
	}	
	
	private boolean correctNested(Attribute a) {		
		if (!a.getOrigin().equals(getUUId())) {
			return a.isAvaiableOn(this);
		}
		return true;
	}
	
	/**
	 * Copies a non-LOCAL attribute onto the children that are already loaded and can receive it;
	 * unloaded children are not touched, and the changed children are returned so the caller can
	 * save them.
	 */
	public List<TreeNode> propogateAttributeChange(Attribute a) {			
		List<TreeNode> nd = new ArrayList<TreeNode>();
		if ((a!=null)&&(a.getAvailability()!=ParameterAvailability.LOCAL)) {
			for(UUID child:getRawChildrenUUIDs()) {
				if (db.isLoaded(child)) {
					TreeNode node = db.getNode(child);
					if (a.isAvaiableOn(node)) {
						Attribute a2 = a.copy();
						node.putAttribute(a2,false,true);
						nd.add(node);					
					}
				}					
			}
		}
		return nd;
	} 
	
	
	/**
	 * Returns null if the attribute cannot reach this node, or if an equal, non-raw value from the
	 * same origin is already stored. A generator-backed attribute is first replaced by its current
	 * generated value. When the visible value changes on a virtual node, dependency substitution
	 * is applied before storing.
	 */
	public Attribute putAttribute(Attribute a, boolean notchange, boolean propogate) {
		if ((!correctNested(a))) return null;		
		AttributeGenerator ag = a.getGenerator();
		if (ag!=null) {
			Object value = ag.getValue(this);
			ParameterAvailability pa = a.getAvailability();
			a = new Attribute(a.getOrigin(),a.getRawType(),a.getKey(),null,value,ag.copy(false));
			a.setAvailability(pa);
		}
		Attribute old = getAttribute(a.getKey(),a.getOrigin());		
		if ((a.equals(old))&&(!a.isValueRaw())) return null;
		Attribute vis = getAttribute(a.getKey());
		if (old!=null) {
			removeFromAttributeList(a.getOrigin(),a.getKey());
			// Dependencies are cleared only when the replaced entry was the visible one.
			if (old.getOrigin().equals(vis.getOrigin()))
				removeDependencies(a.getKey());
		}
		// The visible value changes when there was none, when the same origin now has a different
		// value, or when the new attribute outranks the current one.
		boolean chvis = ((vis==null)||
				((vis.getOrigin().equals(a.getOrigin()))&&(!vis.equals(a)))||
				(a.isMoreVisible(vis, getUUId())));		
		if ((isVirtual())&&(chvis)) {			
			buildDependencies(a);
			if (dependencies.containsKey(a.getKey())) 
				a = getUpdatedAttribute((a.getOrigin()!=uuid?Attribute.deepCopy(a):a));
		}
		Map<String, Attribute> diff = new HashMap<String, Attribute>();
		if (chvis)
			diff.put(a.getKey(), a);
		rawPutAttribute(a);
		if (chvis) diff.putAll(updateDependencies(a,notchange));
		updateDirectCloneAttributes();
		return old;
	}
	
	public Attribute getAttribute(String key, UUID origin) {
		List<Attribute> l = attributes.get(key);
		if ((l!=null)&&(!l.isEmpty())) {
			Iterator<Attribute> atrs = l.iterator();
			Attribute a;
			while (atrs.hasNext()) {
				a= atrs.next();
				if (a.getOrigin().equals(origin)) return a;
			}
		}
		return null;
	}
	
	/**
	 * Removes the attribute with this key and origin from the loaded children only, returning
	 * those that changed.
	 */
	private List<TreeNode> reactOnAttrRemove(String key,UUID origin, boolean notchange, boolean propogate) {
		List<TreeNode> changed = new ArrayList<TreeNode>();
		for(UUID child:this.getRawChildrenUUIDs()) {	
			if (db.isLoaded(child)) {
				TreeNode node = db.getNode(child);
				Attribute other=node.getAttribute(key,origin);
				if (other!=null) {
					node.removeAttribute(origin, key,notchange,propogate);
					changed.add(node);
				}
			}
		}
		return changed;
	}
	
	public void rawSaveAttributes(Set<String> set) {
		db.saveAttributes(this.uuid, set, getAttributes().values());
	}
	
	private Collection<Attribute> getFullAttributesCollection() {
		Collection<Attribute> al = new ArrayList<Attribute>();
		for (List<Attribute> list: attributes.values())
			al.addAll(list);
		return al;
	}
	
	private void updateDirectCloneAttributes() {
		if ((uuid!=null)&&(db!=null)&&(db.getStorage()!=null)&&
					(uuid != db.getStorage().getRootNode())) {
			if ((!isVirtual())&&
					(!VirtualNode.getVirtualStorage
					(getTreeDB()).hasCloneParent(uuid))) {	
				// A real node with no clone parent shares its attribute map with the node of the
				// same UUID in the virtual tree, so changes show up there without copying.
				VirtualNode.getVirtualTreeDB(getTreeDB()).getNode(uuid).attributes = attributes;
			}
		}
	}
	
	public Attribute removeAttribute(String key) {
		return removeAttribute(getUUId(),key,false,true);
	}
	
	/**
	 * Works on a copy of the reverse-dependency set, because the recursive putAttribute and
	 * removeAttribute calls change that set during the loop. The result maps each dependent key to
	 * its new attribute, or null if it was removed.
	 */
	private  Map<String, Attribute> updateDependencies(Attribute a, boolean notchange) {
		Map<String, Attribute> changes = new HashMap<String,Attribute>();
		Set<String> set = rdependencies.get(a.getKey());
		if (set!=null) set = new HashSet<String>(set);
		else set = new HashSet<String>();
		for (String s : set)  {
			Attribute dep = getAttribute(s);
			if (dep!=null) {
				if (dep.isGenerated()) {
					AttributeGenerator depGen = dep.getGenerator();
					if (depGen!=null)
						depGen.updateValue(this);
					else removeAttribute(getUUId(),s,notchange,true);
				} 				
				Attribute up = getUpdatedAttribute((dep.getOrigin().equals(this.uuid)?dep:Attribute.deepCopy(dep)));
				if (!up.getValue().equals(dep.getValue()))
					putAttribute(up, notchange, true);
			}				
			Attribute ndep = getAttribute(s);
			if (ndep==null) {changes.put(s, null); continue;}
			if (!ndep.equals(dep)) changes.put(s, ndep);
		}
		return changes;
	}
	
	/**
	 * If the visible value changed after removal, the dependencies of the key are dropped, and any
	 * newly visible entry from another origin is put back so its dependencies and propagation are
	 * rebuilt.
	 */
	public Attribute removeAttribute(UUID origin,String key, boolean notchange, boolean propogate) {
		Attribute back = getAttribute(key);
		Attribute a = removeFromAttributeList(origin,key);
		AttributeGenerator ag = null;
		Attribute n = getAttribute(key);
		if ((back!=null)&&((n==null)||(!n.equals(back)))) {
			removeDependencies(key);
			if (n!=null)
				putAttribute(n,notchange,propogate);			
		}
		return a;
	}
	
	private Attribute removeFromAttributeList(UUID origin,String key) {
		//returns removed attrib
		List<Attribute> list = attributes.get(key);
		if ((list!=null)&&(!list.isEmpty())) {
			Iterator<Attribute> it = list.iterator();
			Attribute a;
			while (it.hasNext()) {
				a= it.next();
				if (a.getOrigin().equals(origin)) { it.remove(); 
					if (list.isEmpty()) attributes.remove(key);
					else attributes.put(key,list);
					return a;
				}
			}
		}
		return null;
	}

	/**
	 * The first list entry is the visible one, because putAttributeInList keeps the list ordered
	 * by visibility.
	 */
	public Attribute getAttribute(String key) {
		List<Attribute> atrs = attributes.get(key);
		if ((atrs!=null)&&(!atrs.isEmpty()))
			return atrs.iterator().next();
		return null;
	}
	
	public Object getAttributeValue(String key) {
		return getAttributeValue(key, null);
	}

	public Object getAttributeValue(String key, Object def) {
		Attribute value = getAttribute(key);
		return value != null ? value.getValue() : def;
	}
	
	/**
	 * The target is resolved again when nothing is cached, the expression changed, or the cached
	 * node no longer satisfies the expression; a null expression stores def. The target records a
	 * reverse link, and is saved unless it is this node.
	 */
	public TreeNode resolveLink(String expr,TreeNode def, String savedName) {
		if ((!linkCahce.containsKey(savedName))||(linkCahce.get(savedName)==null)||
			(!expr.equals(linkExpr.get(savedName)))||
			(!getTreeDB().getLinkResolver().verify(linkCahce.get(savedName), expr)))	{
			linkExpr.put(savedName, expr);
			linkCahce.put(savedName, (expr!=null)?getTreeDB().getLinkResolver().resolveSingle(this, expr):def);
			TreeNode node = linkCahce.get(savedName); 
			TreeNode linksource = this; 
			if ((node!=null) && ((!node.getRevertLinks().containsKey(this))||(!node.getRevertLinks().get(this).containsKey(savedName)))) {
				node.addRevLink(this, savedName);
				if (!node.getUUId().equals(this.getUUId()))
					node.saveAttributes();
			}			
		}
		return linkCahce.get(savedName);
	}
	
	/**
	 * A key such as "refs[2]" selects list element 2, and nested lists use further brackets such
	 * as "refs[1][0]". An index of -1 or one past the end returns null.
	 */
	public TreeNode getLinkAttributeValue(String key,TreeNode def) {			
		String val = null;
		if (key.contains("[")) {
			String l = key.substring(key.indexOf("[")+1);
			Attribute a = getAttribute(key.substring(0,key.indexOf("[")));
			if ((a==null)||(a.getResultType()!=AttributeType.LIST)) return null;
			ListValue lv = (ListValue) a.getGRawValue();
			// A non-numeric index makes parseInt throw NumberFormatException.
			int ind = Integer.parseInt(l.substring(0,l.indexOf("]")));
			if ((ind==-1)||(ind>=lv.getValues().size()))
				return null;
			Object i = lv.getValues().get(ind);
			l = l.substring(l.indexOf("]")+1);
			while (lv.getType()==AttributeType.LIST) {
				lv=(ListValue) i;				
				if (l.startsWith("[")) l = l.substring(1);
				i = lv.getValues().get(Integer.parseInt(l.substring(0,l.indexOf("]"))));
				l = l.substring(l.indexOf("["));			
			}
			val =  i.toString();			
		} else {
			Attribute a = getAttribute(key);
			if ((a!=null)&&(a.getResultType()==AttributeType.REFERENCE))	val = a.getRawValue().toString();
		}
		if (val==null)
			return null;
		return resolveLink(val, def, key);
	}
	
	public TreeNode getLinkAttributeValue(String key) {
		return getLinkAttributeValue(key, null);
	}

	/**
	 * The stored value must be an Integer, or the cast throws.
	 */
	public int getIntAttributeValue(String key, int def) {
		Attribute value = getAttribute(key);
		return value != null ? (Integer)value.getValue() : def;
	}

	public int getIntAttributeValue(String key) {
		return getIntAttributeValue(key, 0);
	}

	public float getFloatAttributeValue(String key, float def) {
		Attribute value = getAttribute(key);
		return value != null ? (Float)value.getValue() : def;
	}

	public float getFloatAttributeValue(String key) {
		return getFloatAttributeValue(key, 0);
	}

	public boolean getBooleanAttributeValue(String key, boolean def) {
		Attribute value = getAttribute(key);
		if (value != null) {
			if (value.getValue()instanceof Boolean)
				return (Boolean)value.getValue();
			return Boolean.parseBoolean(value.getValue().toString());			
		}			
		return def;
	}

	public boolean getBooleanAttributeValue(String key) {
		return getBooleanAttributeValue(key, false);
	}

	public String getStringAttributeValue(String key, String def) {
		Attribute value = getAttribute(key);
		return value != null ? (String)value.getValue() : def;
	}

	public String getStringAttributeValue(String key) {
		return getStringAttributeValue(key, null);
	}
	
	public List<Object> getListAttributeValue(String key) {
		return (List<Object>)getAttributeValue(key, null);
	}

	public Set<String> getAttributeKeys() {
		return Collections.unmodifiableSet(getAttributes().keySet());
	}

	public Map<String, Attribute> getAttributes() {
		Map<String, Attribute> retMap = new HashMap<String, Attribute>();
		for (String s: attributes.keySet())
			if ((attributes.get(s)!=null)&&(!attributes.get(s).isEmpty()))
			retMap.put(s,attributes.get(s).iterator().next());
		return Collections.unmodifiableMap(retMap);
	}
	
	/**
	 * Compares the stored attributes with the ones in memory ("__" keys are skipped) to build the
	 * diff. Nothing is done when the diff is empty; otherwise listeners are told, the diff is
	 * written, then removals and additions propagate to the loaded children, which are saved
	 * recursively.
	 */
	public void saveAttributes() {
		Collection<Attribute> oldAttrs = db.getStorage().getAttributes(this.uuid);
		Map<String, Attribute> diff = new HashMap<String, Attribute>();
		Map<String, Attribute> adiff = new HashMap<String, Attribute>();
		Set<String> newAttributesK= new HashSet<String>();
		newAttributesK.addAll(attributes.keySet());		
		if (oldAttrs!=null) {			
			for (Attribute a: oldAttrs) {
				if (a.getKey().startsWith("__")) continue;
				newAttributesK.remove(a.getKey());
				if ((this.attributes.containsKey(a.getKey()))&&
						((a==null)||(a.equals(getAttribute(a.getKey())))))
					continue;
				diff.put(a.getKey(),a);
			}
		}
		for (String s: newAttributesK) {
			Attribute a = getAttribute(s);
			if (a!=null) { diff.put(s, a); continue; }
			diff.put(s, null);
		}
		if (diff.isEmpty()) return;
		fireNodeAttributeChange(diff.keySet());
		rawSaveAttributes(diff.keySet());
		for (String s: diff.keySet()) {
			Attribute o = diff.get(s);
			Attribute n = attributes.containsKey(s)?getAttribute(s):null;
			Set<TreeNode> changed = new HashSet<TreeNode>();
			if ((o!=null)&&(o.getAvailability()!=ParameterAvailability.LOCAL))
				changed.addAll(reactOnAttrRemove(o.getKey(),o.getOrigin(),false,true));
				// This call runs for every key, whatever the if statement above decides.
				changed.addAll(propogateAttributeChange(n));										
			for (TreeNode node: changed)
				node.saveAttributes();
			if (attributes.containsKey(s)) adiff.put(s, getAttribute(s));
			else adiff.put(s,null);
			updateLink(s, o, n);
		}
		fireGUINodeAttributeChange(adiff.keySet());
		VirtualNode.updateClonesAttributes(this, adiff,false);
	}
	
	public void reactBeforeAttributeChange(String s, Attribute attribute) {
	}
	
	/**
	 * A predicate change on a virtual node refreshes the parent's children so visibility is
	 * recomputed, in the base tree when the parent is not a clone. Exceptions from this step are
	 * ignored.
	 */
	public void reactAfterAttributeChange(String s, Attribute oldAttribute, Attribute attribute) { 
		if ((s.equals(ATTR_PREDICATE))&&(isVirtual())) {
			try {
				TreeNode par = getParent();				
				TreeInstancer ti = VirtualNode.getVirtualStorage(db);
				if (!ti.hasCloneParent(par.getUUId())) {
					TreeDB baseDb = VirtualNode.getBaseTree(db);
					if (baseDb!=null) baseDb.updateNodeChildren(par);
				} else db.updateNodeChildren(par);
			} catch (RuntimeException e) { 
			}			
		}
		if ((s.equals(ATTR_DESCRIPTION))&&((attribute==null)||(attribute.getValue()==null)||(attribute.getValue().equals(""))))  removeAttribute(ATTR_DESCRIPTION);
		if (s.equals("_index")&&(attribute!=null)) {
			Index ind = null;
			if ((attribute!=null)&&(attribute.getValue()!=null))
				setIndex(Index.create(attribute.getValue().toString()));
			else setIndex(Index.create(Integer.toString(Integer.MAX_VALUE)));
		}
		updateLink( s, oldAttribute, attribute);
		// Reloads the reverse-link map from the new attribute value.
		if (s.equals(ATTR_REVLINKS)) {
			revlinks = null;
			getRevertLinks();
		}
		if ((getUUId().equals(db.getOrCreateTemplatesFolder().getUUId()))&&
				(s.equals("_active_templates"))) {
			db.loadActiveTemplates();
		}
	}
	
	/**
	 * When a REFERENCE attribute changes, the reverse link on the old target is removed only if
	 * the new value no longer resolves to it, and a reverse link is added on the new target.
	 */
	private void updateLink(String s, Attribute oldAttribute, Attribute attribute) {
		boolean revlink = false;
		TreeNode targ = null;		
		TreeNode newtarg = null;
		if ((oldAttribute!=null)&&(oldAttribute.getRawType().equals(AttributeType.REFERENCE))) {
			revlink = true;			
			targ = linkCahce.get(s);			
		}
		if ((attribute!=null)&&(attribute.getRawType().equals(AttributeType.REFERENCE))) {
			revlink = false;	
			if ((targ==null) || (!db.getLinkResolver().verify(targ, attribute.getValue().toString()))) {
			revlink = true;
			newtarg = resolveLink(attribute.getValue().toString(),null, s);				
			}
		}				
		if ((revlink)&&(targ!=null)) {
			targ.removeRevLink(this,s);
			linkCahce.remove(s);
			linkExpr.remove(s);
		}		
		if (newtarg!=null) {
			newtarg.addRevLink(this, s);
			if (!newtarg.uuid.equals(this.uuid))
				newtarg.saveAttributes();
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
			if (!getAttributeValue(key).equals(node.getAttributeValue(key)))
				return false;
		}
		return true;
	}

	public TreeNode[] getSortedChildren() {
		return getSortedChildren(null,null);
	}

	public TreeNode[] getSortedChildren(String type) {
		return getSortedChildren(null,type);
	}

	/**
	 * The comparator and type arguments: only the type filter is applied; the order always comes
	 * from TreeNodeComparator for this tree.
	 */
	public TreeNode[] getSortedChildren(Comparator<TreeNode> c,String type) {
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		int num = sizeChildren();
		for (int i =0; i < num; i++) {
			TreeNode ch = getChild(i);
			if (type == null)
				result.add(ch);
			else
				if (ch.getType().equals(type))
					result.add(ch);
		}
		TreeNode[] r = result.toArray(new TreeNode[0]);
		Arrays.sort(r,TreeNodeComparator.getComparator(db));
		return r;
	}

	/**
	 * Each element is cast to the requested type (STRING uses toString); a mismatching element
	 * throws ClassCastException, and any other type gives null.
	 */
	public Object getListAttributeValue(String attrLocations, AttributeType tp) {
		List<Object> ol = getListAttributeValue(attrLocations);
		if (ol == null)
			return null;
		switch (tp) {
		case INT:
			{
				List<Integer> b = new ArrayList<Integer>();				
				for (Object o : ol) {
					b.add((Integer)o);
				}
				return b;
			}
		case FLOAT:
			{
				List<Float> b = new ArrayList<Float>();				
				for (Object o : ol) {
					b.add((Float)o);
				}
				return b;
			}
		case BOOL:
			{
				List<Boolean> b = new ArrayList<Boolean>();				
				for (Object o : ol) {
					b.add((Boolean)o);
				}
				return b;
			}
		case STRING:
			{
				List<String> b = new ArrayList<String>();				
				for (Object o : ol) {
					b.add(o.toString());
				}
				return b;
			}
		default:
			return null;
		}
	}
	
	/**
	 * Follows clone parents and base trees down to the real node, then returns its resource folder
	 * as a file URL without the trailing "/". When the storage is of neither known kind, the plain
	 * path of this node's own UUID is returned instead.
	 */
	public String getResourcesPath() {
		try {
			TreeDB db = this.getTreeDB();
			UUID uid = this.uuid;
			while (VirtualNode.getBaseTree(db) != null) {
				if ((db.getStorage() instanceof TreeInstancer)) {
				TreeInstancer ti = (TreeInstancer)db.getStorage();
				while (ti.getCloneParent(uid)!=null) {
					uid = ti.getCloneParent(uid);
				}				 
			}
			db = VirtualNode.getBaseTree(db);
			}
			if ((db.getStorage() instanceof ResourceStorage)) {
				String path = (new File(db.getStorage().getNodeResourcePath(uid)).toURI().toURL()).toString();
				if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
				return path;
			} if ((db.getStorage() instanceof TransactionStorage)) {
				String path = (new File(db.getStorage().getNodeResourcePath(uid)).toURI().toURL()).toString();
				if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
				return path;				
			}
		} 
		catch(MalformedURLException e) { 
			e.printStackTrace();
		}
		return db.getStorage().getNodeResourcePath(uuid);
	}

	public NodeDesc toNodeDesc() {
		return toNodeDesc(true);
	}
	
	public NodeDesc toNodeDesc(Boolean deep) {
		return NodeDesc.fromNode(this,deep);
	}
	
	public InputStream getResourceContent(String name) {
		return db.getStorage().getResourceContents(this.uuid, name);
	}

	public String[] listResources() {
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

	/**
	 * The index comes from "_index", or else "_order" (String or Integer); with neither,
	 * Integer.MAX_VALUE is used so unindexed nodes sort last.
	 */
	public Index getIndex() {		
		if (index==null) {
			String indexStr = (String)getAttributeValue("_index");
			Attribute a = getAttribute("_order");
			if (a!=null) {
				if ((a.getValue() instanceof String)) {
					if (indexStr==null) indexStr = (String)a.getValue(); 
				} else
					if (indexStr==null) indexStr = Integer.valueOf((Integer) a.getValue()).toString();						
			}				
			if (indexStr!=null) {
				index = Index.create(indexStr);
			} else				
				index = Index.create(Integer.valueOf(Integer.MAX_VALUE).toString());
		}
		return index;
	} 
	
	public void setIndex(Index index) {	
		Attribute indexAttr = new Attribute(uuid,AttributeType.STRING, "_index", index.toString());
		putAttribute(indexAttr);		
		this.index = index;		
		updateTreeNodes(this,"_index");
	}

	public boolean isDisposed() {
		return disposed;
	}
	
	public void setDisposed() {
		disposed = true;
	}
	
	public String getUserFriendlyName(boolean inner) {
		StringBuilder sb = new StringBuilder();
		getUserFriendlyName(inner,true,sb);
		return sb.toString();
	}
	
	/**
	 * An explicit name is used unless "ignoreName" is true. Otherwise the path of ids is built up
	 * to the root; a top-level "Requirements" folder is left out when not inner, so ids below it
	 * show without that prefix.
	 */
	private void getUserFriendlyName(boolean inner, boolean fc, StringBuilder sb) {
		String name = getName();
		if (name!=null) {
			Boolean ignore = getBooleanAttributeValue(ATTR_IGNORE_NAME);
			if(!ignore){
				sb.append(name);
				return;
			}
			
		}
		TreeNode parent = getParent(inner);
		String id = getId();
		if (parent.getType().equals("DBRoot")) {			
			if ((!inner)&&(id.equals("Requirements")))
					return;
			sb.append("/"+id);
		} else {
				int k = sb.length();
				parent.getUserFriendlyName(false, false,sb);
				if (sb.length()!=k) sb.append("/");
				sb.append(id);
		}
	}
	
	public String getUserFriendlyName() {
		return getUserFriendlyName(true);
	}
	public void updateTreeNodes(TreeNode req, String what) {
		updateTreeNodes(req, what,false);
	}
	
	private void updateTreeNodes(TreeNode req, String what,boolean internal) {
		req.getSortedChildren();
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
	 * Listeners are called on a snapshot so they can unregister themselves; any listener that
	 * throws is removed afterwards.
	 */
	protected void fireNodeDelete() { 
		if (listenerList==null) return;
		INodeChangeListener[] listeners = listenerList.toArray(new INodeChangeListener[0]);
		int[] del = new int[listeners.length];
		int j=0;
		for (int i = 0; i < listeners.length; i++) { 
			INodeChangeListener k = listeners[i]; 
			try {
			k.deleted(this);
			} catch (Exception e) {
				e.printStackTrace();
				del[j++]=i;
			}
		}
		synchronized (listenerList) {
		for(int i=0;i<j;i++)
			listenerList.remove(listeners[del[i]]);
		}
	}
	
	protected void fireNodeAttributeChange(Set<String> what) {
		if (listenerList==null) return;
		INodeChangeListener[] listeners = listenerList.toArray(new INodeChangeListener[0]);
		int[] del = new int[listeners.length];
		int j=0;
		// A listener that throws for several keys is recorded several times; each extra remove has
		// no effect.
		for (String wh: what) {
			for (int i = 0; i < listeners.length; i++) {
				INodeChangeListener k = listeners[i];
				try {
				k.attributeChange(this, wh);
				} catch (Exception e) {
					e.printStackTrace();
					del[j++]=i;
				}
			}
		}
		synchronized (listenerList) {
		for(int i=0;i<j;i++)
			listenerList.remove(listeners[del[i]]);
		}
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
	
	private Object[] listToObject(List l) {
		Object[] o = new Object[l.size()];
		for (int i =0; i < l.size(); i++) {
			o[i] = l.get(i);
			if (o[i] instanceof List) o[i] = listToObject((List)o[i]);
		}
		return o;
	}
	
	/**
	 * Lists become nested Object arrays and other non-array values become strings, so scripts
	 * compare attribute values as text.
	 */
	private Scriptable createScope(Context context, Map<String, Object> attributes) {
		Scriptable topScope = ScriptRuntime.initStandardObjects(context, null, true);
		Scriptable scope = new NativeObject();
		scope.setParentScope(null);
		scope.setPrototype(topScope);
		for (String attrName : attributes.keySet()) {
			Object value = attributes.get(attrName);
			Scriptable sc = scope;
			if (value instanceof List) value = listToObject((List)value);
			else if (!value.getClass().isArray()) value = value.toString(); 			               
			else if (value.getClass().isArray()) {
				sc = new NativeArray((Object[])value);
				sc.setParentScope(scope);
				sc.setPrototype(scope);				
			}			               
			Object obj = context.getWrapFactory().wrap(context, sc, value, value.getClass());
			scope.put(attrName, scope, obj);
		}
		return scope;
	}

	/**
	 * Evaluates the predicate with Rhino against the node's visible attribute values; an empty
	 * predicate gives "", and any script error is returned as the exception text instead of being
	 * thrown.
	 */
	public String evaluatePredicateString(TreeNode node,String predicate) {
		if ((predicate==null)||(predicate.length()==0))
			return "";
		String contextResult = "";
		try {
			Context context = Context.enter();
			WrapFactory wrapFactory = new WrapFactory();			
			context.setWrapFactory(wrapFactory);
			Map<String,Object> attrMap;
				if (node==this)
					attrMap = getAttributesMap(false);
				else
					attrMap = node.getAttributesMap(false);
			Scriptable scope = createScope(context, attrMap);
			Object res = context.evaluateString(scope, predicate, "", 1, null);
			if (res instanceof NativeJavaObject)
				contextResult = ((NativeJavaObject) res).unwrap().toString();
			else
				contextResult = res.toString();
		} catch (Exception e) {			
			return e.toString();
		} finally {
			Context.exit();
		}
		return contextResult;
	}

	/**
	 * "__i" must hold an integer string; it is read as 0 when missing.
	 */
	public Attribute getUpdatedAttribute(Attribute a) {
		return getUpdatedAttribute(a, Integer.parseInt(
				getStringAttributeValue("__i", "0")));
	}
	
	/**
	 * Replaces variable references to other attributes with their current values, for example
	 * "id_${n}" with n=3 gives "id_3". Lists, enum definitions and null values are returned
	 * unchanged, and "$" in replacement values is escaped so it is taken literally.
	 */
	public Attribute getUpdatedAttribute(Attribute a, int num) {		
		String ret = null;
		String t = null;
		String val = null;
		String valret = null;
		if (a.getRawType().equals(AttributeType.ENUM)) {
			if (a.getRawValue() instanceof AppliedEnumValue) {
			AppliedEnumValue aev = (AppliedEnumValue)a.getGRawValue();
			if (aev!=null) {
				AttributeType typ = aev.getType();
				Object rt = aev.getValue();
				a.setNewValue(rt);
			}
			return a;
			}
		}
		if ((a.getResultType().equals(AttributeType.LIST))||(a.getResultType().equals(AttributeType.ENUM_DEFINITION))||(a.getRawValue()==null)) {			
			return a;
		}
		if (ret==null) { 
		 ret = a.getRawValue().toString();		 
		 valret = a.getRawValue().toString();
		}
		t = ret;
		val = valret;
		Set<String> cdeps = dependencies.get(a.getKey());
		Set<String> iter = null;		
		if (cdeps==null) iter = (new HashSet<String>());
		else iter = new HashSet<String>(cdeps);

		// substitute the values of the attributes this one depends on
		for (String s: iter) {
			Attribute b = getAttribute(s);					
			if (b==null) continue;
			String replace = b.getValue().toString();
			if (b.getResultType()!=AttributeType.LIST)
				valret = AttributeGenerator.replaceRegexpVar(valret, b.getKey(), replace.replace("$", "\\$"));
			if (!t.equals(valret)) {
				cdeps.add(b.getKey());
				t = valret;
			}
		}				
		if (!val.equals(valret)) {
			 if (!a.isGenerated()) {
				 this.setDependencies(a.getKey(),cdeps);
			 } else {
				 if (!dependencies.containsKey(a.getKey())) this.setDependencies(a.getKey(), new HashSet<String>());
				 this.addDependencies(a.getKey(), cdeps);
			 }
			 a.setNewValue(valret);
		}

		return a;
	}
	
	private void setDependencies(String key, Set<String> cdeps) {
		Set<String> old = dependencies.get(key);
		if (old!=null) {
			for (String s : new HashSet<String>(old)) if (!cdeps.contains(s)) removeDependency(key,s);
		}
		for (String s : cdeps) {
			if ((old!=null)&&(old.contains(s)))
				continue;
			addDependency(key,s);
		}
		if (!dependencies.containsKey(key)) dependencies.put(key, new HashSet<String>());
		dependencies.remove("_predicate");	
	}
	
	private boolean addDependencies(String key, Set<String> cdeps) {
		boolean t = true;
		for (String s : cdeps) 
			t = t&&addDependency(key,s);
		return t;
	}
	
	/**
	 * The queue starts empty, so the loop never runs and only an empty set is returned;
	 * addDependency's cycle check therefore never rejects a dependency.
	 */
	private Set<String> collectPreDeps(String key) {
		Set<String> res = new HashSet<String>();
		LinkedList<String> queue = new LinkedList<String>();
		while (!queue.isEmpty()) {
			String s = queue.peekFirst();
			res.add(s);
			if (rdependencies.containsKey(s))
				for (String dep : rdependencies.get(s))
					if (!res.contains(dep))
						queue.add(dep);
		}		
		return res;
	}
	
	public Set<String> getDependencies(String key) {
		if (!dependencies.containsKey(key)) return Collections.EMPTY_SET;
		return dependencies.get(key);
	}
	
	public Set<String> getRevertDependencies(String key) {
		if (!rdependencies.containsKey(key)) return Collections.EMPTY_SET;
		return rdependencies.get(key);
	}
	
	/**
	 * Refuses self-dependencies and keeps dependencies and rdependencies in step as forward and
	 * reverse maps.
	 */
	private boolean addDependency(String key, String dependency) {
		if (collectPreDeps(key).contains(dependency)) return false;
		if (dependency.equals(key)) return false;
		if (!dependencies.containsKey(key)) dependencies.put(key, new HashSet<String>());
		dependencies.get(key).add(dependency);
		if (!rdependencies.containsKey(dependency)) rdependencies.put(dependency, new HashSet<String>());
		rdependencies.get(dependency).add(key);
		return true;
	}
	
	private void removeDependency(String key, String dependency) {
		if (dependencies.containsKey(key)) dependencies.get(key).remove(dependency);
		if (rdependencies.containsKey(dependency)) rdependencies.get(dependency).remove(key);
	}
	
  /**
   * Removes the key both as a dependent and as a dependency, from both maps.
   */
  private void removeDependencies(String key) {
	Set<String> torem = null;
	if (rdependencies.containsKey(key)) {		
		for(String s: rdependencies.get(key)) {
			if (dependencies.containsKey(s))
				dependencies.get(s).remove(key);
		}
	}
	if (dependencies.containsKey(key)) {
		torem = new HashSet<String>(dependencies.get(key));
		for(String s : torem)
			removeDependency(key,s);
	}
	if (rdependencies.containsKey(key)) rdependencies.remove(key);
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
		if ((!inner)&&(id.equals("Requirements")))
			return "";
	  if (getAttributeValue(ATTR_NAME)==null) 
		  return getId();
	  return (String)getAttributeValue(ATTR_NAME);
  }
  
  public void setName(String name) {
	  if ((name==null)||(name.equals("")))	removeAttribute(ATTR_NAME);
 	  else {
		  name = name.replace((char)160,' ');
		  putAttribute(new Attribute(this, AttributeType.STRING, ATTR_NAME, name));
	  }
  	  getTreeDB().updateRequirementName(this);
  	  updateTreeNodes(this, ATTR_NAME);
  }
  
  public String getName() {	 
	  return (String)getAttributeValue(ATTR_NAME);
  }

	public void fireGUINodeDelete() { 
		if (guilistenerList==null) return;
		INodeChangeListener[] listeners = guilistenerList.toArray(new INodeChangeListener[0]);
		int[] del = new int[listeners.length];
		int j=0;
		for (int i = 0; i < listeners.length; i++) { 
			INodeChangeListener k = listeners[i]; 
			try {
			k.deleted(this);
			} catch (Exception e) {
				e.printStackTrace();
				del[j++]=i;
			}
		}
		synchronized (guilistenerList) {
		for(int i=0;i<j;i++)
			guilistenerList.remove(listeners[del[i]]);
		}
	}
	
	protected void fireGUINodeAttributeChange(Set<String> what) {
		if (guilistenerList==null) return;
		INodeChangeListener[] listeners = guilistenerList.toArray(new INodeChangeListener[0]);
		int[] del = new int[listeners.length];
		int j=0;
		for (String wh: what) {
			for (int i = 0; i < listeners.length; i++) {
				INodeChangeListener k = listeners[i];
				try {
				k.attributeChange(this, wh);
				} catch (Exception e) {
					e.printStackTrace();
					del[j++]=i;
				}
			}
		}
		synchronized (guilistenerList) {
		for(int i=0;i<j;i++)
			guilistenerList.remove(listeners[del[i]]);
		}
	}
	
	
	/**
	 * Iterates the visible children by position, so children added or removed during iteration
	 * shift the positions.
	 */
	public class TreeNodeChildIterator implements Iterator<TreeNode> {

		private int index;

		@Override
		public boolean hasNext() {
			if(index<sizeChildren())
				return true;
			return false;
		}
		@Override
		public TreeNode next() {
			return getChild(index++);
		}
		@Override
		public void remove() {
			removeChild(getChild(index));
		}
	}	

	/**
	 * Sends the event down the tree: DIRECT_CHILDREN reaches one level only, since the children
	 * receive LOCAL.
	 */
	public void fireNodeAttributeChange(Set<String> attributeName,
			ParameterAvailability availability) {
		fireNodeAttributeChange(attributeName);
		if (availability != ParameterAvailability.LOCAL) {
			for (TreeNode child:getSortedChildren())
				child.fireNodeAttributeChange(attributeName,availability==ParameterAvailability.DIRECT_CHILDREN?ParameterAvailability.LOCAL:availability);
		}
	}

	public void fireGUINodeAttributeChange(Set<String> attributeName,
			ParameterAvailability availability) {
		fireGUINodeAttributeChange(attributeName);
		if (availability != ParameterAvailability.LOCAL) {
			for (TreeNode child:getSortedChildren())
				child.fireGUINodeAttributeChange(attributeName,availability==ParameterAvailability.DIRECT_CHILDREN?ParameterAvailability.LOCAL:availability);
		}
	}
	
	/**
	 * Each link is "[*]<uuid>_<path>"; the UUID is tried first and the path after "_" is the
	 * fallback. A node that cannot be found by either is still added as null.
	 */
	public List<TreeNode> getLinkedNodes() {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		Attribute links = this.getAttribute(ATTR_LINKS);
		if (links != null) {
			ArrayList<String> linksarray= (ArrayList<String>) links.getValue();
			for (String link : linksarray) {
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
	 * Returns a snapshot, so callers may iterate while the children change.
	 */
	public List<UUID> getRawChildrenUUIDs() {
		synchronized (children) {
			return Collections.unmodifiableList(new CopyOnWriteArrayList<UUID>(children));
		}
	}

	public int sizeRawChildren() {
		return getRawChildrenUUIDs().size();
	}
	
	public void virtualReplaceNames() {
		if (!isVirtual()) return;
		List<Attribute> change = new LinkedList<Attribute>();
		if ((db!=null)&&(db.isVirtual())) {			
		for (Attribute a: getAttributes().values()) {
			if ((a!=null)&&(a.getResultType()!=AttributeType.LIST)) {
				Attribute newa = getUpdatedAttribute(a, Integer.parseInt(
						getStringAttributeValue("__i", "0")));				
				if ((newa.getValue()!=null)&&(!newa.getValue().equals(a.getValue()))) 
					change.add(newa);
			}
		}
		}
	}
	public TreeNode getRawChild(int i) {
		synchronized (children) {
			UUID uid = Collections.unmodifiableList(children).get(i);
			if (uid==null) return null;
			return db.getNode(uid);
		}
	}
	
	/**
	 * The root is skipped. Records which attributes mention which other attributes by name in
	 * their raw values, checking both directions against every visible attribute; the text is
	 * padded with spaces so the pattern can match at the edges.
	 */
	public void buildDependencies(Attribute a) {
		if (getUUId().equals(db.getStorage().getRootNode())) return;
		if (a.isGenerated()) {
			long timex = (new Date()).getTime();
			AttributeGenerator ag = a.getGenerator();
			if (ag==null) attributes.remove(a.getKey());
			else setDependencies(a.getKey(), ag.getDependencies(this));
		}
		Set<String> set = new HashSet<String>(getAttributes().keySet());
		for (String key: set) {
			Attribute aa = getAttribute(key);
				if ((a.getRawValue()!=null)&&(" "+a.getRawValue().toString()+" ").indexOf(aa.getKey())>-1){
					Pattern acs  = Pattern.compile(Attribute.getRegExp(aa.getKey()));
					if (acs.matcher(" "+a.getRawValue().toString()+" ").find())
						if ( (!dependencies.containsKey(a.getKey()))||(!dependencies.get(a.getKey()).contains(aa.getKey())))					
					addDependency(a.getKey(), aa.getKey());
				}
				if ((aa.getRawValue()!=null)&&(" "+aa.getRawValue().toString()+" ").indexOf(a.getKey())>-1){
					Pattern acs  = Pattern.compile(Attribute.getRegExp(a.getKey()));
					if (acs.matcher(" "+aa.getRawValue().toString()+" ").find())
						if ((!dependencies.containsKey(aa.getKey()))||(!dependencies.get(aa.getKey()).contains(aa.getKey())))					
					addDependency(aa.getKey(),a.getKey());
				}				
		}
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
		if ((isVirtual())&&(VirtualNode.getBaseTree(db) != null)&&
			(VirtualNode.getBaseTree(db).getRootNode().getUUId().equals(uuid)))
			return true;		
		if (db.getRootNode().equals(this))
			return true;
		return false;
	}



}
