/*
 * Static helpers for fixed-width padding, clock-style and compact durations, and rounded numbers
 * without trailing zeros; the help listing uses pad to align flags.
 */
package lip6.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Text formatting of strings, dates, durations and numbers.
 */
public final class Format {

	/**
	 * The pad mode that aligns text on the right.
	 */
	public static final short RIGHT = 2;

	private Format() {
	}

/**
 * Returns the text left-aligned in the given width. Longer text is never cut.
 */
	public static String pad(String text, int width) {
		return pad(text, width, (short) 0);
	}

/**
 * Returns the text padded with spaces to the given width, on the left in RIGHT mode.
 */
	public static String pad(String text, int width, short mode) {
		StringBuilder spaces = new StringBuilder();
		// Counts up from the text's length, so text as long as the width or longer gets no spaces.
		// pad("-thrd", 8) gives "-thrd" plus three spaces.
		for (int i = text.length(); i < width; i++)
			spaces.append(' ');
		return mode == RIGHT ? spaces + text : text + spaces;
	}

/**
 * Returns a date in milliseconds as hours, minutes, seconds and milliseconds, e.g.
 * 65250 gives "00:01:05.250".
 */
	public static String toDate(long millis) {
		// Hours are not wrapped at 24, so 90000000 gives "25:00:00.000".
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000,
				millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}

/**
 * Returns a duration in milliseconds in its two largest units, e.g. 5250 gives "5.250s",
 * 65000 gives "1m05s" and 3900000 gives "1h05m".
 */
	public static String toElapsed(long millis) {
		if (millis < 60000)
			return String.format("%d.%03ds", millis / 1000, millis % 1000);
		if (millis < 3600000)
			return String.format("%dm%02ds", millis / 60000, millis / 1000 % 60);
		if (millis < 86400000)
			return String.format("%dh%02dm", millis / 3600000, millis / 60000 % 60);
		// Beyond a day, 90000000 gives "1d01h".
		return String.format("%dd%02dh", millis / 86400000, millis / 3600000 % 24);
	}

/**
 * Returns a value rounded to the given number of decimals, without trailing zeros, e.g. 2.50
 * with 1 decimal gives "2.5" and 3.0 gives "3".
 */
	public static String trim(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		// new BigDecimal(double) keeps the exact binary value, so 2.675 at 2 decimals rounds to
		// "2.67", not "2.68".
		BigDecimal rounded = new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP);
		// Zero gives "0" at any scale. toPlainString turns 10.0, stripped to 1E+1, into "10".
		return rounded.signum() == 0 ? "0" : rounded.stripTrailingZeros().toPlainString();
	}
}
