/*
 * Carries requirement markup from an older marked-up version of a specification document over to a
 * newly imported version. configure or transferRequirements fixes the old document, the new one
 * and the TreeDB. processReqsTransfer then builds string representations of both DOMs, diffs their
 * clean strings and copies each span whose text lies wholly inside an unchanged block. For each
 * copied span it creates a matching location in the new document and links that location to the
 * old requirements. Each old requirement then gets a transfer status, to-do items are made from
 * those statuses, the new DOM is saved and serialized, and a summary message is built. The
 * counters and span maps are instance state shared by these steps, so the steps must run in that
 * order.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.TypedValue;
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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

/**
 * Keeps per-run state in fields, so one instance handles one old/new document pair at a time; the
 * cancel flag, encoding, eclipseGUI and message box fields come from DocumentProcessor.
 */
public class ProcessNewSpecificationVersion extends DocumentProcessor {
    /**
     * Keys read from the params map by configure: the preferred old document, and a TypedValue
     * wrapping a Boolean force flag.
     */
    private static final Object PREFFERED_DOC = "prefferedDoc";
    private static final Object FORCE = "force";

    /**
     * When set, each step logs its progress and the final statistics through RLogger.
     */
    public boolean verbose;
    /**
     * When set, the clean strings and tag lists of both documents are written to four text files
     * before the diff.
     */
    public boolean writeDebugFiles;
    /**
     * Document that already carries the requirement spans; chosen by configure or passed to
     * transferRequirements.
     */
    private Document oldDocument;
    private Document newDocument;
    private TreeDB db;
    /**
     * Built from each document's DOM at the start of processReqsTransfer and null until then, so
     * getters that read oldDocRep need a finished run.
     */
    private DocStringRepresentation oldDocRep;
    private DocStringRepresentation newDocRep;

    /** number of spans found by diff to transfer */
    private int diffFoundSpanCounter;
    /** number of spans transferred to the new document */
    private int transferedLocCounter;
    /**
     * Count spans whose start lies in a non-equal diff block, and spans that start in an equal
     * block but run past its end; unlike the other counters these are not reset at the start of a
     * run.
     */
    private int outsideEqualCount;
    private int partiallyOutsideEqual;
    /**
     * Old-document requirements per final transfer status, set in setStatuses; a requirement that
     * gets no status is counted in none of them.
     */
    private int completeReqsCount;
    private int incompleteReqsCount;
    private int failedReqsCount;
    private boolean showMessageBoxWithStatistics;
    public ToDoList toDoList;
    /**
     * Keyed by location id, which is the span id without its first 18 characters: the number of
     * spans of that location in the old document, and how many of them were copied. Both maps are
     * created once in the constructor and are not cleared between runs.
     */
    private Map<String, Integer> reqIdsToLocCounter;
    private Map<String, Integer> reqIdsToTransferredSpanCounter;

    public void unsetShowMessageBoxWithStats() {
        this.showMessageBoxWithStatistics = false;
    }

    public void setShowMessageBoxWithStats() {
        this.showMessageBoxWithStatistics = true;
    }

    public ProcessNewSpecificationVersion() {
        this.verbose = false;
        this.writeDebugFiles = false;
        this.oldDocument = null;
        this.newDocument = null;
        this.oldDocRep = null;
        this.newDocRep = null;
        this.diffFoundSpanCounter = 0;
        this.transferedLocCounter = 0;
        this.outsideEqualCount = 0;
        this.partiallyOutsideEqual = 0;
        this.completeReqsCount = 0;
        this.incompleteReqsCount = 0;
        this.failedReqsCount = 0;
        this.showMessageBoxWithStatistics = true;
        this.reqIdsToLocCounter = new HashMap<String, Integer>();
        this.reqIdsToTransferredSpanCounter = new HashMap<String, Integer>();
    }

