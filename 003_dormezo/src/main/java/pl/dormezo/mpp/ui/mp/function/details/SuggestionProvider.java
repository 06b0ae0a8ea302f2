/*
 * Declares a single-method callback that returns RhinoSuggestion items for given text, context and
 * document root name.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import java.util.List;

import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;

/**
 * Interface for methods of suggester service
 */
@FunctionalInterface
interface SuggestionProvider {

  List<RhinoSuggestion> getSuggestions(String text, String context, String documentRootName);
}
