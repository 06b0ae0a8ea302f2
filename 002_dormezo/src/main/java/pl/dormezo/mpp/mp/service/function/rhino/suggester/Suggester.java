/*
 * Contract for producing completion suggestions from the typed prefix, a comma-separated argument
 * list and a body text.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.List;

@FunctionalInterface
public interface Suggester {

    List<RhinoSuggestion> getSuggestions(String prefix, String args, String body);

}
