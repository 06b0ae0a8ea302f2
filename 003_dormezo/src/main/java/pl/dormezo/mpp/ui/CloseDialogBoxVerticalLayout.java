/*
 * Modal 800×480 pixel close dialog without a window close icon, so its close button, whose click
 * calls accept, is what closes it; subclasses fill the empty vertical layout.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/**
 * close dialog box with vertical layout
 */
public class CloseDialogBoxVerticalLayout extends InfoDialogBox.CloseDialogBox {
  
  private static final long serialVersionUID = 3844051330614844116L;
  
  /**
   * Assigned while the superclass constructor runs initBodyComponent.
   */
  protected VerticalLayout layout;
  
  @Override
  public void accept() {
    close();
  }

  @Override
  protected void configureDialogBox() {
    setModal(true);
    setClosable(false);
    setResizable(false);
    setWidth(800f, Sizeable.Unit.PIXELS);
    setHeight(480f, Sizeable.Unit.PIXELS);
  }

  @Override
  protected Component initBodyComponent() {
    layout = new VerticalLayout();
    layout.setMargin(true);
    layout.setSpacing(true);
    return layout;
  }
}
