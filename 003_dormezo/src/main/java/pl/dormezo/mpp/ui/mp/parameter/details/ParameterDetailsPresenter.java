/*
 * Loads one parameter definition into a ParameterDetailsView and carries out the definition,
 * entry, slave, import, export and navigation actions that the view asks for. showView works out
 * which ParameterDto to show from the navigation payload, which is a serialized filter, a slave
 * request or an element reference. It then sets archive mode and the edit flags, builds a new
 * view, and passes it the starting matrix filters. Most data calls bind the current work session
 * to SessionManager and unbind it in a finally block. Begin-edit, code change and definition
 * update run on single-thread executors, carrying the caller's SecurityContext and UI and pushing
 * UI changes back through UIToolKit.repaint. Navigation goes through the UI-scoped EventBus, and
 * workspace-wide change notices go through EventBusGlobal.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.runtime.decoder.FunctionCascadeParser;
import pl.dormezo.hyperon.runtime.decoder.ParamCascadeParser;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.external.CoreExternalDataSourceProvider;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.parameter.slave.OpenSlaveElementDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.OpenGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthFacade;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.search.ParamSearchService;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.breadcrumbs.Breadcrumbs;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.Recent;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.ParFunCloneService;
import pl.dormezo.mpp.ui.mp.parameter.export.CSVParameterToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.LevelValue;
import pl.dormezo.mpp.ui.mp.parameter.filter.SingleParameterFilter;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterCSVImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterPresenter;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.mp.parametrization.rights.CategoryService;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.GetsExistingGroupElement;
import pl.dormezo.mpp.ui.navigator.ParFunNavigator;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetach;
import pl.dormezo.mpp.ui.search.global.GlobalSearchPresenter;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;
import pl.dormezo.mpp.util.ui.model.NotificationDto;
import pl.dormezo.mpp.utils.ExecutorUtil;

/**
 * The Parameter details presenter
 */
@SpringComponent
@UIScope
@Recent
@Navigateable("/parameters/parameter")
public class ParameterDetailsPresenter implements ShowablePresenter, GetsExistingGroupElement, EventListener, RegionAttachDetach.RegionDetachAction, ParFunCloneService {

    private static final Logger logger = LoggerFactory.getLogger(ParameterDetailsPresenter.class);

    /**
     * Appended to a master's code to form the code of a new slave, so master code "rate" yields
     * slave code "rate.slave".
     */
    private static final String SLAVE_SUFFIX = ".slave";

    @Autowired
    private EventBus eventBus;

    @Autowired
    private MpService mpService;

    @Autowired
    private MpCrudService2 mpCrudService;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private FilterSerializator filterSerializator;

    @Autowired
    private SandboxTypesDefinitionService sandboxTypesDefinitionService;

    @Autowired
    private ParameterManager parameterManager;

    @Autowired
    private RegionService regionService;

    /**
     * Answers getStatus; it is the only use of this collaborator here.
     */
    @Autowired
    GetsExistingGroupElement.GetsExistingParameter getsExistingParameter;

    @Autowired
    private MppFacade mppFacade;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private EventBusGlobal eventBusGlobal;

    @Autowired
    private WorkingSet workingSet;

    @Autowired
    private ParFunNavigator navigator;

    @Autowired
    private ParameterExcelImportService excelImportService;

    @Autowired
    private ParameterFilterService parameterFilterService;

    @Autowired
    private ParamSearchService paramSearchService;

    @Autowired
    private CategoryAuthFacade categoryAuthFacade;

    @Autowired
    private ParameterImportFacade parameterImportFacade;

    @Autowired
    private CoreExternalDataSourceProvider externalDataSourceProvider;

    /**
     * Supplies the counts and pages of matrix rows; countAllEntries and fetchEntries pass it the
     * ParameterInfo built by getParameterInfo.
     */
    @Autowired
    private EntryDataProvider dataProvider;

    @Autowired
    private HistoryDataProvider historyDataProvider;

    @Autowired
    private CategoryService categoryService;

    /**
     * The parameter currently shown. It is replaced on show, begin-edit, cancel and save; an id of
     * 0 marks one not yet created, see isNew.
     */
    private ParameterDto parameterDto;
    /**
     * Rebuilt on every showView. Most methods dereference it, so they assume showView has already
     * run once in this UI.
     */
    private ParameterDetailsView view;

    /**
     * True while the definition is in edit mode. showView sets it for new parameters and clears it
     * for existing ones; saveDone and cancelChanges clear it, and edit sets it from the caller.
     */
    private boolean edited;
    /**
     * Flipped by switchEntriesEdited; cleared only when an existing parameter is shown.
     */
    private boolean entriesEdited;

