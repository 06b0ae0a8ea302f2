/*
 * Static registry of named Profilers, each created on first lookup. The shortcut methods send
 * occurrences and monitors either to a named profiler or to the one named GLOBAL_PROFILER_NAME.
 * The clear and print methods read the map directly, so they never create a profiler.
 */
package pl.dormezo.mpp.profiler;

import java.util.HashMap;
import java.util.Map;

public abstract class ProfilerManager {

	public static final String GLOBAL_PROFILER_NAME = "GLOBAL_PROFILER";

	private static final Map<String, Profiler> PROFILERS = new HashMap<>();

	/**
	 * Never returns null for a new name; the name is checked again under the lock so concurrent
	 * first calls share one Profiler.
	 */
	public static Profiler getProfiler(String name) {
		Profiler profiler = PROFILERS.get(name);
		if (profiler == null) {
			synchronized (PROFILERS) {
				profiler = PROFILERS.get(name);
				if (profiler == null) {
					profiler = new Profiler(name);
					PROFILERS.put(name, profiler);
				}
			}
		}
		return profiler;
	}

	public static void addOccurrence(String key, long time) {
		addOccurrence(GLOBAL_PROFILER_NAME, key, time);
	}

	public static void addOccurrence(String profilerName, String key, long time) {
		Profiler profiler = getProfiler(profilerName);
		profiler.addOccurrence(key, time);
	}

	public static Profiler.Monitor startProfile(String key) {
		return getProfiler(GLOBAL_PROFILER_NAME).startProfile(key);
	}

	public static Profiler.Monitor startProfile(String profilerName, String key) {
		return getProfiler(profilerName).startProfile(key);
	}

	public static void clear() {
		PROFILERS.clear();
	}

	/**
	 * A later getProfiler for this name makes an empty Profiler, while monitors started earlier
	 * still report to the removed instance.
	 */
	public static void clear(String profilerName) {
		PROFILERS.remove(profilerName);
	}

	/**
	 * Uses get, not getProfiler, so clearing under an unknown name creates nothing.
	 */
	public static void clear(String profilerName, String key) {
		Profiler profiler = PROFILERS.get(profilerName);
		if (profiler != null) {
			profiler.clear(key);
		}
	}

	/**
	 * Lists only the registered profiler names, each after a blank line.
	 */
	public static String print() {
		StringBuilder sb = new StringBuilder();
		sb.append("ProfilerManager").append("{GLOBAL_PROFILER_NAME=").append(GLOBAL_PROFILER_NAME).append('}');
		for (Map.Entry<String, Profiler> entry : PROFILERS.entrySet()) {
			sb.append("\n\n").append(entry.getKey());
		}
		return sb.toString();
	}

	public static String print(String profilerName) {
		Profiler profiler = PROFILERS.get(profilerName);
		if (profiler == null) {
			// A missing profiler gives the text "name=null" rather than an exception.
			return profilerName + "=null";
		}
		return profiler.toString();
	}

	public static String print(String profilerName, String key) {
		Profiler profiler = PROFILERS.get(profilerName);
		if (profiler == null) {
			return profilerName + "=null";
		}
		Profiler.Entry entry = profiler.getEntry(key);
		if (entry == null) {
			return profilerName + '{' + key + "}=null";
		}
		return entry.toString();
	}
}
