/*
 * Turns headings h1 to h8 into a requirement tree while writing every input event unchanged to the
 * output. A heading start creates an unnamed requirement under the nearest earlier one with a
 * smaller level. Non-blank text is wrapped in location spans that share one id per heading. The
 * heading end names the requirement from the gathered text, or deletes it when no text was
 * wrapped. The fields below carry state between events, and initProcess resets them before the
 * first event.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;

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
 * DocumentProcessor SAX header processor
 */
public class SAXHeaderProcessor extends SAXDocumentProcessor
{
  boolean headerStarted = false;
  StringBuilder stored = new StringBuilder();

  /**
   * Heading level of each created requirement, used both to pick a parent and to match a heading
   * end to its requirement.
   */
  Map<Requirement, Integer> reqLevel = new HashMap<Requirement, Integer>();
  /**
   * Holds every requirement created in this run, in creation order; it is searched from the top
   * and only cleared by initProcess.
   */
  Stack<Requirement> lastOppened = new  Stack<Requirement>();
  List<String> createdLocations = new LinkedList<String>();
  /**
   * Location id shared by all text fragments of the current heading; it stays null until the first
   * non-blank fragment, so null at the heading end means the heading had no text.
   */
  String lastLocId = null;

  QName listString = new QName("listText");

  @Override
  public boolean processEvent(XMLEvent event, XMLEventFactory eventFactory, XMLEventWriter writer, TreeNode rootNode) throws Exception
  {
    if (event.isStartElement())
    {
      final String tagName = getLocalTagName(event);
      int hl = headLevel(tagName);
      if (hl > 0)
      {
        lastLocId = null;
        writer.add(event);
        headerStarted = true;
        stored.setLength(0);
        Requirement par = null;
        // Picks the newest live requirement with a smaller level as parent; e.g. with open levels
        // 1, 2, 3 a new h2 gets the level-1 one, and a new h1 finds none and goes under
        // /Requirements.
        for(int k=lastOppened.size()-1; (k>=0) && (par==null); k--)
        {
          Requirement r = lastOppened.get(k);
          if ((hl > reqLevel.get(r)) && !r.isDisposed())
          {
            par = r;
          }
        }
        Requirement createdReq = null;
        if (par != null)
        {
          createdReq = createRequirement(null, par);
        }
        else
        {
          createdReq = createRequirement();
        }
        reqLevel.put(createdReq, hl);
        lastOppened.add(createdReq);
      }
      else
        {
        if (tagName.equals("li"))
        {
          Attribute a = event.asStartElement().
              getAttributeByName(listString);
          if (a != null)
          {
            // List labels from the listText attribute count toward the name, each followed by a
            // space.
            stored.append(a.getValue());
            stored.append(" ");
          }
        }
        writer.add(event);
      }
    }
    else
    if (event.isEndElement())
    {
      final String tagName = getLocalTagName(event);
      int hl = headLevel(tagName);
      if (hl > 0)
      {
        // Drops CR and LF, turns tabs into spaces and cuts to 50 characters, then trims when the
        // name is set.
        String reqName = stored.toString().replace("\r","").replace("\n", "").replace("\t", " ");
        if (reqName.length()>50)
          reqName = reqName.substring(0,50);
        int k;
        // Finds the newest live, unnamed requirement of this heading's level; the loop stops at
        // index 0 without testing it, so the check below repeats the tests.
        for(k=lastOppened.size()-1; (k>0) && (lastOppened.get(k).isDisposed() ||
            (lastOppened.get(k).getName()!=null) ||
            (reqLevel.get(lastOppened.get(k)) != hl)); k--)
        {
        }
        Requirement selected = null;
        if (k >= 0)
          selected=lastOppened.get(k);
        if ((reqLevel.get(selected) != hl) || (selected.isDisposed()) ||
            (selected.getName()!=null))
          selected= null;
        if (selected!=null)
        {
          // The name is set only if some text was wrapped; otherwise the requirement of the empty
          // heading is deleted.
          if (lastLocId != null)
          {
            selected.setName(reqName.trim());
            selected.saveAttributes();
            lastLocId = null;
          }
          else
            selected.delete();
        }
      }
      writer.add(event);
      }
    else
      if (event.isCharacters()) {
      String content = event.asCharacters().getData();
      // Text that is only whitespace and newlines gets no span, but it is still appended to
      // stored.
      int len = content.trim().replace("\n", "").length();
      int k;
      for (k = lastOppened.size() - 1; (k >= 0) && (lastOppened.get(k).isDisposed() ||
          (lastOppened.get(k).getName() != null)); k--) {
      }
      Requirement createdReq = null;
      if (k > -1)
        createdReq = lastOppened.get(k);
      // The span opens before the text event and closes after it. The first fragment creates a
      // location on the document and attaches it to the requirement; later ones reuse its id.
      if (createdReq != null && len > 0)
        lastLocId = startRequirementFragment(createdReq, lastLocId);
      stored.append(content);
      writer.add(event);
      if (createdReq != null && len > 0)
        endRequirementFragment();
    }
    else
    {
      writer.add(event);
    }

    return true;
  }


  private int headLevel(final String tagName)
  {
    if (tagName.length()!=2)
      return 0;
    char h = tagName.charAt(0);
    if ((h != 'h') && (h != 'H'))
      return 0;
    // Second character minus '0' gives the level; e.g. "h3" gives 3, while "hr" gives 66 and "h9"
    // gives 9, both rejected below.
    int headLevel = (int)(tagName.charAt(1))-(int)('0');
    if ((headLevel < 1) || (headLevel > 8))
      return 0;
    return headLevel;
  }

  @Override
  protected void initProcess()
  {
    headerStarted = false;
    stored.setLength(0);
    reqLevel.clear();
    lastOppened.clear();
    createdLocations.clear();
    lastLocId = null;
  }
}
