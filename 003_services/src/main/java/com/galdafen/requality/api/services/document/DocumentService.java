/*
 * Serves one project's documents under /projects/{p}/documents by listing their ids, returning one
 * as XML text, and deleting one. Each request resolves the project through
 * ProjectService.getProject. The static getDocument overloads then look up a node by UUID and
 * accept it only if its type is Document; otherwise they raise a not-found error.
 */
package com.galdafen.requality.api.services.document;

import com.fasterxml.jackson.databind.node.TextNode;
import com.galdafen.requality.api.BaseService;
import com.galdafen.requality.api.Utils;
import com.galdafen.requality.api.models.IDList;
import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonEmpty;
import com.galdafen.requality.api.models.JsonError;
import com.galdafen.requality.api.models.JsonException;
import com.galdafen.requality.api.services.project.ProjectService;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.StringWriter;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

@Path("/projects/{p}/documents")
public class DocumentService extends BaseService {

    /**
     * Raised by getDocument when the id is unknown or belongs to a node of another type, and sent
     * with HTTP 404.
     */
    public static final JsonError DOCUMENT_NOT_FOUND = new JsonError(Response.Status.NOT_FOUND, "document_not_found", "Specified document does not exists");

    @GET
    public IDList httpList(@PathParam("p") String project) throws JsonException {
        TreeDB db = ProjectService.getProject(project);
        TreeNode docRoot = db.getNode(Document.getTypeRootQId());
        // Walks the tree below the document type root depth-first and keeps only nodes whose type
        // string is exactly Document.
        return new IDList(Utils.stream(new DeepFirstTreeWalker(docRoot, false, true, true).iterator())
            .filter(x -> x.getType().equals("Document"))
            .map(IDMapping::fromNode)
            .collect(Collectors.toList()));
    }

    @GET
    @Path("/{d}")
    public TextNode httpGet(@PathParam("p") String project, @PathParam("d") UUID docId) throws JsonException {
        Document doc = getDocument(project, docId);
        try {
            org.w3c.dom.Document xml = doc.getDOM();
            StringWriter sw = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Serializes the DOM as UTF-8 XML into a string, so the whole document is returned as
            // one JSON string.
            transformer.transform(new DOMSource(xml), new StreamResult(sw));
            return new TextNode(sw.toString());
        } catch (Exception e) {
            // A failure in getDOM or the transform is printed and reported as a generic internal
            // error.
            e.printStackTrace();
            throw JsonError.INTERNAL_ERROR.exception();
        }
    }

    @DELETE
    @Path("/{d}")
    public JsonEmpty httpDelete(@PathParam("p") String project, @PathParam("d") UUID docId) throws JsonException {
        getDocument(project, docId).delete();
        return JsonEmpty.INSTANCE;
    }

    public static Document getDocument(TreeDB project, UUID docId) throws JsonException {
        TreeNode n = project.getNode(docId);
        // A null node means the id is unknown, and a wrong type means another kind of node. Both
        // give the same not-found error, so the cast below cannot fail.
        if(n == null || !(n.getType().equals("Document")))
            throw DOCUMENT_NOT_FOUND.exception();
        return (Document)n;
    }

    public static Document getDocument(String project, UUID docId) throws JsonException {
        return getDocument(ProjectService.getProject(project), docId);
    }

}
