package com.galdafen.requality.xml.diff;

import com.galdafen.requality.core.RLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Merges two versions of XML file, transferring markup elements (such as requirement IDs) from one
 * version to the other.
 * 
 */
public class DiffXml {

  private static String usage = "Usage: java Main markedFileName targetFileName outputFileName";
  private static String CLASS_NAME = DiffXml.class.getName();
  private static String PKG_NAME = DiffXml.class.getPackage().getName();
  private static Logger log = Logger.getLogger(PKG_NAME);

  /** This maintains the action list for the latest merge operation */
  private static List<Action> markupActions = null;
  /** This maintains the equal nodes list for the latest merge operation */
  private static List<Node> equalNodes = null;


  /**
   * @param args - markedFileName - the path to the xml file with previously marked up requirement
   *        locations, targetFileName - The path to the file to be updated with new marked up
   *        requirements locations, outputFileName - The path to the output file
   * @throws XPathExpressionException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public static void main(String[] args) throws XPathExpressionException,
      ParserConfigurationException, SAXException, IOException, TransformerException {
    try {
      // Configure the logger and add a file handler
      FileInputStream ins = new FileInputStream("logging.properties");
      try {
        LogManager.getLogManager().readConfiguration(ins);
        FileHandler fh = new FileHandler("diffxml.log");
        log.addHandler(fh);
      } finally {
        ins.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (args.length == 0) {
      RLogger.logInfo(usage);
    } else if (args[0].equals("--test")) {
      // Test
      new DiffXml().runTests();
    } else if (args.length != 3) {
      RLogger.logInfo(usage);
    } else {
      // DiffXml running with files
      merge(args[0], args[1], args[2]);
    }
  }

  /**
   * Reads two versions of xml file, finds 'equal' fragments, and transfers annotated fragments
   * (among them, fragments that contain requirements IDs) from one version to other. Writes
   * resulting xml to outputFile
   * 
   * @param markedFileName - the path to the xml file with previously marked up requirement
   *        locations
   * @param targetFileName - The path to the file to be updated with new marked up requirements
   *        locations
   * @param outputFileName - The path to output file
   * @throws ParserConfigurationException
   * @throws SAXException when an input is not well-formed XML
   * @throws IOException when an input cannot be read
   * @throws TransformerException when the merged document cannot be written
   */
  public static void merge(String markedFileName, String targetFileName, String outputFileName)
      throws ParserConfigurationException, SAXException, IOException, TransformerException {
    Object[] args = {markedFileName, targetFileName, outputFileName};
    log.entering(CLASS_NAME, "merge()", args);

    try {
      // read input XMLs into Document structures
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document markedDoc = builder.parse(markedFileName);
      Document originalDoc = builder.parse(targetFileName);
      // 1. get actions list
      markupActions =
          DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
      // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
      equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
      // 3. get list of merge actions
      List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
      // 4. re-create tree
      Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
      // 5. write Document
      Document markedDocNew = builder.newDocument();
      markedDocNew.appendChild(markedDocNew.importNode(result, true));
      writeXmlFile(markedDocNew, outputFileName);
    } finally {
      log.exiting(CLASS_NAME, "merge()");
    }

  }

  /**
   * Reads two versions of xml file, finds 'equal' fragments, and transfers annotated fragments
   * (among them, fragments that contain requirements IDs) from one version to other. Returns
   * resulting Document
   * 
   * @param markedFileName - the path to the xml file with previously marked up requirement
   *        locations
   * @param targetFileName - The path to the file to be updated with new marked up requirements
   *        locations
   */
  public static Document merge(String markedFileName, String targetFileName) {
    Object[] args = {markedFileName, targetFileName};
    log.entering(CLASS_NAME, "merge()", args);

    Document markedDocNew = null;
    try {
      // read input XMLs into Document structures
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document markedDoc = builder.parse(markedFileName);
      Document originalDoc = builder.parse(targetFileName);
      // 1. get actions list
      markupActions =
          DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
      // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
      equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
      // 3. get list of merge actions
      List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
      // 4. re-create tree
      Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
      // 5. write Document
      markedDocNew = builder.newDocument();
      markedDocNew.appendChild(markedDocNew.importNode(result, true));
      return markedDocNew;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      log.exiting(CLASS_NAME, "merge()", markedDocNew);
    }
    return null;
  }

