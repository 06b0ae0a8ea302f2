/*
 * Shows one user's login history in a read-only grid, newest first, with a date-range filter and a
 * login-result filter. The presenter supplies a list data provider of login rows and the list of
 * event types. The window registers itself with the FilterGrid as the ListingFilterable. Whenever
 * a grid filter changes or is removed, filter() runs and installs one predicate on the data
 * provider, built from the current filter values.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Window;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

class LoginHistoryWindow extends Window implements ListingFilterable {

  /**
   * These column ids link addColumns, the initial sort, the filter configurations and the filter
   * lookups in filter(). They must stay identical across all four places.
   */
  private static final String LOGIN_HISTORY_DATE_ID = "date";
  private static final String LOGIN_HISTORY_RESULT_ID = "result";
  private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private FilterGrid<UserManagementPresenter.LoginDto> grid;
  private transient UserManagementPresenter presenter;
  private ListDataProvider<UserManagementPresenter.LoginDto> dataProvider;

  /**
   * The data provider is loaded once for the given user id, and filtering happens in memory on
   * that list.
   */
  LoginHistoryWindow(UserManagementPresenter presenter, int systemUserId, String caption) {
    super(caption);
    this.presenter = presenter;
    this.grid = createLoginHistoryGrid();
    this.dataProvider = presenter.getLoginEventsDataProvider(systemUserId);
    grid.setDataProvider(dataProvider);
    setContent(grid);
    setModal(true);
    setResizable(false);
    center();
  }

  private FilterGrid<UserManagementPresenter.LoginDto> createLoginHistoryGrid() {
    FilterGrid<UserManagementPresenter.LoginDto> grid = new FilterGrid<>(this);
    grid.setWidth(420, Unit.PIXELS);
    grid.setFooterVisible(false);
    grid.setColumnReorderingAllowed(false);
    grid.setSelectionMode(Grid.SelectionMode.NONE);
    addColumns(grid);
    // The sort refers to the date column by its id, so it must come after addColumns has set that
    // id. Sorting descending puts the latest login first.
    grid.sort(LOGIN_HISTORY_DATE_ID, SortDirection.DESCENDING);
    // The date filter is configured as a range with a begin and an end date. The combo box lists
    // every login event type and uses each type's toString as its caption.
    grid.addFilters(new DateFilterConfiguration.Builder()
            .rangeFilter(true)
            .columnId(LOGIN_HISTORY_DATE_ID)
            .create(),
            new ComboBoxFilterConfiguration.Builder<LoginEvent.Type>()
                    .values(presenter.getLoginEventTypes())
                    .captionGenerator(item -> item.toString())
                    .columnId(LOGIN_HISTORY_RESULT_ID)
                    .create());
    return grid;
  }

  private void addColumns(FilterGrid<UserManagementPresenter.LoginDto> loginHistoryGrid) {
    // The raw LocalDateTime is kept as the column value and is only formatted for display. The
    // pattern shows seconds and drops fractions of a second.
    loginHistoryGrid.addColumn(UserManagementPresenter.LoginDto::getDateTime,
            value -> value.format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)))
            .setCaption(Messages.message("settings.users.loginHistoryPopup.columnDate"))
            .setId(LOGIN_HISTORY_DATE_ID)
            .setWidth(200);
    loginHistoryGrid.addColumn(UserManagementPresenter.LoginDto::getResult)
            .setCaption(Messages.message("settings.users.loginHistoryPopup.columnResult"))
            .setId(LOGIN_HISTORY_RESULT_ID);
  }

  @Override
  public void filterUpdated(String property, PropertyFilterable<?> filter) {
    filter();
  }

  @Override
  public void filterRemoved(String property) {
    filter();
  }

  private void filter() {
    // Clearing first means each call replaces the previous predicate instead of stacking a new one
    // on top of it.
    dataProvider.clearFilters();
    // The filter values are read inside the predicate, so each row is checked against whatever the
    // grid holds at evaluation time. Both date bounds are inclusive and compare only the date
    // part. For example, a begin and end set to the same day keep every login on that day,
    // whatever its time. A null result filter lets every type through.
    dataProvider.setFilter(dto -> {
      boolean matchesFilter = true;
      DateRange dateFilter = (DateRange) grid.getFilterValue(LOGIN_HISTORY_DATE_ID);
      LoginEvent.Type resultFilter = (LoginEvent.Type) grid.getFilterValue(LOGIN_HISTORY_RESULT_ID);
      if (dateFilter.getBeginDate() != null) {
        LocalDate beginDate = dateFilter.getBeginDate();
        LocalDate dtoLocalDate = dto.dateTime.toLocalDate();
        // No earlier check exists at this point, so the begin-date result is assigned directly.
        // The later checks combine with it using &&.
        matchesFilter = isEqualOrAfter(beginDate, dtoLocalDate);
      }
      if (dateFilter.getEndDate() != null) {
        LocalDate endDate = dateFilter.getEndDate();
        LocalDate dtoLocalDate = dto.dateTime.toLocalDate();
        matchesFilter = matchesFilter && isEqualOrBefore(endDate, dtoLocalDate);
      }
      if (resultFilter != null) {
        matchesFilter = matchesFilter && dto.getResult() == resultFilter;
      }
      return matchesFilter;
    });
  }

  /**
   * This check is inclusive: a login on the end date passes, and only later dates are rejected.
   */
  private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
    return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
  }

  /**
   * This check is inclusive: a login on the begin date passes, and only earlier dates are
   * rejected.
   */
  private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
    return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
  }
}
