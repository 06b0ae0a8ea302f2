package pl.dormezo.mpp.ui.mp.function.details.history;

import com.vaadin.data.ValueProvider;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializableSupplier;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.ui.CloseDialogBoxVerticalLayout;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Class use to display history of function or parameter in one view.
 * Creates grid and fill it with data thanks to {@link pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider}
 */
public class ParametrizationHistoryWindow extends CloseDialogBoxVerticalLayout {

  private static final long serialVersionUID = -4621758547370883260L;

  /**
   * This value is both the caption and the id of the select column; the ids are referenced in both
   * setColumnOrder lists.
   */
  private static final String PROPERTY_SELECT = "x";
  private static final String PROPERTY_ACTIVE = "...";

  /**
   * The transient fields are not serialized and are null on a deserialized instance.
   */
  private transient OpenElementDto sourceElement;
  private MpElementType elementType;
  private transient EventBus eventBus;

  private transient HistoryDataProvider dataProvider;
  private transient Collection<PropertyFilterable<?>> filters;

  /**
   * Constructor of history window
   *
   * @param title         title of window which is also title of history grid
   * @param dataProvider  dataprovider for grid
   * @param filters       filters which are wired into grid and you can use to filter result
   * @param sourceElement element for which history window is created
   * @param elementType   function or parameter
   * @param eventBus      used to display other views
   */
  public ParametrizationHistoryWindow(
      String title,
      HistoryDataProvider dataProvider,
      Collection<PropertyFilterable<?>> filters,
      OpenElementDto sourceElement,
      MpElementType elementType,
      EventBus eventBus) {

    setCaption(title);
    this.dataProvider = dataProvider;
    this.filters = filters;
    this.sourceElement = sourceElement;
    this.elementType = elementType;
    this.eventBus = eventBus;

    initGrid();
    // Parameters get a wider window because their grid has the extra digest column.
    setWidth(elementType == MpElementType.PARAMETER ? 1150 : 800, Sizeable.Unit.PIXELS);
    setHeight(500, Sizeable.Unit.PIXELS);
  }

  /**
   * Create a grid and fill it with data
   */
  private void initGrid() {
    Grid<WorkSessionElementHistoryDto> grid = new Grid<>();
    grid.setSizeFull();
    grid.setHeightByRows(10);
    grid.addStyleNames("hyperon-grid", "with-hoover");

    addDefaultColumns(grid);
    // A row click applies the same selectability check as the select button, so both agree on
    // which rows can be opened.
    grid.addItemClickListener((ItemClickListener<WorkSessionElementHistoryDto> & Serializable) event -> {
      WorkSessionElementHistoryDto dto = event.getItem();
      Integer elementId = dto.getElementId();
      if (itemCannotBeSelected(elementId, dto))
        return;

      showSelected(elementId, dto.getElementCode());
    });
    // Columns must be added before setColumnOrder runs; the parameter branch adds digest before
    // ordering.
    if (elementType == MpElementType.PARAMETER)
      addParameterProperties(grid);
    else
      setDefaultColumnOrder(grid);

    // Sort orders are ignored; rows come only by offset and limit with the filters. The count must
    // use the same filters so that paging stays consistent with fetch.
    grid.setDataProvider(
        (Grid.FetchItemsCallback<WorkSessionElementHistoryDto> & Serializable) (sortOrders, offset, limit) ->
            dataProvider.fetch(offset, limit, filters),
        (SerializableSupplier<Integer> & Serializable) () -> dataProvider.count(filters)
    );
    layout.addComponent(grid);
  }

  /**
   * Add default columns to grid
   *
   * @param grid grid to which the columns are added
   */
  private void addDefaultColumns(Grid<WorkSessionElementHistoryDto> grid) {
    // The ids set here ("author", "when", and so on) must match the names used in setColumnOrder.
    grid.addColumn((ValueProvider<WorkSessionElementHistoryDto, Object> & Serializable) dto -> dto.getAuthor())
        .setWidth(140)
        .setCaption(Messages.message("workSession.history.properties.user"))
        .setId("author");
    grid.addColumn((ValueProvider<WorkSessionElementHistoryDto, Object> & Serializable) dto -> dto.getWhen())
        .setWidth(180)
        .setCaption(Messages.message("workSession.history.properties.modificationDate"))
        .setId("when");
    grid.addColumn((ValueProvider<WorkSessionElementHistoryDto, Object> & Serializable) dto -> dto.getOperation())
        .setWidth(90)
        .setCaption(Messages.message("workSession.history.properties.operation"))
        .setId("operation");
    grid.addColumn((ValueProvider<WorkSessionElementHistoryDto, Object> & Serializable) dto -> dto.getStatus())
        .setWidth(120)
        .setCaption(Messages.message("workSession.history.properties.sessionStatus"))
        .setId("status");
    grid.addColumn((ValueProvider<WorkSessionElementHistoryDto, Object> & Serializable) dto -> dto.getRegionAndVersionNumber())
        .setWidth(120)
        .setCaption(Messages.message("workSession.history.properties.region"))
        .setId("regionAndVersionNumber");
    // For rows that cannot be selected the generator returns null, which leaves the cell empty.
    grid.addComponentColumn(new SelectColumnGenerator())
        .setWidth(55)
        .setStyleGenerator((StyleGenerator<WorkSessionElementHistoryDto> & Serializable) dto -> "v-align-center")
        .setCaption(PROPERTY_SELECT)
        .setId(PROPERTY_SELECT);
    grid.addComponentColumn(new ActiveColumnGenerator())
        .setWidth(55)
        .setId(PROPERTY_ACTIVE);
  }

