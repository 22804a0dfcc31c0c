package com.galdafen.requality.eclipse.api;

import com.galdafen.requality.core.api.MassOppDescriptor;
import com.galdafen.requality.core.operations.mass.AbstractNodeOperation;
import com.galdafen.requality.eclipse.wizards.massops.AbstractExtraSettingsPage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Mass operation descriptor that also names the wizard pages gathering the operation's settings.
 * MassOppsWizard shows the pages in the given order; each page class needs a public
 * (DialogSettings, Set, TreeDB) constructor.
 */
public class MassOppDescriptorWithPages extends MassOppDescriptor {

	private List<Class<? extends AbstractExtraSettingsPage>> pages;

	/**
	 * The varargs array is only read, never written.
	 */
	@SafeVarargs
	public MassOppDescriptorWithPages(String id, String name, AbstractNodeOperation op, boolean debug,
			Class<? extends AbstractExtraSettingsPage>... pages) {
		super(id, name, op, debug);
		// An empty varargs call gives an empty list; callers of getPages can neither add nor
		// remove pages.
		this.pages = Collections.unmodifiableList(Arrays.asList(pages));
	}

	public List<Class<? extends AbstractExtraSettingsPage>> getPages() {
		return pages;
	}

}
