/*
 * Supplies a single path string through getPath.
 */
package com.galdafen.requality.report;

public interface ITemplatePathSource {
    public String getPath();
}
