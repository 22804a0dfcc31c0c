/*
 * Adds no behavior to SummaryExtractor; its constructor only forwards the metadata.
 */
package org.apache.tika.parser.microsoft;

import org.apache.tika.metadata.Metadata;

public class PubSummaryExtractor extends SummaryExtractor {
	public PubSummaryExtractor(Metadata metadata) {
		super(metadata);
	}
}
