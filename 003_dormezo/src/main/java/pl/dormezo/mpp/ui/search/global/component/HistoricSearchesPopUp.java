/*
 * Shows a resizable dialog listing past global searches in a single-selection grid, one row per
 * historic search. The columns hold the phrase, the like-search flag, the date, one read-only
 * checkbox per search element of every category, and the count of found entries. Column ids are
 * enum names, and the two header rows use them to place localised captions: a prepended row groups
 * element columns under their category, and the original row holds per-element captions with
 * tooltips. Clicking a row hands that entry to the search view and closes the dialog. If the
 * view's search job is still running, the entry is shown through a confirm dialog instead.
 */
package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.components.grid.HeaderRow;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.DialogBox2;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.search.global.GlobalSearchView;

public class HistoricSearchesPopUp extends DialogBox2 {

	/**
	 * View that is asked whether its search job has finished and that receives the chosen entry.
	 */
	private GlobalSearchView searchView;

	public HistoricSearchesPopUp(GlobalSearchView searchView, Collection<HistoricGlobalSearchDto> historicEntries, String title, int width, int height) {
		super(title, width, height);
		this.searchView = searchView;
		setContent(createRootLayout(historicEntries));
		setResizable(true);
	}

	private Layout createRootLayout(Collection<HistoricGlobalSearchDto> historicEntries) {
		Layout layout = new HorizontalLayout();
		layout.setSizeFull();
		layout.addComponent(createHistoricSearchesPopupGrid(historicEntries));
		return layout;
	}

	private Grid<HistoricGlobalSearchDto> createHistoricSearchesPopupGrid(Collection<HistoricGlobalSearchDto> historicSearches) {
		Grid<HistoricGlobalSearchDto> grid = new Grid<>();
		grid.setSizeFull();
		grid.setSelectionMode(Grid.SelectionMode.SINGLE);
		grid.setStyleName("global-search-history-popup-table");
		// Columns must exist before the headers are configured, because every header cell is
		// looked up by a column id set in addColumns.
		addColumns(grid);
		configureHeaders(grid);
		// The intersection cast with Serializable makes the lambda serializable, so the listener
		// can be serialized along with the component; the value providers below use the same
		// pattern.
		grid.addItemClickListener((ItemClickListener<HistoricGlobalSearchDto> & Serializable) event -> {
			HistoricGlobalSearchDto historicGlobalSearchDto = event.getItem();
			if (searchView.isSearchJobFinished()) {
				showHistoricEntry(historicGlobalSearchDto);
			} else {
				// The job is still running, so the entry is shown from the confirm dialog's result
				// handler rather than straight away.
				DialogBox.openConfirm(Messages.message("global.search.history.popup.working.job.confirm.window.caption"),
						Messages.message("global.search.history.popup.working.job.confirm.window.message"),
						(DialogBox.MessageBoxResultHandler) result -> showHistoricEntry(historicGlobalSearchDto));
			}
		});
		// Data is attached last, after the columns and headers are in place.
		addHistoricSearchesToGrid(grid, historicSearches);
		return grid;
	}