    @Override
    public boolean configure(Document doc, Map<String, Object> params, PrintStream pw) {
        // The inherited configuration must succeed first; a missing FORCE entry counts as false.
        if (!super.configure(doc, params, pw))
            return false;
        TypedValue force = (TypedValue) params.get(FORCE);
        return this.configure(doc, (Document) params.get(PREFFERED_DOC),
                (force != null) ? ((Boolean) force.getGValue()).booleanValue() : false);
    }

    /**
     * Also sets db, which process and every later step rely on. Fails when the document has the
     * _alreadyUpdated attribute; otherwise the old document is whatever the selection dialog
     * returns, and a null result makes configuration fail.
     */
    public boolean configure(Document doc, Document prefferedDoc, boolean force) {
        this.db = doc.getTreeDB();
        if (doc.attrs().getAttribute("_alreadyUpdated") != null) {
            super.showMessageBox("Document Processor",
                    "This document was already updated. Documents cannot be updated more than once.");
            return false;
        }
        this.oldDocument = this.showSelectAnotherDocumentDialog(doc, prefferedDoc, force);
        return oldDocument != null;
    }

    public boolean configure(Document doc, Document prefferedDoc) {
        return this.configure(doc, prefferedDoc, false);
    }

    /**
     * Looks up the new document by qualified id in the db set by configure, so configure must have
     * run first; the transferred HTML goes to out.
     */
    @Override
    protected boolean process(String docId, Reader in, Writer out, TreeNode rootNode, PrintStream ps) {
        this.newDocument = (Document) db.getNode(docId, Path.QID);
        if (isCanceled())
            return false;
        boolean result = processReqsTransfer(out);
        ps.append("Processing completed");
        return result;
    }

