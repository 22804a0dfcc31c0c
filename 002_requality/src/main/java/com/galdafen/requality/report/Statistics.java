/*
 * Loads per-revision quality statistics from a statistics.xml report and renders them as PNG line
 * charts, returning an HTML img tag that points at the written file. readReport must run first: it
 * sizes and fills the parallel per-revision arrays that getArrayData, generateGraphic and
 * generateGraphicSpecial read, each value held as ten times its real number. generateGraphic plots
 * one point per revision through paint. generateGraphicSpecial groups revisions into calendar
 * periods between two dates and draws step lines through paintSpecial. Both build the plot with
 * the value on the image's horizontal axis, rotate it a quarter turn onto a canvas with axis
 * labels and a legend from paintLegenda, and save it under the graphics folder of pathGraph.
 */
package com.galdafen.requality.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the data of the last readReport call; the graph methods only read that state and write
 * image files.
 */
public class Statistics {

	/**
	 * Directory that readReport looks in for statistics.xml.
	 */
	private String path;
	/**
	 * Base directory under which the graphics subfolder and its PNG files are created.
	 */
	private String pathGraph;
	/**
	 * Number of revisions loaded by readReport; zero until then, so every array below starts
	 * empty.
	 */
	private int width = 0;
	
	// Values are stored multiplied by 10 (percents as tenths of a percent)
	private int[] redPercent = new int[width];
	private int[] yellowPercent = new int[width];
	private int[] greenPercent = new int[width];
	/**
	 * Per-revision totals of the green, yellow and red status values.
	 */
	private int[] redCount = new int[width];
	private int[] yellowCount = new int[width];
	private int[] greenCount = new int[width];
	private int[] rqCount = new int[width];
	private int[] tpCount = new int[width];
	private int[] rqtpCount = new int[width];
	/**
	 * Share of the largest count seen over all loaded revisions, not of a total: 1000 marks the
	 * revision holding the maximum.
	 */
	private int[] rqPercent = new int[width];
	private int[] tpPercent = new int[width];
	private int[] rqtpPercent = new int[width];

	/**
	 * Index i in these arrays and in the value arrays describes the same revision, in the document
	 * order of the kept statistic elements.
	 */
	private String[] arrayDate = new String[width];
	private String[] arrayAuthor = new String[width];
	private String[] arrayRevision = new String[width];

	/**
	 * Both paths stay null, and string concatenation then puts the text null into the file paths
	 * that readReport and the graph methods build.
	 */
	public Statistics() {

	}

	public Statistics(String path, String pathGraph) {
		// Drops the first five and last eleven characters without checking them; a string shorter
		// than sixteen characters throws StringIndexOutOfBoundsException.
		this.path = path.substring(5,path.length()-11);
		// Unlike path, pathGraph loses its "file:" prefix only when that prefix is present.
		if (pathGraph.startsWith("file:"))
			pathGraph=pathGraph.substring(5);
		this.pathGraph=pathGraph;
	}

	/**
	 * Looks up one revision by its numRevision text and returns its twelve figures in real units,
	 * keyed by descriptive names.
	 */
	public Map<String,Integer> getArrayData(String numRev) {
		Map<String, Integer> data = new HashMap<String, Integer>();
		Integer num=-1;
		// The loop does not stop at a match, so when a revision number repeats, the last
		// occurrence wins.
		for (int i = 0; i < arrayRevision.length; i++) {
			if (numRev.equals(arrayRevision[i])) {
				num=i;
			}
		}
		if (num>=0){
			// Dividing by 10 undoes the storage scaling; integer division truncates, so a stored
			// percent of 667 comes back as 66.
			data.put("number of requirements",rqCount[num]/10);
			data.put("number of test purposes",tpCount[num]/10);
			data.put("number of requirements covered with test purposes",rqtpCount[num]/10);
			data.put("percent of requirements",rqPercent[num]/10);
			data.put("percent of test purposes",tpPercent[num]/10);
			data.put("percent of requirements covered with test purposes",rqtpPercent[num]/10);
			data.put("number coverage (green status)",greenCount[num]/10);
			data.put("number coverage (yellow status)",yellowCount[num]/10);
			data.put("number coverage (red status)",redCount[num]/10);
			data.put("percent coverage (green status)",greenPercent[num]/10);
			data.put("percent coverage (yellow status)",yellowPercent[num]/10);
			data.put("percent coverage (red status)",redPercent[num]/10);
		}
		else {
			// An unknown revision yields a map with this single error key mapped to 0, so callers
			// must inspect the keys rather than rely on a null.
			data.put("Error. Wrong revision number: "+numRev, 0);
		}
		return data;		
	}
	/**
	 * Returns the field's array itself; each readReport call replaces it with a new array.
	 */
	public String[] getarrayDate(){
		return arrayDate;
	}
	public String[] getarrayRevision(){
		return arrayRevision;
	}
	
