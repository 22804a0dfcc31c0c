/*
 * Handles drag-and-drop moves of tree nodes inside a Common Navigator tree. validateDrop accepts a
 * local selection made only of TreeNodes dropped onto a TreeNode, and stores the dragged nodes in
 * srcNodes. handleDrop reads that field, so it relies on validateDrop having run for the same
 * drag. It drops nodes whose ancestor is also selected, may retarget the drop to the target's
 * parent, checks each node against the tree logic, and asks for confirmation on id conflicts.
 * Inside one transaction it then renumbers the target's children, reparents, reindexes and renames
 * the moved nodes, and commits.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.ArrayList;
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
     * Dragged nodes, set by validateDrop and read by handleDrop; null until validateDrop reaches
     * its loop, and replaced on every validation.
     */
    private List< TreeNode > srcNodes;

    @Override
    public IStatus validateDrop( Object target, int operation, TransferData transferType ) {
        if( !isSupportedType( transferType ) ) {
            return Status.CANCEL_STATUS;
        }
        if( !( target instanceof TreeNode ) ) {
            return Status.CANCEL_STATUS;
        }

        LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
        // The dragged items come from the shared local selection transfer, not from transferType.
        ITreeSelection selection = ( ITreeSelection ) transfer.getSelection();
        if( selection == null ) {
            return Status.CANCEL_STATUS;
        }
        // Rebuilt on each validation, so handleDrop sees the nodes of the latest validated
        // selection.
        srcNodes = new ArrayList< TreeNode >();
        for( Object sel : selection.toArray() ) {
            if( !( sel instanceof TreeNode ) ) {
                return Status.CANCEL_STATUS;
            }
            TreeNode tmpNode = ( TreeNode ) sel;
            srcNodes.add( tmpNode );
        }
        // dropping an element onto itself is not allowed
        if( selection.toArray().length == 1 && selection.toArray()[ 0 ] == target ) {
            return Status.CANCEL_STATUS;
        }
        // A selection of several nodes that includes the target passes here; handleDrop rejects it
        // later when its subtree walk finds the target.
        return Status.OK_STATUS;
    }

    @Override
    public IStatus handleDrop( CommonDropAdapter aDropAdapter, DropTargetEvent aDropTargetEvent, Object aTarget ) {

        // Null only when no validation has filled the field yet.
        if( srcNodes == null ) {
            return Status.CANCEL_STATUS;
        }

        if( !( aTarget instanceof TreeNode ) ) {
            return Status.CANCEL_STATUS;
        }
        List< TreeNode > workList = new ArrayList< TreeNode >();

        // Check if source elements can be dropped under target node
        SortedMap< UUID, String > quids = new TreeMap< UUID, String >();
        // The first node's database is the reference; the other nodes must share it or be in its
        // base tree.
        TreeDB db = srcNodes.get( 0 ).getTreeDB();
        for( TreeNode node : srcNodes ) {
            // Qualified ids keyed by UUID, used by the ancestor check below.
            quids.put( node.getUUId(), node.getQualifiedId() );
            if( node.getTreeDB() != db ) {
                if( node.getTreeDB() != VirtualNode.getBaseTree( db ) ) {
                    return Status.CANCEL_STATUS;
                }
            }
        }
        TreeNode baseTarget = ( TreeNode ) aTarget;
        TreeNode target = baseTarget;
        TreeNode lastNode = null;
        // Counts kept nodes per type, so error dialogs can use the plural type label when a type
        // occurs more than once.
        SortedMap< String, Integer > cnt = new TreeMap< String, Integer >();
        for( int ii = 0; ii < srcNodes.size(); ii++ ) {
            TreeNode node = srcNodes.get( ii );
            boolean add = true;
            // A node is skipped when another node in the selection is its ancestor, so a
            // subtree moves once with its root. The trailing "/" stops "Doc1" from matching
            // "Doc10": "Doc10/" does not contain "Doc1/", but "Doc1/Sec/" does. All
            // positions are checked, so the selection order does not matter.
            for( int j = 0; j < srcNodes.size(); j++ ) {
                TreeNode n2 = srcNodes.get( j );
                if( n2 != node ) {
                    String nodeQuid = quids.get( node.getUUId() ) + "/";
                    String n2Quid = quids.get( n2.getUUId() ) + "/";
                    if( nodeQuid.contains( n2Quid ) ) {
                        add = false;
                        break;
                    }
                }
            }
            // Only nodes without a selected ancestor are moved and counted.
            if( add ) {
                workList.add( node );
                if( !cnt.containsKey( node.getType() ) ) {
                    cnt.put( node.getType(), 0 );
                }
                cnt.put( node.getType(), cnt.get( node.getType() ) + 1 );
            }
            TreeLogic l = node.getTreeDB().getTreeLogic();
            // When a node cannot be a child of the target's type but can be a child of the
            // target's parent, or Shift is held, the drop goes beside the target. The parent
            // becomes the target and the hit node becomes lastNode, so moved nodes are indexed
            // after it. Once switched, the target is not reset for later nodes.
            if( ( !l.canBeChildOf( node.getType(), baseTarget.getType() ) &&
                    l.canBeChildOf( node.getType(), baseTarget.getParent( true ) ) ) ||
                    RequalityCNF.shiftPressed ) {
                lastNode = baseTarget;
                target = baseTarget.getParent( true );
            }
        }

        // Without a retarget, moved nodes go after the target's last sorted child; with no
        // children, lastNode stays null.
        if( lastNode == null && target.sizeChildren() > 0 ) {
            lastNode = target.getSortedChildren()[ target.sizeChildren() - 1 ];
        }

        // Empty when srcNodes is empty, or when every node was skipped, e.g. two nodes with the
        // same qualified id each skip the other.
        if( workList.size() == 0 ) {
            return Status.CANCEL_STATUS;
        }

        // The first moved node's tree logic is used for all checks below.
        TreeLogic l = workList.get( 0 ).getTreeDB().getTreeLogic();
        // Plural suffix for dialog titles when more than one node moves.
        String generalssting = workList.size() > 1 ? "s" : "";
        for( TreeNode srcNode : workList ) {
            // True when more than one moved node has this type, which picks the multi-type label.
            boolean adds = cnt.get( srcNode.getType() ) > 1;
            try {
                // Any refusal or exception other than a same-id clash aborts the whole drop before
                // anything changes; id clashes are left to the rename step.
                if( !l.canBeCopiedToExc( srcNode, target, true ) ) {
                    MessageDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Move Element" +
                            generalssting,
                            ( adds ? srcNode.getMultiTypeLabel() : srcNode.getTypeLabel() ) + " cannot be moved to " + "'" +
                                    target.getUserFriendlyName() + "'" );
                    return Status.CANCEL_STATUS;
                }
            } catch( ITreeLogic.PastingIntoLeafException e ) {
                MessageDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Move Element" +
                        generalssting,
                        "Can't move " + ( adds ? srcNode.getMultiTypeLabel() : srcNode.getTypeLabel() ) + " to " + target.getTypeLabel() + " with " +
                                ( srcNode.getType().equals( "TestPurpose" ) ? "non-" : "" ) + "Test Purpose child" );
                return Status.CANCEL_STATUS;
            } catch( ITreeLogic.WrongProjectException e ) {
                MessageDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Move Element" +
                        generalssting,
                        "Moving elements between projects is prohibited" );
                return Status.CANCEL_STATUS;
            } catch( ITreeLogic.SameIdExistsInChildren e ) {
                // source id is already in the target tree
            } catch( ITreeLogic.IdEmpty e ) {
                MessageDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Move Element" +
                        generalssting, "Element id is empty" );
                return Status.CANCEL_STATUS;
            } catch( ITreeLogic.IdContainsWrongChars e ) {
                MessageDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Move Element" +
                        generalssting,
                        "Element id contains wrong characters :" + e.getWrongCharacter() );
                return Status.CANCEL_STATUS;
            }
            // If any node in the moved subtree has the target's qualified id, the target lies
            // inside what is being moved, so the drop cancels silently. Example: moving Doc1/Sec
            // onto Doc1/Sec/Sub.
            DeepFirstTreeWalker walker = new DeepFirstTreeWalker( srcNode );
            for( TreeNode node : walker ) {
                if( node.getQualifiedId().equals( target.getQualifiedId() ) ) {
                    return Status.CANCEL_STATUS;
                }
            }
        }

        // fromNames collects the ids that clash in the target and cannot be auto-renamed; ccc
        // counts them for plural wording.
        String fromNames = "";
        List< Integer > renIndex = new ArrayList< Integer >();
        int ccc = 0;
        for( int i = 0; i < workList.size(); i++ ) {
            if( !l.isChildIdValid( target, workList.get( i ), workList.get( i ).getId() ) ) {
                renIndex.add( i );
                if( !workList.get( i ).getTreeDB().getTreeLogic().isAutoRenamable( workList.get( i ).getType() ) ) {
                    fromNames += workList.get( i ).getId() + ", ";
                    ccc++;
                }
            }
        }
        String purposes = "";
        String adds = ccc > 1 ? "s" : "";
        byte purpcnt = 0;
        // The substring cuts the trailing ", ". For ids A and B it gives "Elements with ids A, B
        // already exist"; for one id it gives "Element with id A already exists".
        if( !fromNames.equals( "" ) ) {
            purposes += "\n- Element" + adds
                    + " with id" + adds + " " + fromNames.substring( 0, fromNames.length() - 2 )
                    + " already exist" + ( adds.equals( "" ) ? "s" : "" )
                    + " in " + target.getUserFriendlyName() + ".";
            purpcnt++;
        }

        boolean askrename = true;
        // Finds the first pair of non-auto-renamable moved nodes with equal ids and adds one
        // message for it. ccc += 2 forces plural wording, and clearing askrename stops the outer
        // loop.
        for( int i = 0; i < workList.size() && askrename; i++ ) {
            if( !l.isAutoRenamable( workList.get( i ).getType() ) ) {
                for( int j = i + 1; j < workList.size(); j++ ) {
                    if( workList.get( i ).getId().equals( workList.get( j ).getId() ) &&
                            !l.isAutoRenamable( workList.get( i ).getType() ) ) {
                        purposes += "\n- Selection contains elements with same ids.";
                        purpcnt++;
                        ccc += 2;
                        askrename = false;
                        break;
                    }
                }
            }
        }

        Shell shell = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        // Confirmation is asked only when a conflict reason exists; Cancel aborts before any
        // change.
        if( !purposes.equals( "" ) ) {
            if( !MessageDialog.openConfirm( shell,
                    "Move Element" + generalssting,
                    "Moved element" + ( generalssting.equals( "" ) ? " has" : generalssting + " have" ) + " id conflict" + ( purpcnt > 1 ? "s" : "" ) + ":\n" +
                            purposes + "\n" +
                            "\nConflicting element" + adds + " will be renamed." +
                            " If you still want to proceed click OK," +
                            " otherwise click Cancel." ) ) {
                return Status.CANCEL_STATUS;
            }
        }
        adds = ccc > 1 ? "s" : "";

        // When the transaction cannot start, nothing is moved; the else branch rolls back only
        // transactional storage.
        if( workList.get( 0 ).getTreeDB().startTransaction( "Move Element" + generalssting, true ) ) {

            boolean flaglast = false;
            // flaglast records that moved nodes append at the end of the target's children, so
            // lastNode is re-read after each move.
            if( target.sizeChildren() > 0 ) {
                if( lastNode == target.getSortedChildren()[ target.sizeChildren() - 1 ] ) {
                    flaglast = true;
                }
            }
            // Renumbers the existing children in sorted order, 1, 2, 3 and so on, before moved
            // nodes are indexed relative to lastNode.
            if( target != lastNode ) {
                TreeNode[] sorted = target.getSortedChildren();
                for( int j = 0; j < sorted.length; j++ ) {
                    Index lastInd;
                    if( j > 0 ) {
                        lastInd = Index.create( Integer.toString( j + 1 ) );
                    } else {
                        lastInd = Index.createOne();
                    }
                    sorted[ j ].setIndex( lastInd );
                    sorted[ j ].saveAttributes();
                }
            }
            for( int i = 0; i < workList.size(); i++ ) {
                String possibleId = "";
                // Validity is checked again with the target tree's own logic, not the logic used
                // for the dialog.
                boolean isIdValid = target.getTreeDB().getTreeLogic().isChildIdValid( target, workList.get( i ), workList.get( i ).getId() );

                // For a clashing id, the final id is computed against the target, using a "Comment
                // " prefix and the target's children for comments. Meanwhile the node gets a
                // temporary next id from its current parent; the final id is applied after the
                // move.
                if( !isIdValid ) {
                    Iterable< TreeNode > it = null;
                    String tp = "";
                    if( workList.get( i ).getType().equals( "Comment" ) ) {
                        tp = "Comment ";
                        it = target;
                    }
                    possibleId = RequalityCLI.getNextId( it, target, workList.get( i ).getType(), tp );
                    workList.get( i ).setId(
                            RequalityCLI.getNextId( workList.get( i ).getParent(), target, workList.get( i ).getType(), "" ) );
                }
                // One unplaceable node rolls back the whole transaction, including the renumbering
                // and nodes already moved.
                if( !target.getTreeDB().getTreeLogic().canBeChildOf( workList.get( i ), target ) ) {
                    target.getTreeDB().rollback();
                    MessageDialog.openError( getShell(), "Move Element" + generalssting,
                            "Selected elements cannot be moved together. " );
                    return Status.CANCEL_STATUS;
                }
                // Reparents only when the node is not already under the target.
                if( workList.get( i ).getParent() != target ) {
                    workList.get( i ).setParent( target );
                }
                // Places the node after lastNode; the last argument marks test steps.
                if( target != lastNode ) {
                    workList.get( i ).setIndex(
                            Index.getNextIndex( workList.get( i ).getType(), target, lastNode,
                                    workList.get( i ).getType().equals( "TestStep" ) ) );
                    workList.get( i ).saveAttributes();
                } else {
                    // Here the index changes only for types that use an index by default, or when
                    // the database sorts by index.
                    if( target.getTreeDB().getTreeLogic().usesUndexByDefault( workList.get( i ).getType() ) ||
                            target.getTreeDB().getSortingMehod() == TreeDB.SortingMethod.BY_INDEX ) {
                        workList.get( i ).setIndex(
                                Index.getNextIndex( workList.get( i ).getType(), target, lastNode,
                                        workList.get( i ).getType().equals( "TestStep" ) ) );
                        workList.get( i ).saveAttributes();
                    }
                }
                // Advancing lastNode keeps moved nodes in selection order, either after the
                // previous one or at the end when flaglast is set.
                if( flaglast && target.sizeChildren() > 0 ) {
                    lastNode = target.getSortedChildren()[ target.sizeChildren() - 1 ];
                } else {
                    lastNode = workList.get( i );
                }

                if( !isIdValid ) {
                    workList.get( i ).setId( possibleId );
                }
            }
            // One commit covers every move, renumbering and rename.
            workList.get( 0 ).getTreeDB().commit();
            return Status.OK_STATUS;
        } else {
            // Rollback is attempted only for transactional storage.
            if( workList.get( 0 ).getTreeDB().getStorage() instanceof TransactionStorage ) {
                workList.get( 0 ).getTreeDB().rollback();
            }
        }
        return Status.CANCEL_STATUS;
    }
}
