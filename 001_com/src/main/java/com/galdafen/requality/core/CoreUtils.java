/*
 * Static helpers shared by the core: text and HTML reshaping (escaping, tag stripping, table width
 * rewriting, jsoup normalisation), an edit distance, classifying tree nodes as headers, rewriting
 * description links resolved through a node's tree database, and creating cache and temp folders.
 * Most methods are pure functions of their arguments. The temp directory is created once and kept
 * in a static field for later calls. getCacheDir relies on addIgnore to record the cache folder in
 * the folder's .gitignore.
 */
package com.galdafen.requality.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;

public class CoreUtils {
	public static final String CACHE_FOLDER_NAME = ".reqcache";
	public static int DEBUG_LEVEL=0;
	
	/**
	 * Returns everything before the last '/', e.g. "a/b/c" gives "a/b"; an id with no '/' makes
	 * substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public static String getParentQualifiedId(String QId) {
		return QId.substring(0, QId.lastIndexOf("/"));
	}

	/**
	 * Counts only active work children whose type is Requirement or TextNode; other types are
	 * ignored.
	 */
	private static int countRTNChilds(TreeNode node) {
		int cnt=0;
		for (TreeNode tn : node.getActiveWorkChildren()) {
			if (tn.getType().equals("Requirement")||tn.getType().equals("TextNode"))
				cnt++;
		}
		return cnt;
	}

	/**
	 * A node is a header if it is a test step, a requirement or virtual node
	 * having requirement or text children, or a node with the header attribute
	 * (only requirements, text nodes, virtual nodes and test steps are considered).
	 */
	public static boolean isHeader(TreeNode node) {
		String ctype = node.getType();
		boolean isReq = ctype.equals("Requirement");
		boolean isTxt = ctype.equals("TextNode");
		boolean isVN = ctype.equals("VirtualNode");
		boolean isTS = ctype.equals("TestStep");

		if (isReq||isTxt||isVN||isTS) {
			// Since && binds tighter than ||, this reads isTS || ((isReq||isVN) && has children &&
			// countRTNChilds>0) || header attribute, so a TextNode qualifies only through the
			// header attribute.
			if (isTS||(isReq||isVN) && node.getActiveWorkChildren().length > 0 && countRTNChilds(node)>0||
					node.hasHeaderAttribute()) {
				return true;
			}
		}
		return false;
	}

