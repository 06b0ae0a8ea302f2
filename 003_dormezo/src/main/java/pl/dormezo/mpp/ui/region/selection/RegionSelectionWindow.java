/*
 * Handles the first step of attaching a region: a modal, fixed-size window lists every region
 * returned by the service, sorted by code. Clicking a row closes this window and opens
 * RegionVersionSelectionWindow for that region. The element ids, element type and result handler
 * are passed on unchanged. Accepting this window only closes it.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;

public class RegionSelectionWindow extends InfoDialogBox.CloseDialogBox {
    private static final long serialVersionUID = -4621758547370883260L;

    private VerticalLayout layout;
    private BeanItemContainer<RegionDto> container;

    /**
     * The transient fields are skipped during serialization, so after deserialization they are
     * null.
     */
    private transient RegionService regionService;
    private List<Integer> selectedIds;
    private MpElementType objectInstance;
    private transient DialogBox.MessageBoxResultHandler handler;

    public RegionSelectionWindow(String title, RegionService service, List<Integer> selectedIds,
                                 MpElementType objectInstance, DialogBox.MessageBoxResultHandler handler) {
        this.setCaption(title);
        this.regionService = service;
        this.selectedIds = selectedIds;
        this.objectInstance = objectInstance;
        this.handler = handler;
        // initTable adds the table to layout, so initBodyComponent must already have created
        // layout before this call.
        initTable();
    }

    /**
     * Accept only closes the window; choosing a region happens through the row click.
     */
    @Override
    public void accept() {
        close();
    }

    @Override
    protected void configureDialogBox() {
        setModal(true);
        // Without a close button, the user leaves through the dialog's own buttons or a row click.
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

    private void initTable() {
        Table table = new Table();
        table.setSizeFull();
        table.setStyleName("with-hoover");
        table.setContainerDataSource(createDataSource());

        // The visible rows are capped at six: 10 regions show 6 rows with scrolling, while 3
        // regions show 3.
        int howManyRecord = container.getItemIds().size();
        table.setPageLength((howManyRecord > 6 ? 6 : howManyRecord));
        // These names must match RegionDto properties, and their order sets the column order.
        table.setVisibleColumns("id", "code", "description");

        table.setColumnHeader("id", Messages.message("region.id"));
        table.setColumnHeader("description", Messages.message("region.desc"));
        table.setColumnHeader("code", Messages.message("region.code"));

        table.setColumnExpandRatio("id", 0.20f);
        table.setColumnExpandRatio("description", 0.50f);
        table.setColumnExpandRatio("code", 0.20f);

        // Sorts ascending by code.
        table.sort(new Object[]{"code"}, new boolean[]{true});

        table.addItemClickListener(new ItemClickEvent.ItemClickListener() {
            private static final long serialVersionUID = 7441388259659316992L;

            @Override
            public void itemClick(ItemClickEvent event) {
                // In a BeanItemContainer the item id is the bean itself, so the cast gives the
                // clicked RegionDto.
                openVersionWindow((RegionDto) event.getItemId());
            }
        });

        layout.addComponent(table);
    }

    /**
     * Assigns the container field before refresh fills it; initTable then reads its size.
     */
    private Container createDataSource() {
        container = new BeanItemContainer<>(RegionDto.class);
        refresh();
        return container;
    }

    private void refresh() {
        container.removeAllItems();
        container.addAll(regionService.getAllRegions(null));
    }

    /**
     * Closes this window first so only the version window remains. The region code goes into the
     * new title and the region id selects which versions load.
     */
    private void openVersionWindow(RegionDto bean) {
        this.close();
        RegionVersionSelectionWindow versionSelection = new RegionVersionSelectionWindow(
                Messages.message("region.version.chooseForPopup.title", bean.getCode()), this.regionService, bean.getId(),
                this.selectedIds, this.objectInstance, this.handler);
        versionSelection.open();
    }

}
