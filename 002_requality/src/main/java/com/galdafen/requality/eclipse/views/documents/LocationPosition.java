/*
 * Text ranges given by start and end offsets, ordered and tested for nesting.
 */
package com.galdafen.requality.eclipse.views.documents;

public class LocationPosition implements Comparable<LocationPosition>{

	protected int start;
	protected int end;
		
	public LocationPosition(int start, int end) {
		this.start=start;
		this.end=end;
	}

	public String toString() {
		return "start:"+start+" end:"+end;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd() {
		return end;
	}
 
	public boolean isIn(LocationPosition o) {
		return start>=o.start && end<=o.end;
	}

	@Override
	public int compareTo(LocationPosition o) {
		// Sorts by start, then by end, e.g. (2,5), (2,7), (3,4).
		if(start==o.start)return end-o.end;else return start-o.start;
	}
	
}
