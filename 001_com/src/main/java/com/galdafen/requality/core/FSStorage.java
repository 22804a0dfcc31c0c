/*
 * Keeps a tree of nodes as JSON files in a folder given as a URI string. The root is root.json,
 * and a node with id X is X.json. Its children sit in the folder X beside that file (the root's
 * children are in "root") and its resources in X_resources. Nodes are found by walking down:
 * getRootNode and getChildren record each file they see in nodeToFile, and most other methods look
 * a node up there, so a node whose parent was never listed is unknown. Attribute maps stay cached
 * in activeAttributes until a clear call, and creating, removing, moving and writing resources
 * report events to the delta target.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONException;

public class FSStorage extends AbstractTreeStorage {

	/**
	 * Cached root UUID, set by the first getRootNode call that finds root.json and kept from then
	 * on.
	 */
	private UUID root = null;
	private final static String ROOT_NODE_FILENAME = "root.json";

	/**
	 * Кэш соотвествий между uuid и файлами
	 */
	private Map<UUID, File> nodeToFile = new HashMap<UUID, File>();
	
	/**
	 * Актуальные атрибуты
	 */
	private Map<UUID, Map<String, AttributeDefinition>> activeAttributes = new HashMap<UUID, Map<String, AttributeDefinition>>();

	// путь к папке с данными
	private String path;

	/**
	 * path is later passed to URI.create, so it must be a URI string such as file:/data/proj. The
	 * trailing slash lets file names be appended directly.
	 */
	public FSStorage(String path){
		super();
		if(!path.endsWith("/")){
			path += "/";
		}
		this.path = path;
		cs = new CacheStorage(this, "");
	}
	
	/**
	 * Reads the node's UUID from its JSON. A parse error is printed and gives null.
	 */
	private UUID getUUId(File file) {
		try {
			return NodeMapper.getUUId(readFile(file));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only answers for nodes already met through getRootNode, getChildren, createStorageNode or a
	 * move; any other node gives null.
	 */
	public File getFile(UUID uuid) {
		return nodeToFile.get(uuid);
	}

	/**
	 * Trimmed lines are joined with no separator. JSON strings cannot hold raw line breaks, so the
	 * text still parses. A null file or a read error gives null.
	 */
	private String readFile(File file) {
		if (file == null)
			return null;

		Scanner s = null;
		try {
			StringBuilder jsonsb = new StringBuilder();
			s = new Scanner(new FileInputStream(file), "UTF-8");
			while (s.hasNextLine()) {
				jsonsb.append(s.nextLine().trim());
			}
			return jsonsb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return null;
	}

	@Override
	public UUID getRootNode() {
		// Once found, the root is not read again. If root.json is missing, nothing is cached and
		// later calls look again.
		if (root != null)
			return root;
		File file = new File(URI.create(path + "/" + ROOT_NODE_FILENAME));
		if (file.exists()) {
			UUID uuid = getUUId(file);
			nodeToFile.put(uuid, file);
			root = uuid;
			return uuid;
		} else
			return null;

	}

	/**
	 * The resources folder sits beside the node file: /s/root/req1.json gives
	 * /s/root/req1_resources. The folder is not created here, and a node not in nodeToFile gives
	 * null.
	 */
	public File getResourceFolder(UUID uuid) {
		File fl = getFile(uuid);
		if (fl == null || null == fl.getParent())
			return null;
		String id  = getNodeId(uuid);
			
		File resFolder = new File(fl.getParent() + File.separator + id + "_"
				+ "resources");
		return resFolder;
	}

	@Override
	public String getNodeId(UUID uuid) {
		// The root's id is always "/", whatever its file is called.
		if (uuid.equals(getRootNode())) {
			return "/";
		}

		if(getFile(uuid) == null) return null;
		
		// Drops the ".json" suffix, five characters in all: "req1.json" gives "req1".
		final String jext = "json";
		String fileName = getFile(uuid).getName();
		return fileName.substring(0,
				fileName.length() - jext.length() - 1);
	}

	@Override
	public UUID getParent(UUID uuid) {
		if(getFile(uuid) == null) return null;
		return getParent(getFile(uuid));
	}

	/**
	 * The parent's id is the name of the folder holding the file, and the parent's JSON lies one
	 * folder higher. So /s/root/a/b.json gives /s/root/a.json, and for a top-level node the folder
	 * is "root" and the parent file is root.json. A missing parent file gives null.
	 */
	public UUID getParent(File file) {
		if(file.getAbsoluteFile().equals(path)){
			// this is a root
			return null;
		}
		String folderName = file.getParentFile().getName();
		String parentId = folderName.substring(0, folderName.length());
		File parentFolder = file.getParentFile().getParentFile();
		File parentResource = new File(parentFolder.getAbsoluteFile()
				+ File.separator + parentId + ".json");
		if (!parentResource.exists()) {
			return null;
		}
		return getUUId(parentResource);
	}

	@Override
	public Collection<UUID> getChildren(UUID uuid) {
		Collection<UUID> result = new HashSet<UUID>();
		if(getFile(uuid) == null) return result;
		String nodeId = getNodeId(uuid);
		// The root's children folder is named "root", since its id "/" is the path separator.
		if (nodeId.equals("/")) {
			// this is a root
			nodeId = "root";
		}
		File nodeFolder = getFile(uuid).getParentFile();
		File childrenFolder = new File(nodeFolder.getAbsoluteFile()
				+ File.separator + nodeId);
		if (!childrenFolder.exists()) {
			return result;
		}
		// Folders (the children and resources folders of siblings) and non-JSON files are skipped.
		// Each child is recorded in nodeToFile, which is what makes it reachable by the other
		// methods.
		for (File res : childrenFolder.listFiles()) {
			if (!res.isFile())
				continue;
			if (!res.getName().endsWith(".json"))
				continue;
			UUID childUUID = getUUId(res);
			result.add(getUUId(res));
			nodeToFile.put(childUUID, res);
		}
		return result;
	}

	@Override
	public void createStorageNode(UUID parentUUId, UUID uuid,
			String id, Map<String, AttributeDefinition> attributes) {
		try {
			File file = null;
			// A null parent makes this node the root, written to root.json.
			if (parentUUId == null) {
				file = new File(URI.create(path + ROOT_NODE_FILENAME));
			} else {
				// берём папку со всеми вложенными папками из которой был взят
				// родительский файл
				String parentId  = getNodeId(parentUUId);
				if (parentId.equals("/"))
					parentId = "root";
				File childFolder = new File(getFile(parentUUId).getParentFile().getAbsoluteFile()
						+ File.separator + parentId);
				if (!childFolder.exists())
					// создаём папку с content-узлами только когда в неё
					// сохранять
					childFolder.mkdirs();

				file = new File(childFolder.getAbsolutePath() + File.separator
						+ id + ".json");
				
			}
			// beforeCreated fires before anything is written. An I/O error after that point lands
			// in the catches below, so created never fires.
			if(getDeltaTarget() != null)
				getDeltaTarget().beforeCreated(uuid, parentUUId, attributes, true);
			// A copy of the given map is cached, so later changes to the caller's map do not reach
			// the cache.
			activeAttributes.put(uuid, new HashMap<String, AttributeDefinition>(attributes));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (!file.exists())
				file.createNewFile();
			// An existing file is overwritten, since FileOutputStream truncates it.
			FileOutputStream out = new FileOutputStream(file);
			Writer w = new OutputStreamWriter(out, "UTF-8");
			String jsonString = NodeMapper.toJSON(uuid, attributes, true).toString(4);
			w.append(jsonString);
			w.flush();
			w.close();
			nodeToFile.put(uuid, file);
			if(getDeltaTarget() != null)
				getDeltaTarget().created(uuid, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void remove(UUID uuid) {
		// A transaction also deletes each child on its own, after its parent took it along.
		if (getFile(uuid) == null)
			return;
		// Children go first, each with its own events, as in the other storages.
		for (UUID child : getChildren(uuid))
			remove(child);
		getDeltaTarget().deleted(uuid, Moment.BEFORE, true);
		// The id, file and resources folder are looked up while the node is still in nodeToFile,
		// as all three lookups go through it.
		String id = getNodeId(uuid);
		File res = getFile(uuid);
		File resFolder = getResourceFolder(uuid);
		activeAttributes.remove(uuid);
		TreeDB.clearAllCaches(null, uuid);
		res.delete();
		deleteFolder(resFolder);
		// The children folder goes last. File.delete removes only an empty folder, and the
		// children were removed above.
		new File(res.getParentFile(), id).delete();
		nodeToFile.remove(uuid);
		getDeltaTarget().deleted(uuid, Moment.AFTER, true);
	}

	/**
	 * Works depth first, since a folder must be empty before File.delete removes it. A null or
	 * missing folder is ignored.
	 */
	private static void deleteFolder(File folder) {
		if (folder == null || !folder.exists())
			return;
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					deleteFolder(f);
				else
					f.delete();
		folder.delete();
	}

	/**
	 * The id is the name of the node file, so the file, its children folder and its resources
	 * folder take the new id.
	 */
	@Override
	public void changeNodeId(UUID node, String id) {
		File nodeFile = getFile(node);
		// The root is never renamed, and an unchanged id does nothing. The node stays in its
		// current folder under the new id.
		if (nodeFile != null && !node.equals(getRootNode()) && !id.equals(getNodeId(node)))
			relocate(node, nodeFile.getParentFile(), id);
	}

	@Override
	public Map<String, AttributeDefinition> getStorageAttributes(UUID uuid) {
		try {
			// A cached map is returned as is, so every caller gets the same object. On a miss the
			// file is parsed and the result cached; a parse error gives null.
			if(activeAttributes.containsKey(uuid)){
				return activeAttributes.get(uuid);
			}
			Map<String, AttributeDefinition> val = NodeMapper.getAttributes(
					uuid, readFile(getFile(uuid)));
			activeAttributes.put(uuid, val);
			return val;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void saveStorageAttributes(UUID node, ChangesSet<Attribute> changed) {
		if (getFile(node) == null)// removed with its parent earlier in the same transaction
			return;
		try {
			// The current definitions are read before the file is opened for writing, since
			// opening it empties it.
			Map<String, AttributeDefinition> oldMap = getAttributes(node);
			Map<String, Attribute> newA = changed.getNewMap();
			// A null Attribute marks a removed attribute. Any other value puts its definition
			// under that key.
			for(Map.Entry<String, Attribute> en : newA.entrySet()){
				Attribute a = en.getValue();
				if(a == null){
					oldMap.remove(en.getKey());
				}else{
					oldMap.put(en.getKey(), en.getValue().getDefinition());
				}
			}
			// The cache is updated before the write, so it holds the new map even if writing then
			// fails.
			activeAttributes.put(node, oldMap);
			String jsonStrring = NodeMapper.toJSON(node, oldMap, true).toString(4);
			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(getFile(node)), "UTF-8");
			out.append(jsonStrring);
			out.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the node into the children folder of the new parent.
	 */
	@Override
	public void moveNodeTo(UUID node, UUID parent) {
		// The old parent is read before the move, since afterwards getParent would report the new
		// one.
		UUID oldParent = getParent(node);
		File nodeFile = getFile(node);
		String nodeId = getNodeId(node);
		String parentId = getNodeId(parent);
		if (parentId.equals("/"))
			parentId = "root";
		// The target is the new parent's children folder, "root" for the root: moving node a under
		// b gives .../b/a.json.
		File newFolder = new File(getFile(parent).getParentFile(), parentId);
		File toFile = new File(newFolder, nodeId + ".json");
		// A node not in nodeToFile, or one already in that folder, does nothing and fires no
		// event.
		if (nodeFile == null || nodeFile.equals(toFile))
			return;
		getDeltaTarget().moved(node, oldParent, parent, Moment.BEFORE, true);
		relocate(node, newFolder, nodeId);
		getDeltaTarget().moved(node, oldParent, parent, Moment.AFTER, true);
	}

	/**
	 * Moves the node file, its children folder and its resources folder into newFolder under
	 * newId; the cached files of the node and of the nodes below it follow.
	 */
	private void relocate(UUID node, File newFolder, String newId) {
		File nodeFile = getFile(node);
		String nodeId = getNodeId(node);
		File toFile = new File(newFolder, newId + ".json");
		File oldFolder = nodeFile.getParentFile();
		newFolder.mkdirs();
		// Files are renamed, not copied. The node keeps its subtree because its children and
		// resources folders move with it.
		nodeFile.renameTo(toFile);
		File children = new File(oldFolder, nodeId);
		if (children.exists())
			children.renameTo(new File(newFolder, newId));
		File resources = new File(oldFolder, nodeId + "_resources");
		if (resources.exists())
			resources.renameTo(new File(newFolder, newId + "_resources"));
		// Cached files of descendants are rebased by path prefix. With oldPrefix /s/root/a/ and
		// newPrefix /s/root/b/a/, the entry /s/root/a/c.json becomes /s/root/b/a/c.json. The
		// trailing separator keeps a sibling folder such as /s/root/ab from matching.
		String oldPrefix = children.getAbsolutePath() + File.separator;
		String newPrefix = new File(newFolder, newId).getAbsolutePath() + File.separator;
		for (Map.Entry<UUID, File> en : nodeToFile.entrySet()) {
			String p = en.getValue().getAbsolutePath();
			if (p.startsWith(oldPrefix))
				en.setValue(new File(newPrefix + p.substring(oldPrefix.length())));
		}
		nodeToFile.put(node, toFile);
		// A folder left empty, such as a children folder whose last node moved out, is deleted.
		String[] left = oldFolder.list();
		if (left != null && left.length == 0)
			oldFolder.delete();
	}

	@Override
	public boolean canLoad(UUID uuid) {
		// Only nodes in nodeToFile can load, and only while their file still exists.
		File f = nodeToFile.get(uuid);
		if (f != null) {
			return f.exists();
		}
		return false;
	}

	@Override
	public URI getNodeResourcePath(UUID uuId) {
		File f = getResourceFolder(uuId);
		if (f != null)
			return f.toURI();
		else
			return null;
	}

	@Override
	public InputStream getResourceContents(UUID uuid, String resName) {
		try {
			URI path = getNodeResourcePath(uuid);
			if(path == null)return null;
			// The name is URI-encoded before joining, so characters such as spaces still give a
			// valid URI. A result whose normalized path falls outside the resources folder gives
			// null.
			File file = new File(new URI(
					path.toString() + "/"
							+ URIUtil.encodeQuery(resName)));
			if (!isInsideFolder(new File(path), file))
				return null;
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (URIException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void setResourceContents(UUID uuid, String resName,
			InputStream in, Object data) {
		try {
			// BEFORE fires even when the node is unknown and the method then returns without
			// writing.
			if(getDeltaTarget() != null)
				getDeltaTarget().resourceChanged(uuid, resName, Moment.BEFORE, true);
			URI path = getNodeResourcePath(uuid);
			if(path == null) return;
			File fol = new File(path);
			if (!fol.exists()) {
				fol.mkdirs();
			}

			FileOutputStream out;

			// Here the raw name is used as a file path, not URI-encoded as in the readers.
			File target = new File(fol + File.separator + resName);
			// A rejected name throws into the catch below, which prints it, so no AFTER event
			// fires.
			if (!isInsideFolder(fol, target))
				throw new IOException("Resource " + resName + " is outside of resource folder " + fol);
			// a name with folders ("key/file.png") is written into its subfolder
			target.getParentFile().mkdirs();
			out = new FileOutputStream(target);

			// Copies in 1024-byte chunks until read returns -1, so the stream is read to its end.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			if(getDeltaTarget() != null)
				getDeltaTarget().resourceChanged(uuid, resName, Moment.AFTER, true);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isResourceExists(UUID uuid, String resName) {
		URI path = getNodeResourcePath(uuid);
		if(path == null) return false;
		try {
			File file = new File(new URI(path.toString() + "/" + URIUtil.encodeQuery(resName)));
			// A name outside the resources folder counts as not existing.
			if (!isInsideFolder(new File(path), file))
				return false;
			return file.exists();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (URIException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void deleteResource(UUID uuid, String resName) {
		URI path = getNodeResourcePath(uuid);
		if(path == null) return;
		try {
			File file = new File(new URI(path.toURL() + "/" + URIUtil.encodeQuery(resName)));
			// Nothing is deleted when the name resolves outside the resources folder.
			if (isInsideFolder(new File(path), file))
				file.delete();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (URIException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Both paths are made absolute and normalized, so ".." segments are resolved before the test.
	 * Path.startsWith compares whole name elements, so /r/res_x is not inside /r/res.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		java.nio.file.Path base = folder.toPath().toAbsolutePath().normalize();
		return file.toPath().toAbsolutePath().normalize().startsWith(base);
	}

	/**
	 * Each name is added to path with a "/" in front. A folder holding img/a.png and b.txt gives
	 * /img/a.png and /b.txt, and empty folders add nothing.
	 */
	private void recursiveResourceList(File folder, String path, Set<String> result){
		if (!folder.exists()) return;
		for (File f : folder.listFiles()) {
			String curPath = path + "/" + f.getName();
			if (f.isDirectory()) {
				recursiveResourceList(f, curPath, result);
			} else {
				result.add(curPath);
			}
		}		
	}
	
	@Override
	public Set<String> listResources(UUID uuid) {
		Set<String> result = new HashSet<String>();

		File f = getResourceFolder(uuid);
		if(f != null){
			recursiveResourceList(f, "", result);
		}
		
		return result;
	}

	@Override
	public String getName() {
		// The storage name is the last segment of its folder: file:/ws/proj/ gives proj.
		return new File(URI.create(path)).getName();
	}

	@Override
	public void createStorage(String name) {
		// Only the folders above the storage folder are made. The storage folder itself appears
		// when the first node file is written.
		new File(URI.create(path)).getParentFile().mkdirs();
	}

	@Override
	public void deleteStorage() {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public ITreeStorage getBaseStorage() {	
		return null;
	}

	@Override
	public File getResource(UUID uuid, String resName) {
		// Returns the File even if it does not exist yet. The result is null for an unknown node
		// or a name outside the resources folder.
		URI path = getNodeResourcePath(uuid);
		if(path == null) return null;
		try {
			File file = new File(new URI(path.toString() + "/"
							+ URIUtil.encodeQuery(resName)));
			if (!isInsideFolder(new File(path), file))
				return null;
			return file;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (URIException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void clearCachedCache(UUID uid) {
		// Also drops the node's attribute map, so the next getStorageAttributes rereads its file.
		super.clearCachedCache(uid);
		activeAttributes.remove(uid);
	}

	@Override
	public void clearCaches() {
		// All cached attribute maps go too, so every node's attributes are read from disk again.
		super.clearCaches();
		activeAttributes.clear();
	}

	@Override
	public java.nio.file.Path getLocation() {
		return new File(URI.create(path)).toPath();
	}
	
}
