package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.ToDoItem;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

public class ProcessNewSpecificationVersion extends DocumentProcessor {
  /**
   * When true, each stage prints progress and statistics to standard output.
   */
  public boolean verbose = false;
  /**
   * When true, processReqsTransfer writes the clean strings and tag lists of both documents to
   * four text files.
   */
  public boolean writeDebugFiles = false;

  private Document oldDocument = null;      	// main source document to handle
  private Document newDocument = null;          // new version document to modify
  /**
   * Set by configure from the chosen document, or by transferRequirements from the old document,
   * and used by every later step.
   */
  private TreeDB db;		
  
  /**
   * Counts every span position the diff produced, whether or not the new document accepted the
   * mark; transferedLocCounter counts only accepted ones.
   */
  private int diffFoundSpanCounter = 0;
                                               // to be transferred to new document
  private int transferedLocCounter = 0;        // transferred spans counter
  /**
   * Rebuilt from each document's DOM on every run; newDocRep.doc is the edited DOM that is later
   * handed back to the new document.
   */
  private DocStringRepresentation oldDocRep = null;
  private DocStringRepresentation newDocRep = null;

  /**
   * outsideEqualCount counts old spans whose start lies in a non-equal diff block;
   * partiallyOutsideEqual counts spans that start in an equal block but run past its end.
   */
  private int outsideEqualCount = 0;
  private int partiallyOutsideEqual = 0;
  /**
   * Filled by setStatuses with one count per status and read by the message text and the public
   * getters.
   */
  private int completeReqsCount = 0;
  private int incompleteReqsCount = 0;
  private int failedReqsCount = 0;

  private boolean showMessageBoxWithStatistics = true;
  public ToDoList toDoList;
  
  public void unsetShowMessageBoxWithStats() {
	  showMessageBoxWithStatistics = false;
  }
  
  public void setShowMessageBoxWithStats() {
	  showMessageBoxWithStatistics = true;
  }

  /**
   * Keyed by location id, which is the span id without its first 18 characters; the value is how
   * many spans in the old document carry that id.
   */
  private Map<String, Integer> reqIdsToLocCounter = new HashMap<String, Integer> ();
  /**
   * Same keys as reqIdsToLocCounter; the value is how many of those spans were actually marked in
   * the new document, so equal values mean a location moved completely.
   */
  private Map<String, Integer> reqIdsToTransferredSpanCounter = new HashMap<String, Integer> ();

	@Override
	public boolean configure(Document doc) {
		// No preferred document and no forcing, so the dialog runs in its default mode.
		return configure(doc, null);
	}
  
  /**
   * doc is the document being processed, which process later loads as the new version. The call
   * fails when the inherited configure fails, or when doc already carries _alreadyUpdated, which
   * shows a message. Otherwise the user picks the old version in a dialog that receives
   * prefferedDoc and force. It returns true only if a document was chosen.
   */
  public boolean configure(Document doc, Document prefferedDoc, boolean force) {
	if (!super.configure(doc))
		return false;
	
	db = doc.getTreeDB();
    if (doc.getAttribute("_alreadyUpdated") != null) {
		super.showMessageBox("Document Processor", "This document was already updated. Documents cannot be updated more than once.");
      return false;
    }

    oldDocument = showSelectAnotherDocumentDialog(doc, prefferedDoc, force);
    
    if (oldDocument != null) {
      return true;
    }
    return false;
  }
  
  public boolean configure(Document doc, Document prefferedDoc) {
	  return configure(doc, prefferedDoc, false);
  }

  @Override
  protected boolean process(String docId, Reader in, Writer out, TreeNode rootNode) {
	// The new version is looked up by id in the db that configure stored; in and rootNode are not
	// read, and the result is written only to out.
	newDocument = (Document)db.getNode( docId );
	if ( isCanceled() ) {
		return false;
	}
    return processReqsTransfer(out);
  }
  
