package com.galdafen.requality.api;

import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Helpers shared by the REST resources.
 */
public class Utils {

	/**
	 * Sequential stream over the remaining elements of the iterator.
	 */
	public static <T> Stream<T> stream(Iterator<T> iterator) {
		// The stream consumes the iterator as it runs, so the iterator is spent afterwards;
		// ORDERED keeps its order.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
	}

	/**
	 * Deletes the directory with all its content.
	 */
	public static boolean deleteDirectory(File directory) {
		return RequalityCLI.deleteDirectory(directory);
	}
}
