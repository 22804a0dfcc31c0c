/*
 * Exposes an array of test generator descriptors through one getter.
 */
package com.galdafen.requality.tests;

import com.galdafen.requality.core.descriptors.TestGeneratorDescriptor;

public interface ITestGeneratorsProvider {
    TestGeneratorDescriptor[] getDescriptors();
}
