/*
 * Handles the second step of attaching a region: the window lists one region's versions, leaving
 * out disabled ones, with a checkbox column. Its first dialog button is relabelled as the set
 * button. On accept, it closes and runs AttachRegionProcess inside a ProcessProgressWindow
 * carrying the result handler. That process calls setVersionInDbObjects with the element type, the
 * element ids from the previous window and the checked version ids. The selection is read from the
 * checkbox column only when the process runs.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.CheckBoxColumn;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringConverter;

public class RegionVersionSelectionWindow extends DialogBox.AcceptCancelDialogBox {
    private static final long serialVersionUID = -4621758547370883260L;

    private VerticalLayout layout;
    /**
     * The container is keyed by the DTO's id property, so item ids are version ids.
     */
    private BeanContainer<Integer, RegionVersionDto> container;

    private transient RegionService service;
    private Integer regionId;
    private CheckBoxColumn checkBoxColumn;
    private List<Integer> selectedIds;
    private MpElementType objectInstance;
    private transient DialogBox.MessageBoxResultHandler handler;

    public RegionVersionSelectionWindow(String title, RegionService service, Integer regionId, List<Integer> selectedIds,
                                        MpElementType objectInstance, DialogBox.MessageBoxResultHandler handler) {
        this.setCaption(title);
        this.service = service;
        this.regionId = regionId;
        this.selectedIds = selectedIds;
        this.objectInstance = objectInstance;
        this.handler = handler;
        initTable();
    }

    /**
     * Closes first, then starts the progress window. If there is no security context, it shows a
     * notification and runProgress is never called, so nothing is attached.
     */
    @Override
    public void accept() {
        close();
        ProcessProgressWindow progress = new ProcessProgressWindow(
                Messages.message("region.version.selection.progress.title")).withHandler(handler);
        SecurityContext sc = SecurityHelper.getSecurityContext();
        if (sc == null) {
            Notification.show(Messages.message("common.autorization.failure"));
            return;
        }
        // The process reads the outer window's fields, including the checkbox selection, when it
        // runs.
        progress.runProgress(new AttachRegionProcess(progress, sc, UI.getCurrent()));
    }

    @Override
    protected void configureDialogBox() {
        setModal(true);
        setClosable(false);
        setResizable(false);
        setWidth(555, Sizeable.Unit.PIXELS);
        setHeight(360, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        return layout;
    }

    @SuppressWarnings("unchecked")
    private void initTable() {
        Table table = new Table();
        table.setSizeFull();
        table.setSelectable(true);
        table.setContainerDataSource(createDataSource());

        int howManyRecord = container.getItemIds().size();
        // The visible rows are capped at eight: 12 versions show 8 rows with scrolling, while 5
        // show 5.
        table.setPageLength((howManyRecord > 8 ? 8 : howManyRecord));

        // This is called before setVisibleColumns, which names checkBoxColumnId alongside the bean
        // properties.
        addCheckBoxColumn(table);
        table.setVisibleColumns("checkBoxColumnId", "number", "description", "active");

        table.setColumnHeader("number", Messages.message("region.number"));
        table.setColumnHeader("description", Messages.message("region.desc"));
        table.setColumnHeader("active", Messages.message("region.active"));

        table.setColumnExpandRatio("number", 0.20f);
        table.setColumnExpandRatio("description", 0.50f);
        table.setColumnExpandRatio("active", 0.20f);

        // Shows the boolean active flag as a yes/no string.
        table.setConverter("active", new BooleanToYesNoStringConverter());

        layout.addComponent(table);
    }

    private Container createDataSource() {
        container = new BeanContainer<>(RegionVersionDto.class);
        // The id property must be set before addAll so each bean gets its id as the item key.
        container.setBeanIdProperty("id");
        refresh();
        return container;
    }

    private void refresh() {
        container.removeAllItems();
        // Loads the versions of regionId, leaving out disabled ones.
        container.addAll(service.getRegionVersionWithoutDisabled(regionId));
    }

    /**
     * Takes the dialog's first button, gives it the set-button caption, and passes it with the
     * container and table to CheckBoxColumn.
     */
    private void addCheckBoxColumn(Table table) {
        List<Button> buttons = new ArrayList<>();
        this.getButtons().get(0).setCaption(Messages.message("region.version.setVersionDialog.set.button"));
        buttons.add(this.getButtons().get(0));
        checkBoxColumn = new CheckBoxColumn(container, table, buttons);
        checkBoxColumn.addCheckBoxColumn();
    }

    /**
     * As an inner class, it reads service, objectInstance, selectedIds and checkBoxColumn from the
     * outer window.
     */
    class AttachRegionProcess extends ProcessProgressWindow.AbstractProcess {

        AttachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui) {
            // A qualified super call is needed because AbstractProcess is an inner class of
            // ProcessProgressWindow.
            regionDetachProgressWindow.super(sc, ui);
        }

        @Override
        protected void preProcess() {

        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The checked version ids are taken at run time and applied to all selectedIds of type
            // objectInstance, with progress reported through the listener.
            service.setVersionInDbObjects(objectInstance, selectedIds, checkBoxColumn.getSelectedItemsIds(), listener);
        }

        @Override
        protected void postProcess() {

        }
    }
}
