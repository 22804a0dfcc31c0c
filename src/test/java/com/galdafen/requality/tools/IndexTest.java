package com.galdafen.requality.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndexTest {

	/** .19 + .85 carries only through the second digit; the middle of 1.19 and 2.85 is 2.02. */
	@Test
	public void middleKeepsTheUnitCarriedByLowerFractionDigits() {
		// The result is compared as text, so 2.02 must come back with no extra or trailing digits.
		assertEquals("2.02", Index.create("1.19").findMiddleIndex(Index.create("2.85")).toString());
	}
}
