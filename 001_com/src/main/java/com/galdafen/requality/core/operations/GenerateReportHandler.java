/*
 * Generates reports from report-settings nodes. execute picks the ReportSettings among the given
 * nodes, or the "target" entry of par, and calls generateReport for each one. generateReport
 * copies the settings into a new ReportData node and builds a virtual instantiated tree from the
 * template. It rewrites that tree's reference attributes with refinesLinks, renders each template
 * file into in-memory UTF-8 buffers and stores the buffers as the report's resources. The virtual
 * tree is then removed, and the settings' generating flag is cleared in a finally block. A static
 * holder (init/getOne) supplies a shared handler, creating the default one on first use.
 */
package com.galdafen.requality.core.operations;

import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.documents.IProgressMonitor;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.ReportGenerator;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.httpclient.util.URIUtil;

public class GenerateReportHandler implements IGenerateReportHandler {
	/**
	 * Nodes that are not ReportSettings are skipped, the ReportGenResult of each run is discarded
	 * and null is returned. When nodes is null, par must hold a TreeNode under "target" or the
	 * cast fails.
	 */
	@Override
	public Object execute(List<TreeNode> nodes, Map<?,?> par, IProgressMonitor monitor) throws Exception {
		// Entered when nodes are given, or when only par is given.
		// When both are null, nothing happens.
		if(nodes != null || par != null){
			if(nodes == null){
				nodes = new LinkedList<TreeNode>();
				TreeNode t = ((TreeNode)(par.get("target")));
				if(t != null){
					nodes.add(t);
				}
			}
			for (TreeNode node : nodes) {
				ReportSettings report = null;
				if(node instanceof ReportSettings) {
					report = (ReportSettings) node;
					generateReport(report, monitor);
				}
			}
		}
		return null;
	}

	/**
	 * Stands in for a null monitor so generateReport can call beginTask, worked and done without
	 * null checks; it never reports cancellation.
	 */
	private static final IProgressMonitor NO_PROGRESS = new IProgressMonitor() {
		public void beginTask(String name, int totalWork) {
		}

		public void worked(int work) {
		}

		public void done() {
		}

		public boolean isCanceled() {
			return false;
		}
	};

	/**
	 * Protected message hooks: by default information goes to RLogger and errors to stderr, and
	 * subclasses may override them to show the messages.
	 */
	protected void openInformation(String title, String message) {
		RLogger.logInfo("I:" + title + ": " + message);
	}

	protected void openError(String title, String message) {
		System.err.println("E:" + title + ": " + message);
	}

