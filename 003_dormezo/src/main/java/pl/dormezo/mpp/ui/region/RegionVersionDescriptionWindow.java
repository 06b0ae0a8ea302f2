/*
 * Modal dialog that edits only the description of an existing region version. The DTO is bound
 * through a buffered BeanFieldGroup. accept commits, and only if the description differs from the
 * value captured at construction does it call updateVersionDescription and report true to the
 * handler, if one was given. After any successful commit the dialog closes, whether or not
 * anything changed.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.BinderUtils;

public class RegionVersionDescriptionWindow extends DialogBox.AcceptCancelDialogBox {
  private final static long serialVersionUID = 5369669619408271391L;
  private static final Logger LOGGER = LoggerFactory.getLogger(RegionVersionDescriptionWindow.class);

  private VerticalLayout layout;
  private transient RegionService service;
  private BeanFieldGroup<RegionVersionDto> binder;

  private transient DialogBox.MessageBoxResultHandler handler;

  /**
   * Captured after binding, but because the binder is buffered the DTO still holds the original
   * description until commit.
   */
  private String previousDescription;

  public RegionVersionDescriptionWindow(RegionService service, RegionVersionDto dto,
      DialogBox.MessageBoxResultHandler handler) {
    this.service = service;
    this.handler = handler;
    initBinder(dto);
    initLayout();
    previousDescription = dto.getDescription();
  }

  /*
   * (non-Javadoc)
   * @see
   * pl.dormezo.mpp.ui.DialogBox.AcceptCancelDialogBox#accept()
   */
  @Override
  public void accept() {
    BinderUtils.setValidationVisible(true, this.binder);
    try {
      binder.commit();
      // StringUtils.equals is null-safe: a null description before and after counts as unchanged,
      // so no update is sent and the handler is not called.
      if(!StringUtils.equals(previousDescription, binder.getItemDataSource().getBean().getDescription())) {
        service.updateVersionDescription(binder.getItemDataSource().getBean());
        // The handler is optional; when it is null, the update is still saved.
        if(handler != null) {
          handler.handleResult(true);
        }
      }
      close();
    } catch (FieldGroup.CommitException e) {
      // On commit failure the dialog stays open and the error is only logged.
      LOGGER.error("Version description error", e);
    }
  }

  @Override
  protected void configureDialogBox() {
    setModal(true);
    setClosable(false);
    setResizable(false);
    setWidth(450, Sizeable.Unit.PIXELS);
    setHeight(180, Sizeable.Unit.PIXELS);
    setCaption(Messages.message("region.version.descriptionDialog.title"));
  }

  @Override
  protected Component initBodyComponent() {
    this.layout = new VerticalLayout();
    this.layout.setMargin(true);
    this.layout.setSpacing(true);

    return layout;
  }

  private void initLayout() {
    // Adds the single description field to the layout that initBodyComponent created.
    layout.addComponent(BinderUtils.createTextField(this.binder, Messages.message("region.desc"), "description"));
  }

  private void initBinder(RegionVersionDto dto) {
    binder = new BeanFieldGroup<>(RegionVersionDto.class);
    binder.setItemDataSource(dto);
    binder.setBuffered(true);
    BinderUtils.setValidationVisible(false, binder);
  }
}