    // Archive mode
    private boolean archive;
    /**
     * Last element payload that passed through checkIfArchive. archive is only set to true after
     * this is assigned, so getOpenElement can read it in archive mode.
     */
    private OpenElementDto openElementDto;

    /**
     * One worker thread each, so edit and changeCode tasks run one at a time in submission order,
     * and saves queue on their own thread. Both are shut down in cleanUp.
     */
    private ExecutorService editExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService updateExecutor = Executors.newSingleThreadExecutor();

    @PostConstruct
    public void registerAsListeners() {
        // Registered after injection so onEvent receives the accordion events from the definition
        // section.
        eventBus.register(this);
    }

    ParameterDto getParameterDto() {
        return parameterDto;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Fetched before binding, because the filter and slave branches and later lookups all run
        // against this bound session.
        WorkSession session = workSessionService.getWorkSession(false);
        String paramCode = null;
        ParameterDto parameterDtoTmp = null;
        // Starts empty, so new parameters and fresh opens show the matrix unfiltered.
        List<LevelValue> matrixFilters = new ArrayList<>();
        try {
            // Reset on every show; checkIfArchive may set it to true again for the element being
            // opened.
            archive = false;
            SessionManager.bind(session);
            // A filter payload names the parameter. When it cannot be found, navigation is
            // forbidden and a warning is shown; the return still runs the finally that unbinds the
            // session.
            if (parameters.getOther() instanceof ParameterFilterDto) {
                ParameterFilterDto filterDto = (ParameterFilterDto) parameters.getOther();
                SingleParameterFilter parameterFilter = filterSerializator.deserializeParam(filterDto.getFilter()).getSingleParameter();
                ParameterDto currentParamDto = parameterManager.getCurrentParameter(parameterFilter.getParameterName());
                if (currentParamDto == null) {
                    Notification.show(Messages.message("common.parameterNotFound"), Notification.Type.WARNING_MESSAGE);
                    parameters.setNavigationForbiden(true);
                    return;
                }
                // The filter's level values become the starting matrix filters. parameterDtoTmp
                // stays null, so initIfNull loads the parameter by code below.
                matrixFilters = parameterFilter.getLevelValues();
                paramCode = currentParamDto.getCode();
            } else if (parameters.getOther() instanceof OpenSlaveElementDto) {
                // Tested before the plain OpenElementDto branch; getParameterDto casts this
                // payload to OpenElementDto. The master is loaded and its copy() is turned into an
                // unsaved slave. paramCode stays null, so control takes the new-parameter branch
                // with edited set to true.
                parameterDtoTmp = setParameterSlaveAttributes(getParameterDto(parameters, session).copy());
                // Reopening the code already on screen, other than by back navigation, keeps the
                // filters the current view shows. The check runs before parameterDto and view are
                // replaced.
                if (showFromHistory(parameterDtoTmp)) {
                    matrixFilters = view.getMatrixFilter();
                }
            } else if (parameters.getOther() instanceof OpenElementDto) {
                parameterDtoTmp = getParameterDto(parameters, session);
                if (showFromHistory(parameterDtoTmp)) {
                    matrixFilters = view.getMatrixFilter();
                }
                // A blank code here sends the flow into the new-parameter branch below.
                paramCode = parameterDtoTmp.getCode();
            }

            // An existing parameter opens read-only with both edit flags cleared. initIfNull only
            // loads something on the filter path, where nothing has been resolved yet.
            if (StringUtils.isNotBlank(paramCode)) {
                edited = false;
                entriesEdited = false;
                parameterDtoTmp = initIfNull(paramCode, parameterDtoTmp);
            } else {
                // present with new parameter
                logger.debug("Adding new parameter");
                // A slave payload keeps the slave prepared above; any other payload starts an
                // empty parameter with a placeholder label.
                if (!(parameters.getOther() instanceof OpenSlaveElementDto)) {
                    parameterDtoTmp = new ParameterDto();
                    parameterDtoTmp.setLabel("<no label>");
                }
                // New parameters open directly in edit mode, and entriesEdited keeps its previous
                // value.
                edited = true;
            }
        } finally {
            // Runs on every path, including the early return, so the session never stays bound to
            // the thread.
            SessionManager.unbind();
        }

        logger.debug("show parameter: {}", parameterDto);
        // Null can come only from parameterManager.getCurrentParameter inside initIfNull.
        if (parameterDtoTmp == null) {
            Notification.show(Messages.message("common.parameterNotFound"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }

        // Assigned only after resolution succeeds, so a failed lookup keeps the previously shown
        // parameter in parameterDto.
        parameterDto = parameterDtoTmp;
        // A new view per show, created before updateEntriesFilter is called on it.
        view = new ParameterDetailsView(this, parameterDto);

        UIUtils.setMainContent(view);
        view.updateEntriesFilter(matrixFilters);
    }

    /**
     * Id 0 makes isNew true, so saveChanges creates the slave instead of updating the master. The
     * master's code is kept as the master name, and the code gains the suffix, e.g. "rate" becomes
     * master name "rate" and code "rate.slave".
     */
    private ParameterDto setParameterSlaveAttributes(ParameterDto parameterDto) {
        parameterDto.setId(0);
        parameterDto.setSlave(true);
        String masterCode = parameterDto.getCode();
        parameterDto.setMasterName(masterCode);
        parameterDto.setCode(masterCode + SLAVE_SUFFIX);
        return parameterDto;
    }

    /**
     * With forceActive, the active parameter is looked up by name in the perspective. If none
     * exists, the payload is rewritten with -1 as its third argument and the stored definition is
     * loaded by the selected id. If one exists, the payload is rewritten to point at the active
     * parameter's id. setOther changes the event itself, so later readers of parameters see the
     * rewritten payload. Without forceActive, the definition is loaded by the selected id.
     */
    private ParameterDto getParameterDto(ShowEventParameters parameters, WorkSession session) {
        OpenElementDto openDto = (OpenElementDto) parameters.getOther();
        ParameterDto parameterDtoTmp;
        if (parameters.isForceActive()) {
            parameterDtoTmp = perspectiveProvider.getParameter(((OpenElementDto) parameters.getOther()).getSelectedElementName());
            if (parameterDtoTmp == null) {
                OpenElementDto openArchiveElementDto = new OpenElementDto(openDto.getSelectedElementId(),
                        openDto.getSelectedElementName(), -1);
                parameters.setOther(openArchiveElementDto);
                parameterDtoTmp = getParameterDtoFromDefinition(openArchiveElementDto, session);
            } else {
                parameters.setOther(new OpenElementDto(parameterDtoTmp.getId(), parameterDtoTmp.getName(),
                        parameterDtoTmp.getId()));
            }
        } else {
            parameterDtoTmp = getParameterDtoFromDefinition(openDto, session);
        }
        return parameterDtoTmp;
    }

    /**
     * Loads the definition by the selected element id, then runs the archive check on it.
     */
    private ParameterDto getParameterDtoFromDefinition(OpenElementDto openElementDto, WorkSession session) {
        ParameterDto param = mpService.getParameterDefinition(openElementDto.getSelectedElementId());
        param = checkIfArchive(openElementDto, session, param);
        return param;
    }

    /**
     * A missing definition becomes an empty ParameterDto instead of null. So showView treats it by
     * its code (a blank code means a new parameter) rather than showing the not-found warning.
     */
    private ParameterDto checkIfArchive(OpenElementDto openElDto, WorkSession session, ParameterDto parameterDtoTmp) {
        if (parameterDtoTmp == null) {
            return new ParameterDto();
        }

        openElementDto = openElDto;
        // Archive mode starts from the payload's own flag.
        archive = openElementDto.isArchive();

        // When another session has changed the head, the element is opened as archive and the
        // payload is marked forced-archive too.
        if (isHeadChangedByOtherSession(session, parameterDtoTmp)) {
            archive = true;
            openElDto.setForcedArchive(archive);
        }

        return parameterDtoTmp;
    }

    /**
     * Loads the current parameter by code only when no DTO has been resolved yet; otherwise it
     * returns the given one unchanged.
     */
    private ParameterDto initIfNull(String paramCode, ParameterDto parameterDtoTmp) {
        if (parameterDtoTmp == null) {
            return parameterManager.getCurrentParameter(paramCode);
        }

        return parameterDtoTmp;
    }

    /**
     * True only if the element is not already in archive mode, a head version exists for its code,
     * and the head id differs from the loaded id. The session must also be null, or the current
     * work session's id must differ from the DTO's session id. Example: loaded id 5, head id 7,
     * current session 3 and DTO session 9 give true. With DTO session 3 the result is false.
     */
    private boolean isHeadChangedByOtherSession(WorkSession session, ParameterDto parameterDtoTmp) {
        return !archive && perspectiveProvider.getHeadParameter(parameterDtoTmp.getCode()) != null &&
                perspectiveProvider.getHeadParameter(parameterDtoTmp.getCode()).getId() != parameterDtoTmp.getId() &&
                (session == null || workSessionService.getWorkSession(false).getId() != parameterDtoTmp.getSessionId());
    }

    /**
     * Compares against parameterDto before showView replaces it; it is always false on the first
     * show, when parameterDto is still null.
     */
    private boolean showFromHistory(ParameterDto parameterDtoTmp) {
        return parameterDto != null && StringUtils.equals(parameterDto.getCode(), parameterDtoTmp.getCode()) &&
                !eventBus.isBackNavigation();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Opening a parameter leaves the navigation tree path as it is.
        return UpdateTreeParameters.createUnchangedPath();
    }

    List<CategoryDto> getActiveCategories() {
        return categoryService.getActiveCategories();
    }

    public boolean isEdited() {
        return edited;
    }

    boolean areEntriesEdited() {
        return entriesEdited;
    }

    /**
     * SecurityContext and UI are captured on the calling thread because the worker thread has
     * neither. On success, parameterDto becomes a copy of the edited parameter and the view is
     * repainted on the UI. The progress window is closed in finally after success or failure.
     */
    public void edit(IntegerProgressWindow copyProgressWindow, boolean definitionEdited) {
        SecurityContext sc = SecurityHelper.getSecurityContext();
        UI ui = UI.getCurrent();
        editExecutor.submit(() -> {
            try {
                SecurityHelper.setSecurityContext(sc);
                ParameterDto input = parameterManager.beginEdit(parameterDto.getCode(), copyProgressWindow, false);
                parameterDto = input.copy();
                // Taken from the caller, so beginning an edit may leave the definition itself
                // outside edit mode.
                edited = definitionEdited;
                eventBusGlobal.fireEvent(Event.newWSElementChange());
                UIToolKit.repaint(() -> view.refreshView(), ui);
            } catch (RuntimeException rex) {
                logger.error(rex.getMessage(), rex);
                UIToolKit.repaint(() -> Notification.show(Messages.message("parametrization.parameters.errorAddingParameterToSession")), ui);
            } finally {
                UIToolKit.repaint(copyProgressWindow::close, ui);
            }
        });
    }

    /**
     * The work session is captured before submit and bound inside the task, because the worker
     * thread does not share the caller's binding. openGroup and closeGroup bracket both the code
     * change and the pin rename.
     */
    void changeCode(IntegerProgressWindow copyProgressWindow, String newValue) {
        SecurityContext sc = SecurityHelper.getSecurityContext();
        UI ui = UI.getCurrent();
        WorkSession session = workSessionService.getWorkSession(false);
        editExecutor.submit(() -> {
            try {
                SecurityHelper.setSecurityContext(sc);
                SessionManager.bind(session);
                SessionManager.openGroup();
                ParameterDto input = parameterManager.changeCode(parameterDto.getCode(), newValue, copyProgressWindow);
                // parameterDto is not reassigned here, so it still carries the pre-change name
                // when the pin is renamed.
                parameterFilterService.updateParametrizationPinName(parameterDto.getName(), newValue);
                // Instead of patching parameterDto, the task navigates to the renamed parameter,
                // which rebuilds the view through showView.
                UIToolKit.repaint(() -> {
                    eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
                            new OpenElementDto(input.getId(), input.getCode(), input.getId())));
                    eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                    eventBusGlobal.fireEvent(Event.newWSElementChange());
                    Notification.show(Messages.message("parametrization.parameters.editCode.success"));
                }, ui);
            } catch (RuntimeException rex) {
                logger.error(rex.getMessage(), rex);
                UIToolKit.repaint(() -> Notification.show(Messages.message("parametrization.parameters.editCode.error")), ui);
            } finally {
                // Runs after success or failure: close the window, close the group, unbind the
                // session, then clear the security context.
                UIToolKit.repaint(copyProgressWindow::close, ui);
                SessionManager.closeGroup();
                SessionManager.unbind();
                SecurityHelper.resetSecurityContext();
            }
        });

    }

