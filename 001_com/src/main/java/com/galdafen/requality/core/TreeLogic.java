/*
 * Holds the structural rules of the requirement tree as fixed tables of node type names, filled in
 * by the constructor. It answers whether a node or type may be placed under a parent, created,
 * copied, deleted, used as a template, renamed automatically or indexed by default. Placement
 * checks combine three layers: the childmap and parentmap type tables, the rule that a Requirement
 * or TextNode may not mix Requirement and TestPurpose children, and id validation. Id validation
 * applies Windows file name rules and requires uniqueness among siblings, ignoring case. Most
 * placement checks come in pairs: an Exc method that throws a TreeLogicException subtype naming
 * the refusal, and a plain method that reports any such refusal as false. A VirtualNode is checked
 * both as itself and through the type of its target.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TreeLogic implements ITreeLogic {
	/**
	 * Link tables keyed by type name. getLinkedNodeTypesToLink reads this one directly, while
	 * activeLinkForNode below maps node type to attribute name to link types.
	 */
	private Map<String, Set<String>> linktedNodesForLink = new HashMap<>();
	private Map<String, Map<String, Set<String>>> activeLinkForNode = new HashMap<String, Map<String, Set<String>>>();
	/**
	 * Parent type to allowed child types. A type missing from the map accepts any child, while a
	 * type mapped to an empty set accepts none.
	 */
	private Map<String, Set<String>> childmap = new HashMap<>();
	/**
	 * Child type to allowed parent types, with the same missing-versus-empty rule. Copy checks
	 * consult both tables. For example, Location under Document passes because the Document entry
	 * in childmap lists Location and the Location entry here lists Document.
	 */
	private Map<String, Set<String>> parentmap = new HashMap<>();
	/**
	 * Type sets behind isCopyable, usesIndexByDefault, isSiblingPasteAvalible, isAutoRenamable and
	 * canBeTemplate, in that order.
	 */
	private Set<String> copyable = new TreeSet<>();
	private Set<String> indexByDefault = new TreeSet<>();
	private Set<String> sibpasteavalible = new TreeSet<>();
	private Set<String> autorenamable = new TreeSet<>();
	private Set<String> templateable = new TreeSet<>();

	public TreeLogic() {
		// One set variable is reused, and a fresh TreeSet is created before each put so that
		// entries do not share a set, except where noted below.
		Set<String> childs = new TreeSet<>();

		childs.add("Requirement");
		childs.add("Comment");
		childs.add("Location");
		childs.add("TestPurpose");
		childs.add("VirtualNode");
		childs.add("TextNode");
		childmap.put("Requirement", childs); // Требование

		childs = new TreeSet<String>();
		childs.add("Comment");
		childmap.put("TestPurpose", childs); // Проверка
		
		childs = new TreeSet<String>();
		childs.add("ReportFolder");
		childs.add("ReportSettings");
		childs.add("ReportData");
		childmap.put("ReportFolder", childs); // Отчеты

		childs = new TreeSet<>();
		childmap.put("Comment", childs); // Комментарий

		childs = new TreeSet<>();
		childmap.put("ReportSettings", childs); // Настройки отчета

		// ReportData receives the same empty set object as ReportSettings, so adding to either
		// entry later would change both.
		childmap.put("ReportData", childs); // Отчет

		childs = new TreeSet<>();
		childmap.put("Location", childs); // Ссылка

		childs = new TreeSet<>();
		childs.add("Location");
		childmap.put("Document", childs); // Документ

		childs = new TreeSet<>();
		childs.add("DocFolder");
		childs.add("Document");
		childmap.put("DocFolder", childs); // Папка документов

		childs = new TreeSet<>();
		childs.add("Comment");
		childs.add("TextNode");
		childmap.put("TextNode", childs); // Текстовый раздел

		childs = new TreeSet<>();
		childmap.put("VirtualNode", childs); // Виртуальная нода

		// Virtual Trees
		childs = new TreeSet<>();
		childs.add("VirtualNode");
		childs.add("Requirement");
		childs.add("TestPurpose");
		childs.add("Comment");
		childmap.put("InstancesFolder", childs); // Папка для виртуальных нод
		
		childs = new TreeSet<>();
		childs.add("InspectionStep");
		childmap.put("InspectionResult", childs); // Результат инспекции
		
		childs = new TreeSet<>();
		childs.add("InspectionResult");
		childmap.put("InspectionsFolder", childs); // Папка инспекций

		childs = new TreeSet<>();
		childs.add("Comment");
		childmap.put("InspectionStep", childs); // Шаг инспекции 
		
		
		Set<String> parents = new TreeSet<>();
		parents.add("Requirement");
		parentmap.put("TestPurpose", parents);

		parents = new TreeSet<>();
		parents.add("Requirement");
		parentmap.put("Requirement", parents);

		parents = new TreeSet<>();
		parents.add("ReportFolder");
		parentmap.put("ReportFolder", parents);

		parents = new TreeSet<>();
		parents.add("ReportFolder");
		parentmap.put("ReportData", parents);
		// ReportData and ReportSettings share this one set object in parentmap as well.
		parentmap.put("ReportSettings", parents);

		parents = new TreeSet<>();
		parents.add("Document");
		parents.add("Requirement");
		parentmap.put("Location", parents);

		parents = new TreeSet<>();
		parents.add("DocFolder");
		parentmap.put("Document", parents);

		parents = new TreeSet<>();
		parents.add("DocFolder");
		parentmap.put("DocFolder", parents);

		parents = new TreeSet<>();
		parents.add("Requirement");
		parents.add("TestPurpose");
		parents.add("InspectionStep");
		parentmap.put("Comment", parents);		
		
		parents = new TreeSet<>();
		parents.add("Requirement");
		parents.add("InstancesFolder");
		parentmap.put("VirtualNode", parents);
		
		parents = new TreeSet<>();
		// An empty set, unlike a missing entry, makes canBeParentOf false for every parent type.
		// InspectionsFolder below is set up the same way.
		parentmap.put("InstancesFolder", parents);

		parents = new TreeSet<>();
		parents.add("TextNode");
		parents.add("Requirement");
		parentmap.put("TextNode", parents);		
		
		parents = new TreeSet<>();
		parents.add("InspectionResult");
		parentmap.put("InspectionStep", parents);

		parents = new TreeSet<>();
		parents.add("InspectionsFolder");
		parentmap.put("InspectionResult", parents);

		parents = new TreeSet<>();
		parentmap.put("InspectionsFolder", parents);
		
		copyable.add("TextNode");
		copyable.add("Comment");
		copyable.add("ReportData");
		copyable.add("ReportSettings");
		copyable.add("Requirement");
		copyable.add("TestPurpose");
		copyable.add("VirtualNode");
		
		// templateable becomes a HashSet here, replacing the TreeSet it was declared with.
		templateable = new HashSet<>() ;
		templateable.add("Requirement");
		templateable.add("TextNode");
		templateable.add("Comment");
		templateable.add("ReportSettings");
		templateable.add("TestPurpose");
		templateable.add("VirtualNode");

		sibpasteavalible.add("Comment");
		sibpasteavalible.add("TestPurpose");

		autorenamable.add("Comment");
		autorenamable.add("TextNode");

		indexByDefault.add("TextNode");
		indexByDefault.add("Comment");
		
		// Test design
		{
			childs = new TreeSet<>();
			childs.add("TestStep");
			childmap.put("TestProcedure", childs); // Процедура тестирования
			
			childs = new TreeSet<>();
			childs.add("TestProcedureFolder");
			childs.add("TestProcedure");
			childmap.put("TestProcedureFolder", childs); // Папка процедур тестирования

			childs = new TreeSet<>();
			childmap.put("TestStep", childs); // Шаг процедуры тестирования

			parents = new TreeSet<>();
			parents.add("TestProcedureFolder");
			parentmap.put("TestProcedure", parents);

			parents = new TreeSet<>();
			parents.add("TestProcedureFolder");
			parentmap.put("TestProcedureFolder", parents);

			parents = new TreeSet<>();
			parents.add("TestProcedure");
			parentmap.put("TestStep", parents);
			
			copyable.add("TestStep");
			copyable.add("TestProcedure");
			copyable.add("TestProcedureFolder");

			copyable.add("TODOitem");

			sibpasteavalible.add("TestStep");
			sibpasteavalible.add("Location");

			templateable.add("TestStep");
			templateable.add("TestProcedure");
			
			autorenamable.add("TestStep");
			
			indexByDefault.add("TestStep");
		}
	}

	// A requirement or text node may hold either sub-requirements or test purposes, not both.
	private boolean specialRequirementChildCheck(TreeNode req, String child) throws PastingIntoLeafException {
		// Returns true whenever it returns at all; a refusal is signalled only by
		// PastingIntoLeafException. Example: a Requirement that already holds a TestPurpose child
		// throws when a Requirement is offered, whatever its other children are.
		if (req.getType().equals("Requirement") || req.getType().equals("TextNode")) {
			TreeNode[] chi = req.getWorkChildren();
			boolean havereqs = false;
			boolean havetps = false;
			for (int i = 0; i < chi.length; i++) {
				String type = chi[i].getType();
				if (type.equals("Requirement")) {
					havereqs = true;
				}
				if (type.equals("TestPurpose")) {
					havetps = true;
				}
			}
			if (havereqs && child.equals("TestPurpose")) {
				throw new ITreeLogic.PastingIntoLeafException();
			}
			if (havetps && child.equals("Requirement")) {
				throw new ITreeLogic.PastingIntoLeafException();
			}
		}
		return true;
	}

	@Override
	public boolean canBeTemplate(String type) {
		return templateable.contains(type);
	}

	@Override
	public boolean canBeParentOfExc(TreeNode what, TreeNode child)
			throws WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars {
		if (child == null || what == null)
			return false;
		// A node from another tree DB is accepted only when the parent's DB is the root tree that
		// Instantiator gives for the child's DB. Any other mismatch throws WrongProjectException.
		if (!what.getTreeDB().equals(child.getTreeDB())&& what.getTreeDB()!= Instantiator.getRootTree(child.getTreeDB()) )
			throw new WrongProjectException();
		try {
			// A VirtualNode with a target must also be acceptable under what as its target's type.
			// A mixing refusal from the Requirement/TestPurpose rule is turned into false here
			// instead of being thrown.
			if (child.getType().equals("VirtualNode") && ((VirtualNode) child).getTarget() != null) {
				if (!canBeChildOfExc(((VirtualNode) child).getTarget().getType(), what)) {
					return false;
				}
			}
		}
		catch (PastingIntoLeafException e) {
			return false;
		}
		
		// The type check runs first, so an id clash is thrown only for a placement the types
		// allow. The id is always checked here, which canBeCopiedToExc relies on.
		return canBeParentOf(what.getType(), child) && isChildIdValidExc(what, child, child.getId());
	}

	@Override
	public boolean canBeParentOf(String whatType, TreeNode child) {
		if (child == null) return false;
		Set<String> types = parentmap.get(child.getType());
		if (types == null)
			return true; // all
		return types.contains(whatType);
	}

	@Override
	public boolean canBeChildOfExc(TreeNode what, TreeNode parent) throws PastingIntoLeafException, WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars {
		return canBeChildOfExc(what, parent, true);
	}

	@Override
	public boolean canBeChildOfExc(TreeNode what, TreeNode parent, boolean checkid) throws PastingIntoLeafException, WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars {
		if (parent == null || what == null)
			return false;
		// Same cross-DB rule as in canBeParentOfExc: different DBs are allowed only when parent
		// lies in the root tree of what's DB.
		if (!what.getTreeDB().equals(parent.getTreeDB())){
			if(! parent.getTreeDB().equals(Instantiator.getRootTree(what.getTreeDB())))
				throw new WrongProjectException();
		}
		
		// Unlike canBeParentOfExc, a PastingIntoLeafException from the target's type check
		// propagates to the caller.
		if (what.getType().equals("VirtualNode") && ((VirtualNode) what).getTarget() != null) {
			if (!canBeChildOfExc(((VirtualNode) what).getTarget().getType(), parent)) {
				return false;
			}
		}

		// With checkid false only type rules apply, which lets canBeCopiedToExc postpone the
		// duplicate-id check.
		return canBeChildOfExc(what.getType(), parent) && (!checkid || isChildIdValidExc(parent, what, what.getId()));
	}
	
	@Override
	public boolean canBeChildOfExc(String whatType, TreeNode parent) throws PastingIntoLeafException {
		if (parent == null)
			return false;

		// Applies the Requirement/TestPurpose mixing rule before the table lookup; that rule
		// throws rather than returning false.
		if (!specialRequirementChildCheck(parent, whatType))
			return false;

		Set<String> types = childmap.get(parent.getType());
		if (types == null)
			return true; // all
		return types.contains(whatType);
	}

	/**
	 * Static id syntax check. An empty id throws IdEmpty and a slash throws
	 * IdContainsWrongChars('/'). Anything else must match filepattern, so other bad characters
	 * such as ':' give false rather than an exception.
	 */
	public static boolean isIdValidExc(String newId) throws IdEmpty, IdContainsWrongChars {
		if (newId.length() == 0)
			throw new IdEmpty();
		if (newId.indexOf("/") > -1)
			throw new IdContainsWrongChars('/');
		return isValidFileName(newId) && newId.length() > 0;
	}

	@Override
	public boolean isIdValidExc(TreeNode node, String newId) throws SameIdExistsInChildren, IdEmpty, IdContainsWrongChars {
		return isChildIdValidExc(node.getWorkParent(), node, newId);
	}

	
	@Override
	public boolean isChildIdValidExc(TreeNode parent, TreeNode node, String id) throws SameIdExistsInChildren, IdEmpty, IdContainsWrongChars {

		if (!isIdValidExc(id)) {
			return false;
		}
		if (id.trim().length() == 0)
			return false;
		
		UUID uuid = null;
		if (node != null) {
			uuid = node.getUUId();
		}

		// Siblings are compared with the trimmed id, ignoring case, and the node itself is skipped
		// by UUID. Example: with a sibling 'Req1', renaming that same sibling to 'REQ1' passes.
		// Another node, or a null node as in creation, named 'req1' throws SameIdExistsInChildren.
		for (TreeNode r : parent.getWorkChildren()) {
			if (r.getId().toLowerCase().equals(id.trim().toLowerCase()) && !r.getUUId().equals(uuid)) {
				throw new SameIdExistsInChildren();
			}
		}
		return true;
	}

	@Override
	public boolean isChildIdValidExc(TreeNode parent, String id) throws SameIdExistsInChildren, IdEmpty, IdContainsWrongChars
	{
		// A null node means no sibling is exempt, since no UUID equals null, so any match that
		// ignores case throws.
		return isChildIdValidExc(parent, null, id);
	}
	
	 /**
	  * Windows file name rules in COMMENTS mode, where unescaped whitespace and text after # are
	  * ignored; hence the escaped spaces inside the classes. Matching ignores case: 'con', 'LPT1'
	  * and 'Con.txt' are rejected, while 'CONSOLE' passes because the lookahead needs the end of
	  * string after the optional extension. A single character is allowed because the first group
	  * is optional.
	  */
	 private static Pattern filepattern = Pattern.compile(
	 "# Match a valid Windows filename (unspecified file system).          \n"
	 + "^                                # Anchor to start of string.        \n"
	 + "(?!                              # Assert filename is not: CON, PRN, \n"
	 + "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
	 + "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n"
	 + "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
	 + "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n"
	 + "  (?:\\.[^.]*)?                  # followed by optional extension    \n"
	 + "  $                              # and end of string                 \n"
	 + ")                                # End negative lookahead assertion. \n"
	 + "([^<>:\"/\\\\|?*\\x00-\\x1F\\ \\xA0]  # First char is not a space.  \n"
	 + "[^<>:\"/\\\\|?*\\x00-\\x1F]*)?     # Zero or more valid filename chars.\n"
	 + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ \\xA0.]  # Last char is not a space or dot.  \n"
	 + "$                                # Anchor to end of string.            ",
	 Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);

	 public static Boolean isValidFileName(String name) {
	 Matcher matcher = filepattern.matcher(name);
		return matcher.matches() && !name.startsWith(" ")&&!name.endsWith(" ");
	 }

	@Override
	public boolean canBeCreatedInExc(final String whatType, final String newId, final TreeNode parent) throws PastingIntoLeafException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars {
		
		// Type rules run first. The id is then checked with no node to exempt, so any sibling id
		// equal to it, ignoring case, throws.
		return canBeCreatedInExc(whatType, parent) && isChildIdValidExc(parent, newId);
		
	}
	
	@Override
	public boolean canBeCreatedInExc(final String whatType, final TreeNode parent) throws PastingIntoLeafException
	{
		// Nothing may be created under a virtual node, whatever the tables say, and this runs
		// before the type rules.
		if (parent.isVirtual()) return false;
		
		return canBeChildOfExc(whatType, parent);		
	}
	
	@Override
	public boolean canBeCopiedToExc(final TreeNode what, final TreeNode newParent, boolean changeId)
				throws PastingIntoLeafException, WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars
	{
		// Both checks below validate the id, except that with changeId only the second one does,
		// so its type rules are still applied before a duplicate can surface.
		try
		{
			// Type check for what under newParent, with the id checked only when the copy keeps
			// its id.
			if (!canBeChildOfExc(what, newParent, !changeId)) return false;
			// Also applies the parentmap entry of what's type. Through canBeParentOfExc this step
			// always validates the id, even with changeId.
			if (!canBeParentOfExc(newParent, what)) return false;
			
			if (changeId) return true;
			
			return isChildIdValidExc(newParent, what, what.getId());
		}
		catch (SameIdExistsInChildren sce)
		{
			// With changeId a duplicate id does not block the copy, so the clash becomes true;
			// without changeId the caller gets the exception.
			if (changeId) return true;
			
			throw sce;
		}
	}

	@Override
	public Set<String> getPossibleLink(String treeNodeType) {
		Set<String> links = new TreeSet<>();
		
		// Builds a new TreeSet holding the union of link types over every attribute of the type,
		// or an empty set when the type has no entry.
		Map<String, Set<String>> map = activeLinkForNode.get(treeNodeType);
		if (map == null) {
			return links;
		}
		for (Set<String> list : map.values()) {
			if (list != null) {
				links.addAll(list);
			}
		}
		return links;
	}

	@Override
	public Set<String> getPossibleLinkForAttribute(String treeNodeType, String treeNodeAttribute) {
		Set<String> links = new TreeSet<>();
		
		Map<String, Set<String>> map = activeLinkForNode.get(treeNodeType);
		if (map == null) {
			return links;
		}
		if (map.get(treeNodeAttribute) == null) {
			return links;
		}
		// Returns the stored set itself, not a copy, whereas both misses return a fresh empty set.
		return map.get(treeNodeAttribute);
	}

	@Override
	public Set<String> getLinkedNodeTypesToLink(String linkToType) {
		// May return null for a type without an entry.
		return linktedNodesForLink.get(linkToType);
	}

	@Override
	public boolean canBeDeleted(TreeNode node) {
		// The top folders /Requirements, /Reports and /Documents are protected only when both the
		// type and the qualified id match. A node of another type at such a path can be deleted.
		String qid = node.getQualifiedId(true);
		if (node.getType().equals("Requirement") && qid.equals("/Requirements")) {
			return false;
		}
		if (node.getType().equals("ReportFolder") && qid.equals("/Reports")) {
			return false;
		}
		if (node.getType().equals("DocFolder") && qid.equals("/Documents")) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isCopyable(TreeNode node) {
		return copyable.contains(node.getType());
	}

	@Override
	public boolean canBeParentOf(TreeNode what, TreeNode child) {
		// Each plain wrapper below turns any TreeLogicException into false, so the reason for the
		// refusal does not reach the caller.
		try {
			return canBeParentOfExc(what, child);
		} catch (TreeLogicException e) {
			return false;
		}
	}

	@Override
	public boolean canBeChildOf(TreeNode what, TreeNode parent) {
		return canBeChildOf(what, parent, true);
	}

	@Override
	public boolean canBeChildOf(TreeNode what, TreeNode parent, boolean checkid) {
		try {
			return canBeChildOfExc(what, parent, checkid);
		} catch (TreeLogicException e) {
			return false;
		}
	}

	@Override
	public boolean canBeChildOf(String whatType, TreeNode parent) {
		try {
			return canBeChildOfExc(whatType, parent);
		} catch (TreeLogicException e) {
			return false;
		}
	}

	@Override
	public boolean isIdValid(TreeNode node, String newId) {
		try {
			return isIdValidExc(node, newId);
		} catch (TreeLogicException e) {
			return false;
		}
	}

	@Override
	public boolean isChildIdValid(TreeNode parent, TreeNode node, String id) {
		try {
			return isChildIdValidExc(parent, node, id);
		} catch (TreeLogicException e) {
			return false;
		}
	}

	@Override
	public boolean isChildIdValid(TreeNode parent, String id) {
		try {
			return isChildIdValidExc(parent, id);
		} catch (TreeLogicException e) {
			return false;
		}
	}

	@Override
	public boolean canBeParentOf(String whatType, String childType) {
		// Pure table lookups on type names, unlike the TreeNode overloads: no mixing rule, no
		// virtual-node, DB or id check.
		Set<String> types = parentmap.get(childType);
		if (types == null)
			return true; // all
		return types.contains(whatType);
	}
	
	@Override
	public boolean canBeChildOf(String whatType, String parentType) {
		Set<String> types = childmap.get(parentType);
		if (types == null)
			return true; // all
		return types.contains(whatType);
	}

	@Override
	public boolean canBeCreatedIn(String whatType, String newId, TreeNode parent) {
		try {
			return canBeCreatedInExc(whatType, newId, parent);
		} catch (TreeLogicException e) {
			return false;
		}
	}
	
	@Override
	public boolean canBeCopiedTo(final TreeNode what, final TreeNode newParent, boolean changeId)
	{
		try {
			return canBeCopiedToExc(what, newParent, changeId);
		} catch (TreeLogicException e) {
			return false;
		}
	}
	
	@Override
	public boolean canBeCreatedIn(String whatType, TreeNode parent) 
	{
		try {
			return canBeCreatedInExc(whatType, parent);
		} catch (TreeLogicException e) {
			return false;
		}
	}
	@Override
	public boolean isAutoRenamable(final String type) {
		// A null type gives false before the lookup; a TreeSet with natural ordering would
		// otherwise throw on contains(null). The two methods below do the same.
		if (type == null) {
			return false;
		}
		return autorenamable.contains(type);
	}

	@Override
	public boolean isSiblingPasteAvalible(final String nodeType) {
		if (nodeType == null ) {
			return false;
		}
		return sibpasteavalible.contains(nodeType);
	}
	
	public boolean usesIndexByDefault(final String type) {
		if (type == null) {
			return false;
		}
		return indexByDefault.contains(type);
	}

	public boolean checkVNodeRecursion(TreeNode treeNode, TreeNode target)
	{

		// A trailing slash is appended so only whole path segments match. With target '/R/A', a
		// virtual node aimed at '/R/A/x' gives '/R/A/x/' and counts, while one aimed at '/R/AB'
		// gives '/R/AB/' and does not.
		String qid = target.getQualifiedId() + "/";
		// Walks treeNode's subtree depth first and returns true at the first VirtualNode whose
		// target is target itself or lies under it.
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(treeNode,false,true,false);
		for(Iterator<TreeNode> it = dftw.iterator();it.hasNext();)
		{
			TreeNode node = it.next();
			if("VirtualNode".equals(node.getType()))
			{
				VirtualNode vn = (VirtualNode) node;				
				TreeNode targ = vn.getTarget();
				if(targ!= null && (targ.getQualifiedId()+ "/").contains(qid))
				{
					return true;
				}
			}
		}

		return false;
	}
}
