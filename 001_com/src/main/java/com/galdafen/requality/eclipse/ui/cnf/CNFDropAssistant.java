/*
 * Handles drops of navigator tree nodes onto a TreeNode. A plain drop moves the nodes; with Ctrl
 * held, it reuses them through new VirtualNode children. validateDrop stores the dragged nodes in
 * srcNodes and handleDrop reads them, so validation must precede the drop. handleDrop drops nested
 * selections and picks the real target: either the drop node or its parent. It then checks every
 * node against the tree logic, reports failures in dialogs, and for moves asks to confirm id
 * conflicts. Finally, inside one transaction, it reindexes siblings, reparents nodes or creates
 * virtual nodes, assigns indexes and fixes ids, then commits or rolls back.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.nodeiterators.ReuseRequalityChildIterator;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.navigator.CommonDropAdapterAssistant;

public class CNFDropAssistant extends CommonDropAdapterAssistant {

    /**
     * Rebuilt on each validateDrop call and null until the first one. handleDrop cancels if it is
     * still null.
     */
    private List<TreeNode> srcNodes;
        
    @Override
    public IStatus validateDrop(Object target, int operation,
            TransferData transferType) {
        if (!isSupportedType(transferType))
            return Status.CANCEL_STATUS;
     
        if (target instanceof TreeNode) {
          LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
          ITreeSelection selection = (ITreeSelection)transfer.getSelection();
          if (selection == null)
            return Status.CANCEL_STATUS;
          srcNodes = new ArrayList<TreeNode>();
          Object [] select = selection.toArray();
          // A single non-TreeNode element cancels the whole drop.
          for (Object sel : select) {
              if (sel instanceof TreeNode)
                srcNodes.add((TreeNode)sel);            
              else
                return Status.CANCEL_STATUS;              
          }         
          
          // Dropping one node onto itself is refused. A multi-node selection that includes the
          // target passes this check.
          if (select.length == 1 && select[0] == target)
              return Status.CANCEL_STATUS;
          else
              return Status.OK_STATUS;
        }
        
        return Status.CANCEL_STATUS;
    }
    
    /**
     * The only node types accepted for a reuse (Ctrl) drop.
     */
    private static String[] allowedAlt = new String[]{"Requirement", "TextNode", "Comment", "TestPurpose"};

    @Override
    public IStatus handleDrop(CommonDropAdapter aDropAdapter,
            DropTargetEvent aDropTargetEvent, Object aTarget) {
    
        if(srcNodes == null)
            return Status.CANCEL_STATUS;

        if(!(aTarget instanceof TreeNode)) {
            return Status.CANCEL_STATUS;
        }
        
        List<TreeNode> workList = new ArrayList<TreeNode>();   
        // Qualified ids are captured by UUID before anything changes. The ancestor test below
        // compares these captured ids.
        SortedMap<UUID,String> quids = new TreeMap<UUID, String>();
        
        TreeDB db = srcNodes.get(0).getTreeDB();
    
        for(TreeNode node : srcNodes) {
            quids.put(node.getUUId(), node.getQualifiedId());

            // Every dragged node must belong to the first node's TreeDB or to the root tree
            // Instantiator returns for it. Otherwise the drop is cancelled.
            if (node.getTreeDB() != db && node.getTreeDB() != Instantiator.getRootTree(db)) {
                return Status.CANCEL_STATUS;
            }
        }

        TreeNode basetarget = (TreeNode)aTarget;
        TreeNode target = basetarget;
        TreeNode lastNode = null;

        // Counts worked nodes per type. A count above one later switches error messages to the
        // plural type label.
        SortedMap<String, Integer> cnt = new TreeMap<String, Integer>();
        
        boolean ctrl = RequalityCNF.ctrlPressed;
        
        for(int ii = 0; ii < srcNodes.size(); ii++) {
            TreeNode node = srcNodes.get(ii);
            // With Ctrl held, any node whose type is not in allowedAlt cancels the whole drop.
            if(ctrl) {
                // only these node types may be reused
                boolean validSt = false;
                for(String s : allowedAlt) {
                    if(s.equals(node.getType())) {
                        validSt = true;
                    }
                }            
                
                if(!validSt) {
                    return Status.CANCEL_STATUS;
                }
            }
            
            // A node is skipped when another selected node is its ancestor, because it travels
            // with that ancestor. A "/" is appended to both ids so "Req1" does not match "Req10",
            // since "Req10/" does not contain "Req1/".
            boolean add = true;
            for(int j = 0; j < srcNodes.size(); j++) {
                TreeNode n2 = srcNodes.get(j);
                if(n2 != node && (quids.get(node.getUUId()) + "/").contains(quids.get(n2.getUUId()) + "/")) {
                    add = false;
                    break;
                }
            }
            if(add) {
                // A virtual node that is the only child of a collapsed VirtualNode is swapped for
                // that VirtualNode, so the wrapper moves with its content.
                if(node.isVirtual()
                        && "VirtualNode".equals(node.getWorkParent().getType())
                        && ((VirtualNode)node.getWorkParent()).isCollapsed()
                        && node.getWorkParent().getWorkChildrenUUIDs().size() == 1) {
                    node = node.getWorkParent();
                }
                if(!node.isVirtual()) {

                    // A non-virtual node is re-fetched by UUID from its tree's root tree.
                    node = Instantiator.getRootTree(node.getTreeDB()).getNode(node.getUUId());
                }
                workList.add(node);
                
                if(!cnt.containsKey(node.getType()))
                    cnt.put(node.getType(), 0);
                cnt.put(node.getType(), cnt.get(node.getType()) + 1);
            }
            
            // This also runs for skipped nodes. If a node type cannot be a child of the drop node
            // but can be a child of its parent, or Shift is held, the drop goes into the parent
            // right after the drop node. For example, a Requirement dropped on a node that cannot
            // hold it lands beside that node.
            TreeLogic l = node.getTreeDB().getTreeLogic();
            if((!l.canBeChildOf(node.getType(), basetarget.getType()) && l.canBeChildOf(node.getType(), basetarget.getWorkParent())) || RequalityCNF.shiftPressed) {
                lastNode = basetarget;              
                target = basetarget.getWorkParent();
            }
        }
        
        // Otherwise the nodes are inserted after the target's last shown child. lastNode stays
        // null when the target shows no children.
        if(lastNode == null && target.sizeShownChildren() > 0)
            lastNode = target.getSortedShownChildren()[target.sizeShownChildren()-1];        
        
        if(workList.size() == 0)
            return Status.CANCEL_STATUS;
        
        TreeLogic l = workList.get(0).getTreeDB().getTreeLogic();
        
        // Drives dialog titles, such as "Move Element" for one node and "Move Elements" for more.
        String elementPlural = workList.size() > 1 ? "s" : "";
        String op = "Move";
        if(ctrl)
            op = "Reuse";
        
        // Each node is validated before any change. The first failure shows an error and cancels,
        // so nothing is modified.
        for(TreeNode srcNode : workList) {
            boolean adds = cnt.get(srcNode.getType()) > 1;             
            try {
                if(!l.canBeCopiedToExc(srcNode, target, true)) {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                    op + " Element" + elementPlural,
                                                    (adds ? srcNode.getMultiTypeLabel() : srcNode.getTypeLabel()) +
                                                    " cannot be " + op.toLowerCase() + "d to '" + target.getUserVisibleName(true) + "'");                                
                    return Status.CANCEL_STATUS;
                }
            } catch(ITreeLogic.PastingIntoLeafException e) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        op + " Element" + elementPlural,
                        "Can't " + op.toLowerCase() + " " + (adds ? srcNode.getMultiTypeLabel() : srcNode.getTypeLabel()) +
                        " to " + target.getTypeLabel() + " with " + (srcNode.getType().equals("TestPurpose") ? "non-" : "") + "Test Purpose child");
                return Status.CANCEL_STATUS;
            } catch(ITreeLogic.WrongProjectException e) {
                // The gerund is built by dropping the last letter of op and adding "ing": "Move"
                // gives "moving" and "Reuse" gives "reusing".
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        op + " Element" + elementPlural,
                        op.toLowerCase().substring(0, op.length() - 1) + "ing elements between projects is prohibited");
                return Status.CANCEL_STATUS;
            } catch(ITreeLogic.SameIdExistsInChildren e) {
            } catch(ITreeLogic.IdEmpty e) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        op + " Element" + elementPlural, "Element id is empty");
                return Status.CANCEL_STATUS;
            } catch(ITreeLogic.IdContainsWrongChars e) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        op + " Element" + elementPlural, "Element id contains wrong characters :" + e.getWrongCharacter());
                return Status.CANCEL_STATUS;
            } 
            // Walks the dragged subtree. If any node in it has the target's qualified id, meaning
            // the drop is onto the node itself or a descendant, it cancels without a message.
            for(TreeNode node : new DeepFirstTreeWalker(srcNode, true, true, false))
                if(node.getQualifiedId().equals(target.getQualifiedId()))
                    return  Status.CANCEL_STATUS;
            
            // recursion check!
            if(target.getTreeDB().getTreeLogic().checkVNodeRecursion(srcNode, target)) {
                MessageDialog.openError(getShell(), op + " Element" + elementPlural,
                                        "Some of selected elements contains Virtual Node that points to target or its parents. So " 
                                        + op.toLowerCase().substring(0,op.length()-1) + "ing it will cause recursion and will be prohibited. ");
                return Status.CANCEL_STATUS;
            }
            
        }      
        
       // Only moves check ids, since a reuse creates new VirtualNode children with fresh ids.
       if(!ctrl) {
           
           String fromNames = "";
       
           List<Integer> renIndex = new ArrayList<Integer>();        
           int conflictCount = 0;
        for(int i = 0; i < workList.size(); i++) {
            // Ids rejected for the target count as conflicts only when their type cannot be
            // auto-renamed.
            if(!l.isChildIdValid(target, workList.get(i), workList.get(i).getId())) {
                renIndex.add(i);        
                // here we check, if element id is already in use
                // but we need to check if it can be autoRenamed
                if(!workList.get(i).getTreeDB().getTreeLogic().isAutoRenamable(workList.get(i).getType())){
                    fromNames += workList.get(i).getId() + ", ";        
                    conflictCount++;
                }
            }
        }    
          
        String purposes = "";
        String adds = conflictCount > 1 ? "s" : "";
        byte purpcnt = 0;         

        // substring strips the trailing ", ", so "A, B, " becomes "A, B".
        if(!fromNames.equals("")) {
            purposes += "\n- Element" + adds + " with id" + adds + " " + fromNames.substring(0, fromNames.length() - 2) +
                        " already exist" + (adds.equals("") ? "s" : "") + " in " + target.getUserVisibleName(true) + ".";
            purpcnt++;
        }
        boolean askrename = true;
        
        // A second reason is two selected non-auto-renamable nodes sharing an id. askrename ends
        // the search after the first pair found.
        for(int i = 0; i < workList.size() && askrename; i++)
            if(!l.isAutoRenamable(workList.get(i).getType()))
                for(int j = i + 1; j < workList.size(); j++) {
                    if(workList.get(i).getId().equals(workList.get(j).getId()) && !l.isAutoRenamable(workList.get(i).getType())) {
                        purposes += "\n- Selection contains elements with same ids.";
                        purpcnt++;
                        conflictCount+=2;
                        askrename = false;
                        break;
                    }
                }
       
        Shell shell = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();

        // A dialog appears only when there is at least one reason. Cancel aborts before the
        // transaction starts.
        if(!purposes.equals("") && !MessageDialog.openConfirm(shell, op + " Element" + elementPlural,
                op + "d element" + (elementPlural.equals("") ? " has" : elementPlural+" have") + " id conflict" + (purpcnt > 1 ? "s" : "") + ":\n" + purposes + "\n\nConflicting element" + adds +
            " will be renamed. If you still want to proceed click OK, otherwise click Cancel.")) {
            return Status.CANCEL_STATUS;
        }
       }
       
        // All changes run in one transaction on the first worked node's TreeDB, named after the
        // operation, for example "Move Elements".
        final TreeDB tdb = workList.get(0).getTreeDB();           
        if (tdb.startTransaction(op + " Element" + elementPlural, true)) {
            try {                
                // remember whether the drop goes after the last shown child
                boolean flaglast = false;
                // When the insertion point is the last shown child, lastNode is later moved to the
                // newest last child, so each following node appends after the previous one.
                if(target.sizeShownChildren() > 0 && lastNode == target.getSortedShownChildren()[target.sizeShownChildren()-1])
                    flaglast = true;


                if(target != lastNode) {
                    // Renumbers the target's children in sorted order as 1, 2, 3… and commits each
                    // one. New indexes are then computed against a gap-free sequence.
                    TreeNode[] sorted = target.getSortedWorkChildren();
                    for(int j = 0; j < sorted.length; j++) {
                        Index lastInd;
                        if(j > 0)
                            lastInd = Index.create(Integer.toString(j+1));
                        else
                            lastInd = Index.createOne();
                        sorted[j].setIndex(lastInd);
                        sorted[j].commitAttributes();
                    }
                }
                    
                for(int i = 0; i < workList.size(); i++) {
                    String possibleId = "";


                    boolean isIdValid = true;
                    if(!ctrl) {
                        // For a move, the node's id is checked against the target's children
                        // before the node is placed.
                        isIdValid = target.getTreeDB().getTreeLogic().isChildIdValid(target, workList.get(i), workList.get(i).getId());
                        
                        if(!isIdValid) {
                            Iterable<TreeNode> it = null;
                            String tp = "";

                            // Only Comments use the target's children and the "Comment " prefix
                            // for the candidate id. Other types pass a null iterable and an empty
                            // prefix.
                            if(workList.get(i).getType().equals("Comment")) {
                                tp = "Comment ";
                                it = Arrays.asList(target.getWorkChildren());
                            }
                                possibleId = RequalityCLI.getNextId(it, target,workList.get(i).getType(), tp);
                                // The node first takes the next free id among its current
                                // siblings. The candidate computed for the target is applied only
                                // after the move, further down.
                                workList.get(i).setId(RequalityCLI.getNextId(Arrays.asList(workList.get(i).getWorkParent().getWorkChildren()), target, workList.get(i).getType(), ""));
                                workList.get(i).commitAttributes();
                        }
                    }                   
                    
                    // After any rename, a node that still cannot be a child of the target rolls
                    // back everything done so far and cancels.
                    if(!ctrl && !target.getTreeDB().getTreeLogic().canBeChildOf(workList.get(i), target, false)) {
                        target.getTreeDB().rollback();
                        MessageDialog.openError(getShell(), op + " Element" + elementPlural,
                                "Selected elements cannot be " + op.toLowerCase() +"d together. ");
                        return Status.CANCEL_STATUS;
                    }                        
                     
                    if(ctrl) {
                          
                            // A reuse creates a new VirtualNode under the target with the next
                            // free VirtualNode id. The node points at the dragged node, gets a
                            // reuse child iterator, and is collapsed.
                            VirtualNode vn = (VirtualNode) target.createChild(RequalityCLI.getNextId(target, "VirtualNode",
                                    null), "VirtualNode");
                            
                            try {
                                    vn.setTarget(workList.get(i));
                                    vn.setChildIterator(new ReuseRequalityChildIterator(null, vn.getUUId(), "0"));
        
                                    vn.collapse();
                                    vn.commitAttributes();

                                    TreeNode child = vn.getWorkChild(0);                       

                                    //here we check, sorting method of nodes         
                                    if(target != lastNode) {
                                        // The shown child's index comes from the target and
                                        // lastNode, with TestStep handled separately. The
                                        // VirtualNode takes the same index so the two sort
                                        // together.
                                        child.setIndex(Index.getNextIndex(vn.getWorkChild(0).getType(), target, lastNode, vn.getWorkChild(0).getType().equals("TestStep")));
                                        vn.setIndex(child.getIndex());
                                        child.commitAttributes();
                                        vn.commitAttributes();                                                 
                                    } else if(target.getTreeDB().getTreeLogic().usesIndexByDefault(child.getType()) || target.getTreeDB().getSortingSettings().getMethod() == SortingSettings.SortingMethod.BY_INDEX) {        
                                        vn.getWorkChild(0).setIndex(Index.getNextIndex(child.getType(), target, lastNode, child.getType().equals("TestStep")));
                                        vn.setIndex(child.getIndex());                                    
                                        vn.getWorkChild(0).commitAttributes();
                                        vn.commitAttributes(); 
                                        
                                    }                         
                                    // lastNode advances so the next reused node goes after this
                                    // one.
                                    if(flaglast && target.sizeWorkChildren() > 0)
                                        lastNode = target.getSortedWorkChildren()[target.sizeWorkChildren()-1];
                                    else
                                        lastNode = child ;
                                } catch (Exception e) {
                                    // A failure while setting up a virtual node is only printed,
                                    // and the loop goes on with the next node.
                                    e.printStackTrace();
                                } 
                                                        
                    }  else { //move                        
                        // Reparents only when the parent differs. A drop within the same parent
                        // just reindexes the node.
                        if(workList.get(i).getWorkParent() != target)  
                            workList.get(i).setParent(target);

                        if(target != lastNode) {
                            Index ind =  Index.getNextIndex(workList.get(i).getType(), target, lastNode, workList.get(i).getType().equals("TestStep"));
                            // && binds before ||, so the index is applied when it is defined and
                            // sorting is by index, or whenever the type uses an index by default.
                            if(ind != Index.getUndefined() && db.getSortingSettings().getMethod() == SortingSettings.SortingMethod.BY_INDEX
                                    || db.getTreeLogic().usesIndexByDefault(workList.get(i).getType())) {
                                workList.get(i).setIndex(ind);
                                workList.get(i).commitAttributes();
                            }
                        } else if(target.getTreeDB().getTreeLogic().usesIndexByDefault(workList.get(i).getType()) || target.getTreeDB().getSortingSettings().getMethod() == SortingSettings.SortingMethod.BY_INDEX) {    
                            workList.get(i).setIndex(Index.getNextIndex(workList.get(i).getType(), target, lastNode, workList.get(i).getType().equals("TestStep")));
                            workList.get(i).commitAttributes();
                            
                        }
     
                        // lastNode advances so the next moved node is placed after this one.
                        if(flaglast && target.sizeWorkChildren() > 0)
                                        lastNode = target.getShownChildren()[target.sizeShownChildren()-1];
                                    else
                                        lastNode = workList.get(i) ;
                        
                    }   

                    if(!isIdValid) {
                        // Applies the candidate id computed against the target before the move.
                        workList.get(i).setId(possibleId);
                        workList.get(i).commitAttributes();
                    }
               }  
              
                // A single commit covers every node. Any exception rolls back an open transaction
                // and falls through to the cancel status.
                tdb.commit();

                return Status.OK_STATUS;
            } catch (Exception e) {
                if(tdb.inTransaction())
                    tdb.rollback();
                
            } 
        }
        // Also reached when startTransaction returns false, in which case nothing has been
        // changed.
        return Status.CANCEL_STATUS;
    }  
   
}
