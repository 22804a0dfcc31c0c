package com.galdafen.requality.eclipse.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;

/**
 * The node editor's data path below the browser: the node JSON JSEditor hands the page
 * (NodeMapper.toJSJSON over the editor's attributes) and the edits the page sends back
 * (changeNodeName / changeNodeAttr), committed and read again from disk.
 */
public class JSEditorNodeJsonTest {

	/** The attributes object of the page JSON, built as JSEditor.node2jsonString builds it. */
	private static JSONObject pageAttributes(TreeNode n) throws Exception {
		// Only non-null local attributes whose keys are in UniEditor.defaultAttrs go to the page,
		// so a key outside that set, like _nameorid, never appears in the JSON.
		List<Attribute> list = new ArrayList<Attribute>();
		for (Map.Entry<String, Attribute> en : n.attrs().getLocalAttributes().entrySet()) {
			if (en.getValue() != null && UniEditor.defaultAttrs.contains(en.getKey()))
				list.add(en.getValue());
		}
		// the page gets the JSON as text (node2jsonString: json.toString(4))
		JSONObject json = new JSONObject(NodeMapper.toJSJSON(n.getUUId(), list, n).toString(4));
		assertEquals(n.getUUId().toString(), json.getString("uuid"));
		return json.getJSONObject("attributes");
	}

	@Test
	public void pageEditsAreCommittedAndShownAgain() throws Exception {
		File ws = Files.createTempDirectory("rq-ed").toFile();
		ResManager rm = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() });
		TreeDB db = rm.createProject("ed");
		TreeNode r = db.getNode("/Requirements").createChild("r1", "Requirement");
		JSONObject a = pageAttributes(r);
		// A requirement with no name yet reaches the page through _id, holding its id.
		assertEquals("r1", a.getJSONObject("_id").get("newvalue"));
		assertFalse(a.has("_nameorid"));

		// changeNodeName
		assertTrue(db.startTransaction("Change Requirement Name", true));
		r.setName("First");
		r.commitAttributes();
		db.commit();
		// changeNodeAttr: the description and a text attribute as the page sends them
		assertTrue(db.startTransaction("Update Requirement", true));
		for (String[] kv : new String[][] { { "_description", "<p>Hello <b>you</b></p>" }, { "_status", "open" } }) {
			// detectValueProvider picks the type from the key and value. The description comes
			// back as HTML although STRING is passed, while _status stays STRING, as the checks
			// after reopening show.
			r.attrs().setAttribute(new AttributeDefinition(r.getUUId(), kv[0],
					AttributeDefinition.detectValueProvider(kv[0], AttributeType.STRING, kv[1]),
					AttributeDefinition.detectFlags(kv[0])));
		}
		r.commitAttributes();
		db.commit();
		// The location is taken before close because the project is read again through FSStorage,
		// bypassing the ResManager.
		String location = rm.getLocation(db);
		db.close();

		// A freshly loaded TreeDB shows the edits were written to disk, not just held in memory.
		TreeDB reopened = TreeDB.load(new FSStorage(location));
		a = pageAttributes(reopened.getNode("/Requirements/r1"));
		assertEquals("First", a.getJSONObject("_name").get("newvalue"));
		assertEquals("HTML", a.getJSONObject("_description").get("type"));
		assertEquals("<p>Hello <b>you</b></p>", a.getJSONObject("_description").get("newvalue"));
		assertEquals("STRING", a.getJSONObject("_status").get("type"));
		assertEquals("open", a.getJSONObject("_status").get("newvalue"));
		reopened.close();
	}
}
