package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * Парсит документ на предмет заголовков (h1-h8)
 * создавая по требованию на каждый такой заголовок
 * 
 */
public class SAXHeaderProcessor extends SAXDocumentProcessor {

	/**
	 * Признак того, что был открыт заголовок
	 */
	boolean headerStarted = false;

	/**
	 * Сохраняем имя для нового требования
	 */
	StringBuilder stored = new StringBuilder();

	/**
	 * Для каждого требования хранит его уровень заголовка.
	 * Таким образом можно в процессе парсинга понять, какого уровня заголовок для 
	 * данного requirement
	 */
	Map<Requirement,Integer> reqLevel = new HashMap<Requirement,Integer>();
	/**
	 * Открытые заголовочные требования
	 */
	Stack<Requirement> lastOppened = new Stack<Requirement>();
	
	/**
	 * Список location ids
	 */
	List<String> createdLocations = new LinkedList<String>(); 
	
	/**
	 * Текущий location id заголовка. Сначала null, затем id созданного location
	 */ 
	String lastLocId = null;
	
	/**
	 * The value of the listText attribute on an li element is added to the collected name text,
	 * followed by a space.
	 */
	QName listString = new QName("listText");
	
    /**
     * Each h1-h8 start tag creates an unnamed requirement. The text that follows is wrapped in
     * location fragments. At the end tag the requirement is named from the collected text, or
     * deleted if no fragment was written for it.
     */
    @Override
    public
    boolean processEvent(XMLEvent event, XMLEventFactory eventFactory,
            XMLEventWriter writer, TreeNode rootNode, PrintStream ps) throws Exception {
        if (event.isStartElement()) {
        	String tagName = getLocalTagName(event);
        	int hl = headLevel(tagName);
        	if (hl > 0) {
        		lastLocId = null;
        		writer.add(event);
        		headerStarted = true;
        		stored.setLength(0);
        		
        		// ищем предка среди заголовков более верхнего уровня
        		Requirement par = null;
        		// Searches the stack from the top for the nearest requirement of a lower level.
        		// With h1, h2 open, a new h3 goes under h2, while a new h2 goes under h1. If none
        		// is found the requirement goes under /Requirements. Entries are never popped, so
        		// the requirement of an empty header, deleted at its end tag, is passed over.
        		for(int k = lastOppened.size()-1; (k >= 0) && (par == null); --k) {
        			Requirement r = lastOppened.get(k);
        			if (hl > reqLevel.get(r) && !r.isDisposed())
        				par = r;
        		}
        		Requirement createdReq = null;
        		if (par != null)
        			createdReq = createRequirement(null, par);
        		else
        			createdReq = createRequirement();
        		reqLevel.put(createdReq, hl);
        		lastOppened.add(createdReq);
        	}
        	else {
        		if (tagName.equals("li")) {
        			Attribute a = event.asStartElement().getAttributeByName(listString); 
        			if (a != null) {
            			stored.append(a.getValue());
            			stored.append(" ");        				
        			}
        		}
        		writer.add(event);
        	}
        }
        else
        if (event.isEndElement()) {
        	String tagName = getLocalTagName(event);
        	int hl = headLevel(tagName);
        	if (hl > 0) {
        		// Builds the name by dropping CR and LF and turning tabs into spaces, then cuts it
        		// to 50 characters before trimming. A 60-character heading keeps its first 50.
        		String reqName = stored.toString().replace("\r", "").replace("\n", "").replace("\t"," ");
        		if (reqName.length() > 50)
        			reqName = reqName.substring(0, 50);
        		// ищем valid узел
        		int k = lastOppened.size()-1;
        		// Walks down to the newest requirement that is not disposed, not yet named and of
        		// this level. The loop stops at index 0, so the check after it covers that entry.
        		while ((k > 0) && (
        				(lastOppened.get(k).isDisposed()) ||
        				(lastOppened.get(k).getName() != null)		// уже получил имя
        				|| (reqLevel.get(lastOppened.get(k)) != hl)))
        			--k;
        		Requirement selected = null;
        		if (k >= 0)
        			selected = lastOppened.get(k);
        		if ((selected != null) && 
        				((reqLevel.get(selected) != hl) || 
        						selected.isDisposed() || (selected.getName() != null)))
        			selected = null;
        		if (selected != null) {
        			// A non-null lastLocId means at least one text fragment was written for this
        			// header. Otherwise the requirement has no location and is deleted.
        			if (lastLocId != null) {
        				selected.setName(reqName.trim());
        				selected.commitAttributes();
        				lastLocId = null;
        			}
        			else {
        				selected.delete();
        			}
        		}
        		writer.add(event);
        	}
			else {
        		writer.add(event);
			}
        }
        else
        if (event.isCharacters()) {
        	String content = event.asCharacters().getData();
        	// Whitespace-only text gives len 0 and is written out without a fragment.
        	int len = content.trim().replace("\n", "").length(); 
        		// Text goes to the newest requirement that is neither disposed nor named, that is,
        		// one whose header has not yet closed.
        		int k = lastOppened.size()-1;		        		
        		Requirement createdReq = null;			        		
        		while ((k >= 0) && ((lastOppened.get(k).isDisposed()) ||
        				(lastOppened.get(k).getName() != null)))	// уже получил имя
        			--k;
        		if (k > -1)
        			createdReq = lastOppened.get(k);
        		if ((createdReq != null) && (len > 0)) {
        			// Passing lastLocId back makes every text piece of one header share the single
        			// location created for its first piece.
        			lastLocId = startRequirementFragment(createdReq, lastLocId);
        		}
        		stored.append(content);
        		writer.add(event);
        		if ((createdReq != null) && (len > 0))
        			endRequirementFragment();
        }
        else
        	writer.add(event);
        return true;
    }

    /**
     * 
     * @param tagName
     * @return h-level (1-8) or 0 if tagName is not header tag
     */
    private int headLevel(String tagName) {
    	// Only two-character names of h or H plus a digit 1-8 count. "h9", "hr" and "h10" give 0.
    	if (tagName.length() != 2)
    		return 0;
    	char h = tagName.charAt(0);
    	if ((h != 'h') && (h != 'H'))
    		return 0;
		int headLevel = tagName.charAt(1)-'0';
		if ((headLevel < 1) || (headLevel > 8))
			return 0;
		return headLevel;
    }

	@Override
	protected void stopProcess() {
	}

	@Override
	protected void initProcess(TreeNode rootNode) {
		// Resets all state so the same instance can process another document.
		headerStarted = false;
		stored.setLength(0);
		reqLevel.clear();
		lastOppened.clear();
		createdLocations.clear();
		lastLocId = null;
	}

}
