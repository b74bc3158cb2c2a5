/*
 * Checks Sample's statistics and format string, and Format's padding, time rendering and number
 * trimming, against fixed values.
 */
package lip6.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SampleFormatTest {

	@Test
	void sampleRendersItsFormatScaledByItsFactor() {
		// The factor 1e6 shows 0, 2000000 and 4000000 as 0, 2 and 4. 1.6 matches their population
		// standard deviation, sqrt(8/3) ≈ 1.63, and adding 0 returns false where the others return
		// true.
		Sample sample = new Sample("(%c-%n) %m/%a/%M[%d]ms", 1e6f);
		assertFalse(sample.add(0));
		assertTrue(sample.add(2000000));
		assertTrue(sample.add(4000000));
		assertEquals("(3-2) 0/2/4[1.6]ms", sample.toString());
		// The totals and averages are unscaled raw values.
		assertEquals(6000000, sample.getTotal());
		assertEquals(2000000, sample.getAverage());

		Sample other = new Sample();
		other.add(9000000);
		// Merging another sample adds its count and can raise the maximum to 9000000.
		sample.add(other);
		assertEquals(4, sample.getCount());
		assertEquals(9000000, sample.getMaximum());
		assertEquals("0/0/0", new Sample().toString());
		sample.reset();
		assertEquals(0, sample.getCount());
		assertEquals(0, sample.getMinimum());
	}

	@Test
	void formatPadsDatesDurationsAndNumbers() {
		// Padding is on the right by default and on the left with the flag 2, and a longer string
		// is never cut.
		assertEquals("ab   ", Format.pad("ab", 5));
		assertEquals("   ab", Format.pad("ab", 5, (short) 2));
		assertEquals("abcdef", Format.pad("abcdef", 3));
		assertEquals("00:01:05.250", Format.toDate(65250));
		// Hours do not wrap at 24. toElapsed shows only its two largest units.
		assertEquals("26:00:00.000", Format.toDate(26 * 3600000L));
		assertEquals("5.250s", Format.toElapsed(5250));
		assertEquals("1m05s", Format.toElapsed(65000));
		assertEquals("1h05m", Format.toElapsed(3900000));
		assertEquals("2d03h", Format.toElapsed(2 * 86400000L + 3 * 3600000L));
		// trim rounds to the given digits and then drops trailing zeros and the point.
		assertEquals("2.5", Format.trim(2.46, 1));
		assertEquals("3", Format.trim(3.0, 2));
		assertEquals("-0.33", Format.trim(-1 / 3.0, 2));
	}
}
