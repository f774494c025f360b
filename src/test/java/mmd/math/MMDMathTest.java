/*
 * Checks MMDMath.toPot rounding down: 100 goes to 64, and an exact power, 64, stays.
 */
package mmd.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MMDMathTest {

	/** Rounding down gives the largest power of two not above the number. */
	@Test
	public void toPotDown() {
		assertEquals(64, MMDMath.toPot(100, false));
		assertEquals(64, MMDMath.toPot(64, false));
	}
}
