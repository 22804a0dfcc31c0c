/*
 * Moves embedded tables and images between Requality HTML and RTF object files.
 * convertTablesAndPics cuts each table, and then each img, out of the content and writes it to an
 * HTML page. It then starts a background thread that renders the page to PNG with LibreCLI and
 * IMMagic, slices tall images, packs the pieces into a DOCX and converts that to RTF. The fragment
 * itself is replaced by an object element that points at the RTF. revertConvertTablesAndPics goes
 * the other way: for each referenced object file it substitutes either the body of a DOC extracted
 * from it or an img of a PNG built from its WMF. Intermediate files are gathered in todel for
 * removeAll, and tcounter counts the unfinished background threads.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.documents.CustomXWPFDocument;
import com.galdafen.requality.documents.OmnivorousImporter;
import com.galdafen.requality.tools.IMMagic;
import com.galdafen.requality.tools.LibreCLI;
import com.galdafen.requality.tools.RTFHandler;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class OLEHelper {
	/**
	 * Returns desc with each object element replaced; null input returns null. The first object is
	 * found by the bare word "object", and later ones by the literal "<reqif-xhtml:object". The
	 * data attribute value names a file relative to frompath.
	 */
	public static String revertConvertTablesAndPics(String desc, String frompath, TreeNode node) {
		if (desc==null) {
			return null;
		}
		
		int pos = desc.indexOf("object");
		// Backs up from the word to the '<' that opens its tag, so the replacement span starts at
		// the tag.
		if (pos>-1 && desc.lastIndexOf("<", pos)>-1) {
			pos = desc.lastIndexOf("<", pos);
		}
		String endstr = "</object>";
		while (pos>-1) {
			int posend = desc.indexOf(endstr, pos);
			
			int datapos = desc.indexOf("data", pos);
			int quote = desc.indexOf("\"", datapos);
			int quote2 = desc.indexOf("\'", datapos);
		
			char qu = '"';
			// The single quote is used only when it comes before the first double quote, as in
			// data='a.rtf'.
			if (quote2>-1 && quote2<quote ) {
				qu = '\'';
				quote = quote2;
			}
			
			String name = desc.substring(quote+1, desc.indexOf(qu,quote+1)); 
			File f = new File(URI.create(frompath+"/"+name));
			// Objects whose resolved file lies outside frompath are left in place, and the scan
			// moves on to the next object tag.
			if (!isInsideFolder(new File(URI.create(frompath)), f)) {
				pos = desc.indexOf("<reqif-xhtml:object", pos+1);
				continue;
			}

			URI nodep = node.getNodeResourcesPath();
			try {
				String newname = name;
				// The image name swaps the last extension for .png, so obj.rtf becomes obj.png; a
				// name without a dot is kept unchanged.
				if (newname.lastIndexOf(".")>-1) {
					newname = newname.substring(0, newname.lastIndexOf("."))+".png";
				}
				
				StringBuffer sb = new StringBuffer();
				FileReader fr = new FileReader(f);
				BufferedReader vr = new BufferedReader(fr);
				// readLine drops line breaks, so the extractors receive the whole file as one
				// string; they write name.wmf and name.doc beside it.
				while (vr.ready()) {
					sb.append(vr.readLine());
				}
				vr.close();
				fr.close();
				RTFHandler.extractWMF(sb.toString(), frompath+"/"+name+".wmf");

				boolean su = false;
				
				// A failed DOC extraction is ignored; the nf.exists check below then decides
				// whether the DOC route is tried.
				try {
					RTFHandler.extractDoc(sb.toString(), frompath+"/"+name+".doc");
				} catch (Exception e) {
				}				
				
				try {
					File nf = new File(frompath+"/"+name+".doc");
					
					String ret=null;
					if (nf.exists()) {
						byte[] bt = Files.readAllBytes(nf.toPath());
						if (bt!=null) {
							OmnivorousImporter oi = new OmnivorousImporter();
							// The DOC is imported to HTML with resources placed in the node's
							// folder, and only the content inside body is kept.
							ret = getBody(oi.importDOC(nf, new File(node.getNodeResourcesPath())));
						}
					}
					
					if (ret!=null) {
						su = true;						
						// The whole span from the object's '<' through the end of </object> is
						// replaced.
						desc = desc.substring(0, pos)+ret+desc.substring(posend+endstr.length());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Used when no DOC body was obtained: the WMF becomes a PNG in the node's
				// resources, referenced through the {node.resURL} placeholder.
				if (!su) {
					IMMagic.getDefault().convertToPNG(frompath+"/"+name+".wmf", nodep+"/"+newname);
			 	
					desc = desc.substring(0, pos)+"<img src='{node.resURL}/"+newname+"'/>"+desc.substring(posend+endstr.length());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The search resumes one character after the replaced position.
			pos = desc.indexOf("<reqif-xhtml:object", pos+1);
		}
		
		return desc;
	}

	/**
	 * Compares canonical paths, adding a trailing separator to the base so that a sibling such as
	 * /data2 does not match the base /data. The base folder itself does not match either, and any
	 * IOException yields false.
	 */
	private static boolean isInsideFolder(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the text between the end of the opening body tag and the start of </body; both tags
	 * must be present. Null input gives null.
	 */
	private static String getBody(String importDOC) {
		if (importDOC==null) {
			return null;
		}
		int st = importDOC.indexOf("<body");
		int et = importDOC.indexOf("</body");
		return importDOC.substring(importDOC.indexOf(">",st+1)+1, et);
	}

	/**
	 * The conversion threads add to this list while callers may run removeAll, hence the
	 * synchronized list.
	 */
	static private List<File> todel = Collections.synchronizedList(new LinkedList<File>());
	
	public static void removeAll() {
		// Iterates over a copy so that removing entries does not disturb the loop; each entry is
		// dropped whatever delete returns.
		for (File f : new LinkedList<File>(todel)) {
			if (f!=null) {
				f.delete();
				todel.remove(f);
			}
		}
	}

	/**
	 * Changed only while holding the OLEHelper class lock: it is raised before each conversion
	 * thread starts and lowered in that thread's finally block.
	 */
	static private volatile long tcounter = 0;
	
	public static long getAdditionalThreadsCount() {
		return tcounter;
	}
	
	/**
	 * Replaces HTML tables and images in the content with references to RTF objects
	 * that are rendered in background threads.
	 */
	public static String convertTablesAndPics(TreeNode node, String content, String npath, Map<UUID, String> doorsId) {
		// If npath is not an absolute file URI, it is treated as a plain path and turned into a
		// file URI, which the URI.create(path+...) calls below require.
		try { new File(URI.create(npath)).getAbsolutePath(); }
		catch (Exception ee) { npath = new File(npath).toURI().toString(); }
		final String path = npath;
		
		// Two passes are made, first over all table elements and then over all img elements;
		// setting tag to null ends the loop.
		String tag = "table";
		while (tag!=null)
		{
			int tstart = content.indexOf("<"+tag);
			// len is the length of the closing text to include: 8 for "</table>" (5+3), or 2 for a
			// self-closing "/>".
			int len = tag.length()+3;
			int tst;
			while (tstart>-1) {
				tst = tstart;
				int tend = content.indexOf("</"+tag+">", tstart);
				// Tables end only at </table>; for img a "/>" is also accepted, and the nearer
				// ending wins.
				int atend = tag.equals("table")?-1:content.indexOf("/>", tstart);
				
				if (tend==-1) {
					tend = atend;
					len = 2;
				} else if (atend!=-1) { 
					tend = Math.min(tend, atend);
					if (tend==atend) {
						len = 2;
					}
				}

				tstart = content.indexOf("<"+tag, tst+1);
				boolean b=false;
				// When another opening tag comes before the end, the loop alternates between
				// moving the end to the next closing tag and moving the start to the next opening
				// tag. It stops once no opening tag precedes the end, so the outermost element is
				// the one cut out.
				if (tstart!=-1 && tstart<tend)
				{
					while (tstart != -1 && tstart < tend) {
						if (!b) {
							tend = content.indexOf("</" + tag + ">", tend + 1);
							atend = tag.equals("table") ? -1 : content.indexOf("/>", tstart);

							if (tend == -1) {
								tend = atend;
								len = 2;
							} else if (atend != -1) {
								tend = Math.min(tend, atend);
								if (tend == atend) {
									len = 2;
								}
							}
						} else {
							tstart = content.indexOf("<" + tag, tstart + 1);
						}
						b=!b;
					}
				}
				String tabl = content.substring(tst, tend+len);

				String name = ("OLE_AB_"+UUID.randomUUID());
				String ext = null;

				String ipath = null;
				
				StringBuffer tables = new StringBuffer();
				// Tables are wrapped in a styled UTF-8 HTML page saved as name.htm under path;
				// write errors are ignored.
				if (!tag.equals("img")) {
					if (!tabl.isEmpty()) {
						try {
							File t = new File(URI.create(path+"/"+name+".htm"));
							Writer osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(t), Charset.forName("UTF-8").newEncoder()));

							todel.add(t);
							String html = "<html><head><style>\n" + 
									"html *{   font-size: 0.95em !important;   color: #000 !important;   font-family: Arial !important;}\n" + 
									"table, th, td { border: 1px solid black; }\n" + 
									"table { border-collapse: collapse; margin-top: 5mm }\n" + 
									"</style><meta charset=\"UTF-8\"/></head><body style=\"background-color:#ffffff\">"+tabl+"</body></html>";
							osw.write(html);

							osw.close();
						} catch (Exception e) {
						}
					}
					
										
					ipath = path + "/" + name + ".htm"; 
					new File(URI.create(ipath));
				}
			
				if (tag.equals("img"))
				{
					// Reads the src value with a small state machine: cnt 0 waits for '=', cnt 1
					// waits for the opening quote and records it as the closing character, and cnt
					// 2 collects characters up to that closing quote.
					int pos = tabl.indexOf("src")+3;
					int cnt = 0;
					char bc = '"';
					StringBuilder sb = new StringBuilder();
					while (cnt<3&&pos<tabl.length()) {
						char c = tabl.charAt(pos);
						if (cnt==0 && c=='=') {
							cnt++;
						}
						else if (cnt==1 && (c=='"' || c=='\'')) {
							cnt++;
							bc=c;
						} else if (cnt==2) {
							if (c==bc) cnt++;
							else sb.append(c);
						}
						pos++;
					}
					
					// The src is reduced to its URI path when it parses, and is used as written
					// otherwise; a leading "file:" is then stripped.
					try { ipath = URI.create(sb.toString().trim()).getPath(); }
					catch (Exception e) { ipath = sb.toString().trim(); }
					if (ipath.startsWith("file:")) {
						ipath = ipath.substring(5);
					}

					// Within the first ten characters, the path is cut to start at the first
					// position that RequalityCLI.isWindowsLocalPath accepts.
					for (int wpos = 0; wpos<Math.min(ipath.length(), 10); wpos++) {
						if (RequalityCLI.isWindowsLocalPath(ipath, wpos)) {
							ipath = ipath.substring(wpos);
							break;
						}
					}
				}

				try {
					File f = new File(ipath);
				
					final String ftag = tag;
					final String fipath = ipath; 

					// wait until the number of running conversion threads drops
					while (tcounter > 5) {
						// Joining the current thread with a timeout simply pauses for up to 100 ms
						// between checks.
						Thread.currentThread().join(100);				
					}

					final String fname = name;
					// The rendered PNG and the resulting DOCX take this name, and the object
					// element written below points at newName.rtf.
					final String newName = "OLE_" + UUID.randomUUID().toString();
					
					final File ff = f;
					
					// Because the decrement sits in the thread's finally block, the count also
					// drops when a conversion fails.
					synchronized (OLEHelper.class) {
						tcounter++;
					}
					
					new Thread(  
							new Runnable() {
								
								@Override
								public void run() {
									try {
										File f  = ff;
										todel.add(f);
										String name = fname;
										String ipath  = fipath;
										
										// An image gets its own wrapper page that points at the
										// image's file URL, saved to the same name.htm that a
										// table would use.
										if (ftag.equals("img")) {
											todel.remove(f);
																						
											try {
												File t = new File(URI.create(path+"/"+name+".htm"));
												Writer osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(t), Charset.forName("UTF-8").newEncoder()));
								
												todel.add(t);
												String html = "<html><head><meta charset=\"UTF-8\"/></head><body style=\"background-color:#ffffff\"><img src = \""+(new File(ipath)).toURI().toURL().toString()+"\"></body></html>";
												osw.write(html);
								
												osw.close();
											} catch (Exception e) {
											}
										}
									
										// Renders the page to newName.png; IMMagic then converts
										// that file onto the same path.
										LibreCLI.getDefault().convertHTMLToPNG(path+"/"+name+".htm", path+"/"+newName+".png");
										
										ipath = path+"/"+newName+".png";
																			
										f = new File(URI.create(path+"/"+newName+".png"));
										todel.add(f);
										name = newName;
																				
										IMMagic.getDefault().convertToPNG(f.getAbsolutePath(), (new File(URI.create(path+"/"+name+".png"))).getAbsolutePath());

										List<File> toh = new LinkedList<File>();
										File wfa2 = new File(URI.create(path+"/"+name+".png"));
										todel.add(wfa2);
										toh.add(wfa2);
										
						 				String sizes1 = IMMagic.getDefault().getInfo(new File(URI.create(path+"/"+name+".png")).getAbsolutePath());
										int[] size1 = detSizes(sizes1);
										int hlimit = 1200;
										// split tall images into slices of hlimit pixels
										if (size1[1]>hlimit) {
											toh.remove(wfa2);
											toh.clear();
											
											// Slices are named name_0.png, name_1.png and so on,
											// each hlimit pixels tall at y offset j*hlimit; a
											// height of 3000 gives slices at 0, 1200 and 2400.
											IMMagic.getDefault().crop(new File(URI.create(path+"/"+name+".png")).getAbsolutePath(), (new File(URI.create(path+"/"+name+"_0.png"))).getAbsolutePath(), size1[0], hlimit, 0, 0);
											File n = new File(URI.create(path+"/"+name+"_0.png"));
											toh.add(n);
											todel.add(n);
											for (int j=1; j*hlimit<size1[1]; j++) {						
												n = new File(URI.create(path+"/"+name+"_"+j+".png"));
												toh.add(n);
												todel.add(n);
												IMMagic.getDefault().crop(new File(URI.create(path+"/"+name+".png")).getAbsolutePath(), (new File(URI.create(path+"/"+name+"_"+j+".png"))).getAbsolutePath(), size1[0], hlimit, 0, j*hlimit);
											}
										} 
											
										CustomXWPFDocument doc = new CustomXWPFDocument(); 

										// Each slice, or the single image, is wrapped in HTML and
										// rendered by LibreCLI. The .png.svg file beside the
										// output is converted to WMF, and the WMF is added to the
										// DOCX at the image's measured size.
										for (File wf : toh) {
											try {
												File t = new File(URI.create(path+"/"+wf.getName()+".htm"));
												Writer osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(t), Charset.forName("UTF-8").newEncoder()));
								
												todel.add(t);
												String html = "<html><head><meta charset=\"UTF-8\"/></head><body style=\"background-color:#ffffff\"><img src = \""+wf.getName()+"\"></body></html>";
												osw.write(html);
								
												osw.close();
											} catch (Exception e) {
											}	
											
											LibreCLI.getDefault().convertHTMLToPNG(path+"/"+wf.getName()+".htm", path+"/"+wf.getName()+".png");
								
											todel.add(new File(URI.create(path+"/"+wf.getName()+".png")));
											todel.add(new File(URI.create(path+"/"+wf.getName()+".png.svg")));
								
											LibreCLI.getDefault().convertToWMF((new File(URI.create(path+"/"+wf.getName()+".png.svg"))).getAbsolutePath(), (new File(URI.create(path)).getAbsolutePath()));
								
											File wfa = new File(URI.create(path+"/"+wf.getName()+".png.wmf"));
											todel.add(wfa);
								
											String sizes = IMMagic.getDefault().getInfo(wf.getAbsolutePath());
											int[] size = detSizes(sizes);
											// Slices whose size cannot be parsed from IMMagic's
											// info are skipped.
											if (size==null) {
												continue;
											}
											
											int w = size[0];
											int h = size[1];
											
											RLogger.logInfo(wf.getName()+" "+w+" "+h);
								
											FileInputStream fr = new FileInputStream(wfa);
											int tp = 3;
											// ipath ends in .png at this point, so no case matches
											// and tp stays 3.
											switch (ipath.substring(ipath.lastIndexOf(".")+1)) {
											case "jpg" :
											case "jpeg" : tp = 5; break;
											case "bmp" : tp = 3; break;
											default : 
											};
											
											try {
												// The WMF is read twice: once to register picture
												// data, and once, reopened, to place the picture at
												// w by h.
												doc.addPictureData(fr, tp);
											} catch (InvalidFormatException e) {
												e.printStackTrace();
											}
											fr.close();
								
											fr = new FileInputStream(wfa);								
											doc.addPicture(fr, tp, w, h);
											fr.close();							
										}
										
										// The name comes from f, newName.png, giving newName.docx,
										// which LibreCLI converts to RTF in path.
										name = f.getName().substring(0, f.getName().lastIndexOf("."));
										File t = new File(URI.create(path+"/"+name+".docx"));
										todel.add(t);

										FileOutputStream fos = new FileOutputStream(t);
										try { 
											doc.write(fos); 
										} finally { 
											fos.close(); 
										}
										
										LibreCLI.getDefault().convertToRTF(t.getAbsolutePath(), path);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										synchronized (OLEHelper.class) {
											tcounter--;
										}
									}
								}	
							} 
												).start();
												
						// The object element is written right away, while the thread may still be
						// producing the RTF.
						tabl = ""; ext = "rtf";
						
							tables.append("<object name=\""+newName+"\" data=\""+newName+"."+ext+"\" type=\"text/"+ext+"\"></object>");
			
					
				} catch (Exception e) {
					e.printStackTrace();
				}			
				
				// If an exception occurred before the append, tables is empty and the fragment is
				// simply removed.
				content = content.substring(0, tst)+tables.toString()+content.substring(tend+len);
				
				// The inserted object element does not start with "<table" or "<img", so the
				// search from tst+1 passes over it.
				tstart = content.indexOf("<"+tag, tst+1);
			}
			
			if (tag.equals("table")) {
				tag = "img";
			} else {
				tag = null;
			}
		}

		return content;
	}


	/**
	 * Reads the digits on each side of the first 'x', so " 800x3000 " gives {800, 3000}; input
	 * with no 'x' gives null. A non-digit must come before the width and after the height.
	 */
	private static int[] detSizes(String sizes) {
		int pos = sizes.indexOf("x");
		if (pos>-1) {
			int st = pos-1;
			int en = pos+1;
			while (Character.isDigit(sizes.charAt(st))) {
				st--;			}
			
			int w = Integer.parseInt(sizes.substring(st+1, pos));
			
			while (Character.isDigit(sizes.charAt(en))) {
				en++;			}
			
			int h = Integer.parseInt(sizes.substring(pos+1, en));
			return new int[] {w, h};
		}
		
		return null;
	}

	
	
}