	/**
	 * Parses the report in two passes over the statistic elements: the first counts them to size
	 * the arrays, the second fills them.
	 */
	public void readReport(){
		try {
			File file = new File(path + File.separator + "statistics.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These settings stop the parser from fetching external entities or DTDs while reading
			// the report.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			// Merges adjacent text nodes so attribute and child lookups see a settled tree.
			doc.getDocumentElement().normalize();
			
			NodeList nlist = doc.getElementsByTagName("statistic");
			width=0;

			for (int s = 0; s < nlist.getLength(); s++) {
	        	Node node = nlist.item(s);
	        	if (node.getNodeType() == Node.ELEMENT_NODE) {	
	        		Element elm = (Element) node;                  
	                // Elements carrying a noChild attribute are left out entirely; they get no
	                // slot, date or revision.
	                if (!elm.hasAttribute("noChild")){
	                	width++;
	                }
	        	}
			}
			// Reallocating here drops data from any earlier call and sizes every array to the kept
			// element count.
			arrayDate=new String[width];
			arrayAuthor=new String[width];
			arrayRevision=new String[width];
			redPercent = new int[width];
			yellowPercent = new int[width];
			greenCount = new int[width];
			redCount = new int[width];
			yellowCount = new int[width];
			greenPercent = new int[width];
			rqCount = new int[width];
			tpCount = new int[width];
			rqtpCount = new int[width];
			rqPercent = new int[width];
			tpPercent = new int[width];
			rqtpPercent = new int[width];

			// n is the next free slot; it differs from s because noChild elements are skipped.
			int n=0;
			for (int s = 0; s < nlist.getLength(); s++) {
				// The status totals restart for each statistic element.
				int sum=0,green=0,yellow=0,red=0;
	        	Node node = nlist.item(s);
	        	if (node.getNodeType() == Node.ELEMENT_NODE) {					             
	                Element elm = (Element) node;                  
	                if (!elm.hasAttribute("noChild")){
	                arrayDate[n]=elm.getAttribute("time");
	                arrayAuthor[n]=elm.getAttribute("author");	
	                arrayRevision[n]=elm.getAttribute("numRevision");
	        		// An element without children still gets a slot, date and revision, but all
	        		// its values stay zero.
	        		if (node.hasChildNodes()) {
	        			try {
	        				// Counts are stored times ten; if one fails to parse, it and the
	        				// remaining counts stay zero. A missing count element throws
	        				// NullPointerException, which reaches the outer catch and stops the
	        				// read with later slots unfilled.
	        				rqCount[n]=Integer.parseInt(elm.getElementsByTagName("reqCount").item(0).getAttributes().getNamedItem("value").getNodeValue())*10;
	        				tpCount[n]=Integer.parseInt(elm.getElementsByTagName("tpCount").item(0).getAttributes().getNamedItem("value").getNodeValue())*10;
	        				rqtpCount[n]=Integer.parseInt(elm.getElementsByTagName("reqtpCount").item(0).getAttributes().getNamedItem("value").getNodeValue())*10;
	        			} catch (NumberFormatException e) {
	        				System.err.println("String wrong format!");
	        			}
        		    
	        			// Only the first statuses element is read; status entries named green,
	        			// yellow or red add to their colour and to the overall sum, other names
	        			// are ignored.
	        			NodeList nlelm = elm.getElementsByTagName("statuses");
	        			Element nelm = (Element) nlelm.item(0);
	        		    
	        			NodeList selm = nelm.getElementsByTagName("status");
	        			for (int l=0;l<selm.getLength();l++){
	        				Element celm=(Element)selm.item(l);
	        				NamedNodeMap att = celm.getAttributes();
	        				try {
	        					if (att.getNamedItem("name").getNodeValue().equals("green"))
	        					{ sum+=Integer.parseInt(att.getNamedItem("value").getNodeValue());
	        					  green+=Integer.parseInt(att.getNamedItem("value").getNodeValue());
	        					}
	        					if (att.getNamedItem("name").getNodeValue().equals("yellow"))
	        					{ sum+=Integer.parseInt(att.getNamedItem("value").getNodeValue());
	        					  yellow+=Integer.parseInt(att.getNamedItem("value").getNodeValue());
	        					}
	        					if (att.getNamedItem("name").getNodeValue().equals("red"))
	        					{ sum+=Integer.parseInt(att.getNamedItem("value").getNodeValue());
	        					  red+=Integer.parseInt(att.getNamedItem("value").getNodeValue());
	        					}
	        				} catch (NumberFormatException e) {
	        					System.err.println("String wrong format! String: "+att.getNamedItem("value").getNodeValue());
	        					continue;
	        				}	        				
	        				
	        			}
	        			// Colour totals are stored times ten like every other value.
	        			greenCount[n]=green*10;
	    				yellowCount[n]=yellow*10;
	    				redCount[n]=red*10;
	    				if (sum>0){
	    					// Each colour's share of the sum in tenths of a percent: green 2,
	    					// yellow 1, red 1 gives sum 4 and shares 500, 250 and 250. Truncation
	    					// can leave the total below 1000, as with 1, 1, 1 giving 333 each.
	    					greenPercent[n]=green*1000/sum;
	    					yellowPercent[n]=yellow*1000/sum;
	    					redPercent[n]=red*1000/sum;
	    				}
	    				else System.out.println("Sum of coverages is zero! There is no coverage!");		
	        		}
	        		// n advances for every kept element, with or without children, so it ends
	        		// equal to width from the first pass.
	        		n++;
	        		}
	        	}
	        }
			// Relative percents divide each count by the maximum over all revisions: stored counts
			// 400 and 800 give 500 and 1000. When every count is zero, the percents stay zero and
			// no division happens.
			if (width>0){
				int max=0;
				for (int j=0;j<width;j++){
					if (max<rqCount[j])
						max=rqCount[j];					
				}
				if (max!=0){
					for (int j=0;j<width;j++)
						rqPercent[j]=rqCount[j]*1000/max;
				}
				max=0;
				for (int j=0;j<width;j++){
					if (max<tpCount[j])
						max=tpCount[j];					
				}
				if (max!=0){
					for (int j=0;j<width;j++)
						tpPercent[j]=tpCount[j]*1000/max;
				}
				max=0;
				for (int j=0;j<width;j++){
					if (max<rqtpCount[j])
						max=rqtpCount[j];					
				}
				if (max!=0){
					for (int j=0;j<width;j++)
						rqtpPercent[j]=rqtpCount[j]*1000/max;
				}
			}
			
				
		} catch(FileNotFoundException e) {
		    // parse fails before width and the arrays are reset, so a missing file leaves any
		    // earlier data in place.
		    System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns either an error message or an HTML img tag, both as plain strings; callers can tell
	 * them apart only by content. The ParseExceptions from the date parsing inside are caught and
	 * turned into messages.
	 */
	public String generateGraphicSpecial(String measure, String index, String dateAfter, String dateBefore, String period, String step, String scaleX, String scaleY, String autoscale) throws ParseException{
	
		double x=1, y=1;
		Integer periodStep=0;
		int max=10, type=0;
		
		try {
			// The step must parse as an integer greater than zero.
			periodStep=Integer.parseInt(step);
		} catch (NumberFormatException e) {
			System.out.println("Unparseable step: " + e.getLocalizedMessage());
			return "Wrong peroid step. Step should be an integer number more then [0].";
		}
		if (periodStep<=0)
			return "Wrong peroid step. Step should be an integer number more then [0].";
		// Both bounds and every stored time attribute must match this pattern with English day and
		// month names.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		Calendar date = Calendar.getInstance();	
		Calendar dateFrom = Calendar.getInstance();
		Calendar dateTo = Calendar.getInstance();
		try{
			dateFrom.setTime(format.parse(dateAfter));
			dateTo.setTime(format.parse(dateBefore));
			// The start must lie strictly before the end.
			if (dateFrom.equals(dateTo)||(dateFrom.after(dateTo)))
				return "Wrong dates. Date 'from' can't be equals or after date 'to'.";
		} catch (ParseException e) {
			System.out.println("Wrong date format: " + e.getLocalizedMessage());
			return "Wrong date format.";
		}
		ArrayList <Integer> arrayPoints = new ArrayList <Integer> ();
		ArrayList <Date> Dates = new ArrayList <Date> ();
		// This local width shadows the field and counts periods, not revisions.
		int width=0;
		// to starts at -1 so that having no revision at or before dateTo is rejected below.
		int start=0, to=-1;
		if (periodStep>0&&dateFrom!=null&&dateTo!=null){
			int points=0, from=0;
			// Relies on arrayDate being in ascending order: from ends at the first index at or
			// after dateFrom, to at the last index at or before dateTo. With dates d0 < dateFrom <
			// d1 < d2 < dateTo < d3 this gives from 1 and to 2. Unparseable or null entries are
			// reported and skipped.
			for (int i=0; i<arrayDate.length; i++){
				try{
					date.setTime(format.parse(arrayDate[i]));
					if (date.before(dateFrom))
						from=i+1;
					else if (date.equals(dateFrom))
						from=i;
					if (date.before(dateTo)||date.equals(dateTo))
						to=i;
				} catch (ParseException e) {
					System.out.println("Unparseable date: "+ arrayDate[i]);
				} catch (NullPointerException e){
					System.out.println("i = "+i);
					System.out.println("arrayDate.length = "+arrayDate.length);
					System.out.println("arrayDate = "+arrayDate);
					e.printStackTrace();
				}
						
			}
			// At least two revisions must fall in the range, with the last one past index 0.
			if (to<=0||from>=to)
				return "Too small date interval. There is only one revision between these dates.";
			else start=from;
			int prd=0;
			// Periods map to Calendar fields; a week is handled as seven times the step in days.
			if (period.equals("year"))
				prd=Calendar.YEAR;
			else if (period.equals("month"))
				prd=Calendar.MONTH;
			else if (period.equals("week")){
				prd=Calendar.DAY_OF_MONTH;
				periodStep=periodStep*7;
			}
			else if (period.equals("day"))
				prd=Calendar.DAY_OF_MONTH;
			else return "Wrong peroid. Period should be: {day, week, month, year}.";
			arrayPoints.add(from);
			// arrayPoints[0] is the first revision index, the rest are revision counts per period
			while (dateFrom.before(dateTo)){
				Dates.add((Date) dateFrom.getTime().clone());
				dateFrom.add(prd, periodStep);
				for (int i=from; i<=to;i++){
					try{
						date.setTime(format.parse(arrayDate[i]));
						if (date.before(dateFrom)||date.equals(dateFrom)){
							points++;
							// Moving from past each counted revision means no revision is counted
							// in two periods.
							from=i+1;
						}
					} catch (ParseException e) {
						System.out.println("Unparseable date: "+ arrayDate[i]);
					}
				}
				arrayPoints.add(points);
				points=0;
			}
			// Closing with dateTo gives Dates one entry more than there are periods, for the last
			// label slot.
			Dates.add((Date) dateTo.getTime().clone());
			// When the first period is empty but an earlier revision exists, that revision is
			// pulled into period one, so the line starts at the level in force at the range start.
			// start is not moved, so the count maximum below ignores it.
			if((arrayPoints.get(1)==0)&&(arrayPoints.get(0)>0)){
				arrayPoints.set(0, arrayPoints.get(0)-1);
				arrayPoints.set(1, 1);
			}
			// Each entry after the first is one period.
			width=arrayPoints.size()-1;
		} 
		if (measure.equals("percent"))
		{
			// 1000 is 100.0 percent in the stored scale.
			max=1000;
		}
		else if (measure.equals("count"))
		{
			// The maximum is taken only over revisions start..to and never goes below the initial
			// 10, which keeps the scale divisions below nonzero; type remembers which arrays to
			// plot.
			if (index.equals("coverage")){
				type=1;
				for (int i=start;i<=to;i++){
					if (max<greenCount[i]){
						max=greenCount[i];
					}
				}
				for (int i=start;i<=to;i++){
					if (max<yellowCount[i]){
						max=yellowCount[i];
					}
				}
				for (int i=start;i<=to;i++){
					if (max<redCount[i]){
						max=redCount[i];
					}
				}
			}
			else if (index.equals("requirements")){
				type=2;
				for (int i=start;i<=to;i++){
					if (max<rqCount[i]){
						max=rqCount[i];
					}
				}
			}
			else if (index.equals("test purposes")){
				type=3;
				for (int i=start;i<=to;i++){
					if (max<tpCount[i]){
						max=tpCount[i];
					}
				}
			}
			else if (index.equals("requirements test purposes")){
				type=4;
				for (int i=start;i<=to;i++){
					if (max<rqtpCount[i]){
						max=rqtpCount[i];
					}
				}
			}
			else return "Wrong index! Index should be {coverage, requirements, test purposes, requirements test purposes}.";
		}
		else return "Wrong measure! Measure should be percent or count.";
		// Autoscale fixes the data height at 400 px and the time axis at 425 px: with max 1000, y
		// becomes 0.2.
		if (autoscale.equals("true")){
			if (max*2*y+50 != 450)
				y = 400.0/(max*2);
			if (width*20*x+75 != 500)
				x = 425.0/(width*20);
		}
		else 
		{
			try{
				if (scaleX != null) {
					// Scales arrive as percents, so "150" means 1.5 pixels per unit; a null scale
					// keeps 1.
					x=Double.valueOf(scaleX)/100;
				}
				// The time axis is held between 305 and 1925 px: 10 periods at scale "50" give 175
				// px total, below 380, so x becomes 305/200 = 1.525.
				if (width*20*x+75 < 380){
					x=305.0/(width*20);
					System.out.println("Too small scale! New scale of x is " + x*100 + "%");
				}
				if (width*20*x+75 > 2000){
					x=1925.0/(width*20);
					System.out.println("Too big scale! New scale of x is " + x*100 + "%");
				}
				if (scaleY != null) {
					y=Double.valueOf(scaleY)/100;
				}
				// The data height is held between 400 and 2000 px by the same kind of clamp.
				if (max*2*y+50 < 450){
					y = 400.0/(max*2);
					System.out.println("Too small scale! New scale of y is " + y*100 + "%");
				}
				if (max*2*y+50 > 2050){
					y = 2000.0/(max*2);
					System.out.println("Too big scale! New scale of y is " + y*100 + "%");
				}
			} catch (NumberFormatException e) {
				System.out.println("Unparseable scale: " + e.getLocalizedMessage());
				return "Wrong scale. Scale should be an integer number.";
			}
		}
		if (measure.equals("percent")&&y*100%5!=0){
			// For percents y is rounded down to a multiple of 0.05, so 0.57 becomes 0.55.
			y=(int)(y*100/5)*0.05;
			System.out.println("For percent measure y should be a multiple of five. New y is " + y*100 + "%");
		}
		// n indexes Dates; ww and hh end as one more than the number of time and value labels and
		// size both the grid and the plot image.
		double n=0;
		int ww=1, hh=1;
		
		// This strip is drawn after the rotation, so its height runs along the time axis.
		BufferedImage ox = new BufferedImage(65, (int)(width*20*x)+75, BufferedImage.TYPE_INT_RGB);
		Graphics2D gOx = ox.createGraphics();
		
		gOx.setBackground(Color.white);
		gOx.clearRect(0, 0, ox.getWidth(), ox.getHeight());
		gOx.setColor(Color.black);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
		gOx.setFont(new Font("TimesRoman",Font.PLAIN,10));
		// Labels stay 20 px apart; when x is below 1, each label skips 1/x periods, so x = 0.5
		// labels every second period start. Otherwise every period gets a label at n*20*x.
		if (x<1){	
			for (int i=0; i<=width*20*x;i=i+20){
				gOx.drawString(sdf.format(Dates.get((int)n)), 1, i+7);
				gOx.drawString(stf.format(Dates.get((int)n)), 1, i+15);
				n=n+1/x;
				ww++;		
			}
		}
		else{
			for (int i=0; i<=width*20*x;i=(int)(n*20*x)){
				gOx.drawString(sdf.format(Dates.get((int)n)), 1, i+7);
				gOx.drawString(stf.format(Dates.get((int)n)), 1, i+15);
				n=n+1;
				ww++;
			}
		}
		// The value-label strip is drawn upright, 50 px taller than the data height.
		BufferedImage oy = new BufferedImage(50, (int)(max*2*y)+50, BufferedImage.TYPE_INT_RGB);
		Graphics2D gOy = oy.createGraphics();
		gOy.setBackground(Color.white);
		gOy.clearRect(0, 0, oy.getWidth(), oy.getHeight());
		gOy.setColor(Color.black);
		gOy.drawString(measure, 7, 10);
		if (y<1){
			// Labels come every 20 px from the top value down: with max 1000 and y 0.2 they read
			// 100, 95, 90 at 35, 55, 75 px. When y is at least 1, each label is one real unit,
			// spaced 20*y px.
			for (int i=0; i<max*y;i=i+10){
				Integer count = (int)((max-i/y)/10);
				gOy.drawString(count.toString(), 10, i*2+35);
				hh++;
			}
		}
		else{
			for (int i=0; i<max;i=i+10){
				Integer count = (max-i)/10;
				gOy.drawString(count.toString(), 10, (int)(i*2*y)+35);
				hh++;
			}
		}
		// Grid spacing never shrinks below 20 px per slot, even when a scale is below 1.
		double imgX=1, imgY=1;
		if (x>1){
			imgX=x;
		}
		if (y>1){
			imgY=y;
		}
		// Width runs along values and height along time; the rotation below turns it upright.
		BufferedImage img = new BufferedImage((int)(hh*20*imgY)+25, (int)(ww*20*imgX), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.black);
		if (measure.equals("percent")){
			if (index.equals("coverage")){
				// paintSpecial advances arrayPoints[0] as it draws, so each of the three coverage
				// series gets its own copy holding the original start; single series can take the
				// list itself.
				paintSpecial(g, width, max, (ArrayList<Integer>) arrayPoints.clone(), greenPercent, x, y, 1, ww, hh);
				paintSpecial(g, width, max, (ArrayList<Integer>) arrayPoints.clone(), yellowPercent, x, y, 2, ww, hh);
				paintSpecial(g, width, max, (ArrayList<Integer>) arrayPoints.clone(), redPercent, x, y, 3, ww, hh);
			}
			else if (index.equals("requirements")){
				paintSpecial(g, width, max, arrayPoints, rqPercent, x, y, 4, ww, hh);
			}
			else if (index.equals("test purposes")){
				paintSpecial(g, width, max, arrayPoints, tpPercent, x, y, 4, ww, hh);
			}
			else if (index.equals("requirements test purposes")){
				paintSpecial(g, width, max, arrayPoints, rqtpPercent, x, y, 4, ww, hh);
			}
		}
		else if (measure.equals("count")) {
			switch (type){
				case 1:
					paintSpecial(g, width, max, (ArrayList<Integer>) arrayPoints.clone(), greenCount, x, y, 1, ww, hh);
					paintSpecial(g, width, max, (ArrayList<Integer>) arrayPoints.clone(), yellowCount, x, y, 2, ww, hh);
					paintSpecial(g, width, max, (ArrayList<Integer>) arrayPoints.clone(), redCount, x, y, 3, ww, hh);
					break;
				case 2:
					paintSpecial(g, width, max, arrayPoints, rqCount, x, y, 4, ww, hh);
					break;
				case 3:
					paintSpecial(g, width, max, arrayPoints, tpCount, x, y, 4, ww, hh);
					break;
				case 4:
					paintSpecial(g, width, max, arrayPoints, rqtpCount, x, y, 4, ww, hh);
					break;	
			}
		}
		BufferedImage lg = new BufferedImage(345, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D glg = lg.createGraphics();
		paintLegenda(glg, lg, index);
		
		// A quarter turn about the origin maps a point (u, v) to (v, -u): the plot's value axis
		// then points up and its time axis to the right.
		AffineTransform at = AffineTransform.getRotateInstance(-Math.PI/2, 0, 0);
			
		// Canvas dimensions swap the plot's and add room for labels and the legend.
		BufferedImage nimg = new BufferedImage(img.getHeight()+55, img.getWidth()+150, BufferedImage.TYPE_INT_RGB);
		Graphics2D ng = nimg.createGraphics();
		ng.setBackground(Color.white);
		ng.clearRect(0, 0, nimg.getWidth(), nimg.getHeight());	
		// Images drawn before the transform, the value labels and the legend, stay upright.
		ng.drawImage(oy,-7,20,null);
		ng.drawImage(lg, 10, img.getWidth()+80, null);
		ng.transform(at);
		// The negative x offset lands the rotated plot inside the canvas: its left edge ends at
		// height img.getWidth()+25, so larger values sit higher.
		ng.drawImage(img, -img.getWidth()-25, 40, null);
		ng.drawImage(ox, -img.getWidth()-75, 50, null);
		
		ng.dispose();
		g.dispose();
			
		StringBuilder graphname = new StringBuilder(index+"_");
		graphname.append(measure+"_");
		graphname.append(period+"_");
		graphname.append(step+"_");
		// The period loop has already advanced dateFrom, so this number is the end of the last
		// period, not the requested start.
		graphname.append(dateFrom.getTimeInMillis()+"_");
		graphname.append(dateTo.getTimeInMillis());
		
		// Returned without a src when writing the PNG fails.
		String imgPath="<img style=\"max-width:900px; max-height:900px\" alt=\"User's Spesial Graphic\"><br>";
		try {
			File folder = new File(pathGraph + File.separator + "graphics");
			// Creates the graphics folder and any missing parents before writing.
			folder.mkdirs();
			ImageIO.write(nimg, "png", new File(pathGraph + File.separator + "graphics" + File.separator + graphname +".png"));
			imgPath="<img style=\"max-width:900px; max-height:900px\" alt=\"User's Coverage Spesial Graphic\" src=\"./graphics/" + graphname +".png\"><br>";
		}
		catch (IOException io) {
			io.printStackTrace();
		}
		return imgPath;
	}
	
	
	/**
	 * Draws in the unrotated frame: the first coordinate is the value, the second is time. The
	 * arrays named y hold value positions and those named x hold time positions, which is why they
	 * are passed to drawPolyline in that order.
	 */
	public void paintSpecial (Graphics2D g, int width, int height, ArrayList<Integer> arrayPoints, int[] array, double xper, double yper, int type, int ww, int hh){
		double xw=1, yh=1;
		// As in the callers, grid spacing never drops below the unscaled 20 px.
		if (xper>1){
			xw=xper;
		}
		if (yper>1){
			yh=yper;
		}
	
		int[] yArray, xArray, y, x;
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.lightGray);
		// hh grid lines across values every 20*yh px from 20, and ww lines across time every 20*xw
		// px from 15.
		for (int i=0; i<=hh;i++){
			g.drawLine((int)(i*10*yh*2+20),0,(int)(i*10*yh*2+20),(int)(ww*xw*20)+21);
		}
		for (int i=0; i<=ww;i++){
			g.drawLine(15,(int)(i*20*xw+15),(int)(hh*yh*20)+25,(int)(i*20*xw+15));
		}
		
		g.setColor(Color.black);
		g.drawLine(20,15,20,(int)(ww*xw*20)+21);
		g.drawLine(20,15,(int)(hh*yh*20)+25,15);
		
		// Index 1 of y and x is the pen position carried from one period to the next.
		y=new int[2];
		x=new int[2];
		
		y[0]=21;
		y[1]=21;
		x[0]=16;
		x[1]=16;
	
		// from is the index of the next revision to draw; yArray and xArray keep the last drawn
		// polyline so an empty run can start from its end.
		int from=arrayPoints.get(0), n=0;
		yArray = new int[1];
		xArray = new int[1];
		yArray[0] = 21;
		xArray[0] = 16;
		// When period one has revisions, the start point takes the first revision's level, so the
		// line begins flat instead of rising from the baseline.
		if (arrayPoints.get(1)!=0){
			y[1] = (int)(array[ from ]*2 *yper + 21);
		}
		int i=1;
		g.setStroke(new BasicStroke(2));
		// Each pass consumes either one period with revisions or a whole run of empty periods.
		while (i<=width){
			if (arrayPoints.get(i)==0){ 
				// periods without revisions: continue the last level horizontally
				n=0;
				while (arrayPoints.get(i)==0){
					i++;
					n++;
					if (i>width){
						break;
					}
				}
				// A run of empty periods is bridged horizontally at the last level. The bridge
				// ends where period i starts.
				if (i<=width){
					// Both branches draw the same bridge; n does not change what is drawn. It ends
					// at 20*(i-1)*xper+16, so period 3 at xper 1 starts at 56.
					if (n>1){
						x[0]=xArray[xArray.length - 1];
						x[1]=(int)(20*(i-1)*xper+16);
						y[0]=yArray[yArray.length - 1];
						y[1]=y[0];
						switch (type){
							case 1:
								g.setColor(Color.green);
								break;
							case 2:
								g.setColor(new Color(255,235,0));
								break;
							case 3:
								g.setColor(Color.red);
								break;
							default:
								g.setColor(Color.blue);
								break;
						}
						g.drawPolyline(y, x, 2);
						
					} else {
						x[0]=xArray[xArray.length - 1];
						x[1]=(int)(20*(i-1)*xper+16);
						y[0]=yArray[yArray.length - 1];
						y[1]=y[0];
						switch (type){
							case 1:
								g.setColor(Color.green);
								break;
							case 2:
								g.setColor(new Color(255,235,0));
								break;
							case 3:
								g.setColor(Color.red);
								break;
							default:
								g.setColor(Color.blue);
								break;
						}
						g.drawPolyline(y, x, 2);
					}
				}
				else {
					// A run that reaches the end extends the last level to 20*i*xper+16 with i one
					// past width.
					x[0]=xArray[xArray.length - 1];
					x[1]=(int)(20*i*xper+16);
					y[0]=yArray[yArray.length - 1];
					y[1]=y[0];
					
					switch (type){
					case 1:
						g.setColor(Color.green);
						break;
					case 2:
						g.setColor(new Color(255,235,0));
						break;
					case 3:
						g.setColor(Color.red);
						break;
					default:
						g.setColor(Color.blue);
						break;
					}
					g.drawPolyline(y, x, 2);
				}
			} else {
				// draw a step line through the revisions of this period
				int length = arrayPoints.get(i);
				// Each revision takes four points: the previous level and its own level at the
				// start of its slice, then its own level at the slice end.
				yArray = new int[ length * 4 ];
				xArray = new int[ length * 4 ];
				int[] Array = new int[ length ];
				System.arraycopy(array, from, Array, 0 , length);
				yArray[0] = y[1];
			
				for (int j=0; j<Array.length; j++) {
					// Slot 4j+4 belongs to the next revision's group and holds this revision's
					// level, producing the vertical step at the next slice start.
					yArray[ j*4 + 1 ] = (int)(Array[ j ] * 2 * yper + 21);
					yArray[ j*4 + 2 ] = (int)(Array[ j ] * 2 * yper + 21);
					yArray[ j*4 + 3 ] = (int)(Array[ j ] * 2 * yper + 21);
					if (j*4 + 4 < yArray.length){
						yArray[ j*4 + 4 ] = (int)(Array[ j ] * 2 * yper + 21);
					}
				}
				xArray[0] = x[1];
				n=0;
				// Revision j's slice spans 20*xper/length from xArray[0]: two revisions at xper 1
				// starting at 16 give time positions 16, 16, 16, 26, 26, 26, 26, 36.
				for (int j=1; j<xArray.length - 1; j++){
					n++;
					xArray[j] = xArray[j-1];
					j++;
					xArray[j] = xArray[j-1];
					j++;
					xArray[j] = (int)(n * 20 * xper / length + xArray[0]);
					j++;
					if (j<xArray.length){
						xArray[j] = xArray[j-1];
					}
				}
				switch (type){
				case 1:
					g.setColor(Color.green);
					break;
				case 2:
					g.setColor(new Color(255,235,0));
					break;
				case 3:
					g.setColor(Color.red);
					break;
				default:
					g.setColor(Color.blue);
					break;
				}
				// The line uses all 4*length points; then from and arrayPoints[0] advance past
				// this period, which changes the caller's list.
				g.drawPolyline(yArray, xArray, 4 * length);	
				from+=arrayPoints.get(i);
				arrayPoints.set(0, from);
				// The period's end point becomes the start of the next period or bridge.
				x[1]=xArray[xArray.length - 1];
				y[1]=yArray[yArray.length - 1];			
				i++;
			}
		}	
	}
	
	/**
	 * Plots every loaded revision using the width field, so readReport must already have filled
	 * the arrays.
	 */
	public String generateGraphic(String measure, String index, String scaleX, String scaleY, String autoscale) {
		double x=1, y=1;
		int max=10, type=0;
		if (measure.equals("percent"))
		{
			max=1000;
		}
		else if (measure.equals("count"))
		{
			if (index.equals("coverage")){
				type=1;
				// The count maximum covers all revisions and never drops below 10.
				for (int i=0;i<greenCount.length;i++){
					if (max<greenCount[i]){
						max=greenCount[i];
					}
				}
				for (int i=0;i<yellowCount.length;i++){
					if (max<yellowCount[i]){
						max=yellowCount[i];
					}
				}
				for (int i=0;i<redCount.length;i++){
					if (max<redCount[i]){
						max=redCount[i];
					}
				}
			}
			else if (index.equals("requirements")){
				type=2;
				for (int i=0;i<rqCount.length;i++){
					if (max<rqCount[i]){
						max=rqCount[i];
					}
				}
			}
			else if (index.equals("test purposes")){
				type=3;
				for (int i=0;i<tpCount.length;i++){
					if (max<tpCount[i]){
						max=tpCount[i];
					}
				}
			}
			else if (index.equals("requirements test purposes")){
				type=4;
				for (int i=0;i<rqtpCount.length;i++){
					if (max<rqtpCount[i]){
						max=rqtpCount[i];
					}
				}
			}
			else return "Wrong index! Index should be {coverage, requirements, test purposes, requirements test purposes}.";
		}
		else return "Wrong measure! Measure should be percent or count.";
		if (autoscale.equals("true")){
			if (max*2*y+50 != 450)
				y = 400.0/(max*2);
			// With width 0 the division yields positive infinity in double arithmetic; the manual
			// clamps below reach the same result through 305/0.
			if (width*20*x+75 != 500)
				x = 425.0/(width*20);
		}
		else 
		{
			try{
				if (scaleX != null) {
					x=Double.valueOf(scaleX)/100;
				}
				if (width*20*x+75 < 380){
					x=305.0/(width*20);
					System.out.println("Too small scale! New scale of x is " + x*100 + "%");
				}
				if (width*20*x+75 > 2000){
					x=1925.0/(width*20);
					System.out.println("Too big scale! New scale of x is " + x*100 + "%");
				}
				if (scaleY != null) {
					y=Double.valueOf(scaleY)/100;
				}
				if (max*2*y+50 < 450){
					y = 400.0/(max*2);
					System.out.println("Too small scale! New scale of y is " + y*100 + "%");
				}
				if (max*2*y+50 > 2050){
					y = 2000.0/(max*2);
					System.out.println("Too big scale! New scale of y is " + y*100 + "%");
				}
			} catch (NumberFormatException e) {
				System.out.println("Unparseable scale: " + e.getLocalizedMessage());
				return "Wrong scale. Scale should be an integer number.";
			}
		}
		if (measure.equals("percent")&&y*100%5!=0){
			y=(int)(y*100/5)*0.05;
			System.out.println("For percent measure y should be a multiple of five. New y is " + y*100 + "%");
		}
		double n=0;
		int ww=1, hh=1;
		// This revision-label strip is drawn upright below the plot, not rotated.
		BufferedImage ox = new BufferedImage((int)(width*20*x)+75, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D gOx = ox.createGraphics();
		gOx.setBackground(Color.white);
		gOx.clearRect(0, 0, ox.getWidth(), ox.getHeight());
		gOx.setColor(Color.black);
		
		if (x<1){	
			// Labels stay 20 px apart; when x is below 1, each label skips 1/x revisions, so x =
			// 0.25 labels every fourth one.
			for (int i=0; i<width*20*x;i=i+20){
				gOx.drawString(arrayRevision[(int)n], i, 10);
				n=n+1/x;
				ww++;		
			}
		}
		else{
			for (int i=0; i<width;i++){
				gOx.drawString(arrayRevision[i], (int)(i*20*x), 10);
				n=n+1;
				ww++;
			}
		}
		BufferedImage oy = new BufferedImage(50, (int)(max*2*y)+50, BufferedImage.TYPE_INT_RGB);
		Graphics2D gOy = oy.createGraphics();
		gOy.setBackground(Color.white);
		gOy.clearRect(0, 0, oy.getWidth(), oy.getHeight());
		gOy.setColor(Color.black);
		gOy.drawString(measure, 7, 10);
		if (y<1){
			for (int i=0; i<max*y;i=i+10){
				Integer count = (int)((max-i/y)/10);
				gOy.drawString(count.toString(), 10, i*2+35);
				hh++;
			}
		}
		else{
			for (int i=0; i<max;i=i+10){
				Integer count = (max-i)/10;
				gOy.drawString(count.toString(), 10, (int)(i*2*y)+35);
				hh++;
			}
		}
		double imgX=1, imgY=1;
		// Excluding infinity keeps the plot image a finite size when no revisions are loaded.
		if (x>1&&x!=Double.POSITIVE_INFINITY){
			imgX=x;
		}
		if (y>1&&y!=Double.POSITIVE_INFINITY){
			imgY=y;
		}
		BufferedImage img = new BufferedImage((int)(hh*20*imgY)+25, (int)(ww*20*imgX), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		g2.setBackground(Color.white);
		g2.clearRect(0, 0, img.getWidth(), img.getHeight());
		if (measure.equals("percent")){
			if (index.equals("coverage")){
				// paint does not change its inputs, so the three coverage series can share the
				// same arguments.
				paint(g2, width, max, greenPercent, x, y, 1, ww, hh);
				paint(g2, width, max, yellowPercent, x, y, 2, ww, hh);
				paint(g2, width, max, redPercent, x, y, 3, ww, hh);
			}
			else if (index.equals("requirements")){
				paint(g2, width, max, rqPercent, x, y, 4, ww, hh);
			}
			else if (index.equals("test purposes")){
				paint(g2, width, max, tpPercent, x, y, 4, ww, hh);
			}
			else if (index.equals("requirements test purposes")){
				paint(g2, width, max, rqtpPercent, x, y, 4, ww, hh);
			}
		} else if (measure.equals("count")){
			switch (type){
				case 1:
					paint(g2, width, max, greenCount, x, y, 1, ww, hh);
					paint(g2, width, max, yellowCount, x, y, 2, ww, hh);
					paint(g2, width, max, redCount, x, y, 3, ww, hh);
					break;
				case 2:
					paint(g2, width, max, rqCount, x, y, 4, ww, hh);
					break;
				case 3:
					paint(g2, width, max, tpCount, x, y, 4, ww, hh);
					break;
				case 4:
					paint(g2, width, max, rqtpCount, x, y, 4, ww, hh);
					break;	
			}
		}
		BufferedImage lg = new BufferedImage(345, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D glg = lg.createGraphics();
		paintLegenda(glg, lg, index);
		AffineTransform at = AffineTransform.getRotateInstance(-Math.PI/2, 0, 0);
		
		BufferedImage nimg = new BufferedImage(img.getHeight()+55, img.getWidth()+130, BufferedImage.TYPE_INT_RGB);
		Graphics2D ng = nimg.createGraphics();
		ng.setBackground(Color.white);
		ng.clearRect(0, 0, nimg.getWidth(), nimg.getHeight());
		
		// Value labels, legend and revision labels are drawn upright; only the plot is drawn after
		// the rotation.
		ng.drawImage(oy,-7,20,null);
		ng.drawImage(lg, 10, img.getWidth()+55, null);
		ng.drawImage(ox, 50, img.getWidth()+25, null);
		ng.transform(at);
		ng.drawImage(img, -img.getWidth()-25, 40, null);
		
		ng.dispose();
		g2.dispose();
		// The name depends only on index and measure, so each call overwrites the previous chart
		// of the same kind.
		StringBuilder graphname = new StringBuilder("simple_"+index+"_");
		graphname.append(measure);
		String imgPath="<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\"><br>";
		try {
			File folder = new File(pathGraph + File.separator + "graphics");
			folder.mkdirs();
			ImageIO.write(nimg, "png", new File(pathGraph + File.separator + "graphics" + File.separator + graphname +".png"));
			imgPath="<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname +".png\"><br>";
		}
		catch (IOException io) {
			io.printStackTrace();
		}
		return imgPath;
	}
	
	/**
	 * Draws one straight polyline point per revision in the unrotated frame: the value goes first,
	 * the position along time second.
	 */
	public void paint (Graphics2D g, int width, int height, int[] array, double x, double y, int type, int ww, int hh){
		
		double xw=1, yh=1;
		// Infinite scales, which arise when there are no revisions, leave the grid spacing at 20
		// px.
		if ((x>1)&&(x!=Double.POSITIVE_INFINITY)){
			xw=x;
		}
		if ((y>1)&&(y!=Double.POSITIVE_INFINITY)){
			yh=y;
		}
	
		int[] yArray, xArray;
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.lightGray);
		for (int i=0; i<=hh;i++){
			g.drawLine((int)(i*10*yh*2+20),0,(int)(i*10*yh*2+20),(int)(ww*xw*20)+21);
		}
		for (int i=0; i<=ww;i++){
			g.drawLine(15,(int)(i*20*xw+15),(int)(hh*yh*20)+25,(int)(i*20*xw+15));
		}
		g.setColor(Color.black);
		g.drawLine(20,15,20,(int)(ww*xw*20)+21);
		g.drawLine(20,15,(int)(hh*yh*20)+25,15);
	
		// Working on a copy lets the values be turned into pixels without changing the stored
		// data; a stored 500 at y 0.4 lands at 421 px.
		xArray=Arrays.copyOf(array, array.length);
		for (int j=0;j<width;j++){
			xArray[j]=(int)(xArray[j]*2*y+21);
		}
		// Revision i sits at i*20*x+15 along time, matching the grid lines.
		yArray = new int[width];
		for (int i=0;i<width;i++){
			yArray[i]=(int)(i*20*x+15);
		}
		// Types 1 to 3 are the green, yellow and red coverage series; any other type is blue,
		// matching the legend.
		switch (type){
			case 1:
				g.setColor(Color.green);
				break;
			case 2:
				g.setColor(new Color(255,235,0));
				break;
			case 3:
				g.setColor(Color.red);
				break;
			default:
				g.setColor(Color.blue);
				break;
		}
		g.setStroke(new BasicStroke(2));
		g.drawPolyline(xArray, yArray, width);
	}

	/**
	 * Fills the whole legend image white first, then writes the key for the plotted index.
	 */
	private void paintLegenda(Graphics2D glg, BufferedImage lg, String index) {
		glg.setBackground(Color.white);
		glg.clearRect(0, 0, lg.getWidth(), lg.getHeight());
		glg.setColor(Color.black);
		glg.drawString("Legenda:", 1, 10);
		// Coverage gets three labelled colour lines in the same colours paint and paintSpecial
		// use; any other index gets its name and one blue line.
		if (index.equals("coverage")){
			glg.drawString("covered", 1, 25);
			glg.drawString("partly covered", 1, 40);
			glg.drawString("not covered", 1, 55);
			glg.setColor(Color.green);
			glg.drawLine(90, 20, 180, 20);
			glg.setColor(new Color(255,235,0));
			glg.drawLine(90, 35, 180, 35);
			glg.setColor(Color.red);
			glg.drawLine(90, 50, 180, 50);
		}
		else {
			glg.drawString(index, 1, 25);
			glg.setColor(Color.blue);
			glg.drawLine(1, 35, 91, 35);
		}
	}

	
	}
