/*
 * Resolves textual link paths to tree nodes and keeps the link and reverse-link caches in
 * LinksStorage consistent with edits to the tree. A path may start with "name::" to redirect
 * lookup to another project's TreeDB obtained from ResManager. Resolution walks "/"-separated
 * steps by id, name, raw id or UUID, and can also consult the storage's name index or evaluate the
 * path as a dom4j XPath over RequalityElement wrappers. A listener attached to the TreeDB turns
 * create, move, delete and attribute-change events into added and removed reverse links, written
 * inside cache transactions; cross-project links go to the shared CP resolver. References into
 * projects that are not loaded are kept as late requests, persisted in the cache, and replayed by
 * initCaches when that project loads.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.domproxy.RequalityElement;
import com.galdafen.requality.nodetypes.Requirement;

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
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.XPath;

public class LinkResolver {

	/**
	 * Mode mask that resolve passes to resolvePath; its value is taken from LinksStorage.
	 */
	public static final int RESOLVE_MODE=LinksStorage.RESOLVE_MODE;
	
	/**
	 * Set only by the TreeDB constructor; when it is null, getCacheStorage falls back to cs and no
	 * change listener is attached.
	 */
	TreeDB db; 
	CacheStorage cs;
	public LinkResolver(CacheStorage cs)
	{
		this.cs=cs;
	}
	
	/**
	 * Registers changeListener so tree events update the link caches; close detaches it again.
	 */
	public LinkResolver(TreeDB db)
	{
		this.db=db;
		if (db!=null)		
			db.addListener(changeListener);
	}
	/**
	 * A TreeDB's own cache storage takes precedence over the one given to the other constructor.
	 */
	protected CacheStorage getCacheStorage()
	{
		if (db!=null)
			return db.getCacheStorage();
		else
			return cs;		
	}
	
	
	
	public void close()
	{
		if (db!=null)
			db.removeListener(changeListener);		
	}
	/**
	 * Created on the first getStorage call and reused afterwards.
	 */
	private LinksStorage ls=null;
	
	public LinksStorage getStorage() {
		if (ls==null)
		{
			ls=new LinksStorage(this);			
		}
		return ls;
	}
	/**
	 * Static, so it is shared by every resolver: it maps a root element to the dom4j Document used
	 * to compile XPath expressions. It is only filled inside synchronized(proxy) blocks.
	 */
	private static Map<RequalityElement, Document> proxy=new HashMap<RequalityElement, Document>();
	
	
	
	/**
	 * Project name to pending requests, each pairing a node with the attribute key whose reference
	 * names that project while it is not loaded.
	 */
	private Map<String,Set<LateResolveRequest>> lates=new HashMap<String,Set<LateResolveRequest>>();
	
	
	/**
	 * Creates the set for a name on first use and then persists the whole map at once, so the
	 * cache always holds every pending request.
	 */
	private void registerLateResolve(String name,TreeNode node,String key)
	{
		if (!lates.containsKey(name))
			lates.put(name, new HashSet<LateResolveRequest>());
		lates.get(name).add(new LateResolveRequest(node,key));
		
		saveLates();
	}
	/**
	 * Rebuilds lates from the cache list written by saveLates, in the form "name|uuid|key". An
	 * entry saved with a null node, "name||key", is skipped because its uid field is empty. Nodes
	 * the db no longer has are dropped, and malformed UUIDs are printed.
	 */
	public void loadLates()
	{
		lates.clear();
		// Without a root node the map stays empty.
		if (db.getRootNode()==null)
			return;
		List<String> lv=getCacheStorage().getCacheListValues("lateLinksCache","lateLinksCache","lateLinksCache");
		if (lv!=null)
		{
			
			for (String s:lv)
			{
				if (s==null)
					continue;
				// The pipe is escaped because String.split takes a regular expression.
				String[] spl=s.split("\\|");
				String name=spl[0];
				String uid=spl[1];
				String key=spl[2];
				if (name.isEmpty()||uid.isEmpty()||key.isEmpty())
					continue;
				if (!lates.containsKey(name))
					lates.put(name, new HashSet<LateResolveRequest>());
				
				try {
				TreeNode node=db.getNode(UUID.fromString(uid));
				if (node!=null)
					lates.get(name).add(new LateResolveRequest(node, key));
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Serialises each request as "name|uuid|key"; a null node or key leaves its field empty. The
	 * stored list is replaced as a whole.
	 */
	public void saveLates()
	{
		List<String> tosave=new LinkedList<String>();
		for (String n:lates.keySet())
			for (LateResolveRequest r:lates.get(n))
			{					
				StringBuilder sb=new StringBuilder();
				sb.append(n);
				sb.append("|");
				if (r.node!=null)
					sb.append(r.node.getUUId());
				sb.append("|");
				if (r.key!=null)
					sb.append(r.key);				
				tosave.add(sb.toString());
			}
		getCacheStorage().setCacheListValue("lateLinksCache","lateLinksCache","lateLinksCache", tosave);			
	}
	
	
	/**
	 * Convenience form with no type filter and no child-override map.
	 */
	public NodeDesc[] getNodesByUFName(NodeDesc db,String path,Map<UUID,NodeDesc> map)
	{
		return getNodesByUFName(db, path,null, map,null);
	}
	@Deprecated	
	public TreeNode[] getNodesByUFName(TreeDB db,String path)
	{
		return getNodesByUFName(db, path,null);
	}

	/**
	 * When "::" names a project that cannot be loaded, the prefix stays in the path and lookup
	 * goes on in the given db with the full string as the first token. bdb keeps that original db.
	 */
	@Deprecated	
	public TreeNode[] getNodesByUFName(TreeDB db,String path,List<String> types)
	{
		int pos=path.indexOf("::");
		TreeDB bdb=db;
		if (pos>-1)
		{
			String name=path.substring(0,pos);

			db=ResManager.getManager().getTreeDB(name);
			if (db!=null)
			   path=path.substring(pos+2);
		}
		// delegate only when the path names another project
		if (pos>-1&&db!=null)
			return db.getLinkResolver().getNodesByUFName(db,path,types);
		Set<TreeNode> curnodes=new HashSet<TreeNode>();

		StringTokenizer st=new StringTokenizer(path,"/");
		// An empty path, or one made only of slashes, yields no nodes.
		if (!st.hasMoreTokens())
			return new TreeNode[0];
		String nodeId=st.nextToken();

		// The first token can match a child of the "Requirements" node, a direct child of the
		// root, or any node in the name index. All matches become start points.
		TreeNode rnode=bdb.getRootNode().findSingleWorkChildPlusName("Requirements").findSingleWorkChildPlusName(nodeId);
		if (rnode!=null)
			curnodes.add(rnode);
		rnode=bdb.getRootNode().findSingleWorkChildPlusName(nodeId);		    
		if (rnode!=null)
			curnodes.add(rnode);			
		curnodes.addAll(findByName(bdb,nodeId));
		return findNodes(curnodes,st);

	}

	
	/**
	 * Iterates over a copy of the storage's UUID set. UUIDs the db cannot find are skipped
	 * silently.
	 */
	private Set<TreeNode> findByName(TreeDB db, String nodeId) {
		Set<TreeNode> ret=new HashSet<TreeNode>();
		if (db.getLinkResolver().getStorage().containsName(nodeId))
		{
			Set<UUID> nodes= db.getLinkResolver().getStorage().getByName(nodeId);
			if (nodes.size()<1)
				return ret;
			for (UUID uid:new HashSet<UUID>(nodes))
			{
				try {
					TreeNode nde=db.getNodeExc(uid);
					if ((!ret.contains(nde))&&(nde!=null))
						ret.add(nde);
				} catch (NodeNotFoundException e) {
					
				}
			}
		}
		return ret;		
	}

	/**
	 * Each start node is expanded through every remaining token, and the results of all start
	 * nodes are concatenated.
	 */
	private TreeNode[] findNodes(Set<TreeNode> curnodes,StringTokenizer st)
	{
		if (curnodes.size()==0)
			return new TreeNode[0];

		String[] tokens=new String[st.countTokens()];
		int i=0;
		while (st.hasMoreTokens())
		{
			tokens[i++]=st.nextToken();

		}
		Iterator<TreeNode> it=curnodes.iterator();
		LinkedList<TreeNode> ll=new LinkedList<TreeNode>();
		while (it.hasNext())
		{
			TreeNode node=it.next();

			List<TreeNode> uids=findNodePlusName(node,tokens);
			if (uids!=null)
				ll.addAll(uids);


		}

		return ll.toArray(new TreeNode[0]);
	}

	/**
	 * Only children returned by getShownChildren are considered. A child matches if its id, name,
	 * raw id or UUID string equals s.
	 */
	public List<TreeNode> findNodesPlusName(TreeNode nde,String s)
	{
		List<TreeNode> ret=new ArrayList<TreeNode>();
		for (TreeNode node:nde.getShownChildren())
			if (node.getId().equals(s)||s.equals(node.getName())||node.getRawId().equals(s)||(node.getUUId().toString().equals(s)))
				ret.add(node);
		return ret;				
	}

	/**
	 * The tokens are applied breadth-wise: each token replaces the current set with all matching
	 * children of its members. Example: from N with tokens ["A","B"], first all children of N
	 * matching "A", then all of their children matching "B". The walk stops early once the set is
	 * empty.
	 */
	public  List<TreeNode> findNodePlusName(TreeNode node,String[] tokens) 
	{

		List<TreeNode> cur=new ArrayList<TreeNode>();
		cur.add(node);

		for (String s:tokens)
		{				
			List<TreeNode> newgen= new ArrayList<TreeNode>(); 
			for (TreeNode node2:cur)
				newgen.addAll(findNodesPlusName(node2,s));
			cur=newgen;
			if (cur.isEmpty())
				return cur;
		}			
		return cur;

	}
	/**
	 * Reads the raw value of the "_name" attribute as a string, or null when the node, the
	 * attribute or the value is missing.
	 */
	private  String getName(NodeDesc nd)
	{
		if (nd!=null)
		{
			AttributeDefinition al=nd.getAttributes().get("_name");
			if (al!=null)
			{
				Object val=al.getRawValue().getValue();
				return val==null?null:val.toString();
			}
		}
		return null;
	}
	/**
	 * Children are matched by id or by _name, and one child matching both is added once. A
	 * VirtualNode whose _hiddenstate is true is searched recursively, so its matching descendants
	 * count as direct children. Every UUID in childs must be present in nds.
	 */
	private  LinkedList<NodeDesc> formCurChilds(List<UUID> childs,String nodeId,Map<UUID,NodeDesc> nds)
	{
		LinkedList<NodeDesc> curnodes=new LinkedList<NodeDesc>();
		if (childs!=null)
		{
			for (UUID chi:childs)
			{
				NodeDesc rnode=null;
				NodeDesc nd=nds.get(chi);
				if (nd.getId().equals(nodeId))
				{
					rnode=nd;
				}
				String name=getName(nd);
				if ((name!=null)&&(name.equals(nodeId)))
				{
					rnode=nd;	    		
				}
				if (rnode!=null)
					curnodes.add(rnode);
				if ("VirtualNode".equals(nd.getType()))
					if (nd.getAttributes().containsKey("_hiddenstate"))
					{
						AttributeDefinition ad=nd.getAttributes().get("_hiddenstate");
						if ((ad!=null)&&(ad.getRawValue()!=null)&&((Boolean)ad.getRawValue().getValue()))
							curnodes.addAll(formCurChilds(nd.getChildrenUUId(),nodeId,nds));
					}
			}
		}	
		return curnodes;
	}

	/**
	 * Unlike the TreeNode overload, an unknown "::" project throws here. An empty path returns
	 * root itself. childfunc, when given, replaces each node's own children list. If the name
	 * index contains the first token but with an empty set, the result is null rather than an
	 * empty array.
	 */
	public NodeDesc[] getNodesByUFName(NodeDesc root,String path,List<String> types,Map<UUID,NodeDesc> nds,Map<UUID,LinkedList<UUID>> childfunc)
	{
		LinkedList<NodeDesc> curnodes=new LinkedList<NodeDesc>();
		TreeDB db=null;
		int pos=path.indexOf("::");

		if (pos>-1)
		{
			String name=path.substring(0,pos);
			db=ResManager.getManager().getTreeDB(name);
			if (db==null)
				throw new RuntimeException("Project '"+name+"' was not found or can not be loaded");
			else
				path=path.substring(pos+2);
		}
		if (db!=null)
			return db.getLinkResolver().getNodesByUFName(root, path,types,nds,childfunc);


		StringTokenizer st=new StringTokenizer(path,"/");
		if (!st.hasMoreTokens())
			return new NodeDesc[] {root};
		String nodeId=st.nextToken();
		List<UUID> childs=null;
		if (childfunc!=null)
			childs=childfunc.get(root.getUUId());
		else
			childs=root.getChildrenUUId();
		curnodes=formCurChilds(childs,nodeId,nds);
		if (getStorage().containsName(nodeId))
		{
			Set<UUID> nodes= getStorage().getByName(nodeId);


			if (nodes.size()<1)
				return null;

			// Name-index hits are appended after the direct children, and only when they are not
			// already present.
			for (UUID uid:nodes)
			{
				NodeDesc nde=nds.get(uid);
				{
					if (!curnodes.contains(nde))
						curnodes.add(nde);
				}			
			}
		}
		if (curnodes.size()==0)
			return new NodeDesc[0];


		String[] tokens=new String[st.countTokens()];
		int i=0;
		while (st.hasMoreTokens())
		{
			tokens[i++]=st.nextToken();

		}
		Iterator<NodeDesc> it=curnodes.iterator();
		LinkedList<NodeDesc> ll=new LinkedList<NodeDesc>();
		while (it.hasNext())
		{
			NodeDesc node=it.next();    	    	
			// findNodeDesc yields at most one node per start node.
			NodeDesc uid=findNodeDesc(node,tokens,nds,childfunc);

			if (uid!=null)
				ll.add(uid);    		  
		}

		return ll.toArray(new NodeDesc[0]);
	}
	public void updateName(UUID uid,String newName)
	{
		getStorage().updateName(uid, newName);
	}
	/**
	 * Follows one path: for each token it scans all children, and the last child that matches by
	 * id, name or UUID string wins. Example: child X with id "a" and later child Y named "a" give
	 * Y. Empty tokens are skipped. It returns null when a step finds nothing or a node has no
	 * children list.
	 */
	public NodeDesc findNodeDesc(NodeDesc node,String[] tokens,Map<UUID,NodeDesc> nds,Map<UUID,LinkedList<UUID>> childfunc)
	{
		NodeDesc temp=node;
		for (int i=0;i<tokens.length;i++)
		{
			if (temp==null)
				break;
			if (tokens[i].isEmpty())
				continue;
			Collection<UUID> chi=null;
			if (childfunc!=null)
				chi=childfunc.get(temp.getUUId());
			else
				chi=temp.getChildrenUUId();
			if (chi==null)
				return null;
			temp=null;
			for (UUID uid:chi)
			{
				NodeDesc nd=nds.get(uid);
				if (nd.getId().equals(tokens[i]))
				{
					temp=nd;
					continue;
				}
				String name=getName(nd);
				if ((name!=null)&&(name.equals(tokens[i])))
				{
					temp=nd;	    		
					continue;
				}

				if (nd.getUUId().toString().equals(tokens[i]))
				{
					temp=nd;	    		

				}
			}
			if (temp==null)
				return null;
		}
		return temp;			
	}	
	/**
	 * Same as resolvePath, but disposed nodes are left out of the result.
	 */
	public List<TreeNode> getNotDisposedResolvePath(TreeNode node,String akey,TreeDB db,String qId,int mode) throws NodeNotFoundException
	{
		return resolvePath(node,akey,db,qId,mode,true);
	}
	public List<TreeNode> resolvePath(TreeNode node,String akey,TreeDB db,String qId,int mode) throws NodeNotFoundException
	{
		return resolvePath(node,akey,db,qId,mode,false);
	}

	/**
	 * The node's own db, or its virtual db for a virtual root, overrides the db argument. An
	 * unknown "::" project gives an empty list; a null qId gives null. Results from the XPath and
	 * the stepwise modes are merged in a set, so duplicates vanish and the order is unspecified.
	 */
	public List<TreeNode> resolvePath(TreeNode node,String akey,TreeDB db,String qId,int mode,boolean denydisposed) throws NodeNotFoundException
	{
		if (qId==null)
			return null;
		if (node!=null)
		{
			db=node.getTreeDB();
			if (node.isVRoot())
				db=node.getVirtualDB();
		}
		int pos=qId.indexOf("::");
		if (pos>-1)
		{
			String name=qId.substring(0,pos);
			TreeDB adb=null;

			adb=ResManager.getManager().getTreeDB(name);
			if (adb==null)
				return Collections.emptyList();
			else
				qId=qId.substring(pos+2);
			db=adb;
		}
		Set<TreeNode> ret=new HashSet<TreeNode>();
		TreeNode root=db.getRootNode();
		// A qId that is not a UUID raises IllegalArgumentException, which is caught, so the other
		// modes are tried. A well-formed UUID returns at once with one node or an empty list.
		if ((mode&Path.UUID)==Path.UUID)
		{
			try {
				UUID uid=UUID.fromString(qId);
				if (uid!=null)
				{
					TreeNode nde=db.getNodeExc(uid);
					if ((nde!=null)&&((!denydisposed)||(!nde.isDisposed())))
					{
						LinkedList<TreeNode> ll=new LinkedList<TreeNode>();
						ll.add(nde);
						return ll;
					} else
						return Collections.emptyList();
				} 
			} catch(IllegalArgumentException e)
			{}
		}
		// In name modes, "/" or an empty id means the root itself.
		if ((((mode&Path.QID)==Path.QID)||((mode&Path.UV)==Path.UV))&&((qId.equals("/"))||(qId.isEmpty())))
		{
			if (node!=null)
				return Arrays.asList(new TreeNode[] {root});
			else
				return Arrays.asList(new TreeNode[] {root});
		}

		TreeNode[] tnodes=null;

		// Any failure while evaluating the XPath is ignored and leaves tnodes null.
		try {
			if ((mode&Path.XPATH)==Path.XPATH)
			{

				tnodes=resolveRefPath(db.getRootNode(),qId);
			}
		} catch (Exception e) 
		{
		}
		if ((tnodes!=null)&&(tnodes.length>0))
		{
			for (TreeNode nde:tnodes)
			{
				if ((denydisposed)&&(nde.isDisposed()))
					continue;
				ret.add(nde);
			}
		}
		// Non-breaking spaces become plain spaces for the stepwise walk only; the XPath attempt
		// above used the original string.
		qId=qId.replace('\u00A0', ' ');
		if (((mode&Path.UV)==Path.UV)||((mode&Path.QID)==Path.QID))
		{
			StringTokenizer st=new StringTokenizer(qId,"/");
			String step=st.nextToken();			
			// The first step is looked up under both the root and the requirements type root,
			// whose qualified id has its first character removed here. With denydisposed set, a
			// disposed requirements root is not used.
			Set<TreeNode> initSet=new HashSet<TreeNode>();			
			TreeNode rt=db.getRootNode();
				if (rt!=null)
				{
					initSet.add(db.getRootNode());
					rt=db.getRootNode().findSingleWorkChildPlusName(Requirement.getTypeRootQId().substring(1));
					if ((rt!=null)&&((!denydisposed)||(!rt.isDisposed())))
						initSet.add(rt);
				}
			// Only in UV mode are name-index hits added, and only for the first step.
			initSet= findStep(db, initSet, step,(mode&Path.CREATE)==Path.CREATE);			
			if ((mode&Path.UV)!=0)
				initSet.addAll(findByName(db,step));
			while (st.hasMoreTokens())
			{
				step=st.nextToken();
				initSet=findStep(db,initSet,step,(mode&Path.CREATE)==Path.CREATE);
			}
			for (TreeNode nde:initSet)
			{
				if ((denydisposed)&&(nde.isDisposed()))
					continue;
				ret.add(nde);
			}
		}
		if ((mode&Path.TAG)==Path.TAG)
		{
		}
		return new LinkedList(ret);

	}
	/**
	 * Collects the children of every node in initSet that match step. With create set, a missing
	 * child is created only if the set has one node, or if it is exactly {root, requirements root}
	 * and cur is the requirements root. Example: {root, reqRoot} with "X" missing in both creates
	 * X under reqRoot only.
	 */
	private Set<TreeNode> findStep(TreeDB db,Set<TreeNode> initSet,String step,boolean create) {
		Set<TreeNode> next= new HashSet<TreeNode>(); 
		for (TreeNode cur:initSet)
		{
			if (cur==null)
				continue;

			List<TreeNode> next2=cur.findWorkChildPlusName(step);
			if ((next2!=null)&&(next2.size()>0))
				next.addAll(next2);
			else
				if ((create)&&((initSet.size()==1)||(((initSet.contains(db.getRootNode()))&&(initSet.size()==2))&&(cur.getQualifiedId().equals(Requirement.getTypeRootQId())))))
				{
					next.add(cur.createChild(step));
				}
		}

		return next;
	}

	/**
	 * Makes sure proxy holds a Document for the root element: the element's existing document is
	 * reused if some entry already maps to it, otherwise a new document wraps the element. The
	 * XPath is then evaluated with targ's element as context. A collection of results is unwrapped
	 * to TreeNodes, and an empty collection gives null. A single element gives one node. Any other
	 * result, or an invalid expression, gives null.
	 */
	private TreeNode[] resolveRefPath(TreeNode targ,String path)
	{
		TreeNode root=targ.getTreeDB().getRootNode();

		RequalityElement rt=RequalityElement.toElement(root.getRoot().getUUId(),root);
		synchronized (proxy) {
			if (!proxy.containsKey(rt))
			{
				if (!proxy.containsValue(rt.getDocument()))
					proxy.put(rt,DocumentHelper.createDocument(rt));
				else {
					proxy.put(rt, rt.getDocument());
				}																		
			}
		}
		RequalityElement.toElement(targ.getRoot().getUUId(),targ.getTreeDB().getRootNode()).setDocument(proxy.get(rt));

		RequalityElement rer=RequalityElement.toElement(targ.getRoot().getUUId(),targ);
		XPath xpath;
		try {
			xpath = proxy.get(rt).createXPath(path);
		} catch (InvalidXPathException icpe)
		{
			return null;
		}
		Object result=xpath.evaluate(rer);
		if (result instanceof Collection)
		{
			List<TreeNode> res=new ArrayList<TreeNode>();
			@SuppressWarnings("unchecked")
			Iterator<Element> it=((Collection)result).iterator();
			while (it.hasNext())
			{
				Element re=it.next();
				res.add(((RequalityElement)re).getWrappedTreeNode());
			}
			if (res.size()==0)
				return null;
			return res.toArray(new TreeNode[0]);
		}
		if (result instanceof RequalityElement)
		{
			return new TreeNode[] {((RequalityElement)result).getWrappedTreeNode()};
		}
		return null;
	}

	/**
	 * First resolves path in QID, UV and UUID modes and compares UUIDs with trg. If that finds
	 * nothing or throws, for example because trg is null, it falls back to testing whether the
	 * XPath matches trg's element. An invalid XPath, or a trg without a root, gives false.
	 */
	public boolean verify(TreeNode src,TreeNode trg,String path)
	{
		if (path==null)
			return false;		
		try {
			TreeNode ntarg=db.getNode(path,Path.QID|Path.UV|Path.UUID);
			if (ntarg!=null)
			{				
				return ntarg.getUUId().equals(trg.getUUId());


			}
		} catch(Exception e)
		{

		}
		TreeNode root=src.getTreeDB().getRootNode();


		RequalityElement re=RequalityElement.toElement(root.getRoot().getUUId(),root);

		synchronized (proxy) {
			if (!proxy.containsKey(re))
			{
				if (re.getDocument()!=null)
				{
					proxy.put(re, re.getDocument());	
				}

				else
					proxy.put(re, DocumentHelper.createDocument(re));
			}
		}
		RequalityElement.toElement(root.getRoot().getUUId(),db.getRootNode()).setDocument(proxy.get(re));
		XPath xpath;
		try {
			xpath=proxy.get(re).createXPath(path);
		} catch(InvalidXPathException icpe)
		{
			return false;
		}
		if (trg==null||trg.getRoot()==null||RequalityElement.toElement(trg.getRoot().getUUId(),trg)==null)
			return false;
		return xpath.matches(RequalityElement.toElement(trg.getRoot().getUUId(),trg));	
	}
	/**
	 * All nodes the path resolves to, seen from node, or null for a null path.
	 */
	public TreeNode[] resolve(TreeNode node,String path) throws NodeNotFoundException
	{
		List<TreeNode> res=resolvePath(node,null,node.getTreeDB(),path,RESOLVE_MODE);
		return res==null?null:res.toArray(new TreeNode[0]);
	}
	public Set<UUID> getNameCache(String id)
	{
		return getStorage().getByName(id);
	}
	/**
	 * A null node gives a single error value instead of looking up the attribute.
	 */
	public ReferenceValue[] getRefValues(TreeNode node, String key) {
		if (node==null)
		    return new ReferenceValue[]{new ReferenceValue(key,"Source not found!")};

		return getRefValues(node,key,null);
	}
	/**
	 * A single REFERENCE value is returned as is; when hasErrorsOnResolve reports no error,
	 * getNodes is called on it first. Any other type is cast to ListValue, and each element
	 * becomes one entry. A missing attribute or null value gives one "*Null value" entry. A null
	 * list element gives "Null value", because substring(1) drops the asterisk.
	 */
	public static ReferenceValue[] getRefValues(TreeNode targ,String key, String label)
	{
		Attribute a=targ.attrs().getAttribute(key);
		if (a != null) {
			Object val=a.getValue();
			if (val != null) {
				if (a.getType()==AttributeType.REFERENCE) {
					ReferenceValue v=(ReferenceValue)val;
					if (v.hasErrorsOnResolve(targ.attrs())) {
						return new ReferenceValue[]{v}; 
					} else {
						v.getNodes(targ.attrs());
						return new ReferenceValue[]{v};
					}
				} else {
				    List<ReferenceValue> ret=new LinkedList<ReferenceValue>();
					ListValue lv=(ListValue)a.getValue();
					for (Object o:lv.getValues()) {														
						if (o==null) {
							ret.add(new ReferenceValue(key,"*Null value".substring(1)));
							continue;
						}						
						ReferenceValue v=(ReferenceValue)o;
						if (v.hasErrorsOnResolve(targ.attrs())) {
							ret.add(v);
						} else {														        
							ret.add(v);
						}
					}
					return ret.toArray(new ReferenceValue[0]);
				}
			} else {
				return new ReferenceValue[]{new ReferenceValue(key,"*Null value")};
			}
		} else {
			return new ReferenceValue[]{new ReferenceValue(key,"*Null value")};
		}		
	}
	
	public Map<String,Set<TreeNode>> getRevertLinks(TreeNode rnode) 
	{
		
		return getRevertLinks(rnode,false);
	}
	/**
	 * Returns null for a null node; otherwise delegates to storage, passing validate through.
	 */
	private Map<String,Set<TreeNode>> getRevertLinks(TreeNode rnode,boolean validate) {
		if (rnode==null)
			return null;		
		return getStorage().getRevLinks(rnode,validate);
	}
	/**
	 * Checks every stored forward link of node and removes the ones whose attribute no longer
	 * points to the target. The key set and each target set are copied first because removeLink
	 * changes the storage while the loops run.
	 */
	private void removeIncorrectLinks(TreeNode node)
	{
		Map<String,Set<TreeNode>> rev=getStorage().getLinks(node);		
		if (rev!=null)
		{
			if (rev.size()>0)
			{
				for (String key:new HashSet<String>(rev.keySet()))
				{
					for (TreeNode to:new HashSet<TreeNode>(rev.get(key)))
					{
						if (!checkIsCorrect(node, to, key))
						{
							removeLink(node, to, key);	
							to.revCacheChanged(node,key);
						}
					}
				}
			}
		}
	}
	/**
	 * Drops the whole key entry for from, covering all of its targets under that key and not only
	 * to, while holding the storage's rrwl read lock. It then removes the reverse link and
	 * notifies to.
	 */
	private void removeLink(TreeNode from,TreeNode to,String key)
	{		
		ReentrantReadWriteLock.ReadLock rl=getStorage().rrwl.readLock();
				boolean ru=true;
				rl.lock();
				try {					
					if (getStorage().links.containsKey(from))
						getStorage().links.get(from).remove(key);
				} finally{
					if (ru)
						rl.unlock();
				}
				getStorage().removeRevLink(from,to,key,true);
				to.revCacheChanged(to,key);
	}
	/**
	 * A null or disposed node on either side is never correct. An index suffix is stripped before
	 * the attribute lookup, so "refs[2]" is looked up as "refs"; a non-numeric index throws
	 * NumberFormatException. A link counts as correct when any UUID the reference resolves to
	 * equals to's UUID or to's clone-parent UUID.
	 */
	private boolean checkIsCorrect(TreeNode from,TreeNode to,String savedName)
	{
		if ((from==null)||(from.isDisposed()))
			return false;
		if ((to==null)||(to.isDisposed()))
			return false;
		int ind=savedName.indexOf("[");
		int pos=-1;
		if (ind>-1)
		{			
			int end=savedName.indexOf("]",ind+1);
			if (end>-1)
			{
				pos=Integer.parseInt(savedName.substring(ind+1,end));
				savedName=savedName.substring(0,ind)+savedName.substring(end+1);
			}
		}
		Attribute a=from.attrs().getAttribute(savedName);
		if ((a!=null)&&a.isReference()){
			int i=0;

			TypedValue tv=a.getTValue();
			if (tv.getType()==AttributeType.REFERENCE) 
			{
				ReferenceValue rv=(ReferenceValue)tv.getGValue();


				UUID[] uids=rv.getNodeUUIDs(from.attrs());
				if (uids!=null)
					for (UUID node:uids)
						if ((node.equals(to.getUUId()))||((to.getCloneParentUUId()!=null)&&(to.getCloneParentUUId().equals(node))))
							return true;
			}
			else
			{
											
				ListValue lv=(ListValue)a.getGValue();
				for (Object s:lv.getValues()) {

					ReferenceValue rv=(ReferenceValue)s;

					UUID[] uids=rv.getNodeUUIDs(from.attrs());
					if (uids!=null)
						for (UUID node:uids)
							if ((node.equals(to.getUUId()))||((to.getCloneParentUUId()!=null)&&(to.getCloneParentUUId().equals(node))))
								return true;
					i++;
				}
				return false;
			}
			return false;
		}
		return false;					
	}
	/**
	 * Goes into each element of a ListValue. A reference whose raw text starts with "name::" for a
	 * project ResManager cannot load is queued on the shared CP resolver under that name;
	 * references to loaded or local projects are ignored.
	 */
	public static void registerLates(AttributeStorage where,String key,AttributeType type,Object value)
	{
		if (value==null)
			return;
		if (type==AttributeType.REFERENCE){
			ReferenceValue rv=(ReferenceValue)value;
			Object raw=rv.getRaw();
			if (raw==null)
				return;
			String sref=raw.toString();
			int ind=sref.indexOf("::");
			if (ind>-1)
			{
				String dbname=sref.substring(0,ind);
				TreeDB db=ResManager.getManager().getTreeDB(dbname);
				if (db==null)
					TreeDB.getCPLinkResolver().registerLateResolve(dbname,where.getNode(),key);
								
			}
		} else {
			ListValue lv=(ListValue)value;
			for (Object o:lv) {
				registerLates(where,key,lv.getType(),o);					
			}			
		}
	}
	
	
	/**
	 * Compares current targets with cached ones for each attribute key in ofint. Each target id is
	 * a CP id for cross-project relations and a UUID string otherwise. Example: "refs" was A,B and
	 * is now B,C. B is removed from oldS as unchanged, C is added (toa[C][refs]=[nid]), and A,
	 * left over, is removed (tod[A][refs]=[nid]). Leftover ids containing "::" go to the CP maps.
	 * The maps have the shape target id, then attribute key, then source ids.
	 */
	public  void handleRefsChanges(TreeNode node,Set<String> ofint,Map<String,Attribute> newa,boolean internal,boolean instance)
	{		
		if (getStorage()==null)
			return;
		String t;
		Map<String,Map<String,List<String>>> toa=null;
		Map<String,Map<String,List<String>>> tod=null;
		Map<String,Map<String,List<String>>> cptoa=null;
		Map<String,Map<String,List<String>>> cptod=null;
		String nid=node.getUUId().toString();
		String cpnid=LinksStorage.getCPId(node);
		Map<String,Map<String,List<Object>>> vals=getStorage().getDirectLinksCacheItems(node,ofint);
		
		
		for (String s:ofint)
		{
			
			
			Set<Object> oldS=new HashSet<Object>();
			Map<String,List<Object>> old=null;
			if (vals.get(s)!=null)
				old=vals.get(s);
			if (old!=null)
			{
				for (String k:old.keySet())
					oldS.addAll(old.get(k));
			}
			Attribute a=newa.get(s);
			// When instance is true, late registration is skipped and only the link diff is
			// computed.
			if ((a!=null)&&a.isReference()){
				if (!instance)
					registerLates(node.attrs(),s,a.getType(), a.getValue());
				List<TreeNode> list=ReferenceValue.getValues(node.attrs(),a.getType(),a.getValue(),false);
				if (list!=null)
					for (TreeNode nde:list)	{				
						String tos=null;
						boolean local=!LinksStorage.isCPRelation(node,nde);
						if (!local)
							tos=LinksStorage.getCPId(nde);
						else
							tos=nde.getUUId().toString();
						if (!oldS.remove(tos)){
							if (local)
							{
								if (toa==null)
									toa=new HashMap<String,Map<String,List<String>>>();
								addValue(toa, tos, s, nid);
							} else {								
								if (cptoa==null)
								    cptoa=new HashMap<String,Map<String,List<String>>>();
								addValue(cptoa, tos, s, cpnid);
							}
						}
						
					}
				
			}
			if (!oldS.isEmpty())
			{
				for (Object s2:oldS){
					String s2s=s2.toString();
					if (s2s.contains("::"))
					{						
						if (cptod==null)
							cptod=new HashMap<String,Map<String,List<String>>>();
						addValue(cptod, s2s, s, cpnid);
					}
					else
					{
						if (tod==null)
							tod=new HashMap<String,Map<String,List<String>>>();
						addValue(tod, s2s, s, nid);
					}
				}
			}
		}		
		// Local changes get their own single-commit cache transaction; commitCache runs only when
		// startCacheTransaction returns null.
		if ((toa!=null)||(tod!=null))
		{
			t=getCacheStorage().startCacheTransaction("Resolve links "+node.toString(),CacheStorage.COMMIT_SINGLE);
			if (tod!=null)			
				getStorage().removeRevLinks(tod);
			if (toa!=null)
				getStorage().addRevLinks(toa);			
			if (t==null)
				getCacheStorage().commitCache();
		}
		CacheStorage cps=TreeDB.getCPCacheStorage();
		// Cross-project updates go to the shared CP storage, serialised by locking it.
		synchronized (cps) {
		if ((cptoa!=null)||(cptod!=null))
		{
			LinkResolver clr=TreeDB.getCPLinkResolver();
			
			t=cps.startCacheTransaction("Resolve links "+node.toString(),CacheStorage.COMMIT_SINGLE);
			if (cptod!=null)
				clr.getStorage().removeRevLinks(cptod);
			if (cptoa!=null)
				clr.getStorage().addRevLinks(cptoa);
			
		
			if (t==null)
			    cps.commitCache();
			
		}
		}

	}
	
	/**
	 * A key is taken when either its old or its new attribute is a reference, and also when its
	 * new attribute is null. So a removed attribute is always rechecked, even if it was not a
	 * reference before.
	 */
	public void handleAttrChanges(TreeNode node,ChangesSet<Attribute> params,
            boolean internal)
	{
		if (getStorage()==null)
			return;
		Set<String> ofint=null;
		for (String s:params.getAll())
		{

			Attribute olda=params.getOld(s);
			Attribute a=params.getNew(s);
			if ((a!=null&&!a.isReference())&&(olda==null||!olda.isReference()))
			    continue;
			if (ofint==null)
				ofint=new HashSet<String>();
			ofint.add(s);

		}
		if (ofint!=null) {
			handleRefsChanges(node, ofint,params.getNewMap(),internal, false);						
		}
	}		
	/**
	 * Creates the nested map and list on demand, then appends nid under tos and then s.
	 */
	private static void addValue(Map<String,Map<String,List<String>>> toa,String tos,String s,String nid)
	{
		if (!toa.containsKey(tos))
			toa.put(tos, new HashMap<String,List<String>>());
		if (!toa.get(tos).containsKey(s))
			toa.get(tos).put(s, new LinkedList<String>());
		toa.get(tos).get(s).add(nid);
	}
	/**
	 * Each handler ignores events for nodes of another TreeDB.
	 */
	private ITreeChangeListener changeListener=new DefaultTreeChangeListener()
	{
		@Override
		public void moved(TreeNode node,TreeNode oldParent,TreeNode newParent,boolean iternal)
		{
			if (getStorage()==null)
				return;
			if (node.getTreeDB()!=LinkResolver.this.db)
				return;
			recCheck(node);
		}
		@Override
		public void deleted(TreeNode nodeDesc,boolean internal,Moment m)
		{
			
			if (getStorage()==null)
				return;
			// Events at the AFTER moment are ignored; cleanup runs only at the other moment.
			if (m==Moment.AFTER)
				return;
			if (nodeDesc.getTreeDB()!=LinkResolver.this.db)
				return;
			// The whole subtree is collected first, and all its links are then cleaned in one
			// COMMIT_ALL transaction.
			Set<TreeNode> nds=new HashSet<TreeNode>();
			recAddTreeNodes(nodeDesc,nds);
			String t=getCacheStorage().startCacheTransaction("Delete node "+nodeDesc.getUUId(),CacheStorage.COMMIT_ALL);
			for (TreeNode node:nds)
			{
				removeIncorrectRevLinks(node);
				LinkResolver.this.removeIncorrectLinks(node);
			}
			if (t==null)
				getCacheStorage().commitCache();

		} 
		@Override
		public void created(TreeNode node,boolean internal)
		{			
			
			if (getStorage()==null)
				return;
			if (node.getTreeDB()!=LinkResolver.this.db)
				return;
			// Collects local keys whose attribute is a reference or is null, registers their
			// links, and then drops any stored links in either direction that no longer check out.
			String t=getCacheStorage().startCacheTransaction("resolve created links",CacheStorage.COMMIT_SINGLE);
			Set<String> ofint=null;
			for (String s:node.attrs().getLocalAttributeKeys())
			{

				Attribute a=node.attrs().getAttribute(s);
				if (a!=null&&!a.isReference())
					continue;
				if (ofint==null)
					ofint=new HashSet<String>();
				ofint.add(s);
			}
			if (ofint!=null)
				if (!ofint.isEmpty()) 
				{
					LinkResolver.this.handleRefsChanges(node, ofint, node.attrs().getLocalAttributes(),internal,false);						
				}

			LinkResolver.this.removeIncorrectLinks(node);
			removeIncorrectRevLinks(node);
			if (t==null)
				getCacheStorage().commitCache();
		}
		// validate=true is passed to storage. Every source whose attribute no longer resolves to
		// node loses that reverse link.
		private void removeIncorrectRevLinks(TreeNode node)
		{
			Map<String,Set<TreeNode>> rev=LinkResolver.this.getRevertLinks(node,true);
		
			
			if (rev!=null)
			{
				if (rev.size()>0)
				{
					for (String key:new HashSet<String>(rev.keySet()))
					{
						for (TreeNode from:new HashSet<TreeNode>(rev.get(key)))
						{
							if (!LinkResolver.this.checkIsCorrect(from, node, key))
								LinkResolver.this.removeLink(from, node, key);							
						}
					}
				}
			}
		}
		// Adds a node only if the db still finds it by UUID, but still recurses into its children
		// either way.
		private void recAddTreeNodes(TreeNode nd,Set<TreeNode> uids)
		{
			if (nd==null)
				return;

			TreeNode node=db.getNode(nd.getUUId());
			if (node!=null)
				uids.add(node);
			for (TreeNode ndc:nd.getWorkChildren(null,true,false,true,false))
			{
				recAddTreeNodes(ndc,uids);
			}
		}
		@Override
		public void changed(TreeNode node, ChangesSet<Attribute> params,boolean internal) {
			if (node.getTreeDB()!=LinkResolver.this.db)
				return;
			handleAttrChanges(node, params, internal);
		}
		// After a move, every node in the moved subtree is checked, since references that point to
		// them by path may no longer reach them.
		private void recCheck(TreeNode source)
		{
			removeIncorrectRevLinks(source);
			for (TreeNode node:source.getWorkChildren())
				recCheck(node);			
		}


		// Argument layout by event type: CHANGE has [0] internal and [1] the ChangesSet. MOVE has
		// [0] internal, [1] the old parent and [2] the new parent. CREATE has [0] internal. DELETE
		// has [0] internal and [2] the Moment.
		@Override
		public void changed(List<TreeNodeChangeEvent> changes) {
			if (getStorage()==null)
				return;
			for (TreeNodeChangeEvent ce:changes)
				switch (ce.getType())
				{
				case CHANGE:
					TreeNode node=ce.getTreeNodeTarget();
					if (node.getTreeDB()!=LinkResolver.this.db)
						break;
					changed(node,(ChangesSet<Attribute>)ce.getArguments()[1],(Boolean)ce.getArguments()[0]);
					break;
				case MOVE:
					node=ce.getTreeNodeTarget();
					
					if (node.getTreeDB()!=LinkResolver.this.db)
						break;
					moved(node,(TreeNode)ce.getArguments()[1],(TreeNode)ce.getArguments()[2],(Boolean)ce.getArguments()[0]);
					break;
				case CREATE:
					node=ce.getTreeNodeTarget();
					
					if (node.getTreeDB()!=LinkResolver.this.db)
						break;
					created(node,(Boolean)ce.getArguments()[0]);
					break;
				case DELETE:
					node=ce.getTreeNodeTarget();
					
					if (node.getTreeDB()!=LinkResolver.this.db)
						break;
					deleted(node,(Boolean)ce.getArguments()[0],(Moment)ce.getArguments()[2]);
					break;
				}			
		}
	};
	
	public void initCaches()
	{
		initCaches(false);
	}
	/**
	 * The listener is detached while the name and reverse-link caches are rebuilt, so events fired
	 * during the rebuild are not handled. For non-instance loads, pending requests that the CP
	 * resolver holds for this project's name are removed and persisted. Their keys are grouped per
	 * live node, each reference attribute is reset, and handleRefsChanges runs through the node's
	 * own resolver, all under this storage's write lock.
	 */
	public void initCaches(boolean instances)
	{		
		String name=ResManager.getManager().getName(db);
		db.removeListener(changeListener);
		getStorage().initNamesCache();		
		getStorage().initRevLinks(instances);
		db.addListener(changeListener);
		if (!instances) {
			loadLates();
			synchronized (TreeDB.getCPCacheStorage()) {
				LinkResolver lr=TreeDB.getCPLinkResolver();
				if ((!lr.equals(this))&&(lr.lates.containsKey(name)))
				{
					getStorage().rrwl.writeLock().lock();
					try {
					Set<LateResolveRequest> lrr=lr.lates.remove(name);					
					lr.saveLates();			
					Map<TreeNode,Set<String>> toch=new HashMap<TreeNode,Set<String>>(); 
					for (LateResolveRequest l:lrr)
					{
						if (!l.node.isDisposed())
						{
							if (!toch.containsKey(l.node))
							    toch.put(l.node, new HashSet<String>());
							toch.get(l.node).add(l.key);
						}
					}
					for (TreeNode node:toch.keySet())
					{
						Set<String> links=toch.get(node);
						for (String s:links)
						{
							Attribute a=node.attrs().getAttribute(s);
							if ((a!=null)&&a.isReference())
								ReferenceValue.resetAttribute(node.attrs(), a.getType(), a.getValue());
						}
						if (!toch.get(node).isEmpty()) 
							node.getTreeDB().getLinkResolver().handleRefsChanges(node, toch.get(node), node.attrs().getLocalAttributes(),false,instances);						
					}
					} finally {
						getStorage().rrwl.writeLock().unlock();
					}
					
				}				
			}
		}
	}
	/**
	 * Delegates to storage.
	 */
	public void removeCache(String cacheName) {
		getStorage().removeCache(cacheName);
	}
	/**
	 * Forward links of node, keyed by attribute key, as stored in LinksStorage.
	 */
	public Map<String,Set<TreeNode>> getLinkedNodes(TreeNode node)
	{
		return getStorage().getLinks(node);
	}
	/**
	 * Rebuilds only the name index, without touching reverse links or late requests.
	 */
	public void initNames() {
		getStorage().initNamesCache();		
	}		
	
}
