/*
 * Drives the global search screen. It lazily builds a GlobalSearchView and an IndexedContainer of
 * result rows, turns the view's checked categories and elements into a GlobalSearchConfiguration,
 * and starts a search tagged with the current job id. Results and status events come back through
 * the GlobalSearchListener callbacks, which drop any event whose job id differs from the current
 * one and apply accepted changes to the view through UI.access. A HistoricGlobalSearchDto builder
 * is stored per job id when a search starts, is completed with the container rows and job statuses
 * when it ends, and is then saved per user in GlobalSearchHistory. Moving the job id in
 * prepareForNewSearch or stopCurrentJob is what makes late events from an earlier job harmless.
 */
package pl.dormezo.mpp.ui.search.global;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.IndexedContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;
import pl.dormezo.mpp.mp.api.dto.search.global.OpenGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.search.global.GlobalSearchListener;
import pl.dormezo.mpp.mp.search.global.GlobalSearcherImpl;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.navigator.ElementNavigatorFacade;

/**
 * UI-scoped, so each Vaadin UI gets its own presenter, with its own container, job counter and
 * history builders.
 */
@SpringComponent
@UIScope
@Navigateable("/globalSearch")
public class GlobalSearchPresenter implements ShowablePresenter, GlobalSearchListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSearchPresenter.class);

    @Autowired
    private GlobalSearcherImpl globalSearcher;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private ElementNavigatorFacade elementNavigatorFacade;

    @Autowired
    private GlobalSearchEntryResolver entryResolver;

    @Autowired
    private GlobalSearchHistory globalSearchHistory;

    /**
     * Created on the first showView together with the container. Most methods dereference it, so
     * they rely on showView having run first.
     */
    private GlobalSearchView searchView;

    private IndexedContainer container;

    /**
     * Captured on every showView. Listener callbacks use it with access() to lock the session
     * before touching the view or container. Callbacks that test it for null do nothing until a
     * view has been shown.
     */
    private UI currentUI;

    /**
     * Key under which finished searches are stored in and read from GlobalSearchHistory.
     */
    private String userName;

    /**
     * Property ids of the result container's columns. createSearchEntryContainer,
     * addEntryToContainer and getEntryFromContainer all use this same set.
     */
    enum ContainerProperty {
        CATEGORY,
        ELEMENT,
        NAME,
        COUNT,
        VALUE
    }

    /**
     * Id of the only search whose events are accepted; it starts at 1. It is atomic because
     * listener callbacks read it while UI actions change it.
     */
    private AtomicInteger currentSearchJobId = new AtomicInteger(1);

    /**
     * History builder per job id, created at search start and completed at search end. It is
     * concurrent because callbacks read it as well as UI actions.
     */
    private Map<Integer, HistoricGlobalSearchDto.Builder> currentSearchIdToHistoricDtoBuilderMapping = new ConcurrentHashMap<>();

    @Override
    public void showView(ShowEventParameters parameters) {
        // The container is built before the view, so getContainer already returns it while the
        // view is being constructed with this presenter.
        if (searchView == null) {
            container = createSearchEntryContainer();
            searchView = new GlobalSearchView(this);
        }
        // Opening from the menu resets the view to its default selections.
        if (parameters.isFireFromMenu()) {
            setInitialState();
        }
        // An OpenGlobalSearchDto passed as the extra parameter pre-fills the phrase, the like flag
        // and the checked categories, and clears existing rows.
        if (parameters.getOther() != null && parameters.getOther() instanceof OpenGlobalSearchDto){
            GlobalSearchDto searchDto = ((OpenGlobalSearchDto)parameters.getOther()).getGlobalSearchDto();
            setCustomInitialState(searchDto.getSearchPhrase(), searchDto.isLikeSearch(), searchDto.getCheckedCategoryToConfigurationMapping());

        }
        UIUtils.setMainContent(searchView);
        currentUI = UI.getCurrent();
        userName = LoginHelper.getCurrentUserName();
    }

    private IndexedContainer createSearchEntryContainer() {
        IndexedContainer container = new IndexedContainer();
        container.addContainerProperty(ContainerProperty.CATEGORY, GlobalSearchCategory.class, null);
        container.addContainerProperty(ContainerProperty.ELEMENT, GlobalSearchElement.class, null);
        container.addContainerProperty(ContainerProperty.NAME, GlobalSearchEntryDto.EntryNameWrapper.class, null);
        // COUNT defaults to 1 for rows whose entry sets no match count.
        container.addContainerProperty(ContainerProperty.COUNT, Integer.class, 1);
        container.addContainerProperty(ContainerProperty.VALUE, String.class, null);
        return container;
    }

    private void setInitialState() {
        searchView.setInitialState();
    }

    private void setCustomInitialState(String searchPhrase, Boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping) {
        setCustomConfiguration(searchPhrase, likeSearch, categoryToConfigurationMapping, null);
    }

    private void setHistoryConfiguration(String searchPhrase, Boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping, Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        setCustomConfiguration(searchPhrase, likeSearch, categoryToConfigurationMapping, categoryToJobStatusMapping);
    }

    /**
     * Clears the old rows before applying the new configuration, so results from another search
     * are not shown under it. Job statuses are null when the call comes from
     * setCustomInitialState.
     */
    private void setCustomConfiguration(String searchPhrase, Boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping, Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        clearPreviousSearch();
        searchView.setCustomConfiguration(searchPhrase, likeSearch, categoryToConfigurationMapping, categoryToJobStatusMapping);
    }

    /**
     * For PARAMETER_MATRIX_CELL_VALUE, the current work session id is written into the caller's
     * info map, and only if a session exists. The history builder is registered under the current
     * job id before globalSearcher.search starts, so callbacks for that id find it. Without a
     * prior prepareForNewSearch, the id of the previous job is reused.
     */
    void search(String searchValue, boolean likeSearch, Map<GlobalSearchCategory, Collection<GlobalSearchElement>> checkedCategoryToCheckedElementsMapping, Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> elementToInfoMapping) {
        if (elementToInfoMapping.containsKey(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)) {
            WorkSession currentWorkSession = workSessionService.getWorkSession(false);
            if (currentWorkSession != null) {
                elementToInfoMapping.get(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE).put(CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID, currentWorkSession.getId());
            }
        }

        GlobalSearchConfiguration searchConfiguration = createSearchConfiguration(searchValue, likeSearch, checkedCategoryToCheckedElementsMapping, elementToInfoMapping);
        currentSearchIdToHistoricDtoBuilderMapping.put(currentSearchJobId.get(), createHistoricDtoWithInitialElements());
        globalSearcher.search(currentSearchJobId.get(), searchConfiguration, this);
    }

    private GlobalSearchConfiguration createSearchConfiguration(String searchValue, boolean likeSearch, Map<GlobalSearchCategory, Collection<GlobalSearchElement>> categoryToElementsMapping, Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> elementToInfoMapping) {
        GlobalSearchConfiguration searchConfiguration = new GlobalSearchConfiguration(searchValue);
        searchConfiguration.setLikeSearch(likeSearch);

        for (Map.Entry<GlobalSearchCategory, Collection<GlobalSearchElement>> entry : categoryToElementsMapping.entrySet()) {
            addCategoryWithItsElementsAndAdditionalConfig(searchConfiguration, entry.getKey(), entry.getValue(), elementToInfoMapping);
        }
        return searchConfiguration;
    }

    /**
     * Every element is added to the category, but only elements that have an entry in
     * elementToInfoMapping get additional config.
     */
    private void addCategoryWithItsElementsAndAdditionalConfig(GlobalSearchConfiguration searchConfiguration, GlobalSearchCategory category, Collection<GlobalSearchElement> elements, Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> elementToInfoMapping) {
        searchConfiguration.addSearchElements(category, elements);
        for (GlobalSearchElement element : elements) {
            if (elementToInfoMapping.containsKey(element)) {
                searchConfiguration.addAdditionalConfig(category, element, elementToInfoMapping.get(element));
            }
        }
    }

    /**
     * Records the phrase, the like flag, the checked categories read back from the view and the
     * start time. Entries and job statuses are added later, in createHistoricSearchDtoAfterJobEnd.
     */
    private HistoricGlobalSearchDto.Builder createHistoricDtoWithInitialElements() {
        HistoricGlobalSearchDto.Builder searchBuilder = new HistoricGlobalSearchDto.Builder();
        searchBuilder.searchPhrase(searchView.getSearchPhrase())
                .likeSearch(searchView.isLikeSearch())
                .categoriesConfiguration(getCheckedCategoriesConfiguration())
                .searchDate(new Date());
        return searchBuilder;
    }

    /**
     * Rebuilds a CategoryConfiguration for each checked category from the view's current
     * checkboxes and additional config fields.
     */
    private Map<GlobalSearchCategory, CategoryConfiguration> getCheckedCategoriesConfiguration() {
        Map<GlobalSearchCategory, CategoryConfiguration> map = new HashMap<>();
        for (Map.Entry<GlobalSearchCategory, Collection<GlobalSearchElement>> entry : searchView.getCheckedCategoriesWithCorrespondingElements().entrySet()) {
            GlobalSearchCategory category = entry.getKey();

            map.put(category, createCategoryConfiguration(category, entry.getValue()));
        }
        return map;
    }

    public IndexedContainer getContainer() {
        return container;
    }

    /**
     * Checks the job id first. For example, with current id 0, an entry tagged 1 is dropped, and
     * unlike the other callbacks nothing is logged. The phrase of the current job is used to
     * resolve the entry into a row under UI.access.
     */
    public void entryFound(GlobalSearchEntry entry) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("received entry:{}", entry);
        }
        if (receivedEventFromCurrentSearchJob(entry.getGlobalSearchJobId()) && currentUI != null) {
            String searchPhrase = currentSearchIdToHistoricDtoBuilderMapping.get(currentSearchJobId.intValue()).getSearchPhrase();
            currentUI.access(() -> addEntryToContainer(entry, searchPhrase));
        }
    }

    /**
     * Marks one category's job as finished in the view with its entry count. Events from other
     * jobs are only logged.
     */
    public void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int entriesFound) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId) && currentUI != null) {
            currentUI.access(() -> searchView.showCategoryJobEnd(category, entriesFound));
        } else {
            LOGGER.warn("received category:{} end event, globalSearchJobId:{}, currentSearchJobId:{}", category, globalSearchJobId, currentSearchJobId);
        }
    }

    /**
     * For the current job, stops the view's polling and stores the finished search in this user's
     * history.
     */
    public void globalSearchEnded(int globalSearchJobId) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId)) {
            searchView.stopPolling();
            saveCurrentSearchInHistory(globalSearchJobId);
        } else {
            LOGGER.warn("received global search end event, globalSearchJobId:{}, currentSearchJobId:{}", globalSearchJobId, currentSearchJobId);
        }
    }

    /**
     * Every listener callback except globalSearchError filters on this equality.
     */
    private boolean receivedEventFromCurrentSearchJob(int receivedJobId) {
        return currentSearchJobId.get() == receivedJobId;
    }

    private void saveCurrentSearchInHistory(int globalSearchJobId) {
        HistoricGlobalSearchDto currentSearch = createHistoricSearchDtoAfterJobEnd(globalSearchJobId);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("saving global search dto:{}", currentSearch);
        }
        globalSearchHistory.addToHistory(userName, currentSearch);
    }

    /**
     * Completes the builder stored at search start with the container rows and the view's job
     * statuses, then builds the DTO.
     */
    private HistoricGlobalSearchDto createHistoricSearchDtoAfterJobEnd(int globalSearchJobId) {
        HistoricGlobalSearchDto.Builder searchBuilder = currentSearchIdToHistoricDtoBuilderMapping.get(globalSearchJobId);
        searchBuilder.entries(getEntriesFromContainer())
                .jobStatuses(searchView.getJobStatuses());
        return searchBuilder.build();
    }

    /**
     * Copies the rows into DTOs, reading the container inside currentUI.access so the iteration
     * holds the session lock.
     */
    private Collection<GlobalSearchEntryDto> getEntriesFromContainer() {
        Collection<GlobalSearchEntryDto> entries = new ArrayList<>(container.getItemIds().size());
        currentUI.access(() -> {
            for (Object itemId : container.getItemIds()) {
                entries.add(getEntryFromContainer(itemId));
            }
        });
        return entries;
    }

    /**
     * Reverse of addEntryToContainer. It reads the five properties and casts each one to the type
     * declared in createSearchEntryContainer.
     */
    private GlobalSearchEntryDto getEntryFromContainer(Object itemId) {
        Item item = container.getItem(itemId);
        GlobalSearchCategory category = (GlobalSearchCategory) item.getItemProperty(ContainerProperty.CATEGORY).getValue();
        GlobalSearchElement element = (GlobalSearchElement) item.getItemProperty(ContainerProperty.ELEMENT).getValue();
        GlobalSearchEntryDto.EntryNameWrapper nameWrapper = (GlobalSearchEntryDto.EntryNameWrapper) item.getItemProperty(ContainerProperty.NAME).getValue();
        Integer matchesCount = (Integer) item.getItemProperty(ContainerProperty.COUNT).getValue();
        String value = (String) item.getItemProperty(ContainerProperty.VALUE).getValue();
        return new GlobalSearchEntryDto(category, element, nameWrapper, matchesCount, value);
    }

    /**
     * Each checked element is added together with any additional config values the view holds for
     * that category and element.
     */
    private CategoryConfiguration createCategoryConfiguration(GlobalSearchCategory category, Collection<GlobalSearchElement> checkedElements) {
        CategoryConfiguration categoryConfiguration = new CategoryConfiguration();
        for (GlobalSearchElement element : checkedElements) {
            categoryConfiguration.addSearchElement(element);
            addAdditionalConfigIfPresent(categoryConfiguration, category, element);
        }
        return categoryConfiguration;
    }

    private void addAdditionalConfigIfPresent(CategoryConfiguration categoryConfiguration, GlobalSearchCategory category, GlobalSearchElement element) {
        Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValues = searchView.getAdditionalConfigValues(category, element);
        if (!additionalConfigValues.isEmpty()) {
            for (Map.Entry<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigEntry : additionalConfigValues.entrySet()) {
                categoryConfiguration.addAdditionalConfig(element, additionalConfigEntry.getKey(), additionalConfigEntry.getValue());
            }
        }
    }

    /**
     * Shows the error and moves the job id inside the access block, so further events from the
     * failed job fail the id check. Polling is stopped directly.
     */
    public void globalSearchError(String errorMessage) {
        currentUI.access(() -> {
            searchView.showJobError(errorMessage);
            stopCurrentJob();
        });
        searchView.stopPolling();
    }

    /**
     * Shows a per-category error only for the current job; otherwise the event is only logged.
     */
    public void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId) && currentUI != null) {
            currentUI.access(() -> searchView.showCategoryJobError(category, errorMessage));
        } else {
            LOGGER.warn("received category:{} error event, globalSearchJobId:{}, currentSearchJobId:{}", category, globalSearchJobId, currentSearchJobId);
        }
    }

    /**
     * Marks a category that stopped at its result limit with a warning in the view.
     */
    public void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId) && currentUI != null) {
            currentUI.access(() -> searchView.searchCategoryEndedWithWarning(category, limit));
        } else {
            LOGGER.warn("received category:{} reached limit event, globalSearchJobId:{}, currentSearchJobId:{}", category, globalSearchJobId, currentSearchJobId);
        }
    }

    /**
     * Resolves the raw entry into a displayable DTO with entryResolver, passing the phrase of the
     * search that produced it.
     */
    private void addEntryToContainer(GlobalSearchEntry entry, String searchPhrase) {
        addEntryToContainer(entryResolver.resolveEntry(entry, searchPhrase));
    }

    /**
     * The active filters are saved and removed before the row is inserted, then added back after
     * all five properties are set. This way the filters are applied again with the new row filled
     * in. For example, an active category filter stays in place across every insert.
     */
    private void addEntryToContainer(GlobalSearchEntryDto entry) {
        Collection<Container.Filter> currentFilters = getContainerFilters();
        container.removeAllContainerFilters();
        Item item = container.getItem(container.addItem());
        item.getItemProperty(ContainerProperty.CATEGORY).setValue(entry.getCategory());
        item.getItemProperty(ContainerProperty.ELEMENT).setValue(entry.getElement());
        item.getItemProperty(ContainerProperty.NAME).setValue(entry.getNameWrapper());
        item.getItemProperty(ContainerProperty.COUNT).setValue(entry.getMatchesCount());
        item.getItemProperty(ContainerProperty.VALUE).setValue(entry.getValue());
        addContainerFilters(currentFilters);
    }

    /**
     * Copies the filters into a new list before they are removed; returns an empty list when there
     * are none.
     */
    private Collection<Container.Filter> getContainerFilters() {
        return container.hasContainerFilters() ? new ArrayList<>(container.getContainerFilters()) : Collections.emptyList();
    }

    private void addContainerFilters(Collection<Container.Filter> filters) {
        for (Container.Filter filter : filters) {
            container.addContainerFilter(filter);
        }
    }

    /**
     * Run before a new search: it moves the job id away from the previous search and empties the
     * result rows.
     */
    void prepareForNewSearch() {
        incrementSearchJobId();
        clearPreviousSearch();
    }

    /**
     * getAndDecrement returns the old id and lowers the counter. For example, 1 becomes 0 and the
     * builder of job 1 is removed. The next search then uses 0, and events still arriving for job
     * 1 fail the id check.
     */
    private void incrementSearchJobId() {
        int previousJobId = currentSearchJobId.getAndDecrement();
        if (currentSearchIdToHistoricDtoBuilderMapping.containsKey(previousJobId)) {
            currentSearchIdToHistoricDtoBuilderMapping.remove(previousJobId);
        }
    }

    /**
     * Clearing runs under UI.access. Before any showView, currentUI is null and nothing is
     * cleared.
     */
    void clearPreviousSearch() {
        if (currentUI != null) {
            currentUI.access(() -> container.removeAllItems());
        }
    }

    /**
     * Removes the filters only; the rows stay.
     */
    void clearFilters() {
        container.removeAllContainerFilters();
    }

    /**
     * The navigation methods hand the code, id, path or type name straight to
     * ElementNavigatorFacade.
     */
    void navigateToParameter(String parameterCode) {
        elementNavigatorFacade.navigateToParameter(parameterCode);
    }

    void navigateToParameter(Integer parameterId) {
        elementNavigatorFacade.navigateToParameter(parameterId);
    }

    void navigateToFunction(String functionCode) {
        elementNavigatorFacade.navigateToFunction(functionCode);
    }

    void navigateToDomainElement(String fullPath) {
        elementNavigatorFacade.navigateToDomainElement(fullPath);
    }

    void navigateToSandboxType(String typeName) {
        elementNavigatorFacade.navigateToSandboxType(typeName);
    }

    void navigateToSandboxAttribute(String typeName, String attributeName) {
        elementNavigatorFacade.navigateToSandboxAttribute(typeName, attributeName);
    }

    /**
     * Returns only the searches stored under the user captured in showView.
     */
    Collection<HistoricGlobalSearchDto> getHistoricSearches() {
        return globalSearchHistory.getHistoricEntries(userName);
    }

    /**
     * Moves the job id first, so events from a search still running are dropped. It then restores
     * the stored configuration and job statuses, which also clears the rows, and refills the
     * container from the stored entries under UI.access.
     */
    void showHistoricSearch(HistoricGlobalSearchDto historicSearchDto) {
        stopCurrentJob();
        setHistoryConfiguration(historicSearchDto.getSearchPhrase(), historicSearchDto.isLikeSearch(), historicSearchDto.getCheckedCategoryToConfigurationMapping(), historicSearchDto.getCategoryToJobStatusMapping());
        currentUI.access(() -> addEntriesToContainer(historicSearchDto.getEntries()));
    }

    /**
     * Each entry goes through the same filter-preserving insert as live results.
     */
    private void addEntriesToContainer(Collection<GlobalSearchEntryDto> entries) {
        for (GlobalSearchEntryDto entry : entries) {
            addEntryToContainer(entry);
        }
    }

    private void stopCurrentJob() {
        incrementSearchJobId();
    }

    /**
     * The global search screen leaves the navigation tree path unchanged.
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }
}
