/*
 * Collects timing statistics per string key. A Monitor notes a start time from System.nanoTime,
 * and on stopProfile or close it turns the elapsed time into microseconds and passes it to
 * addOccurrence. That method finds or creates the key's Entry, which updates its count, total,
 * minimum, maximum and average. Entry and Monitor are inner classes, so each Monitor reports to
 * the Profiler that created it. toString prints a fixed-width table with one row per key.
 */
package pl.dormezo.mpp.profiler;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Profiler {

	/*******************************************************************************************************************
	 * INNER CLASSES
	 ******************************************************************************************************************/

	public final class Entry {

		private final String key;

		private int count = 0;

		private long totalTime = 0;

		/**
		 * Starts at Long.MAX_VALUE so the first occurrence always replaces it.
		 */
		private long minTime = Long.MAX_VALUE;

		/**
		 * Starts at 0, so the first non-negative occurrence replaces it.
		 */
		private long maxTime = 0;

		private double avgTime = 0d;

		private Entry(String key) {
			this.key = Preconditions.checkNotNull(key);
		}

		public String getKey() {
			return key;
		}

		public int getCount() {
			return count;
		}

		public long getTotalTime() {
			return totalTime;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public double getAvgTime() {
			return avgTime;
		}

		/**
		 * Synchronized on the entry so that concurrent occurrences for one key update all fields
		 * together; for example, times 10 and 30 give count 2, total 40, min 10, max 30 and avg
		 * 20.0.
		 */
		public synchronized void addOccurrence(long time) {
			count++;
			totalTime += time;
			if (minTime > time) {
				minTime = time;
			}
			if (maxTime < time) {
				maxTime = time;
			}
			// Divides as doubles so the fraction is kept: a total of 7 over a count of 2 gives
			// 3.5, not 3.
			avgTime = (double)totalTime / (double)count;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("key", key)
					.add("count", count)
					.add("totalTime", totalTime)
					.add("minTime", minTime)
					.add("maxTime", maxTime)
					.add("avgTime", avgTime)
					.toString();
		}
	}

	public final class Monitor implements AutoCloseable {

		private final String key;

		private final long startTime;

		/**
		 * Null while the monitor runs; once set, it marks the monitor as stopped.
		 */
		private Long endTime;

		private Monitor(String key) {
			this.key = Preconditions.checkNotNull(key);
			startTime = System.nanoTime();
		}

		public String getKey() {
			return key;
		}

		/**
		 * Time elapsed so far, readable while running, cut down to whole microseconds.
		 */
		public long getActTime() {
			return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startTime);
		}

		/**
		 * Valid only after stopProfile has set endTime.
		 */
		public long getTotalTime() {
			if (endTime == null) {
				throw new IllegalStateException(String.format("profiler monitor for key {%S} is now running", key));
			}
			return TimeUnit.NANOSECONDS.toMicros(endTime - startTime);
		}

		/**
		 * May succeed only once; a second call throws, and close delegates here, so close after
		 * stopProfile throws too.
		 */
		public void stopProfile() {
			if (endTime != null) {
				throw new IllegalStateException(String.format("profiler monitor for key {%s} was already stopped", key));
			}
			endTime = System.nanoTime();
			// endTime must be set before this line, or getTotalTime would throw; the time goes to
			// the enclosing Profiler under the same key.
			addOccurrence(key, getTotalTime());
		}

		@Override
		public void close() {
			stopProfile();
		}

		@Override
		public String toString() {
			final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
			helper.add("key", key);
			if (endTime != null) {
				helper.add("totalTime", getTotalTime());
			} else {
				helper.add("actTime", getActTime());
			}
			return helper.toString();
		}
	}

	/*******************************************************************************************************************
	 * FIELDS
	 ******************************************************************************************************************/

	private final String name;

	private final Map<String, Entry> entries = new HashMap<>();

	/*******************************************************************************************************************
	 * PUBLIC METHODS
	 ******************************************************************************************************************/

	public Profiler(String name) {
		this.name = Preconditions.checkNotNull(name);
	}

	public Entry getEntry(String key) {
		return entries.get(key);
	}

	/**
	 * time is in microseconds when it comes from a Monitor. The lookup runs first without the
	 * lock, then runs again inside it, so two callers that both saw no entry end up with one
	 * shared Entry rather than the second replacing the first.
	 */
	public void addOccurrence(String key, long time) {
		Entry entry = entries.get(key);
		if (entry == null) {
			synchronized (entries) {
				entry = entries.get(key);
				if (entry == null) {
					entry = new Entry(key);
					entries.put(key, entry);
				}
			}
		}
		entry.addOccurrence(time);
	}

	public Monitor startProfile(String key) {
		return new Monitor(key);
	}

	public void clear() {
		// Monitors still running add a fresh entry for their key when they stop.
		entries.clear();
	}

	public void clear(String key) {
		entries.remove(key);
	}

	/*******************************************************************************************************************
	 * OVERRIDDEN OBJECT METHODS
	 ******************************************************************************************************************/

	@Override
	public String toString() {
		// Column widths; padEnd only pads, so a key longer than 70 characters pushes the later
		// columns right.
		final int keyFieldLength = 70;
		final int countFieldLength = 10;
		final int timeFieldLength = 15;
		final StringBuilder sb = new StringBuilder();
		sb.append("Profiler").append('{').append(name).append('}');
		sb.append('\n').append(Strings.padEnd("key", keyFieldLength, ' '));
		sb.append('|').append(Strings.padEnd("count", countFieldLength, ' '));
		sb.append('|').append(Strings.padEnd("total[ms]", timeFieldLength, ' '));
		sb.append('|').append(Strings.padEnd("min[us]", timeFieldLength, ' '));
		sb.append('|').append(Strings.padEnd("max[us]", timeFieldLength, ' '));
		sb.append("|avg[us]");
		// Rows follow HashMap iteration order, which is unspecified.
		for (Entry entry : entries.values()) {
			sb.append('\n').append(Strings.padEnd(entry.getKey(), keyFieldLength, ' '));
			sb.append('|').append(Strings.padEnd(Integer.toString(entry.getCount()), countFieldLength, ' '));
			// The total is turned from microseconds into whole milliseconds, while min, max and
			// avg stay in microseconds.
			sb.append('|').append(Strings.padEnd(Long.toString(TimeUnit.MICROSECONDS.toMillis(entry.getTotalTime())), timeFieldLength, ' '));
			sb.append('|').append(Strings.padEnd(Long.toString(entry.getMinTime()), timeFieldLength, ' '));
			sb.append('|').append(Strings.padEnd(Long.toString(entry.getMaxTime()), timeFieldLength, ' '));
			sb.append('|').append(Double.toString(entry.getAvgTime()));
		}
		return sb.toString();
	}
}
