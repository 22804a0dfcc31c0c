/*
 * Runs the storage format converters on project folders on disk without an Eclipse workspace or
 * OSGi. registerExtensions puts the node group and converter declarations into a plain extension
 * registry once per JVM. project, res and call wrap a folder in dynamic proxies of IProject,
 * IFolder and IFile whose calls act on java.io files. write, node and read build and read the
 * project files. One test converts a 0.21.1 project and loads it, and the other checks how the
 * versions stored in .reqversions decide which updates are collected and what they report.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.FilesTracker;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.ListValue;

public class StoredFormatVersioningTest {

	/**
	 * The node group id, used both in the registry XML and in .reqversions lines of the form
	 * "G|version".
	 */
	static final String G = "com.galdafen.nodegroup.requality";

	/**
	 * The plug-in's extensions as its plugin.xml declares them: the node group at 0.21.2, the
	 * pre-0.15 stamp to 0.15, and the file converter from 0.15, 0.21 and 0.21.1 to 0.21.2. No OSGi
	 * runs in unit tests, so they go to a plain (non-OSGi) extension registry.
	 */
	@BeforeClass
	public static void registerExtensions() {
		// When a default registry is already in place, it is kept rather than replaced by a second
		// one in the same JVM.
		if (RegistryFactory.getRegistry() != null)
			return;
		// The prefix ends with "versionold=", so each value appended below closes one converter
		// element. The three appends declare the 0.21.2 converter for 0.15, 0.21 and 0.21.1.
		String conv = "<converter groupId='" + G + "' converter='" + Requality_old_0212.class.getName() + "' versionnew='0.21.2' versionold=";
		String xml = "<?xml version='1.0'?><plugin><extension-point id='nodegroup' name='g'/><extension-point id='versionconverter' name='c'/>"
				+ "<extension point='com.galdafen.requality.nodegroup'><nodegroup groupId='" + G + "' version='0.21.2'/></extension>"
				+ "<extension point='com.galdafen.requality.versionconverter'>"
				+ "<converter groupId='" + G + "' converter='" + Requality_old_015.class.getName() + "' versionold='' versionnew='0.15'/>"
				+ conv + "'0.15'/>" + conv + "'0.21'/>" + conv + "'0.21.1'/></extension></plugin>";
		// The same token is passed as the master token here and to addContribution, which needs a
		// matching key.
		Object token = new Object();
		IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, null);
		// The contributor name com.galdafen.requality is the namespace, so the extension points
		// declared as nodegroup and versionconverter get the full ids that the extension elements
		// point to.
		reg.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				new RegistryContributor("1", "com.galdafen.requality", null, null), false, "requality", null, token);
		try {
			// setDefaultRegistryProvider declares a checked exception, so it is wrapped here.
			RegistryFactory.setDefaultRegistryProvider(() -> reg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stands in for the workspace resources of a project folder (no workspace runs in unit tests):
	 * the calls the converters make go to the files; every other call answers the type's default.
	 * isOpen is false, so EclipseTracker leaves the project to the trees tracker.
	 */
	static IProject project(File folder) {
		return (IProject) res(folder, IProject.class);
	}

	/**
	 * Each proxy keeps its own File and interface type, and all of its calls go to call.
	 */
	static Object res(File f, Class<?> type) {
		InvocationHandler h = (proxy, m, a) -> call(f, type, m, a);
		return Proxy.newProxyInstance(StoredFormatVersioningTest.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	/**
	 * Directories become IFolder and everything else IFile, which is what members and findMember
	 * hand out.
	 */
	static Object member(File f) {
		return res(f, f.isDirectory() ? IFolder.class : IFile.class);
	}

	/**
	 * Dispatches on the method name only, so overloads such as create or delete with different
	 * parameter lists all take the same branch.
	 */
	static Object call(File f, Class<?> type, Method m, Object[] a) throws IOException {
		switch (m.getName()) {
		// Two proxies are equal when their path strings match, and a non-proxy argument is never
		// equal. hashCode uses the same File, so the two stay consistent.
		case "equals": return a[0] != null && Proxy.isProxyClass(a[0].getClass()) && a[0].toString().equals(f.toString());
		case "hashCode": return f.hashCode();
		case "toString": return f.toString();
		case "getName": return f.getName();
		case "exists": return f.exists();
		// The first argument's string form is taken as a path relative to this folder.
		case "getFile": return res(new File(f, a[0].toString()), IFile.class);
		// A parent holding .project becomes an IProject, so walking up from a file stops at the
		// project as a project.
		case "getParent": return res(f.getParentFile(), new File(f.getParentFile(), ".project").exists() ? IProject.class : IFolder.class);
		case "findMember": return new File(f, a[0].toString()).exists() ? member(new File(f, a[0].toString())) : null;
		// "a.png" gives "png", and a name with no dot gives null.
		case "getFileExtension": return f.getName().contains(".") ? f.getName().substring(f.getName().lastIndexOf('.') + 1) : null;
		case "getCharset": return "UTF-8";
		case "getContents": return new FileInputStream(f);
		case "members":
			File[] fs = f.listFiles();
			// Sorting by path gives the converters a fixed order of members.
			Arrays.sort(fs);
			IResource[] ms = new IResource[fs.length];
			for (int i = 0; i < fs.length; i++)
				ms[i] = (IResource) member(fs[i]);
			return ms;
		case "create":
		case "setContents":
			// On a folder this makes the directories. On a file the first argument is the new
			// content stream, and any existing file is replaced.
			if (type == IFolder.class)
				f.mkdirs();
			else
				Files.copy((InputStream) a[0], f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return null;
		case "delete":
			delete(f);
			return null;
		}
		// Any other call gets false, 0 or null by its return type. This is why isOpen answers
		// false.
		if (m.getReturnType() == boolean.class)
			return false;
		return m.getReturnType() == int.class ? (Object) 0 : null;
	}

	/**
	 * Children are deleted first, because File.delete does not remove a directory that still has
	 * entries.
	 */
	static void delete(File f) {
		File[] fs = f.listFiles();
		if (fs != null)
			for (File c : fs)
				delete(c);
		f.delete();
	}

	/** Writes s with ' turned into " and ` into '. */
	static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		// This lets JSON be written with single quotes inside Java strings. For example,
		// {'src':`x`} is stored as {"src":'x'}.
		Files.write(f.toPath(), s.replace('\'', '"').replace('`', '\'').getBytes(StandardCharsets.UTF_8));
	}

	/** A node file of the 0.21.1 layout: {"uuid":..., "attributes": {key: {"type", "value"}}}. */
	static void node(File f, UUID uid, String type, String id, String more) throws IOException {
		// more goes inside the attributes object, so it must start with a comma, for example
		// ",'owner':{'value':'alice'}".
		write(f, "{'uuid':'" + uid + "','attributes':{'_type':{'value':'" + type + "'},'_id':{'value':'" + id + "'}" + more + "}}");
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void oldProjectIsConvertedAndLoads() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		File p = new File(ws, "old");
		UUID reqs = UUID.randomUUID(), r1 = UUID.randomUUID(), loc = UUID.randomUUID();
		String locId = UUID.randomUUID().toString();
		write(new File(p, ".project"), "<projectDescription><name>old</name><natures><nature>com.galdafen.requality.natures.reqcatalogue</nature></natures></projectDescription>");
		// With the stored version at 0.21.1, only the converter to 0.21.2 applies.
		write(new File(p, ".reqversions"), G + "|0.21.1\n");
		// The root carries an "@stale" attribute, which the load at the end expects to be gone.
		node(new File(p, "root.json"), UUID.randomUUID(), "DBRoot", "/", ",'@stale':{'value':'x'}");
		node(new File(p, "root/Requirements.json"), reqs, "Requirement", "Requirements", "");
		node(new File(p, "root/Documents.json"), UUID.randomUUID(), "DocFolder", "Documents", "");
		node(new File(p, "root/Documents/d.xhtml.json"), UUID.randomUUID(), "Document", "d.xhtml", "");
		// The location file is named after locId. r1 refers to it by this path, and after
		// conversion by the location's UUID.
		node(new File(p, "root/Documents/d.xhtml/" + locId + ".json"), loc, "Location", locId, "");
		// owner is expected to survive. The tail of this test expects no _revlinks and no
		// "inherited" attribute after conversion, and expects the text's "${node.resURL}" to
		// become "{node.resURL}".
		node(new File(p, "root/Requirements/r1.json"), r1, "Requirement", "r1", ",'owner':{'value':'alice'}"
				+ ",'_revlinks':{'type':'LIST','value':[{'value':'" + reqs + "'}]}"
				+ ",'" + reqs + "-inherited':{'value':'from parent'}"
				+ ",'_locations':{'type':'LIST','value':[{'value':'/Documents/d.xhtml/" + locId + "'}]}"
				+ ",'text':{'type':'HTML','value':'<img src=`${node.resURL}/a.png`/>'}");
		// After conversion the image is expected under r1_resources/text/.
		write(new File(p, "root/Requirements/r1_resources/a.png"), "png");
		// the oldest layout: attributes as an array of {key, type, value}
		write(new File(p, "root/Requirements/r2.json"), "{'uuid':'" + UUID.randomUUID() + "','attributes':[{'key':'_type','type':'STRING','value':'Requirement'},"
				+ "{'key':'_id','type':'STRING','value':'r2'},{'key':'tags','type':'LIST','value':['a','b']}]}");
		// The Instances folder and its file are expected to be removed entirely.
		node(new File(p, "root/Instances.json"), UUID.randomUUID(), "InstancesFolder", "Instances", "");
		node(new File(p, "root/Instances/i.json"), UUID.randomUUID(), "Requirement", "i", "");

		// The converter's tree pass finds the tree through ResManager; in the plug-in EclipseTracker
		// loads it on tracking, here the trees tracker loads it when it is asked for.
		ResManager.setTreesTracker(new FilesTracker() {
			@Override
			public TreeDB getTreeDB(String name) {
				try {
					return super.getTreeDB(name) != null ? super.getTreeDB(name) : trackTreeDB(p.toURI(), name);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		IProject proj = project(p);
		try {
			ResManager.getManager(new String[] { new File(ws, "other").getPath(), ws.getPath() });
			List<VersionUpdateInfo> todo = StoredFormatVersioning.collectUpdates(proj);
			assertEquals(1, todo.size());
			assertEquals("update", todo.get(0).getStatus());
			// One update is found, to be done by the 0.21.2 converter.
			assertTrue(todo.get(0).getConverter() instanceof Requality_old_0212);

			List<VersionUpdateInfo> done = StoredFormatVersioning.updateProject(proj);
			assertEquals(1, done.size());
			assertEquals("convertion succeed", done.get(0).getStatus());
			// The tree loaded by the tracker is closed before the tracker is unset.
			ResManager.getManager().getTreeDB("old").close();
		} finally {
			// Unset in finally so that no later test gets this tracker, even when an assert fails.
			ResManager.setTreesTracker(null);
		}
		assertEquals(Arrays.asList(G + "|0.21.2"), StoredFormatVersioning.getFormatsVersions(proj));
		assertFalse(new File(p, "root/Instances").exists() || new File(p, "root/Instances.json").exists());
		assertEquals("png", read(new File(p, "root/Requirements/r1_resources/text/a.png")));

		// A fresh load from disk checks what the conversion wrote, not what stayed in memory.
		TreeDB db = TreeDB.load(new FSStorage(p.toURI().toString()));
		TreeNode n = db.getNode("/Requirements/r1");
		assertEquals("alice", n.attrs().getAttributeValue("owner"));
		assertNull(n.attrs().getAttribute("_revlinks"));
		assertNull(n.attrs().getAttribute("inherited"));
		assertEquals("<img src='{node.resURL}/a.png'/>", n.attrs().getAttribute("text").getDefinition().getRawValue().getGValue());
		ListValue locs = (ListValue) n.attrs().getAttribute("_locations").getDefinition().getRawValue().getGValue();
		assertEquals(Arrays.asList(loc.toString()), locs.getValues());
		assertNull(db.getRootNode().attrs().getAttribute("@stale"));
		assertEquals(Arrays.asList("a", "b"), db.getNode("/Requirements/r2").attrs().getListAttributeValue("tags"));
		// Resaving rewrote the oldest-layout file, which now holds "vptype" keys.
		assertTrue(read(new File(p, "root/Requirements/r2.json")).contains("\"vptype\""));
		db.close();
	}

	@Test
	public void storedVersionsDecideTheUpdates() throws Exception {
		// A bare temp folder with no .reqversions file.
		File p = Files.createTempDirectory("rq-old").toFile();
		IProject proj = project(p);
		node(new File(p, "root/Requirements.json"), UUID.randomUUID(), "Requirement", "Requirements", "");

		// no .reqversions: a project older than 0.15 only gets the current version stamped
		VersionUpdateInfo pre = StoredFormatVersioning.collectUpdates(proj).get(0);
		assertEquals("pre_0.15", pre.getOldVersion());
		assertTrue(pre.getConverter() instanceof Requality_old_015);
		// The pre-0.15 update returns no results, yet it still stamps the current version, as the
		// next two asserts show.
		assertTrue(StoredFormatVersioning.updateProject(proj).isEmpty());
		assertEquals(Arrays.asList(G + "|0.21.2"), StoredFormatVersioning.getFormatsVersions(proj));
		assertTrue(StoredFormatVersioning.collectUpdates(proj).isEmpty());

		// a group no plug-in defines, a version of a known group with no converter; of two lines
		// of one group the higher version counts
		write(new File(p, ".reqversions"), "com.acme.group|2.0\ncom.acme.group|1.5\n" + G + "|0.30\n");
		assertEquals(Arrays.asList("com.acme.group|2.0", G + "|0.30"), StoredFormatVersioning.getFormatsVersions(proj));
		List<VersionUpdateInfo> bad = StoredFormatVersioning.collectUpdates(proj);
		assertEquals("plugin_not_found", bad.get(0).getStatus());
		assertEquals("version_not_found", bad.get(1).getStatus());
		assertEquals("0.30", bad.get(1).getNewVersion());
		// Unlike the pre-0.15 case, updateProject returns an entry for each of the two failed
		// updates.
		assertEquals(2, StoredFormatVersioning.updateProject(proj).size());
	}
}