  /**
   * Reads two versions of xml file, finds 'equal' fragments, and transfers annotated fragments
   * (among them, fragments that contain requirements IDs) from one version to other. Writes
   * resulting xml to outputFile
   * 
   * @param markedFile - previously marked up xml file
   * @param targetFile - xml file to be updated with new marked up locations
   * @param outputFile - output file
   * @throws ParserConfigurationException
   * @throws SAXException when an input is not well-formed XML
   * @throws IOException when an input cannot be read
   * @throws TransformerException when the merged document cannot be written
   */
  public static void merge(Reader markedFile, Reader targetFile, Writer outputFile)
      throws ParserConfigurationException, SAXException, IOException, TransformerException {
    Object[] args = {markedFile, targetFile, outputFile};
    log.entering(CLASS_NAME, "merge()", args);

    try {
      // read input XMLs into Document structures
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document markedDoc = builder.parse(new InputSource(markedFile));
      Document originalDoc = builder.parse(new InputSource(targetFile));
      // 1. get actions list
      markupActions =
          DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
      // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
      equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
      // 3. get list of merge actions
      List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
      // 4. re-create tree
      Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
      // 5. write Document
      Document markedDocNew = builder.newDocument();
      markedDocNew.appendChild(markedDocNew.importNode(result, true));
      writeXmlFile(markedDocNew, outputFile);
    } finally {
      log.exiting(CLASS_NAME, "merge()");
    }

  }

  /**
   * Reads two versions of xml file, finds 'equal' fragments, and transfers annotated fragments
   * (among them, fragments that contain requirements IDs) from one version to other. Returns
   * resulting Document
   * 
   * @param markedFile - previously marked up xml file
   * @param targetFile - xml file to be updated with new marked up locations
   */
  public static Document merge(Reader markedFile, Reader targetFile) {
    Object[] args = {markedFile, targetFile};
    log.entering(CLASS_NAME, "merge()", args);

    Document markedDocNew = null;
    try {
      // read input XMLs into Document structures
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document markedDoc = builder.parse(new InputSource(markedFile));
      Document originalDoc = builder.parse(new InputSource(targetFile));
      // 1. get actions list
      markupActions =
          DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
      // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
      equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
      // 3. get list of merge actions
      List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
      // 4. re-create tree
      Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
      // 5. write Document
      markedDocNew = builder.newDocument();
      markedDocNew.appendChild(markedDocNew.importNode(result, true));
      return markedDocNew;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      log.exiting(CLASS_NAME, "merge()", markedDocNew);
    }
    return null;
  }

  /**
   * Gets the list of persistent requirement locations identifiers (IDs) from the last merge
   * operation
   * 
   * @return the list of IDs
   */
  public static List<String> getPersistentLocations() {

    return ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
  }