    /**
     * A new parameter has nothing stored to return to, so cancelling goes back to the listing. An
     * existing one is reloaded by code, which drops any unsaved definition edits.
     */
    void cancelChanges() {
        edited = false;
        if (isNew()) {
            eventBus.fireEvent(Event.newShowEvent(ParameterPresenter.class));
        } else {
            try {
                SessionManager.bind(workSessionService.getWorkSession(false));
                parameterDto = parameterManager.getCurrentParameter(parameterDto.getCode());
                view.refreshView();
            } finally {
                SessionManager.unbind();
            }
        }
    }

    /**
     * The session is bound only for the synchronous part. For an existing parameter,
     * updateParameter just submits the task, and the finally unbinds right after submission.
     */
    void saveChanges() {
        try {
            WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);

            if (isNew()) {
                // The code is trimmed before creation, so the stored code has no surrounding
                // whitespace.
                parameterDto.trimCode();
                parameterDto = parameterManager.createParameter(parameterDto);
                if (logger.isDebugEnabled()) {
                    logger.debug("created parameter: {}", parameterDto.toString(true));
                }
                view.updatePageTitle();
                saveDone();
                eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                eventBusGlobal.fireEvent(Event.newWSElementChange());
                // Adds the created parameter's details to history, so back navigation returns to
                // it and not to the unsaved form.
                eventBus.addToHistory(Event.newShowEvent(ParameterDetailsPresenter.class,
                        new OpenElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId())));
            } else {
                updateParameter();
            }
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Must run on the UI thread; updateParameter schedules it through UIToolKit.repaint.
     */
    private void saveDone() {
        edited = false;
        view.refreshView();
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        Notification.show(Messages.message("common.save.success"));
    }

