package com.galdafen.requality.eclipse.views.documents;

/**
 * Границы span (начало и конец)
 * 
 */
public class SpanStartEnd implements Comparable<SpanStartEnd> {
	public SpanStartEnd(int start, int end) {
		this.start = start;
		this.end = end;
	}

	protected int start;
	protected int end;

	@Override
	public String toString() {
		return "start:" + start + " end:" + end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Проверяет, лежит ли весь span (то есть начало и конец) внутри другого span
	 * (границы включительно)
	 */
	public boolean isIn(SpanStartEnd o) {
		// Bounds are inclusive: (2,5).isIn((2,5)) is true, and so is (3,4).isIn((2,5)).
		return (start >= o.start) && (end <= o.end);
	}

	/**
	 * Сравнение по началу, при равных началах - по концу
	 */
	@Override
	public int compareTo(SpanStartEnd o) {
		// Orders by start, then by end. (1,9) sorts before (2,3), and (2,3) before (2,7).
		if (start == o.start)
			return end - o.end;
		return start - o.start;
	}
}
