/*
 * Modal dialog that clones a region version into a new version of the same region. The constructor
 * seeds a buffered BeanFieldGroup with a RegionVersionDto carrying the source version id, the
 * region id and a new number proposed by the service. It then adds number and description fields
 * and a count of objects in the source version. accept commits the fields and checks that the
 * number is unused. It then closes the dialog and runs the clone through MppFacade inside a
 * ProcessProgressWindow, with the caller's handler attached to that window.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.BinderUtils;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;
import pl.dormezo.mpp.utils.SpringApplicationContext;

public class RegionVersionCloneWindow extends DialogBox.AcceptCancelDialogBox {
  private final static long serialVersionUID = -3915255381901875446L;
  private static final Logger LOGGER = LoggerFactory.getLogger(RegionVersionCloneWindow.class);

  private Integer regionId;
  private Integer sourceVersionId;
  private VerticalLayout layout;
  private transient RegionService service;
  private BeanFieldGroup<RegionVersionDto> binder;
  /**
   * Object count in the source version, read once at construction and shown as text in the
   * statistics grid.
   */
  private long totalObject;

  private transient DialogBox.MessageBoxResultHandler handler;

  public RegionVersionCloneWindow(RegionService service, Integer regionId, Integer sourceVersionId, DialogBox.MessageBoxResultHandler handler) {
    this.service = service;
    this.regionId = regionId;
    this.sourceVersionId = sourceVersionId;
    this.handler = handler;
    // initLayout adds fields to layout, which only initBodyComponent creates, so that must have
    // happened before this constructor body runs; the binder must exist before initLayout creates
    // fields from it.
    initBinder(regionId);
    initLayout();
  }

  /*
   * (non-Javadoc)
   * @see
   * pl.dormezo.mpp.ui.DialogBox.AcceptCancelDialogBox#accept()
   */
  @Override
  public void accept() {
    // Validation messages are switched on only at the first accept; initBinder hides them so an
    // untouched form shows no errors.
    BinderUtils.setValidationVisible(true, this.binder);
    try {
      // Buffered commit copies the field values into the DTO or throws CommitException; on failure
      // the error is only logged and the dialog stays open.
      binder.commit();
      // Checked per region: if the number is already taken, an error notification is shown and the
      // dialog stays open for correction.
      if (service.isNumberNotUsed(regionId, binder.getItemDataSource().getBean()
          .getNumber())) {
        close();
        ProcessProgressWindow progress = new ProcessProgressWindow(
            Messages.message("region.version.cloneDialog.cloningStatus")).withHandler(handler);
        // The security context is captured here and handed to the process so the clone can run
        // with the user's authentication; if none is available, a notification is shown and the
        // clone never starts, although the dialog is already closed.
        SecurityContext sc = SecurityHelper.getSecurityContext();
        if (sc == null) {
          Notification.show("B\u0142\u0105d autoryzacji");
          return;
        }
        progress.runProgress(new CloneRegionProcess(progress, sc, UI.getCurrent()));
      } else {
        Notification.show(Messages
            .message("region.version.cloneDialog.error.versionWithThisNumberAlreadyExists"),
            Notification.Type.ERROR_MESSAGE);
      }
    } catch (FieldGroup.CommitException e) {
      LOGGER.error("Version cloning error", e);
    }
  }

  @Override
  protected void configureDialogBox() {
    setModal(true);
    setClosable(false);
    setResizable(false);
    setWidth(555, Sizeable.Unit.PIXELS);
    setHeight(360, Sizeable.Unit.PIXELS);
    setCaption(Messages.message("region.version.cloneDialog.title"));
  }

  @Override
  protected Component initBodyComponent() {
    this.layout = new VerticalLayout();
    this.layout.setMargin(true);
    this.layout.setSpacing(true);

    getButtons().get(0).setCaption(Messages.message("region.version.cloneDialog.accept"));
    getButtons().get(0).setWidth(180, Sizeable.Unit.PIXELS);

    return layout;
  }

  private void initLayout() {
    layout.addComponent(BinderUtils.createTextField(this.binder, Messages.message("region.number"), "number"));
    layout.addComponent(BinderUtils.createTextField(this.binder, Messages.message("region.desc"), "description"));

    layout.addComponent(new Label("<hr />", ContentMode.HTML));

    Label section = new Label(Messages.message("region.version.cloneDialog.sectionTitle"));
    section.setStyleName("boldLabel");
    layout.addComponent(section);

    GridLayout statistic = new GridLayout(2, 1);
    statistic.setSpacing(true);
    statistic.addComponent(new Label(Messages.message("region.version.cloneDialog.object")));
    // Queried once when the dialog is built.
    totalObject = service.countObjectsInVersion(sourceVersionId);
    statistic.addComponent(new Label(totalObject + ""));
    layout.addComponent(statistic);
  }

  private void initBinder(Integer regionId) {
    binder = new BeanFieldGroup<>(RegionVersionDto.class);
    RegionVersionDto dto = new RegionVersionDto();
    // The DTO's id holds the source version id while number holds the new version number, so the
    // bean passed to cloneRegionVersion describes both source and target.
    dto.setId(sourceVersionId);
    dto.setRegionId(regionId);
    dto.setNumber(service.getNumberOfNewVersion(regionId));
    binder.setItemDataSource(dto);
    // Buffered, so field edits reach the DTO only on commit in accept.
    binder.setBuffered(true);
    BinderUtils.setValidationVisible(false, binder);
  }

  class CloneRegionProcess extends ProcessProgressWindow.AbstractProcess {

    CloneRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc,
        UI ui) {
      // AbstractProcess is an inner class of ProcessProgressWindow, so the qualified super call
      // supplies the progress window as its enclosing instance.
      regionDetachProgressWindow.super(sc, ui);
    }

    /**
     * No setup is needed before the clone.
     */
    @Override
    protected void preProcess() {

    }

    @Override
    protected void runProcess(ProcessProgressListener listener) {
      // Fetched from the Spring context at run time because this dialog is created with new, not
      // injected.
      MppFacade facade = SpringApplicationContext.getBean(MppFacade.class);
      facade.cloneRegionVersion(
          binder.getItemDataSource().getBean(), listener);
      // The version cache is reloaded after the clone, so lookups through the service include the
      // new version.
      service.reloadVersionCache();
    }

    /**
     * No teardown is needed after the clone.
     */
    @Override
    protected void postProcess() {

    }
  }
}
