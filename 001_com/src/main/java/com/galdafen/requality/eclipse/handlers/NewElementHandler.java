package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the handlers that create new elements. Each subclass names the types it creates; the
 * "New" menu lists them (see Activator.getNewElementHandlers) and calls
 * {@link #execute(TreeNode, String, String)} with the chosen type and template.
 */
public abstract class NewElementHandler extends AbstractHandler {

	/**
	 * Types of the elements this handler creates.
	 */
	public abstract String[] getElementTypes();

	/**
	 * Sets the attributes a new element of this handler gets; called inside the creating
	 * transaction, the attributes are committed after it.
	 */
	protected abstract void setElementSpecificAttributes(TreeNode node);

	/**
	 * Label of the type in the menus.
	 */
	public String getShowedElementType(String type) {
		return CoreUtils.splitWords(type);
	}

	/**
	 * Identifier of the new element. With filter set the user may be asked and null means cancel;
	 * this default generates the next free id without asking.
	 */
	protected String getNewIdentifier(TreeNode par, String type, boolean filter) {
		if (par.getTreeDB().getTreeLogic().isAutoRenamable(type)) {
			return RequalityCLI.getNextId(par, type, type + " ");
		}
		return RequalityCLI.getNextId(par, type, null);
	}

	/**
	 * Creates the first type of this handler in the selected node, from the type's active template.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		// Without exactly one selected node or without any type nothing is created; the length
		// check also guards the [0] below.
		if (nodes == null || nodes.size() != 1 || getElementTypes().length == 0)
			return null;
		// The null template means the active template of the type.
		return execute(nodes.get(0), null, getElementTypes()[0]);
	}

	/**
	 * Enabled while a single node is selected that can hold one of the types; the "New" menu lists
	 * only enabled handlers.
	 */
	@Override
	public boolean isEnabled() {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null || nodes.size() != 1)
			return false;
		TreeNode node = nodes.get(0);
		// Enabled when any of the types fits the node, while execute(ExecutionEvent) always
		// creates the first type.
		for (String type : getElementTypes()) {
			if (node.getTreeDB().getTreeLogic().canBeCreatedIn(type, node))
				return true;
		}
		return false;
	}

	/**
	 * Creates an element of the type in par from the template templ (null: the active template of
	 * the type, TreeDB.EMPTY_TEMPLATE: none) in one transaction and selects it. Returns the new node,
	 * or null when nothing was created.
	 */
	public Object execute(TreeNode par, String templ, String type) {
		String title = "New " + getShowedElementType(type);
		// filter is true, so the user may be asked; null means cancel, and nothing is created or
		// reported.
		String id = getNewIdentifier(par, type, true);
		if (id == null)
			return null;
		id = id.replace((char) 160, ' ').trim();
		TreeDB db = par.getTreeDB();
		TreeLogic tl = db.getTreeLogic();
		try {
			// All checks run before the transaction starts, so a refused id leaves the tree
			// untouched and needs no rollback.
			if (!tl.canBeCreatedInExc(type, id, par)) {
				showError(title, "Element of type '" + type + "' cannot be created in " + par.getUserVisibleName(true));
				return null;
			}
		} catch (ITreeLogic.PastingIntoLeafException e) {
			// For a TestPurpose the text reads "...with non-TestPurpose child", for other types
			// "...with TestPurpose child".
			showError(title, "Can't add " + type + " to element with " + (type.equals("TestPurpose") ? "non-" : "")
					+ "TestPurpose child");
			return null;
		} catch (ITreeLogic.SameIdExistsInChildren e) {
			showError(title, "Element with same id exists in " + par.getUserVisibleName(true));
			return null;
		} catch (ITreeLogic.IdEmpty e) {
			showError(title, "Element id is empty");
			return null;
		} catch (ITreeLogic.IdContainsWrongChars e) {
			showError(title, "Element id contains wrong character - " + e.getWrongCharacter());
			return null;
		}
		// False while another transaction is running; nothing is created then.
		if (!db.startTransaction("Create " + CoreUtils.splitWords(type), true)) {
			showError(title, "Some actions are already performing");
			return null;
		}
		TreeNode node = null;
		try {
			node = par.createChild(id, type, templ);
			if (tl.isAutoRenamable(type)) {
				// Auto-renamable types get their index inside the transaction, before the
				// attributes are committed.
				node.setIndex(Index.getNextIndex(type, par, null, false));
			}
			setElementSpecificAttributes(node);
			// Attributes are committed before db.commit so they are part of the same transaction.
			node.commitAttributes();
			db.commit();
		} catch (RuntimeException e) {
			e.printStackTrace();
			db.rollback();
			showError(title, e.getClass().getName() + ": " + e.getMessage());
			return null;
		}
		// Selected only after a successful commit.
		SelectionManager.getOne().setActiveNode(node, node.getType(), EventSource.GENERAL);
		return node;
	}

	/**
	 * The dialog takes the active workbench window's shell, so this must run on the UI thread.
	 */
	private void showError(String title, String message) {
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
	}
}
