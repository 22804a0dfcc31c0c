/*
 * Declares the tree's structural rules: whether nodes may be parents, children, created, copied,
 * deleted, renamed or used as templates, plus which node types may be linked. Most checks come in
 * two forms. The methods ending in Exc throw a TreeLogicException subclass that names the broken
 * rule, and the plain methods only return a boolean. The exceptions split into two groups.
 * NodeIdException covers an empty id and a bad character, and HierarchicalException covers a wrong
 * project, a leaf target and a duplicate sibling id. Callers can catch either a whole group or one
 * case.
 */
package com.galdafen.requality.core;

import java.util.Set;

public interface ITreeLogic {
	// Check constraints and places an exception upon any of them
	boolean canBeParentOfExc(TreeNode parent, TreeNode child) throws WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	boolean canBeChildOfExc(TreeNode child, TreeNode parent) throws PastingIntoLeafException, WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	/**
	 * Type-name overload; it declares only PastingIntoLeafException, with no id or project
	 * exceptions.
	 */
	boolean canBeChildOfExc(String childType, TreeNode parent) throws PastingIntoLeafException;

	boolean isIdValidExc(TreeNode parent, String id) throws SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	boolean isChildIdValidExc(TreeNode parent, TreeNode child, String id) throws SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	boolean isChildIdValidExc(TreeNode parent, String id) throws SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	boolean canBeCreatedInExc(String nodeType, String id, TreeNode parent) throws PastingIntoLeafException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	boolean canBeCopiedToExc(TreeNode node, TreeNode target, boolean sibling) throws PastingIntoLeafException, WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	/**
	 * Unlike the overload taking an id, this one declares no id-format exceptions.
	 */
	boolean canBeCreatedInExc(String nodeType, TreeNode parent) throws PastingIntoLeafException, SameIdExistsInChildren;

	boolean canBeChildOfExc(TreeNode child, TreeNode parent, boolean sibling) throws PastingIntoLeafException, WrongProjectException, SameIdExistsInChildren, IdEmpty, IdContainsWrongChars;

	// The same constraint checks in cases where we don't need text information
	// about violation
	boolean canBeParentOf(TreeNode parent, TreeNode child);

	boolean canBeParentOf(String parentType, TreeNode child);

	boolean canBeChildOf(TreeNode child, TreeNode parent);

	boolean canBeChildOf(String childType, TreeNode parent);

	boolean canBeChildOf(TreeNode child, TreeNode parent, boolean sibling);

	boolean isIdValid(TreeNode node, String id);

	boolean isChildIdValid(TreeNode parent, TreeNode child, String id);

	boolean isChildIdValid(TreeNode parent, String id);

	boolean canBeCreatedIn(String nodeType, String id, TreeNode parent);

	boolean canBeCopiedTo(TreeNode node, TreeNode target, boolean sibling);

	Set<String> getPossibleLink(String nodeType);

	boolean canBeDeleted(TreeNode node);

	Set<String> getPossibleLinkForAttribute(String nodeType, String attrName);

	Set<String> getLinkedNodeTypesToLink(String targetType);

	boolean canBeCreatedIn(String string, TreeNode selectedNode);

	boolean isCopyable(TreeNode node);

	boolean isSiblingPasteAvalible(String nodeType);

	boolean canBeChildOf(String childType, String parentType);

	boolean canBeParentOf(String parentType, String childType);

	boolean isAutoRenamable(String nodeType);

	boolean canBeTemplate(String type);

	/**
	 * Root of all checked rule exceptions; none of them carries a message.
	 */
	@SuppressWarnings("serial")
	class TreeLogicException extends Exception {
	}

	@SuppressWarnings("serial")
	class NodeIdException extends TreeLogicException {
	}

	@SuppressWarnings("serial")
	class HierarchicalException extends TreeLogicException {
	}

	@SuppressWarnings("serial")
	class WrongProjectException extends HierarchicalException {
	}

	@SuppressWarnings("serial")
	class PastingIntoLeafException extends HierarchicalException {
	}

	@SuppressWarnings("serial")
	class SameIdExistsInChildren extends HierarchicalException {
	}

	@SuppressWarnings("serial")
	class IdEmpty extends NodeIdException {
	}

	/**
	 * The only exception with data: the offending character, read back through getWrongCharacter
	 * for reporting.
	 */
	@SuppressWarnings("serial")
	class IdContainsWrongChars extends NodeIdException {
		char wrongchar;

		public IdContainsWrongChars(char wrongChar) {
			wrongchar = wrongChar;
		}

		public char getWrongCharacter() {
			return wrongchar;
		}
	}

}
