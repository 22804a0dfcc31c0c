package com.galdafen.requality.eclipse.views.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Flattens a DOM tree into one plain string and records where each node and each "requality_text "
 * span lands in it, so spans found in one document's string can be inserted into another
 * document's DOM.
 */
public class DocStringRepresentation 
{
	protected Document doc;
	
	protected StringBuilder strRep = new StringBuilder();
	
	protected List<SpanInfo> spans = new ArrayList<SpanInfo>();
	
	protected List<NodeLocation> tagsList = new ArrayList<NodeLocation>();
	
	/**
	 * Values are [start, end) offsets into strRep; the right remainder of a split node is added
	 * here with a recomputed location.
	 */
	protected Map<Node, SpanStartEnd> tagsMap = new HashMap<Node, SpanStartEnd>(); // Updated during span insertion
	
	/**
	 * Holds the start offsets of tagsList in the same order, so getTagNumber can binary search it;
	 * it is filled only after tagsList is sorted.
	 */
	protected List<Integer> tagStartToTagNumber = new ArrayList<Integer>();
	
	protected Set<String> addedSpanIds = new HashSet<String>();
		
	int transferredSpansCounter = 0; // Count number of inserted span nodes
	int foundButNotTransferredCounter = 0; // Counter of spans not found in their own DOM node
	int foundInFewNodesCounter = 0;
	int transferredFromNextDOMTags = 0; // It helps to distinguish how many times the linker found requirements out of its sight
	
	
	/**
	 * A node can be split more than once, so lookups follow this chain until they reach a node
	 * that is not a key.
	 */
	public Map<Node, Node> debugRemovedNodes = new HashMap<Node, Node>(); // Split nodes mapped to their remaining right part
	
	// constructor runs entire procedure
	public DocStringRepresentation(Document doc)
	{
		this.doc=doc;
		
		// The whole document is walked once here, so strRep, spans and tagsList are complete when
		// the constructor returns.
		this.buildString( doc, true);
		
		if(verbose) System.out.println("spans size = " + spans.size());
		
		//sort tags
		Collections.sort(tagsList);
		
		//index tags
		for (int i = 0; i < tagsList.size(); i++) 
		{
			tagStartToTagNumber.add(tagsList.get(i).locationPosition.start);
		}
	}
	
	private boolean verbose = false;
	