    /**
     * Entry point that needs no dialog: both documents are given, db is taken from the old one,
     * and the result goes to an in-memory buffer in the inherited encoding. The buffered bytes are
     * stored as the new document's resource content, under its resource name, only when the
     * transfer succeeds; I/O errors are printed, and the method returns nothing either way.
     */
    public void transferRequirements(Document oldDoc, Document newDoc) {
        this.newDocument = newDoc;
        this.oldDocument = oldDoc;
        this.db = oldDocument.getTreeDB();
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        Writer out = null;
        try {
            out = new OutputStreamWriter(byteOut, encoding);
            if (!processReqsTransfer(out)) {
                out.close();
                return;
            }
            out.close();
            String htmlName = newDocument.getResourceName();
            if (verbose)
                RLogger.logInfo("htmlName = " + htmlName);
            ByteArrayInputStream outIn = new ByteArrayInputStream(byteOut.toByteArray());
            newDocument.setResourceContent(htmlName, outIn, new ProcessorData());
            outIn.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean processReqsTransfer(Writer out) throws TransformerFactoryConfigurationError {
        // These counters start from zero on each run; outsideEqualCount, partiallyOutsideEqual and
        // the two span maps keep their earlier values.
        this.transferedLocCounter = 0;
        this.diffFoundSpanCounter = 0;
        this.completeReqsCount = 0;
        this.incompleteReqsCount = 0;
        this.failedReqsCount = 0;

        try {
            if (isCanceled())
                return false;
            // Both representations must exist before the diff, because processDiff reads their
            // clean strings and span lists.
            this.newDocRep = new DocStringRepresentation(newDocument.getDOM());

            if (isCanceled())
                return false;
            this.oldDocRep = new DocStringRepresentation(oldDocument.getDOM());

            if (writeDebugFiles)
                this.printCleanStringsToFiles();

            if (isCanceled())
                return false;
            // Each step depends on the one before: updateReqAttributes fills the copied-span
            // counts that setStatuses compares, and createToDoLinks reads the _transferStatus
            // values of requirements. Returning on cancel leaves changes already made to the
            // database in place.
            Map<SpanInfo, List<SpanToTransfer>> locationsInNewFile = processDiff();
            if (isCanceled())
                return false;
            boolean status = updateReqAttributes(locationsInNewFile);
            if (!status || isCanceled())
                return false;
            status = setStatuses();
            if (!status || isCanceled())
                return false;

            // Runs after statuses are set and before the DOM is handed to the new document, so the
            // stored and serialized DOM no longer holds the removed nodes.
            newDocRep.deleteRemovedNodes();

            status = createToDoLinks();
            if (verbose)
                RLogger.logInfo("ToDo list items created");
            if (!status)
                return false;
            if (isCanceled())
                return false;
            // Stores the modified DOM in the new document before transform serializes
            // newDocument.getDOM().
            newDocument.setXmlDoc(newDocRep.doc);
            newDocument.saveDOMFromXMLCache();
            if (isCanceled())
                return false;
            transform(out);
            if (isCanceled())
                return false;
            // mark documents as updated
            oldDocument.addUpdatedProblem();
            newDocument.addUpdatedProblem();
            newDocument.setXmlDoc(newDocRep.doc);
            newDocument.saveDOMFromXMLCache();
            newDocument.markDocumentAsUpdated();
            if (verbose)
                RLogger.logInfo("newDocument.saveDOMFromXMLCache() is done");
            // Refreshing the view has to run on the workbench display thread. syncExec blocks
            // until the refresh is done. Without the workbench there is no view to refresh.
            if (eclipseGUI)
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                // Finds the view by its id through the active window's page, which opens it if
                // needed, then refreshes it from db so the new to-do items show; a
                // PartInitException is only printed.
                public void run() {
                    if (verbose)
                        RLogger.logInfo("In run() for ToDoList view");
                    ToDoList viewPart;
                    try {
                        viewPart = (ToDoList) (PlatformUI.getWorkbench()
                                .getActiveWorkbenchWindow().getActivePage()
                                .showView("com.galdafen.requality.views.ToDoList"));
                        viewPart.refresh(db);
                    } catch (PartInitException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Reached only on success; fills the inherited message box fields.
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

    /**
     * prints ClearStrings and TagLocations of both old and new Documents into
     * files
     **/
    private void printCleanStringsToFiles() throws FileNotFoundException {
        // Files use relative names, so they land in the process working directory and are
        // overwritten on every run; a FileNotFoundException reaches processReqsTransfer's
        // IOException handler and ends the run.
        PrintWriter oldCleanString = new PrintWriter(new File("oldCleanStr.txt"));
        oldCleanString.print(this.oldDocRep.getCleanString());
        oldCleanString.close();

        PrintWriter oldTagsFile = new PrintWriter(new File("oldTags.txt"));
        for (NodeLocation nodeLoc : this.oldDocRep.getTags())
            oldTagsFile.println(nodeLoc);
        oldTagsFile.close();

        PrintWriter newCleanString = new PrintWriter(new File("newCleanStr.txt"));
        newCleanString.print(this.newDocRep.getCleanString());
        newCleanString.close();

        PrintWriter newTagsFile = new PrintWriter(new File("newTags.txt"));
        for (NodeLocation nodeLoc : this.newDocRep.getTags())
            newTagsFile.println(nodeLoc);
        newTagsFile.close();
    }

    /**
     * creates locations for the transferred spans in the new document and links
     * them to the requirements of the old locations. Collects several statistics
     * for output
     **/
    private boolean updateReqAttributes(Map<SpanInfo, List<SpanToTransfer>> spansInNewFile) {
        /** number of spans per location, used later for statuses and ToDoLinks */
        for (SpanInfo spanLoc : this.oldDocRep.getSpans()) {
            if (verbose)
                RLogger.logInfo("spanLoc = " + spanLoc.spanId + " " + spanLoc.spanText);
            // Drops the first 18 characters of the span id; the rest is the location id used as
            // the key here and passed to getLocation below. Example: three spans of one location
            // give that id a count of 3.
            String id = spanLoc.getSpanId().substring(18);
            if (reqIdsToLocCounter.keySet().contains(id)) {
                int oldCount = reqIdsToLocCounter.get(id);
                reqIdsToLocCounter.put(id, oldCount + 1);
            } else
                reqIdsToLocCounter.put(id, 1);
        }

        if (isCanceled())
            return false;

        /**
         * we require this, because we could have several spans for a location
         */
        Map<String, UUID> idToUUID = new HashMap<String, UUID>();
        // One new UUID per old span id, so several spans of one location share one new location:
        // the first span creates it, and later ones find it through getLocation and only add their
        // markup.
        for (SpanInfo spanLoc : this.oldDocRep.getSpans()) {
            if (verbose)
                RLogger.logInfo("spanLoc = " + spanLoc);
            if (isCanceled())
                return false;
            // Spans missing from the map were not inside an equal diff block and are skipped.
            List<SpanToTransfer> spansToTransfer = spansInNewFile.get(spanLoc);
            if (spansToTransfer == null)
                continue;
            for (SpanToTransfer spanToTransfer : spansToTransfer) {
                this.diffFoundSpanCounter++;
                boolean forUpdate = false;
                if (!idToUUID.containsKey(spanLoc.getSpanId()))
                    idToUUID.put(spanLoc.getSpanId(), UUID.randomUUID());
                UUID spanID = idToUUID.get(spanLoc.getSpanId());
                // A span is written only when the text at the new position equals the old span
                // text; DocModify marks it with a class string built from the shared UUID and
                // reports whether the new document changed.
                if (spanToTransfer.getSpanText().equals(spanLoc.getText()))
                    forUpdate = newDocRep.DocModify(spanToTransfer,
                            "requality_text id_" + spanID.toString());
                else
                    if (verbose)
                        RLogger.logInfo("Different span texts to modify. Continue.");
                // Counts copied spans per old location id; setStatuses compares this count with
                // reqIdsToLocCounter.
                if (forUpdate) {
                    this.transferedLocCounter++;
                    String sspanID = spanID.toString();
                    String oldspanID = spanLoc.getSpanId().substring(18);
                    Location oldLoc = oldDocument.getLocation(oldspanID);
                    if (reqIdsToTransferredSpanCounter.keySet().contains(oldspanID.toString())) {
                        int count = reqIdsToTransferredSpanCounter.get(oldspanID.toString());
                        reqIdsToTransferredSpanCounter.put(oldspanID.toString(), count + 1);
                    } else
                        reqIdsToTransferredSpanCounter.put(oldspanID.toString(), 1);
                    // Creation and linking happen once per new UUID; every requirement of the old
                    // location gets the new location added and committed.
                    if (newDocument.getLocation(sspanID) == null) {
                        Location loc = newDocument.createLocation(spanID);
                        loc.commitAttributes();
                        if (oldLoc != null) {
                            Requirement[] reqs = oldLoc.getRequirements();
                            for (Requirement req : reqs) {
                                req.addLocation(loc.getUUId());
                                req.commitAttributes();
                            }
                        }

                    }

                }
            }
        }
        return true;
    }

    /** sets transfer statuses of the requirements from the old document and counts them */
    private boolean setStatuses() {
        if (verbose) {
            RLogger.logInfo("reqIdsToTransferredLocCounter:");
            for (String str : reqIdsToTransferredSpanCounter.keySet()) {
                RLogger.logInfo(str + " " + reqIdsToTransferredSpanCounter.get(str));
            }
        }
        // The set drops duplicates when one requirement has several locations in the old document;
        // locations the old document cannot resolve are skipped.
        Set<Requirement> requirementsFromOldDoc = new HashSet<Requirement>();
        if (verbose)
            RLogger.logInfo("in setStatuses ");
        for (UUID uuid : oldDocument.getLocations()) {
            if (verbose)
                RLogger.logInfo("uuid =  " + uuid);
            Location location = oldDocument.getLocation(uuid.toString());
            if (location == null)
                continue;
            if (verbose)
                RLogger.logInfo("location = " + location);
            for (Requirement req : location.getRequirements()) {
                requirementsFromOldDoc.add(req);
            }
        }

        if (isCanceled())
            return false;
        /**
         * messagebox statistics collection
         */
        for (Requirement req : requirementsFromOldDoc) {
            if (req != null) {
                List<Location> reqLocations = req.getLocations();
                int numberOfTransferredSpans = 0;
                int numberOfInitialSpans = 0;
                int numberOfLocationsInOldDoc = 0;
                int numberOfTransferredLocations = 0;
                // Only the requirement's locations in the old document are counted. A location
                // counts as transferred when all its spans were copied; a location with no
                // recorded spans has 0 of 0 and also counts.
                for (Location loc : reqLocations) {
                    Integer numberOfSpansInOldDoc = 0;
                    Integer numberOfSpansInNewDoc = 0;
                    if (loc.getDocument().equals(oldDocument)) {
                        numberOfLocationsInOldDoc++;
                        if (reqIdsToTransferredSpanCounter.keySet().contains(loc.getId())) {
                            numberOfSpansInNewDoc = reqIdsToTransferredSpanCounter.get(loc.getId());
                            numberOfTransferredSpans += numberOfSpansInNewDoc;
                        }
                        if (reqIdsToLocCounter.get(loc.getId()) != null)
                            numberOfSpansInOldDoc = reqIdsToLocCounter.get(loc.getId());

                        if (numberOfSpansInOldDoc.intValue() == numberOfSpansInNewDoc.intValue())
                            numberOfTransferredLocations++;

                        numberOfInitialSpans += numberOfSpansInOldDoc;
                    }
                }

                // Example: location A has 2 spans, both copied, and location B has 1 span, none
                // copied. That gives 1 of 2 locations transferred and 2 of 3 spans, so INCOMPLETE.
                // With no span copied the status is FAILED; with every location transferred it is
                // COMPLETE. A requirement with no location in the old document gets no status.
                Requirement.TransferStatus statusOfCurrentReq = null;
                if (numberOfLocationsInOldDoc > 0) {
                    if (numberOfTransferredLocations == numberOfLocationsInOldDoc) {
                        statusOfCurrentReq = Requirement.TransferStatus.COMPLETE;
                        this.completeReqsCount++;
                    } else {
                        if (numberOfTransferredSpans > 0
                                && numberOfTransferredSpans < numberOfInitialSpans) {
                            statusOfCurrentReq = Requirement.TransferStatus.INCOMPLETE;
                            this.incompleteReqsCount++;
                        }
                        if (numberOfTransferredSpans == 0) {
                            statusOfCurrentReq = Requirement.TransferStatus.FAILED;
                            this.failedReqsCount++;
                        }
                    }
                }
                // createToDoLinks later reads the status back from the _transferStatus attribute.
                if (statusOfCurrentReq != null)
                    req.setTransferProblem(statusOfCurrentReq);
                if (verbose) {
                    RLogger.logInfo("req = " + req);
                    RLogger.logInfo("numberOfTransferredSpans = " + numberOfTransferredSpans);
                    RLogger.logInfo("numberOfInitialSpans = " + numberOfInitialSpans);
                    RLogger.logInfo(
                            "number of transferred locations = " + numberOfTransferredLocations);
                    RLogger.logInfo(
                            "number of initial locations = " + numberOfLocationsInOldDoc);
                    RLogger.logInfo("status = " + statusOfCurrentReq);
                }
            }
        }
        return true;
    }

    private boolean createToDoLinks() {
        // Creates the folder under the root node when it is missing.
        TreeNode toDoFolder = this.db.getNode("/ToDoLinks", Path.QID);
        if (toDoFolder == null)
            toDoFolder = db.getRootNode().createChild("ToDoLinks", "NodeType");
        Set<Requirement> reqsWithToDoItems = new HashSet<Requirement>();
        // First pass: collects requirements that already have a to-do item, read from
        // correspondingReq. A value that is not a UUID string makes UUID.fromString throw, which
        // ends the run with false.
        for (TreeNode node : getOrderFromLeaves(db.getNode(toDoFolder.getUUId()))) {

            if (node instanceof ToDoItem) {
                Object attr_req_link = UUID.fromString(node.attrs().getStringAttributeValue("correspondingReq"));
                if (attr_req_link instanceof UUID) {
                    UUID reqUUID = (UUID) attr_req_link;
                    TreeNode taskParent = db.getNode(reqUUID);
                    if (taskParent != null && taskParent.getType().equals("Requirement"))
                        reqsWithToDoItems.add((Requirement) taskParent);
                }
            }
        }

        // Second pass walks every requirement under the requirement type root, not only those of
        // the old document. It skips the root itself, requirements that already have an item, and
        // requirements with no locations. Each remaining requirement with a _transferStatus gets
        // one new item whose id comes from getNextId with prefix link_.
        UUID root = db.getNode(Requirement.getTypeRootQId(),
                            Path.QID).getUUId();
        for (TreeNode node : getOrderFromLeaves(db.getNode(Requirement.getTypeRootQId(),
                Path.QID))) {
            if (node.getUUId().equals(root))
                continue;
            if (verbose)
                RLogger.logInfo("node = " + node);
            if (isCanceled())
                return false;
            if (node instanceof Requirement) {
                Requirement req = (Requirement) node;
                if (reqsWithToDoItems.contains(req))
                    continue;
                if (!req.getLocations().isEmpty()) {
                    Requirement.TransferStatus status = null;
                    Attribute reqAttr = req.attrs().getAttribute("_transferStatus");
                    if (reqAttr != null)
                        status = Requirement.TransferStatus.valueOf(reqAttr.getValue().toString());
                    if (status != null) {
                        TreeNode toDoItem = toDoFolder.createChild(
                                RequalityCLI.getNextId(toDoFolder, "ToDoItem", "link_"), "ToDoItem");
                        Task.Action action;
                        // INCOMPLETE asks for added locations, COMPLETE for verification, and
                        // FAILED or any other status for locations to be found.
                        switch (status) {
                            case INCOMPLETE:
                                action = Task.Action.ADD_LOCATIONS;
                                break;
                            case COMPLETE:
                                action = Task.Action.VERIFY;
                                break;
                            case FAILED:
                                action = Task.Action.FIND_LOCATIONS;
                                break;
                            default:
                                action = Task.Action.FIND_LOCATIONS;
                                break;
                        }
                        // correspondingReq stays visible with flag 0, and the first pass of a
                        // later run reads it to skip this requirement; the action and both
                        // document ids are hidden.
                        toDoItem.attrs().setConstAttribute("correspondingReq",
                                req.getUUId().toString(), 0);
                        toDoItem.attrs().setConstAttribute("_transferAction", action.toString(),
                                Flag.HIDDEN);
                        toDoItem.attrs().setConstAttribute("_oldDoc", oldDocument.getQualifiedId(),
                                Flag.HIDDEN);
                        toDoItem.attrs().setConstAttribute("_newDoc", newDocument.getQualifiedId(),
                                Flag.HIDDEN);
                        toDoItem.commitAttributes();
                    }
                }
            }
        }
        if (verbose)
            RLogger.logInfo("Before exiting ToDoLinks creation");
        return true;
    }

    /**
     * Pre-order walk, then reversed, so every node comes after all of its descendants and the
     * given root comes last. Example: root R with children A (which has child A1) and B gives R,
     * A, A1, B, reversed to B, A1, A, R.
     */
    private List<TreeNode> getOrderFromLeaves(TreeNode rootNode) {
        List<TreeNode> order = new ArrayList<>();
        bfs(rootNode, order);
        Collections.reverse(order);
        return order;
    }

    /**
     * Adds the node before recursing into its work children in order; recursion depth equals tree
     * depth.
     */
    private void bfs(TreeNode node, List<TreeNode> queue) {
        queue.add(node);
        for (TreeNode child : node.getWorkChildren())
            bfs(child, queue);
    }

    /**
     * Maps each copyable old span to a one-element list holding its range in the new clean string;
     * spans that start in a non-equal block, or run past the end of their equal block, are only
     * counted.
     */
    private Map<SpanInfo, List<SpanToTransfer>> processDiff() {
        Map<SpanInfo, List<SpanToTransfer>> locationsInNewFile = new HashMap<SpanInfo, List<SpanToTransfer>>();
        DiffProcessor differ = new DiffProcessor();
        LinkedList<DiffProcessor.Diff> diffResult = differ.diff_main(oldDocRep.getCleanString(),
                newDocRep.getCleanString(), true);
        // Kept across spans and only moved forward, so the search for each span starts at the
        // block found for the previous span.
        int indexInDiffList = 0;

        for (SpanInfo spanLoc : this.oldDocRep.getSpans()) {
            String spanText = spanLoc.getText();
            int spanBeginIndex = spanLoc.getSpanPosition().getStart();
            /**
             * Here we find the difference block where is the beginning of the span (tagged
             * location of fragment) we suppose that begin and end of the span are in the
             * same diff block because otherwise, span is partially outside equality and we
             * do not currently treat this situation
             */
            DiffProcessor.Diff df = diffResult.get(indexInDiffList);
            // A block's original offset is treated as its end in the old string, so the block
            // covers [offset - length, offset). Example: offset 50 and text length 20 cover old
            // positions 30..49. A span starting at 35 is inside it; one starting at 50 belongs to
            // the following block.
            boolean isSpanStartInsideDiffBlock = (spanBeginIndex >= df.getOriginalOffset() - df.getText().length()
                    && spanBeginIndex < df.getOriginalOffset());
            // Advances block by block until one contains the span start.
            while (!isSpanStartInsideDiffBlock) {
                indexInDiffList++;
                df = diffResult.get(indexInDiffList);
                isSpanStartInsideDiffBlock = (spanBeginIndex >= df.getOriginalOffset() - df.getText().length()
                        && spanBeginIndex < df.getOriginalOffset());
            }
            List<SpanToTransfer> locationsToTransfer = new ArrayList<SpanToTransfer>();
            DiffProcessor.Diff currentDiff = df;

            /**
             * Here we process the case when the span is located within EQUAL type blocks we
             * require this because we do not change the text inside the tag and
             * REPLACEMENT
             **/
            if (currentDiff.getOperation().equals(DiffProcessor.Operation.EQUAL)) {
                // The span is kept only if it ends at or before the block's end offset. With block
                // end 50, a span at 35 of length 10 ends at 45 and is kept; at length 20 it would
                // end at 55 and be counted in partiallyOutsideEqual.
                int spanTextLen = spanText.length();
                /**
                 * Here we assume that the diff blocks intersect approximately like this: block1
                 * (replacement) block2 (equality) block3 (replacement) We process span only if
                 * it does not partially lies outside of block2 (means that crossing of the
                 * right border must not occur). That's why we skip cases when the location
                 * is f.e. on the boundary of equality and replacement blocks
                 */
                if (spanBeginIndex + spanTextLen <= currentDiff.getOriginalOffset()) {
                    // Keeps the span's distance from the block end. Example: original offset 50,
                    // replacement offset 60 and span start 35 give 60 + 35 - 50 = 45 in the new
                    // clean string, ending at 45 plus the text length.
                    int startIndexInNewDoc = currentDiff.getReplacementOffset() + spanBeginIndex
                            - currentDiff.getOriginalOffset();
                    SpanToTransfer locToTransfer = new SpanToTransfer(startIndexInNewDoc,
                            startIndexInNewDoc + spanTextLen, spanText);
                    locationsToTransfer.add(locToTransfer);
                    locationsInNewFile.put(spanLoc, locationsToTransfer);
                } else {
                    /**
                     * locations partially outside equality are just skipped
                     **/
                    this.partiallyOutsideEqual++;
                }
            } else {
                // The span starts in a non-equal block, so no position in the new document is
                // derived for it.
                this.outsideEqualCount++;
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

    /** generates human-readable text for messageBox after document processing */
    private void generateTextForMessageBox() {
        // Totals count only requirements that received a status. Example: 3 complete, 1 incomplete
        // and 2 failed give "Transferred 4 requirements from 6.", then a line saying that for 1
        // requirement not all text fragments have been transferred.
        long totalReqCounter = this.completeReqsCount + this.incompleteReqsCount + this.failedReqsCount;
        long transferredCounter = this.completeReqsCount + this.incompleteReqsCount;
        String message = "Document processing finished.\n";
        if (totalReqCounter == 0) {
            message += "There is no extracted requirements in marked document";
        } else if (transferredCounter == 0) {
            message += "None of the requirements have been transferred from " + totalReqCounter + " requirements.";
        } else {
            message += "Transferred " + transferredCounter + " requirement";
            if (transferredCounter > 1)
                message += "s";
            message += " from " + totalReqCounter + ".";
            if (this.incompleteReqsCount > 0) {
                message += "\nWhere for " + this.incompleteReqsCount + " requirement";
                if (this.incompleteReqsCount > 1)
                    message += "s";
                message += " not all text fragments have been transferred.";
            }
        }
        this.messageBoxMessage = message;
        this.messageBoxTitle = "Document Processor";
        if (verbose) {
            RLogger.logInfo("From MessageBox: " + this.messageBoxMessage);
            RLogger.logInfo("Stats:");
            RLogger.logInfo("number of spans: " + this.oldDocRep.getSpans().size());
            RLogger.logInfo("diff found: " + this.diffFoundSpanCounter + " spans to transfer");
            RLogger.logInfo("number of transferred spans: " + this.transferedLocCounter);
            RLogger.logInfo("outsideEqualCount: " + this.outsideEqualCount);
            RLogger.logInfo("partiallyOutsideEqual: " + this.partiallyOutsideEqual);
            RLogger.logInfo("Partially transferred number of reqs : " + this.incompleteReqsCount);
            RLogger.logInfo("Totally transferred number of reqs: " + this.completeReqsCount);
            RLogger.logInfo("Not transferred number of reqs: " + this.failedReqsCount);
            RLogger.logInfo("Total number of reqs in initial doc: " + totalReqCounter);
        }
    }

    /** transforms document and generates final HTML */
    private void transform(Writer out) throws Exception, TransformerFactoryConfigurationError,
            TransformerConfigurationException, TransformerException {
        // Serializes the new document's DOM as XML declaring UTF-8; the writer's own encoding is
        // set by the caller.
        DOMSource domSource = new DOMSource(this.newDocument.getDOM());
        StreamResult result = new StreamResult(out);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(domSource, result);
    }

    /**
     * Spans whose DocModify call changed the new document; diffFoundSpanCounter counts every
     * candidate tried, including those with different text.
     */
    public int getTransferedLocCounter() {
        return this.transferedLocCounter;
    }

    public int getDiffFoundSpanCounter() {
        return diffFoundSpanCounter;
    }

    /**
     * Needs a run that built oldDocRep; before that, oldDocRep is null.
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
     * Same total as the one used in the message box text.
     */
    public int getTotalReqsCount() {
        return completeReqsCount + incompleteReqsCount + failedReqsCount;
    }
}
