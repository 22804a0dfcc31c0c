package com.galdafen.requality.xml.diff;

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

/*  DiffXml.java - The main DiffXML API class
 *  
 *  The correct usage of DiffXML API is as follows:
 *  
 *  1) Use DiffXml.merge() to marge two versions of a document. This call must precede all other calls to the API.
 *		This call processes two versions of a document, and produces the earlier version with REQUALITY annotations
 *		ported over from the later (marked) version. Use DiffXml.merge() to obtain the marked version as either
 *		returned Document or just a void file output
 *  
 *  2) Once the merge in #1 is complete, use DiffXml.getPersistentLocations() or DiffXml.getNonPersistentLocations()
 * 		to determine what locations in the newer version are annotated. DiffXml.getPersistentLocations() returns
 * 		the annotations that are "clean", that is, successfully ported. DiffXml.getNonPersistentLocations() returns
 * 		all other annotations, those that require manual clean-up. 
 * 
 *  3) Once annotation clean-up is complete (from #2), use DiffXml.merge again to port over new annotations
 */

public class DiffXml {
	private static String usage = "Usage: java Main markedFileName targetFileName outputFileName";
	private static String CLASS_NAME = DiffXml.class.getName();
	private static String PKG_NAME = DiffXml.class.getPackage().getName();
	private static Logger log = Logger.getLogger(PKG_NAME);
	private static List<Action> markupActions = null;  //List of actions needed to transform the original document to the marked version
	private static List<Node> equalNodes = null;  //List of element nodes that are identical in the original and the marked versions


	/**
	 * This is the only command line point of entry.
	 * 
	 * @param args command line arguments
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void main (String[] args)
			throws XPathExpressionException, ParserConfigurationException, SAXException, IOException,
			TransformerException {

		//Logging initialization
		FileInputStream ins;

		try {
			ins = new FileInputStream("logging.properties");
			LogManager.getLogManager().readConfiguration(ins);
			FileHandler fh = new FileHandler("diffxml.log");
			log.addHandler(fh);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

			if (args.length == 0)
				System.out.println(usage);
			else if (args[0].equals("--test")) {
				DiffXml diffxml = new DiffXml();
				diffxml.runTests();
			} else if (args.length != 3)
				System.out.println(usage);
			else
				merge(args[0], args[1], args[2]);
	}


	/****************************************************************************
	 * The API
	 ***************************************************************************/