    private void updateParameter() {
        // The progress window is created on the calling thread and handed to the manager to report
        // progress.
        IntegerProgressWindow progressWindow = new IntegerProgressWindow(Messages.message("parametrization.parameters.save.progressPopup.title"), true);
        SecurityContext sc = SecurityHelper.getSecurityContext();
        UI ui = UI.getCurrent();
        updateExecutor.submit(() -> {
            try {
                SecurityHelper.setSecurityContext(sc);
                // parameterDto is replaced by the stored definition the manager returns. On
                // failure it is left untouched, and edited stays true because saveDone never runs.
                parameterDto = parameterManager.updateParameterDefinition(parameterDto, progressWindow);
                logger.debug("Parameter {} updated", parameterDto.getId());
                UIToolKit.repaint(this::saveDone, ui);
            } catch (RuntimeException ex) {
                logger.error("", ex);
                UIToolKit.repaint(() -> Notification.show(Messages.message("parametrization.parameters.save.error")), ui);
            } finally {
                UIToolKit.repaint(progressWindow::close, ui);
            }
        });
    }

    public boolean isNew() {
        // Slaves prepared by setParameterSlaveAttributes also count as new until saved.
        return parameterDto.getId() == 0;
    }

    String serialize(Collection<LevelValue> levelFilters) {
        // Filters are serialized together with the parameter name.
        return filterSerializator.serialize(parameterDto.getName(), levelFilters);
    }