  /**
   * add new column which is parameter property
   *
   * @param grid grid to which the column is added
   */
  private void addParameterProperties(Grid<WorkSessionElementHistoryDto> grid) {
    grid.addColumn((ValueProvider<WorkSessionElementHistoryDto, Object> & Serializable) dto -> dto.getDigest())
        .setCaption(Messages.message("workSession.history.properties.digest"))
        .setId("digest");
    // Every id listed must name a column already added to the grid.
    grid.setColumnOrder(
        PROPERTY_ACTIVE,
        "author",
        "when",
        "operation",
        "status",
        "regionAndVersionNumber",
        "digest",
        PROPERTY_SELECT
    );
  }

  /**
   * Set order of every column in grid
   *
   * @param grid grid for which column is modified
   */
  private void setDefaultColumnOrder(Grid<WorkSessionElementHistoryDto> grid) {
    grid.setColumnOrder(
        PROPERTY_ACTIVE,
        "author",
        "when",
        "operation",
        "status",
        "regionAndVersionNumber",
        PROPERTY_SELECT
    );
  }

  private void showSelected(Integer elementId, String name) {
    // The window closes before the show event is fired. The active element id of the source is
    // carried into the new OpenElementDto unchanged.
    close();
    if (elementType == MpElementType.PARAMETER)
      eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(elementId, name, sourceElement.getActiveElementId())));
    else
      eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(elementId, name, sourceElement.getActiveElementId())));
  }

  /**
   * Check if element is able to click on it
   * If it's element which is in your browser or deleted eleement
   * or element in archive then we can't click
   *
   * @param elementId id of the history element
   * @param dto       history row
   * @return true if can't be clicked
   */
  private boolean itemCannotBeSelected(Integer elementId, WorkSessionElementHistoryDto dto) {
    MpOperation operation = dto.getOperation();
    boolean archive = dto.isArchive();
    // Rows for the element already shown, deleted rows and archived rows cannot be opened.
    return elementId == sourceElement.getSelectedElementId()
        || operation == MpOperation.DELETE
        || archive;
  }

  /**
   * Button uses for component which check change of selected element
   * and opens function or parameter details view with that change selected
   */
  private final class SelectColumnGenerator implements ValueProvider<WorkSessionElementHistoryDto, Button> {

    @Override
    public Button apply(WorkSessionElementHistoryDto dto) {
      Integer elementId = dto.getElementId();
      if (itemCannotBeSelected(elementId, dto))
        return null;

      String code = dto.getElementCode();
      Button select = RedesignedComponentsFactory.inTableBtn(FontAwesome.SEARCH);
      select.setDescription(Messages.message("workSession.history.properties.select"));
      select.addStyleName("no-padding");
      select.addClickListener((Button.ClickListener & Serializable) event -> showSelected(elementId, code));
      return select;
    }
  }

  /**
   * Check which element status is showed for history row
   * and return appropriate icons
   */
  private final class ActiveColumnGenerator implements ValueProvider<WorkSessionElementHistoryDto, Layout> {

    @Override
    public Layout apply(WorkSessionElementHistoryDto dto) {
      HorizontalLayout cellLayout = new HorizontalLayout();

      Button show = RedesignedComponentsFactory.linkButton();
      // A row counts as active when it is the selected element and is not a delete. The archive
      // check below runs later and overrides both the icon and the description.
      if (dto.getElementId() == sourceElement.getSelectedElementId() && dto.getOperation() != MpOperation.DELETE) {
        show.setDescription(Messages.message("workSession.history.properties.active"));
        show.setIcon(UITheme.ICON_BULLET_GREEN);
      }

      if (dto.isArchive()) {
        show.setIcon(UITheme.ICON_BULLET_YELLOW);
        show.setDescription(Messages.message("workSession.history.properties.archive"));
      }

      // A row that is neither active nor archived still gets a button, but with no icon.
      show.addStyleName("no-padding");
      cellLayout.addComponent(show);
      cellLayout.setComponentAlignment(show, Alignment.MIDDLE_CENTER);

      return cellLayout;
    }
  }
}