  /**
   * Gets the list of non persistent (possibly remapped) requirement locations identifiers (IDs)
   * from the last merge operation
   * 
   * @return the list of IDs
   */
  public static List<String> getNonPersistentLocations() {

    return ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);
  }

  /**
   * Gets the text content for the designated location specifier
   * 
   * @param locationId
   * @return - the text content of the location
   */
  public static String getLocationDescription(String locationId) {
    return ActionProcessor.getLocationText(locationId, markupActions);
  }

  /**
   * Simple Test program to test DiffXml runs
   */
  private void runTests() {
    try {
      sanityTest();
      wikiTest();
      rfcTest();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Simple test with a HTML document
   * 
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  private void sanityTest() throws SAXException, IOException, ParserConfigurationException,
      TransformerException {
    long start = System.currentTimeMillis();
    // read input XMLs into Document structures
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document markedDoc = builder.parse("./Test/Sanity_marked.xml");
    Document originalDoc = builder.parse("./Test/Sanity_unmarked.xml");
    // 1. get actions list
    List<Action> markupActions =
        DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
    // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
    List<Node> equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
    // 3. get list of merge actions
    List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
    // 4. re-create tree
    Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
    // retrieve requirements ID lists
    List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
    List<String> nonPersistentIds = ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);
    assert (persistentIds.size() == nonPersistentIds.size()) : "Sanity failed";
    // 5. write Document
    Document markedDocNew = builder.newDocument();
    markedDocNew.appendChild(markedDocNew.importNode(result, true));
    writeXmlFile(markedDocNew, "./Output/Sanity.xhtml");
    long finish = System.currentTimeMillis();
    RLogger.logInfo("Sanity test done in " + (finish - start) / 1000 + " secs.");
  }

  /**
   * Should work with Wikipedia html pages
   * 
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  private void wikiTest() throws SAXException, IOException, ParserConfigurationException,
      TransformerException {
    long start = System.currentTimeMillis();
    // read input XMLs into Document structures
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document markedDoc = builder.parse("./Test/Anchoring_old_marked.xhtml");
    Document originalDoc = builder.parse("./Test/Anchoring_new_unmarked.xhtml");
    // 1. get actions list
    List<Action> markupActions =
        DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
    // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
    List<Node> equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
    // 3. get list of merge actions
    List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
    // 4. re-create tree
    Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
    // retrieve requirements ID lists
    List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
    List<String> nonPersistentIds = ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);
    assert (persistentIds.size() == 3) : "Wiki test failed, persistentIds.size()="
        + persistentIds.size();
    assert (nonPersistentIds.size() == 0) : "Wiki test failed, nonPersistentIds.size()="
        + nonPersistentIds.size();
    // 5. write Document
    Document markedDocNew = builder.newDocument();
    markedDocNew.appendChild(markedDocNew.importNode(result, true));
    writeXmlFile(markedDocNew, "./Output/Wiki.xhtml");
    long finish = System.currentTimeMillis();
    RLogger.logInfo("Wiki test done in " + (finish - start) / 1000 + " secs.");
  }

  /**
   * Should work with RFC XHTML files
   * 
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  private void rfcTest() throws SAXException, IOException, ParserConfigurationException,
      TransformerException {
    long start = System.currentTimeMillis();
    // read input XMLs into Document structures
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document markedDoc = builder.parse("./Test/RFC 2821.xhtml");
    Document originalDoc = builder.parse("./Test/RFC 5321.xhtml");
    // 1. get actions list
    List<Action> markupActions =
        DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
    // 2. get list of equal nodes, ordered AS IN MARKED DOCUMENT
    List<Node> equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
    // 3. get list of merge actions
    List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
    // 4. re-create tree
    Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
    // retrieve requirements ID lists
    List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
    List<String> nonPersistentIds = ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);
    assert (persistentIds.size() == 2) : "Rfc test failed, persistentIds.size()="
        + persistentIds.size();
    assert (nonPersistentIds.size() == 0) : "Rfc test failed, nonPersistentIds.size()="
        + nonPersistentIds.size();
    // 5. write Document
    Document markedDocNew = builder.newDocument();
    markedDocNew.appendChild(markedDocNew.importNode(result, true));
    writeXmlFile(markedDocNew, "./Output/Rfc.xhtml");
    long finish = System.currentTimeMillis();
    RLogger.logInfo("Rfc test done in " + (finish - start) / 1000 + " secs.");
  }

  /**
   * A factory whose parsers load no external entities or DTDs, so parsing reads only the given
   * input.
   */
  private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setXIncludeAware(false);
    return factory;
  }

  /**
   * Writes DOM document to specified file
   * 
   * @param doc
   * @param filename
   */
  private static void writeXmlFile(Document doc, String filename) throws TransformerException {
    Source source = new DOMSource(doc);
    File file = new File(filename);
    Result result = new StreamResult(file);
    Transformer xformer = TransformerFactory.newInstance().newTransformer();
    xformer.setOutputProperty(OutputKeys.METHOD, "xml");
    xformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
    xformer.transform(source, result);
  }

  /**
   * Writes DOM document to specified output writer
   * 
   * @param doc
   * @param output
   */
  private static void writeXmlFile(Document doc, Writer output) throws TransformerException {
    Source source = new DOMSource(doc);
    Result result = new StreamResult(output);
    Transformer xformer = TransformerFactory.newInstance().newTransformer();
    xformer.setOutputProperty(OutputKeys.METHOD, "xml");
    xformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
    xformer.transform(source, result);
  }

}