    Collection<String> getSandboxPaths() {
        return sandboxTypesDefinitionService.getFullPathForAllAttributes();
    }

    public boolean isArchive() {
        return archive;
    }

    /**
     * Failures are logged and shown in the view and are not rethrown, so the caller cannot tell a
     * failed cell update from a successful one.
     */
    void updateCell(int entityId, int levelIndex, String value) {
        try {
            mpCrudService.updateCell(parameterDto.getId(), entityId, levelIndex, null, value);
            view.topNotification(Messages.message("parametrization.parameters.entries.cellUpdate.success"));
        } catch (RuntimeException e) {
            logger.error("", e);
            view.errorNotification(Messages.message("parametrization.parameters.entries.cellUpdate.error"));
        }
    }

    /**
     * The work session is bound only around the insert, and the returned row id is passed back to
     * the view. An exception from addRow propagates and skips the notification.
     */
    int addRow(String... row) {
        int id;
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            id = mpCrudService.addRow(new ParameterEntryDto(parameterDto.getId(), row));
        } finally {
            SessionManager.unbind();
        }
        afterUpdateAction(Messages.message("parametrization.parameters.entries.rowAdded"));
        return id;
    }

    private void afterUpdateAction(String message) {
        view.topNotification(message);
    }

    /**
     * The same insert as addRow, without session binding; copyRow binds around it.
     */
    private int saveAndLocateNewEntry(String... row) {
        return mpCrudService.addRow(new ParameterEntryDto(parameterDto.getId(), row));
    }

    /**
     * No catch here, so a failed delete propagates before the notification is shown.
     */
    void removeParameterEntry(int itemId) {
        mpCrudService.deleteRow(parameterDto.getId(), itemId);
        afterUpdateAction(Messages.message("parametrization.parameters.entries.rowDeleted"));
    }

    /**
     * Each code is marked for deletion and removed from the working set under one binding. howMany
     * counts the codes processed, e.g. {"a"} gives the single message naming "a", and {"a","b"}
     * gives the many message with 2.
     */
    void deleteParameters(String... codes) {
        int howMany = 0;
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            for (String code : codes) {
                howMany++;
                ParameterDto parameter = perspectiveProvider.getParameter(code);
                parameterManager.markParameterToDelete(parameter.getId());
                workingSet.removeParameter(code);
            }
        } finally {
            SessionManager.unbind();
        }
        // The breadcrumbs move to the listing path read from ParameterPresenter's Navigateable
        // annotation.
        eventBus.fireEvent(Event.newShowEvent(Breadcrumbs.class.getSimpleName(),
                ParameterPresenter.class.getAnnotation(Navigateable.class).value()));
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        String msg;
        // An empty codes array leaves howMany at 0, which takes the many-message branch, so
        // codes[0] is never read.
        if (howMany == 1) {
            msg = Messages.message("parametrization.parameters.delete.success", codes[0]);
        } else {
            msg = Messages.message("parametrization.parameters.deleteMany.success", howMany);
        }
        Notification.show(msg);
    }

    ExcelParameterToFileProcessor getExcelParameterToFileProcessor() {
        // The Excel export always covers just the current parameter's id.
        List<Integer> ids = new ArrayList<>();
        ids.add(parameterDto.getId());
        return new ExcelParameterToFileProcessor(ids, mpService);
    }

    public void processBack() {
        // Back is fired only when the bus reports that back navigation is possible.
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    HistoryDataProvider getHistoryDataProvider() {
        return historyDataProvider;
    }

    Collection<PropertyFilterable<?>> getHistoryFilters() {
        // Restricts history to entries for this code with element type PARAMETER, so functions
        // sharing the code are excluded.
        Collection<PropertyFilterable<?>> filters = new ArrayList<>(2);
        filters.add(new EqualPropertyFilter<>("code", parameterDto.getCode()));
        filters.add(new EqualPropertyFilter<>("type", MpElementType.PARAMETER.name()));
        return filters;
    }

    void switchEntriesEdited() {
        entriesEdited = !entriesEdited;
    }

    List<RegionVersionDto> getMyVersion() {
        return regionService.getMyActiveVersionDto();
    }

    @Override
    public ExistenceStatus getStatus(String parameterCode) {
        return getsExistingParameter.getExistingElement(parameterCode);
    }

    @Override
    public void onEvent(Event event) {
        if ("definitionSection".equals(event.getSourceId()) &&
                (event.getType() == Event.Type.ACCORDIONSELECTION_CLOSE || event.getType() == Event.Type.ACCORDIONSELECTION_OPEN)) {
            view.reloadEntriesLayout();
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * In archive mode the third value comes from the stored payload's active element id; otherwise
     * it is the shown parameter's own id.
     */
    OpenElementDto getOpenElement() {
        return new OpenElementDto(parameterDto.getId(), parameterDto.getCode(),
                isArchive() ? openElementDto.getActiveElementId() : parameterDto.getId());
    }

    /**
     * The fetch runs on the calling thread. Afterwards the window is closed on the UI and the
     * restored parameter is opened with a new show event.
     */
    void fetchFromHistory(IntegerProgressWindow progressWindow) {
        ParameterDto fetchedParameterDto = parameterManager.fetchFromHistory(parameterDto.getId(), progressWindow);
        logger.debug("FetchedParameterId = {}", fetchedParameterDto.getId());
        UIToolKit.repaint(() -> {
            progressWindow.close();
            eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
                    new OpenElementDto(fetchedParameterDto.getId(), fetchedParameterDto.getCode(), fetchedParameterDto.getId())));
            Notification.show(Messages.message("parametrization.parameters.archivePublish.success"));
        });
    }

    boolean hasWriteAccess() {
        return categoryService.hasWriteAccessForParameter(parameterDto);
    }

    public RegionService getRegionService() {
        return regionService;
    }

    boolean hasRightsForCategories(List<Integer> ids) {
        return categoryService.hasWriteAccessForParameters(ids);
    }

    boolean parametersWithRegion(List<Integer> selectedCheckBoxIds) {
        // The return value is computed inside try, so the finally unbinds only after the check has
        // run.
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            return parameterManager.isAnyParameterWithRegionAssign(selectedCheckBoxIds);
        } finally {
            SessionManager.unbind();
        }
    }

    @Override
    public void runRegionDetach(Integer id, ProcessProgressListener listener) {
        mppFacade.detachRegionFromParameter(id, listener);
    }

    Set<String> getUserMissingWriteRights() {
        return categoryAuthFacade.getUserMissingRightsToModifyParameter(parameterDto);
    }

    int copyRow(String[] row) {
        int id;
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            // Same flow as addRow, with the insert done through saveAndLocateNewEntry.
            id = saveAndLocateNewEntry(row);
        } finally {
            SessionManager.unbind();
        }
        afterUpdateAction(Messages.message("parametrization.parameters.entries.rowAdded"));
        return id;
    }

    /**
     * A value starting with "$p" is treated as a parameter cascade and anything else as a function
     * cascade. The parser receives the text after the first space, which is empty when the value
     * has no space.
     */
    void navigateToCascade(String cellValue) {
        boolean parameter = cellValue.startsWith("$p");
        String code = StringUtils.substringAfter(cellValue, " ");
        if (parameter) {
            navigator.navigateToParameter(parseParameterCode(code));
        } else {
            navigator.navigateToFunction(parseFunctionCode(code));
        }
    }

    /**
     * A new parser is created per call; only the parameter code is taken from the result.
     */
    private String parseParameterCode(String code) {
        ParamCascadeParser parser = new ParamCascadeParser();
        return parser.parse(code).getParamCode();
    }

    /**
     * A new parser is created per call; only the function code is taken from the result.
     */
    private String parseFunctionCode(String code) {
        FunctionCascadeParser parser = new FunctionCascadeParser();
        return parser.parse(code).getFunctionCode();
    }

    @Override
    public boolean isDuplicate(String newCode) {
        return parameterManager.isDuplicate(newCode);
    }

    @Override
    public void saveClone(Trackable element, ProcessProgressListener listener) {
        // The element must be a ParameterDto; the current parameterDto is the clone's source.
        ParameterDto newParam = (ParameterDto) element;
        String message = Messages.message("parametrization.parameters.cloning");
        // Every progress callback sets the total and the current position, all with the same
        // message.
        ParameterDto newParameter = parameterManager.cloneParameter(newParam, parameterDto, (current, overall) -> {
            listener.setHeadTotal(overall);
            listener.processHeadPosition(current, message);
        });
        // A null result means no clone is opened and no change event is fired.
        if (newParameter != null) {
            UIToolKit.repaint(() -> {
                eventBusGlobal.fireEvent(Event.newWSElementChange());
                eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
                        new OpenElementDto(newParameter.getId(), newParameter.getCode(), newParameter.getId())));
            });
        }
    }

    ReportToFileProcessor getCSVParameterToFileProcessor(String delimiter) {
        // The CSV export covers only the current parameter, using the given delimiter.
        return new CSVParameterToFileProcessor(parameterDto.getId(), mpService, delimiter);
    }

    /**
     * On import completion, the change events fire before the reload; importParameter runs them in
     * the opposite order.
     */
    void importParameterFromCSV() {
        ParameterCSVImporterProgressWindow importProgress = new ParameterCSVImporterProgressWindow(parameterDto,
                excelImportService, parameterImportFacade,
                ImportResultHandlerGUI.wrap(status -> {
                    eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                    eventBusGlobal.fireEvent(Event.newWSElementChange());
                    reloadParameter();
                }));
        UI.getCurrent().addWindow(importProgress);
    }

    /**
     * Looks up the current version by code. When none exists in this view, it returns to the
     * listing with a warning; otherwise it reopens the details on the current id, which rebuilds
     * the view.
     */
    void reloadParameter() {
        try {
            WorkSession ws = workSessionService.getWorkSession(false);
            SessionManager.bind(ws);

            ParameterDto current = parameterManager.getCurrentParameter(parameterDto.getCode());
            if (Objects.isNull(current)) {
                eventBus.fireEvent(Event.newShowEvent(ParameterPresenter.class, new NotificationDto(
                        Messages.message("parametrization.parameters.region.attach.version.not.available.in.view",
                                parameterDto.getCode()), Notification.Type.WARNING_MESSAGE)));
            } else {
                eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(current.getId(), current.getCode(), current.getId())));
            }
        } finally {
            SessionManager.unbind();
        }
    }

    void importParameter() {
        ParameterImporterProgressWindow importProgress = new ParameterImporterProgressWindow(
                parameterImportFacade, excelImportService, parameterDto.getCode(),
                ImportResultHandlerGUI.wrap(status -> {
                    reloadParameter();
                    eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                    eventBusGlobal.fireEvent(Event.newWSElementChange());
                }));
        UI.getCurrent().addWindow(importProgress);
    }

    List<String> getFuncParamDictionaryType() {
        // Codes are taken from every element MpElementDecorator lists as available for this
        // service.
        List<MpElementDecorator<?>> tmpList = MpElementDecorator.getAvailableElements(mpService);
        return MpElementDecorator.getFunParamCodes(tmpList);
    }

    void addNewSlave() {
        // showView handles this payload by copying the current parameter and turning the copy into
        // an unsaved slave.
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenSlaveElementDto(parameterDto.getId(),
                parameterDto.getCode(), parameterDto.getId(), true)));
    }

    void showMasterParameter() {
        ParameterDto master = getMasterParameter();
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(
                master.getId(), master.getCode(), master.getId())));
    }

    List<String> getMasterParameterUniqueCodes() {
        // Only slaves read their master; other parameters get an empty immutable list.
        if (isSlaveParameter()) {
            ParameterDto masterParameter = getMasterParameter();
            return masterParameter.getUniqueCodesFromAllLevels();
        }
        return Collections.emptyList();
    }

    /**
     * Only this slave's levels with this code are considered. A single match is always labelled.
     * When there are several, only those with id 0 are labelled. No match does nothing.
     */
    void setSlaveParamLevelColumnNameFromMasterLevel(String code) {
        // The master is fetched even when no level matches the code.
        ParameterDto masterParameter = getMasterParameter();
        List<ParameterLevelDto> duplicatedLevels = getDuplicatedLevels(parameterDto, code);
        if (duplicatedLevels.size() == 1) {
            setLevelLabel(masterParameter, duplicatedLevels.get(0));
        } else {
            for (ParameterLevelDto duplicatedLevel : duplicatedLevels) {
                if (duplicatedLevel.getId() == 0) {
                    setLevelLabel(masterParameter, duplicatedLevel);
                }
            }
        }
    }

    private void setLevelLabel(ParameterDto masterParameter, ParameterLevelDto level) {
        // The label comes from the master's level with the same code.
        ParameterLevelDto masterLevelDto = masterParameter.findLevelByCode(level.getCode());
        level.setLabel(masterLevelDto.getLabel());
    }

    /**
     * Collects every level of the given parameter whose code equals levelCode, in level order. The result may be
     * empty.
     */
    private List<ParameterLevelDto> getDuplicatedLevels(ParameterDto master, String levelCode) {
       // Collects matches from the parameter passed in; the caller passes the slave being edited.
       List<ParameterLevelDto> foundLevels = new ArrayList<>();
        for (ParameterLevelDto level : master.getAllLevels()) {
           if (Objects.equals(level.getCode(), levelCode)) {
               foundLevels.add(level);
           }
       }
        return foundLevels;
    }

    /**
     * Looks the master up by masterName in the perspective while the work session is bound.
     */
    private ParameterDto getMasterParameter() {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            return perspectiveProvider.getParameter(parameterDto.getMasterName());
        } finally {
            SessionManager.unbind();
        }
    }

    String getMasterCode() {
        return getMasterParameter().getCode();
    }

    List<ParameterDto> getSlaves() {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            // Slaves are found by the current parameter's name, with the session bound.
            return paramSearchService.findAllSlaves(parameterDto.getName());
        } finally {
            SessionManager.unbind();
        }
    }

    void showParameter(String parameterCode, int paramId) {
        // Uses the same id for both the selected and the third argument, as for any active
        // element.
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(paramId, parameterCode, paramId)));
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    boolean isSlaveParameter() {
        return parameterDto.isSlave();
    }

    boolean isExternalSourceVisible() {
        return parameterDto.isExternalSource();
    }

    Collection<String> getExternalDataSources() {
        return externalDataSourceProvider.getDataSourceCodes();
    }

    void findUsages() {
        eventBus.fireEvent(Event.newShowEvent(GlobalSearchPresenter.class, new OpenGlobalSearchDto(createGlobalSearchDto())));
    }

    private GlobalSearchDto createGlobalSearchDto() {
        // A like-search on the parameter code under the basic global-search configuration, so it
        // lists every element whose text contains the code.
        return new GlobalSearchDto.Builder()
                .searchPhrase(parameterDto.getCode())
                .likeSearch(true)
                .categoriesConfiguration(GlobalSearchUtil.getBasicGlobalSearchConfiguration())
                .build();
    }

    int countAllEntries(Collection<PropertyFilterable<?>> filters) {
        // Each count also refreshes the matrix title, so the title follows the active filters.
        int entriesCount = dataProvider.count(getParameterInfo(), filters);
        view.updateMatrixTitle(entriesCount);
        return entriesCount;
    }

    /**
     * Returns one page, from offset up to limit rows, under the same filters used for counting.
     */
    Stream<EntryListingDto> fetchEntries(int offset, int limit, Collection<PropertyFilterable<?>> filters) {
        return dataProvider.fetch(offset, limit, getParameterInfo(), filters);
    }

    private EntryDataProvider.ParameterInfo getParameterInfo() {
        // A slave's info carries the master id alongside the slave's own levels; other parameters
        // carry only their id and levels.
        if (parameterDto.isSlave()) {
            ParameterDto masterParameter = getMasterParameter();
            return new EntryDataProvider.SlaveParameterInfo(parameterDto.getId(), masterParameter.getId(), parameterDto.getAllLevels());
        } else {
            return new EntryDataProvider.ParameterInfo(parameterDto.getId(), parameterDto.getAllLevels());
        }
    }

    @PreDestroy
    public void cleanUp() {
        ExecutorUtil.shutDown(editExecutor);
        ExecutorUtil.shutDown(updateExecutor);
    }
}
