/*
 * Exposes a JAX-RS resource under /projects that lists, creates and deletes projects held by the
 * shared ResManager, and serves their node trees, enumeration definitions on the root node, node
 * lookup and deletion, QID resolution, node creation and HTML import. Most endpoints first resolve
 * the project through the static getProject, which scans the TreeDBs by name, then look up a
 * TreeNode and wrap it in a NodeResponse whose depth argument sets how much of the subtree goes
 * into the reply. Attribute writes go to a new NodesService per call, and node creation deletes
 * the fresh child if that call throws. Import writes the HTML to a temp file, turns it into a
 * Document, applies it to the requirements root inside a change row, then deletes the Document.
 */
package com.galdafen.requality.api.services.project;

import com.galdafen.requality.api.BaseService;
import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonEmpty;
import com.galdafen.requality.api.models.JsonError;
import com.galdafen.requality.api.models.JsonException;
import com.galdafen.requality.api.models.JsonInputAttributes;
import com.galdafen.requality.api.services.nodes.NodesService;
import com.galdafen.requality.api.services.nodes.output.AttributeEnumDefResponse;
import com.galdafen.requality.api.services.nodes.output.AttributeResponse;
import com.galdafen.requality.api.services.nodes.output.AttributesResponse;
import com.galdafen.requality.api.services.nodes.output.NodeResponse;
import com.galdafen.requality.api.services.project.input.QIDRequest;
import com.galdafen.requality.api.services.project.output.ProjectList;
import com.galdafen.requality.api.services.project.output.ProjectResponse;
import com.galdafen.requality.api.services.project.output.QIDResponse;
import com.galdafen.requality.api.services.requirement.input.CreateRequirement;
import com.galdafen.requality.api.services.requirement.input.ImportHtml;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.documents.OmnivorousImporter;
import com.galdafen.requality.eclipse.views.documents.UpdateFromHTMLModule;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/projects")
public class ProjectService extends BaseService
{
	/**
	 * Shared error descriptors; endpoints raise them through exception(), so each carries its HTTP
	 * status and a machine-readable code into the reply.
	 */
	public static final JsonError PARENT_NOT_FOUND = new JsonError(Response.Status.NOT_FOUND,"parent_not_found","Parent node does not exists");
	public static final JsonError PROJECT_NOT_FOUND = new JsonError(Response.Status.NOT_FOUND,"project_not_found","Specified project does not exists");
	public static final JsonError PROJECT_EXISTS = new JsonError(Response.Status.BAD_REQUEST,"project_exists","Specified project already exists");
	public static final JsonError QID_NOT_FOUND = new JsonError(Response.Status.NOT_FOUND,"qid_not_found","Specified QID does not exists");
	/**
	 * Taken once per resource instance; the static getProject cannot use it and calls
	 * ResManager.getManager() itself.
	 */
	private ResManager trees = ResManager.getManager();

	@GET
	public ProjectList httpList()
	{
		// Reply holds only project names, in the order getTreeDBs returns the databases.
		return new ProjectList(Stream.of(trees.getTreeDBs()).map(TreeDB::getName).collect(Collectors.toList()));
	}

