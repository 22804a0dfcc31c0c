/*
 * Supplies a fixed built-in set of ten mass operations as descriptors, each pairing an id and a
 * display name with a new operation instance. The list is rebuilt on every call, so each caller
 * gets its own operation objects. Report templates come from the ResManager singleton. Because
 * coverage sources are null here, the built-in source adds nothing to API's merged coverage map.
 */
package com.galdafen.requality.core.api;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.descriptors.CoverageStorageSourceDescriptor;
import com.galdafen.requality.core.operations.mass.LibreOfficeAfterProcessing;
import com.galdafen.requality.core.operations.mass.MassIDRenames;
import com.galdafen.requality.core.operations.mass.MassKindFixer;
import com.galdafen.requality.core.operations.mass.MassLocationsFixer;
import com.galdafen.requality.core.operations.mass.MassRefFixer;
import com.galdafen.requality.core.operations.mass.MassReqTypeFixer;
import com.galdafen.requality.core.operations.mass.MassTNHeaderExplode;
import com.galdafen.requality.core.operations.mass.NodeSearch;
import com.galdafen.requality.core.operations.mass.NullTreeNodes;
import com.galdafen.requality.core.operations.mass.TermsHandler;
import com.galdafen.requality.report.Template;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * Built-in source supplying the standard mass operations and the report templates of the trees
 * tracker. It returns null for coverage sources, which API skips.
 */
public class DefaultAPISource implements IAPISource {

	@Override
	public Collection<MassOppDescriptor> loadMassOpsDescriptors() {
		// Anonymous LinkedList subclass that fills itself in its instance initializer; it declares
		// a serialVersionUID because LinkedList is Serializable.
		return new LinkedList<MassOppDescriptor>(){

			private static final long serialVersionUID = 8988349444956818013L;

			{
				add(new MassOppDescriptor("com.requality.tnFix", "Fix textnodes with req children", new MassReqTypeFixer(), true)); 
				add(new MassOppDescriptor("com.requality.locFix", "Fix locations", new MassLocationsFixer(), true)); 
				add(new MassOppDescriptor("com.requality.idRenames", "IDRenames", new MassIDRenames(), true)); 
				add(new MassOppDescriptor("com.requality.tNHeaderExplode", "TNHeaderExplode", new MassTNHeaderExplode(), true)); 

				add(new MassOppDescriptor("com.requality.nullTreeNodes", "NullTreeNodes", new NullTreeNodes(), true));

				add(new MassOppDescriptor("com.requality.kindFixer", "Mass 'Вид' fixer", new MassKindFixer(), true));

				// The last constructor argument, the debug flag, is false only for this entry and
				// the terms handler; every other entry passes true.
				add(new MassOppDescriptor("com.requality.libreafterprocessing", "After-import processing for libreoffice html documents", new LibreOfficeAfterProcessing(), false));
				add(new MassOppDescriptor("com.requality.termshandler", "Terms handler", new TermsHandler(), false));

				add(new MassOppDescriptor("com.requality.refFixer", "Mass Reference fixer", new MassRefFixer(), true));

				add(new MassOppDescriptor("com.requality.searchNode", "Search Node", new NodeSearch(), true));
			}
		};
	}

	/**
	 * The templates of the trees tracker in use (the plug-in's or the templates folder).
	 */
	@Override
	public Map<String, Template> getReportTemplates() {
		return ResManager.getManager().getReportTemplates();
	}

	@Override
	public Map<String, CoverageStorageSourceDescriptor> getCoverageSources() {
		return null;
	}

}