	/**
	 * Every column gets an id: the non-element columns take a
	 * NonGlobalSearchElementContainerProperty name and the element columns take the
	 * GlobalSearchElement name. The header code finds cells only through these ids.
	 */
	private void addColumns(Grid<HistoricGlobalSearchDto> grid) {
		//non-globalSearchElements columns
		grid.addColumn((ValueProvider<HistoricGlobalSearchDto, String> & Serializable) GlobalSearchDto::getSearchPhrase).setExpandRatio(1)
				.setId(NonGlobalSearchElementContainerProperty.SEARCH_PHRASE.name());

		// The like-search flag is shown as a disabled checkbox in a 65px column.
		grid.addComponentColumn((ValueProvider<HistoricGlobalSearchDto, CheckBox> & Serializable) historicGlobalSearchDto ->
				createRenderCheckBox(historicGlobalSearchDto.isLikeSearch()))
				.setWidth(65).setId(NonGlobalSearchElementContainerProperty.LIKE_SEARCH.name());

		// The format renders the date as year-month-day followed by 24-hour time, for example in
		// the form yyyy-MM-dd HH:mm:ss.
		grid.addColumn((ValueProvider<HistoricGlobalSearchDto, Date> & Serializable) HistoricGlobalSearchDto::getSearchDate)
				.setRenderer(new DateRenderer("%1$tF %1$tT")).setWidth(155).setId(NonGlobalSearchElementContainerProperty.DATE.name());


		//search elements columns
		for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
			// Columns are added category by category and element by element, so each category's
			// elements sit next to each other; the header join in configureCategoryHeaders relies
			// on that.
			for (GlobalSearchElement element : category.getSearchElements()) {
				// The box is ticked when the entry's checked elements for this category contain
				// the element. The parameter-matrix cell-value column is 160px wide and the others
				// are 105px.
				grid.addComponentColumn((ValueProvider<HistoricGlobalSearchDto, CheckBox> & Serializable) historicGlobalSearchDto ->
						createRenderCheckBox(historicGlobalSearchDto.getCheckedElements(category).contains(element)))
						.setWidth(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE == element ? 160 : 105).setId(element.name());
			}
		}
		// The found-entries column shows the size of the entry's result list.
		grid.addColumn((ValueProvider<HistoricGlobalSearchDto, Integer> & Serializable) historicGlobalSearchDto ->
				historicGlobalSearchDto.getEntries().size()).setWidth(120)
				.setId(NonGlobalSearchElementContainerProperty.FOUND_ENTRIES_COUNT.name());
	}

	/**
	 * The box is disabled so it only displays the value and cannot be toggled.
	 */
	private CheckBox createRenderCheckBox(boolean value) {
		CheckBox cb = new CheckBox();
		cb.setEnabled(false);
		cb.setValue(value);
		return cb;
	}

	private void configureHeaders(Grid<HistoricGlobalSearchDto> grid) {
		// prependHeaderRow inserts the new row above the default header, which therefore moves to
		// index 1 and is fetched next.
		HeaderRow firstRow = grid.prependHeaderRow();
		configureFirstHeaderRow(firstRow);
		HeaderRow secondRow = grid.getHeaderRow(1);
		configureSecondHeaderRow(secondRow);
	}

	private void configureFirstHeaderRow(HeaderRow firstRow) {
		configureCategoryHeaders(firstRow);
		configureNonCategoryHeaders(firstRow);
	}

	private void configureCategoryHeaders(HeaderRow firstRow) {
		for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
			// A category with several elements gets one joined cell spanning all its element
			// columns; a single-element category labels its one cell. An empty element array would
			// fail at index 0.
			if (category.getSearchElements().length > 1) {
				firstRow.join(Arrays.stream(category.getSearchElements()).map(Enum::name).toArray(String[]::new))
						.setText(getCategoryLocalisedMessage(category));
			} else {
				firstRow.getCell(category.getSearchElements()[0].name()).setText(getCategoryLocalisedMessage(category));
			}
		}
	}

	private String getCategoryLocalisedMessage(GlobalSearchCategory category) {
		// The key is built from the lowercased enum text, so a category printing as ABC reads
		// global.search.category.abc.
		return Messages.message("global.search.category." + category.toString().toLowerCase());
	}

	/**
	 * The four non-element columns are captioned only in the prepended top row.
	 */
	private void configureNonCategoryHeaders(HeaderRow firstRow) {
		firstRow.getCell(NonGlobalSearchElementContainerProperty.SEARCH_PHRASE.name()).setHtml(
				getHeaderHtmlSpanWithTooltip(Messages.message("global.search.history.popup.table.searchPhrase.caption")));
		firstRow.getCell(NonGlobalSearchElementContainerProperty.LIKE_SEARCH.name()).setHtml(
				getHeaderHtmlSpanWithTooltip(Messages.message("global.search.history.popup.table.likeSearch.caption")));
		firstRow.getCell(NonGlobalSearchElementContainerProperty.DATE.name()).setHtml(
				getHeaderHtmlSpanWithTooltip(Messages.message("global.search.history.popup.table.date.caption")));
		firstRow.getCell(NonGlobalSearchElementContainerProperty.FOUND_ENTRIES_COUNT.name()).setHtml(
				getHeaderHtmlSpanWithTooltip(Messages.message("global.search.history.popup.table.foundEntries.caption"),
						Messages.message("global.search.history.popup.table.foundEntries.description")));
	}

	/**
	 * The caption doubles as its own tooltip.
	 */
	private String getHeaderHtmlSpanWithTooltip(String title) {
		return getHeaderHtmlSpanWithTooltip(title, title);
	}

	private String getHeaderHtmlSpanWithTooltip(String title, String tooltip) {
		// The tooltip goes into the span's title attribute, so ("Date", "When") yields <span
		// title="When">Date</span>.
		return String.format("<span title=\"%s\">%s</span>", tooltip, title);
	}

	private void configureSecondHeaderRow(HeaderRow secondRow) {
		// Loops over all GlobalSearchElement values, so each one needs a column created in
		// addColumns through some category's element list.
		for (GlobalSearchElement element : GlobalSearchElement.values()) {
			secondRow.getCell(element.name()).setHtml(
					getHeaderHtmlSpanWithTooltip(getElementLocalisedTitleHeaderMessage(element),
							getElementLocalisedDescriptionHeaderMessage(element)));
		}
	}

	private String getElementLocalisedTitleHeaderMessage(GlobalSearchElement element) {
		// The key is built from the element's lowercased text, so an element printing as ABC reads
		// global.search.history.popup.table.element.abc.short.caption.
		return Messages.message("global.search.history.popup.table.element." + element.toString().toLowerCase() + ".short.caption");
	}

	private String getElementLocalisedDescriptionHeaderMessage(GlobalSearchElement element) {
		return Messages.message("global.search.history.popup.table.element." + element.toString().toLowerCase() + ".description");
	}

	private void showHistoricEntry(HistoricGlobalSearchDto historicGlobalSearchDto) {
		// The view shows the entry first, then this dialog closes.
		searchView.showHistoricEntry(historicGlobalSearchDto);
		close();
	}

	private void addHistoricSearchesToGrid(Grid<HistoricGlobalSearchDto> grid, Collection<HistoricGlobalSearchDto> historicEntries) {
		// The grid reads rows from the given collection through a list data provider.
		ListDataProvider<HistoricGlobalSearchDto> dataProvider = new ListDataProvider<>(historicEntries);
		grid.setDataProvider(dataProvider);
		grid.getDataProvider().refreshAll();
	}

	/**
	 * Column ids for the grid columns that are not tied to a search element.
	 */
	enum NonGlobalSearchElementContainerProperty {
		SEARCH_PHRASE,
		DATE,
		LIKE_SEARCH,
		FOUND_ENTRIES_COUNT;
	}

}
