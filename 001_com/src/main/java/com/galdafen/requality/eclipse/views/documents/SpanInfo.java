/*
 * Pairs a span's boundaries with its id and text; the constructor stores all three as given, and
 * the getters return them unchanged.
 */
package com.galdafen.requality.eclipse.views.documents;

/**
 * Класс-хранилище информации о spanId, spanText, границах span, в которых эти
 * сведения содержатся
 * 
 */
public class SpanInfo {
	public SpanInfo(SpanStartEnd position, String spanId, String spanText) {
		this.position = position;
		this.spanId = spanId;
		this.spanText = spanText;
	}

	protected SpanStartEnd position;
	protected String spanId;
	protected String spanText;

	@Override
	public String toString() {
		// Needs a non-null position; a null id or text prints as null inside the angle brackets.
		return position.toString() + " spanId:<" + spanId + "> spanText:<"
		        + spanText + ">";
	}

	public String getSpanId() {
		return spanId;
	}

	public SpanStartEnd getSpanPosition() {
		return position;
	}

	public String getText() {
		return spanText;
	}
}
