/*
 * Static helpers the row handler uses to measure how much of a raw row is filled and to make
 * trimmed copies of its cells.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import org.apache.commons.lang3.StringUtils;

final class EntryHelper {

	private EntryHelper() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the length up to the last non-empty cell beyond expectedColCount, and never less
	 * than expectedColCount. With 3 expected, [a,b,c,"",x] gives 5 and [a,b,c,"",""] gives 3. Rows
	 * no longer than expected return their own length.
	 */
	static int rightTrimLength(String[] row, int expectedColCount) {
		if (row.length > expectedColCount) {
			for (int i = row.length - 1; i >= expectedColCount; --i) {
				if (!StringUtils.isEmpty(row[i])) {
					return i + 1;
				}
			}
			return expectedColCount;
		}
		return row.length;
	}

	/**
	 * Returns a new array and leaves the input unchanged.
	 */
	static String[] trimEntryValues(String[] entryValues) {
		String[] copyEntryValues = new String[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			// entry can be null
			if (entryValues[i] != null) {
				copyEntryValues[i] = entryValues[i].trim();
			}
		}
		return copyEntryValues;
	}
}
