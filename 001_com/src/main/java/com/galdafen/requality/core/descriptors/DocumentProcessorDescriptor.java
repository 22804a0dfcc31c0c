/*
 * Holds an id, display name, document processor and wizard object, ordered by name with
 * case-sensitive String.compareTo.
 */
package com.galdafen.requality.core.descriptors;

import com.galdafen.requality.documents.IDocumentProcessor;

public class DocumentProcessorDescriptor implements Comparable<DocumentProcessorDescriptor> {


    private String name;
    private String id;
    private IDocumentProcessor processor;
    private Object wizard;

    public DocumentProcessorDescriptor(String id, String name, IDocumentProcessor docProc, Object w) {
        super();
        this.id = id;
        this.name = name;
        this.processor = docProc;
        // The wizard is handed to the processor here, before it is stored, so the processor must
        // be non-null and already has its wizard when the descriptor is returned.
        this.processor.setWizard(w);
        this.wizard = w;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getWizard() {
        return wizard;
    }

    public IDocumentProcessor getProcessor() {
        return processor;
    }

    @Override
    public int compareTo(DocumentProcessorDescriptor o) {
        return this.name.compareTo(o.getName());
    }

}
