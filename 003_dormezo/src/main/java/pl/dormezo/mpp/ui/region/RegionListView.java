/*
 * Shows a Vaadin table of regions under a toolbar with refresh, add, export to XLSX and import
 * buttons, and passes every data fetch and user action to a RegionListPresenter. The constructor
 * builds the layout once: it adds the buttons first, then the table. The table's BeanItemContainer
 * is created and filled by createDataSource before it is bound. refresh clears that container and
 * reloads it from presenter.getRegions, so the refresh button and outside callers share one data
 * path. Row clicks, the add button and each row's action cell all route back to the presenter's
 * showSelected and removeAction.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.region.export.RegionExporterProgressWindow;
import pl.dormezo.mpp.ui.worksession.StringIntegerConverter;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

public class RegionListView extends AbstractOldPanelView {
  private static final long serialVersionUID = -3738550210665614210L;
  private static final Logger LOGGER = LoggerFactory.getLogger(RegionListView.class);

  private static final String PROPERTY_X = "x";

  /**
   * Transient, so Java serialization of the view skips the presenter reference.
   */
  private transient RegionListPresenter presenter;

  private VerticalLayout mainLayout;
  /**
   * Assigned only in createDataSource and then shared by refresh and the generated action column;
   * refresh dereferences it, so it must exist before refresh is first called.
   */
  private BeanItemContainer<RegionDto> container;

  public RegionListView(RegionListPresenter presenter) {
    super(Messages.message("treeMenu.region.list"));
    this.presenter = presenter;
    setSizeFull();
    initLayout();
  }

  /**
   * Replaces the whole content rather than merging, so regions deleted on the server side vanish
   * from the table on the next call.
   */
  public void refresh() {
    this.container.removeAllItems();
    this.container.addAll(presenter.getRegions());
  }

  private void initLayout() {
    setWidth(100, Sizeable.Unit.PERCENTAGE);
    mainLayout = new VerticalLayout();
    mainLayout.setSizeFull();
    mainLayout.setSpacing(true);
    mainLayout.setMargin(true);
    // Buttons go in before the table, and addButtons ends with buildButtons, so every toolbar
    // button must be registered through addButton before that call.
    addButtons();
    addTable();
    addComponent(mainLayout);
  }

  private void addButtons() {
    Button refresh = Buttons.basicButton(Messages.message("common.refresh"));
    refresh.setDescription(refresh.getCaption());
    refresh.setIcon(VaadinIcons.REFRESH);
    // The intersection cast makes the lambda itself Serializable, matching the serializable
    // component that holds it; the same pattern recurs for every listener below.
    refresh.addClickListener((Button.ClickListener & Serializable) event -> refresh());
    addButton(refresh);
    Button add = Buttons.basicButton(Messages.message("common.add"));
    add.setDescription(add.getCaption());
    add.setIcon(VaadinIcons.PLUS);
    // A null argument to showSelected is the add path; row clicks and the search button pass the
    // clicked RegionDto instead.
    add.addClickListener((Button.ClickListener & Serializable) event -> presenter.showSelected(null));
    // Add and import are disabled without write access, while refresh and export stay enabled for
    // everyone.
    add.setEnabled(presenter.isWriteAccess());
    addButton(add);

    Button export = Buttons.basicButton(Messages.message("common.exportToXLSx"));
    export.setIcon(VaadinIcons.UPLOAD);
    export.setDescription(export.getCaption());
    // Each click builds a new progress window from the presenter's file processor; any exception
    // from start is logged and shown as an error notification, so it does not escape the click
    // handler.
    export.addClickListener((Button.ClickListener & Serializable) event -> {
      RegionExporterProgressWindow progressBar =
          new RegionExporterProgressWindow(presenter.getToFileProcessor());
      try {
        progressBar.start();
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
        Notification
            .show(Messages.message("common.error"),
                Messages.message("region.export.error"), Notification.Type.ERROR_MESSAGE);
      }
    });
    addButton(export);

    Button importXls = Buttons.basicButton(Messages.message("common.importFromXlsx"));
    importXls.setIcon(VaadinIcons.DOWNLOAD);
    importXls.setDescription(importXls.getCaption());
    importXls.addClickListener((Button.ClickListener & Serializable) event -> presenter.runImport());
    importXls.setEnabled(presenter.isWriteAccess());
    addButton(importXls);
    buildButtons();
  }

  private void addTable() {
    Table table = new Table();
    table.setSizeFull();
    table.setStyleName("with-hoover");
    // createDataSource assigns and fills container here, before the generated column below needs
    // to look beans up in it.
    table.setContainerDataSource(createDataSource());
    // The PROPERTY_X column has no bean property behind it; every cell is built by
    // generateActionCell. In a BeanItemContainer the item id is the bean itself, which is also why
    // the click listener below can cast getItemId to RegionDto.
    table.addGeneratedColumn(PROPERTY_X, (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> generateActionCell(container.getItem(itemId).getBean()));
    table.setVisibleColumns("id", "code", "description", "createdDate", "createdBy", PROPERTY_X);
    table.setColumnHeader("id", Messages.message("region.id").toUpperCase());
    table.setColumnHeader("code", Messages.message("region.code").toUpperCase());
    table.setColumnHeader("description", Messages.message("region.desc").toUpperCase());
    table.setColumnHeader("createdDate", Messages.message("region.createdDate").toUpperCase());
    table.setColumnHeader("createdBy", Messages.message("region.createdBy").toUpperCase());
    table.setColumnHeader(PROPERTY_X, "x");
    table.setColumnAlignment(PROPERTY_X, Table.Align.CENTER);
    // The numeric id goes through StringIntegerConverter for display.
    table.setConverter("id", new StringIntegerConverter());
    table.setColumnWidth("createdDate", 140);
    table.setColumnWidth(PROPERTY_X, 80);
    // Clicking anywhere on a row opens the same details as that row's search button.
    table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> presenter.showSelected((RegionDto) event.getItemId()));
    table.sort(new Object[]{"code"}, new boolean[]{true});
    mainLayout.addComponent(table);
    mainLayout.setExpandRatio(table, 1);
  }

  /**
   * Create action buttons for each row
   * <p/>
   *
   * @param bean dto
   * @return Layout
   */
  private Object generateActionCell(final RegionDto bean) {
    // Called per row whenever the table renders the cell. The show button opens details for the
    // bean. The remove button is built by the presenter from the region's code and id, then
    // restyled as an icon-only link: its caption is cleared, a tooltip is set, and the mpp-button
    // style is dropped.
    HorizontalLayout layout = new HorizontalLayout();
    Button show = Buttons.inTableBtn(VaadinIcons.SEARCH);

    show.setDescription(Messages.message("common.details"));
    show.addStyleName("iconButton");
    show.addClickListener((Button.ClickListener & Serializable) event -> presenter.showSelected(bean));
    layout.addComponent(show);
    Button remove = presenter.removeAction(bean.getCode(), bean.getId());
    remove.addStyleName("link");
    remove.removeStyleName("mpp-button");
    remove.setDescription(Messages.message("region.tooltips.delete"));
    remove.setCaption(null);
    layout.addComponent(remove);
    return layout;
  }

  /**
   * The container is created before refresh runs, because refresh dereferences it; returning it
   * lets addTable bind the already-filled container.
   */
  private Container createDataSource() {
    this.container = new BeanItemContainer<>(RegionDto.class);
    this.refresh();
    return this.container;
  }

}