	public static String splitWords(String s) {
		if (s == null)
			return null;
		// Inserts a space between a lowercase and an uppercase ASCII letter, e.g. "TestStep"
		// becomes "Test Step"; after the insert, index i holds the space, so the same pair is not
		// split twice.
		for (int i = 1; i < s.length(); i++) {
			if (s.charAt(i - 1) >= 'a' && s.charAt(i - 1) <= 'z' && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z')
				s = s.substring(0, i) + " " + s.substring(i);
		}
		return s;
	}
	public static String URLEncode(String s) {
		try {
			// On URIException the stack trace is printed and null is returned.
			return URIUtil.encodeQuery(s);
		} catch (URIException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String htmlEscape(String str) {
		if (str == null)
			return null;
		// '&' is replaced first so the '&' in the inserted "&lt;" and "&gt;" is not escaped again.
		return htmlSpaces(
				str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	public static String adaptTables(String str, String width, String targetwidth) {
		int ind=str.indexOf("<table");
		int last=0;
		while(ind>-1) {
			last=ind;
			int end=str.indexOf(">", ind);
			// The search for "width" starts at ind, so each table's own attribute is inspected.
			int w=str.indexOf("width", ind);
			if (w>-1&&w<end) {
				// Assumes exactly one character (normally '=') after "width"; a quote sets br as
				// the value terminator, while a bare digit makes c step back so c+1 is the first
				// digit and a space ends the value.
				int c=w+6;
				while (Character.isWhitespace(str.charAt(c))) c++;
				char ch=str.charAt(c);
				char br=' ';
				if (!Character.isDigit(ch)) br=ch;
				else c--;

				// Trace for "<table width=\"100%\">": c=13 is the quote, the closing quote is at
				// 18, end=19, wend=17, so wdth is "100" and, on a match, indices 13 to 16 (opening
				// quote and "100") are replaced by targetwidth while "%\">" is kept.
				int wend = Math.min(str.indexOf(br, c+1), end)-1;
				String wdth = str.substring(c+1, wend);
				if (wdth.contains(width)) {
					str=str.substring(0, c)+targetwidth+str.substring(wend);
				}
			}
			// Searching from ind+10 moves past the current "<table", even if the string grew or
			// shrank after a replacement.
			ind=str.indexOf("<table", ind+10);
		}

		return str;
	}

	public static String htmlSpaces(String str) {
		if (str == null)
			return null;
		// Pairs are replaced left to right without overlap, so three spaces become two
		// non-breaking spaces plus one plain space.
		return str.replace("  ", "\u00a0\u00a0");
	}

	public static String listToString(List<String> list, String separator) {
		return listToString(list.toArray(), separator);
	}

	public static String listToString(Object[] list, String separator) {
		return listToString(list, separator, false);
	}

	/**
	 * When quote is true, items are wrapped in single quotes unless they already start with one; a
	 * null array gives "".
	 */
	public static String listToString(Object[] list, String separator, boolean quote) {
		String r = "";
		String qu = quote ? "'" : "";
		if (list == null)
			list = new Object[0];
		for (int i = 0; i < list.length; i++) {
			// A null element throws NullPointerException here when quote is true.
			if (quote && !list[i].toString().startsWith("'"))
				r += qu + list[i] + qu + separator;
			else
				r += list[i] + separator;
		}
		if (r.equals(""))
			return r;
		// Removes the trailing separator added after the last item; an empty result is returned
		// earlier because there is nothing to trim.
		return r.substring(0, r.length() - separator.length());
	}
	
	/**
	 * Matches an opening or closing tag and captures its letter-only name, e.g. "div" from
	 * "</div>".
	 */
	private static Pattern tagFind = Pattern.compile("\\<[/]?([a-zA-Z]+)(?:[^>]*)\\>");
	
	private static Map<String, Stack<String>> gtags = new HashMap<>();
	private static Map<String, Stack<String>> gclosed = new HashMap<>();
	private static Map<String, Stack<String>> gclosedNames = new HashMap<>();
	
	private static Map<String, Stack<String>> gtagsBasic = new HashMap<>();
	
	public static String htmlEncapsulate(String newDescr) {
		return htmlEncapsulate(newDescr,false);
	}
	public static String htmlEncapsulate(String newDescr,boolean replamp) {

		if(newDescr==null)
			return null;
		
		Whitelist wl = Whitelist.relaxed();
		wl.addTags("svg");
		
		Document.OutputSettings os = new Document.OutputSettings(); 
		os.syntax(Document.OutputSettings.Syntax.xml); 
		os.escapeMode(Entities.EscapeMode.xhtml);
		os.prettyPrint(false);
		os.charset(Charset.forName("UTF-8"));
		
		// Jsoup wraps the fragment in a full document; returning only body().html() gives back a
		// normalised fragment serialised as XML with XHTML escaping and no pretty printing.
		Document doc = Jsoup.parse(newDescr);
		doc.outputSettings(os);
		
		return doc.body().html();
	}
	
	private static String replAmp(String string) {
		int ind=string.indexOf("&");
		while(ind>-1) {
			int end=-1;
			int pos = ind+1;
			// Reads letters and digits after '&'; a ';' ends a named entity (end=pos), and any
			// other character marks the '&' as not an entity (end=-2).
			while (pos<string.length()&&end==-1) {
				char c = string.charAt(pos);
				if (!Character.isLetterOrDigit(c)) {
					if (c==';')
						end=pos; else
						end=-2;
				}
				pos++;
			}
			if (end>-1) {
				String substr=string.substring(ind+1, end);
				String repl = HTMLSpecChars.getCode(substr);
				if (repl!=null) {
					repl="&#"+repl;
					// "&name" is replaced by "&#" plus the code from HTMLSpecChars, and the
					// original ';' is kept; unknown names are left unchanged.
					string=string.substring(0, ind)+repl+string.substring(end);
					ind+=repl.length()-substr.length();
				}
			}
			ind=string.indexOf("&", ind+1);
		}
		return string;
	}
	
	private static String replaceBracket(String substring) {
		int bpos=substring.indexOf("<");
		while(bpos>-1) {
			substring=substring.substring(0, bpos)+"&lt;"+substring.substring(bpos+1);
			// Searching again from bpos+1 lands inside the inserted "&lt;", which holds no '<', so
			// no bracket is skipped or handled twice.
			bpos=substring.indexOf("<", bpos+1);
		}
		bpos=substring.indexOf(">");
		while(bpos>-1) {
			substring=substring.substring(0, bpos)+"&gt;"+substring.substring(bpos+1);
			bpos=substring.indexOf(">", bpos+1);
		}
		return substring;
	}
	/**
	 * Removes each "<...>" span together with its brackets; a '<' with no later '>' drops the
	 * rest of the text from that bracket.
	 */
	public static String htmlClear(String content) {
		int lpos = content.indexOf("<");
		while(lpos>-1) {
			int rpos = content.indexOf(">",lpos);	
			if (rpos<0) {
				content = content.substring(0,lpos);
				break;
			}
			content = content.substring(0,lpos)+content.substring(rpos+1);
			// The start index lpos*2-rpos+1 is never above lpos because rpos>lpos, and the text
			// before lpos has no '<' left, so no tag is missed; indexOf treats a negative start as
			// 0. Example: "a<b>c<d>e" gives "ac<d>e", then "ace".
			lpos = content.indexOf("<",lpos*2-rpos+1);
		}	
		return content;
	}

	/**
	 * Calculates string distance.
	 */
	public static int calcDist(String s1, String s2) {
		// A null on either side gives Integer.MAX_VALUE, so null never looks closer than any real
		// string.
		if (s1 == null)
			return Integer.MAX_VALUE;
		if (s2 == null)
			return Integer.MAX_VALUE;
		int m = s1.length();
		int n = s2.length();
		int[] d1;
		// Levenshtein distance kept in two rows: d1 is the previous row and d2 the current one,
		// starting with the cost of building each prefix of s2 by insertions.
		int[] d2 = new int[n + 1];
		int i, j;
		for (i = 0; i <= n; i++) {
			d2[i] = i;
		}
		for (i = 1; i <= m; i++) {
			d1 = d2;
			d2 = new int[n + 1];
			for (j = 0; j <= n; j++) {
				if (j == 0)
					d2[j] = i;
				else {
					int min, cost = (s1.charAt(i - 1) != s2.charAt(j - 1) ? 1 : 0);
					// Picks the cheapest of insertion (d2[j-1]+1), deletion (d1[j]+1) and match or
					// substitution (d1[j-1]+cost); e.g. "kitten" and "sitting" give 3.
					if (d2[j - 1] < d1[j] && d2[j - 1] < d1[j - 1] + cost)
						min = d2[j - 1] + 1;
					else if (d1[j] < d1[j - 1] + cost)
						min = d1[j] + 1;
					else
						min = d1[j - 1] + cost;
					d2[j] = min;
				}
			}
		}
		// If s1 is empty the loop never runs and the result is n, the length of s2.
		return d2[n];
	}
	
	public static String TABLES_REFS = "relates-table";
	
	public static String reworkLibreDesc(TreeNode node, String desc, boolean replace, Set<TreeNode> tosave, Map<UUID, String> doorsids) {
		//Need to resolve links
		//1. Search for [
		int rpos=desc.indexOf("[");
		while(rpos>-1) {
			// Looks back at most 200 characters before each '[' for the last "href" and "<a", so
			// links with a longer opening tag are not seen.
			int min=Math.max(0, rpos-200);
			int hpos=desc.substring(min, rpos).lastIndexOf("href");
			if(hpos>-1) {
				hpos=hpos+min;
				int apos=desc.substring(min, rpos).lastIndexOf("<a")+min; 
				//Getting ref link closing quote
				int mode = 0;
				char quote = '"';
				// Small state machine: mode 0 waits for '=', mode 1 for the opening quote (which
				// sets the closing character), and mode 2 runs at the first character of the value
				// and reads up to the matching quote.
				while(mode<3) {
					char c = desc.charAt(hpos);
					if(c=='='&&mode==0) {
						mode=1; //Searching for start value quote
					} else if((c=='\''||c=='"')&&mode==1) {
						mode=2; quote=c; //Searching for closing quote
					} else if(mode==2) {
						mode=3; //Obtaining text until the end of quote
						
						String link = desc.substring(hpos,desc.indexOf(quote, hpos)).trim();
						if(link.startsWith("#"))
							link=link.substring(1);
						// A leading '#' and anything from '|' on are removed before the path is
						// resolved.
						if(link.indexOf("|")>-1)
							link=link.substring(0,link.indexOf("|"));
							//First trying to find the object by its unique path id
						List<TreeNode> rnode = null;
							try {
								// Resolution by path tries XPATH, QID, UUID and UV forms; if it
								// finds nothing or throws NodeNotFoundException, getByTags is
								// tried next.
								rnode = node.getTreeDB().getLinkResolver().getNotDisposedResolvePath(node, null, node.getTreeDB(), link, Path.XPATH|Path.QID|Path.UUID|Path.UV);
							} catch (NodeNotFoundException e) {
								e.printStackTrace();
							}
							if(rnode==null||rnode.size()==0) {
								//No nodes found, trying by other quiet functions
								rnode = new LinkedList<TreeNode>();
								rnode.add(node.getTreeDB().getByTags(node,link));
							}
							
							if(rnode.size()>0) {
								// A null first result from getByTags is treated as not found by
								// setting rnode to null.
								if(rnode.iterator().next()==null)
									rnode=null; else
									link=rnode.iterator().next().getQualifiedId();
							}
								
							if(rnode!=null&&rnode.size()>0&&replace&&doorsids!=null&&doorsids.containsKey(rnode.iterator().next().getUUId())) {
								// Replaces the text from "<a" up to, but not including, "</a>"
								// with the mapped string, so the closing tag stays; rpos is reset
								// to apos so the next '[' is searched in the rewritten text.
								desc=desc.substring(0, apos)+doorsids.get(rnode.iterator().next().getUUId())+desc.substring(desc.indexOf("</a>", apos));
								rpos=apos;
							}
					}
					hpos++;
				}
			}
			rpos=desc.indexOf("[", rpos+1);			
		}
		
		return desc;
	}
	
	public static String removeTag(String name, String s) {
		int pos=s.indexOf("<"+name);
		while(pos>-1) {
			// Drops each opening tag whose text starts with "<"+name up to its '>', keeping the
			// content and closing tags; the match is by prefix, so name "a" also removes "<abbr
			// ...>".
			s=s.substring(0, pos)+s.substring(s.indexOf(">", pos)+1, s.length());
			pos=s.indexOf("<"+name);
		}
		return s;
	}

	public static String getTrace(Exception ex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		ex.printStackTrace(pw);
		// Closing the PrintWriter flushes the trace into the byte buffer before it is decoded.
		pw.close();
		
		try {
			baos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "Incorrect encoding";
		}
	}

	/**
	 * Temp directory created by the first successful getTempDir call and returned by every later
	 * call.
	 */
	private static java.nio.file.Path dir = null;
	/**
	 * Converts path file to correspondent cache folder.
	 * Creates a folder if not exists and adds it to .gitignore
	 */
	public static java.nio.file.Path getCacheDir(java.nio.file.Path p) {
		File f = p.toFile();
				
		// p is treated as a folder: the cache folder ".reqcache" is created inside it and its path
		// is returned even if updating .gitignore fails.
		File nf = f.toPath().resolve(CACHE_FOLDER_NAME).toFile();
		if(!nf.exists())
			nf.mkdirs();

		File fi = f.toPath().resolve(".gitignore").toFile();
		try {
			addIgnore(fi, CACHE_FOLDER_NAME+"/");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return nf.toPath();
	}

	private static void addIgnore(File fi, String st) throws IOException {
		if(!fi.exists()) {
			try {
				fi.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileReader fr = new FileReader(fi);
		BufferedReader br = new BufferedReader(fr);

		boolean found=false, single=false;

		try {
			String s;
			// Lines are compared whole and exactly, so a variant such as ".reqcache" without the
			// slash does not count as present.
			while(br.ready()) {
				s=br.readLine();	
				single=true;
				if(s.equals(st)) {
					found=true;
					break;
				}
			}
		} finally {
			br.close();
			fr.close();
		}

		if (!found) {
			FileWriter fw = new FileWriter(fi, true);
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				// single is set once any line has been read, so a newline is written first to keep
				// the new entry off the last existing line.
				if(single)
					bw.write("\n");
				bw.append(st);
			} finally {
				bw.close();
				fw.close();
			}
		}
	}
	
	public static java.nio.file.Path getTempDir() {
		if(dir==null) {
			try {
				// On IOException dir stays null and null is returned, so the next call tries
				// again.
				dir=Files.createTempDirectory("requality");
				File df = dir.toFile();
				if(!df.exists())
					df.mkdirs();//Prepare directory
				df.deleteOnExit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dir;
	}
	public static String getTrace(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();
		
		for(StackTraceElement s: stackTrace){
			// Each frame is written on its own line, with a newline after every frame including
			// the last.
			sb.append(s);
			sb.append("\n");
		}
		return sb.toString();
	}
	
	private static Set<Character> allowedIdChars = new HashSet<Character>();
	static {
		allowedIdChars.add('_');
		allowedIdChars.add('$');
		allowedIdChars.add(',');
		allowedIdChars.add('.');
		allowedIdChars.add('-');
	}
	public static String filterNodeId(String nameOrId) {
		StringBuilder sb = new StringBuilder();
		
		for(int i=0; i<nameOrId.length(); i++) {
			char c = nameOrId.charAt(i);
			// Keeps Unicode letters, digits and whitespace plus _ $ , . -, and drops every other
			// character; e.g. "Req #1/a" becomes "Req 1a".
			if(Character.isLetterOrDigit(c)||allowedIdChars.contains(c)||Character.isWhitespace(c))
				sb.append(c);
		}
		
		return sb.toString();
	}

}
