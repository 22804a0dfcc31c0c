/*
 * Round-trips requirements through ReqIF files. A project is exported into a file built from a
 * seed model, then the file is read back with ReqIFModel and imported into a second project
 * through an attribute mapping. SEED holds one specification, an object type with a name and an
 * XHTML text attribute, and a group; tests extend it by string replacement with extra datatypes,
 * attributes or relation groups. export and importInto follow the wizards' steps, so the tests
 * cover exporting again into the file just written, enum values, relations and empty relation
 * groups.
 */
package com.galdafen.requality.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.Specification;

public class ReqIFConverterTest {

	/**
	 * Attribute text appended to every identified element of the seed, so each definition carries
	 * a last-change stamp.
	 */
	static final String T = " LAST-CHANGE=\"2024-01-01T00:00:00\"";
	/** A model with one specification "P1", its object type (name, text) and its group, as DOORS writes them. */
	static final String SEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ-IF xmlns=\"http://www.omg.org/ReqIF\""
			+ " xmlns:reqif-xhtml=\"http://www.w3.org/1999/xhtml\" xmlns:doors=\"http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0\""
			+ " xmlns:rm-reqif=\"http://www.ibm.com/rm/reqif\"><THE-HEADER><REQ-IF-HEADER IDENTIFIER=\"_h\"><TITLE>P1</TITLE>"
			+ "</REQ-IF-HEADER></THE-HEADER><CORE-CONTENT><REQ-IF-CONTENT><DATATYPES>"
			+ "<DATATYPE-DEFINITION-STRING IDENTIFIER=\"_dtS\"" + T + " LONG-NAME=\"String\" MAX-LENGTH=\"1000\"/>"
			+ "<DATATYPE-DEFINITION-XHTML IDENTIFIER=\"_dtX\"" + T + " LONG-NAME=\"XHTML\"/></DATATYPES><SPEC-TYPES>"
			+ "<SPECIFICATION-TYPE IDENTIFIER=\"_st\"" + T + " LONG-NAME=\"Spec\"/>"
			+ "<SPEC-OBJECT-TYPE IDENTIFIER=\"_sot\"" + T + " LONG-NAME=\"Req\"><SPEC-ATTRIBUTES>"
			+ "<ATTRIBUTE-DEFINITION-STRING IDENTIFIER=\"_aN\"" + T + " LONG-NAME=\"ReqIF.Name\"><TYPE>"
			+ "<DATATYPE-DEFINITION-STRING-REF>_dtS</DATATYPE-DEFINITION-STRING-REF></TYPE></ATTRIBUTE-DEFINITION-STRING>"
			+ "<ATTRIBUTE-DEFINITION-XHTML IDENTIFIER=\"_aT\"" + T + " LONG-NAME=\"ReqIF.Text\"><TYPE>"
			+ "<DATATYPE-DEFINITION-XHTML-REF>_dtX</DATATYPE-DEFINITION-XHTML-REF></TYPE></ATTRIBUTE-DEFINITION-XHTML>"
			+ "</SPEC-ATTRIBUTES></SPEC-OBJECT-TYPE></SPEC-TYPES><SPEC-OBJECTS/><SPECIFICATIONS>"
			+ "<SPECIFICATION IDENTIFIER=\"_spec\"" + T + " LONG-NAME=\"P1\"><TYPE><SPECIFICATION-TYPE-REF>_st</SPECIFICATION-TYPE-REF>"
			+ "</TYPE></SPECIFICATION></SPECIFICATIONS><SPEC-RELATION-GROUPS><SPEC-GROUP IDENTIFIER=\"_spec\"" + T + ">"
			+ "<TYPE><SPECIFICATION-TYPE-REF>_sot</SPECIFICATION-TYPE-REF></TYPE></SPEC-GROUP></SPEC-RELATION-GROUPS>"
			+ "</REQ-IF-CONTENT></CORE-CONTENT></REQ-IF>";

	/** Exports the project into the ReqIF file as the export wizard does (the model read from model). */
	static void export(TreeDB db, File model, File out) {
		// The model is built from the file path and then filled from the document that
		// ReqIFConverter.loadDoc reads from the same path.
		ReqIFModel m = new ReqIFModel(model.getPath());
		m.loadDoors(ReqIFConverter.loadDoc(model.getPath()));
		// Only one specification is exported: the first one the model lists, mapped to the whole
		// tree.
		Map<Specification, TreeDB> map = Collections.singletonMap(m.getSpecifications().iterator().next(), db);
		// The converted document is written to out, and the folder holding out is given to the
		// converter as its output folder.
		ReqIFModel.docToFile(ReqIFConverter.convertCatalogToDocument(map, m, out.getParent()), out);
	}

