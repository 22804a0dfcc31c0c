/*
 * Stores the tree on the file system with one UTF-8 JSON file per node. The root is root.json in
 * the base path. The children of a node stored as X/<id>.json are the JSON files in folder X/<id>
 * (X/root for the root), and its resources live in X/<id>_resources. nodeToFile caches where each
 * UUID's file is, filled by getRootNode, getChildren and createNode. Lookups by UUID use only this
 * cache, so a node must be created or listed from its parent before it can be read. JSON
 * conversion goes through NodeMapper, and IO or JSON errors are printed and turned into null or no
 * effect.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public class FSStorage extends AbstractTreeStorage {

	private static final String ROOT_NODE_FILENAME = "root" + ".json";

	/**
	 * UUID-to-file cache that is only ever added to and never cleared here.
	 */
	private Map<UUID, File> nodeToFile = new HashMap<>();

	private String path;

	public FSStorage(String path) {
		// Ensures a trailing separator so file names can be concatenated directly onto path.
		if (!path.endsWith(File.separator))
			path = path + File.separator;
		this.path = path;
	}

	/**
	 * Reads the UUID stored in a node's JSON; a JSON error yields null.
	 */
	private UUID getUUId(File file) {
		try {
			return NodeMapper.getUUId(readFile(file));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public File getFile(UUID uuid) {
		return nodeToFile.get(uuid);
	}

	/**
	 * Reads the file as UTF-8, trimming each line and joining the lines without breaks; an IO
	 * error yields null.
	 */
	private String readFile(File file) {
		try {
			StringBuilder jsonsb = new StringBuilder();
			@SuppressWarnings("resource")
			Scanner s = new Scanner(new FileInputStream(file), "UTF-8");
			while (s.hasNextLine()) {
				jsonsb.append(s.nextLine().trim());
			}
			s.close();
			return jsonsb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Re-reads root.json on every call and refreshes its cache entry; returns null when the file
	 * is absent.
	 */
	@Override
	public UUID getRootNode() {
		File file = new File(path + ROOT_NODE_FILENAME);
		if (file.exists()) {
			UUID uuid = getUUId(file);
			nodeToFile.put(uuid, file);
			return uuid;
		}
		return null;
	}

	public File getResourceFolder(UUID uuid) {
		String id = getNodeId(uuid);
		// For node file X/<id>.json this is X/<id>_resources; the node must already be cached.
		File resFolder = new File(getFile(uuid).getParent() + File.separator + id + "_resources");
		return resFolder;
	}

	/**
	 * The root gives "/", an uncached node gives null, and any other node gives its file name
	 * minus the extension.
	 */
	@Override
	public String getNodeId(UUID uuid) {
		if (uuid.equals(getRootNode()))
			return "/";
		if (getFile(uuid) == null)
			return null;
		String jext = "json";
		String fileName = getFile(uuid).getName();
		// Removes "json" plus the dot, so "req1.json" gives "req1".
		return fileName.substring(0, fileName.length() - jext.length() - 1);
	}

	@Override
	public UUID getParent(UUID uuid) {
		if (getFile(uuid) == null)
			return null;
		return getParent(getFile(uuid));
	}

	/**
	 * Derives the parent from the layout: for X/P/c.json it reads the UUID from X/P.json, and
	 * gives null if that file is missing.
	 */
	public UUID getParent(File file) {
		if (file.getAbsoluteFile().equals(path))
			return null;
		String folderName = file.getParentFile().getName();
		String parentId = folderName.substring(0, folderName.length());
		File parentFolder = file.getParentFile().getParentFile();
		File parentResource = new File(parentFolder.getAbsoluteFile() + File.separator + parentId + ".json");
		if (!parentResource.exists())
			return null;
		return getUUId(parentResource);
	}

	@Override
	public Collection<UUID> getChildren(UUID uuid) {
		Collection<UUID> result = new HashSet<>();
		if (getFile(uuid) == null)
			return result;
		String nodeId = getNodeId(uuid);
		// Maps the root's "/" id to "root" so the children folder of base/root.json is base/root.
		if (nodeId.equals("/"))
			nodeId = "root";
		File nodeFolder = getFile(uuid).getParentFile();
		File childrenFolder = new File(nodeFolder.getAbsoluteFile() + File.separator + nodeId);
		if (!childrenFolder.exists())
			return result;
		// Only plain ".json" files are children; subfolders are skipped, and each child found is
		// added to the cache.
		for (File res : childrenFolder.listFiles()) {
			if (res.isFile() && res.getName().endsWith(".json")) {
				UUID childUUID = getUUId(res);
				result.add(getUUId(res));
				nodeToFile.put(childUUID, res);
			}
		}
		return result;
	}

	@Override
	public void createNode(UUID parentUUId, UUID uuid, String id, Collection<Attribute> attrs) {
		try {
			File file;
			if (parentUUId == null) {
				file = new File(path + ROOT_NODE_FILENAME);

			} else {
				String parentId = getNodeId(parentUUId);
				// Uses the same "/"-to-"root" mapping as getChildren, so new children land where
				// they will be listed.
				if (parentId.equals("/"))
					parentId = "root";
				File childFolder = new File(getFile(parentUUId).getParentFile().getAbsoluteFile() + File.separator + parentId);
				if (!childFolder.exists())
					childFolder.mkdirs();
				file = new File(childFolder.getAbsolutePath() + File.separator + id + ".json");
			}
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (!file.exists())
				file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			Writer w = new OutputStreamWriter(out, "UTF-8");
			String jsonString = NodeMapper.toJSON(uuid, attrs).toString(4);
			w.append(jsonString);
			w.flush();
			w.close();
			nodeToFile.put(uuid, file);
			// Reports the node as created locally only after the file is written and cached; the
			// delta target must be set before this point.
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

	}

	@Override
	public void changeNodeId(UUID node, String id) {

	}

	@Override
	public Collection<Attribute> getAttributes(UUID uuid) {
		try {
			// Attributes are parsed fresh from the file on each call; a JSON error gives null.
			return NodeMapper.getAttributes(uuid, readFile(getFile(uuid)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void saveAttributes(UUID node, Set<String> changed, Collection<Attribute> attributes) {
		try {
			String jsonStrring = NodeMapper.toJSON(node, attributes).toString(4);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(getFile(node)), "UTF-8");
			out.append(jsonStrring);
			out.close();
			getDeltaTarget().changed(node, changed, true);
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

	@Override
	public void moveNodeTo(UUID node, UUID parent) {

	}

	@Override
	public boolean canLoad(UUID uuid) {
		// True only when the node is cached and its file still exists.
		File f = nodeToFile.get(uuid);
		if (f != null)
			return f.exists();
		return false;
	}

	@Override
	public String getNodeResourcePath(UUID uuId) {
		return getResourceFolder(uuId).getAbsolutePath();
	}

	@Override
	public InputStream getResourceContents(UUID uuid, String resName) {
		try {
			return new FileInputStream(new File(getNodeResourcePath(uuid) + File.separator + resName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void setResourceContents(UUID uuid, String resName, InputStream in, Object data) {
		try {
			// Copies the input in 1 KB chunks and overwrites any existing resource; the input
			// stream is not closed here. Nothing here creates the resources folder, so the open
			// fails and the error is printed when that folder is absent.
			FileOutputStream out = new FileOutputStream(new File(getNodeResourcePath(uuid) + File.separator + resName));
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isResourceExists(UUID uuid, String resName) {
		return new File(getNodeResourcePath(uuid) + File.separator + resName).exists();
	}

	@Override
	public void deleteResource(UUID uuid, String resName) {
		// The result of delete is ignored, so a missing resource passes silently.
		new File(getNodeResourcePath(uuid) + File.separator + resName).delete();
	}

	/**
	 * Builds "/"-separated paths relative to the resources folder, such as "/img/a.png", whatever
	 * the platform separator; a missing folder adds nothing.
	 */
	private void recursiveResourceList(File folder, String path, ArrayList<String> result) {
		if (folder.exists()) {
			for (File f : folder.listFiles()) {
				String curPath = path + "/" + f.getName();
				if (f.isDirectory())
					recursiveResourceList(f, curPath, result);
				else
					result.add(curPath);
			}
		}
	}

	@Override
	public String[] listResources(UUID uuid) {
		ArrayList<String> result = new ArrayList<>();
		recursiveResourceList(getResourceFolder(uuid), "", result);
		return result.toArray(new String[] {});
	}

	@Override
	public String getName() {
		// Last component of the base path, so "/data/proj/" gives "proj".
		return new File(path).getName();
	}

	@Override
	public void createStorage(String name) {
		// Creates only the base path's ancestor directories; the base folder itself is made when
		// createNode creates the parent folder of root.json.
		new File(path).getParentFile().mkdirs();
	}

	@Override
	public void deleteStorage() {
		throw new UnsupportedOperationException("not implemented");
	}
}
