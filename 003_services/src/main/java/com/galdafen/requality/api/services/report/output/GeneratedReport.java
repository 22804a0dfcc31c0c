/*
 * Carries no fields, so every GeneratedReport equals every other. The constant hash 0 and fixed
 * text keep hashCode consistent with that equality.
 */
package com.galdafen.requality.api.services.report.output;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.galdafen.requality.api.models.JsonOutputBase;

/**
 * Answer of a report generation.
 */
@JsonAutoDetect
public class GeneratedReport extends JsonOutputBase {

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GeneratedReport;
	}

	@Override
	public String toString() {
		return "GeneratedReport";
	}
}
