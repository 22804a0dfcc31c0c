package com.galdafen.requality.tests;

import com.galdafen.requality.eclipse.TestGeneratorDescriptor;

/**
 * Exposes all test generator descriptors at once as one array.
 */
public interface ITestGeneratorsProvider {	
	/** Returns the descriptors of all provided test generators. */
	public TestGeneratorDescriptor[] getDescriptors();
}