	/**
	 * Merges the original document with the annotations from the marked document. Stores the 
	 * result in a file.
	 * 
	 * @param markedFileName name of the file, which contains the new, changed version of the document
	 * with new annotations
	 * @param targetFileName name of the file, which contains the earlier version of the document, 
	 * where a few sections might've been deleted  	
	 * @param outputFileName name of the output file, where the merge result will be stored
	 * @throws ParserConfigurationException
	 * @throws SAXException when an input is not well-formed XML
	 * @throws IOException when an input cannot be read
	 * @throws TransformerException when the merge result cannot be written
	 */
	public static void merge
			(String markedFileName, String targetFileName, String outputFileName)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		Object[] args = {markedFileName, targetFileName, outputFileName}; log.entering(CLASS_NAME, "merge()", args);
		try
		{
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document markedDoc = builder.parse(markedFileName);
			Document originalDoc = builder.parse(targetFileName);

			markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
			equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
			
			List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
			Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
			Document markedDocNew = builder.newDocument();
			markedDocNew.appendChild(markedDocNew.importNode(result, true));
			writeXmlFile(markedDocNew, outputFileName);
		}
		finally { log.exiting(CLASS_NAME, "merge()"); }
	}


	/**
	 * Merges the original document with the annotations from the marked document
	 * 
	 * @param markedFileName name of the file, which contains the new, changed version of the document
	 * with new annotations
	 * @param targetFileName name of the file, which contains the earlier version of the document, 
	 * where a few sections might've been deleted  	
	 * @return result of the merge
	 */
	public static Document merge
			(String markedFileName, String targetFileName) {
		Object[] args = {markedFileName, targetFileName}; log.entering(CLASS_NAME, "merge()", args);
		Document markedDocNew = null;
		try
		{
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document markedDoc = builder.parse(markedFileName);
			Document originalDoc = builder.parse(targetFileName);

			markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
			equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);

			List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
			Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
			markedDocNew = builder.newDocument();
			markedDocNew.appendChild(markedDocNew.importNode(result, true));
			return markedDocNew;
		}
		catch (ParserConfigurationException e)
		{e.printStackTrace(); return null;}
		catch (org.xml.sax.SAXException e)
		{e.printStackTrace(); return null;}
		catch (java.io.IOException e)
		{e.printStackTrace(); return null;}
		finally { log.exiting(CLASS_NAME, "merge()", markedDocNew); }
	}



	/**
	 * Merges the original document with the annotations from the marked document. 
	 * Writes the merge result to a writer.
	 * 
	 * @param markedFile a pointer to the challenger with new annotations 
	 * @param targetFile a pointer to the original version of plan document 
	 * @param outputFile a pointer to the output file, where the merge result will be stored  	
	 * @throws ParserConfigurationException
	 * @throws SAXException when an input is not well-formed XML
	 * @throws IOException when an input cannot be read
	 * @throws TransformerException when the merge result cannot be written
	 */
	public static void merge
	(java.io.Reader markedFile, java.io.Reader targetFile, java.io.Writer outputFile)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		Object[] args = {markedFile, targetFile, outputFile}; log.entering(CLASS_NAME, "merge()", args);
		try
		{
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document markedDoc = builder.parse(new InputSource(markedFile));
			Document originalDoc = builder.parse(new InputSource(targetFile));
			markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
			equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
			List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
			Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
			Document markedDocNew = builder.newDocument();
			markedDocNew.appendChild(markedDocNew.importNode(result, true));
			writeXmlFile(markedDocNew, outputFile);
		}
		finally { log.exiting(CLASS_NAME, "merge()"); }
	}


	/**
	 * Merges the original document with the annotations from the marked document. 
	 * Saves merge result in a Document object
	 * 
	 * @param markedFile a pointer to the challenger with new annotations 
	 * @param targetFile a pointer to the original version of plan document  	
	 * @return a Document object that contains merge results
	 */
	public static Document merge
	(java.io.Reader markedFile, java.io.Reader targetFile) {
		Object[] args = {markedFile, targetFile}; log.entering(CLASS_NAME, "merge()", args);
		Document markedDocNew = null;
		try
		{
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document markedDoc = builder.parse(new InputSource(markedFile));
			Document originalDoc = builder.parse(new InputSource(targetFile));

			markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
			equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);

			List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
			Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
			markedDocNew = builder.newDocument();
			markedDocNew.appendChild(markedDocNew.importNode(result, true));
			return markedDocNew;
		}
		catch (ParserConfigurationException e)
		{e.printStackTrace(); return null;}
		catch (org.xml.sax.SAXException e)
		{e.printStackTrace(); return null;}
		catch (java.io.IOException e)
		{e.printStackTrace(); return null;}
		finally { log.exiting(CLASS_NAME, "merge()", markedDocNew); }
	}


	/**
	 * This method must be called only in the context of a single merge call. If you need to get the 
	 * locations of a merge session N, then this method must be called after the Nth merge 
	 * and before the N+1-th merge
	 * 
	 * @return a list of location IDs that correspond to locations in the 
	 * document that have annotations and these annotations have been ported over correctly.
	 */
	public static List<String> getPersistentLocations () {
		return ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
	}

	/**
	 * This method must be called only in the context of a single merge call. If you need to get the 
	 * locations of a merge session N, then this method must be called after the Nth merge 
	 * and before the N+1-th merge
	 * 
	 * @return a list of location IDs that correspond to locations in the 
	 * document that have annotations and these annotations have not been ported over correctly. 
	 * This list and PersistentLocations are complementary: PersistentLocations+NonPersistentLocations
	 * must be equal to the total number of annotations in the document.
	 */
	public static List<String> getNonPersistentLocations () {
		return ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);
	}

	/**
	 * Returns the text description of a location, given its ID
	 * @param locationId location Id, as defined by previos call to getNonPersistentLocations()
	 * @return text description of a location
	 */
	public static String getLocationDescription(String locationId) { 
		return ActionProcessor.getLocationText(locationId, markupActions); 
	}




	/****************************************************************************
	 * Sample internal testing code
	 ***************************************************************************/


	private void runTests() {
		try {
			sanityTest();
			wikiTest();
			rfcTest();
		} catch (Exception e) //TODO distinguish between different exceptions
		{
			e.printStackTrace();
		}
	}

	/** A simple test for sanity. Just run the algorithm on two identical files. Result should be the same file.  */
	private void sanityTest() throws SAXException, IOException, ParserConfigurationException, TransformerException {
		long start = System.currentTimeMillis();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document markedDoc = builder.parse("./Test/Sanity_marked.xml");
		Document originalDoc = builder.parse("./Test/Sanity_unmarked.xml");
		List<Action> markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
		List<Node> equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
		List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
		Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
		List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
		List<String> nonPersistentIds = ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);

		assert(persistentIds.size() == nonPersistentIds.size()) :"Sanity failed";
		Document markedDocNew = builder.newDocument();
		markedDocNew.appendChild(markedDocNew.importNode(result, true));
		DiffXml.writeXmlFile(markedDocNew, "./Output/Sanity.xhtml");

		long finish = System.currentTimeMillis();
		System.out.println("Sanity test done in " + (finish-start)/1000 + " secs.");
	}

	/** A test on the Wiki example */
	private void wikiTest() throws SAXException, IOException, ParserConfigurationException, TransformerException {
		long start = System.currentTimeMillis();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document markedDoc = builder.parse("./Test/Anchoring_old_marked.xhtml");
		Document originalDoc = builder.parse("./Test/Anchoring_new_unmarked.xhtml");
		List<Action> markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
		List<Node> equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
		List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
		Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
		List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
		List<String> nonPersistentIds = ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);

		assert(persistentIds.size() == 3) :"Wiki test failed, persistentIds.size()="+persistentIds.size();
		assert(nonPersistentIds.size() == 0) :"Wiki test failed, nonPersistentIds.size()="+nonPersistentIds.size();
		Document markedDocNew = builder.newDocument();
		markedDocNew.appendChild(markedDocNew.importNode(result, true));
		DiffXml.writeXmlFile(markedDocNew, "./Output/Wiki.xhtml");

		long finish = System.currentTimeMillis();
		System.out.println("Wiki test done in " + (finish-start)/1000 + " secs.");
	}

	/** A test on the RFC example */
	private void rfcTest() throws SAXException, IOException, ParserConfigurationException, TransformerException {
		long start = System.currentTimeMillis();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document markedDoc = builder.parse("./Test/RFC 2821.xhtml");
		Document originalDoc = builder.parse("./Test/RFC 5321.xhtml");
		List<Action> markupActions = DiffX.getActionsList(originalDoc.getDocumentElement(), markedDoc.getDocumentElement());
		List<Node> equalNodes = DiffX.getEqualNodes(markedDoc, originalDoc);
		List<Action> mergeActions = ActionProcessor.getRequirementMergeActions(equalNodes, markupActions);
		Node result = ActionProcessor.rebuildTree(originalDoc.getDocumentElement(), mergeActions);
		List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodes, markupActions);
		List<String> nonPersistentIds = ActionProcessor.getNonPersistentReqIdList(equalNodes, markupActions);

		assert(persistentIds.size() == 2) :"Rfc test failed, persistentIds.size()="+persistentIds.size();
		assert(nonPersistentIds.size() == 0) :"Rfc test failed, nonPersistentIds.size()="+nonPersistentIds.size();
		Document markedDocNew = builder.newDocument();
		markedDocNew.appendChild(markedDocNew.importNode(result, true));
		DiffXml.writeXmlFile(markedDocNew, "./Output/Rfc.xhtml");

		long finish = System.currentTimeMillis();
		System.out.println("Rfc test done in " + (finish-start)/1000 + " secs.");
	}



	/****************************************************************************
	 * Aux functions
	 ***************************************************************************/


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
	 * Writes an XML document to file
	 * @param doc document to write
	 * @param filename name of output file
	 */
	private static void writeXmlFile(Document doc, String filename) throws TransformerException {
		Source source = new DOMSource(doc);
		File file = new File(filename);
		Result result = new StreamResult(file);

		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.transform(source, result);
	}


	/**
	 * Writes an XML document to a stream
	 * @param doc to write
	 * @param output writer
	 */
	private static void writeXmlFile(Document doc, java.io.Writer output) throws TransformerException {
		Source source = new DOMSource(doc);
		Result result = new StreamResult(output);

		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.transform(source, result);
	}


}