	// Method builds DocStringRepresentation, 
	// it also builds filtered list of SpanInfo and NodeLocation objects 
	public void buildString(Node currentNode, boolean removeNewLines)
	{	
		// Children append to strRep before this node is recorded, so start to the current length
		// covers the node's whole subtree text.
		int start = strRep.length(); // Start position of currentNode in document
		
		boolean appendNewLine = false;
		
		if (currentNode.getNodeType() != Node.TEXT_NODE) {
			// The pattern must match the whole tag name, so "p", "br" or "h1" match but "pre" or
			// "table" do not.
			Pattern BLOCK_ELEMENT_RE = Pattern.compile("p|h[0-9]|br|div|tr|td", Pattern.CASE_INSENSITIVE);
			
			String nodeName = currentNode.getNodeName();
			
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && BLOCK_ELEMENT_RE.matcher(nodeName).matches())
			{
				// Whitespace inside a block element and all its descendants is collapsed, even
				// when the caller passed false.
				removeNewLines = true;
			    appendNewLine = true;
			}
		            
		    NodeList nl = currentNode.getChildNodes();
		    for (int i = 0; i < nl.getLength(); i++) 
		    {
		    	buildString(nl.item(i), removeNewLines);
		    }
		              
		            
		    String spanId;
		    if (currentNode.getNodeName().compareTo("span")==0)
		    {
		               Node classAttribute = currentNode.getAttributes().getNamedItem("class");
		              
		               if (classAttribute != null)
		               {
		            	   spanId = classAttribute.getNodeValue();
		            	    
		            	   // Only non-empty spans whose class begins with "requality_text " are
		            	   // kept; the trailing space excludes a class that is exactly
		            	   // "requality_text".
		            	   if (spanId.startsWith("requality_text ") && strRep.substring(start).length() > 0) 
		            	   {
		            		   spans.add(new SpanInfo(new SpanStartEnd(start, strRep.length()), spanId, strRep.substring(start)));
		            		   
		            		   if(verbose)
		            		   {
		            			   System.out.println("added span <" + strRep.substring(start) + ">");
		            		   }
		            	   }
		               }
		    }
		        
		    
		    // The newline is appended after the children and after the span is recorded, so it
		    // belongs to this node's range but not to any span inside it.
		    if (appendNewLine) 
		    {
		    	appendNewLine();
		    }
		              
		} 
		else 
		{
		    String text = currentNode.getNodeValue();
		    append(text, removeNewLines);
		}
		
		
		// Parents are recorded after their children, so before sorting tagsList is in post-order.
		SpanStartEnd newLoc = new SpanStartEnd(start, strRep.length());
		NodeLocation nodeLoc = new NodeLocation(newLoc, currentNode);
		tagsList.add(nodeLoc);
		tagsMap.put(currentNode, newLoc);
	}
	
	
	// Method appends the text to strRep without multiple spaces between words
	private void append(String text, boolean removeNewLines) 
	{
		if (removeNewLines) 
		{
			text = getRawString(text);
		    
			// Remove whitespaces between . or , and word
			text = text.replaceAll("\\s[\\.]", ".").replaceAll("\\s[,]", ",");
		}
		
		// Remove whitespaces before the text
		if (strRep.length() > 0 && lastChar() == ' ') 
		{
		    // Stops a space at a node boundary from being doubled, so "a " followed by " b" gives
		    // "a b".
		    text = text.replaceFirst("^\\s+", "");
		}
		
		// Remove whitespaces before the punctuation marks ", . ;"
		if (strRep.length() > 0 && lastChar() == ' ' && (text.startsWith(",")
		                || text.startsWith(".") || text.startsWith(";")))
		{
		    // This only triggers when the text still starts with punctuation after the leading
		    // whitespace was stripped.
		    strRep.deleteCharAt(strRep.length() - 1);
		}

		strRep.append(text);
	}


	private void appendNewLine() 
	{
		strRep.append("\r\n");
	}
	
	// Method returns a number of NodeLocation in tagList which has smallest start less
	// than the value of positionStart
	// Basically the method is binarySearch default implementation, but with inequalities
	// instead of comparisons
	private int getTagNumber(int positionStart)
	{
		int low = 0;
		// An empty list gives last = -1; getTagNumber is then not safe to call.
		int last = tagStartToTagNumber.size() - 1;
		int high=last;
		while (low <= high) 
		{
			 int mid = low + ((high - low) / 2);
			 
			 int midVal = tagStartToTagNumber.get(mid);
			 int next;
			 
			 if(mid<last)
			 {
				 next=tagStartToTagNumber.get(mid+1);
			 }
			 else
			 {
				 next=tagStartToTagNumber.get(last);
			 }
			 
			 // Stops at the first mid whose start is at or before positionStart and whose next
			 // start is at or after it.
			 if((midVal<=positionStart)&&(positionStart<=next))
			 {
				 low=mid;
				 break;
			 }
			 
			 
			 if (positionStart < midVal)
			 {
				 high = mid - 1;
			 }	 
			 else if (positionStart > midVal)
			 {
				 low = mid + 1;
			 }
			 
		
		}
		
		if(low>last)
		{
			low=last;
		}
			
		// Moves back to the first entry with the same start, because a parent and its first child
		// share one start offset.
		while(low>0&&tagStartToTagNumber.get(low).equals(tagStartToTagNumber.get(low-1)))
		{
			low=low-1;
		}
		
		return low;
	}
	
	
	private char lastChar()
	{
		return strRep.charAt(strRep.length() - 1);
	}
	
	public String getCleanString()
	{
		return strRep.toString();
	}
	
	public List<SpanInfo> getSpans()
	{
		return spans;
	}

	public List<NodeLocation> getTags() 
	{
		return tagsList;
	}

	
	//------------------------------------------------------------------
	public boolean DocModify(SpanToTransfer spanToInsertPositionInNewFile, String spanId) 
	{
		Node node = null;
	
		// The span's offsets are read against this document's string, so they must lie within
		// strRep.
		String spanText = strRep.toString().substring(
				spanToInsertPositionInNewFile.getLocation().getStart(),
				spanToInsertPositionInNewFile.getLocation().getEnd());


		if (spanText.trim().length() == 0) 
		{
			return false;
		}
		
		// Get the index of DOMNode in tagsList which contains the start of desired span
		
		int domTagNumber = getTagNumber(spanToInsertPositionInNewFile.getLocation().start);

		node = tagsList.get(domTagNumber).getNode();

		if(node == null) 
		{
			return false;
		}

		boolean result = false;
		
	    // The span must appear in a single node's value, either directly or after whitespace is
	    // collapsed; element nodes have a null value and take the else branch.
	    if (node.getNodeValue() != null && (node.getNodeValue().contains(spanText) || getRawString(node.getNodeValue()).contains(spanText))) 
	    {
	    	if (node.hasChildNodes() || node.getNodeName().compareTo("#text") != 0) 
	    	{
	    		return false;
	    	}

	    	result = updateForSpanNodes(spanToInsertPositionInNewFile, spanId, node, spanText);
	    	return result;
	    } 

	    else
	    {
	        System.out.println("in else block foundButNotTransferredCounter");
	        foundButNotTransferredCounter++;
	        
	        // Make a step to the next DOMNode
	        int offset = 1;
	        
	        if ((domTagNumber + offset) >= tagsList.size()) 
			{
		    	return false; // it is the last tags node in the document, there is no next node to append
			}
	            
	        
	        Node nextNode = tagsList.get(domTagNumber + offset).getNode();
	            
	        // Appending nodes until span is found 
	        // to check if it could be found in a few nodes

	            
	        String strToTransferSpan = ""; // Aggregation of several DOMnodes to find a span
	        // Up to 26 following nodes are concatenated; nodes whose value is exactly "\n" are
	        // skipped.
	        int counter = 0;

	        do 
	        {
	               if(getRawString(strToTransferSpan).contains(spanText)) 
	               {
	                   foundInFewNodesCounter++;
	                   System.out.println("in foundInFewNodesCounter");

	                   int numberOfNodesToUpdate = 0;
	                   
	                   String str = "";
	                   // Walks back from the last node added and counts how many trailing nodes
	                   // are needed to contain the span.
	                   for (int i = offset - 1; i >= 0; i--) 
	                   {
	                	   Node last = tagsList.get(domTagNumber + i).getNode();
	                	   str = last.getNodeValue() + str;
	                 
	                       numberOfNodesToUpdate++;

	                       if (str.contains(spanText) || getRawString(str).contains(spanText)) 
	                       {
	                           break;
	                       }
	                   }
	           
	                   if (numberOfNodesToUpdate == 1) 
	                   {
	                       nextNode = tagsList.get(domTagNumber + offset - 1).getNode();
	                       result = updateForSpanNodes(spanToInsertPositionInNewFile, spanId, nextNode, spanText);
	                       
	                       if (result) 
	                       {
	                    	   transferredFromNextDOMTags++;
	                       }
	                   } 
	                   else 
	                   {
	                	   System.out.println("TODO: update few DOM nodes " + numberOfNodesToUpdate);
	                   }
	                   
	                   return result;
	               }
	                
	               if(verbose) System.out.println("strToTransferSpan = <" + strToTransferSpan.replaceAll("[\\r\\n\\s]+", "@") + "> === span = " + spanText);

	               // Try to boost the search of occurrence by appending some number of children

	               counter++;
	               
	               if ((domTagNumber + offset) >= tagsList.size()) 
	               {
	            	   return false; // it is the last tags node in the document, there is no next node to append
	               }
	                
	               nextNode = tagsList.get(domTagNumber + offset).getNode();

	               if (nextNode.getNodeValue() !=null && !nextNode.getNodeValue().equals("\n")) 
	               {
	            	   strToTransferSpan += nextNode.getNodeValue();
	               }

	               offset++;
	                
	        } while (counter <= 25);

	        if(verbose) System.out.println("Text has not been found in 25 appended nodes");
	        return false;
	    }

	}

	
	//-------------------------------------------------------------
	// Method transfers span to newDocument assuming that it is safe to do it
	private boolean updateForSpanNodes(SpanToTransfer locationPositionInNewFile, String spanId, Node node, String spanText) 
	{
		Node currentNode = node;

        if (verbose) 
        {
        	System.out.println("Node = " + currentNode);
        }

		// Follows earlier splits so the span is placed in what remains of the original text, not
		// in a node already detached from the tree.
		for(;;) 
		{
			if (debugRemovedNodes.keySet().contains(currentNode)) 
			{
				currentNode = debugRemovedNodes.get(currentNode);
			} 
			else 
			{
				break;
			}
		}
		
		if (verbose) 
		{
			System.out.println("currentNode = " + currentNode);
			System.out.println("spanText = <" + spanText + ">");
		}
		
	
		if (currentNode==null)
		{
			if(verbose) System.out.println("in updateForSpanNodes for span <" + spanText + ">, in if block with currentNode is null");
			return false;
		}
	

		SpanStartEnd locationOfNodeInDoc = tagsMap.get(currentNode);
		
		if (locationOfNodeInDoc == null) 
		{
			if(verbose) System.out.println("returning false as tagsMap doesn't contain currentNode");
			return false;
		}

		// Rejects a span that extends past the node on both sides.
		if ((locationPositionInNewFile.getLocation().getStart() < locationOfNodeInDoc.getStart()) && (locationOfNodeInDoc.getEnd() < locationPositionInNewFile.getLocation().getEnd())) 
		{
			return false;
		}
		
		// Try to find an appropriate occurrence of span text in DOM node
				
		SpanStartEnd occurencePosition = getOccurence(locationPositionInNewFile, locationOfNodeInDoc, currentNode, spanText);
		
		if (occurencePosition == null) 
		{
			return false;
		}

		
		//---------------------------------------
		// Build separate nodes
		Node left = null; // Left part of the remaining currentNode text with regards to its initial structure
		try 
		{
			// Indexes are relative to the node's own text, as returned by getOccurence.
			left = doc.createTextNode(currentNode.getTextContent().substring(0, occurencePosition.getStart()));
		}
		catch (StringIndexOutOfBoundsException e) 
		{
			left = null;
		}
		
		Node right = null; // Right part of the remaining currentNode text with regards to its initial structure
		try 
		{
			right = doc.createTextNode(currentNode.getTextContent().substring(occurencePosition.getEnd()));
		}
		catch (StringIndexOutOfBoundsException e) 
		{
			right = null;
		}
		
		
		Element newNode = doc.createElement("span");
		newNode.setAttribute("class", spanId);
		Node newTextNode = doc.createTextNode(spanText);
		newNode.appendChild(newTextNode);
		
		if(verbose) System.out.println("appended child " + newTextNode);

		//--------------------------------------
		// Modify original 
		
		Node parent = currentNode.getParentNode();
		
		if (left != null) 
		{
			parent.insertBefore(left, currentNode); // Insert left part before currentNode
		}
		
		parent.insertBefore(newNode, currentNode); // Append span node 
		transferredSpansCounter++; // We can treat it as at least one requirement transferred
		
		// Set.add returns true only the first time, so only the first span with a given id gets
		// the anchor.
		boolean isFirstSpanOccurence = addedSpanIds.add(spanId);
		if(isFirstSpanOccurence)
		{
			// Insert <a class="requality_id" id="requirement_id" name="requirement_id"/> tag into the span node
			// It is done if this span occurs for the first time
			Element tagA = doc.createElement("a");
			tagA.setAttribute("class", "requality_id"); // as in HTML5
			// The substring offsets assume the class starts with the "requality_text " prefix; a
			// shorter spanId throws.
			tagA.setAttribute("id", spanId.substring(15)); // as in HTML5
			tagA.setAttribute("name", spanId.substring(18)); // as in HTML4

			Node emptyTextNode = doc.createTextNode("");
			tagA.appendChild(emptyTextNode); // Set up empty <a> tag
			
			newNode.insertBefore(tagA, newTextNode); // Insert at the beginning of the span node
		}		
		
		if (right != null) 
		{
			parent.insertBefore(right, currentNode);
		}

		// Bind the remains of initial node in XML DOM when all separate nodes are added to the DOM
		debugRemovedNodes.put(currentNode, right);
		
		// Change binding node -> SpanStartEnd with node -> modified SpanStartEnd 
		// to maintain consistency of location of the remaining part of initial DOM node 		
		
		int newEnd = locationOfNodeInDoc.getEnd();
		// The remainder ends where the original node ended. For example, a node at [100,140) with
		// a 15-character right part maps to [125,140).
		SpanStartEnd modifiedLoc = new SpanStartEnd(newEnd - right.getTextContent().length(), newEnd);
		tagsMap.put(right, modifiedLoc);
		
		if(verbose)
		{
			System.out.println("Changing tagsMap in:");
					
			System.out.println("        [" + right + "] -> [" + modifiedLoc + "]");
		}	
		
		return true;
	}
	
	// Method return an appropriate occurrence of span text in DOM node in the form of SpanStartEnd
	// Its cases commented below
	private SpanStartEnd getOccurence(SpanToTransfer locationPositionInNewFile, SpanStartEnd locationOfNodeInDoc, 
			Node currentNode, String spanText) 
	{
		
		// Converts document offsets to offsets within the node. For example, a span at [130,150)
		// in a node starting at 100 gives [30,50).
		int startOccurenceIndex = locationPositionInNewFile.getLocation().getStart() - locationOfNodeInDoc.getStart();
		int endOccurenceIndex = locationPositionInNewFile.getLocation().getEnd() - locationOfNodeInDoc.getStart();
		
		if (startOccurenceIndex < 0 || endOccurenceIndex < 0) 
		{
			if(verbose) System.out.println("Error while finding indexes of spanText in DOM node text, ignore this span");
			return null;
		}
			
	
		try 
		{
			String spanAsTextSegment = currentNode.getTextContent().substring(startOccurenceIndex, endOccurenceIndex);
			
			if(verbose)
			{
				System.out.println("spanAsTextSegment = <" + spanAsTextSegment + ">");
				System.out.println("spanText = <" + spanText + ">");
			}
			
			if (!(getRawString(spanAsTextSegment).equals(spanText))) // Case 1
			{
				if(verbose) System.out.println("spanText and spanAsTextSegment are not equals");
				
				// Retries against the node's text with runs of whitespace collapsed when the
				// direct slice does not match.
				String nodeTextContentWithoutMultipleSpaces = currentNode.getTextContent().replaceAll("\\s{2,}", " ");
				
				if (!nodeTextContentWithoutMultipleSpaces.contains(spanText)) 
				{
					if(verbose) 
					{
						System.out.println("Something went wrong with extracting span text from DOM node, span texts are totally not equal, ignore this span");
					}
					
					return null;
					
				} 
				else 
				{
					if(verbose) System.out.println("Trying to transfer this requirement");
					
					//---------------------------------------
					int fromIndex = nodeTextContentWithoutMultipleSpaces.indexOf(spanText);

					if (fromIndex == -1) 
					{
						return null;
					}

					// Gives up if the text occurs more than once, because it cannot tell which
					// occurrence was meant.
					if ((fromIndex < nodeTextContentWithoutMultipleSpaces.length())
							&& (nodeTextContentWithoutMultipleSpaces.indexOf(spanText, fromIndex + 1) != -1)) 
					{
						if(verbose) System.out.println("Ambiguous occurence");
						return null;
					}
					
					//---------------------------------------
					// Make the appropriate occurrence as a new SpanStartEnd instead of return null
					
					String firstSpanTextWord = spanText.split("\\s")[0];
					// Maps back to raw text by locating the first and last words; fromIndex is a
					// position in the collapsed text and is only used as a search start.
					startOccurenceIndex = currentNode.getTextContent().indexOf(firstSpanTextWord, fromIndex);
					
					fromIndex = fromIndex + spanText.length();
					
					String[] wordsArray = (spanText.split("\\s"));
					int len = wordsArray[wordsArray.length - 1].length();
					String lastSpanTextOccur = spanText.substring(spanText.length() - len);
					endOccurenceIndex = currentNode.getTextContent().indexOf(lastSpanTextOccur, fromIndex - len) + lastSpanTextOccur.length();
					
					String newSpanString = currentNode.getTextContent().substring(startOccurenceIndex, endOccurenceIndex);
					
					if(verbose) System.out.println("newSpanString = <" + newSpanString + ">");
					
					// New check
					int spanTextLen = spanText.length();
					int newSpanStringLen = newSpanString.length();
					
					// Accepts the result only if it collapses to the span text and its first and
					// last characters match.
					if (!(getRawString(newSpanString).equals(spanText)) 
							|| !(newSpanString.substring(0, 1).equals(spanText.substring(0, 1))) 
							|| !(newSpanString.substring(newSpanStringLen - 1, newSpanStringLen).equals(spanText.substring(spanTextLen - 1, spanTextLen)))) 
					{
										
						if (!(getRawString(newSpanString).equals(spanText)))
						{
							if(verbose) System.out.println("Case 1");
						}
						if (!(newSpanString.substring(0, 1).equals(spanText.substring(0, 1))))
						{
							if(verbose) System.out.println("Case 2");
						}
						if (!((newSpanString.substring(newSpanStringLen - 1, newSpanStringLen)).equals((spanText.substring(spanTextLen - 1, spanTextLen)))))
						{
							if(verbose)
							{
								System.out.println("newSpanString.substring(newSpanStringLen - 1, newSpanStringLen) = " + newSpanString.substring(newSpanStringLen - 1, newSpanStringLen));
								System.out.println("spanText.substring(spanTextLen-1, spanTextLen) = " + spanText.substring(spanTextLen - 1, spanTextLen));
								
							}
						}
						
						if (verbose) 
						{
							System.out.println("Failed in requirement transfer");
						}
											
						return null;
					}
					
					//---------------------------------------
				}
			}
		} catch (StringIndexOutOfBoundsException e) 
		{
			if(verbose) System.out.println("Something went wrong with extracting span text from DOM node, ignore this span");
			return null;
		}
		
		return new SpanStartEnd(startOccurenceIndex, endOccurenceIndex);
	}
	
	//-------------------------------------------------------------

	// Removes the split original nodes from the DOM
	void deleteRemovedNodes()
	{
		for(Node node : debugRemovedNodes.keySet())
		{
			Node parent = node.getParentNode();
			if (parent != null) 
			{
				parent.removeChild(node);
			}
		}
	}
	
	private String getRawString(String text) 
	{
		// Turns every whitespace run, including CR, LF and tab, into one space.
		return text.replaceAll("[\\r\\t\\n\\s]+"," ").replaceAll("\\s{2,}", " ");
	}
	
}
