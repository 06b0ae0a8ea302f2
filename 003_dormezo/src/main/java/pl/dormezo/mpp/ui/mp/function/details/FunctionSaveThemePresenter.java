package pl.dormezo.mpp.ui.mp.function.details;

import org.vaadin.aceeditor.AceTheme;

/**
 * Callback to function for saving theme color on click
 */
@FunctionalInterface
interface FunctionSaveThemePresenter {

  /**
   * Called once with the chosen theme, just before the dialog closes.
   */
  void saveThemePreference(AceTheme theme);
}
