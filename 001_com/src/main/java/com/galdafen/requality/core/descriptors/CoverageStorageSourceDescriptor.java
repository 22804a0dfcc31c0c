/*
 * Immutable holder pairing an id and display name with a coverage storage source, ordered by name.
 * compareTo uses String.compareTo on the names, so sorting is case-sensitive and lexicographic,
 * and a null name throws NullPointerException when compared.
 */
package com.galdafen.requality.core.descriptors;

import com.galdafen.requality.tests.ICoverageStorageSource;

public class CoverageStorageSourceDescriptor  implements Comparable<CoverageStorageSourceDescriptor> {


    private String name;
    private String id;
    private ICoverageStorageSource storage;

    public CoverageStorageSourceDescriptor(String id, String name, ICoverageStorageSource st) {
        super();
        this.id = id;
        this.name = name;
        this.storage = st;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ICoverageStorageSource getStorageInput() {
        return storage;
    }

    @Override
    public int compareTo(CoverageStorageSourceDescriptor o) {
        return this.name.compareTo(o.getName());
    }

}