	/**
	 * Re-decodes the string's bytes in the platform default charset as UTF-8; if that charset were
	 * unsupported the trace is printed and val comes back unchanged.
	 */
	private String getFixedHeaderValue(String val)
	{
		String result = val;
		try
		{
			result = new String( result.getBytes(), "utf8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Copies the stream to the file in 1024-byte chunks, creating missing parent directories
	 * first; IOExceptions are printed rather than thrown, so the caller cannot tell a partial
	 * write from a full one.
	 */
	private void writeToFile(InputStream uploadedInputStream, String uploadedFileLocation)
	{
		OutputStream out = null;
		try
		{
			File to = new File(uploadedFileLocation); 
			if (!to.getParentFile().exists())
				to.getParentFile().mkdirs();
			to.createNewFile();
			int read = 0;
			byte[] bytes = new byte[1024];
			out = new FileOutputStream(new File(uploadedFileLocation));
			while ((read = uploadedInputStream.read(bytes)) != -1)
				out.write(bytes, 0, read);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}finally
		{
			// Flush and close each have their own catch, so a failing flush still lets close run.
			if (out != null)
			{
				try
				{
					out.flush();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@GET
	@Path("/{project}")
	public ProjectResponse httpGetProject(@PathParam("project") String project) throws JsonException
	{
		// getProject throws for an unknown name, so db is never null here.
		TreeDB db=getProject(project);
		return new ProjectResponse(db.getName(), db.getRootNode());
	}

	@PUT
	@Path("/{project}")
	public JsonEmpty httpCreateProject(@PathParam("project") String project) throws JsonException
	{
		// Names are compared with exact, case-sensitive equals; a match gives PROJECT_EXISTS (400)
		// before createProject is ever called.
		for (TreeDB db : trees.getTreeDBs())
		{
			if (db.getName().equals(project))
				throw PROJECT_EXISTS.exception();
		}
		TreeDB fresh = trees.createProject(project);
		// A null from createProject is reported as a generic internal error rather than a
		// conflict.
		if (fresh != null)
		{
			return JsonEmpty.INSTANCE; 
		}
		else
		{
			throw JsonError.INTERNAL_ERROR.exception();
		}
	}
	
	@DELETE
	@Path("/{project}")
	public JsonEmpty httpDeleteProject(@PathParam("project") String project) throws JsonException
	{
		TreeDB db=getProject(project);
		// Removal uses the name the manager reports for this database, not the raw path parameter.
		trees.remove(trees.getName(db));
		return JsonEmpty.INSTANCE;
			
	}

	@GET
	@Path("/{project}/tree-{d}")
	public List<NodeResponse> httpReqTreeD(@PathParam("project") String project, @PathParam("d") String d) throws JsonException
	{
		TreeDB db=getProject(project);
		// Unlike the POST variant, this returns a list: every shown child of the root path "/",
		// each expanded to the requested depth.
		TreeNode nde=db.getNode("/");
		if (nde==null)
			throw NodesService.NODE_NOT_FOUND.exception();
		List<NodeResponse> nodes=new LinkedList<NodeResponse>();
		// A d that does not parse as an int, for example "tree-all", leaves depth at -1, the same
		// value the /tree endpoints pass.
		int depth=-1;
		try
		{
			depth=Integer.parseInt(d);
		}catch(Exception e){}
		for (TreeNode node : nde.getShownChildren())
		{
			nodes.add(new NodeResponse(node,depth));
		}
		return nodes;
	}
	
	@POST
	@Path("/{project}/tree-{d}")
	public NodeResponse httpReqTreePostD(@PathParam("project") String project, @PathParam("d") String d,String node) throws JsonException
	{
		TreeDB db=getProject(project);
		// The request body is a path string resolved by getNode(String); an unknown path gives
		// NODE_NOT_FOUND.
		TreeNode nde=db.getNode(node);
		if (nde==null)throw NodesService.NODE_NOT_FOUND.exception();
		int depth=-1;
		try
		{
			depth=Integer.parseInt(d);
		}catch(Exception e){}
		return new NodeResponse(nde,depth);
	}
	
	@GET
	@Path("/{project}/tree")
	public NodeResponse httpReqTree(@PathParam("project") String project) throws JsonException
	{
		// GET /tree is POST /tree with node "/Requirements", which in turn is POST tree-{d} with d
		// "-1".
		return httpReqTreePost(project,"/Requirements");
	}
	
	@POST
	@Path("/{project}/tree")
	public NodeResponse httpReqTreePost(@PathParam("project") String project,String node) throws JsonException
	{
		return httpReqTreePostD(project,"-1",node);
	}
	
	@GET
	@Path("/{project}/tree/{node}/")
	public NodeResponse httpReqTreeGET(@PathParam("project") String project, @PathParam("node") String node) throws JsonException
	{
		TreeDB db=getProject(project);
		// A malformed id makes UUID.fromString throw IllegalArgumentException, which is not caught
		// here and so never becomes NODE_NOT_FOUND.
		TreeNode nde=db.getNode(UUID.fromString(node));
		if (nde==null)throw NodesService.NODE_NOT_FOUND.exception();
		return new NodeResponse(nde,-1);
	}
	
	@POST
	@Path("/{project}/node")
	public NodeResponse getNode(@PathParam("project") String project,String qid) throws JsonException
	{
		TreeDB db=getProject(project);
		// The OR'ed flags let the body match a node by its UV, QID or UUID form; the reply uses
		// depth 0.
		TreeNode node = db.getNode(qid,com.galdafen.requality.core.Path.UV|com.galdafen.requality.core.Path.QID|com.galdafen.requality.core.Path.UUID);
		if (node==null)throw QID_NOT_FOUND.exception();
		return new NodeResponse(node,0);
	}
	
	@GET
	@Path("/{project}/enumDefs")
	public AttributesResponse getEDefs(@PathParam("project") String project) throws JsonException
	{
		TreeDB db=getProject(project);
		// Enumeration definitions are stored as attributes of the project root; a missing root is
		// reported as QID_NOT_FOUND.
		TreeNode node=db.getRootNode();
		if (node==null)throw QID_NOT_FOUND.exception();
		Map<String,AttributeResponse>map=new HashMap<>();
		// Only ENUM_DEFINITION attributes are returned, keyed by attribute name; other root
		// attributes are skipped.
		for (Map.Entry<String,Attribute>en:node.attrs().getActiveAttributes().entrySet())
		{
			Attribute a=en.getValue();
			if (a.getType()==AttributeType.ENUM_DEFINITION)
			{
				map.put(en.getKey(), new AttributeEnumDefResponse(node.attrs(),a.getType(),a.getListType(),a.getValue()));
			}
		}
		return new AttributesResponse(map);
	}
	
	@POST
	@Path("/{project}/enumDefs")
	public AttributesResponse setEDefs(@PathParam("project") String project,JsonInputAttributes atrs) throws JsonException
	{
		TreeDB db=getProject(project);
		TreeNode node=db.getRootNode();
		if (node==null)throw QID_NOT_FOUND.exception();
		new NodesService().httpPutAttributes(project,node.getUUId(),atrs);
		// Keys to drop are gathered first and removed after the loop, so the attribute map is not
		// changed while its entrySet is being walked.
		Set<String> changes=new HashSet<>();
		for (Map.Entry<String,Attribute>en:node.attrs().getActiveAttributes().entrySet())
		{
			if (!atrs.getAttributes().containsKey(en.getKey()) && en.getValue().getType()==AttributeType.ENUM_DEFINITION)
			{
				changes.add(en.getKey());
			}
		}
		// commitAttributes runs only when something was removed; the merged values were already
		// written by httpPutAttributes.
		if (!changes.isEmpty())
		{
			for (String s:changes)
				node.attrs().removeAttribute(s);
			node.commitAttributes();
		}
		Map<String,AttributeResponse>map=new HashMap<>();
		for (Map.Entry<String,Attribute>en:node.attrs().getActiveAttributes().entrySet())
		{
			Attribute a=en.getValue();
			if (a.getType()==AttributeType.ENUM_DEFINITION)
			{
				map.put(en.getKey(), new AttributeEnumDefResponse(node.attrs(),a.getType(),a.getListType(),a.getValue()));
			}
		}
		return new AttributesResponse(map);
	}
	
	@PUT
	@Path("/{project}/enumDefs")
	public AttributesResponse putEDefs(@PathParam("project") String project,JsonInputAttributes atrs) throws JsonException
	{
		TreeDB db=getProject(project);
		TreeNode node=db.getRootNode();
		if (node==null)throw QID_NOT_FOUND.exception();
		new NodesService().httpPutAttributes(project,node.getUUId(),atrs);
		Map<String,AttributeResponse>map=new HashMap<>();
		for (Map.Entry<String,Attribute>en:node.attrs().getActiveAttributes().entrySet())
		{
			Attribute a=en.getValue();
			if (a.getType()==AttributeType.ENUM_DEFINITION)
			{
				map.put(en.getKey(), new AttributeEnumDefResponse(node.attrs(),a.getType(),a.getListType(),a.getValue()));
			}
		}
		return new AttributesResponse(map);
	}
	
	
	@DELETE
	@Path("/{project}/node")
	public NodeResponse deleteNode(@PathParam("project") String project,String qid) throws JsonException
	{
		TreeDB db=getProject(project);
		TreeNode node = db.getNode(qid,com.galdafen.requality.core.Path.UV|com.galdafen.requality.core.Path.QID|com.galdafen.requality.core.Path.UUID);
		if (node==null)throw QID_NOT_FOUND.exception();
		// The shown parent is read before delete so the reply can show it at depth 1; with no
		// shown parent the reply body is null.
		TreeNode sp=node.getShownParent();
		node.delete();
		if (sp!=null)
			return new NodeResponse(sp,1);
		else
			return null;
	}
	
	@POST
	@Path("/{project}/qid-resolve")
	public QIDResponse httpQidResolve(@PathParam("project") String project,QIDRequest qid) throws JsonException
	{
		TreeDB db=getProject(project);
		// Resolves through getNode(String) and returns the node's id mapping with its type.
		TreeNode node=db.getNode(qid.getQid());
		if (node==null) throw QID_NOT_FOUND.exception();
		return new QIDResponse(IDMapping.fromNode(node),node.getType());
	}
	
	@Path("{p}/create")
	@PUT
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public NodeResponse httpFormCreate(@PathParam("p") String project,@FormDataParam("input") CreateRequirement input,FormDataMultiPart mp) throws JsonException
	{
		// Steps: find the parent, reject a given id that already names a work child, else draw the
		// next id for the type, create the child, then write attributes and multipart parts. The
		// outer catch passes JsonException through and wraps anything else in a
		// WebApplicationException carrying the trace text.
		try{
		TreeDB db=getProject(project);
		TreeNode parent=db.getNode(input.getParent());
		if (parent==null)throw PARENT_NOT_FOUND.exception();
		String id=input.getId();
		// A null or empty id both count as absent and make RequalityCLI.getNextId choose one for
		// the parent and type.
		boolean hasId=id!=null&&!id.isEmpty();
		TreeNode n=null;
		if (hasId)
		{
			n=parent.findWorkChild(id);
			if (n!=null)throw NodesService.getNodeExist(n,id,parent).exception();
		}
		if (!hasId)
		{
			id=RequalityCLI.getNextId(parent,input.getType(),null);
		}
		TreeNode child=parent.createChild(id,input.getType());
		NodesService ns=new NodesService();
		// Checked only after the NodesService is built; a null child means createChild failed and
		// no rollback is needed.
		if (child==null)throw JsonError.INTERNAL_ERROR.exception();
		try
		{
			// If writing attributes or uploaded parts throws, the child is deleted before
			// rethrowing so no half-filled node stays in the tree.
			ns.httpFormPutAttributes(project, child.getUUId(), input,mp);
			return new NodeResponse(child,0);
		}catch(Exception e){
			// roll back the half-created node
			child.delete();
			throw e;
		}}catch(JsonException e){
			throw e;
		}catch(Exception e){
			throw new WebApplicationException(CoreUtils.getTrace(e));
		}
		
	}
	
	// debug log of created nodes, printed and cleared when DEBUG_LEVEL > 0
	public static StringBuilder sb=new StringBuilder();
	
	@Path("{p}/create")
	@PUT
	public NodeResponse httpCreate(@PathParam("p") String project,CreateRequirement input) throws JsonException
	{
		try{
		TreeDB db=getProject(project);
		TreeNode parent=db.getNode(input.getParent());
		if (parent==null)throw PARENT_NOT_FOUND.exception();
		String id=input.getId();
		boolean hasId=id!=null&&!id.isEmpty();
		TreeNode n=null;
		if (hasId)
		{
			n=parent.findWorkChild(id);
			if (n!=null)throw NodesService.getNodeExist(n,id,parent).exception();
		}
		if (!hasId)
		{
			id=RequalityCLI.getNextId(parent,input.getType(),null);
		}
		TreeNode child=parent.createChild(id,input.getType());
		NodesService ns=new NodesService();
		if (CoreUtils.DEBUG_LEVEL>0)
		{
			// sb is static and shared by all requests, so appends and the print-and-clear below
			// hold its lock.
			synchronized(sb)
			{
				sb.append("~~~\n");
				if (child!=null)
				{
					sb.append(child.getUUId()+"  create\n");
				}
			}
		}
		if (child==null)throw JsonError.INTERNAL_ERROR.exception();
		try
		{
			// Same rollback as the multipart variant, but attributes come only from the JSON body.
			ns.httpPutAttributes(project, child.getUUId(), input);
		}catch(Exception e){child.delete();
		throw e;
		}
		if (CoreUtils.DEBUG_LEVEL>0){synchronized(sb){System.out.println(sb.toString());sb.setLength(0);}}
		return new NodeResponse(child,0);
		}catch(JsonException e){
			throw e;
		}catch(Exception e){
			throw new WebApplicationException(CoreUtils.getTrace(e));
		}
	}
	
	//import
	@POST
	@Path("{p}/import")
	public JsonEmpty httpImport(@PathParam("p") String project,ImportHtml input) throws Exception
	{
		TreeDB db=getProject(project);
		// Imported requirements are placed under the requirements type root.
		TreeNode parent=db.getNode(Requirement.getTypeRootQId());
		// The charset is detected from the HTML itself so the temp file is written in the encoding
		// the content declares.
		String cs=OmnivorousImporter.getCharset(input.getHtml());
		File inFile=File.createTempFile("requality_in_", ".xhtml");
		try(Writer w=new OutputStreamWriter(new FileOutputStream(inFile), Charset.forName(cs)))
		{
			w.write(input.getHtml());
		}
		// The cast goes through Object because TreeNode and DocFolder are not directly related for
		// the compiler.
		DocFolder df=(DocFolder)(Object)db.getNode(Document.getTypeRootQId());
		String filename=inFile.getName();
		filename=filename.substring(0,filename.lastIndexOf("."))+".xhtml";
		// The Document takes the temp file's name, which createTempFile makes unique, so repeated
		// imports do not collide.
		Document doc=(Document)(Object)df.createChild(inFile.getName(),"Document");
		doc.setResourceName(inFile.getName());
		doc.commitAttributes();
		File resFolder=new File(doc.getNodeResourcesPath());
		if (!resFolder.exists())
			resFolder.mkdirs();
		{
			File outFile=new File(resFolder,filename);
			// The importer runs only when no converted file exists yet, or when the target is the
			// input file itself.
			if (!outFile.exists()||outFile.equals(inFile))
			{
				OmnivorousImporter importer=new OmnivorousImporter();
				String docId = doc.getQualifiedId();
				importer.importDocument(docId, inFile, outFile, df.getTreeDB(), df.getTreeDB().getNode(Requirement.getTypeRootQId(), com.galdafen.requality.core.Path.QID), System.out);
			}
		}
		// Messages are off and output goes to System.out, as no user sees this run.
		UpdateFromHTMLModule up=new UpdateFromHTMLModule();
		up.setShowMessages(false);
		up.configure(doc, Collections.emptyMap(), System.out);
		// The update runs inside a change row; the finally closes the row even if process throws,
		// while the temporary Document is deleted only on success.
		db.startChangeRow();
		try
		{
			up.process(doc.getQualifiedId(), parent, System.out, null);
			doc.delete();
		}
		finally
		{
			db.stopChangeRow();
		}
		
		return JsonEmpty.INSTANCE;
	}
	
	
	/**
	 * Static so other services can resolve projects; a linear scan where the first name match
	 * wins, and no match throws PROJECT_NOT_FOUND (404).
	 */
	public static TreeDB getProject(String name) throws JsonException
	{
		for (TreeDB db:ResManager.getManager().getTreeDBs())
		{
			if (db.getName().equals(name))return db;
		}
		throw PROJECT_NOT_FOUND.exception();
	}
}
