/*
 * Contract for a contributor of mass operations, report templates and coverage storage sources;
 * API merges what every registered source returns and treats null as nothing to add.
 */
package com.galdafen.requality.core.api;

import com.galdafen.requality.core.descriptors.CoverageStorageSourceDescriptor;
import com.galdafen.requality.report.Template;

import java.util.Collection;
import java.util.Map;

public interface IAPISource {
	Collection<MassOppDescriptor> loadMassOpsDescriptors();
	Map<String, Template> getReportTemplates();

	Map<String, CoverageStorageSourceDescriptor> getCoverageSources();
}
