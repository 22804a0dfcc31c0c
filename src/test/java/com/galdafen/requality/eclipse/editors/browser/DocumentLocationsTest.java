/*
 * Drives Document and Location in fresh projects. spec makes a document node spec.xhtml, each test
 * writes XHTML in which spans of class "requality_text id_<uuid>" mark text, and text reads the
 * stored content back as one string. resetUTI is called after the content changes and before
 * locations or descriptions are read. The first test also registers a transaction listener that
 * collects the data attached to ChangeResource operations, which is the data handed to the page.
 * In that test the marks, the Location node and the requirement link are made in one transaction
 * and removed in another.
 */
package com.galdafen.requality.eclipse.editors.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.junit.Test;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.transaction.ChangeResource;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

/**
 * The tree side of the document browser: the text the page script (jstools/edit.js) gives after
 * createLocation becomes a Location of a requirement (ReqMarker.addSelectionTo), and deleting that
 * Location (RemoveLocationFromRequirement) unmarks the text and hands the page the data that
 * ReqMarker.execute/undo/redo replay through redoAction/undoAction.
 */
public class DocumentLocationsTest {

	/**
	 * The "\A" delimiter makes next() return the whole stream as one token, and closing the
	 * Scanner also closes the stream.
	 */
	private static String text(Document doc) {
		try (Scanner s = new Scanner(doc.getResourceContent(doc.getResourceName()), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** Document spec.xhtml in a new project made in a new folder. */
	private static Document spec(String folder, String project) throws Exception {
		File ws = Files.createTempDirectory(folder).toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject(project);
		// The document root is found by its type's QID. The child id and the resource name are
		// both spec.xhtml.
		Document doc = (Document) db.getNode(Document.getTypeRootQId(), Path.QID).createChild("spec.xhtml", "Document");
		doc.setResourceName("spec.xhtml");
		// The resource name is committed before any test writes content under that name.
		doc.commitAttributes();
		return doc;
	}

	@Test
	public void markedSelectionBecomesLocationAndItsRemovalUnmarksTheText() throws Exception {
		Document doc = spec("rq-marker", "docs");
		TreeDB db = doc.getTreeDB();
		doc.setResourceContent("spec.xhtml", new ByteArrayInputStream(
				"<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The brake shall stop.</p></body></html>"
						.getBytes(StandardCharsets.UTF_8)));
		Requirement req = (Requirement) db.getNode(Requirement.getTypeRootQId(), Path.QID).createChild("R1", "Requirement");
		final List<Object> pageData = new ArrayList<Object>();
		// Only execute collects. It keeps op.getData() for every ChangeResource operation among
		// the last operations, so pageData gathers strings such as the removeLocation JSON checked
		// below.
		db.addTransactionListener(new ITransactionListener() {
			public void execute(TransactionStorage tStorage) {
				for (TransactionStorage.OperationData op : tStorage.getLastOperationsData())
					if (op.getOperation() instanceof ChangeResource)
						pageData.add(op.getData());
			}

			public void undo(TransactionStorage tStorage) {
			}

			public void redo(TransactionStorage tStorage) {
			}

			public void _dispose() {
			}
		});

		// the page marked "shall stop." and answered createLocation(id) with its text and undo data
		UUID uid = UUID.randomUUID();
		String id = uid.toString();
		// The marked text is cut in two by the <b> element, so two spans share the class id_<id>
		// and only the first holds the anchor. That split is why the description below reads
		// "shall <br/>stop".
		String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The brake "
				+ "<span class=\"requality_text id_" + id + "\"><a name=\"" + id + "\" id=\"id_" + id
				+ "\" class=\"requality_id\"></a>shall </span><b><span class=\"requality_text id_" + id
				+ "\">stop</span></b>.</p></body></html>";
		assertTrue(db.startTransaction("Add Selection and Create Requirement", true));
		// The third argument is the data tied to this resource change, the same kind of JSON that
		// the deletion later yields.
		doc.setResourceContent(doc.getResourceName(), new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)),
				"{\"action\":\"addLocation\",\"id\":\"" + id + "\"}");
		doc.resetUTI();
		Location loc = doc.createLocation(uid);
		loc.commitAttributes();
		req.addLocation(loc.getUUId());
		req.commitAttributes();
		db.commit();
		assertEquals(Collections.singletonList(uid), doc.getLocations());
		assertEquals(loc, req.getLocations().get(0));
		// The location's label is the id of the requirement it is linked to.
		assertEquals("its label in the explorer and the outline", "R1", loc.toString());
		assertEquals("shall <br/>stop", doc.getLocationsDescriptions().get(uid));

		// Cleared so that only the data from the deletion's transaction is checked.
		pageData.clear();
		assertTrue(db.startTransaction("Delete Location", true));
		loc.delete();
		TransactionStorage deletion = db.commit();
		assertFalse(text(doc).contains(id));
		// The spans and the anchor are gone, but the <b> around "stop" stays.
		assertTrue(text(doc).contains("<p>The brake shall <b>stop</b>.</p>"));
		assertTrue(req.getLocations().isEmpty());
		assertTrue(pageData.contains("{\"action\":\"removeLocation\",\"ids\":[\"" + id + "\"]}"));

		// undo (as TreeDBOperation does) brings the marks back, and the document reads them anew
		deletion.rollback(deletion.getStorage());
		// The rollback writes the marked page back, and the location is read from the marks again.
		assertTrue(text(doc).contains("id_" + id));
		assertEquals(Collections.singletonList(uid), doc.getLocations());
	}

	@Test
	public void nestedLocationKeepsItsTextInTheOuterDescription() throws Exception {
		Document doc = spec("rq-nested", "nested");
		UUID outer = UUID.randomUUID();
		UUID inner = UUID.randomUUID();
		doc.setResourceContent("spec.xhtml", new ByteArrayInputStream(("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>"
				+ "<span class=\"requality_text id_" + outer + "\">The <span class=\"requality_text id_" + inner
				+ "\">brake</span> shall stop.</span></p></body></html>").getBytes(StandardCharsets.UTF_8)));
		// No transaction is started here; the marks are read straight from the written content.
		doc.resetUTI();
		// The outer description includes the inner marked text with no break, while the inner mark
		// gives only "brake".
		assertEquals("The brake shall stop.", doc.getLocationsDescriptions().get(outer));
		assertEquals("brake", doc.getLocationsDescriptions().get(inner));
	}

	@Test
	public void locationLinkedFromACommentListsOnlyItsRequirement() throws Exception {
		Document doc = spec("rq-loclinks", "loclinks");
		TreeDB db = doc.getTreeDB();
		Location loc = doc.createLocation(UUID.randomUUID());
		loc.commitAttributes();
		Requirement req = (Requirement) db.getNode(Requirement.getTypeRootQId(), Path.QID).createChild("R1", "Requirement");
		req.addLocation(loc.getUUId());
		req.commitAttributes();
		// A Comment child of the requirement also refers to the location, through its own
		// _locations list.
		TreeNode text = req.createChild("C1", "Comment");
		// The list holds one REFERENCE, given as the location's UUID string.
		text.attrs().setAttribute(new AttributeDefinition(text.getUUId(), "_locations", new ReferenceValueProvider(
				AttributeType.LIST, new ListValue(AttributeType.REFERENCE, new ArrayList<Object>(Collections.singletonList(loc.getUUId().toString()))))));
		text.commitAttributes();
		// Even with the comment's link, only the requirement counts among the location's
		// requirements.
		assertEquals(1, loc.getRequirements(true).length);
		assertEquals(req, loc.getRequirements(true)[0]);
	}
}
