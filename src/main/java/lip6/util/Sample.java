/*
 * Keeps running sums, so each add is constant time and no values are stored. Two samples merge by
 * adding their sums and taking the lower minimum and the higher maximum. The getters give raw
 * integer values, while toString divides by the factor and rounds to one decimal.
 */
package lip6.util;

/**
 * Statistics of a series of values: count, non-zero count, total, minimum, average, maximum and
 * standard deviation.
 *
 * <p>
 * toString() renders the format, where values are divided by the factor: %c is the count, %n
 * the count of non-zero values, %m the minimum, %a the average, %M the maximum and %d the
 * standard deviation.
 */
public class Sample {

	private static final String DEFAULT_FORMAT = "%m/%a/%M";

	private String format;

	private float factor;

	private long count;

	private long nonZero;

	private long total;

	/**
	 * A double sum of squares, since squares of longs soon overflow a long.
	 */
	private double squares;

	private long minimum;

	private long maximum;

	public Sample() {
		this(DEFAULT_FORMAT, 1f);
	}

	public Sample(float factor) {
		this(DEFAULT_FORMAT, factor);
	}

	public Sample(String format) {
		this(format, 1f);
	}

	public Sample(String format, float factor) {
		this.format = format;
		this.factor = factor;
		reset();
	}

/**
 * Adds a value and returns whether it was not zero.
 */
	public synchronized boolean add(long value) {
		count++;
		total += value;
		// The cast comes before the multiplication, so value * value is computed in double.
		squares += (double) value * value;
		// reset leaves minimum at Long.MAX_VALUE and maximum at Long.MIN_VALUE, so the first value
		// replaces both.
		minimum = Math.min(minimum, value);
		maximum = Math.max(maximum, value);
		if (value == 0)
			return false;
		nonZero++;
		return true;
	}

/**
 * Merges the values of another sample into this one.
 */
	public synchronized void add(Sample sample) {
		if (sample.count == 0)
			return;
		count += sample.count;
		nonZero += sample.nonZero;
		total += sample.total;
		squares += sample.squares;
		minimum = Math.min(minimum, sample.minimum);
		maximum = Math.max(maximum, sample.maximum);
	}

	public synchronized void reset() {
		count = 0;
		nonZero = 0;
		total = 0;
		squares = 0;
		minimum = Long.MAX_VALUE;
		maximum = Long.MIN_VALUE;
	}

	public long getCount() {
		return count;
	}

	public long getTotal() {
		return total;
	}

	public long getMinimum() {
		// An empty sample reports 0 rather than the reset bounds.
		return count == 0 ? 0 : minimum;
	}

	public long getAverage() {
		// Integer division truncates: values 2 and 5 give 3 here, while %a shows 3.5.
		return count == 0 ? 0 : total / count;
	}

	public long getMaximum() {
		return count == 0 ? 0 : maximum;
	}

	private double getDeviation() {
		if (count == 0)
			return 0;
		double average = (double) total / count;
		// Variance is the mean of the squares minus the squared mean: values 2 and 4 give 20 / 2 −
		// 9 = 1. Math.max keeps rounding from making it negative.
		return Math.sqrt(Math.max(0, squares / count - average * average));
	}

	public synchronized String toString() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c != '%' || i + 1 == format.length()) {
				result.append(c);
				continue;
			}
			switch (format.charAt(++i)) {
			case 'c': result.append(count); break;
			case 'n': result.append(nonZero); break;
			case 'm': result.append(scale(getMinimum())); break;
			case 'a': result.append(scale(count == 0 ? 0 : (double) total / count)); break;
			case 'M': result.append(scale(getMaximum())); break;
			case 'd': result.append(scale(getDeviation())); break;
			// An unknown letter keeps both characters, so "%x" stays "%x".
			default: result.append(c).append(format.charAt(i));
			}
		}
		return result.toString();
	}

	private String scale(double value) {
		// With factor 1000, an average of 2500 shows as "2.5".
		return Format.trim(value / factor, 1);
	}
}
