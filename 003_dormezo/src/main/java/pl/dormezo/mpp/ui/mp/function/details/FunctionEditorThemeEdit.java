package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.vaadin.aceeditor.AceTheme;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.SelectableButtonGridDialogBox;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.layout.main.VerticalButton;

/**
 * Vaadin GUI dialog window for fonction's code editor theme amendment
 */
class FunctionEditorThemeEdit extends SelectableButtonGridDialogBox<String> {

  private static final long serialVersionUID = -1966091907440553059L;

  /**
   * Left out of serialization, so it is null on a deserialized instance of the dialog.
   */
  private transient FunctionSaveThemePresenter presenter;

  /**
   * Constructor of dialog window with callback handler and receives name of editor theme mode set by user
   *
   * @param presenter providing callback
   * @param selected  name of current editor theme mode
   */
  FunctionEditorThemeEdit(FunctionSaveThemePresenter presenter, String selected) {
    setCaption(Messages.message("parametrization.functions.rhino.editor.chooseTheme"));
    this.presenter = presenter;
    this.setWidth("800px");

    // Marks the current theme among buttons already in the layout; this only affects the initial
    // look.
    setSelected(selected);
  }

  /**
   * @param selected Set selected button only on initialization of dialog
   */
  private void setSelected(String selected) {
    // Only the first button whose caption contains the given name is marked. If no caption
    // matches, no button is marked.
    for (Component comp : getLayout()) {
      // This is a substring match, not equality, and it fails on a null argument or caption.
      if (comp.getCaption().contains(selected)) {
        comp.addStyleName("top-view-button_window_selected");
        break;
      }
    }
  }

  /**
   * Returns a list of strings of selectable views of the function's editor
   *
   * @param versions array of editor theme mode
   * @return list of  strings of editor theme mode
   */
  private List<String> getWorkingThemes(AceTheme[] versions) {
    List<String> themes = new ArrayList<>();
    for (AceTheme theme : versions) {
      // Themes equal to AceTheme.kr are never offered, so they cannot be chosen from this dialog.
      if (!theme.equals(AceTheme.kr)) {
        themes.add(theme.name());
      }
    }
    return themes;
  }

  @Override
  protected int getRows() {
    // Together with getColumns this gives a grid of 10 by 3, that is 30 cells, for the theme
    // buttons.
    return 10;
  }

  @Override
  protected int getColumns() {
    return 3;
  }

  @Override
  protected List<String> getSelectableList() {
    return getWorkingThemes(AceTheme.values());
  }

  @Override
  protected Button createButton(String themeType) {
    // The caption is the enum constant name, and the icon is looked up in RHINO_THEME_MODE under
    // that same name.
    Button b = new VerticalButton(themeType, UITheme.RHINO_THEME_MODE.get(themeType));
    b.addStyleName("top-view-button_window");
    b.addStyleName("iconButton");
    b.setSizeFull();
    // This call and the next override the full size set just above, giving a fixed height of 175
    // px at full width.
    b.setHeight(175, Sizeable.Unit.PIXELS);
    b.setWidth(100, Sizeable.Unit.PERCENTAGE);

    addClickEvent(b, themeType);
    return b;
  }

  @Override
  protected void addClickEvent(Button button, String themeType) {
    // The lambda reads the presenter field at click time, so it does not matter whether the button
    // was created before the field was set.
    button.addClickListener((Button.ClickListener & Serializable) event -> {
      // The name came from AceTheme.name(), so valueOf always finds a constant. The choice is
      // saved before the dialog closes.
      presenter.saveThemePreference(AceTheme.valueOf(themeType));
      close();
    });
  }
}
