/*
 * Holds an id, display name and test generator, ordered by name with case-sensitive
 * String.compareTo, which throws on a null name.
 */
package com.galdafen.requality.core.descriptors;

import com.galdafen.requality.tests.ITestGenerator;

public class TestGeneratorDescriptor implements Comparable<TestGeneratorDescriptor> {


    private String name;
    private String id;
    private ITestGenerator generator;

    public TestGeneratorDescriptor(String id, String name, ITestGenerator docProc) {
        super();
        this.id = id;
        this.name = name;
        this.generator = docProc;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ITestGenerator getGenerator() {
        return generator;
    }

    @Override
    public int compareTo(TestGeneratorDescriptor o) {
        return this.name.compareTo(o.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
