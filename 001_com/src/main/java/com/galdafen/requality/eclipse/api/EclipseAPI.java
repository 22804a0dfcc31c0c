/*
 * Registers one shared EclipseAPI with API and answers its queries. It builds descriptors of four
 * mass operations, three of them carrying the wizard page classes that gather their settings.
 * Report templates and coverage sources are passed on from the Activator.
 */
package com.galdafen.requality.eclipse.api;

import com.galdafen.requality.core.api.API;
import com.galdafen.requality.core.api.IAPISource;
import com.galdafen.requality.core.api.MassOppDescriptor;
import com.galdafen.requality.core.descriptors.CoverageStorageSourceDescriptor;
import com.galdafen.requality.core.operations.mass.MassAttributeTypeChange;
import com.galdafen.requality.core.operations.mass.MassAttributeValueChange;
import com.galdafen.requality.core.operations.mass.MassDoorsIDImporter;
import com.galdafen.requality.core.operations.mass.SetRequiredAttributes;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.wizards.ProjectMappingPage;
import com.galdafen.requality.eclipse.wizards.massops.AttrTypeChangeExtraSettingsPage;
import com.galdafen.requality.eclipse.wizards.massops.AttrValueChangeExtraSettingsPage;
import com.galdafen.requality.eclipse.wizards.massops.ReqIFFIleSelectionPage;
import com.galdafen.requality.report.Template;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * API source of the Eclipse plug-in: the report templates and coverage sources contributed through
 * extensions, and the mass operations whose settings are entered on wizard pages.
 */
public class EclipseAPI implements IAPISource {

	/**
	 * Null until the first init call and set only there, so a second init does not register
	 * another source.
	 */
	private static EclipseAPI api = null;

	/**
	 * Registers the plug-in's source with API once.
	 */
	public static synchronized void init() {
		// The check and the assignment run under the class lock of this static synchronized
		// method, so concurrent callers register at most one source.
		if (api == null) {
			api = new EclipseAPI();
			API.register(api);
		}
	}

	@Override
	public Collection<MassOppDescriptor> loadMassOpsDescriptors() {
		// Each call builds a new list and new operation objects, so callers never share operation
		// instances.
		List<MassOppDescriptor> descrs = new LinkedList<MassOppDescriptor>();
		descrs.add(new MassOppDescriptorWithPages("com.requality.attrTypeChange", "Change attribute name and type",
				new MassAttributeTypeChange(), false, AttrTypeChangeExtraSettingsPage.class));
		descrs.add(new MassOppDescriptorWithPages("com.requality.attrValueChange", "Change attribute value",
				new MassAttributeValueChange(), false, AttrValueChangeExtraSettingsPage.class));
		// Two page classes are given here, listed in the order MassOppDescriptorWithPages keeps:
		// the ReqIF file page, then the project mapping page.
		descrs.add(new MassOppDescriptorWithPages(MassDoorsIDImporter.ID, "Import foreign ids from ReqIF",
				new MassDoorsIDImporter(), false, ReqIFFIleSelectionPage.class, ProjectMappingPage.class));
		// A plain MassOppDescriptor, so this operation carries no page classes.
		descrs.add(new MassOppDescriptor("com.requality.setRequiredAttributes", "Set required attributes",
				new SetRequiredAttributes(), false));
		return descrs;
	}

	@Override
	public Map<String, Template> getReportTemplates() {
		// Answered by the plug-in's Activator each time it is asked; nothing is cached here.
		return Activator.getDefault().getReportTemplates();
	}

	@Override
	public Map<String, CoverageStorageSourceDescriptor> getCoverageSources() {
		return Activator.getCoverageSources();
	}

}
