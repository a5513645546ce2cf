package com.miroro.platform.logmonimpl.util;

import java.util.Arrays;

/**
 * A growable buffer of int values, which can be later converted to a snapshot
 */
public final class IntegerHistogram {
	private static final int INITIAL_COUNTER = 256;
	/**
	 * A snapshot of the histogram which calculates various statistical values on demand
	 */
	public static final class IntHistogramSnapshot {
		private final int [] array;
		private boolean sorted = false;
		public IntHistogramSnapshot(int [] source, int counter) {
			// Copies just the first counter values, so later adds and the in-place sort do not
			// affect each other.
			this.array = Arrays.copyOf(source, counter);
		}
		private void sort() {
			// Sorts at most once per snapshot; later statistics reuse the sorted array.
			if (!sorted) {
				Arrays.sort(this.array);
				sorted = true;
			}
		}
		public int getMean() {
			if (this.array.length == 0) return 0;
			sort();
			// average of numbers up 32 bit can produce only numbers up to the same limit
			long n = 0;
			// Summed in a long so many large values cannot overflow before the division.
			for (int i = 0; i < this.array.length; ++i) { n += this.array[i]; }
			return (int)(n / this.array.length);
		}
		public int getMedian() {
			if (this.array.length == 0) return 0;
			sort();
			// Upper median for even sizes: with 4 values this picks index 2.
			final int pos = this.array.length / 2;
			return this.array[pos];
		}
		public int get95Percentile() {
			if (this.array.length == 0) return 0;
			sort();
			// Skips ceil(length/20) values from the top: 100 values give index 95, and 1 value
			// gives index 0.
			final int pos = this.array.length - (this.array.length + 19) / 20;
			return this.array[pos];
		}
		public int get5Percentile() {
			if (this.array.length == 0) return 0;
			sort();
			// 100 values give index 5; fewer than 20 give index 0, the minimum.
			final int pos = this.array.length / 20;
			return this.array[pos];
		}
	}

	private int [] array = new int[INITIAL_COUNTER];
	private int counter = 0;

	/**
	 * Return number of accumulated data points
	 * @return the number of data points added since the last snapshot
	 */
	public int getCounter() {
		return this.counter;
	}

	/**
	 * Adds a new data point to the histogram, the effective complexity is amortized constant.
	 * Note, the backing array is doubled when it fills up, so allocation happens only occasionally.
	 */
	public void add(int datapoint) {
		final int n = this.counter + 1;
		// Grows when the next count reaches the length, so with 256 slots the array doubles to 512
		// while the 256th value is added.
		if (n >= this.array.length) {
			this.array = Arrays.copyOf(this.array, this.array.length * 2);
		}
		this.array[this.counter] = datapoint;
		this.counter = n;
	}

	/**
	 * Generate a snapshot, and clear the existing set of data points
	 * @return a snapshot of the accumulated data points
	 */
	public IntHistogramSnapshot makeSnapshot() {
		final IntHistogramSnapshot sh = new IntHistogramSnapshot(this.array, this.counter);
		// The backing array is kept and reused; the snapshot already holds its own copy.
		this.counter = 0;
		return sh;
	}
}