	/**
	 * Returns null when a configured template id is unknown or the start requirement cannot be
	 * resolved. Otherwise it returns the href of the first output file, the new ReportData node
	 * and its resources path. Throws when a run for these settings is already in progress.
	 */
	@Override
	public ReportGenResult generateReport(ReportSettings reportS, IProgressMonitor monitor) {
		// Callers without progress display (the services, a wrapped null Eclipse monitor) pass
		// null.
		if (monitor == null)
			monitor = NO_PROGRESS;
		TreeDB db = reportS.getTreeDB();
		// Checked before the try, so a rejected call does not reach the finally that would clear
		// the flag of the run in progress.
		if(reportS.isGenerating()){
			throw new RuntimeException("Some generation is already performing");
		}	
		reportS.setGenerating(true);
		reportS.commitAttributes();
		try {
		NodeDesc nd = reportS.toNodeDesc(true, false);
		String date = new Date(System.currentTimeMillis()).toString();
		// The hidden const _type makes createNode build a ReportData node from this copy of the
		// settings, which the cast below relies on.
		nd.setAttribute(new AttributeDefinition(nd.getUUId(), "_type",
				AttributeAvailability.LOCAL, new ConstValueProvider(
						AttributeType.STRING, "ReportData"), Flag.HIDDEN));
		TreeDB olddb;
		URI href = null;
		URI savePath = null;
		TreeInstancer oldti;
		TreeInstancer ti = null;
		TreeDB instTree = null;
		olddb = null;
		ReportData report = null;
		boolean started = false;
		ReentrantReadWriteLock.WriteLock wl = null;

		try {
			Template tpl = null;

			monitor.beginTask("init template", 8);
			tpl = getTemplate(reportS.getTemplateId());

			// An id that resolves to nothing is an error; only a missing id falls back to the
			// built-in requirements template.
			if (tpl == null) {
				if (reportS.getTemplateId() != null) {
					openError("Report generation",

					"Report template '" + reportS.getTemplateId()
							+ "' for this report is not avalible.");
					return null;
				}
				tpl = API.getReportTemplates().get(
				"com.galdafen.requality.reports.requirements");
			}
			monitor.worked(8);
			monitor.done();
			
			monitor.beginTask("init root node", 8);
			
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

			
			// Settings with id "Rep" give a report id of "Rep(" + the current time as
			// yyyy-MM-dd_HH-mm-ss + ")".
			nd.setId(reportS.getId()+"("+dt.format(new Date(System.currentTimeMillis()))+")");
			report = (ReportData) nd.createNode(db,
					reportS.getWorkParentUUID(), true, false);
							
			// The string forms of the report's non-null local attribute values, plus
			// _hiddenstate=true, are handed to the instantiator as parameters.
			Map<String, Object> objMap = new HashMap<String, Object>();

			for(Map.Entry<String, Attribute> en : report.attrs().getLocalAttributes().entrySet()){
				if(en.getValue().getValue() != null){
					objMap.put(en.getKey(), en.getValue().getValue().toString());
				}
			}
			objMap.put("_hiddenstate", true);
		
			olddb = db;

			monitor.worked(8);
			monitor.done();
			monitor.beginTask("init treedb", 8);
			
			// Passes the settings' own template id, which is still null when the default template
			// was chosen above.
			instTree = Instantiator.initVirtualTreeDB(olddb,
					reportS.getTemplateId(), null, objMap, true);
					
			ti = instTree.getVStorage();

			monitor.worked(8);
			monitor.done();
			instTree.setVirtualState(true);
			
			monitor.beginTask("init rev links", 8);
			refinesLinks(instTree, db);
			
			monitor.worked(8);
			monitor.done();
			// started tells the finally block that olddb's change row was opened and must be
			// stopped.
			try {
				started = true;
				olddb.startChangeRow();
				monitor.beginTask("get root", 8);

				// throws if the start requirement cannot be resolved
				instTree.getNode(report.getStartRequirementQId(),
						Path.QID | Path.UV);

				monitor.worked(8);
				monitor.done();
				
			} catch (RuntimeException re) {
				re.printStackTrace();
				openInformation("Report generator error",
						"Target Requirement does not exist.");
				return null;
			}			

			savePath = report.getNodeResourcesPath();

			// One UTF-8 writer per template file, each over its own byte buffer: ReportGenerator
			// writes through bufs and the bytes are read back from baos.
			Map<TemplateFile, Writer> bufs = new HashMap<TemplateFile, Writer>();
			Map<TemplateFile, ByteArrayOutputStream> baos = new HashMap<TemplateFile, ByteArrayOutputStream>();
			for (TemplateFile tf : tpl.getTemplates()) {
				baos.put(tf, new ByteArrayOutputStream());
				bufs.put(tf, new OutputStreamWriter(baos.get(tf),
						Charset.forName("UTF-8")));
			}

			try {
				try {
					Requirement r = (Requirement) instTree.getNode(
							report.getStartRequirementQId(), Path.QID);
					if (r == null) {
						// When the start QId does not resolve, the root's work children are
						// scanned; without a break, the last child of type "Requirement" wins.
						for (UUID uid : instTree.getRootNode()
								.getWorkChildrenUUIDs()) {
							TreeNode n = instTree.getNode(uid);
							if ("Requirement".equals(n.getType())) {
								r = (Requirement) n;
							}
						}
					}
					if(r ==  null){
						r = (Requirement) instTree.getNode(report.getStartRequirementQId(), Path.QID);
					}
					

					monitor.beginTask("init main generation", 8);
					
					ReportGenerator.generateReport(r, tpl, bufs,
							savePath.toString(), report.getData());
				

					// Each rendered buffer becomes a resource of the report under that template
					// file's output name.
					for (TemplateFile tf : tpl.getTemplates()) {

						InputStream is = new ByteArrayInputStream(baos
								.get(tf).toByteArray());
						report.setResourceContent(
								tf.getOutputFileName(reportS.getTreeDB()), is);

						is.close();
					}

					monitor.worked(8);
					monitor.done();
					// The href points at the first template file's output, so the template must
					// have at least one file; the "/" and file name are query-encoded before being
					// appended to savePath.
					href = URI.create(savePath.toString()
							+ URIUtil
									.encodeQuery('/'
											+ tpl.getTemplates()
													.get(0)
													.getOutputFileName(
															reportS.getTreeDB())));

					new File(savePath.relativize(URI
							.create(ResManager.getManager().getLocation(db))));

					// _template_id is written only if absent, while date and _last_generated (the
					// file name of href) are overwritten on every run.
					if (report.attrs()
							.getAttributeValue("_template_id") == null) {

						report.attrs().setConstAttribute("_template_id",
								tpl.getId(), Flag.HIDDEN);

					}
					report.attrs().setConstAttribute("date", date,
							0);
					report.attrs()
							.setConstAttribute("_last_generated",
									new File(href).getName(),
									Flag.HIDDEN);
					report.commitAttributes();

					// An empty error string from the instancer means no warnings.
					String s = ti.getErrors();
					if (!s.equals("")) {

						openInformation("Report Generator", "Warnings: " + s);

					}

				} catch (Exception e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			} finally {

			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed run reaches the caller, which shows or returns the failure.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			// Cleanup removes the instance and deletes the virtual root inside a change row of its
			// own; since db and olddb are the same TreeDB, this row is nested in the one opened
			// above.
			monitor.beginTask("clearing", 8);
			if (instTree != null) {
				db.startChangeRow();
				try {
					Instantiator.removeInstance(instTree,
							instTree.getRootNode().getUUId());
					instTree.getRootNode().delete();
				} finally {
					db.stopChangeRow();
				}
			}
			monitor.worked(8);
			monitor.done();
			monitor.beginTask("send events ", 8);
			
			if (started && olddb != null) {
				olddb.stopChangeRow();
			}
			monitor.worked(8);
			monitor.done();
		}
		// openReport is reached only on the successful path, not on either early return or a
		// thrown error.
		if (report != null)
			openReport(report);
		return new ReportGenResult(href, report, savePath);
		} finally{
			reportS.setGenerating(false);
			reportS.commitAttributes();
		}
	}
	
	/**
	 * Walks the virtual tree depth first and rewrites each reference attribute except _cloneparent
	 * so that its targets point into instDB where possible. It also gathers the reverse links of
	 * each node's clone parent and adds them to instDB's link storage at the end.
	 */
	private void refinesLinks(TreeDB instDB, TreeDB db) {
		instDB.getLinkResolver().initCaches(true);
		instDB.getTermsStorage().initCaches(true);
		DeepFirstTreeWalker adftw = new DeepFirstTreeWalker(instDB.getRootNode());
		Iterator<TreeNode> it = adftw.iterator();
		List<AttributeDefinition> ch = new LinkedList<AttributeDefinition>();
		List<Object> nset = new LinkedList<Object>();
		Map<String, Map<String, List<String>>> rev = new HashMap<String, Map<String,List<String>>>();
		while(it.hasNext()){
			ch.clear();			
			TreeNode itn = it.next();
			for(String s : itn.attrs().getLocalAttributeKeys()){
				if(s.equals("_cloneparent")){
					continue;
				}
				Attribute a = itn.attrs().getAttribute(s);
				if(a != null && a.isReference()){
					boolean isList = a.getType() == AttributeType.LIST;
					List<TreeNode> links =  ReferenceValue.getValues(itn.attrs(), a.getType(), a.getValue(), false);
					if(links != null){
						nset.clear();
						boolean cha = true;
						for(TreeNode node : links){
							// Example: a db link to a requirement whose qid lies under the
							// requirement type root and resolves in instDB to node u becomes u's
							// UUID string. If it is not found, it is logged and falls through to
							// the "resName::uuid" form of the original node.
							if(node.getTreeDB() == db){
								String qid = node.getQualifiedId();
								if(qid.startsWith(Requirement.getTypeRootQId())){
									TreeNode node2 = instDB.getNode(qid);
									if(node2 != null){
										nset.add(node2.getUUId().toString());
										cha = true;
										continue;
									} else{
										RLogger.logInfo("Node "+node.getQualifiedId() + " was not found for report");
									}
								}
							}
							// A db requirement that was found is added only as an instDB UUID.
							if(node.getTreeDB() == instDB){
								nset.add(node.getUUId().toString());
							} else{
								nset.add(node.getTreeDB().getResName()+"::"+node.getUUId().toString());
							}							
						}
						if(cha){
							if(isList){
								List<Object> rv = new LinkedList<>();
								for (Object o : nset) {
									rv.add(o.toString());
								}
								ch.add(new AttributeDefinition(itn.getUUId(), s, new ReferenceValueProvider(AttributeType.LIST, new ListValue(AttributeType.REFERENCE, rv))));
							} else{							
								// A single reference whose target set is empty is left unchanged.
								if(nset.size() > 0){
									ch.add(new AttributeDefinition(itn.getUUId(), s, new ReferenceValueProvider(AttributeType.REFERENCE, nset.get(0).toString())));
								}
							}
						}
					}
				}
			}
			// Changed attributes are set and committed once per node, only if at least one was
			// rebuilt.
			if(!ch.isEmpty()){
				for(AttributeDefinition ad : ch){
					itn.attrs().setAttribute(ad);	
				}				
				itn.commitAttributes();
			}
			// Reverse links are merged under this node's UUID and the map's key, appending when
			// the same key repeats.
			Map<String, Set<TreeNode>> revs = TreeDB.getCPLinkResolver().getRevertLinks(itn.getCloneParent());
			if(revs != null && !revs.isEmpty()){
				for(Map.Entry<String, Set<TreeNode>> en : revs.entrySet()){
					String sid = (itn.getUUId().toString());
					if(!rev.containsKey(sid)){
						rev.put(sid, new HashMap<String, List<String>>());
					}
					List<String> tni = new LinkedList<String>();
					for(TreeNode tn : en.getValue()){
						tni.add(tn.getTreeDB().getResName() + "::" + tn.getUUId().toString());
					}
					if(!rev.get(sid).containsKey(en.getKey())){
						rev.get(sid).put(en.getKey(), tni);
					} else{
						rev.get(sid).get(en.getKey()).addAll(tni);	
					}												
				}
			}
		}
		instDB.getLinkResolver().getStorage().addRevLinks(rev);
	}

	protected void openReport(ReportData res) {
	}

	/**
	 * With no template id, the default requirements template is used and its id is written back to
	 * the settings as hidden _template_id and committed.
	 */
	public static Template getTemplate(ReportSettings report) {

		String templateId = report.getTemplateId();
		Template tpl = null;

		if (templateId == null) {
			tpl = API.getReportTemplates().get(
					"com.galdafen.requality.reports.requirements");
			report.attrs().setConstAttribute("_template_id", tpl.getId(),
					Flag.HIDDEN);

			report.commitAttributes();
		} else {
			tpl = API.getReportTemplates().get(templateId);
		}

		return tpl;

	}
	public static Template getTemplate(String tid) {
		return API.getReportTemplates().get(tid);
	}

	@Override
	public void clearOldImages(ReportSettings nde) {
		if(!nde.getType().equals("ReportSettings")){
			return;
		}
		ReportSettings node = nde;
		
		Template tpl = null;
		try {
			tpl = getTemplate(node.getTemplateId());
			if (tpl == null) {
				if (node.getTemplateId() != null) {
					return;
				}
					tpl = API.getReportTemplates().values().iterator().next();
			}
			URI savePath = node.getSaveDir();
			for (TemplateFile t : tpl.getTemplates()) {

				File outFile = new File(new URI(savePath.toString()
						+ URIUtil.encodeQuery("/" +
								t.getOutputFileName(node.getTreeDB()))));
				ReportGenerator.clearOldImages(outFile, savePath + "/");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isEnabled(List<TreeNode> nodes) {
		if(nodes == null){
			return false;
		}
		for(TreeNode node : nodes){
			if(node.getType().equals("ReportSettings")){
				continue;
			} else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared handler: init replaces it, and getOne creates a default GenerateReportHandler if none
	 * was set.
	 */
	private static IGenerateReportHandler gen;
	
	public static void init(IGenerateReportHandler g){
		gen = g;
	}
	
	public static IGenerateReportHandler getOne(){
		if(gen == null){
			init(new GenerateReportHandler());
		}
		return gen;
	}
}
