/*
 * Reads per-revision coverage statistics from an XML file into parallel arrays, each value
 * multiplied by ten, then draws them as line charts saved as PNG files and returns HTML img tags
 * that point to those files. readReport must run first, because it sets width and fills the arrays
 * that setDates, setBeginEnd, setMax and both generate methods read. generateGraphic plots every
 * revision in turn along the time axis, while generateGraphicSpecial sorts the revisions between
 * two dates into calendar steps. Both draw an unrotated chart into img, then paint it turned by
 * -90 degrees onto nimg together with the axis and legend images. When two series share equal
 * scaled points in a row, each series goes to its own transparent PNG instead, and the HTML stacks
 * those layers. The last drawn coordinates stay in the arrays map for getFunctionString.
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
import java.net.URI;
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

public class Progress {

	/**
	 * Folder that holds the statistics_*.xml files, cut out of the constructor's path argument.
	 */
	private String filePath;
	/**
	 * Base folder under which a "graphics" subfolder is created for every PNG written.
	 */
	private String pathGraph;
	/**
	 * width is the number of revisions read, or the number of calendar steps in a special graph;
	 * height is the largest plotted value (times ten) and sets the value axis; begin and end are
	 * revision indexes, where end = -1 means no revision lies at or before dateTo.
	 */
	private int width = 0, height = 10, begin = 0, end = -1;
	/**
	 * Scale factors: one revision or step takes 20 * x pixels along the time axis, and one stored
	 * unit takes 2 * y pixels along the value axis.
	 */
	private double x = 1, y = 1;
	/**
	 * Same pattern as Date.toString, so the strings from getDateTime and the stored revision times
	 * can be parsed back.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
	/**
	 * date is scratch space for parsing revision times; dateFrom and dateTo bound the chosen
	 * range, and generateGraphicSpecial moves dateFrom forward step by step.
	 */
	private Calendar date = Calendar.getInstance(),
			dateFrom = Calendar.getInstance(),
			dateTo = Calendar.getInstance();
	/**
	 * Turns the value axis, which is img's x axis, into the vertical axis of the composed image.
	 */
	private AffineTransform at = AffineTransform.getRotateInstance(-Math.PI / 2);
	/**
	 * ox holds the time-axis labels, oy the value-axis labels, img the unrotated chart, lg the
	 * legend and nimg the final composed picture.
	 */
	private BufferedImage ox, oy, img, nimg, lg;
	private Graphics2D g, ng, gOx, gOy, glg;
	/**
	 * One entry per counted statistic element, each holding the value times ten; the percentages
	 * are in tenths of a percent, from 0 to 1000.
	 */
	private int[] redPercent = new int[0], greenPercent = new int[0],
			redCount = new int[0], greenCount = new int[0],
			rqCount = new int[0], tpCount = new int[0],
			leaves = new int[0];
	private String[] arrayDate = new String[0], arrayAuthor = new String[0], arrayRevision = new String[0];
	private boolean overlap = false;
	/**
	 * Pixel coordinates of the most recently painted series, under the keys "pointsX", "firstY",
	 * "secondY" and "thirdY".
	 */
	private Map<String, int[]> arrays = new HashMap<String, int[]>();

	public Progress() {

	}

	public Progress(String path, String pathGraph) {
		// Drops the first five and the last eleven characters of the path, so the path must have
		// at least sixteen characters or substring throws.
		this.filePath = path.substring(5, path.length() - 11);
		// The "file:" prefix is removed only when it is present; any other path is kept as it is.
		if (pathGraph.startsWith("file:")) pathGraph = pathGraph.substring(5);
		this.pathGraph = pathGraph;
	}

	public Progress(URI path, String pathGraph) {
		this(path.toString(), pathGraph);
	}

	/**
	 * Uses Date.toString, which matches format, so this value is accepted by setDates and
	 * setBeginEnd.
	 */
	public String getDateTime() {
		return Calendar.getInstance().getTime().toString();
	}

	/**
	 * Result of the most recent isCrossLines call, whichever graph type ran it.
	 */
	public boolean getOverlap() {
		return overlap;
	}

	/**
	 * Writes bracketed comma lists of the stored pixel coordinates: the time list first, then two
	 * or three value lists chosen by type, with an empty list at the end for types 2 and 3. For
	 * example, pointsX {15,35} with firstY {21,41} and secondY {21,21} gives
	 * "[15,35],[21,41],[21,21],[]" for type 2. Every key it reads must hold a non-empty array, so
	 * a graph must have been painted first.
	 */
	public String getFunctionString(Integer type) {
		StringBuilder funcArgs = new StringBuilder();
		
		funcArgs.append("[");
		int[] arrayPoints = arrays.get("pointsX");
		for (int i = 0; i < arrayPoints.length - 1; i++) {
			funcArgs.append(arrayPoints[i] + ",");
		}
		funcArgs.append(arrayPoints[arrayPoints.length - 1] + "],[");
		
		// Any type other than 1, 2 or 3 leaves only the time list followed by ",[".
		switch (type) {
		case 1:
			arrayPoints = arrays.get("firstY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1] + "],[");

			arrayPoints = arrays.get("secondY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1] + "],[");

			arrayPoints = arrays.get("thirdY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1] + "]");
			break;
			
		case 2:
			arrayPoints = arrays.get("firstY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1] + "],[");

			arrayPoints = arrays.get("secondY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1] + "],[]");
			break;
			
		case 3:
			arrayPoints = arrays.get("secondY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1]+ "],[");

			arrayPoints = arrays.get("thirdY");
			for (int i = 0; i < arrayPoints.length - 1; i++) {
				funcArgs.append(arrayPoints[i] + ",");
			}
			funcArgs.append(arrayPoints[arrayPoints.length - 1] + "],[]");
			break;
			
		default:
			break;
		}
		return funcArgs.toString();
	}
	
	/**
	 * getter for height of the resulting graphic (img is drawn rotated)
	 * @param extr - for x+extr
	 * @return width of img plus {extr}
	 */
	public int getImgHeight(Integer extr) {
		// img must exist, so a generate method has to have run first.
		return img.getWidth() + extr;
	}

	/**
	 * getter for index of begin revision
	 * @return index of begin revision
	 */
	public int getBegin() {
		return begin;
	}

	/**
	 * getter for index of the end revision
	 * @return index of end revision
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * get begin and end revisions from arrays between dates {dateAfter} and {dateBefore}
	 * @param dateAfter
	 * @param dateBefore
	 * @return <b>true</b> if there are at least 2 revisions between dates
	 */
	public boolean setBeginEnd(String dateAfter, String dateBefore) {
		// setDates fails on a date it cannot parse or when 'from' is not before 'to'; the range is
		// not searched then.
		if (! setDates(dateAfter, dateBefore))
			return false;
		setBeginEnd();
		// end <= 0 means at most revision 0 lies at or before dateTo, and begin >= end means the
		// range starts at or after its last revision.
		if ((end <= 0) || (begin >= end)) {
			System.out.println("There is less then 2 revisions between these dates.");
			return false;
		} else 
			return true;
	}
	
	/**
	 * Divides by ten to undo the scaling done by readReport, and rounds the percentages from
	 * tenths: 667 becomes 66.7 and then 67. num must be an index from 0 to width - 1.
	 */
	public Map<String, Integer> getArrayData(Integer num) {
		Map<String, Integer> data = new HashMap<String, Integer>();
		
		data.put("number of requirements", rqCount[num] / 10);
		data.put("number of test purposes", tpCount[num] / 10);
		data.put("number of leaves", leaves[num] / 10);
		data.put("number coverage (green status)", greenCount[num] / 10);
		data.put("number coverage (red status)", redCount[num] / 10);
		data.put("percent coverage (green status)", Math.round(greenPercent[num]/ 10f));
		data.put("percent coverage (red status)", Math.round(redPercent[num]/ 10f));

		
		return data;
	}

	/**
	 * getter for array of dates
	 * @return array of dates 
	 */
	public String[] getarrayDate() {
		return arrayDate;
	}

	/**
	 * getter for array of revisions
	 * @return array of revisions
	 */
	public String[] getarrayRevision() {
		return arrayRevision;
	}

	/**
	 * read report from "statistics_{path}.xml"
	 * @param path - suffix of the statistics file name
	 */
	public void readReport(String path) {
		NodeList nlist;
		try {
			// Reads "<filePath>/statistics_<path>.xml".
			File file = new File(filePath + File.separator + "statistics_" + path + ".xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off external general and parameter entities and the loading of external DTDs
			// before parsing.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			doc.getDocumentElement().normalize();

			// The first pass counts only the statistic elements that lack a noChild attribute, so
			// that every array can be sized to width before the second pass fills them in the same
			// order.
			nlist = doc.getElementsByTagName("statistic");
			width = 0;
			for (int s = 0; s < nlist.getLength(); s++) {
				Node node = nlist.item(s);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element) node;
					if (! elm.hasAttribute("noChild")) {
						width++;
					}
				}
			}
			arrayDate = new String[width];
			arrayAuthor = new String[width];
			arrayRevision = new String[width];
			redPercent = new int[width];
			greenCount = new int[width];
			redCount = new int[width];
			greenPercent = new int[width];
			rqCount = new int[width];
			tpCount = new int[width];
			leaves = new int[width];
			int n = 0;
			for (int s = 0; s < nlist.getLength(); s++) {
				float sum = 0, green = 0, red = 0;
				Node node = nlist.item(s);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element) node;
					if (elm.hasAttribute("noChild") == false) {
						arrayDate[n] = elm.getAttribute("time");
						arrayAuthor[n] = elm.getAttribute("author");
						arrayRevision[n] = elm.getAttribute("numRevision");

						// coverage - # node with attribute: name="red"/"green"
						if (node.hasChildNodes()) {
							// requirements, test purposes and leaves count
							int temp = 0;
							// Each count comes from the value attribute of the first reqCount,
							// tpCount or leaves element below this statistic. A non-numeric value
							// stops the rest of this block, so the later counts stay 0.
							try {
								temp = Integer.parseInt(elm.getElementsByTagName("reqCount").item(0).getAttributes()
										.getNamedItem("value").getNodeValue());
								rqCount[n] = temp * 10;
								temp = Integer.parseInt(elm.getElementsByTagName("tpCount").item(0).getAttributes()
										.getNamedItem("value").getNodeValue());
								tpCount[n] = temp * 10;
								temp = Integer.parseInt(elm.getElementsByTagName("leaves").item(0).getAttributes()
										.getNamedItem("value").getNodeValue());
								leaves[n] = temp * 10;
							} catch (NumberFormatException e) {
								System.err.println("String wrong format!");
							}
							// get NodeList of all statuses
							NodeList nlelm = elm.getElementsByTagName("statuses");
							Element nelm = (Element) nlelm.item(0);
							NodeList selm = nelm.getElementsByTagName("status");
							// Only statuses named "green" or "red" add to sum; any other name is
							// ignored, so the percentages split green and red alone.
							for (int l = 0; l < selm.getLength(); l++) {
								Element celm = (Element) selm.item(l);
								NamedNodeMap att = celm.getAttributes();
								try {
									if (att.getNamedItem("name").getNodeValue().equals("green")) {
										sum = sum + Float.parseFloat(att.getNamedItem("value").getNodeValue());
										green = green + Float.parseFloat(att.getNamedItem("value").getNodeValue());
									}
									if (att.getNamedItem("name").getNodeValue().equals("red")) {
										sum = sum + Float.parseFloat(att.getNamedItem("value").getNodeValue());
										red = red + Float.parseFloat(att.getNamedItem("value").getNodeValue());
									}
								} catch (NumberFormatException e) {
									System.err.println("String wrong format! String: "
											+ att.getNamedItem("value").getNodeValue());
								}
							}
							// The cast comes before the multiplication, so the float is truncated
							// first: a green total of 3.7 is stored as 30.
							greenCount[n] = (int) green * 10;
							redCount[n] = (int) red * 10;

							if (sum > 0) {
								// With green 3 and red 1, sum is 4, so greenPercent is 3000 / 4 =
								// 750 (75.0%) and redPercent is 250. When sum is 0 both entries
								// stay 0.
								greenPercent[n] = Math.round((green * 1000) / sum);
								redPercent[n] = Math.round((red * 1000) / sum);
							} else {
								System.out.println("Sum of coverages is zero! There is no coverage!");
							}
						}
						// n grows only for counted elements, so index n in every array refers to
						// the same revision.
						n++;
					}
				}
			}
			if (width > 0) {
				int max = 0;
				for (int j = 0; j < width; j++) {
					if (max < rqCount[j])
						max = rqCount[j];
				}
				max = 0;
				for (int j = 0; j < width; j++) {
					if (max < tpCount[j])
						max = tpCount[j];
				}
			}
		} catch (FileNotFoundException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * generate graphic from arrays between dates {dateAfter} and {dateBefore} in time {step}
	 * with scale points by X(x) and Y(y) 
	 */
	public String generateGraphicSpecial(String graphType, String dateAfter, String dateBefore, String step, 
			String scaleX, String scaleY, String autoscale) throws ParseException {
		ArrayList<Integer> arrayPoints = new ArrayList<Integer>();
		ArrayList<Date> Dates = new ArrayList<Date>();

		int start = 0, points = 0;
		// prd - period for Calendar: each 1-year, 2-mounth or 5-day
		// periodStep - step in amount of period
		Integer prd = 0, periodStep  = 0;
		// Starts the value axis at 10, so setMax can only raise it from there for count and amount
		// graphs.
		height = 10;
		// The name uses the step text as passed in, and dateFrom and dateTo as they stand before
		// this call's setDates.
		StringBuilder graphname = new StringBuilder(step + "_");
		graphname.append(graphType);
		graphname.append(dateFrom.getTimeInMillis() + "_");
		graphname.append(dateTo.getTimeInMillis());
		String imgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"User's Coverage Spesial Graphic\" " +
				"src=\"./graphics/" + graphname + ".png\"/><br>" ;

		if (! setDates(dateAfter, dateBefore))
			return "Wrong date format or wrong dates (date 'from' can't be equals or after date 'to').";
		setBeginEnd();

		// set step: if user does not set it
		if ((step == null) || step.isEmpty()) {
			// Counts the days in the range, both ends included, then picks a unit giving about 21
			// steps or fewer. For 31 days that is 31 / 21 + 1 = 2, so "2 day"; for 201 days it is
			// 201 / 147 + 1 = 2, so "2 week".
			Integer diff = Math.round((dateTo.getTimeInMillis() - dateFrom.getTimeInMillis()) / 86400000) + 1;
			if (diff <= 147) {
				diff = (diff / 21) + 1;
				step = diff.toString() + " day";
			} else if (diff <= 630) {
				diff = (diff / 147) + 1;
				step  = diff.toString() + " week";
			} else if (diff <= 7560) {
				diff = (diff / 630) + 1;
				step  = diff.toString() + " month";
			} else {
				diff = (diff / 7665) + 1;
				step  = diff.toString() + " year";
			}
		}

		if (step.length() > 0) {
			// there must be at least 2 revisions between {dateFrom} and {dateTo}
			if ((end <= 0) || (begin >= end)) {
				return "There is less then 2 revisions between these dates.";
			}
			start = begin;
			Map<Integer, Integer> stepMap = new HashMap<Integer, Integer>();
			// Reads "<number> <unit>" pairs until the text runs out. The unit may follow the
			// number directly ("3d") or after spaces. Weeks become days times seven, and amounts
			// with the same Calendar field are added: "1 month 2 week" gives MONTH 1 and DATE 14.
			while (step.length() > 0) {
				step = step.trim();
				// get integer digit from string
				int c = 0;
				while ((c < step.length()) && Character.isDigit(step.charAt(c))) c++;
				// Every pair must start with a digit, so a missing or negative number ends up
				// here.
				if (c == 0) return "Wrong peroid. Period should be: {day(d), week(w), month(m), year(y)}.";
				periodStep = Integer.parseInt(step.substring(0, c));
				// search for string without spaces between
				while ((c < step.length()) && Character.isWhitespace(step.charAt(c))) c++;
				int p = c;
				while ((p < step.length()) && (step.charAt(p) != ' ')) p++;
				String period = step.substring(c, p);
				step = step.substring(p);
				if (period.equals("")) prd = Calendar.DATE;
				if (period.equals("year") || period.equals("y")) prd = Calendar.YEAR;
				else if (period.equals("month") || period.equals("m")) prd = Calendar.MONTH;
				else if (period.equals("week") || period.equals("w")) {
					prd = Calendar.DATE;
					periodStep = periodStep * 7;
				}
				else if (period.equals("day") || period.equals("d")) prd = Calendar.DATE;
				else return "Wrong peroid. Period should be: {day(d), week(w), month(m), year(y)}.";
				// new period found, set value to hashmap with the same peroid 
				stepMap.put(prd, 
						(stepMap.containsKey(prd) ? stepMap.get(prd) : 0) + periodStep);
			}
			// At least one summed amount must be positive; "0 day" alone is rejected, since adding
			// it would never move dateFrom forward.
			if (! stepMap.values().stream().anyMatch(v -> v > 0))
				return "Wrong peroid step. Step should be an integer number more then [0].";

			// start point of ox
			arrayPoints.add(begin);
			// loop until date reaches {date to}
			while(dateFrom.before(dateTo)) {
				// save date to array of Dates
				Dates.add((Date) dateFrom.getTime().clone());
				// add step to date
				for (Integer i : stepMap.keySet()) {
					// Each loop stores the start of a step in Dates, then moves dateFrom forward
					// by every unit in stepMap to the end of that step. Before the loop,
					// arrayPoints[0] holds the index of the first revision; each later entry holds
					// the number of revisions in one step.
					dateFrom.add(i, stepMap.get(i));
				}
				// check dates of all revisions
				for (int i = begin; i <= end; i++) {
					try { 
						// look for revision, which date < of new date
						date.setTime(format.parse(arrayDate[i]));
						// Counts the revisions from the current begin index up to end that are
						// dated at or before the end of the step. begin then moves past the last
						// one found, so with ascending dates each revision is counted in only one
						// step.
						if (date.before(dateFrom) || date.equals(dateFrom)) {
							// if revision date is before of date -> add this revision to graphic
							points++;
							// set begin == i to search next revision from this i 
							begin = i + 1;
						}
					} catch (ParseException e) {
						System.out.println("Unparseable date: "+arrayDate[i]);
					}
				}
				// set found points (revisions) in condition: date < date+step
				arrayPoints.add(points);
				points = 0;
			}
			// Dates ends with dateTo, so it holds width + 1 labels: one for each step boundary.
			Dates.add((Date) dateTo.getTime().clone());
			// When the first step holds no revision and the start index is above zero, the start
			// moves back one revision and that revision goes into the first step, so the first
			// segment has a point to draw.
			if ((arrayPoints.get(1) == 0) && (arrayPoints.get(0) > 0)) {
				arrayPoints.set(0, arrayPoints.get(0) - 1);
				arrayPoints.set(1, 1);
			}
			// There is one entry per step after the start index, so width here is the number of
			// steps, not the number of revisions.
			width = arrayPoints.size() - 1;
		}
		// set maximum value of the graphic
		setMax(graphType, start, end);

		if (! setScale(autoscale, scaleX, scaleY, graphType))
			return "Wrong scale. Scale should be an integer number.";

		// ox is tall and narrow here because it is drawn after the rotation, like img; its rows
		// run along the time axis.
		ox = new BufferedImage(65, (int) (width * 20 * x) + 75, BufferedImage.TYPE_INT_RGB);
		// img is sized with the value axis as its width and the time axis as its height, because
		// it is turned before it is shown.
		img = new BufferedImage((int) (2 * height * y) + 25, (int) (width * 20 * x) + 25, BufferedImage.TYPE_INT_RGB);

		createImage(graphType);
		gOx.setColor(Color.black);

		// draw dates on ox and time
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
		gOx.setFont(new Font("TimesRoman", Font.PLAIN, 10));
		// With x < 1, labels go every 20 px and skip 1/x steps: at x = 0.5 they show Dates 0, 2, 4
		// and so on. Otherwise every step boundary is labelled at n * 20 * x px.
		double n = 0;
		if (x < 1) {
			for (int i = 0; i <= (width * 20 * x); i += 20) {
				gOx.drawString(sdf.format(Dates.get((int)n)), 1, i + 7);
				gOx.drawString(stf.format(Dates.get((int)n)), 1, i + 15);
				n = n + (1 / x);
			}
		} else { 
			for (int i = 0; i <= (width * 20 * x); i = (int) (n * 20 * x)) {
				gOx.drawString(sdf.format(Dates.get((int)n)), 1, i + 7);
				gOx.drawString(stf.format(Dates.get((int)n)), 1, i + 15);
				n = n + 1;
			}
		}

		// draw grid lines
		paintLines();

		// graphType = count, amount, percent
		// draw percent graphics
		if (graphType.equals("percent")) {
			// overlapping lines are drawn on separate images
			if (isCrossLines(redPercent.clone(), greenPercent.clone(), start, end)) {
				// draw separate graphics
				paintGraphLine((ArrayList<Integer>) arrayPoints.clone(), redPercent, graphname + "_redPercent", height, width, 3);
				paintGraphLine((ArrayList<Integer>) arrayPoints.clone(), greenPercent, graphname + "_greenPercent", height, width, 1);
				// When the two series overlap, each one was written above as its own transparent
				// PNG, and the returned HTML stacks those files at fixed positions over the base
				// chart.
				imgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname + ".png\"/> \n"
						+ "<img class=\"percent\" id=\"ncp\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 20;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_redPercent.png\"/> \n"
						+ "<img class=\"percent\" id=\"cp\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 30;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_greenPercent.png\"/> \n";
			}
			else {
				// arrayPoints is cloned for each call because paintSpecial rewrites its first
				// entry as it walks the steps.
				paintSpecial(g, width, height, (ArrayList<Integer>)arrayPoints.clone(), redPercent, 3);
				paintSpecial(g, width, height, (ArrayList<Integer>)arrayPoints.clone(), greenPercent, 1);
			}
		}

		// draw and count quantity graphics
		else if (graphType.equals("count")) {
			// check for cross other graphics
			if ((! isCrossLines(redCount.clone(), greenCount.clone(), start, end)) &&
						(! isCrossLines(leaves.clone(), redCount.clone(), start, end))) {
				// All three count series share one image only when neither red/green nor
				// leaves/red overlap; otherwise each becomes its own layer.
				paintSpecial(g, width, height, (ArrayList<Integer>) arrayPoints.clone(), redCount, 3);
				paintSpecial(g, width, height, (ArrayList<Integer>) arrayPoints.clone(), greenCount, 1);
				paintSpecial(g, width, height, (ArrayList<Integer>) arrayPoints.clone(), leaves, 4);
			}
			else {
				paintGraphLine((ArrayList<Integer>) arrayPoints.clone(), redCount, graphname + "_redCount", height, width, 3);
				paintGraphLine((ArrayList<Integer>) arrayPoints.clone(), greenCount, graphname + "_greenCount", height, width, 1);
				paintGraphLine((ArrayList<Integer>) arrayPoints.clone(), leaves, graphname + "_leaves", height, width, 4);
				imgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname + ".png\"/> \n"
						+ "<img class=\"count\" id=\"ncc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 10;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_redCount.png\"/> \n"
						+ "<img class=\"count\" id=\"cc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 20;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_greenCount.png\"/> \n"
						+ "<img class=\"count\" id=\"lc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 30;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_leaves.png\"/> \n";
			}
		}

		// draw amount graphics
		else if (graphType.equals("amount")) {
			// check for cross other graphics
			if (isCrossLines(tpCount.clone(), rqCount.clone(), start, end)) {
				// In the amount graph, test purposes are drawn in pink (type 2) and requirements
				// in blue (type 4), matching paintLegenda.
				paintGraphLine((ArrayList<Integer>)arrayPoints.clone(), tpCount, graphname + "_tpCount", height, width, 2);
				paintGraphLine((ArrayList<Integer>)arrayPoints.clone(), rqCount, graphname + "_rqCount", height, width, 4);
				imgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname + ".png\"/> \n"
						+ "<img class=\"amount\" id=\"tpc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 20;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_tpCount.png\"/> \n"
						+ "<img class=\"amount\" id=\"rqc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 30;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_rqCount.png\"/> \n";
			}
			else {
				paintSpecial(g, width, height, (ArrayList<Integer>) arrayPoints.clone(), tpCount, 2);
				paintSpecial(g, width, height, (ArrayList<Integer>) arrayPoints.clone(), rqCount, 4);
			}
		}

		// rotate image
		ng.drawImage(lg, 10, img.getWidth() + 100, null);
		// After this call, a point (px, py) lands at device (py, -px), so img's value axis runs
		// upward and its time axis runs to the right.
		ng.transform(at);
		// With W = img.getWidth(), this puts img in device columns 40 to 40 + img.getHeight() and
		// device rows W + 35 up to 35, so larger values appear higher.
		ng.drawImage(img, -img.getWidth() - 35, 40, null);
		// draw calendar on ox
		ng.drawImage(ox, -img.getWidth() - 85, 50, null);
		// All five Graphics contexts are released here, so no more drawing can happen until
		// createImage runs again.
		disposeImage();
		try {
			// An IOException is only printed; the img tags are returned even if the file could not
			// be written.
			File folder = new File(pathGraph + File.separator + "graphics");
			folder.mkdirs();
			ImageIO.write(nimg, "png", 
					new File(pathGraph + File.separator + "graphics" + File.separator + graphname + ".png"));
		}
		catch (java.io.IOException io) {
			io.printStackTrace();
		}
		return imgPath;
	}

	/**
	 * Draws one series as a step line on g. arrayPoints[0] is the first revision index and
	 * arrayPoints[i] is the revision count of step i for i from 1 to width. The revisions in one
	 * step share its 20 * x px slot evenly.
	 */
	public void  paintSpecial(Graphics2D g, int width, int height, ArrayList<Integer> arrayPoints, int[] array, int type) {
		int offsetY = 21, offsetX = 15;
		int from = arrayPoints.get(0);
		int[] y = {offsetY, offsetY}, x = {offsetX, offsetX};
		int[] yArray = {offsetY}, xArray = {offsetX};
		ArrayList<Integer> yArrayFull = new ArrayList<Integer>();
		ArrayList<Integer> xArrayFull = new ArrayList<Integer>();

		// The line starts at the value of the first revision when step 1 holds any revision;
		// otherwise it starts at value zero, pixel 21.
		if (arrayPoints.get(1) != 0) y[1] = (int) (array[from] * 2 * this.y + offsetY);

		// The value pixel is value * 2 * y + 21 and the time pixel starts at 15, which matches
		// paint, paintLines and isCrossLines.
		int i = 1;
		while (i <= width) {
			if (arrayPoints.get(i) != 0) {
				int length = arrayPoints.get(i);
				int[] Array = new int[length];
				System.arraycopy(array, from, Array, 0, length);
				yArray = new int[length*4];
				xArray = new int[length*4];

				// add start point of y and y end of Array to y array
				yArray[0] = y[1];
				// there are 4 points in one index of Array
				for (int j = 0; j < Array.length; j++) {
					// Every revision gives four points: a jump to its value at the start of its
					// slot, then a flat run to the end of that slot. With two revisions v0 and v1
					// from time 15 and x = 1, the values are [prev, v0, v0, v0, v0, v1, v1, v1]
					// and the times are [15, 15, 15, 25, 25, 25, 25, 35].
					yArray[j * 4 + 1] = (int) (Array[j] * 2 * this.y + offsetY);
					yArray[j * 4 + 2] = (int) (Array[j] * 2 * this.y + offsetY);
					yArray[j * 4 + 3] = (int) (Array[j] * 2 * this.y + offsetY);
					if (j * 4 + 4 < yArray.length) 
						yArray[j * 4 + 4] = (int) (Array[j] * 2 * this.y + offsetY);
				}

				// add start point of x to x array
				xArray[0] = x[1];
				int n = 0;
				// revisions of one step share 20 px of x axis
				for (int j = 1; j < xArray.length - 1; j++) {
					// Within one pass of this loop, j moves four places: two copies of the
					// previous time, the next slot boundary (n + 1) * 20 * x / length past the
					// step start, then one more copy when room is left.
					xArray[j] = xArray[j - 1];
					xArray[++j] = xArray[j - 1];
					// (n + 1) - iteration of offset x
					xArray[++j] = (int)((n + 1)* 20 * this.x/length + xArray[0]);
					n++;
					if (j + 1 < xArray.length) xArray[++j] = xArray[j - 1];
				}

				// from moves past the revisions just drawn, and the new value is written into
				// arrayPoints[0]; callers therefore pass a clone.
				from = from + arrayPoints.get(i);
				arrayPoints.set(0, from);
				x[1] = xArray[xArray.length - 1];
				y[1] = yArray[yArray.length - 1]; 
				i++;

				// write Array to full array for one type of graphics
				int j = 0;
				while(j < length*4) {
					yArrayFull.add(yArray[j]);
					xArrayFull.add(xArray[j]);
					j++;
				}
			} else {
				// skip steps without revisions
				while((i <= width) && (arrayPoints.get(i) == 0)) i++;
				// Empty steps add one flat segment that holds the last value, up to the start of
				// the next step with revisions at 20 * (i - 1) * x + 15. When no such step
				// follows, it runs to 20 * i * x + 15, with i one past the last step.
				if (i <= width) {
					x[0] = xArray[xArray.length - 1];
					x[1] = (int)(20 * (i - 1) * this.x + offsetX);
					y[0] = yArray[yArray.length - 1];
					y[1] = y[0];
				} else {
					x[0] = xArray[xArray.length - 1];
					x[1] = (int)(20 * i * this.x + offsetX);
					y[0] = y[1] = yArray[yArray.length - 1];
				}
				int j = 0;
				while (j < 2) {
					yArrayFull.add(y[j]);
					xArrayFull.add(x[j]);
					j++;
				}
			}
		}
		int size = yArrayFull.size();
		yArray = new int[size];
		xArray = new int[size];
		for (int k = 0; k < size; k++) {
			yArray[k] = yArrayFull.get(k);
			xArray[k] = xArrayFull.get(k);
		}

		// set bold line of graphic
		g.setStroke(new BasicStroke((float) 2));

		// type selects the colour and the map key: 1 is green under "firstY", 2 is pink and 3 is
		// red, both under "secondY", and any other value is blue under "thirdY".
		if (type == 1) {
			g.setColor(Color.green);
			arrays.put("firstY", yArray);
		}
		else if (type == 2) {
			g.setColor(new Color(255, 0, 102));
			arrays.put("secondY", yArray);
		}
		else if (type == 3) {
			g.setColor(Color.red);
			arrays.put("secondY", yArray);
		}
		else {
			g.setColor(new Color(30, 64, 175));
			arrays.put("thirdY", yArray);
		}
		arrays.put("pointsX", xArray);
		// Values are passed as the x coordinates and times as the y coordinates, because img is
		// turned before it is shown.
		g.drawPolyline(yArray, xArray, size);
	}

	/**
	 * 
	 * generate graphic from arrays with scale points by X(x) and Y(y) and saves it to png file 
	 */
	public String generateGraphic(String graphType, String scaleX, String scaleY, String autoscale) {
		// Every revision becomes one point, labelled with its revision number; width points span
		// width - 1 gaps of 20 * x px.
		StringBuilder graphname = new StringBuilder("simple_");
		graphname.append(graphType);
		String simpleImgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" " +
				"src=\"./graphics/"+graphname+".png\"/><br>";

		// height is not reset here, so for count and amount setMax only raises it from its current
		// value.
		setMax(graphType, 0, width - 1);

		if (! setScale(autoscale, scaleX, scaleY, graphType))
			return "Wrong scale. Scale should be an integer number."; 

		// Here ox is a flat strip drawn below the chart before the rotation, so its labels read
		// left to right.
		ox = new BufferedImage((int) (width * 20 * x) + 75, 20, BufferedImage.TYPE_INT_RGB);
		img = new BufferedImage((int) (2 * height * y)+ 25, (int) ((width - 1) * 20 * x) + 25, BufferedImage.TYPE_INT_RGB);

		createImage(graphType);

		// With x < 1, labels go every 20 px and skip 1/x revisions: at x = 0.5 every second
		// revision number is shown.
		if (x < 1) {
			double n = 0;
			for (int i = 0; i < (width * 20 * x); i += 20) {
				gOx.drawString(arrayRevision[(int) n], i, 10);
				n = n + (1 / x);
			}
		} else {
			for (int i = 0; i < width; i ++) 
				gOx.drawString(arrayRevision[i], (int) (i * 20 * x), 10);
		}

		paintLines();

		// check for intersection of percent graphics 
		if (graphType.equals("percent")) {
			if (isCrossLines(redPercent.clone(), greenPercent.clone())) {
				// The map is cleared so that getFunctionString sees only the series painted into
				// the layers that follow.
				arrays = new HashMap<String, int[]>();
				paintGraphLine(null, redPercent, graphname + "_redPercent", height, width, 3);
				paintGraphLine(null, greenPercent, graphname + "_greenPercent", height, width, 1);
				simpleImgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname + ".png\"/> \n"
						+ "<img class=\"percent\" id=\"ncp\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 20;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_redPercent.png\"/> \n"
						+ "<img class=\"percent\" id=\"cp\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 30;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_greenPercent.png\"/> \n";
			}
			else {
				paint(g, width, height, redPercent, 3);
				paint(g, width, height, greenPercent, 1);
			}
		}
		// check for intersection for quantity graphics
		else if (graphType.equals("count")) {
			if ((! isCrossLines(redCount.clone(), greenCount.clone())) && 
					(! isCrossLines(leaves.clone(), redCount.clone()))) {
				paint(g, width, height, redCount, 3);
				paint(g, width, height, greenCount, 1);
				paint(g, width, height, leaves, 4);
			} 
			else {
				arrays = new HashMap<String, int[]>();
				paintGraphLine(null, redCount, graphname + "_redCount", height, width, 2);
				paintGraphLine(null, greenCount, graphname + "_greenCount", height, width, 1);
				paintGraphLine(null, leaves, graphname + "_leaves", height, width, 4);
				simpleImgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname + ".png\"/> \n"
						+ "<img class=\"count\" id=\"ncc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 10;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_redCount.png\"/> \n"
						+ "<img class=\"count\" id=\"cc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 20;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_greenCount.png\"/> \n"
						+ "<img class=\"count\" id=\"lc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 30;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_leaves.png\"/> \n";
			}
		}
		else if (graphType.equals("amount")) {
			if (isCrossLines(tpCount.clone(), rqCount.clone())) {
				arrays = new HashMap<String, int[]>();
				paintGraphLine(null, tpCount, graphname + "_tpCount", height, width, 2);
				paintGraphLine(null, rqCount, graphname + "_rqCount", height, width, 4);
				simpleImgPath = "<img style=\"max-width:900px; max-height:900px\" alt=\"Graphic\" src=\"./graphics/" + graphname + ".png\"/> \n"
						+ "<img class=\"amount\" id=\"tpc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 20;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_tpCount.png\"/> \n"
						+ "<img class=\"amount\" id=\"rqc\" style=\"max-width:900px; max-height:900px; position: absolute; top: 37px; left: 42px; z-index: 30;\" alt=\"Graphic\" src=\"./graphics/" + graphname + "_rqCount.png\"/> \n";
			}
			else {
				paint(g, width, height, tpCount, 2);
				paint(g, width, height, rqCount, 4);
			}
		}
		// rotate image
		ng.drawImage(lg, 10, img.getWidth() + 75, null);
		ng.drawImage(ox, 50, img.getWidth() + 35, null);
		ng.transform(at);
		ng.drawImage(img, -img.getWidth() - 35, 40, null);
		disposeImage();
		try {
			File folder = new File(pathGraph + File.separator + "graphics");
			folder.mkdirs();
			ImageIO.write(nimg, "png", 
					new File(pathGraph + File.separator + "graphics" + File.separator  + graphname + ".png"));
		}
		catch (java.io.IOException io) {
			io.printStackTrace();
		}
		return simpleImgPath;
	}

	// graphic will be red(type = 3), green(1), pink(2) or blue(other)
	public void paint(Graphics2D g, int width, int height, int[] array, int type ) {
		// scale for y array
		int[] yArray = Arrays.copyOf(array, array.length);
		// Copies the series and scales its first width values to pixels: value * 2 * y + 21, so a
		// percent value of 750 with y = 0.2 lands at 321. The source array is left unchanged.
		for (int j = 0; j < width; j++) {
			yArray[j] = (int) (yArray[j] * 2 * y + 21);
		}

		// Revision i sits at i * 20 * x + 15 along the time axis.
		int[] xArray = new int[width];
		for (int i = 0; i < width; i++) {
			xArray[i] = (int) (i * 20 * x + 15);
		}

		// set bold line of graphic
		g.setStroke(new BasicStroke((float) 2));

		if (type == 1) {
			g.setColor(Color.green);
			arrays.put("firstY", yArray);
		}
		else if (type == 2) {
			g.setColor(new Color(255, 0, 102));
			arrays.put("secondY", yArray);
		}
		else if (type == 3) {
			g.setColor(Color.red);
			arrays.put("secondY", yArray);
		}
		else {
			g.setColor(new Color(30, 64, 175));
			arrays.put("thirdY", yArray);
		}
		g.drawPolyline(yArray, xArray, width);
		arrays.put("pointsX", xArray);
	}

	/**
	 * Fills the 345 x 60 legend white and writes each label beside a sample line in the colour
	 * that paint uses for that series type.
	 */
	private void paintLegenda(Graphics2D glg, BufferedImage lg, String grType) {

		glg.setBackground(Color.white);
		glg.clearRect(0, 0, lg.getWidth(), lg.getHeight());

		glg.setColor(Color.black);
		glg.drawString("Legenda:", 1, 10);
		glg.setStroke(new BasicStroke((float) 2));
		if (grType.equals("count")) {
			glg.drawString("covered", 1, 25);
			glg.drawString("not covered", 1, 40);
			glg.drawString("leaves", 200, 25);
			glg.setColor(Color.green);
			glg.drawLine(90, 20, 180, 20);
			glg.setColor(Color.red);
			glg.drawLine(90, 35, 180, 35);
			glg.setColor(new Color(30, 64, 175));
			glg.drawLine(250, 20, 340, 20);
		}
		else if (grType.equals("percent")) {
			glg.drawString("covered", 1, 25);
			glg.drawString("not covered", 1, 40);
			glg.setColor(Color.green);
			glg.drawLine(90, 20, 180, 20);
			glg.setColor(Color.red);
			glg.drawLine(90, 35, 180, 35);
		}
		else if (grType.equals("amount")) {
			glg.drawString("requirements", 1, 25);
			glg.drawString("test purposes", 1, 40);
			glg.setColor(new Color(255, 0, 102));
			glg.drawLine(90, 35, 180, 35);
			glg.setColor(new Color(30, 64, 175));
			glg.drawLine(90, 20, 180, 20);
		}
	}

	/**
	 * set dates {dateFrom} and {dateTo}
	 * @param dateAfter from string 
	 * @param dateBefore to string 
	 */
	private boolean setDates(String dateAfter, String dateBefore) {
		// An empty or null bound falls back to the first or last entry of arrayDate, so readReport
		// must have loaded at least one revision. dateFrom may already have changed when false is
		// returned.
		try {
			if ((dateAfter != null) && (! dateAfter.isEmpty()))
				dateFrom.setTime(format.parse(dateAfter));
			else {
				dateFrom.setTime(format.parse(arrayDate[0]));
			}
			if ((dateBefore != null) && (! dateBefore.isEmpty()))
				dateTo.setTime(format.parse(dateBefore));
			else dateTo.setTime(format.parse(arrayDate[arrayDate.length - 1]));

			// check dates before exit a function
			if (dateFrom.equals(dateTo) || dateFrom.after(dateTo)) {
				System.out.println("Wrong dates. Date 'from' can't be equals or after date 'to'.");
				return false;
			}
			return true;
		} catch (ParseException e) {
			System.out.println("Wrong date format: " + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * set scales to zooming graphic
	 * @param autoscale - "true" for auto scaling of graphics
	 * @param scaleX - value of x in percentages
	 * @param scaleY - same as scaleX
	 * @param graphType 
	 * @return <b>false</b> if scale is not a number 
	 */
	private boolean setScale(String autoscale, String scaleX, String scaleY, String graphType) {
		// Autoscale fits the value axis to 400 px and the time axis to 425 px: a percent graph
		// (height 1000) gets y = 0.2, and 10 revisions get x = 425 / 200 = 2.125.
		if ((autoscale.equals("true")) || autoscale.isEmpty()) {
			// set scale of y to initial value: 400 px of y axis
			if ((height * 2 * y) + 50 != 450) {
				y = (double) 400 / (height * 2);
			}
			if ((width * 20 * x) + 75 != 500) {
				// new x - 425 px (500 - 75)
				x = (double) 425 / (width * 20);
			}
		} else {
			// scale - in percentages -> convert to digits
			try {
				// Manual scales are percentages. x is then kept so that the time axis plus 75 px
				// stays between 380 and 2000; for example, "50" with width 10 gives 175, which is
				// raised to x = 305 / 200 = 1.525.
				if ((scaleX != null) && (! scaleX.isEmpty()))
					x = Double.valueOf(scaleX) / 100;
				if ((width * 20 * x) + 75 < 380) {
					x = (double) 305 / (width * 20); 
					System.out.println("Too small scale! New scale of x is " + (x * 100) + "%");
				}
				if ((width * 20 * x) + 75 > 2000) {
					x = (double) 1925 / (width * 20);
					System.out.println("Too big scale! New scale of x is " + (x * 100) + "%");
				}
				// y is kept so that the value axis plus 50 px stays between 450 and 2050, which
				// means between 400 and 2000 px of axis.
				if ((scaleY != null) && (! scaleY.isEmpty()))
					y = Double.valueOf(scaleY) / 100;
				// y == height of Y axis + 50 px padding
				if ((height * 2 * y) + 50 < 450) {
					y = (double) 400 / (height * 2);
					System.out.println("Too small scale! New scale of y is " + (y * 100) + "%");
				}
				if ((height * 2 * y) + 50 > 2050) {
					y = (double) 2000 / (height * 2);
					System.out.println("Too big scale! New scale of y is " + (y * 100) + "%");
				}
			} catch (NumberFormatException e) {
				System.out.println("Unparseable scale: " + e.getLocalizedMessage());
				return false;
			}
		}
		// For percent graphs y is rounded down to a multiple of 0.05: 0.237 becomes 23.7 / 5 = 4,
		// so 0.2.
		if (graphType.equals("percent") && (((y * 100) % 5) != 0)) {
			y = (int)((y * 100) / 5) * 0.05;
			System.out.println("For percent measure y should be a multiple of five. New y is " + (y * 100) + "%");
		}
		return true;
	}

	/**
	 * Percent graphs always use 1000, which is 100% in tenths. Count graphs use the largest leaves
	 * value and amount graphs the largest rqCount or tpCount value, over indexes begin to end
	 * inclusive, and only ever raise height.
	 */
	private void setMax(String graphType, int begin, int end) {
		if (graphType.equals("percent")) {
			height = 1000;
		} else if (graphType.equals("count")) {
			for (int i = begin; i <= end; i++)
				if (height < leaves[i])
					height = leaves[i];
		} else if (graphType.equals("amount")) {
			for (int i = begin; i <= end; i++)
				if (height < rqCount[i])
					height = rqCount[i];
			for (int i = begin; i <= end; i++)
				if (height < tpCount[i])
					height = tpCount[i];
		}
	}

	/**
	 * set begin and end points for graphics
	 */
	private void setBeginEnd() {
		int i;
		begin = 0;
		end = -1;
		try {
			// With ascending dates, begin ends as the last revision dated at or before dateFrom
			// and end as the last one at or before dateTo. For dates d0 < d1 < d2 < d3, a dateFrom
			// between d1 and d2 gives begin 1, and a dateTo after d3 gives end 3.
			for (i = 0; i < arrayDate.length; i++) {
				date.setTime(format.parse(arrayDate[i]));
				if (date.before(dateFrom) || date.equals(dateFrom)) {
					begin = i;
				}
				// if end == -1 no any revision <= dateTo
				if (date.before(dateTo) || date.equals(dateTo)) {
					end = i;
				}
			}
			// When dateFrom lies before the first revision, it is moved up to that revision's
			// date, so stepping starts at real data.
			date.setTime(format.parse(arrayDate[0]));
			if ((begin == 0) && (dateFrom.before(date))) {
				dateFrom.setTime(format.parse(arrayDate[0]));
			}
			// When the range reaches the last revision, dateTo is pulled back to that revision's
			// date, so generateGraphicSpecial stops stepping there.
			if (end == arrayDate.length - 1) {
				dateTo.setTime(format.parse(arrayDate[arrayDate.length - 1]));
			}
		} catch (ParseException e) {
			System.out.println("Unparseable date");
		} catch (NullPointerException e) {
			System.out.println("arrayDate.length = "+ arrayDate.length);
			e.printStackTrace();
		}
	}

	private void paintLines() {
		// draw lines of y
		double px = 1, py = 1;
		// px and py only shrink the number of grid lines when the scale is below 1, and xw and yh
		// only widen their spacing when it is above 1.
		if (x < 1) px = x;
		if (y < 1) py = y;

		double xw = 1, yh = 1;
		// need for painting fixed number of lines
		if ((x > 1) && (x != Double.POSITIVE_INFINITY))
			xw = x;
		if ((y > 1) && (y != Double.POSITIVE_INFINITY))
			yh = y;

		g.setStroke(new BasicStroke((float) 1));
		g.setColor(Color.lightGray);
		// For y > 1 there is a line every 10 stored units, 20 * y px apart; for y <= 1 there is a
		// line every 20 px across 2 * height * y px.
		for (int i = 0; i <= height * py; i += 10) {
			g.drawLine((int)(i * yh * 2 + 20), 0, (int)(i * yh * 2 + 20), (int)(width * 20 * x) + 21);
		}
		// For x > 1 there is one line per revision or step, 20 * x px apart; for x <= 1 the lines
		// are 20 px apart.
		for (int i = 0; i <= width * px; i++) {
			g.drawLine(15, (int) (i * 20 * xw + 15), (int) (height * 20 * y) + 25, (int) (i * 20 * xw + 15));
		}
		// draw x and y
		g.setColor(Color.black);
		// The axes meet at value pixel 20 and time pixel 15, just inside the offsets of 21 and 15
		// used for the points.
		g.drawLine(20, 15, 20, (int) (width * 20 * x) + 21);
		g.drawLine(20, 15, (int) (height * 20 * y) + 25, 15);
	}

	private void createImage(String graphType) {
		// ox, img, x, y and height must already be set before this runs, because the image sizes
		// and labels depend on them.
		gOx = ox.createGraphics();
		gOx.setBackground(Color.white);
		gOx.clearRect(0, 0, ox.getWidth(), ox.getHeight());
		gOx.setColor(Color.black);

		// oy holds the graph type name and labels that count down from the top in real units
		// (stored value / 10). For a percent graph with y = 0.2, 100 is at 35 px and 95 is at 55
		// px.
		oy = new BufferedImage(50, (int) (height * 2 * y)+ 50, BufferedImage.TYPE_INT_RGB);
		gOy = oy.createGraphics();
		gOy.setBackground(Color.white);
		gOy.clearRect(0, 0, oy.getWidth(), oy.getHeight());
		gOy.setColor(Color.black);
		gOy.drawString(graphType, 7, 10);
		// center text in units of 10
		Integer count;
		if (y < 1) {
			for (int i = 0; i < height * y; i+=10) {
				count = (int) ((height - (i / y)) / 10f);
				gOy.drawString(count.toString(), 10, i * 2 + 35);
			}
		} else {
			for (int i = 0; i < height; i+=10) {
				count = (height - i) / 10;
				gOy.drawString(count.toString(), 10, (int) (i * 2 * y + 35));
			}
		}

		// +25 - padding for graphic
		// new img need to draw all graphics and after this rotate it
		// (width/height) are always reversing : because image will be rotated
		g = img.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, img.getWidth(), img.getHeight());

		// The legend is redrawn on every call, so it always matches graphType.
		lg = new BufferedImage(345, 60, BufferedImage.TYPE_INT_RGB);
		glg = lg.createGraphics();
		paintLegenda(glg, lg, graphType);

		// nimg swaps img's dimensions, adding 55 px for the value labels and 150 px below for the
		// time labels and the legend.
		nimg = new BufferedImage(img.getHeight() + 55, img.getWidth() + 150, BufferedImage.TYPE_INT_RGB);
		ng = nimg.createGraphics();
		ng.setBackground(Color.white);
		ng.clearRect(0, 0, nimg.getWidth(), nimg.getHeight());
		ng.drawImage(oy, -7, 10, null);
	}

	/**
	 * Releases the five contexts that createImage opened; the images themselves stay available for
	 * writing.
	 */
	private void disposeImage() {
		ng.dispose();
		g.dispose();
		gOx.dispose();
		gOy.dispose();
		glg.dispose();
	}

	/**
	 * Checks the whole loaded range, from 0 to width - 1 (end excluded).
	 */
	private boolean isCrossLines(int[] arrayFirst, int[] arraySecond) {
		return isCrossLines(arrayFirst, arraySecond, 0, width - 1);
	}

	/**
	 * check for intersection of graphics
	 * @param arrayFirst - first line, scaled in place
	 * @param arraySecond - second line, scaled in place
	 * @param begin - first index to check
	 * @param end - index to check up to (exclusive)
	 * @return <b>true</b> if there is intersection between graphics
	 */
	private boolean isCrossLines(int[] arrayFirst, int[] arraySecond, int begin, int end) {
		// scale arrays
		for (int j = begin; j < end; j++) {
			// Both arrays are scaled in place to pixels, so callers pass clones to keep the stored
			// data unchanged.
			arrayFirst[j] = (int) (arrayFirst[j] * 2 * y + 21);
		}
		for (int j = begin; j < end; j++) {
			arraySecond[j]= (int) (arraySecond[j] * 2 * y + 21);
		}
		// arrays are scaled
		overlap = false;
		// overlap: two equal points in a row, or the last checked point is equal
		for (int j = begin; (j < end) && ((arrayFirst[j] != arraySecond[j]) || (overlap == false)); j++) {
			// The loop stops as soon as two neighbouring points are equal in both series, or else
			// checks every index; the last checked index decides the result. For example, {21, 21,
			// 30} against {21, 21, 40} stops at index 1 and returns true.
			if (arrayFirst[j] == arraySecond[j])
				overlap = true;
			else overlap = false;
		}
		return overlap;
	}

	/**
	 * Paints one series on its own transparent image, sized as img after turning, and saves it as
	 * "<name>.png" under graphics. It also updates the arrays map just as painting on img does.
	 */
	private void paintGraphLine(ArrayList<Integer> arrayPoints, int[] array, String name, int height, int width, int type) {
		BufferedImage tex = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gr = tex.createGraphics();
		// The rotation and the shift by img's width send a point (px, py) to (py, W - px), so a
		// layer lines up with the turned chart and larger values appear higher.
		gr.rotate(-Math.PI / 2);
		gr.translate((int) -(2 * height * y) - 25, 0);
		// With an arrayPoints list the series is drawn as calendar steps; with null it is drawn
		// one point per revision.
		if (arrayPoints != null)
			paintSpecial(gr, width, height, arrayPoints, array, type);
		else
			paint(gr, width, height, array, type);

		try {
			File folder = new File(pathGraph + File.separator + "graphics");
			folder.mkdirs();
			ImageIO.write(tex, "png", 
					new File(pathGraph + File.separator + "graphics" + File.separator + name + ".png"));
		}
		catch (java.io.IOException io) {
			io.printStackTrace();
		}
		gr.dispose();
	}
	
	/**
	 * Writes a transparent image the size of the turned chart as cover.png, then leg.png; img must
	 * exist from an earlier generate call.
	 */
	public void createCoverGraph() {
		BufferedImage tex = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gr = tex.createGraphics();
		// The rotation and shift are set on gr, but nothing is drawn, so the file holds only
		// transparent pixels.
		gr.rotate(-Math.PI / 2);
		gr.translate((int) -(2 * height * y) - 25, 0);
		
		try {
			File folder = new File(pathGraph + File.separator + "graphics");
			folder.mkdirs();
			ImageIO.write(tex, "png", 
					new File(pathGraph + File.separator + "graphics" + File.separator + "cover.png"));
		}
		catch (java.io.IOException io) {
			io.printStackTrace();
		}
		gr.dispose();
		createLegImg();
	}
	
	/**
	 * Writes a fully transparent 195 x 15 image as leg.png under the graphics folder.
	 */
	private void createLegImg() {
		BufferedImage tex = new BufferedImage(195, 15, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gr = tex.createGraphics();
		
		try {
			File folder = new File(pathGraph + File.separator + "graphics");
			folder.mkdirs();
			ImageIO.write(tex, "png", 
					new File(pathGraph + File.separator + "graphics" + File.separator + "leg.png"));
		}
		catch (java.io.IOException io) {
			io.printStackTrace();
		}
		gr.dispose();
	}
}
