package com.galdafen.requality.merge;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides a number of functions used to merge HTML-files.
 *
 */
public class MergeProcessor
{
	private static final MergeProcessor instance = new MergeProcessor();
	private MergeProcessor() {}
	public static MergeProcessor getInstance() {
		return instance;
	}
	/**
	 * Locations are read from v1 and their markup is written into v2. v2 is modified in place, and
	 * the ids of successfully traced locations are returned.
	 */
	public List<String> merge(Document v1, Document v2)
	{
		Tree t1 = new Tree(v1);
		Tree t2 = new Tree(v2);
		List<Location> oldLocations = lookupLocations(t1);
		List<Location> newLocations = traceLocations(oldLocations, t2);
		applyMarkup(newLocations);
		List<String> mergedIds = new ArrayList<String>();
		for (Location loc : newLocations) {
			mergedIds.add(loc.getLocationId());
		}
		return mergedIds;
	}
	
	/**
	 * Converts the loaded requirements to markup elements, using the
	 * Range's surroundContents() method with a span.
	 * @param locations a list of the loaded requirements (just using location for now)
	 */
	private void applyMarkup(List<Location> locations) {
		for (Location loc : locations) {
			for (Chunk chunk : loc.getChunks()) {
				org.w3c.dom.Node spanNode = chunk.getSpanNode().getDomNode();
				org.w3c.dom.Node aNode = null;
				if (spanNode.getFirstChild().getNodeName().equals("a")) {
					aNode = spanNode.getFirstChild();
				}
				// The import is shallow, so only the span element and its attributes are copied,
				// not the old text.
				spanNode = chunk.getAnchorNode().getDomNode().getOwnerDocument().importNode(spanNode, false);
				// The range text is moved into the new span at the range's position in the target
				// document.
				chunk.getTextRange().surroundContents(spanNode);
				if (aNode != null) {
					aNode = chunk.getAnchorNode().getDomNode().getOwnerDocument().importNode(aNode, false);
					// A leading "a" element of the old span is copied shallowly and placed first
					// in the new span.
					spanNode.insertBefore(aNode, spanNode.getFirstChild());
				}
			}
		}
	}
	
	/**
	 * Attempts to locate the locations in the new tree and prints
	 * some debug information while doing so.
	 * @param locations the old locations from the previous tree
	 * @param t the new tree
	 * @return the new locations, if they were found
	 */
	private List<Location> traceLocations(List<Location> locations, Tree t) {
		List<Location> newLocations = new ArrayList<Location>();
		// A failed location is logged by status and left out of the result. The other locations
		// still proceed.
		for (Location loc : locations) {
			try {
				Location newLoc = loc.traceLocation(t);
				newLocations.add(newLoc);
			} catch (Location.TraceFailedException e) {
				switch (loc.getStatus()) {
				case MISSING:
					System.out.println("Location " + loc.getLocationId() + " is missing completely");
					break;
				case MOVED:
					System.out.println("Location " + loc.getLocationId() + " is moved");
					System.out.println("Was under " + e.getExpectedValue());
					System.out.println("Now under " + e.getActualValue());
					break;
				case CHANGED:
					System.out.println("Location " + loc.getLocationId() + " is changed");
					System.out.println("Expected: " + e.getExpectedValue());
					System.out.println("Actual: " + e.getActualValue());
					break;
				default: /* this should never be called */
					System.out.println("Ok, that shouldn't happen. WTF?");
				}
			}
		}
		return newLocations;
	}
	
	/**
	 * Merges v1 and v2 and sends the resulting document to the output.
	 * @param v1 the 'source' document to take the locations from
	 * @param v2 the 'target' document to insert the locations
	 * @param output the writer to output the combined document to
	 * @return the ids of the locations merged into the target document
	 */
	public String[] merge(Reader v1, Reader v2, Writer output) {
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are disabled, so parsing never fetches external resources.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc1 = builder.parse(new InputSource(v1));
			Document doc2 = builder.parse(new InputSource(v2));
			List<String> result;
			try {
				result = this.merge(doc1, doc2);
			}catch (NullPointerException e) {
				e.printStackTrace();
				throw e;
			}finally {
				// The target is written even if merging throws, so the output may hold partially
				// applied markup.
				Utils.writeXmlFile(doc2, output);
			}
			return result.toArray(new String[0]);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a parse or I/O failure the result is empty, and nothing is written if parsing failed.
		return new String[0];
	}
	
	/**
	 * Looks up all chunks in the provided tree and groups them up with their
	 * respective Location ID and common parent. Those chunks are handed over
	 * to the Location class.
	 * @param t the tree to lookup the chunks in
	 * @return a list of the new locations
	 */
	private List<Location> lookupLocations(Tree t) {
		List<Location> locations = new ArrayList<Location>();
		List<String> idsFound = new ArrayList<String>();
		// Chunks are grouped by location id in traversal order. The first chunk of an id creates
		// its Location.
		for (Node x : t.getTraversalSequence()) {
			if (Chunk.isLocation(x)) {
				try {
					Chunk chunk = new Chunk(x);
					if (idsFound.contains(chunk.getLocationId())) {
						for (Location loc : locations) {
							if (loc.getLocationId().equals(chunk.getLocationId())) {
								loc.addChunk(chunk);
							}
						}
					}else {
						Location loc = new Location(chunk);
						locations.add(loc);
						idsFound.add(loc.getLocationId());
					}
				} catch (Chunk.InvalidLocationChunkException e) {
					// A span without a text child is skipped, and the rest of the tree is still
					// scanned.
					e.printStackTrace();
				}
			}
		}
		return locations;
	}
}
