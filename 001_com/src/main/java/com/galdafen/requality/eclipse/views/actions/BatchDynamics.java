/*
 * Fills a dynamic menu with batch operations that act on the single selected tree node. Each entry
 * is a SingleBatchProcessor bound to that node when the menu is built. The operation object itself
 * is created only when the entry is clicked, through the overridden initBatchProcessor, and is
 * then executed on the node. An entry whose initBatchProcessor returns null does nothing, which is
 * how the attribute retype entry handles a cancelled dialog.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.GetterAttributeNames;
import com.galdafen.requality.core.operations.mass.AbstractMassOperation;
import com.galdafen.requality.core.operations.mass.AbstractNodeOperation;
import com.galdafen.requality.core.operations.mass.LibreOfficeAfterProcessing;
import com.galdafen.requality.core.operations.mass.MassAttributeTypeChange;
import com.galdafen.requality.core.operations.mass.MassIDRenames;
import com.galdafen.requality.core.operations.mass.MassKindFixer;
import com.galdafen.requality.core.operations.mass.MassRefFixer;
import com.galdafen.requality.core.operations.mass.MassTNHeaderExplode;
import com.galdafen.requality.core.operations.mass.TermsHandler;
import com.galdafen.requality.core.operations.mass.TestMassOps;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.ui.dialogs.EnumDefExtractDialog;
import com.galdafen.requality.eclipse.ui.dialogs.MassAttributeRetype;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;

public class BatchDynamics extends CompoundContributionItem {

	public BatchDynamics() {

	}

	public BatchDynamics(final String id) {
		super(id);
	}

	/**
	 * The menu content is rebuilt on each call, so the entries reflect the selection at that
	 * moment.
	 */
	@Override
	protected IContributionItem[] getContributionItems() {
		List<TreeNode> sels=SelectionManager.getOne().getSelectedNodes();
		// With no selection, or with more than one selected node, the menu gets no entries at all.
		if(sels==null || sels.size()!=1)
			return new IContributionItem[0];
		// Entries appear in this array order, and every one captures sels.get(0), so they all act
		// on the node that was selected when the menu was built.
		IContributionItem[] items= new IContributionItem[] {
				
				
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Mass attribute type change") {

					// Declared to return AbstractMassOperation, narrower than the
					// AbstractNodeOperation declared in SingleBatchProcessor; Java accepts this
					// covariant override only because that type is a subtype, and the
					// MassTNHeaderExplode and TestMassOps entries rely on the same.
					@Override
					public AbstractMassOperation initBatchProcessor(TreeNode node) {
						// Gathers attribute names through GetterAttributeNames.getFromRoot,
						// passing the same filter the enum extraction dialog uses; these become
						// the choices offered by the retype dialog.
						Set<String> names=GetterAttributeNames.getFromRoot(node, EnumDefExtractDialog.filter);
						MassAttributeRetype mar=new MassAttributeRetype(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), node.getTreeDB(), names);
						if(mar.open()==Window.OK) {
							// The dialog result is read by position: index 0 is the attribute
							// name, 1 the new AttributeType, 2 an optional new name.
							Object[] res=mar.getResult();
							String name=(String)res[0];
							AttributeType at=(AttributeType)res[1];
							String newName=name;
							// A null third element keeps the old name, so the change only retypes;
							// e.g. a result of {"Status", type, null} yields
							// MassAttributeTypeChange("Status", "Status", type).
							if(res[2]!=null)
								newName=(String)res[2];
							MassAttributeTypeChange match=new MassAttributeTypeChange(name, newName, at);

							return match;
						}
						// Cancelling the dialog returns null, which SingleBatchProcessor takes as
						// nothing to run.
						return null;
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Mass incorrect struct text node remove") {

					@Override
					public AbstractMassOperation initBatchProcessor(TreeNode node) {
						return new MassTNHeaderExplode();
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Mass numerical id fixer") {

					@Override
					public AbstractNodeOperation initBatchProcessor(TreeNode node) {
						return new MassIDRenames();
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Mass 'Вид' fixer") {

					@Override
					public AbstractNodeOperation initBatchProcessor(TreeNode node) {
						return new MassKindFixer();
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Mass reference fixer") {

					@Override
					public AbstractNodeOperation initBatchProcessor(TreeNode node) {
						return new MassRefFixer();
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "After-import processing for libreoffice html documents") {

					@Override
					public AbstractNodeOperation initBatchProcessor(TreeNode node) {
						return new LibreOfficeAfterProcessing();
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Terms handler") {

					@Override
					public AbstractNodeOperation initBatchProcessor(TreeNode node) {
						return new TermsHandler();
					}
				}),
				new ActionContributionItem(new SingleBatchProcessor(sels.get(0), "Test op") {

					@Override
					public AbstractMassOperation initBatchProcessor(TreeNode node) {
						return new TestMassOps();
					}
				}),
		};
		return items ;
	}

}
