/*
 * Builds, for one class, the list of suggestions shown after its variable name, merging an
 * optional hand-written list with entries produced by ClassDescriptor. Entries are keyed by
 * display text. Manual entries are stored first and automatic ones are added with putIfAbsent, so
 * a manual entry wins whenever both share the same display text. getSuggestions returns a new list
 * sorted case-insensitively on each call.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.mp.service.function.rhino.suggester.inspector.ClassDescriptor;

/**
 * Descriptor of a JVM object class exposed to scripts.
 * Generates available suggestions of object's public methods.
 *
 */
public class RhinoDescriptor {

    /**
     * Display text to suggestion. The key decides which entries count as duplicates.
     */
    private final Map<String, RhinoSuggestion> map = new HashMap<>();

    public RhinoDescriptor(Class<?> clazz, Collection<RhinoSuggestion> suggList) {
        scanManual(suggList);
        scanAuto(clazz);
    }

    public RhinoDescriptor(Class<?> clazz) {
        scanAuto(clazz);
    }

    public List<RhinoSuggestion> getSuggestions() {
        List<RhinoSuggestion> list = new ArrayList<>(map.values());
        // Sorted ignoring case, so "abs" and "Abs" are ordered together; callers get a fresh copy
        // that they may modify.
        list.sort((o1, o2) -> o1.getDisplay().compareToIgnoreCase(o2.getDisplay()));
        return list;
    }

    /**
     * Uses put, so when the manual list repeats a display text, the later entry replaces the
     * earlier one.
     */
    final void scanManual(Collection<RhinoSuggestion> suggList) {
        if (suggList != null) {
            for (RhinoSuggestion sugg : suggList) {
                map.put(sugg.getDisplay(), sugg);
            }
        }
    }

    final void scanAuto(Class<?> clazz) {
        new ClassDescriptor(clazz)
                .getSuggestions()
                .forEach(suggestion -> {
                    // putIfAbsent keeps any entry already present, whether it came from the manual
                    // list or from an earlier automatic suggestion.
                    RhinoSuggestion s = map.putIfAbsent(suggestion.getDisplay(), suggestion);
                });
    }
}
