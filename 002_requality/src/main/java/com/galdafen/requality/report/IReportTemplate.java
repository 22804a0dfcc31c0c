package com.galdafen.requality.report;

import java.util.Map;

/**
 * Supplies a report template's path together with the document's general data.
 */
public interface IReportTemplate {

    /**
     * Gets path to the template.
     * @return path to the template.
     */
    public String getTemplatePath();

    /**
     * Gets general data for the document.
     */
    public Map<String, Object> getData();
}
