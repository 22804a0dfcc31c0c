/*
 * Walks a node tree and, for img and object elements, stylesheet links and script elements, copies
 * the referenced file into a subfolder of the destination folder and rewrites the reference
 * attribute to the new relative path. Two maps shared across the whole walk make each distinct
 * reference be attempted once, and later nodes with the same value reuse the stored path.
 * Construct the collector, then call process; the tree is changed in place.
 */
package com.galdafen.requality.tools.dom;

import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XHTMLResourceCollector {

	private final IXHTMLNode root;
	/**
	 * Folder that plain relative references are resolved against.
	 */
	private final String src;
	private final String dst;
	/**
	 * References already attempted; an entry is added before copying, so a failed copy is not
	 * retried for later nodes carrying the same value.
	 */
	private List<String> procesedResoureces = new ArrayList<String>();
	/**
	 * Original reference to the relative path it was copied to; filled only after a copy succeeds.
	 */
	private Map<String, String> newPaths = new HashMap<String, String>();

	public XHTMLResourceCollector(IXHTMLNode root, String srcHtmlFolder, String dst) {
		this.root = root;
		this.src = srcHtmlFolder;
		this.dst = dst;
	}

	public void process() {
		walk(root);		
	}

	/**
	 * Pre-order recursion: a node is rewritten before its children are visited.
	 */
	private void walk(IXHTMLNode node) {
		proccess(node);
		for (IXHTMLNode child : node.getChildren()) {
			walk(child);
		}
		
	}

	/**
	 * Element names compare case-insensitively. In each branch a reference found in newPaths is
	 * reused; otherwise a non-null, not yet attempted value is copied. A null or already failed
	 * value leaves the node unchanged.
	 */
	private void proccess(IXHTMLNode node) {
		try{
			if(node.getName().toLowerCase().equals("img")){
				if (newPaths.containsKey(node.getAttributeValue("src"))) {
					node.setAttribute("src", newPaths.get(node.getAttributeValue("src")));
				} else if (node.getAttributeValue("src") != null && !procesedResoureces.contains(node.getAttributeValue("src"))) {
					procesedResoureces.add(node.getAttributeValue("src"));
					try {
						// Object data goes to the same imgs subfolder as images; failures here are
						// printed per node and the walk continues.
						String newPath = copyResource(node.getAttributeValue("src"), "imgs");
						newPaths.put(node.getAttributeValue("src"), newPath);
						node.setAttribute("src",newPath);				
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}				
			}else if(node.getName().toLowerCase().equals("object")){
				if (newPaths.containsKey(node.getAttributeValue("data"))) {
					node.setAttribute("data", newPaths.get(node.getAttributeValue("data")));
				} else if (node.getAttributeValue("data") != null && !procesedResoureces.contains(node.getAttributeValue("data"))) {
					procesedResoureces.add(node.getAttributeValue("data"));
					try {
						String newPath = copyResource(node.getAttributeValue("data"), "imgs");
						newPaths.put(node.getAttributeValue("data"), newPath);
						node.setAttribute("data",newPath);				
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}				
				}				
			}else if(node.getName().toLowerCase().equals("link")){
				// Only links whose rel is exactly "stylesheet" (case-sensitive) are handled; other
				// links stay untouched.
				if ("stylesheet".equals(node.getAttributeValue("rel")) && newPaths.containsKey(node.getAttributeValue("href"))) {
					node.setAttribute("href", newPaths.get(node.getAttributeValue("href")));
				} else if("stylesheet".equals(node.getAttributeValue("rel"))
						&& node.getAttributeValue("href") != null && !procesedResoureces.contains(node.getAttributeValue("href"))){
					procesedResoureces.add(node.getAttributeValue("href"));
					// No inner catch here: a failed copy reaches the outer handler, the node keeps
					// its old href and the value stays marked as attempted.
					String newPath = copyResource(node.getAttributeValue("href"), "css");
					newPaths.put(node.getAttributeValue("href"), newPath);
					node.setAttribute("href",newPath);										
				}
			}else if(node.getName().toLowerCase().equals("script")){
				if (newPaths.containsKey(node.getAttributeValue("src"))) {
					node.setAttribute("src", newPaths.get(node.getAttributeValue("src")));
				} else if(node.getAttributeValue("src") != null && !procesedResoureces.contains(node.getAttributeValue("src"))){
					procesedResoureces.add(node.getAttributeValue("src"));
					String newPath = copyResource(node.getAttributeValue("src"), "js");
					newPaths.put(node.getAttributeValue("src"), newPath);
					node.setAttribute("src",newPath);										
				}
			}
		} catch (Exception e) {
			// Any failure is printed, and the walk still goes on to this node's children.
			e.printStackTrace();
		}

	}
	

	
	/**
	 * Decodes percent escapes as UTF-8, picks a free file name in dst/subfolder, creates that
	 * folder, then copies from an http(s) URL, a file URI or a path under src. Example:
	 * "my%20pic.png" with "imgs" copies src/my pic.png to dst/imgs/my pic.png and returns "imgs/my
	 * pic.png", or "imgs/_my pic.png" if the first name is taken.
	 */
	private String copyResource(String encodedDocImgSrc, String subfolder) throws Exception {
		String docImgSrc = URLDecoder.decode(encodedDocImgSrc, "utf-8");
		String imgNewPath = dst + File.separator + subfolder + File.separator;
    	// Only the last path segment is kept, so "a/b/c.png" lands as "c.png".
    	String dstFile = getDstFileName(imgNewPath, new File(docImgSrc).getName());
		new File(imgNewPath).mkdirs();
		
		if(docImgSrc.startsWith("http://") || docImgSrc.startsWith("https://")){
			URL srcUrl = new URL(docImgSrc);
			InputStream in = srcUrl.openConnection().getInputStream();
			FileOutputStream out = new FileOutputStream(URLDecoder.decode(dstFile, "utf-8"));
			
			int inp;
			// Copies one byte at a time until read returns -1.
			while ((inp = in.read()) != -1) {			
				out.write(inp);			
			}
			out.close();
		}else if(docImgSrc.startsWith("file:/")){ // file URI: resolve it to a local path
			// The still-encoded reference is used because java.net.URI rejects unescaped
			// characters such as spaces.
			RequalityCLI.copyfile(null, new File(new URI(encodedDocImgSrc)).getAbsolutePath(), dstFile);			
		}else{		
	    	String sourcePath = src + File.separator + docImgSrc;	    	
			RequalityCLI.copyfile(null, sourcePath, dstFile);			
		}
		
		// Always joined with a forward slash, since the result is written back into the markup.
		return subfolder + "/" + new File(dstFile).getName();
	}
	


	/**
	 * Prefixes underscores until the name is free; with "a.png" and "_a.png" present, "__a.png" is
	 * returned. imgNewPath must already end with a separator.
	 */
	private String getDstFileName(String imgNewPath, String name) {
		if(!new File(imgNewPath + name).exists()){			
			return imgNewPath + name;
		}else{
			do{
				name = "_" + name;
			}while (new File(imgNewPath + name).exists());
			return imgNewPath + name;
		}
	}
}
