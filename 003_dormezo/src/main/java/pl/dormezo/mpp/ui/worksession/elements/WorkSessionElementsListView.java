/*
 * Shows the elements of one work session in a filterable grid, with buttons to publish the
 * session, undo all its changes or rebase it, and an undo button on each row. Element rows come
 * from the presenter into a ListDataProvider sorted by element code; filter widgets call back
 * filterUpdated/filterRemoved, which install a predicate that reads the current filter values.
 * Publish and undo-all open a confirmation dialog built by getDialog, which replaces the shared
 * editedValue and editedValueBinder fields that the dialog callback later reads. Buttons and the
 * undo column appear only for users holding the config right or owning the session, and only while
 * the session status is OPEN.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.Binder;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Page;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.component.grid.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.DateUtil;

@SuppressWarnings("squid:MaximumInheritanceDepth")
class WorkSessionElementsListView extends AbstractPanelView implements ListingFilterable {

  private static final Logger log = LoggerFactory.getLogger(WorkSessionElementsListView.class);

  private static final long serialVersionUID = 7232707699412640373L;
  /**
   * The PROPERTY_* strings below are column ids; the same id links a grid column, its filter
   * configuration in addFilters and the filter value read in filter(), so renaming one must change
   * all three uses.
   */
  private static final String PROPERTY_UNDO = "undo";
  private static final String PROPERTY_OPERATION_DATE = "operationDate";
  private static final String PROPERTY_CREATE_DATE = "createDate";
  private static final String PROPERTY_TYPE = "elementType";
  private static final String PROPERTY_OPERATION = "operation";
  private static final String PROPERTY_CODE = "elementCode";
  private static final String PROPERTY_REGION_VERSION_ID = "region";
  private static final String PROPERTY_GROUP_ID = "groupId";
  private static final String PROPERTY_ID = "id";
  private static final VaadinIcons UNDO_ICON = VaadinIcons.ROTATE_LEFT;
  private static final String BUTTON_WIDTH = "150px";
  /**
   * Transient, so the presenter is not written when the view is serialized.
   */
  private transient WorkSessionElementListPresenter presenter;
  private Button publishBtn;
  private Button undoAllChangesBtn;
  private Button rebaseBtn;
  private FilterGrid<WorkSessionElement> elementFilterGrid;
  private ListDataProvider<WorkSessionElement> elementsDataProvider;
  /**
   * Copied from the session once in the constructor and passed to every presenter call that needs
   * the session id.
   */
  private int idWorkSession;
  private transient WorkSession workSession;

  /**
   * Both are replaced on each getDialog call; the publish and undo-all callbacks read editedValue
   * at confirm time, so they see the field of the most recently built dialog.
   */
  private TextArea editedValue;
  private Binder<String> editedValueBinder;

  /**
   * The title is formatted from the session's user name, start time and status; initBody runs last
   * because building the grid and the buttons uses presenter, workSession and idWorkSession.
   */
  WorkSessionElementsListView(WorkSessionElementListPresenter presenter, WorkSession workSession) {
    super(Messages.message("workSession.tittle.userStartDateSessionStatus", workSession.getUserName(),
        DateUtil.printTime(workSession.getStartDate()), workSession.getStatus()));
    this.presenter = presenter;
    this.workSession = workSession;
    this.idWorkSession = workSession.getId();
    initBody();
  }

  /**
   * Publish and undo-all are shown only to users with rights to the session, rebase starts
   * disabled until setEnableRebase(true) is called, and setupComponentsVisibility must run last
   * because it can hide the buttons again for a session that is not OPEN.
   */
  void updateButtons() {
    publishBtn.setVisible(hasRightToSession());
    undoAllChangesBtn.setVisible(hasRightToSession());
    rebaseBtn.setEnabled(false);
    setupComponentsVisibility();
  }

  void setEnableRebase(boolean enable) {
    rebaseBtn.setEnabled(enable);
  }

  /**
   * Buttons are built before the grid is added, and updateButtons runs after the grid exists
   * because setupComponentsVisibility looks up the undo column in it.
   */
  private void initBody() {
    initButtons();
    elementFilterGrid = createElementsGrid();
    addComponent(elementFilterGrid);
    setContentRatio(elementFilterGrid, 0.5f);
    updateButtons();
  }

  private FilterGrid<WorkSessionElement> createElementsGrid() {
    FilterGrid<WorkSessionElement> createdElementFilterGrid = new FilterGrid<>(this);
    createdElementFilterGrid.setSizeFull();
    createdElementFilterGrid.addStyleName("session-element-list");
    createdElementFilterGrid.setFooterVisible(false);
    createdElementFilterGrid.setColumnReorderingAllowed(false);
    elementsDataProvider = createDataProvider();
    createdElementFilterGrid.setDataProvider(elementsDataProvider);
    addColumns(createdElementFilterGrid);
    addFilters(createdElementFilterGrid);

    // A click on any row hands that row's element to the presenter.
    createdElementFilterGrid.addItemClickListener(
        (ItemClickListener<WorkSessionElement> & Serializable) event -> this.presenter.itemSelected(event.getItem()));
    // Row style follows the operation: CREATE gives new-element, UPDATE gives modified-element,
    // and any other value, null included, gives deleted-element.
    createdElementFilterGrid.setStyleGenerator((StyleGenerator<WorkSessionElement> & Serializable) dto -> {
      Object operation = dto.getOperation();
      if (MpOperation.CREATE.equals(operation)) {
        return "new-element";
      } else if (MpOperation.UPDATE.equals(operation)) {
        return "modified-element";
      }
      return "deleted-element";
    });

    return createdElementFilterGrid;
  }

  /**
   * Each column gets a PROPERTY_* id; the undo column is added only when the user has rights to
   * the session, which is why setupComponentsVisibility checks that it exists before removing it.
   */
  private void addColumns(FilterGrid<WorkSessionElement> elementFilterGrid) {
    elementFilterGrid.addColumn((ValueProvider<WorkSessionElement, Date> & Serializable) dto -> dto.getCreateDate())
        .setCaption(getCaption("workSession.properties.creationDate")).setWidth(200).setSortable(true)
        .setId(PROPERTY_CREATE_DATE);
    elementFilterGrid
        .addColumn((ValueProvider<WorkSessionElement, Date> & Serializable) dto -> dto.getOperationDate())
        .setCaption(getCaption("workSession.properties.modificationDate")).setWidth(200)
        .setSortable(true).setId(PROPERTY_OPERATION_DATE);
    elementFilterGrid
        .addColumn((ValueProvider<WorkSessionElement, MpOperation> & Serializable) dto -> dto.getOperation())
        .setCaption(getCaption("workSession.properties.operationType")).setWidth(130).setId(PROPERTY_OPERATION);
    elementFilterGrid.addColumn((ValueProvider<WorkSessionElement, Integer> & Serializable) dto -> dto.getId())
        .setCaption(getCaption("workSession.properties.id")).setWidth(120).setId(PROPERTY_ID);
    elementFilterGrid
        .addColumn((ValueProvider<WorkSessionElement, Object> & Serializable) dto -> dto.getElementType())
        .setCaption(getCaption("workSession.properties.elementType")).setWidth(150).setId(PROPERTY_TYPE);
    elementFilterGrid
        .addColumn((ValueProvider<WorkSessionElement, String> & Serializable) dto -> dto.getElementCode())
        .setCaption(getCaption("workSession.properties.elementCode")).setSortable(true).setId(PROPERTY_CODE);
    elementFilterGrid.addColumn((ValueProvider<WorkSessionElement, String> & Serializable) dto -> dto.getRegion())
        .setCaption(getCaption("workSession.properties.regionVersionId")).setWidth(100)
        .setId(PROPERTY_REGION_VERSION_ID);
    // The group id is an Integer and may be null; groupMatches handles that case.
    elementFilterGrid.addColumn((ValueProvider<WorkSessionElement, Integer> & Serializable) dto -> dto.getGroupId())
        .setCaption(getCaption("workSession.properties.groupId")).setWidth(150).setId(PROPERTY_GROUP_ID);
    if (hasRightToSession()) {
      elementFilterGrid.addComponentColumn(new UndoColumnGenerator())
          .setCaption(getCaption("common.action")).setWidth(70)
          .setStyleGenerator((StyleGenerator<WorkSessionElement> & Serializable) dto -> "v-align-center")
          .setId(PROPERTY_UNDO);
    }
  }

  /**
   * Captions are the localized message text in upper case.
   */
  private String getCaption(String messageKey) {
    return Messages.message(messageKey).toUpperCase();
  }

  /**
   * The grid starts sorted ascending by element code; the list loaded from the presenter becomes
   * the provider's item collection.
   */
  private ListDataProvider<WorkSessionElement> createDataProvider() {
    ListDataProvider<WorkSessionElement> dataProvider = new ListDataProvider<>(
        this.presenter.getWorkSessionElements(idWorkSession));
    dataProvider.setSortOrder(
        (ValueProvider<WorkSessionElement, String> & Serializable) vp -> vp.getElementCode(), SortDirection.ASCENDING);
    return dataProvider;
  }

  /**
   * Both date columns get a range filter, operation and element type get a combo box captioned
   * with each value's getValue(), and the remaining columns get a plain filter whose value
   * filter() reads as a String.
   */
  private void addFilters(FilterGrid<WorkSessionElement> elementFilterGrid) {
    elementFilterGrid.addFilters(
        new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_CREATE_DATE).create(),
        new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_OPERATION_DATE).create(),
        new ComboBoxFilterConfiguration.Builder<MpOperation>()
            .values(presenter.getOperations())
            .captionGenerator(
                (ItemCaptionGenerator<MpOperation> & Serializable) operation -> operation.getValue())
            .columnId(PROPERTY_OPERATION).create(),
        new FilterConfiguration.Builder().columnId(PROPERTY_ID).create(),
        new ComboBoxFilterConfiguration.Builder<MpElementType>()
            .values(presenter.getElementTypes())
            .captionGenerator(
                (ItemCaptionGenerator<MpElementType> & Serializable) elementType -> elementType.getValue())
            .columnId(PROPERTY_TYPE).create(),
        new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create(),
        new FilterConfiguration.Builder().columnId(PROPERTY_REGION_VERSION_ID).create(),
        new FilterConfiguration.Builder().columnId(PROPERTY_GROUP_ID).create()
    );
  }

  /**
   * Refills the existing provider's collection in place and refreshes it, so the filter and sort
   * order already set on the provider stay in effect.
   */
  void reloadData() {
    elementsDataProvider.getItems().clear();
    elementsDataProvider.getItems().addAll(this.presenter.getWorkSessionElements(this.idWorkSession));
    elementsDataProvider.refreshAll();
  }

  /**
   * For a session that is not OPEN the action buttons are hidden and the undo column is dropped;
   * the null check covers users who never got the column and repeated calls after it was removed.
   */
  private void setupComponentsVisibility() {
    if (this.workSession.getStatus() != WorkSessionStatus.OPEN) {
      undoAllChangesBtn.setVisible(false);
      publishBtn.setVisible(false);
      if (elementFilterGrid.getColumn(PROPERTY_UNDO) != null) {
        elementFilterGrid.removeColumn(PROPERTY_UNDO);
      }
    }
  }

  /**
   * Buttons are added in the order undo-all, publish, rebase, and buildButtons runs once all three
   * are added; rebase calls the presenter directly with no confirmation dialog.
   */
  private void initButtons() {
    publishBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("workSession.publish"))
        .withIcon(VaadinIcons.SHARE_SQUARE)
        .withWidth(BUTTON_WIDTH).withStyleName("select-action")
        .withToolTip(Messages.message("workSession.tooltips.publish"))
        .withClickListener((Button.ClickListener & Serializable) event -> publish())
        .build();
    undoAllChangesBtn = UIToolKit.newButton().withDefaultWidth()
        .withCaption(Messages.message("workSession.undoAllChanges"))
        .withIcon(UNDO_ICON).withWidth(BUTTON_WIDTH)
        .withToolTip(Messages.message("workSession.tooltips.undoAllChanges"))
        .withClickListener((Button.ClickListener & Serializable) event -> undoAllChanges())
        .withStyleName("cancel-action")
        .build();
    rebaseBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("workSession.rebase"))
        .withIcon(VaadinIcons.CHECK_SQUARE)
        .withWidth(BUTTON_WIDTH).withToolTip(Messages.message("workSession.rebase"))
        .withClickListener(
            (Button.ClickListener & Serializable) event -> presenter.rebase(this.idWorkSession))
        .build();

    addButton(undoAllChangesBtn);
    addButton(publishBtn);
    addButton(rebaseBtn);
    buildButtons();
  }

  /**
   * True for holders of SYSTEM_CONFIG_ACCESS or when the session's user name equals the logged-in
   * user's name; StringUtils.equals treats two null names as equal.
   */
  private boolean hasRightToSession() {
    return UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS.name()) ||
        StringUtils.equals(this.workSession.getUserName(), LoginHelper.getCurrentUserName());
  }

  /**
   * Any filter change rebuilds the whole predicate from every column's current value, so the
   * property and filter arguments are not needed.
   */
  @Override
  public void filterUpdated(String property, PropertyFilterable<?> filter) {
    filter();
  }

  @Override
  public void filterRemoved(String property) {
    filter();
  }

  /**
   * The predicate reads the filter values each time it tests an element and accepts it only if
   * every column matches. Id, code and region values are lower-cased, and null becomes "", so an
   * empty text filter matches all; the group value is passed as entered.
   */
  private void filter() {
    elementsDataProvider.clearFilters();
    elementsDataProvider.setFilter((SerializablePredicate<WorkSessionElement> & Serializable) dto -> {
      // Both date casts assume the grid returns a DateRange, never null, because the match methods
      // call getBeginDate on it without a null check.
      DateRange startDateFilter = (DateRange) elementFilterGrid.getFilterValue(PROPERTY_CREATE_DATE);
      DateRange operationDateFilter = (DateRange) elementFilterGrid
          .getFilterValue(PROPERTY_OPERATION_DATE);
      MpOperation operationFilter = (MpOperation) elementFilterGrid.getFilterValue(PROPERTY_OPERATION);
      String idFilter = normalizeValue((String) elementFilterGrid.getFilterValue(PROPERTY_ID));
      MpElementType typeFilter = (MpElementType) elementFilterGrid.getFilterValue(PROPERTY_TYPE);
      String codeFilter = normalizeValue((String) elementFilterGrid.getFilterValue(PROPERTY_CODE));
      String regionFilter = normalizeValue((String) elementFilterGrid.getFilterValue(PROPERTY_REGION_VERSION_ID));
      String groupFilter = (String) elementFilterGrid.getFilterValue(PROPERTY_GROUP_ID);
      return startDateMatches(startDateFilter, dto.getCreateDate())
          && operationDateMatches(operationDateFilter,
          dto.getOperationDate())
          && operationMatches(operationFilter, dto.getOperation())
          && idMatches(idFilter, dto.getId())
          && elementTypeMatches(typeFilter, dto.getElementType())
          && codeMatches(codeFilter, dto.getElementCode())
          && regionMatches(regionFilter, dto.getRegion())
          && groupMatches(groupFilter, dto.getGroupId());
    });
  }

  /**
   * Mapping null to "" lets contains("") accept every element when a text filter is empty.
   */
  private String normalizeValue(String value) {
    return value == null ? "" : value.toLowerCase();
  }

  private boolean startDateMatches(DateRange startDateFilter, Date createDate) {
    return startDateMatches(startDateFilter, convertToLocalDate(createDate));
  }

  /**
   * Both bounds are inclusive: with a range from day D1 to day D3, an element created on D3 passes
   * the begin check and then equals the end date, so it matches. An element without a date matches
   * only when neither bound is set.
   */
  private boolean startDateMatches(DateRange startDateFilter, LocalDate createDate) {
    boolean filterMatches = true;
    if (createDate == null) {
      return startDateFilter.getBeginDate() == null && startDateFilter.getEndDate() == null;
    }

    if (startDateFilter.getBeginDate() != null) {
      filterMatches = isEqualOrAfter(startDateFilter.getBeginDate(), createDate);
    }
    if (startDateFilter.getEndDate() != null) {
      filterMatches = filterMatches && isEqualOrBefore(startDateFilter.getEndDate(), createDate);
    }
    return filterMatches;
  }

  private boolean operationDateMatches(DateRange operationDateFilter, Date operationDate) {
    return operationDateMatches(operationDateFilter, convertToLocalDate(operationDate));
  }

  /**
   * Same rules as startDateMatches, applied to the operation date: inclusive bounds, and a missing
   * date matches only an empty range.
   */
  private boolean operationDateMatches(DateRange operationDateFilter, LocalDate operationDate) {
    boolean filterMatches = true;
    if (operationDate == null) {
      return operationDateFilter.getBeginDate() == null && operationDateFilter.getEndDate() == null;
    }
    if (operationDateFilter.getBeginDate() != null) {
      filterMatches = isEqualOrAfter(operationDateFilter.getBeginDate(), operationDate);
    }
    if (operationDateFilter.getEndDate() != null) {
      filterMatches = filterMatches && isEqualOrBefore(operationDateFilter.getEndDate(), operationDate);
    }
    return filterMatches;
  }

  /**
   * Uses the server's default time zone, so the calendar day of a timestamp near midnight depends
   * on that zone.
   */
  private LocalDate convertToLocalDate(Date date) {
    return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
    return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
  }

  private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
    return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
  }

  private boolean operationMatches(MpOperation operationFilter, MpOperation dtoOperation) {
    return operationFilter == null || operationFilter == dtoOperation;
  }

  /**
   * Text that NumberUtils does not accept as a number, empty text included, does not filter at
   * all; "12" matches only id 12. Input such as "1.5" or "0x1A" counts as a number but fails
   * parseInt, so intEquals returns false and no row matches.
   */
  private boolean idMatches(String idFilter, int dtoId) {
    return !NumberUtils.isCreatable(idFilter) || intEquals(idFilter, dtoId);
  }

  private boolean intEquals(String filter, int value) {
    try {
      return Integer.parseInt(filter) == value;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private boolean elementTypeMatches(MpElementType typeFilter, MpElementType dtoType) {
    return typeFilter == null || typeFilter == dtoType;
  }

  /**
   * Both sides are lower-cased, so this is a case-insensitive substring test; "ABC" finds the code
   * "xabcx".
   */
  private boolean codeMatches(String codeFilter, String dtoCode) {
    return normalizeValue(dtoCode).contains(codeFilter);
  }

  private boolean regionMatches(String regionFilter, String dtoRegion) {
    return normalizeValue(dtoRegion).contains(regionFilter);
  }

  /**
   * A row without a group id passes only when the filter is not numeric; checking null first keeps
   * the null Integer from being unboxed in intEquals.
   */
  private boolean groupMatches(String groupFilter, Integer groupId) {
    if (groupId == null) {
      return !NumberUtils.isCreatable(groupFilter);
    }
    return !NumberUtils.isCreatable(groupFilter) || intEquals(groupFilter, groupId);
  }

  /**
   * The dialog body also creates the message field and its binder; on confirm the presenter gets
   * the session id and the typed message.
   */
  private void undoAllChanges() {
    Layout body = getDialog(Messages.message("common.cancelConfirmation"));

    ConfirmDialogBox.openConfirm(Messages.message("workSession.undoPopup.title"), body, editedValueBinder,
        result -> {
          if (result) {
            this.presenter.rejectChanges(idWorkSession, editedValue.getValue());
          }
        });
  }

  /**
   * The presenter is first asked for messages about elements the user cannot publish; if there are
   * any, they are joined with HTML line breaks and shown in a 400x300 pixel HTML info box, and the
   * publish dialog is not opened.
   */
  private void publish() {
    List<String> messages = this.presenter.checkRightsToSessionElements(idWorkSession);

    if (!messages.isEmpty()) {
      InfoDialogBox
          .openInfo(Messages.message("workSession.details.noRights.title"),
              new Label(StringUtils.join(messages, "</br>"), ContentMode.HTML), 400f,
              300f, Sizeable.Unit.PIXELS);
    } else {
      Layout body = getDialog(Messages.message("workSession.publishPopup.confirmationMessage"));

      ConfirmDialogBox.openConfirm(Messages.message("workSession.publishPopup.title"),
          body,
          editedValueBinder, result -> {
            if (result) {
              this.presenter.publishChanges(idWorkSession, editedValue.getValue());
            }
          });
    }
  }

  /**
   * When rebase is not possible, a notice label takes 0.1 of the height and the rebase grid takes
   * 0.9; otherwise the grid gets the whole layout.
   */
  Component createLayout(RebaseStatus toRebase) {
    VerticalLayout layout = new VerticalLayout();
    layout.setSizeFull();

    if (toRebase.isRebaseNotPossible()) {
      Label impossibleLabel = new Label(Messages.message("workSession.rebase.impossible"));
      layout.addComponent(impossibleLabel);
      layout.setExpandRatio(impossibleLabel, 0.1f);
    }

    Grid<WorkSessionRebaseElement> table = RebaseGridFactory.createTableWithRebasedElements(toRebase);
    layout.addComponent(table);
    if (toRebase.isRebaseNotPossible()) {
      layout.setExpandRatio(table, 0.9f);
    } else {
      layout.setExpandRatio(table, 1);
    }

    return layout;
  }

  /**
   * Builds a fresh question label and message field on each call and stores the field and binder
   * in the view's fields, where the confirm callbacks read them.
   */
  private Layout getDialog(String message) {
    VerticalLayout layout = new VerticalLayout();
    layout.setHeight(100, Sizeable.Unit.PERCENTAGE);
    layout.setWidth(100, Sizeable.Unit.PERCENTAGE);

    Label question = new Label(message);
    question.setStyleName("boldLabel");
    layout.addComponent(question);

    editedValue = new TextArea(Messages.message("workSession.session.message"));
    editedValue.setHeight(100, Sizeable.Unit.PERCENTAGE);
    editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
    // The message is capped at 512 characters.
    editedValue.setMaxLength(512);

    editedValueBinder = new Binder<>();
    Binder.BindingBuilder<String, String> messageBinding = editedValueBinder.forField(editedValue);

    // The non-blank validator is added only when the presenter says a message is required.
    if (this.presenter.isMessageRequired()) {
      messageBinding = messageBinding.withValidator(
          (SerializablePredicate<String> & Serializable) StringUtils::isNotBlank,
          Messages.message("workSession.session.message.required.invalid"));
    }
    // The callers read the message from the field; the binding is there for the validation only
    // (a binding without a setter would make the field read-only).
    messageBinding.bind(value -> value, (bean, value) -> { });

    layout.addComponent(editedValue);
    layout.setExpandRatio(editedValue, 0.9f);

    return layout;
  }

  /**
   * An inner class, so its listeners can reach the enclosing view's presenter.
   */
  @SuppressWarnings("squid:S2160")
  class UndoColumnGenerator implements ValueProvider<WorkSessionElement, Button> {

    private static final long serialVersionUID = 8106327951426213501L;

    @Override
    public Button apply(WorkSessionElement workSessionElement) {
      // Each call builds a new button whose listener holds that row's element.
      Button undoButton = RedesignedComponentsFactory.inTableBtn(UNDO_ICON);
      undoButton.setDescription(Messages.message("common.undo"));
      undoButton.addStyleName("cancel-action-link");
      undoButton.addClickListener(new UndoSingleOperationListener(workSessionElement));
      return undoButton;
    }

    private final class UndoSingleOperationListener implements Button.ClickListener {

      private static final long serialVersionUID = -1295558209746295301L;

      /**
       * Transient, so the element is not written when the listener is serialized.
       */
      private final transient WorkSessionElement element;

      private UndoSingleOperationListener(WorkSessionElement element) {
        this.element = element;
      }

      @Override
      public void buttonClick(Button.ClickEvent event) {
        ConfirmDialogBox.openConfirm(Messages.message("workSession.undoSingleOperationPopup.title"),
            getDetailMessage(this.element), 540, 220,
            result -> {
              if (result) {
                WorkSessionElementsListView.log.info("Operation cancelled");
                WorkSessionElementsListView.this.presenter.rejectOperation(this.element);
                Notification.show(Messages.message("workSession.undo.success"));
              }
            });

      }

      /**
       * The element code is HTML-escaped before going into the h3 markup of a read-only
       * RichTextArea. When a group id is present, the message is rebuilt with that id, and the
       * code is escaped but not split into lines.
       */
      private RichTextArea getDetailMessage(WorkSessionElement element) {
        String detailMessage = Messages.message("workSession.undoSingleOperationPopup.confirmationMessage",
            normalize(StringEscapeUtils.escapeHtml4(element.getElementCode())));
        if (element.getGroupId() != null) {
          detailMessage = Messages.message("workSession.undoSingleOperationPopup.confirmationMessageWithGroupId",
              StringEscapeUtils.escapeHtml4(element.getElementCode()), element.getGroupId());
        }
        RichTextArea label = new RichTextArea();
        label.setValue("<h3>" + detailMessage + "</h3>");
        label.setReadOnly(true);
        return label;
      }

      // In Chrome, long slash-separated codes are broken into lines of at most maxLength characters.
      private String normalize(String elementCode) {
        StringBuilder newCode = new StringBuilder();
        int maxLength = 60;
        // Runs after escaping, so the inserted "<br>" stays markup. Example: segments of 30, 25
        // and 12 characters make a 69-character code; the line starts as "/" + 30 + "/" (32),
        // adding 25 gives 57, not over 60, so it becomes 58; adding 12 gives 70, so the line is
        // flushed and the result is "/s0/s1/<br>s2/".
        if (Page.getCurrent().getWebBrowser().isChrome() && elementCode.length() > maxLength) {
          String[] splitted = elementCode.split("/");
          StringBuilder currentLine = new StringBuilder("/");
          currentLine.append(splitted[0]);
          currentLine.append("/");
          for (int i = 1; i < splitted.length; i++) {
            // The test ignores the slash added next, so a line can reach 61 characters, and a
            // single segment longer than 60 is never cut.
            if ((currentLine.length() + splitted[i].length()) > maxLength) {
              newCode.append(currentLine);
              newCode.append("<br>");
              currentLine.delete(0, currentLine.length());
            }
            currentLine.append(splitted[i]);
            currentLine.append("/");
          }
          newCode.append(currentLine);
        } else {
          newCode.append(elementCode);
        }
        return newCode.toString();
      }
    }
  }
}