	@Test
	public void exportedRequirementsImportIntoAnotherProject() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		ResManager rm = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() });
		TreeDB p1 = rm.createProject("P1");
		// Requirements are created under the node found by the requirement type root's qualified
		// id, the same node importInto reads back.
		TreeNode r1 = p1.getNode(Requirement.getTypeRootQId(), Path.QID).createChild("R1", "Requirement");
		r1.setName("First");
		r1.setDescription("<p>first text</p>");
		r1.commitAttributes();
		File seed = new File(ws, "seed.reqif"), out = new File(ws, "p1.reqif");
		Files.write(seed.toPath(), SEED.getBytes(StandardCharsets.UTF_8));
		// The first export reads the seed and writes out.
		export(p1, seed, out);
		// exported into the file it made: the object group must still be there for a new object
		TreeNode r2 = r1.createChild("R2", "Requirement");
		r2.setName("Second");
		r2.commitAttributes();
		// The second export reads the file it just wrote and writes over it, so that file must
		// still hold the object group and type needed to place the new R2.
		export(p1, out, out);

		// Keys join the object type name and the ReqIF attribute name with a dot, so Req and
		// ReqIF.Name give Req.ReqIF.Name, mapped here to the tree's name and description.
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("Req.ReqIF.Name", TreeNode.ATTR_NAME);
		attrs.put("Req.ReqIF.Text", TreeNode.ATTR_DESCRIPTION);
		TreeNode[] top = importInto(out, rm.createProject("P2"), attrs);
		// One top requirement with R2 under it shows that the hierarchy of R1 and R2 survived both
		// exports.
		assertEquals(1, top.length);
		assertEquals("First", top[0].getName());
		assertEquals("<p>first text</p>", top[0].getDescription());
		assertEquals("Second", top[0].getWorkChildren()[0].getName());
	}

	/** An ENUM attribute goes to a STRING ReqIF attribute as its value's text, and comes back as it. */
	@Test
	public void enumValuesExportAsTheirText() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		ResManager rm = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() });
		TreeDB p1 = rm.createProject("E1");
		// status is defined on the root as a STRING enum of draft and approved; each requirement
		// then applies one of these values.
		p1.getRootNode().attrs().setConstAttribute("status",
				new EnumDefinitionValue(AttributeType.STRING, Arrays.asList(new EnumValue("draft", null), new EnumValue("approved", null))), 0);
		p1.getRootNode().commitAttributes();
		// Each requirement's id, name and status value are the same word, which lets the last loop
		// compare name and status.
		for (String s : new String[] { "approved", "draft" }) {
			TreeNode r = p1.getNode(Requirement.getTypeRootQId(), Path.QID).createChild(s, "Requirement");
			r.setName(s);
			r.attrs().setConstAttribute("priority", "high", 0);
			r.attrs().setConstAttribute("status", new AppliedEnumValue(s, null, AttributeType.STRING, "status"), 0);
			r.commitAttributes();
		}
		String attrs = "";
		// Adds STRING definitions for priority and status to the seed's object type, with the
		// identifiers _apriority and _astatus.
		for (String a : new String[] { "priority", "status" })
			attrs += "<ATTRIBUTE-DEFINITION-STRING IDENTIFIER=\"_a" + a + "\"" + T + " LONG-NAME=\"" + a + "\"><TYPE>"
					+ "<DATATYPE-DEFINITION-STRING-REF>_dtS</DATATYPE-DEFINITION-STRING-REF></TYPE></ATTRIBUTE-DEFINITION-STRING>";
		File seed = new File(ws, "seed.reqif"), out = new File(ws, "e1.reqif");
		Files.write(seed.toPath(), SEED.replace("</SPEC-ATTRIBUTES>", attrs + "</SPEC-ATTRIBUTES>").getBytes(StandardCharsets.UTF_8));
		export(p1, seed, out);

		Map<String, String> map = new HashMap<String, String>();
		map.put("Req.ReqIF.Name", TreeNode.ATTR_NAME);
		// Req.status is mapped to ADD_NEW_ATTRIBUTE so that the import creates a status attribute;
		// priority has no entry in the map.
		map.put("Req.status", ReqIFConverter.ADD_NEW_ATTRIBUTE);
		TreeNode[] top = importInto(out, rm.createProject("E2"), map);
		assertEquals(2, top.length);
		// Each imported status string must equal the name, so the requirement named approved
		// carries approved, showing the enum went out as its text.
		for (TreeNode r : top)
			assertEquals(r.getName(), r.attrs().getStringAttributeValue("status"));
	}

	/** A reference between requirements with foreign ids, exported again into the file it made, stays one relation. */
	@Test
	public void exportingAgainKeepsOneRelationPerReference() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB p1 = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("L1");
		TreeNode reqs = p1.getNode(Requirement.getTypeRootQId(), Path.QID);
		TreeNode r1 = reqs.createChild("R1", "Requirement"), r2 = reqs.createChild("R2", "Requirement");
		// Both requirements carry a ForeignID, and the seed below gains an INTEGER datatype and a
		// ReqIF.ForeignID attribute of that type.
		r2.attrs().setConstAttribute("ForeignID", "2", 0);
		r2.commitAttributes();
		r1.attrs().setConstAttribute("ForeignID", "1", 0);
		// r1 gets a REFERENCE attribute ref pointing to r2; this reference is the one that must
		// appear as a relation.
		r1.attrs().setAttribute(new AttributeDefinition(r1.getUUId(), "ref",
				new ReferenceValueProvider(AttributeType.REFERENCE, r2.getQualifiedId()), AttributeDefinition.detectFlags("ref")));
		r1.commitAttributes();
		File seed = new File(ws, "seed.reqif"), out = new File(ws, "l1.reqif");
		Files.write(seed.toPath(), SEED.replace("</DATATYPES>", "<DATATYPE-DEFINITION-INTEGER IDENTIFIER=\"_dtI\"" + T + "/></DATATYPES>")
				.replace("</SPEC-ATTRIBUTES>", "<ATTRIBUTE-DEFINITION-INTEGER IDENTIFIER=\"_aF\"" + T + " LONG-NAME=\"ReqIF.ForeignID\"><TYPE>"
						+ "<DATATYPE-DEFINITION-INTEGER-REF>_dtI</DATATYPE-DEFINITION-INTEGER-REF></TYPE></ATTRIBUTE-DEFINITION-INTEGER></SPEC-ATTRIBUTES>")
				.getBytes(StandardCharsets.UTF_8));
		export(p1, seed, out);
		// Exporting again into the same file must not add a second relation for the same
		// reference, which the count of 1 below checks.
		export(p1, out, out);

		ReqIFModel m = new ReqIFModel(out.getPath());
		m.loadDoors(ReqIFConverter.loadDoc(out.getPath()));
		assertEquals(1, m.getSpecRelations().size());
	}

	/** A relation group without relations, as RelationGroup.save writes it, loads as an empty group. */
	@Test
	public void relationGroupWithoutRelationsLoads() throws Exception {
		File f = new File(Files.createTempDirectory("rq-ws").toFile(), "rg.reqif");
		// Adds a relation type and, inside the spec group, a relation group from _spec to _spec
		// with no relation children.
		Files.write(f.toPath(), SEED.replace("</SPEC-TYPES>", "<SPEC-RELATION-TYPE IDENTIFIER=\"_srt\"" + T + " LONG-NAME=\"Link\"/></SPEC-TYPES>")
				.replace("</TYPE></SPEC-GROUP>", "</TYPE><SPEC-RELATION-GROUPS><RELATION-GROUP IDENTIFIER=\"_rg\"" + T + "><RELATION-TYPE>"
						+ "<SPECIFICATION-TYPE-REF>_srt</SPECIFICATION-TYPE-REF></RELATION-TYPE><SOURCE-SPECIFICATION><SPECIFICATION-REF>_spec"
						+ "</SPECIFICATION-REF></SOURCE-SPECIFICATION><TARGET-SPECIFICATION><SPECIFICATION-REF>_spec</SPECIFICATION-REF>"
						+ "</TARGET-SPECIFICATION></RELATION-GROUP></SPEC-RELATION-GROUPS></SPEC-GROUP>").getBytes(StandardCharsets.UTF_8));
		ReqIFModel m = new ReqIFModel(f.getPath());
		m.loadDoors(ReqIFConverter.loadDoc(f.getPath()));
		// The group keyed _rg must load and hold zero relation ids.
		assertEquals(0, m.getSpecGroups().iterator().next().groups.get("_rg").relationIds.size());
	}

	/** Imports the ReqIF file into the project as the import wizard does; returns its top requirements. */
	private static TreeNode[] importInto(File reqif, TreeDB project, Map<String, String> attrs) throws Exception {
		ReqIFModel m = new ReqIFModel(reqif.getPath());
		m.loadDoors(ReqIFConverter.loadDoc(reqif.getPath()));
		// The target map key is the specification's name and identifier joined by
		// TreeDB.DATA_SEPARATOR, here P1 and _spec, so the single specification lands in project.
		ReqIFConverter.convertToCatalog(m, new HashMap<String, String>(), attrs,
				Collections.singletonMap("P1" + TreeDB.DATA_SEPARATOR + "_spec", project));
		// The children of the requirement type root are the top requirements the import created.
		return project.getNode(Requirement.getTypeRootQId(), Path.QID).getWorkChildren();
	}
}
