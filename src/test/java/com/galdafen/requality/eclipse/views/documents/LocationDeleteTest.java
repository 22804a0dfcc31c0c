/*
 * Checks that deleting a location removes it from its requirement and strips its markup from the
 * document text, using the helpers of ImportProcessorsTest.
 */
package com.galdafen.requality.eclipse.views.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

public class LocationDeleteTest {

	/** Deleting a location (Delete in the explorer) takes it off its requirement and out of the text. */
	@Test
	public void deletedLocationLeavesRequirementAndText() throws Exception {
		Document doc = ImportProcessorsTest.document("spec.xhtml", ImportProcessorsTest.HTML);
		ImportProcessorsTest.run(new HeadersDocumentProcessor(), doc);
		Requirement scope = (Requirement) doc.getTreeDB().getNode("/Requirements/1", Path.QID);
		Location loc = ImportProcessorsTest.location(doc, scope);

		// delete is called on the location itself, not on its requirement or its document.
		loc.delete();
		assertEquals(0, scope.getLocationQIds().size());
		// The UUID is searched for anywhere in the text, so any anchor or span left carrying it
		// fails the test.
		assertFalse(ImportProcessorsTest.text(doc).contains(loc.getUUId().toString()));
	}
}
