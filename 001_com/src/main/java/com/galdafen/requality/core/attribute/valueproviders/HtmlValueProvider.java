/*
 * Rewrites string and HTML values, including lists of them, when they are set. The text passes
 * through RequalityCLI.updateImages with a private temporary directory, and that directory's URI
 * is replaced by the "{node.resURL}" placeholder. When the value is read for a storage, the
 * placeholder is filled in with the node's resource path for the key. Files gathered in the added
 * list are then copied into the node's resources and the list is cleared. Appended providers share
 * the same directory and list, so their files go through one pending queue.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HtmlValueProvider extends TemplValueProvider {

	public static String TYPE = "HTMLValueProvider";

	/**
	 * Temporary directory whose URI is passed to updateImages and later stripped from the text.
	 */
	private File dir = null;
	/**
	 * Files waiting to be copied into the node's resources; getTypedValue empties it.
	 */
	private List<File> added;

	public HtmlValueProvider() {
	}

	/**
	 * Shares this provider's directory and pending-file list, so files gathered by either are
	 * copied by whichever reads its value first.
	 */
	public HtmlValueProvider createAppended(AttributeType html, Object value) {
		return new HtmlValueProvider(html, value, null, dir, added);
	}

	public HtmlValueProvider(AttributeType html, Object value) {
		this(html, value, null, null, null);
	}

	/**
	 * The fields are set before init so that the given directory and list are used; init repeats
	 * the null checks so it also works on an instance made by the no-argument constructor.
	 */
	public HtmlValueProvider(AttributeType html, Object value, Set<String> deps, File directory, List<File> addedFiles) {
		dir = directory;
		added = addedFiles;
		if (added == null) {
			added = new LinkedList<>();
		}
		if (dir == null) {
			dir = CoreUtils.getTempDir().resolve("htmlvp" + UUID.randomUUID().toString()).toFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// File.deleteOnExit removes a directory only if it is empty when the JVM exits.
			dir.deleteOnExit();
		}
		init(html, value, deps);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected void init(AttributeType at, Object val, Set<String> deps) {
		if (added == null) {
			added = new LinkedList<>();
		}
		if (dir == null) {
			dir = CoreUtils.getTempDir().resolve("htmlvp" + UUID.randomUUID().toString()).toFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			dir.deleteOnExit();
		}
		// A null result means the value was not rewritten, so the original value is kept.
		Object rewritten = recHndl(at, val);
		if (rewritten != null) {
			val = rewritten;
		}
		super.init(at, val, deps);
	}

	/**
	 * Returns the rewritten value, or null when a string or HTML value is unchanged. A list comes
	 * back as itself when nothing changed, or as a new list of its element type. Lists of other element
	 * types are not rewritten.
	 */
	public Object recHndl(AttributeType at, Object val) {
		if (at == AttributeType.LIST) {
			ListValue lv = (ListValue) val;
			List<Object> nval = new ArrayList<>();
			boolean changed = false;
			// Elements of a list of lists are each handled as a list in turn.
			if (lv.getType() == AttributeType.LIST) {
				for (Object o : lv.getValues()) {
					Object r = recHndl(lv.getType(), o);
					if (r != null) {
						nval.add(r);
						changed = true;
					} else {
						nval.add(o);
					}
				}
			} else {
				if (lv.getType() == AttributeType.STRING || lv.getType() == AttributeType.HTML) {
					for (Object o : lv.getValues()) {
						// Elements are turned into strings before rewriting, but an unchanged
						// element keeps its original object.
						String s = o.toString();
						Object r = recHndl(lv.getType(), s);
						if (r != null) {
							nval.add(r);
							changed = true;
						} else {
							nval.add(o);
						}
					}
				}
			}
			if (changed) {
				return new ListValue(lv.getType(), nval);
			}
			// An unchanged list comes back as the same object, so init just keeps it.
			return lv;
		} else if (at == AttributeType.STRING || at == AttributeType.HTML) {
			return hndlString((val != null ? val.toString() : null));
		}
		return null;
	}

	/**
	 * Non-breaking spaces become plain spaces, and text holding the directory URI gets the
	 * placeholder instead. If the URI were "file:/tmp/htmlvpX/", then "file:/tmp/htmlvpX/img.png"
	 * would become "{node.resURL}img.png". A text that differs only in non-breaking spaces still
	 * counts as changed.
	 */
	private Object hndlString(String s) {
		Object original = s;
		Object raw = s;
		String desc = raw == null ? null : raw.toString();
		desc = RequalityCLI.updateImages(dir.toURI(), desc, added).replace('\u00a0', ' ');
		if (raw != null) {
			try {
				desc = desc.replace(dir.toURI().toString(), "{node.resURL}");
			} catch (Exception e2) {
			}
		}
		if (!desc.equals(original)) {
			return desc;
		}
		return null;
	}

	/**
	 * Provides the single "node.resURL" entry used to fill the placeholder, set to an empty string
	 * when the node has no resource path for the key.
	 */
	private static Map<String, String> getContext(String key, AttributeStorage as) {
		Map<String, String> ret = new HashMap<String, String>(1);
		StringBuilder sb = new StringBuilder();
		URI path = as.getNode().getNodeResourcesPath(key);
		if (path != null) {
			sb.append(path.toString());
		}
		ret.put("node.resURL", sb.toString());
		return ret;
	}

	/**
	 * The value is computed from the inherited type and value with the placeholder filled in. With
	 * a storage present, each pending file is copied under its path relative to the directory,
	 * prefixed by the key, so "dir/a/b.png" becomes resource "key/a/b.png". A file is skipped when
	 * the relative name is already among the node's resources. Failures are printed, and the list
	 * is cleared either way.
	 */
	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {

		TypedValue tv = new TypedValue(at, calculateValue(as, at, val, getContext(key, as)));
		if (as != null) {
			Set<String> res = as.getNode().listResources();
			for (File f : added) {
				Path p = dir.toPath().relativize(f.toPath());
				String name = p.toString();
				if (!res.contains(name)) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(f);
						as.getNode().setResourceContent(key + "/" + name, fis);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			added.clear();
		}
		return tv;
	}

	/**
	 * Returns the live pending list, not a copy.
	 */
	public List<File> getAdded() {
		return added;
	}

}
