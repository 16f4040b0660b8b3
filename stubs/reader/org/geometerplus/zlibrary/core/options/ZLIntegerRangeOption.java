// Stand-in for the FBReader library's ZLIntegerRangeOption (outside code no registry serves):
// an integer setting kept in memory within its range.
package org.geometerplus.zlibrary.core.options;

public class ZLIntegerRangeOption {
	public final int MinValue;
	public final int MaxValue;
	private int value;

	/**
	 * The library's constructor also takes a group and an option name and keeps the value in
	 * FBReader's config across runs. This one starts again from defaultValue in every process.
	 */
	public ZLIntegerRangeOption(int minValue, int maxValue, int defaultValue) {
		MinValue = minValue;
		MaxValue = maxValue;
		value = defaultValue;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = Math.max(MinValue, Math.min(MaxValue, value));
	}
}
