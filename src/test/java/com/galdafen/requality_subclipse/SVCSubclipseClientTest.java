/*
 * Tests SVCSubclipseClient against a local Subversion repository that SVNKit builds once in a
 * temporary folder. createRepository imports the first revision and checks out trunk as the
 * project folder. It then starts the plugin, binds a team provider to a proxy-backed project, and
 * commits a second revision through the client. Every test reads the shared static fields that
 * this setup fills. The fake and resource helpers build Eclipse interfaces that answer only the
 * methods they are given.
 */
package com.galdafen.requality_subclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.subclipse.core.SVNTeamProvider;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

import com.galdafen.requality.core.FileSpaceTimePoint;

/**
 * The SVN client on a local repository: "doc/a.txt" is imported in r1 ("one") and committed
 * through the client in r2 ("two"); the project "proj" is a working copy of trunk.
 */
public class SVCSubclipseClientTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File projDir;
	static IProject project;
	static IFile file;
	static SVCSubclipseClient client;

	@BeforeClass
	public static void createRepository() throws Exception {
		SVNURL root = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		File src = tmp.newFolder("src", "doc");
		Files.write(new File(src, "a.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
		SVNClientManager svn = SVNClientManager.newInstance();
		// The import source is the parent of "doc", so trunk receives doc/a.txt in r1 with the
		// message "first".
		svn.getCommitClient().doImport(src.getParentFile(), root.appendPath("trunk", false), "first", null,
				false, false, SVNDepth.INFINITY);
		File ws = tmp.newFolder("ws");
		projDir = new File(ws, "proj");
		svn.getUpdateClient().doCheckout(root.appendPath("trunk", false), projDir, SVNRevision.HEAD,
				SVNRevision.HEAD, SVNDepth.INFINITY, false);
		svn.dispose();

		new CVCLOverSubclipsePlugin().start(null);
		SVNTeamProvider provider = new SVNTeamProvider();
		IWorkspaceRoot wsRoot = fake(IWorkspaceRoot.class, "getLocation", new Path(ws.getPath()));
		// The fake ignores arguments, so getSessionProperty returns the provider whatever key is
		// asked.
		project = fake(IProject.class, "isAccessible", true, "getSessionProperty", provider,
				"getWorkspace", fake(IWorkspace.class, "getRoot", wsRoot),
				"getFullPath", new Path("/proj"), "getLocation", new Path(projDir.getPath()));
		// The provider is bound to the fake project before the client is built on it.
		provider.setProject(project);
		client = new SVCSubclipseClient(project);
		// resource reads the static project field, so it works only after that field is set above.
		file = resource(IFile.class, "doc/a.txt");
		Files.write(new File(projDir, "doc/a.txt").toPath(), "two".getBytes(StandardCharsets.UTF_8));
		// The changed text goes through the client's commit and becomes r2 with the message
		// "second".
		client.commit(file, "second", null);
	}

	@Test
	public void historyOfFileAndFolder() throws Exception {
		List<FileSpaceTimePoint> revs = client.getResourceRevisions(file, null);
		// History comes oldest first: r1 from the import, then r2 from the commit.
		assertEquals(2, revs.size());
		assertEquals("1 /trunk/doc/a.txt first", line(revs.get(0)));
		assertEquals("2 /trunk/doc/a.txt second", line(revs.get(1)));
		// the commit of r2 left the working copy folder in r1, so its history ends there
		revs = client.getResourceRevisions(resource(IFolder.class, "doc"), null);
		assertEquals(1, revs.size());
		assertEquals("1 /trunk/doc first", line(revs.get(0)));
	}

	@Test
	public void fileContentInRevision() throws Exception {
		// A path is accepted with or without a leading slash, and HEAD resolves to r2's "two".
		assertEquals("one", client.getFileContentFromRepoS("trunk/doc/a.txt", "1", null));
		assertEquals("two", client.getFileContentFromRepoS("/trunk/doc/a.txt", "HEAD", null));
		// HEAD names the file, revision 1 is read
		assertEquals("one", client.getFileContentFromRepoS("trunk/doc/a.txt", "HEAD", "1", null));
	}

	@Test
	public void containerInRevision() throws Exception {
		// The folder's files are fetched into a local directory, where a.txt holds its r1 text.
		File dir = client.getContainerFromRepoS("/trunk/doc", "1", null);
		assertEquals("one", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
		// A file path given where a container is expected yields null rather than a directory.
		assertNull(client.getContainerFromRepoS("trunk/doc/a.txt", "1", null));
	}

	@Test(expected = SVNClientException.class)
	public void pathNotInRepository() throws Exception {
		client.getFileContentFromRepoS("trunk/doc/none.txt", "HEAD", null);
	}

	@Test
	public void cacheFolderIgnored() throws Exception {
		client.excludeDotReqCSVDir();
		SVNClientManager svn = SVNClientManager.newInstance();
		// doStatus is called with remote set to false, so only the working copy is checked for the
		// ignore.
		assertEquals(SVNStatusType.STATUS_IGNORED,
				svn.getStatusClient().doStatus(new File(projDir, ".reqcvs"), false).getNodeStatus());
		svn.dispose();
	}

	/**
	 * For example, revision 1, path /trunk/doc/a.txt and message first give "1 /trunk/doc/a.txt
	 * first".
	 */
	static String line(FileSpaceTimePoint p) {
		return p.getRevision() + " " + p.getPath() + " " + p.getMessage();
	}

	/**
	 * For "doc/a.txt" the full path is /proj/doc/a.txt and the location is projDir/doc/a.txt.
	 */
	static <T> T resource(Class<T> type, String path) {
		return fake(type, "getProject", project, "getFullPath", new Path("/proj/" + path),
				"getLocation", new Path(new File(projDir, path).getPath()));
	}

	/**
	 * An Eclipse resource interface answering the named methods with the given values
	 */
	static <T> T fake(Class<T> type, Object... answers) {
		Map<String, Object> map = new HashMap<String, Object>();
		// answers alternates method names and values, so an odd count throws. A repeated name
		// keeps its last value.
		for (int i = 0; i < answers.length; i += 2) {
			map.put((String) answers[i], answers[i + 1]);
		}
		// Lookup is by method name alone, and any method not named answers null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> map.get(method.getName())));
	}
}
