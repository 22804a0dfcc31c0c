/*
 * Walks an XHTML node tree and gathers the files it refers to into a destination folder. Each node
 * is handled before its children. Resource paths come from the src and alt of img, the data of
 * object, the href of stylesheet link, and the src of script. Each is copied into the imgs, css or
 * js subfolder under dst, and the attribute is rewritten to the new relative path. The walk
 * returns a map from each old value to its new path. One list of values already handled is shared
 * by the whole walk, so each distinct value is copied once. A later node with the same value is
 * left unchanged.
 */
package com.galdafen.requality.tools.dom;

import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XHTMLResourceCollector {

	private final IXHTMLNode root;
	private final String src;
	private final String dst;
	/**
	 * Holds every attribute value already taken, whether its copy worked or not; it is never
	 * cleared, so a second process() call on the same instance skips all values seen before.
	 */
	private List<String> procesedResoureces = new ArrayList<String>();

	public XHTMLResourceCollector(IXHTMLNode root, String srcHtmlFolder, String dst) {
		this.root = root;
		this.src = srcHtmlFolder;
		this.dst = dst;
	}

	public Map<String, String> process() {
		return walk(root);
	}

	/**
	 * Merges this node's map with its children's maps, depth first; a null node gives an empty map
	 * and stops the descent.
	 */
	private Map<String, String> walk(IXHTMLNode node) {
		Map<String, String> ret = new HashMap<String, String>();
		ret.putAll(proccess(node));

		if (node != null) {
			for (IXHTMLNode child : node.getChildren()) {
				ret.putAll(walk(child));
			}
		}

		return ret;
	}

	/**
	 * Copies the resource named by this one node and rewrites its attribute. A failed img or
	 * object copy only prints the message, and the other attributes are still tried. A failed link
	 * or script copy falls through to the outer catch, so nothing is added to the returned map for
	 * that node.
	 */
	private Map<String, String> proccess(IXHTMLNode node) {
		Map<String, String> ret = new HashMap<String, String>();
		try {
			if (node == null) {
				return Collections.emptyMap();
			}

			if (node.getName().toLowerCase().equals("img")) {
				// The value is recorded before copying, so a value whose copy fails is not tried
				// again on later nodes either.
				if (node.getAttributeValue("src") != null && !procesedResoureces.contains(node.getAttributeValue("src"))) {
					String old = node.getAttributeValue("src");
					procesedResoureces.add(old);
					try {
						String newPath = copyResource(node.getAttributeValue("src"), "imgs");
						ret.put(old, newPath);
						node.setAttribute("src", newPath);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}
				
				// The alt text is treated as a path too and copied into imgs; if the copy throws,
				// alt keeps its old text.
				if (node.getAttributeValue("alt") != null && !procesedResoureces.contains(node.getAttributeValue("alt"))) {
					String old = node.getAttributeValue("alt");
					procesedResoureces.add(old);
					try {
						String newPath = copyResource(node.getAttributeValue("alt") ,"imgs");
						ret.put(old, newPath);
						node.setAttribute("alt", newPath);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}

				if (node.getAttributeValue("alt") != null && !procesedResoureces.contains(node.getAttributeValue("alt"))) {
					String old = node.getAttributeValue("alt");
					procesedResoureces.add(old);
					try {
						String newPath = copyResource(node.getAttributeValue("alt") ,"imgs");
						ret.put(old, newPath);
						node.setAttribute("alt", newPath);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}
			} else if (node.getName().toLowerCase().equals("object")) {
				if (node.getAttributeValue("data") != null && !procesedResoureces.contains(node.getAttributeValue("data"))) {
					String old = node.getAttributeValue("data");
					procesedResoureces.add(old);
					try {
						String newPath = copyResource(node.getAttributeValue("data"), "imgs");
						ret.put(old, newPath);
						node.setAttribute("data", newPath);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}
			} else if (node.getName().toLowerCase().equals("link")) {
				// Only a rel of exactly "stylesheet" (case-sensitive) is collected; other link
				// elements are left alone.
				if ("stylesheet".equals(node.getAttributeValue("rel")) && node.getAttributeValue("href") != null && !procesedResoureces.contains(node.getAttributeValue("href"))) {
					String old = node.getAttributeValue("href");
					procesedResoureces.add(old);
					String newPath = copyResource(node.getAttributeValue("href"), "css");
					ret.put(old, newPath);
					node.setAttribute("href", newPath);
				}
			} else if (node.getName().toLowerCase().equals("script")) {
				if (node.getAttributeValue("src") != null && !procesedResoureces.contains(node.getAttributeValue("src"))) {
					String old = node.getAttributeValue("src");
					procesedResoureces.add(old);
					String newPath = copyResource(node.getAttributeValue("src"), "js");
					ret.put(old, newPath);
					node.setAttribute("src", newPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * dst must be an absolute file: URI string, because the target is opened through File(URI),
	 * which rejects anything else. Example: the value "my%20img.png" decodes to "my img.png". It
	 * is stored as "my%20img.png" under dst/imgs/. The method returns "imgs/my img.png", because
	 * File(URI) decodes the name.
	 */
	private String copyResource(String encodedDocImgSrc, String subfolder) throws Exception {

		String docImgSrc = URLDecoder.decode(encodedDocImgSrc, "utf-8");
		String imgNewPath = dst + "/" + subfolder + "/";
		// URLEncoder turns spaces into "+", which is replaced by "%20" so the name is valid inside
		// the URI made from dstFile.
		String dstFile = getDstFileName(imgNewPath , URLEncoder.encode(new File(docImgSrc).getName(), "utf-8").replace("+", "%20"));

		new File(imgNewPath).mkdirs();

		if (docImgSrc.startsWith("http://") || docImgSrc.startsWith("https://")) {
			URL srcUrl = new URL(docImgSrc);
			InputStream in = srcUrl.openConnection().getInputStream();
			try {
				FileOutputStream out = new FileOutputStream(new File(URI.create(dstFile)));
				int inp;
				while ((inp = in.read()) != -1) {
					out.write(inp);
				}

				out.close();
			} finally {
				in.close();
			}
		} else if (docImgSrc.startsWith("file:/")) {
			// The original encoded value is used here, since a URI needs escaped characters while
			// the decoded value may contain spaces.
			RequalityCLI.copyfile(null, new URI(encodedDocImgSrc), new File(URI.create(dstFile)).toURI());
		} else {
			// Relative paths are resolved against the source HTML folder first; if no file is
			// there, the decoded value is used as a path on its own.
			String sourcePath = src + "/" + docImgSrc;

			File sf = new File(sourcePath);
			if (!sf.exists()) {
				sf = new File(docImgSrc);
			}

			RequalityCLI.copyfile(null, sf.toURI(), new File(URI.create(dstFile)).toURI());
		}
		
		return subfolder + "/" + new File(URI.create(dstFile)).getName();
	}
	
	/**
	 * Prefixes underscores until the name is free. Example: if a.png and _a.png both exist, the
	 * result is __a.png. The imgNewPath + name string must form a valid file: URI.
	 */
	private String getDstFileName(String imgNewPath, String name) {
		if(!new File(URI.create(imgNewPath + name)).exists()) {
			return imgNewPath + name;
		}

		do {
			name = "_" + name;
		} while(new File(URI.create(imgNewPath + name)).exists());
		
		return imgNewPath + name;
	}


}
