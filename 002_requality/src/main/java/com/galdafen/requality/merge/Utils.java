/*
 * Serializes a DOM document to a writer through a default JAXP transformer, and scores text
 * similarity by splitting strings into tokens at runs of spaces, tabs, line breaks, commas,
 * semicolons or hyphens. Both scores pair equal non-empty tokens greedily and remove each matched
 * pair, so a repeated word counts only as often as it occurs on both sides.
 */
package com.galdafen.requality.merge;

import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Utils {

	public static void writeXmlFile(Document doc, Writer output) {
		// Configuration and transform exceptions are caught and not rethrown, so the caller cannot
		// tell whether anything was written.
		try {
			Source source = new DOMSource(doc);
			Result result = new StreamResult(output);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);			
		} catch (TransformerConfigurationException e) {
			/* ignore */
		} catch (TransformerException e) {
			/* ignore */
		}
	}
	
	/** 
	 * Calculates Jaccard similarity index for 
	 * given two strings using word tokens split by delimiter
	 * 
	 * @return 1.0 is full match, 0.0 is no match
	 */
	public static double jaccardSimilarity(String first, String second) {
		String[] tokens1 = first.split("[ \t\n\r\f,;-]+");
		String[] tokens2 = second.split("[ \t\n\r\f,;-]+");
		List<String> aTokens = new LinkedList<>(Arrays.asList(tokens1));
		List<String> bTokens = new LinkedList<>(Arrays.asList(tokens2));
		int commonTokens = 0;
		ListIterator<String> i;		
		ListIterator<String> j;
		
		for(i = aTokens.listIterator();i.hasNext();) {
			String refToken = i.next();
			for(j = bTokens.listIterator(); j.hasNext();) {
				String currToken = j.next();
				if(refToken.equals(currToken) && !refToken.isEmpty() && !currToken.isEmpty()) {
					commonTokens++;
					i.remove();
					j.remove();
					break;
				}
			}
		}
		// Counts come from the original arrays, so a leading empty token from a string that starts
		// with a delimiter still enlarges the denominator; "a b c" against "b c d" gives
		// 2/(3+3-2)=0.5.
		int diff = tokens1.length+tokens2.length-commonTokens; 
		if(diff==0)
			return 0;
		return (double) commonTokens/(diff);
	}
	
	/** 
	 * Calculates the non symmetric textual similarity measure for 
	 * given two strings using word tokens split by delimiters, Ex: [ \t\n\r\f,;-]
	 * 
	 * @return 1.0 is full match, 0.0 is no match
	 */
	public static double nonSymmetricSimilarity(String match, String reference) {
		String[] tokens1 = match.split("[ \t\n\r\f,;-]+");
		String[] tokens2 = reference.split("[ \t\n\r\f,;-]+");
		ListIterator<String> i;
		ListIterator<String> j;
		List<String> matchTokens = new LinkedList<>(Arrays.asList(tokens1));
		List<String> referenceTokens = new LinkedList<>(Arrays.asList(tokens2));
		// When both strings consist only of delimiters, each character becomes a token, so ", "
		// against "," gives 1 common token out of 2 match tokens and a score of 1/(4-1).
		if(tokens1.length==0 && tokens2.length==0) {
			for(char c1 : match.toCharArray())
				matchTokens.add(String.valueOf(c1));
			for(char c2: reference.toCharArray())
				referenceTokens.add(String.valueOf(c2));
			tokens1 = matchTokens.toArray(tokens1);
			tokens2 = referenceTokens.toArray(tokens2);
		}
		int commonTokens = 0;
		for(i = matchTokens.listIterator();i.hasNext();) {
			String t1 = i.next();
			for(j = referenceTokens.listIterator(); j.hasNext();) {
				String t2 = j.next();
				if(t1.equals(t2) && !t1.isEmpty() && !t2.isEmpty()) {
					commonTokens++;
					i.remove();
					j.remove();
					break;
				}
			}
		}
		// Only the match's token count enters the denominator: match "a b" against reference "a b
		// c" gives 2/(4-2)=1.0, while match "a b" against "a" gives 1/(4-1)≈0.33.
		int diff = 2*tokens1.length-commonTokens; 
		if(diff==0)
			return 0;
		return (double) commonTokens/(diff);
	}
}
