/*
 * Holds a ReqIF document in memory as id-keyed registries of datatypes, spec types, spec objects,
 * relations, specifications and relation groups. loadDoors walks a parsed DOM to fill these
 * registries, and saveDoors rebuilds a DOM from them in the same section order, using recorded
 * sort positions and an insertion index to keep element order. The create methods build new types,
 * datatypes, specifications and objects with fresh "_"-prefixed UUID ids and register them in the
 * same maps and in the tool extension. buildOriginMaps links tree nodes to spec object ids in both
 * directions per tree root. loadDoors must run before saveDoors, because only loadDoors sets the
 * root attributes and namespace table that saveDoors reads.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReqIFModel {

    
    /**
     * Lazily created model id; stays null until getModelId is first called.
     */
    private String modelid = null;
    
    /**
     * The first call generates "_" plus a random UUID and caches it, so later calls return the
     * same id. The underscore prefix means the id never starts with a hex digit.
     */
    public String getModelId() {
        if(modelid==null) {
            modelid = "_"+UUID.randomUUID().toString();
        }
        return modelid;
    }
    
    
    /**
     * Current time formatted with AttributeType.DATE_FORMAT. It is used for the change timestamps
     * on every created definition and in the header.
     */
    public static String getTime() {
        return AttributeType.DATE_FORMAT.format(new Date());
    }
    
    
    /**
     * Returns the first direct child whose local name equals type, ignoring any "prefix:" part.
     * For example, "reqif:DATATYPES" matches "DATATYPES". Text children are named "#text" and
     * never match. A null node yields null, so chained lookups such as THE-HEADER then
     * REQ-IF-HEADER pass null along instead of throwing.
     */
    static Node getFirstChild(Node node, String type) {
        if(node==null) {
            return null;
        }
        NodeList nl = node.getChildNodes();
        for(int i = 0; i<nl.getLength(); ++i) {
            String name = nl.item(i).getNodeName();
            {
                // Strips everything up to the first colon so that prefixed and unprefixed tags
                // compare equal.
                int nsi = name.indexOf(":");
                if(nsi>-1) {
                    String namespace = name.substring(0, nsi);
                    name = name.substring(nsi+1);
                }
            }
            
            if(name.equals(type)) {
                return nl.item(i);
            }
        }
        return null;
    }


    /**
     * Precondition: node is an element that carries an IDENTIFIER attribute; the value is returned
     * as written.
     */
    public static String getID(Node node) {
        return node.getAttributes().getNamedItem("IDENTIFIER").getNodeValue();
    }
    
    
    /**
     * Serializes the DOM with an identity Transformer as UTF-8 without an XML declaration.
     * Transformer and I/O errors are printed and not rethrown, so the caller gets no failure
     * signal.
     */
    public static void docToFile(Document doc, File file) {
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                Transformer transformer = tf.newTransformer();
                
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "true");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.transform(new DOMSource(doc, "UTF-8"), new StreamResult(fos));
                
               
            } catch(TransformerException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the file even when the transform fails partway.
                fos.close();
            }
        } catch(FileNotFoundException e1) {
            e1.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }
    
    
    
    /**
     * Parsed REQ-IF-HEADER; when null, saveDoors writes an empty THE-HEADER.
     */
    protected ReqIFHeader header = null;
    /**
     * Registries filled by loadDoors and by the create methods, keyed by each definition's
     * IDENTIFIER. HashMap order is arbitrary, so saveDoors sorts by the sort field or by ind
     * wherever element order is kept.
     */
    protected Map<String, DatatypeDefinition> dataDefsById = new HashMap<>();
    protected Map<String, SpecObjectType> specObjectTypesById = new HashMap<>();
    protected Map<String, SpecRelationType> specRelationTypesById = new HashMap<>();
    protected Map<String, SpecRelation> specRelationById = new HashMap<>();
    protected Map<String, SpecObjectType> objectTypesById = new HashMap<>();
    protected Map<String, SpecObject> objectById = new HashMap<>();
    /**
     * Spec object id to the specification it was created for; filled only by createSpecObject.
     */
    protected Map<String, Specification> objectToSpec = new HashMap<>();
    /**
     * Spec object id to a 1-based load or creation sequence number taken from maxind. saveDoors
     * orders SPEC-OBJECTS by it.
     */
    protected Map<String, Integer> ind = new HashMap<>();
    protected Map<String, SpecificationType> specificationTypeById = new HashMap<>();
    protected Map<String, Specification> specificationsById = new HashMap<>();
    protected Map<String, SpecGroup> specRelationGroupsById = new HashMap<>();

    protected Map<UUID, Map<UUID, String>> doorsMapping = new HashMap<>();//per tree root: node uuid to ReqIF object id
    protected Map<UUID, Map<String, UUID>> rdoorsMapping = new HashMap<>();//per tree root: ReqIF object id to node uuid
    /**
     * Object ids marked by addIgnoreSave. The set is cleared on each load and pruned by
     * propogateNotIgnore.
     */
    protected Set<String> ignoreSave = new HashSet<>();

    /**
     * Loaded TOOL-EXTENSIONS, or a default set built lazily by getDoorsExt.
     */
    protected ToolExtensions ext = null;
    private String path;
    private String oldpath;
    /**
     * Root element attributes as name to (prefix, value), captured in loadDoors and written back
     * by saveDoors.
     */
    private Map<String, Pair<String, String>> attrs = null;
    /**
     * Subset of attrs that declare namespaces, keyed by declared prefix, or by "xmlns" for the
     * default namespace.
     */
    private Map<String, String> nameSpaceToURI = null;
    /**
     * Next sequence number for ind. It starts at 1, so the first loaded or created object gets 1.
     */
    protected int maxind = 1;
    /**
     * Builder created by saveDoors; getBuilder returns null until saveDoors has run.
     */
    private DocumentBuilder builder;
    
    /**
     * Creates a fresh temp file and stores it in the static mappingFile. Every new model therefore
     * redirects saveMapping and loadMapping for all instances. If creation fails, the error is
     * printed and mappingFile keeps its previous value.
     */
    public ReqIFModel(String path) {
        try {
            mappingFile = File.createTempFile("tempMapping","");
        } catch(IOException e) {
            e.printStackTrace();
        }
        this.path = path;
    }



    /**
     * Reads the REQ-IF tree section by section, in the order types before objects before
     * specifications. The registries are not cleared first, so loading twice merges entries and
     * later ids overwrite earlier ones.
     */
    public void loadDoors(Document doc) {
        ignoreSave.clear();
        Node root = ReqIFModel.getFirstChild(doc, "REQ-IF");
        attrs = ReqIFDefinition.loadAttributes(root);
        nameSpaceToURI = new HashMap<>();
        // An attribute counts as a namespace declaration when its prefix is "xmlns" (xmlns:xhtml
        // gives key "xhtml") or its name is "xmlns" (the default namespace).
        for(String s : attrs.keySet()) {
            String val = attrs.get(s).getSecond();
            if((attrs.get(s).getFirst()!=null&&attrs.get(s).getFirst().equals("xmlns"))||s.equals("xmlns")) {
                nameSpaceToURI.put(s, val);
            }
        }
        
        // Without a REQ-IF root nothing else is read, but the root attributes and namespace table
        // have already been reset.
        if(root==null) {
            return;
        }
        Node head = ReqIFModel.getFirstChild(root, "THE-HEADER");
        head = ReqIFModel.getFirstChild(head, "REQ-IF-HEADER");
        header = ReqIFHeader.load(head);
        
        Node core = ReqIFModel.getFirstChild(root, "CORE-CONTENT");
        Node content = ReqIFModel.getFirstChild(core, "REQ-IF-CONTENT");
        
        Node datatypes = ReqIFModel.getFirstChild(content, "DATATYPES");
        // DATATYPES, SPEC-TYPES, SPEC-OBJECTS and SPECIFICATIONS are dereferenced directly, so the
        // input must contain all four.
        NodeList nl = datatypes.getChildNodes();
        for(int i = 0; i<nl.getLength(); ++i) {
            Node dt = nl.item(i);
            String tag = dt.getNodeName();
            // Child tags are compared as written, prefix included, and must start with
            // "DATATYPE-", such as DATATYPE-DEFINITION-STRING. Text nodes are skipped this way.
            if(tag!=null&&tag.startsWith("DATATYPE-")) {
                DatatypeDefinition dd = DatatypeDefinition.load(dt, this);
                if(dd!=null) {
                    // The sort value is the raw child index, so text nodes leave gaps. Only the
                    // relative order matters to getSorted.
                    dd.sort = i;
                    dataDefsById.put(dd.getId(), dd);
                }
            }
            
        }
        Node spectypes = ReqIFModel.getFirstChild(content, "SPEC-TYPES");
        nl = spectypes.getChildNodes();
        for(int i = 0; i<nl.getLength(); ++i) {
            Node nd = nl.item(i);
            String name = nd.getNodeName();
            if(name!=null) {
                // The three prefixes cannot overlap: "SPECIFICATION" lacks the hyphen after
                // "SPEC". Each tag, such as SPEC-OBJECT-TYPE, therefore lands in one registry at
                // most.
                if(name.startsWith("SPECIFICATION")) {
                    SpecificationType st = SpecificationType.load(nd, this);
                    specificationTypeById.put(st.getId(), st);
                }
                if(name.startsWith("SPEC-OBJECT")) {
                    SpecObjectType sot = SpecObjectType.load(nd, this);
                    specObjectTypesById.put(sot.getId(), sot);
                }
                if(name.startsWith("SPEC-RELATION")) {
                    SpecRelationType sot = SpecRelationType.load(nd, this);
                    specRelationTypesById.put(sot.getId(), sot);
                }
            }
            
        }
        Node specobjects = ReqIFModel.getFirstChild(content, "SPEC-OBJECTS");
        nl = specobjects.getChildNodes();
        for(int i = 0; i<nl.getLength(); ++i) {
            Node nd = nl.item(i);
            String name = nd.getNodeName();
            if(name!=null&&name.startsWith("SPEC-OBJECT")) {
                // Every object is loaded as a DoorsSpecObject. It gets its child index as sort and
                // the next maxind as ind, so saveDoors writes it back in file order.
                SpecObject so = DoorsSpecObject.load(nd, this);
                so.sort = i;
                objectById.put(so.getId(), so);
                ind.put(so.getId(), maxind++);
            }
        }
        Node specrelations = ReqIFModel.getFirstChild(content, "SPEC-RELATIONS");
        // SPEC-RELATIONS is optional, unlike the sections before it.
        if(specrelations!=null) {
            nl = specrelations.getChildNodes();
            for(int i = 0; i<nl.getLength(); ++i) {
                Node nd = nl.item(i);
                String name = nd.getNodeName();
                if(name!=null&&name.startsWith("SPEC-RELATION")) {
                    // A relation that throws a RuntimeException while loading is logged and
                    // dropped, and the remaining relations still load.
                    try {
                    SpecRelation so = SpecRelation.load(nd, this);
                    so.sort = i;
                    specRelationById.put(so.getId(), so);
                    }catch(RuntimeException re) {
                        RLogger.logInfo("ERROR: "+re.getMessage());
                    }
                }
            }
        }
        Node specifications = ReqIFModel.getFirstChild(content, "SPECIFICATIONS");
        nl = specifications.getChildNodes();
        for(int i = 0; i<nl.getLength(); ++i) {
            Node nd = nl.item(i);
            String name = nd.getNodeName();
            if(name!=null&&name.startsWith("SPECIFICATION")) {
                // Specifications get no sort value; saveDoors writes them in map order.
                Specification so = Specification.load(nd, this);
                specificationsById.put(so.getId(), so);
            }
        }
        // SPEC-RELATION-GROUPS is optional as well.
        Node specrelgroups = ReqIFModel.getFirstChild(content, "SPEC-RELATION-GROUPS");
        if(specrelgroups!=null) {
            nl = specrelgroups.getChildNodes();
            for(int i = 0; i<nl.getLength(); ++i) {
                Node nd = nl.item(i);
                String name = nd.getNodeName();
                if(name!=null&&name.startsWith("SPEC-GROUP")) {
                    SpecGroup so = SpecGroup.load(nd, this);
                    specRelationGroupsById.put(so.getId(), so);
                }
            }
        }
        // TOOL-EXTENSIONS is searched under the root, not under CORE-CONTENT. When it is absent,
        // ext keeps its prior value and getDoorsExt builds defaults on demand.
        Node toolexts = ReqIFModel.getFirstChild(root, ToolExtensions.TAG);

        if(toolexts!=null) {
            ext = ToolExtensions.load(this, toolexts);
        }
    }
 
    
   
    
    /**
     * Builds a new namespace-aware document from the registries. Sections are emitted in a fixed
     * order: header, datatypes, spec types, objects, relations, specifications, groups,
     * extensions. Precondition: loadDoors has run, since attrs and nameSpaceToURI are read
     * unguarded.
     */
    public Document saveDoors() { //TODO remove doors special
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        try {
            dbf.setNamespaceAware(true);
            // The builder is replaced on every call and kept for getBuilder. If configuration
            // fails, the previous builder (possibly null) is used.
            builder = dbf.newDocumentBuilder();
        } catch(ParserConfigurationException e) {
            e.printStackTrace();
        }
        DOMImplementation domImplementation = builder.getDOMImplementation();
        // The root is created in the URI recorded for the default namespace; the empty prefix
        // keeps the tag unprefixed.
        Document doc = domImplementation.createDocument(nameSpaceToURI.get("xmlns"), "REQ-IF", null);
        doc.setXmlStandalone(true);
        Element root = doc.getDocumentElement();
        root.setPrefix("");
        // Non-namespace root attributes are restored with their recorded prefix when one exists.
        // For example, ("xsi", value) under key "schemaLocation" becomes xsi:schemaLocation.
        for(String s : attrs.keySet()) {
            if(!nameSpaceToURI.containsKey(s)) {
                if(attrs.get(s).getFirst()!=null&&!attrs.get(s).getFirst().isEmpty()) {
                    root.setAttribute(attrs.get(s).getFirst()+":"+s, attrs.get(s).getSecond());
                } else {
                    root.setAttribute(s, attrs.get(s).getSecond());
                }
            }
        }
        // A null, empty or "xmlns" key writes the default xmlns declaration from the "xmlns"
        // entry; any other key becomes xmlns:key.
        for(String s : nameSpaceToURI.keySet()) {
            if(s==null||s.equals("xmlns")||s.equals("")) {
                root.setAttribute("xmlns", nameSpaceToURI.get("xmlns"));
            } else {
                root.setAttribute("xmlns:"+s, nameSpaceToURI.get(s));
            }
        }
        
        // THE-HEADER is always emitted, even when no header was loaded or created.
        Node head = doc.createElement("THE-HEADER");
        root.appendChild(head);
        if(header!=null) {
            header.save(head, doc, this);
        }
        
        Node core = doc.createElement("CORE-CONTENT");
        root.appendChild(core);
        
        
        Node content = doc.createElement("REQ-IF-CONTENT");
        core.appendChild(content);
        
        Node datatypes = doc.createElement("DATATYPES");
        content.appendChild(datatypes);
        // Datatypes are written in ascending sort order, which reproduces their file order for
        // loaded definitions.
        for(DatatypeDefinition dd : getSorted(dataDefsById.values())) {
            dd.save(datatypes, doc, this);
        }
        Node spectypes = doc.createElement("SPEC-TYPES");
        content.appendChild(spectypes);
        // Specification types are written unsorted, then object types and relation types each in
        // sort order, so SPEC-TYPES is grouped by kind.
        for(SpecificationType st : specificationTypeById.values()) {
            st.save(spectypes, doc, this);
        }
        for(SpecObjectType st : getSorted(specObjectTypesById.values())) {
            st.save(spectypes, doc, this);
        }
        for(SpecRelationType st : getSorted(specRelationTypesById.values())) {
            st.save(spectypes, doc, this);
        }
        Node specobjects = doc.createElement("SPEC-OBJECTS");
        content.appendChild(specobjects);
        List<SpecObject> sos = new ArrayList<>(objectById.values());
        // Objects that both have ind numbers are ordered by them: loaded ones keep file order, and
        // created ones follow in creation order. Any pair where one side lacks an ind falls back
        // to comparing id strings.
        Collections.sort(sos, new Comparator<SpecObject>() {
            
            @Override
            public int compare(SpecObject o1, SpecObject o2) {
                if(ind.containsKey(o1.getId())&&ind.containsKey(o2.getId())) {
                    return ind.get(o1.getId()).compareTo(ind.get(o2.getId()));                    
                }
                return o1.getId().compareTo(o2.getId());
            }
        });
        for(SpecObject so : sos) {
            so.save(specobjects, doc, this);
        }
        // SPEC-RELATIONS and SPEC-RELATION-GROUPS are only emitted when non-empty, matching
        // loadDoors treating them as optional. SPECIFICATIONS is always emitted.
        if(specRelationById.values().size()>0) {
            Node specrelations = doc.createElement("SPEC-RELATIONS");
            content.appendChild(specrelations);
            for(SpecRelation sr : getSorted(specRelationById.values())) {
                sr.save(specrelations, doc, this);
            }
        }
        Node specifications = doc.createElement("SPECIFICATIONS");
        content.appendChild(specifications);
        for(Specification so : specificationsById.values()) {
            so.save(specifications, doc, this);
        }
        
        if(specRelationGroupsById.values().size()>0) {
            Node specrelgroups = doc.createElement("SPEC-RELATION-GROUPS");
            content.appendChild(specrelgroups);
            for(SpecGroup srg : specRelationGroupsById.values()) {
                srg.save(specrelgroups, doc, this);
            }
        }
        // Extensions are appended to the root after CORE-CONTENT, mirroring where loadDoors looks
        // for them.
        if(ext!=null) {
            ext.save(root, doc, this);
        }
        return doc;
    }
        
        
        
    /**
     * Copies the values into a new list and sorts it ascending by sort, so the registry is not
     * touched. Collections.sort is stable, so definitions with equal sort keep the collection's
     * iteration order.
     */
    protected static <T extends ReqIFDefinition> List<T> getSorted(Collection<T> values) {
        List<T> sorted = new ArrayList<T>(values);
        Collections.sort(sorted, new Comparator<T>() {
            
            @Override
            public int compare(T o1, T o2) {
                return Integer.compare(o1.sort, o2.sort);
            }
        });
        return sorted;
    }


    public Document convertCatalogToDocument(TreeDB db, Map<UUID, String> reqtodoors, String path) {
        return null;
    }




    /**
     * Picks a loader by tag prefix. The two specific ATTRIBUTE-VALUE- tags must be tested before
     * the generic "ATTRIBUTE-VALUE-" branch, since they also start with it. Unknown or null tags
     * yield null.
     */
    public static Object loadUValue(Node node, SpecObjectType sot) { //TODO interface
        String name = node.getNodeName();
        if(name!=null) {
            
            if(name.startsWith("ENUM")) {
                return EnumValue.load(node);
            }
            if(name.startsWith("ATTRIBUTE-VALUE-ENUMERATION")) {
                return EnumAttributeValue.load(node, sot);
            }
            if(name.startsWith("ATTRIBUTE-VALUE-XHTML")) {
                return XHTMLAttributeValue.load(node, sot);
            }
            if(name.startsWith("ATTRIBUTE-VALUE-")) {
                return DefaultAttributeValue.load(node, sot);
            }
        }
        return null;
    }


    /**
     * Narrows loadUValue's result; anything that is not an AbstractAttributeValue, including null,
     * becomes null.
     */
    public static AbstractAttributeValue loadValue(Node node, SpecObjectType sot) {
        Object def = loadUValue(node, sot);
        if(def instanceof AbstractAttributeValue) {
            return (AbstractAttributeValue)def;
        }
        return null;
    }


    /**
     * Returns the first match across object types in HashMap order. If several types define the
     * same ref, which one wins is not fixed.
     */
    public AttributeDefinition locateAttributeDefinition(String ref) {
        for(SpecObjectType sot : specObjectTypesById.values()) {
            AttributeDefinition ad = sot.getAttributeDefinition(ref);
            if(ad!=null) {
                return ad;
            }
        }
        return null;
    }


    /**
     * Returns a fresh snapshot set; adding to or removing from it does not change the model.
     */
    public Set<Specification> getSpecifications() {
        Set<Specification> specs = new HashSet<>();
        for(Specification s : specificationsById.values()) {
            specs.add(s);
        }
        return specs;
    }


    public Set<SpecObjectType> getSpecObjectTypes() {
        Set<SpecObjectType> sots = new HashSet<>();
        for(SpecObjectType sot : specObjectTypesById.values()) {
            sots.add(sot);
        }
        return sots;
    }


    public String getPath() {
        return path;
    }


    /**
     * Only objects reachable through some specification's getSpecObjects are searched. A match
     * needs the object's type id to equal id exactly.
     */
    public Set<SpecObject> getSpecObjectsByType(String id) {
        Set<SpecObject> set = new HashSet<>();
        for(Specification s : getSpecifications()) {
            for(SpecObject so : s.getSpecObjects()) {
                if(so.definition.getId().equals(id)) {
                    set.add(so);
                }
            }
        }
        return set;
    }


    /**
     * Returns the registry's live values view, not a copy.
     */
    public Collection<DatatypeDefinition> getDatatypes() {
        return dataDefsById.values();
    }

    /**
     * Shared by all instances; each constructor call points it at a new temp file.
     */
    private static File mappingFile = null;


    /**
     * Overwrites the mapping file with one "uuid|value" line per entry. Values may contain '|'
     * because loadMapping splits on the first one only. Errors are printed, not thrown.
     */
    public static void saveMapping(Map<UUID, String> dids) {
        FileWriter fw = null;
        BufferedWriter bos = null;
        
                try {
                    fw = new FileWriter(mappingFile);
                    bos = new BufferedWriter(fw);
                    
                    for(UUID uid : dids.keySet()) {
                        bos.write(uid.toString()+"|"+dids.get(uid));
                        bos.newLine();
                    }             
                } catch(IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing the BufferedWriter flushes buffered lines before the underlying
                        // FileWriter is closed.
                        if(bos!=null) bos.close();
                        if(fw != null) fw.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
        
        
        
    }


    /**
     * Parses lines written by saveMapping, splitting at the first '|'. For example, "<uuid>|42"
     * maps that UUID to "42". Lines without '|' are skipped. A missing file prints its error and
     * returns an empty map.
     */
    public static HashMap<UUID, String> loadMapping() {
        HashMap<UUID, String> map = new HashMap<>();
        try {
            FileReader fr = new FileReader(mappingFile);
            BufferedReader br = new BufferedReader(fr);
            while(br.ready()) {
                String s = br.readLine();
                int pos = s.indexOf("|");
                if(pos>-1) {
                    UUID uid = UUID.fromString(s.substring(0, pos));
                    map.put(uid, s.substring(pos+1));
                    
                }
                
            }
            
            
            br.close();
            fr.close();
            
        } catch(IOException e) {
            e.printStackTrace();
        }
        return map;
        
    }
    
    /**
     * Bit flags for buildOriginMaps that can be combined; 3 enables both ForeignID and Origin
     * matching.
     */
    public static int FOREIGN = 1;
    public static int ORIGIN = 2;


    /**
     * Runs the per-specification mapping for each specification and tree pair.
     */
    public void buildOriginMaps(Map<Specification, TreeDB> specDbs, int flags) {
        for(Specification s : specDbs.keySet()) {
            TreeDB db = specDbs.get(s);
            buildOriginMaps(s, db, flags);
        }
        
    }


    /**
     * Rebuilds both mappings for this tree's root. It first seeds them with the requirement type
     * root linked to the specification id, then maps nodes to spec objects. ForeignID matching is
     * tried first, when FOREIGN is set, and Origin matching second, when ORIGIN is set and no
     * match was found.
     */
    public void buildOriginMaps(Specification s, TreeDB db, int flags) {
        UUID rid = db.getRootNode().getUUId();
        TreeNode reqroot = db.getNode(Requirement.getTypeRootQId());
        rdoorsMapping.put(rid, new HashMap<String, UUID>());
        doorsMapping.put(rid, new HashMap<UUID, String>());
        doorsMapping.get(rid).put(reqroot.getUUId(), s.getId());
        rdoorsMapping.get(rid).put(s.getId(), reqroot.getUUId());
        Map<String, UUID> ids = new HashMap<>(); 
        Map<UUID,String> dids = new HashMap<>();
        Map<UUID, Date> lmod = new HashMap<>();
        {
            //TODO clean doors blacklist?
            DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(reqroot);
            Iterator<TreeNode> it = dftw.iterator();
            // The flag test guards only the while loop; without FOREIGN, ids stays empty.
            if((flags&FOREIGN) == FOREIGN) 
            while(it.hasNext()) {
                TreeNode node = it.next();
                Attribute a = node.attrs().getAttribute("ForeignID");
                if(a!=null) {
                    String val = a.getValue().toString();
                    if(val!=null) {
                        UUID uid = node.getUUId();
                        ids.put(val,uid);
                        
                    }
                    
                }
                
            }
        }
        
        for(SpecObject so : s.getSpecObjects()) {
            AbstractAttributeValue id = so.getAttributeValueByName("ReqIF.ForeignID");
            UUID map = null;
            // Objects listed as deleted are never matched, neither by ForeignID here nor by Origin
            // below.
            if(id!=null && !getDeleted().contains(so)&& (flags&FOREIGN)==FOREIGN) {
                String sid = id.getString();
                if(sid!=null&&ids.containsKey(sid)) {
                    map = ids.get(sid);  
                    dids.put(map, sid);
                }
                
            }
            // Origin fallback. A value without '|' is resolved in one lookup that accepts the
            // qualified id, UUID or UV path forms. Otherwise the parts are tried in the order
            // uuid, qualified id, UV path. For example, "i:<uuid>|q:a.b" falls back to "a.b" only
            // when the UUID lookup returns null.
            if(map==null && (flags&ORIGIN)==ORIGIN) {
                AbstractAttributeValue or = so.getAttributeValueByName("Origin");
                if(or!=null&&!getDeleted().contains(so)) {
                    String val = or.getString();
                    TreeNode node = null;
                    String uuid = null;
                    if(!val.contains("|")) {
                        node = db.getNode(or.getString(), Path.QID|Path.UUID|Path.UV);
                    } else {
                        // '|'-separated parts: "i:" uuid, "u:" UV path, "q:" qualified id
                        String[] prs = val.split("\\|");
                        String uvid = null;
                        String qid = null;
                        for(String i : prs) {
                            if(i.startsWith("i:")) {
                                uuid = i.substring(2);
                            } else if(i.startsWith("u:")) {
                                uvid = i.substring(2);
                            } else if(i.startsWith("q:")) {
                                qid = i.substring(2);
                            } 
                        }
                        if(uuid!=null) {
                            node = db.getNode(UUID.fromString(uuid));
                        }
                        if(node==null&&qid!=null) {
                            node = db.getNode(qid, Path.QID);
                        }
                        if(node==null&&uvid!=null) {
                            // A path that fails to resolve leaves the list empty and node null.
                            // When several nodes resolve, the first is taken.
                            List<TreeNode> nodes = Collections.emptyList();
                            try {
                                nodes = db.getLinkResolver().resolvePath(null, null, db, uvid, Path.UV);
                            } catch(NodeNotFoundException e) {
                            }
                            if(nodes.size()>0) {
                                node = nodes.get(0);   
                            }
                        }
                    }
                    if(id!=null) {//cannot generate id without soft id
                        if(node!=null) {
                            map = node.getUUId();
                            dids.put(map, id.getString());
                        } else {
                            if(uuid!=null) {
                                dids.put(UUID.fromString(uuid), id.toString());
                            }
                            
                            RLogger.logInfo("INFO: "+or.getString()+" was not found, id note added");
                        }
                    }
                }
            }
            // An unparsable last-change value prints its error and leaves late null.
            if(map!=null) {
                boolean add = true;
                Date late= null;
                try {
                    late = AttributeType.DATE_FORMAT.parse(so.getLastChange());
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // When the node is already mapped, this later object still replaces it in
                // doorsMapping. The earlier object's reverse entry is dropped only if this object
                // has no parsable date or its date is earlier than the recorded one.
                if(doorsMapping.get(rid).containsKey(map)) {
                    RLogger.logInfo("origin duplication! "+map);
                    Date oldlast = lmod.get(map);
                    if(late==null||(oldlast!=null&&late.getTime()< oldlast.getTime())) {
                        rdoorsMapping.get(rid).remove(doorsMapping.get(rid).get(map));
                        add = true;
                    }
                    
                }
                if(add) {
                    doorsMapping.get(rid).put(map,so.getId());
                    rdoorsMapping.get(rid).put(so.getId(),map);
                    lmod.put(map,late);
                }
            }
        }
        for(UUID su : doorsMapping.get(rid).keySet()) {
            String val = doorsMapping.get(rid).get(su);
            ReqIFDefinition definition = getObject(val);
            if(definition instanceof SpecObject) {
                SpecObject so = (SpecObject)definition;
                AbstractAttributeValue aav = so.getAttributeValueByName("ReqIF.ForeignID");
                if(aav!=null) {
                    dids.put(su,aav.getString());
                    
                }
            }
        }
    }


    /**
     * Resolves an id against the registries in order: specifications first, then spec objects.
     * Returns null when no branch produces a value.
     */
    private ReqIFDefinition getObject(String val) {
        if(specificationsById.containsKey(val)) {
            return specificationsById.get(val);
        }
        if(objectById.containsKey(val)) {
            return objectById.get(val);
        }
        if(specRelationById.containsKey(val)) {
            return specificationsById.get(val);
        }
        return null;
    }


    /**
     * Returns null for a tree whose root has not been through buildOriginMaps.
     */
    public Map<UUID, String> getMapping(TreeDB db) {
        return doorsMapping.get(db.getRootNode().getUUId());
    }

    /**
     * Node UUID to ForeignID string for every mapped spec object, skipping null values and "0".
     * Specification entries, such as the seeded root link, are left out. Precondition:
     * buildOriginMaps has run for this tree.
     */
    public Map<UUID, String> getFidMapping(TreeDB db) {
        UUID rid = db.getRootNode().getUUId();
        Map<UUID, String> ret = new HashMap<>();
        for(UUID uid : getMapping(db).keySet()) {
            ReqIFDefinition definition = getObject(getMapping(db).get(uid));
            if(definition!=null&&definition instanceof SpecObject) {
                SpecObject so = (SpecObject)definition;
                AbstractAttributeValue aav = so.getAttributeValueByName("ReqIF.ForeignID");
                if(aav!=null) {
                    String val = aav.getString();
                    if(val!=null&&!val.equals("0")) {
                        ret.put(uid, val);
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Builds a default extension set when none was loaded, then looks up the DOORSToolExtension by
     * its tag. Later calls reuse the same ext.
     */
    public DOORSToolExtension getDoorsExt() {
        if(ext==null) {
            ext = createToolsExtensions();
        }
        return (DOORSToolExtension)ext.getExtension(DOORSToolExtension.TAG);
    }


    /**
     * Default extension: an empty module list under a fresh "_"-prefixed id, empty type and
     * read-only registries, fixed application info stamped with the current time, and an empty
     * deleted list.
     */
    private ToolExtensions createToolsExtensions() {
        ToolExtensions te = new ToolExtensions();
        DOORSToolExtension ste = new DOORSToolExtension();
        te.exts.add(ste);
        ste.tex = new TypeExtensions();
        ste.drifd = new DoorsRIFDefinition(new ArrayList<ModuleDefinition>(), "_"+UUID.randomUUID().toString());
        ste.ai = new ApplicationInfo();
        ste.ai.map.put("VERSION", "9.4.0.1");
        ste.ai.map.put("DOORS-REQ-IF-VERSION", "4");
        ste.ai.map.put("BUILD-NUMBER", "4");
        ste.ai.map.put("BUILD-DATE", getTime());
        ste.rao = new ReadOnlyAttributes();
        ste.setDeleted(new Deleted());

        return te;
    }


    /**
     * Returns a new copy on each call, so callers in loops such as buildOriginMaps build a fresh
     * set per object.
     */
    public Set<SpecObject> getDeleted() {
        DOORSToolExtension dte = getDoorsExt();
        return new HashSet<>(dte.getDeleted().getDeleted());
    }


    public void registerDeleted(SpecObject so) {
        getDoorsExt().getDeleted().addDeleted(so);
    }


    public Map<String, UUID> getRMapping(TreeDB db) {
       return rdoorsMapping.get(db.getRootNode().getUUId());
    }


    public Set<SpecGroup> getSpecGroups() {
        return new HashSet<>(specRelationGroupsById.values());
    }


    /**
     * The resulting model has no root attributes or namespace table, so saveDoors cannot run on it
     * until loadDoors has.
     */
    public static ReqIFModel createEmpty(String path) {
        return new ReqIFModel(path);
    }



    /**
     * Default-namespace names map to null; other prefixes come from the table built by loadDoors.
     */
    public String getNamespaceURI(String prefix) {
        if(prefix==null||prefix.equals("")||prefix.equals("xmlns")) {
            return null;
        }
        
        return nameSpaceToURI.get(prefix);
    }


    protected DocumentBuilder getBuilder() {
        return builder;
    }


    public Set<SpecRelation> getSpecRelations() {
        Set<SpecRelation> rels = new HashSet<>();
        for(SpecRelation sr : specRelationById.values()) {
            rels.add(sr);
        }
        return rels;
    }


    public AttributeDefinition getAttributeDef(String name) {
        for(SpecObjectType sot : getSpecObjectTypes()) {
            AttributeDefinition ad = sot.getAttributeDefinition(name);
            if(ad!=null) {
                return ad;
            }
        }
        return null;
    }


    public void setPath(String newPath) {
        path = newPath;
        
    }


    public void registerSpecificationType(SpecificationType st) {
        specificationTypeById.put(st.getId(), st);
    }


    public void registerSpecification(Specification st) {
        specificationsById.put(st.getId(), st);
        
    }


    public void registerSpecObjectType(SpecObjectType sot) {
        specObjectTypesById.put(sot.getId(), sot);
        
    }


    public void setOldPath(String newPath) {
        oldpath = newPath;
    }

    public String getOldPath() {
        return oldpath;
    }


    public Collection<SpecObject> getSpecObjects() {
        return objectById.values();
    }


    public void addIgnoreSave(String id) {
        ignoreSave.add(id);
        
    }


    /**
     * After this runs, every ancestor of an object outside ignoreSave is also outside it.
     */
    public void propogateNotIgnore(Specification spec) {
        SpecHierarchyContainer shc = spec.getChildren();
        forceRecNI(null, shc);
    }


    /**
     * Post-order recursion that returns true when so or any descendant is not ignored, and
     * un-ignores so in that case. Example: ignored A with non-ignored child B returns true from B,
     * so A is removed from ignoreSave. The recursive call comes before the test, so all children
     * are visited. The top call passes null and removes nothing itself.
     */
    private boolean forceRecNI(SpecObject so, SpecHierarchyContainer shc) {
        boolean b = so!=null?!ignoreSave.contains(so.getId()):false;
        if(shc!=null) {
            for(SpecHierarchy sh : shc) {
                if(forceRecNI(sh.getSpecObject(), sh.children)) {
                    b = true;
                }
            }
        }
        if(b&&so!=null) {
            ignoreSave.remove(so.getId());
        }
        
        
        
        return b;
    }

    
    /**
     * True while no specification has been loaded or created.
     */
    public boolean isIncorrect() {
        return specificationsById.size()<1;
    }


    /**
     * Each call creates its own fresh datatypes, each registered in dataDefsById, so every new
     * object type adds a full datatype set. Typed datatypes also get an XML Schema type extension.
     * Every attribute is passed as read-only, so all land in the extension's read-only list. The
     * type is registered only at the end.
     */
    public SpecObjectType createObjectType() {
        Map<String, Pair<String, String>> attrs = new HashMap<>();
        attrs.put(SpecRelationType.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        attrs.put(SpecRelationType.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        SpecObjectType srt = new SpecObjectType(attrs);

        DatatypeDefinition intdef = createDatatypeDefinition("INTEGER", "Integer", "http://www.w3.org/2001/XMLSchema#int");        
        DatatypeDefinition datedef = createDatatypeDefinition("DATE", "Date", "http://www.w3.org/2001/XMLSchema#dateTime");
        DatatypeDefinition stringdef = createDatatypeDefinition("XHTML", "String", "http://www.w3.org/2001/XMLSchema#string");
        DatatypeDefinition createdthru = createDatatypeDefinition("ENUMERATION", "Mapping", null);
        // Kept so that ReqIF.ForeignCreatedThru can use it as its default value below.
        EnumValue mane = createEnumValue("Manual Input", "0", "", "");
        createdthru.addValue(mane, 0);
        createdthru.addValue(createEnumValue("Extracting", "1", "", ""), 1);
        createdthru.addValue(createEnumValue("Copying", "2", "", ""), 2);
        DatatypeDefinition booleandef = createDatatypeDefinition("BOOLEAN", "Boolean", null);
        DatatypeDefinition tbb = createDatatypeDefinition("ENUMERATION", "TableEdgeType", null);
        tbb.addValue(createEnumValue("TableBorderNone", "0", "", ""), 0);
        tbb.addValue(createEnumValue("TableBorderFull", "0", "", ""), 1);
        tbb.addValue(createEnumValue("TableBorderDotted", "0", "", ""), 2);
        DatatypeDefinition tca = createDatatypeDefinition("ENUMERATION", "TableCellAlign", null);
        tca.addValue(createEnumValue("CellLeft", "0", "", ""), 0);
        tca.addValue(createEnumValue("CellRight", "0", "", ""), 1);
        tca.addValue(createEnumValue("CellCenter", "0", "", ""), 2);
        tca.addValue(createEnumValue("CellFull", "0", "", ""), 2);
        DatatypeDefinition tt = createDatatypeDefinition("ENUMERATION", "TableType", null);
        // Kept as the default value for the TableType attribute.
        EnumValue tn = createEnumValue("TableNone", "0", "", ""); 
        tt.addValue(tn, 0);
        tt.addValue(createEnumValue("TableBase", "0", "", ""), 1);
        tt.addValue(createEnumValue("TableRow", "0", "", ""), 2);
        tt.addValue(createEnumValue("TableCell", "0", "", ""), 2);
        
        // Defaults are set after creation by replacing defvalues with a one-item list: Manual
        // Input here, "false" for the OLE and Picture flags, and TableNone for TableType.
        createAttributeDefinition(srt, intdef, "ReqIF.ForeignID", "System Attribute", true);
        createAttributeDefinition(srt, datedef, "ReqIF.ForeignCreatedOn", "System Attribute", true);   
        AttributeDefinition ad = createAttributeDefinition(srt, createdthru, "ReqIF.ForeignCreatedThru", "System Attribute", true);
        ad.defvalues = new LinkedList<>();
        ad.defvalues.add(new EnumAttributeValue(ad, new EnumValueRef(mane)));
        createAttributeDefinition(srt, stringdef, "ReqIF.Description", "System Attribute", true);
        createAttributeDefinition(srt, datedef, "Last Modified On", "System Attribute", true);   
        createAttributeDefinition(srt, stringdef, "ReqIF.Name", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "ReqIF.ChapterName", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "ReqIF.Text", "System Attribute", true);
        ad = createAttributeDefinition(srt, booleandef, "OLE", "System Attribute", true); 
        ad.defvalues = new LinkedList<>();
        ad.defvalues.add(new DefaultAttributeValue(ad, "BOOLEAN", "false"));
        ad = createAttributeDefinition(srt, booleandef, "OLEIconic", "System Attribute", true); 
        ad.defvalues = new LinkedList<>();
        ad.defvalues.add(new DefaultAttributeValue(ad, "BOOLEAN", "false"));
        ad = createAttributeDefinition(srt, booleandef, "Picture", "System Attribute", true); 
        ad.defvalues = new LinkedList<>();
        ad.defvalues.add(new DefaultAttributeValue(ad, "BOOLEAN", "false"));
        createAttributeDefinition(srt, stringdef, "PictureName", "System Attribute", true);
        createAttributeDefinition(srt, intdef, "PictureNum", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "ReqIF.Prefix", "System Attribute", true);
        createAttributeDefinition(srt, tbb, "TableBottomBorder", "System Attribute", true);
        createAttributeDefinition(srt, tca, "TableCellAlign", "System Attribute", true);
        createAttributeDefinition(srt, intdef, "TableCellWidth", "System Attribute", true);
        createAttributeDefinition(srt, booleandef, "TableChangeBars", "System Attribute", true);
        createAttributeDefinition(srt, tbb, "TableLeftBorder", "System Attribute", true);
        createAttributeDefinition(srt, booleandef, "TableLinkIndicators", "System Attribute", true);
        createAttributeDefinition(srt, tbb, "TableRightBorder", "System Attribute", true);
        createAttributeDefinition(srt, booleandef, "TableShowAttrs", "System Attribute", true);
        createAttributeDefinition(srt, booleandef, "TableShowBookform", "System Attribute", true);
        createAttributeDefinition(srt, booleandef, "TableShowWide", "System Attribute", true);
        createAttributeDefinition(srt, tbb, "TableTopBorder", "System Attribute", true);
        ad = createAttributeDefinition(srt, tt, "TableType", "System Attribute", true);
        ad.defvalues = new LinkedList<>();
        ad.defvalues.add(new EnumAttributeValue(ad, new EnumValueRef(tn)));
        

        specObjectTypesById.put(srt.getId(), srt);
        return srt;
    }


    /**
     * Same pattern as createObjectType, with its own fresh datatypes and relation-specific
     * attributes. Passing a SpecRelationType to createAttributeDefinition requires it to be a
     * SpecObjectType subtype.
     */
    public SpecRelationType createRelationType() {
        Map<String, Pair<String, String>> attrs = new HashMap<>();
        attrs.put(SpecRelationType.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        attrs.put(SpecRelationType.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        SpecRelationType srt = new SpecRelationType(attrs);
        createAttributeDefinition(srt, createDatatypeDefinition("INTEGER", "Integer", "http://www.w3.org/2001/XMLSchema#int"), "ReqIF.ForeignID", "System Attribute", true);
        
        DatatypeDefinition datedef = createDatatypeDefinition("DATE", "Date", "http://www.w3.org/2001/XMLSchema#dateTime");
        DatatypeDefinition stringdef = createDatatypeDefinition("XHTML", "String", "http://www.w3.org/2001/XMLSchema#string");
        DatatypeDefinition mappingdef = createDatatypeDefinition("ENUMERATION", "Mapping", null);
        mappingdef.addValue(createEnumValue("Many-to-Many", "0", "", ""), 0);
        mappingdef.addValue(createEnumValue("Many-to-One", "0", "", ""), 1);
        mappingdef.addValue(createEnumValue("One-to-Many", "0", "", ""), 2);
        mappingdef.addValue(createEnumValue("One-to-One", "0", "", ""), 3);
        
        createAttributeDefinition(srt, datedef, "ReqIF.ForeignCreatedOn", "System Attribute", true);   
        createAttributeDefinition(srt, stringdef, "ReqIF.Description", "System Attribute", true);
        
        createAttributeDefinition(srt, datedef, "Last Modified On", "System Attribute", true);   
        createAttributeDefinition(srt, mappingdef, "Mapping", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "ReqIF.Name", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "ReqIF.Prefix", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "Source", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "Source Index", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "Target", "System Attribute", true);
        createAttributeDefinition(srt, stringdef, "Target Index", "System Attribute", true);
        specRelationTypesById.put(srt.getId(), srt);
        return srt;
    }


    /**
     * Builds an enumeration literal whose name is also used as its LONG-NAME. The three av strings
     * become its embedded value.
     */
    private EnumValue createEnumValue(String name, String avkey, String avother, String avval) {
        Map<String, Pair<String, String>> attrs = new HashMap<>();
        attrs.put(SpecRelationType.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        attrs.put(SpecRelationType.NAME_PARAM, new Pair<String, String>(null, name));
        attrs.put(SpecRelationType.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        attrs.put("LONG-NAME", new Pair<String, String>(null, name));
        EmbeddedValue aev = new EmbeddedValue(avkey, avother, avval);
        return new EnumValue(attrs, aev);
    }


    /**
     * The definition is registered immediately. A non-null sameas records a type extension linking
     * it to that schema type, creating the extension set if needed.
     */
    private DatatypeDefinition createDatatypeDefinition(String type, String name, String sameas) {
        Map<String, Pair<String, String>> attrs = new HashMap<>();
        attrs.put(SpecRelationType.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        attrs.put(SpecRelationType.NAME_PARAM, new Pair<String, String>(null, name));
        attrs.put(SpecRelationType.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        attrs.put("LONG-NAME", new Pair<String, String>(null, name));
        DatatypeDefinition dd = new DatatypeDefinition(attrs, type);
        dataDefsById.put(dd.getId(), dd);
        if(sameas!=null) {
            DOORSToolExtension dte = getDoorsExt();
            if(dte==null) {
               throw new RuntimeException("TODO create extensions"); 
            }
            if(dte.tex==null) {
                dte.tex = new TypeExtensions();
            }
            dte.tex.defs.add(new AttributeDefExtension(dd, sameas));
        }
        return dd;
    }


    /**
     * The extension is fetched before the definition is built, so calling this always ensures ext
     * exists. Read-only definitions are added to the extension's read-only list, which is created
     * on first use.
     */
    private AttributeDefinition createAttributeDefinition(SpecObjectType srt, DatatypeDefinition datatypeDefinition, String name, String desc, boolean readonly) {
        Map<String, Pair<String, String>> attrs = new HashMap<>();
        attrs.put(SpecRelationType.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        attrs.put(SpecRelationType.NAME_PARAM, new Pair<String, String>(null, name));
        attrs.put(SpecRelationType.ATTR_DESC, new Pair<String, String>(null, desc));
        attrs.put("IS_EDITABLE", new Pair<String, String>(null, "true"));
        attrs.put(SpecRelationType.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        DOORSToolExtension dte = getDoorsExt();
        AttributeDefinition ad = new AttributeDefinition(datatypeDefinition, attrs, datatypeDefinition.suffix); 
        srt.addAttributeDefinition(ad);
        if(dte!=null) {
            if(readonly) {
                if(dte.rao==null) {
                   dte.rao = new ReadOnlyAttributes(); 
                }
                dte.rao.defs.add(ad);
            }
        }
        return ad;
    }


    /**
     * Reuses whichever specification type the map iterates first, or creates one when none exists.
     * Each new specification also gets a relation group and a module entry in the extension.
     */
    public Specification createSpecification(String name) {
        SpecificationType st = null;
        Iterator<SpecificationType> it = specificationTypeById.values().iterator();
        if(it.hasNext()) {
            st = it.next();
        }
        if(st==null) {
            Map<String, Pair<String, String>> sattrs = new HashMap<>();
            sattrs.put(SpecObject.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
            sattrs.put(SpecObject.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
            st = new SpecificationType(sattrs);
            specificationTypeById.put(st.getId(), st);
        }
        Map<String, Pair<String, String>> sattrs = new HashMap<>();
        sattrs.put(SpecObject.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        sattrs.put(SpecObject.NAME_PARAM, new Pair<String, String>(null, name));
        sattrs.put(SpecObject.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        Specification s = new Specification(sattrs, st);
        specificationsById.put(s.getId(), s);
        // The group shares the specification's id; createSpecObject finds a specification's group
        // by that id.
        createSpecGroup(s.getId(), name+"_refs");
        getDoorsExt().drifd.modules.add(new ModuleDefinition("DDC_FULL_MODULE", s));
        return s;
    }


    /**
     * Creates a header with a fresh id and fixed tool id strings, stores it in the header field
     * and returns it. The title embeds the current time.
     */
    private ReqIFHeader createHeader() {
        Map<String, Pair<String, String>> sattrs = new HashMap<>();
        sattrs.put(SpecObject.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID().toString()));
        header = new ReqIFHeader(sattrs);
        
        header.map.put(ReqIFHeader.KEY_REQTOOLID, "Requality");
        header.map.put(ReqIFHeader.KEY_TOOLVERSION, "1.0");
        header.map.put(ReqIFHeader.KEY_SRCTOOLID, "Requality");
        header.map.put(ReqIFHeader.KEY_TIME, getTime());
        header.map.put(ReqIFHeader.KEY_TITLE, "Requality, "+getTime());
        return header;
    }


    /**
     * Each group gets a newly created object type. ReqIF.Name is always found because
     * createObjectType always defines it, and it is set to the group name.
     */
    private SpecGroup createSpecGroup(String id, String name) {
        SpecObjectType sot = createObjectType();
        Map<String, Pair<String, String>> sattrs = new HashMap<>();
        sattrs.put(SpecObject.ID_PARAM, new Pair<String, String>(null, id));
        sattrs.put(SpecObject.NAME_PARAM, new Pair<String, String>(null, name));
        sattrs.put(SpecObject.CHANGE_PARAM, new Pair<String, String>(null, getTime()));
        SpecGroup sg = new SpecGroup(sattrs, sot);

        AttributeDefinition ad = sg.getAttributeDefinitionByName("ReqIF.Name");
        sg.setValue(ad.getId(), new XHTMLAttributeValue(ad, name));
        specRelationGroupsById.put(sg.getId(), sg);
        return sg;
    }


    /**
     * Precondition: spec was made by createSpecification, so a group keyed by its id exists. The
     * object takes the group's type, and its ind places it after all earlier objects on save. A
     * duplicate id replaces the previous object in objectById and ind.
     */
    public SpecObject createSpecObject(Specification spec, String id) {
        SpecGroup sg = specRelationGroupsById.get(spec.getId());
        Map<String, Pair<String, String>> attrs = new HashMap<>();
        attrs.put(ReqIFDefinition.ID_PARAM, new Pair<String, String>(null, id));
        attrs.put(ReqIFDefinition.CHANGE_PARAM, new Pair<String, String>(null, ReqIFModel.getTime()));
        SpecObject so = new DoorsSpecObject(attrs, sg.definition);
        objectById.put(so.getId(), so);
        objectToSpec.put(so.getId(), spec);
        ind.put(so.getId(), maxind++);
        return so;
    }


    public SpecGroup getSpecGroup(String id) {
        return specRelationGroupsById.get(id);
    }


    public Specification getSpecificationById(String id) {
        return specificationsById.get(id);
    }
}
