/*
 * Builds autocomplete suggestions for a class by reflection, all at construction time: scanMethods
 * walks every public method, inherited ones included, except those named in EXCLUDED_METHODS, then
 * scanFields walks public fields carrying FetchSuggestion. Annotated members become localized
 * suggestions whose description is the annotation value, while other methods get a plain
 * description ending in the return type as given by TypeDescriptor. Entries go into one map, and
 * getSuggestions returns its values view.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester.inspector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.tordetra.engine.annotated.annotations.FetchSuggestion;

import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoLocalizedSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.SuggestionMode;

/**
 * Scans class and collects suggestions for its public methods and annotated fields.
 *
 */
public class ClassDescriptor {

    private final Class<?> clazz;
    /**
     * Keyed by signature plus description, and filled with putIfAbsent, so a member reported twice
     * with the same pair keeps its first entry.
     */
    private final Map<SuggestionKey, RhinoSuggestion> suggestions = new HashMap<>();

    public ClassDescriptor(Class<?> clazz) {
        this.clazz = clazz;
        scanAuto();
    }

    public Collection<RhinoSuggestion> getSuggestions() {
        return suggestions.values();
    }

    private void scanAuto() {
        scanMethods();
        scanFields();
    }

    private void scanMethods() {

        for (Method m : clazz.getMethods()) {
            String name = m.getName();
            if (EXCLUDED_METHODS.contains(name)) {
                continue;
            }
            Class<?>[] argTypes = m.getParameterTypes();
            Class<?> returnType = m.getReturnType();

            // Two methods with the same name but different parameter types get distinct keys, such
            // as find(str) and find(number).
            String argText = buildFormalParameterList(argTypes);
            String key = name + "(" + argText + ")";
            // The value closes the parentheses only for zero-argument methods, for example size()
            // versus get(.
            String value = name + (argTypes.length == 0 ? "()" : "(");
            FetchSuggestion annotation = m.getAnnotation(FetchSuggestion.class);

            if (annotation != null) {
                addAnnotatedSuggestion(key, value, annotation);
            } else {
                String retText = TypeDescriptor.describe(returnType);
                String description = key + " : " + retText;

                SuggestionKey suggestionKey = new SuggestionKey(key, description);
                RhinoSuggestion suggestion = new RhinoSuggestion(key, value, description);
                suggestions.putIfAbsent(suggestionKey, suggestion);
            }
        }
    }

    private void addAnnotatedSuggestion(String key, String value, FetchSuggestion annotation) {
        String descriptionKey = annotation.value();
        SuggestionKey suggestionKey = new SuggestionKey(key, descriptionKey);
        RhinoSuggestion suggestion = new RhinoLocalizedSuggestion(key, value, descriptionKey, SuggestionMode.APPEND);
        suggestions.putIfAbsent(suggestionKey, suggestion);
    }

    private void scanFields() {

        for (Field field : clazz.getFields()) {
            FetchSuggestion annotation = field.getAnnotation(FetchSuggestion.class);

            if (annotation != null) {
                String name = field.getName();
                // A field's key and value are both the bare field name, with no parentheses.
                addAnnotatedSuggestion(name, name, annotation);
            }
        }
    }

    /**
     * Example: parameter types {String, int[]} give "str, " for the first, then "number..." for
     * the last array, so the result is "str, number...". No parameters give an empty string.
     */
    private String buildFormalParameterList(Class<?>[] argTypes) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < argTypes.length; i++) {
            boolean last = (i == argTypes.length - 1);
            String type = TypeDescriptor.describe(argTypes[i], last);
            sb.append(type).append(last ? "" : ", ");
        }
        return sb.toString();
    }

    /**
     * Matched by name only, so any overload with one of these names, such as wait(long), is
     * skipped as well.
     */
    private static final Set<String> EXCLUDED_METHODS = new HashSet<>(Arrays.asList(
        "getClass",
        "hashCode",
        "equals",
        "toString",
        "notify",
        "notifyAll",
        "wait"
    ));


    /**
    * Map key identifying a suggestion by its key and description.
    */
    @EqualsAndHashCode
    private static class SuggestionKey {

        /**
         * Lombok's generated equals and hashCode use both fields, so two entries match only when
         * key and description are both equal.
         */
        String key;
        String description;

        public SuggestionKey(String key, String description) {
            this.key = key;
            this.description = description;
        }
    }

}
