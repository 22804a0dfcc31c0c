/*
 * Generic predicate: filter returns a boolean verdict for each object of type T it is given.
 */
package com.galdafen.requality.core;

public interface IObjectFilter<T> {
    boolean filter(T objectToTest);
}