  //     Can be used programmatically
  public void transferRequirements(Document oldDoc, Document newDoc) {
    newDocument = newDoc;
    oldDocument = oldDoc;

      this.db = oldDocument.getTreeDB();
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      Writer out = null;
      try {
        // The writer encodes with the inherited encoding field; transform only declares UTF-8
        // inside the output.
        out = new OutputStreamWriter(byteOut, encoding);
        if (!processReqsTransfer(out)) {
          out.close();
          return;
        }
        // Closing flushes the writer's buffered characters into byteOut, which must happen before
        // its bytes are read below.
        out.close();

        String htmlName = newDocument.getResourceName();
        if (verbose) System.out.println("htmlName = " + htmlName);
        
        ByteArrayInputStream outIn = new ByteArrayInputStream(byteOut.toByteArray());
        // ProcessorData is passed with the stream; the stream is closed after the content is set.
        newDocument.setResourceContent(htmlName, outIn, new ProcessorData());

        outIn.close();
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
  }
  
  //  general function for requirements processing
  private boolean processReqsTransfer(Writer out)
	throws TransformerFactoryConfigurationError
  {
	// initializing counters for statistics values
    transferedLocCounter = 0;
	diffFoundSpanCounter = 0;
      
	completeReqsCount = 0;
	incompleteReqsCount = 0;
	failedReqsCount = 0;
      
	try {
	  if ( isCanceled() ) {
		return false;
	  }

	   // initialize DocumentRepresentation classes
	  newDocRep = new DocStringRepresentation(newDocument.getDOM()); 
	  
	    if ( isCanceled() ) {
	      return false;
	    }
	    
      oldDocRep = new DocStringRepresentation(oldDocument.getDOM()); 
      
      if (writeDebugFiles) {
    	  printCleanStringsToFiles();
      }
      
	   if ( isCanceled() ) {
		    return false;
		  }
      // Keys are old spans and values hold their target positions in the new clean string.
      Map<SpanInfo, List<SpanToTransfer>> locationsInNewFile = processDiff();
      
      if ( isCanceled() ) {
		return false;
	  }
      
      boolean status = updateReqAttributes(locationsInNewFile);               //  2. Creating Location Nodes
      
      if (status == false || isCanceled() ) {
    	  return false;
      } 
      
      status = setStatuses();                                                  //  3. Calculating statuses for Requirements
      
      if ( status == false || isCanceled() ) {
    	  return false;
      }
      
      newDocRep.deleteRemovedNodes();                                         //  delete spans from new Document that are not in original doc

      status = createToDoLinks();                                            //  5. Creating ToDoLinks

      if (verbose) System.out.println("ToDo list items created");

      if ( status == false ) 
    	  return false;
      
		if ( isCanceled() ) {
			return false;
		}
      
	 
		// transform serializes newDocument.getDOM(), so the edited DOM from newDocRep is set and
		// saved on the document before serializing.
		newDocument.setXmlDoc( newDocRep.doc);

    	newDocument.saveDOMFromXMLCache();
		if ( isCanceled() ) {
			return false;
		}
      
      transform(out);

		if ( isCanceled() ) {
			return false;
		}
      
      // After serialization both documents get an updated problem; the new DOM is stored and saved
      // once more and the new document is marked as updated.
      oldDocument.addUpdatedProblem();
	  newDocument.addUpdatedProblem();
      
      newDocument.setXmlDoc(newDocRep.doc);
      
      newDocument.saveDOMFromXMLCache();
      newDocument.markDocumentAsUpdated();
      
      if (verbose) System.out.println("newDocument.saveDOMFromXMLCache() is done");
      
    			    PlatformUI.getWorkbench().getDisplay().syncExec( new Runnable() {
                      @Override
                      public void run() {
                      	if(verbose) System.out.println("In run() for ToDoList view");

                        try {
							ToDoList viewPart = (ToDoList)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.galdafen.requality.views.ToDoList");
	                         viewPart.refresh(db);
						} catch (PartInitException e) {
							e.printStackTrace();
						}
                      }
                    });


      // Only prepares the title and text in the inherited fields; nothing is shown here.
      generateTextForMessageBox();
      
    return true;

	} catch (TransformerConfigurationException e) {
		e.printStackTrace();
	} catch (TransformerException e) {
		e.printStackTrace();
	} catch (ParserConfigurationException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (SAXException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
} 

  // auxiliary function for debugging the system
  private void printCleanStringsToFiles() 
      throws FileNotFoundException 
    { 
       // Files are created in the current working directory, and PrintWriter truncates any
       // existing file of the same name.
       PrintWriter oldCleanString = new PrintWriter(new File("oldCleanStr.txt"));
       oldCleanString.print(oldDocRep.getCleanString());
       oldCleanString.close();
       PrintWriter oldTagsFile = new PrintWriter(new File("oldTags.txt"));
       for (NodeLocation nodeLoc : oldDocRep.getTags()) {
         oldTagsFile.println(nodeLoc);
       }
       oldTagsFile.close();
       
       PrintWriter newCleanString = new PrintWriter(new File("newCleanStr.txt"));
       newCleanString.print(newDocRep.getCleanString());
       newCleanString.close();
       PrintWriter newTagsFile = new PrintWriter(new File("newTags.txt"));
       for (NodeLocation nodeLoc : newDocRep.getTags()) {
         newTagsFile.println(nodeLoc);
       }
       newTagsFile.close();
     }
  
  //  counting spans per location in old document, then marking found spans in new document
  //  and creating corresponding locations linked to the old requirements
  private boolean updateReqAttributes(Map<SpanInfo, List<SpanToTransfer>> spansInNewFile ) {

	  SpanInfo spanLoc;   
	    for (Iterator<SpanInfo>it = oldDocRep.getSpans().iterator(); it.hasNext(); ) {
	      spanLoc = it.next();
	      if (verbose) System.out.println ("spanLoc = " + spanLoc.spanId + " " + spanLoc.spanText);
	      
	      // Drops the first 18 characters to get the location id; an id shorter than that throws,
	      // which fails the run.
	      String id = spanLoc.getSpanId().substring(18);
	            
	      // Three old spans with the same id leave a count of 3 for that id.
	      if (reqIdsToLocCounter.keySet().contains(id)) {
	        int oldCount = reqIdsToLocCounter.get(id);
	        reqIdsToLocCounter.put(id, oldCount+1);
	      }
	      else {
	        reqIdsToLocCounter.put(id, 1);
	      }
	    }
		 
	    if ( isCanceled() )	
			return false;
	    
	   Map<String, UUID> idToUUID = new HashMap<String, UUID> ();
	    
	      for (Iterator<SpanInfo>it = oldDocRep.getSpans().iterator(); it.hasNext(); ) {
	        spanLoc = it.next();
	        
	        if (verbose) System.out.println ("spanLoc = " + spanLoc);
	        
	        if ( isCanceled() )	
				return false;
	        
	        List<SpanToTransfer> spansToTransfer = spansInNewFile.get(spanLoc);
	        
	        if (spansToTransfer != null){
	          
	          for (SpanToTransfer spanToTransfer : spansToTransfer) {
	        	  
	            diffFoundSpanCounter++; // spans to transfer counter
	            //   to new document
	          
	          // modifying spans:
	          boolean forUpdate = false;
	          
	            // The UUID is keyed on the full span id, so several old spans with one id share
	            // one new location id.
	            if (!idToUUID.containsKey(spanLoc.getSpanId())) 
	              idToUUID.put(spanLoc.getSpanId(), UUID.randomUUID());
	            
	            UUID spanID = idToUUID.get(spanLoc.getSpanId());
	            
	            // A span is marked only when the target text matches the old text, and it counts
	            // as transferred only if DocModify reports a change.
	            if (spanToTransfer.getSpanText().equals(spanLoc.getText())) {
	              forUpdate = newDocRep.DocModify(spanToTransfer, 
	            		  "requality_text id_" + spanID.toString() );
	            }
	            else {
	              if (verbose) System.out.println ("Different span texts to modify. Continue.");
	            }

	            if (forUpdate) {
	              transferedLocCounter++;  // transferred span counter
	            //   to new document
	              String sspanID = spanID.toString();
	              String oldspanID = spanLoc.getSpanId().substring(18);
	              Location oldLoc = oldDocument.getLocation(oldspanID);
	              
	              if (reqIdsToTransferredSpanCounter.keySet().contains(oldspanID.toString())) {
	                int count = reqIdsToTransferredSpanCounter.get(oldspanID.toString());
	                reqIdsToTransferredSpanCounter.put(oldspanID.toString(), count+1);
	              }
	              else {
	                reqIdsToTransferredSpanCounter.put(oldspanID.toString(), 1);
	              }
	              
	              // The Location is created only for the first span with this UUID. Every
	              // requirement of the old location then gets its qualified id and is saved, and
	              // later spans sharing the UUID add nothing more.
	              if (newDocument.getLocation(sspanID) == null) {
		              Location loc = (Location)newDocument.createLocation(spanID);
		              loc.saveAttributes();
		              if (oldLoc != null) {
		            	  for (Requirement req : oldLoc.getRequirements()) {
		            		  req.addLocation(loc.getQualifiedId());
		            		  req.saveAttributes();
		            	  }
		              }
	              }
	              
	            }
	          }
	        }
	      }
	      
	      return true;
  }
 
 /**
  * Collects each requirement referenced by a location of the old document; the set removes
  * duplicates. For each requirement, only its locations in the old document are counted. A
  * location counts as transferred when its old span count equals its transferred span count, which
  * includes 0 and 0. COMPLETE needs every such location transferred, INCOMPLETE needs some but not
  * all spans, and FAILED means none. Example: two locations with 2 and 1 spans, transferred 2 and
  * 0, gives 1 of 2 locations and 2 of 3 spans, so INCOMPLETE.
  */
 private boolean setStatuses() {   //  3. Calculating statuses for Requirements

	  if (verbose) {
		  System.out.println("reqIdsToTransferredLocCounter:");
		  for (String str : reqIdsToTransferredSpanCounter.keySet()) {
			  System.out.println(str + " " + reqIdsToTransferredSpanCounter.get(str));
		  }
	  }
	  
	// creating list of all requirements from initial document
      Set<Requirement> requirementsFromOldDoc = new HashSet<Requirement> ();
      
      if (verbose) System.out.println("in setStatuses ");
      
      Collection<UUID> uuidsOfLocations = oldDocument.getLocations();
      
      for (UUID uuid : uuidsOfLocations) {
          if (verbose) System.out.println("uuid =  "+ uuid);
          Location location = oldDocument.getLocation(uuid.toString());
          // Ids whose Location cannot be resolved are skipped.
          if (location == null) continue;
          if (verbose) System.out.println("location = " + location);
          for (Requirement req : location.getRequirements()) {
            requirementsFromOldDoc.add(req);
          }
      }

     if (isCanceled() )	
			return false;
        
     //  Set Status of Req:
     for (Requirement req : requirementsFromOldDoc) {
         List<Location> reqLocations = req.getLocations();
         int numberOfTransferredSpans = 0;    // numbers for document from which we are transferring
         int numberOfInitialSpans = 0;
         int numberOfLocationsInOldDoc = 0;
         int numberOfTransferredLocations = 0;
         
         for (Location loc : reqLocations) {
        	 // Boxed values are compared with intValue below, because == on Integer objects would
        	 // compare references.
        	 Integer numberOfSpansInOldDoc = 0;
        	 Integer numberOfSpansInNewDoc = 0;
        	 
           	 if (loc.getDocument().equals(oldDocument)) {
        		 numberOfLocationsInOldDoc++;
        		  if (reqIdsToTransferredSpanCounter.keySet().contains(loc.getId())) {
                  	numberOfSpansInNewDoc = reqIdsToTransferredSpanCounter.get(loc.getId());
                  	numberOfTransferredSpans += numberOfSpansInNewDoc;    // from new document !
        		  }
                  
                  if (reqIdsToLocCounter.get(loc.getId()) != null) {
                	  numberOfSpansInOldDoc = reqIdsToLocCounter.get(loc.getId());
                  }
                  
                  if (numberOfSpansInOldDoc.intValue() == numberOfSpansInNewDoc.intValue()) {
                	  numberOfTransferredLocations++;
                  }
                  
                  numberOfInitialSpans += numberOfSpansInOldDoc;
        	 }
         }
         
         Requirement.TransferStatus statusOfCurrentReq = null;
         
         // A requirement without locations in the old document gets no status and is left out of
         // all three counts.
         if (numberOfLocationsInOldDoc > 0) {
        	 if (numberOfTransferredLocations == numberOfLocationsInOldDoc ) {
        		 statusOfCurrentReq = Requirement.TransferStatus.COMPLETE; 
        		 completeReqsCount++;
        	 }
         else {

             if (numberOfTransferredSpans > 0 && numberOfTransferredSpans < numberOfInitialSpans)         		 //   some
                 { 
               	   statusOfCurrentReq = Requirement.TransferStatus.INCOMPLETE;
               	   incompleteReqsCount++;
                 }                 
             if (numberOfTransferredSpans == 0)           											  // none
               {
               	   statusOfCurrentReq = Requirement.TransferStatus.FAILED;
               	   failedReqsCount++;
               }                                        
         }
         }
         // If no status was computed, the attribute is not touched, so any earlier value stays.
         if (statusOfCurrentReq != null) {
          req.setTransferProblem(statusOfCurrentReq);           // set transfer status attribute to Req
         }
         
         if (verbose) {
        	 System.out.println("req = " + req);
             System.out.println("numberOfTransferredSpans = " + numberOfTransferredSpans);
             System.out.println("numberOfInitialSpans = " + numberOfInitialSpans);
             System.out.println("number of transferred locations = " + numberOfTransferredLocations);
             System.out.println("number of initial locations = " + numberOfLocationsInOldDoc);
             System.out.println("status = " + statusOfCurrentReq);
         }
         
     }
     return true;
 }

  private boolean createToDoLinks() {
		TreeNode toDoFolder = db.getNode("/ToDoLinks", true);
		
	    if (toDoFolder == null) {
	      toDoFolder = db.getRootNode().createChild("ToDoLinks", "NodeType");
	    }
	    
	 // collecting requirements that already have ToDoItems
	     Set<Requirement> reqsWithToDoItems = new HashSet<Requirement> ();
	     
	     // if current project has any ToDoItems like this
	     for (TreeNode node : getOrderFromLeaves(db.getNode(toDoFolder.getUUId()))) {
	    	 if (node instanceof ToDoItem) {
	    		 Object attrReqLink = UUID.fromString(node.getAttributeValue("correspondingReq").toString());
	    		 if (attrReqLink instanceof UUID) {
	    			 UUID reqUUID = (UUID) attrReqLink;
	    			 TreeNode taskParent = db.getNode(reqUUID);
	    			 // Only nodes of type Requirement count; a UUID that resolves to nothing or to
	    			 // another type is ignored.
	    			 if (taskParent != null && taskParent.getType().equals("Requirement")) {
	    				 reqsWithToDoItems.add ((Requirement)taskParent);
	    			 }
	    		 }
	    	 }
	     }

	     // The type root is itself in the walk and is skipped by comparing UUIDs.
	     UUID root = db.getNode(Requirement.getTypeRootQId()).getUUId(); 
	     
	     for (TreeNode node : getOrderFromLeaves(db.getNode(Requirement.getTypeRootQId()))) {
    		  
    		  if (node.getUUId().equals(root)) 
    			  continue;
    		  
	          if (verbose) System.out.println ("node = " + node);
    		  
		        if ( isCanceled() )	
					return false;
	    	 if (node instanceof Requirement) {
	    		 Requirement req = (Requirement)node;
	    		 
	    		 if ( reqsWithToDoItems.contains(req) || req.getLocations().isEmpty())
	    			 continue;
	    		 
	    		 Requirement.TransferStatus status = null;
	    		 Attribute reqAttr = req.getAttribute("_transferStatus");
	    		 if (reqAttr != null) {
	    			 // The stored raw value must be an exact TransferStatus name, or valueOf
	    			 // throws and the run fails.
	    			 status = Requirement.TransferStatus.valueOf(reqAttr.getRawValue().toString());
	    		 }

	    		 if ( status != null ) {
	 	    		  // The id is taken from RequalityCLI.getNextId with the prefix "link_", so it
	 	    		  // does not clash with existing children.
	 	    		  TreeNode toDoItem = toDoFolder.createChild(RequalityCLI.getNextId(toDoFolder, "ToDoItem", "link_"), "ToDoItem");
	 	    		  Task.Action action;
		    		  switch (status) {
		    		  	case FAILED : 
		    		  		action = Task.Action.FIND_LOCATIONS;
		    		  		break;
		    		  	case INCOMPLETE :
		    		  		action = Task.Action.ADD_LOCATIONS;
		    		  		break;
		    		  	case COMPLETE :
		    		  		action = Task.Action.VERIFY;
		    		  		break;
		    		  	default :
		    		  		action = Task.Action.FIND_LOCATIONS;
		    		  		break;
		    		  }
		    		  
 	    		   // correspondingReq holds the requirement UUID that the scan above reads back on
 	    		   // later runs, which stops a requirement from getting a second item.
 	    		   toDoItem.putAttribute(new Attribute(toDoItem,  AttributeType.STRING, "correspondingReq", req.getUUId()));
 	    		   toDoItem.putAttribute(new Attribute(toDoItem, AttributeType.STRING, "_transferAction", action));
 	    		   toDoItem.putAttribute(new Attribute(toDoItem, AttributeType.STRING, "_oldDoc", oldDocument.getQualifiedId()));
 	    		   toDoItem.putAttribute(new Attribute(toDoItem, AttributeType.STRING, "_newDoc", newDocument.getQualifiedId()));
 	    		   
 	    		   toDoItem.saveAttributes();
	    		 }
	    	 }
	     }
	     
	     if(verbose) System.out.println("Before exiting ToDoLinks creation");

	return true;
  }
  
		/**
		 * bfs adds each node before its children, recursively and depth-first, so the reversed
		 * list puts every node after all its descendants. Example: root R with children A (child
		 * A1) and B gives R, A, A1, B, which reverses to B, A1, A, R.
		 */
		private List<TreeNode> getOrderFromLeaves(TreeNode rootNode) {
			List<TreeNode> order = new ArrayList<TreeNode>();
			
			bfs(rootNode, order);
			
			Collections.reverse(order);
			return order;  
		}

		/**
		 * Recursion depth equals tree depth, and queue receives every node of the subtree.
		 */
		private void bfs(TreeNode node, List<TreeNode> queue) {
			queue.add(node);
			for (TreeNode child : node) {
				bfs(child, queue);
			}
		}
  
  /**
   * Diffs the two clean strings and walks the old spans with a cursor into the diff list that only
   * moves forward, so spans must come in increasing start order. getOriginalOffset and
   * getReplacementOffset act as end offsets in the old and new strings. If no block holds a span's
   * start, the list lookup throws. Each accepted span gets exactly one target, because only spans
   * inside one equal block are mapped.
   */
  private Map<SpanInfo, List<SpanToTransfer>> processDiff() {
	    Map<SpanInfo, List<SpanToTransfer>> locationsInNewFile = new HashMap<SpanInfo, List<SpanToTransfer>>();

	    DiffProcessor differ = new DiffProcessor();
	    LinkedList<DiffProcessor.Diff> diffResult = differ
	        .diff_main(oldDocRep.getCleanString(), newDocRep.getCleanString(), true);

	    SpanInfo spanLoc;
	    String spanText;

      int indexInDiffList = 0;
	    
      for (Iterator<SpanInfo> it = oldDocRep.getSpans().iterator(); it.hasNext(); ) {
   
	      spanLoc = it.next();
	      spanText = spanLoc.getText();
	      int spanBeginIndex = spanLoc.getSpanPosition().getStart();
        
        DiffProcessor.Diff df = diffResult.get(indexInDiffList);
        // The diff block is accepted when the span start lies between the block's original start
        // (end offset minus text length) and its original end offset, start inclusive and end
        // exclusive. A start exactly on the end offset belongs to the following block.
        boolean isSpanStartInsideDiffBlock = (   spanBeginIndex >= df.getOriginalOffset() - df.getText().length() 
          && spanBeginIndex < df.getOriginalOffset()         );
        //  we are looking for a valid diff block in diff list for current span to process equality
        while(isSpanStartInsideDiffBlock == false) {
          indexInDiffList++;
          df = diffResult.get(indexInDiffList);
          isSpanStartInsideDiffBlock = (   spanBeginIndex >= df.getOriginalOffset() - df.getText().length() 
            && spanBeginIndex < df.getOriginalOffset()         );
        }
        
	      List<SpanToTransfer> locationsToTransfer = new ArrayList<SpanToTransfer> ();
        
        DiffProcessor.Diff currentDiff = df;

        if (currentDiff.getOperation() == DiffProcessor.Operation.EQUAL) {
          //  checking if span is totally inside "=" diff block else it lies partially outside
          int spanTextLen = spanText.length();
          
          // A span may end exactly at the block end. Example: an equal block of length 10 with
          // original end 50 covers 40 to 49. A span at 43 of length 5 ends at 48, which is within
          // 50. With a replacement end of 57 it maps to 57 + 43 - 50 = 50, through 55.
          if (spanBeginIndex + spanTextLen <= currentDiff.getOriginalOffset() ) {
            int startIndexInNewDoc = currentDiff.getReplacementOffset() + 
                                     spanBeginIndex - currentDiff.getOriginalOffset();

            SpanToTransfer locToTransfer = new SpanToTransfer(startIndexInNewDoc, 
                                                       startIndexInNewDoc + spanTextLen, spanText);
            locationsToTransfer.add(locToTransfer);
            
            locationsInNewFile.put(spanLoc, locationsToTransfer);
          } else {
        	  partiallyOutsideEqual++;
          }
        } else {
        	outsideEqualCount++;
        }
	    }
      return locationsInNewFile;
	}
  
  public int getOutsideEqualCount() {
	  return outsideEqualCount;
  }
  
  public int getPartiallyOutsideEqual() {
	  return partiallyOutsideEqual;
  }
  
  /**
   * Transferred means COMPLETE plus INCOMPLETE. Example: 5 complete, 2 incomplete and 1 failed
   * gives "Transferred 7 requirements from 8." followed by a line saying that for 2 requirements
   * not all text fragments have been transferred.
   */
  private void generateTextForMessageBox() {
	    long totalReqCounter = (completeReqsCount + incompleteReqsCount + failedReqsCount);
	    long transferredCounter = completeReqsCount + incompleteReqsCount;
	    String message = "Document processing finished.\n";
	    if (totalReqCounter == 0) {
	      message += "There is no extracted requirements in marked document";
	    }
	    else {
	      if (transferredCounter == 0) {
	        message += "None of the requirements have been transferred from " + totalReqCounter + " requirements."; 
	      }
	      else {
	        message += "Transferred " + transferredCounter + " requirement"; 
	        if (transferredCounter > 1) 
	        	message += "s";
	        message +=" from " + totalReqCounter + ".";
	        if (incompleteReqsCount > 0) {
	          message += "\nWhere for " + incompleteReqsCount + " requirement";
	          if (incompleteReqsCount > 1) 
	        	message += "s";
	          message += " not all text fragments have been transferred.";
	        }
	      }
	    }
	    
	    messageBoxMessage = message;
	    messageBoxTitle = "Document Processor";
	    
	    if (verbose) {
	    	System.out.println("From MessageBox: " + messageBoxMessage);
	    	System.out.println("Stats:");
	    	System.out.println("number of spans: " + oldDocRep.getSpans().size());
	    	System.out.println("diff found: " + diffFoundSpanCounter + " spans to transfer");
	    	System.out.println("number of transferred spans: " + transferedLocCounter);
	    	System.out.println("outsideEqualCount: " + outsideEqualCount);
	    	System.out.println("partiallyOutsideEqual: " + partiallyOutsideEqual);
	    	System.out.println("Partially transferred number of reqs : " + incompleteReqsCount);
	    	System.out.println("Totally transferred number of reqs: " + completeReqsCount);
	    	System.out.println("Not transferred number of reqs: " + failedReqsCount);
	    	System.out.println("Total number of reqs in initial doc: " + totalReqCounter);
	    }
  }

/**
 * An identity transform writes the new document's DOM to out without indentation; the bytes are
 * encoded by the writer, while UTF-8 is only the declared encoding.
 */
private void transform(Writer out) throws Exception,
		TransformerFactoryConfigurationError, TransformerConfigurationException,
		TransformerException {
	DOMSource domSource = new DOMSource(newDocument.getDOM());
    StreamResult result = new StreamResult(out);
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.transform(domSource, result);
}


	public int getTransferedLocCounter() {
		return transferedLocCounter;
	}

	public int getDiffFoundSpanCounter() {
		return diffFoundSpanCounter;
	}

	/**
	 * Valid only after a run has built oldDocRep; before that, oldDocRep is null.
	 */
	public int getTotalSpansCounter() {
		return oldDocRep.getSpans().size();
	}

	public int getCompleteReqsCount() {
		return completeReqsCount;
	}

	public int getIncompleteReqsCount() {
		return incompleteReqsCount;
	}

	public int getFailedReqsCount() {
		return failedReqsCount;
	}
	
	/**
	 * Same sum as the message total, so requirements without a status are excluded.
	 */
	public int getTotalReqsCount() {
		return completeReqsCount + incompleteReqsCount + failedReqsCount; 
	}
  
}
