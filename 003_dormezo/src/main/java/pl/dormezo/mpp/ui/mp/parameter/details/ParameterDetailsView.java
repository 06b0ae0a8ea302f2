/*
 * Builds the Vaadin detail screen for one parameter: a vertical layout inside a full-size panel
 * that holds a definition section, an entries matrix section and an external-source section. The
 * parameter on screen is the bean of a single Binder; getParameter reads it, while refreshView and
 * cancelChanges replace it with the presenter's current DTO. Most user actions are forwarded to
 * ParameterDetailsPresenter, and many write actions first check hasWriteAccess and show an
 * access-denied warning if it fails. Saving checks level uniqueness, the level definitions and the
 * binder, asks before overwriting a new parameter whose code already exists, then writes the
 * binder, sanitizes the description and delegates to the presenter.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.data.Binder;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.data.Validator.InvalidValueException;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.validation.BindException;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.validator.LevelsUniqueValidator;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.DialogBox.CustomMeessageBox;
import pl.dormezo.mpp.ui.DialogBox.MessageBoxResultHandler;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.details.history.ParametrizationHistoryWindow;
import pl.dormezo.mpp.ui.mp.parameter.ParameterCloneWindow;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.LevelValue;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog.OverwriteParameterConfirmationDialog;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetach;
import pl.dormezo.mpp.ui.util.parametrization.ChangeCodeEditorDialogBox;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.html.HtmlUtils;
import pl.dormezo.mpp.utils.LexicalHelper;
import pl.dormezo.mpp.utils.validation.ValidationException;

import static com.vaadin.shared.Position.TOP_CENTER;
import static pl.dormezo.mpp.ui.DialogBox.openConfirm;
import static pl.dormezo.mpp.ui.Messages.message;

/**
 * Parameter view layout.
 * Has responsibilities:
 * 1. initialise the layout of the parameter view
 * <p>2. attach events to layout components</p>
 * <p>3. provide an access to a parameter edition panel</p>
 * <p>4. provide information about an action to presenter</p>
 * <p>5. refresh layouts when notified by the presenter</p>
 * <p>6. display the relevant windows</p>
 */
@SuppressWarnings("all")
class ParameterDetailsView extends CustomComponent {

    private static final long serialVersionUID = -5871553603594098630L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ParameterDetailsView.class);

    /**
     * Passed as the final argument to the DataDefinitionComponent constructor when the definition
     * section is built.
     */
    static final String DEFINITION_SECTION = "definitionSection";

    /**
     * Marked transient, so Java serialization of this component skips the presenter reference.
     */
    private transient ParameterDetailsPresenter parameterPresenter;

    private VerticalLayout mainLayout;

    private DataDefinitionComponent definitionSection;

    private EntryComponent parameterEntriesSection;

    private ExternalSourceComponent externalSourceSection;

    /**
     * Its bean is the parameter shown. It starts with the constructor argument, and refreshView
     * and cancelChanges later rebind it to presenter.getParameterDto().
     */
    private Binder<ParameterDto> binder = new Binder<>();


    /**
     * The bean must be set before initComponents, because createDataDefinitionSection builds its
     * caption with getParameterName, which reads getParameter() for a parameter that is not new.
     */
    ParameterDetailsView(ParameterDetailsPresenter parameterPresenter, ParameterDto parameter) {
        this.parameterPresenter = parameterPresenter;
        binder.setBean(parameter);
        initComponents();
    }

    /**
     * Order matters: mainLayout must exist before each create method adds its section to it.
     * refreshView dereferences all three sections, so it must run after they are built.
     * setRootPanel comes last so the panel wraps the finished layout.
     */
    private void initComponents() {
        setSizeFull();
        setStyleName("view-with-scroll");
        createMainLayout();
        createDataDefinitionSection();
        createParameterEntriesSection();
        createExternalSourceSection();
        refreshView();
        setRootPanel();
    }


    /**
     * The full-size Panel wrapping mainLayout becomes the composition root, so every section is
     * shown inside it.
     */
    private void setRootPanel() {
        Panel panel = new Panel(mainLayout);
        panel.setSizeFull();
        setCompositionRoot(panel);
    }


    private RegionVersionDto getEnteredRegionVersion() {
        return getParameter().getRegionVersion();
    }

    /**
     * Trims surrounding whitespace so that, for example, " RATE " is looked up and confirmed as
     * "RATE". A null code stays null.
     */
    private String getEnteredCode() {
        String value = getParameter().getCode();
        return value != null ? StringUtils.trim(value) : null;
    }

    /**
     * Recomputes the definition caption from the current bean, for example after the code or
     * archive state changes.
     */
    void updatePageTitle() {
        definitionSection.setCaption(getParameterName());
    }

    /**
     * The region helpers and presenter checks take id lists, so the single parameter id is wrapped
     * in a one-element list. Rights and the existing-region flag are both computed before the
     * attach dialog opens.
     */
    private void attachRegion() {
        List<Integer> ids = new ArrayList<>();
        ids.add(getParameter().getId());
        boolean hasRights = parameterPresenter.hasRightsForCategories(ids);
        boolean hasRegion = parameterPresenter.parametersWithRegion(ids);
        RegionAttachDetach.attachRegionParameter(ids, hasRights, hasRegion, parameterPresenter.getRegionService(), result -> {
            // The callback ignores result and always reloads through changeAndReloadView.
            UIToolKit.repaint(this::changeAndReloadView);
        });
    }

    private void detachRegion() {
        new RegionAttachDetach().detachRegionParameter(parameterPresenter, getParameter().getId(), result -> {
            UIToolKit.repaint(this::changeAndReloadView);
        });
    }

    /**
     * Reloads the parameter in the presenter, then fires a work-session element change event on
     * the shared event bus so that other listeners can react to the region change.
     */
    private void changeAndReloadView() {
        parameterPresenter.reloadParameter();
        parameterPresenter.getEventBus().fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());
    }


    /**
     * Guarded twice: by the PAR_W security annotation and by a runtime hasWriteAccess check.
     * definitionEdited is passed unchanged to presenter.edit together with a new progress window.
     */
    @Secured("PAR_W")
    void startEditing(boolean definitionEdited) {
        if (parameterPresenter.hasWriteAccess()) {
            IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.addToSessionProgressPopup.title"), true);
            parameterPresenter.edit(progressWindow, definitionEdited);
        } else {
            Notification.show(message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
        }
    }

    /**
     * Rebinds to the presenter's current DTO, then shows either the external-source section or the
     * entries section, never both. The definition section takes all extra height only while the
     * parameter is new.
     */
    void refreshView() {
        binder.setBean(parameterPresenter.getParameterDto());
        boolean newParam = parameterPresenter.isNew();
        definitionSection.refresh();
        if (parameterPresenter.isExternalSourceVisible()) {
            externalSourceSection.refresh();
            makeExternalSourceSectionVisible();
        } else {
            // The active level filters are read before parameterEntriesSection.refresh() and
            // applied again afterwards, so the filters the user set survive the refresh.
            Collection<LevelValue> entriesActiveFilters = getEntriesActiveFilters();
            parameterEntriesSection.refresh();
            parameterEntriesSection.updateFilters(entriesActiveFilters);
            // A slave parameter always shows its entries. Any other parameter shows them only once
            // it is no longer new.
            if (parameterPresenter.isSlaveParameter()) {
                parameterEntriesSection.setVisible(true);
            } else {
                parameterEntriesSection.setVisible(!newParam);
            }
            externalSourceSection.setVisible(false);
        }
        // With a new parameter the definition gets ratio 1 and fills the free space. Otherwise it
        // gets 0, and the visible entries or external section, created with ratio 1, takes the
        // free height.
        mainLayout.setExpandRatio(definitionSection, newParam ? 1f : 0f);
    }

    private void makeExternalSourceSectionVisible() {
        externalSourceSection.setVisible(true);
        parameterEntriesSection.setVisible(false);
    }

    private Collection<LevelValue> getEntriesActiveFilters() {
        return parameterEntriesSection.getLevelFilters();
    }

    /**
     * Uses the same save-and-restore pattern as refreshView: the level filters are captured before
     * reloadEntries and passed back to updateEntriesFilter afterwards.
     */
    void reloadEntriesLayout() {
        List<LevelValue> matrixFilter = getMatrixFilter();
        parameterEntriesSection.reloadEntries();
        updateEntriesFilter(matrixFilter);
    }


    private void createMainLayout() {
        mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setStyleName("parameter-details");
    }

    /**
     * The caption comes from getParameterName, so it depends on the bean set in the constructor.
     */
    private void createDataDefinitionSection() {
        definitionSection = new DataDefinitionComponent(this, createDataDefinitionLayout(), getParameterName(),
                true, parameterPresenter.getEventBus(), DEFINITION_SECTION);
        definitionSection.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        mainLayout.addComponent(definitionSection);
    }

    private VerticalLayout createDataDefinitionLayout() {
        VerticalLayout definitionDataLayout = new VerticalLayout();
        definitionDataLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        definitionDataLayout.setSpacing(true);
        definitionDataLayout.setMargin(true);
        definitionDataLayout.setResponsive(true);
        return definitionDataLayout;
    }

    /**
     * The initial caption uses the third count form with 0 rows; updateMatrixTitle replaces it
     * once the row count is known. A slave parameter's section bar gets the read-only style.
     */
    private void createParameterEntriesSection() {
        parameterEntriesSection = new EntryComponent(this, createParameterEntriesLayout(), message("parametrization.parameters.entries.matrix.form3", 0), true);
        if (parameterPresenter.isSlaveParameter()) {
            parameterEntriesSection.setSectionBarReadOnlyStyle();
        }
        mainLayout.addComponent(parameterEntriesSection);
        mainLayout.setExpandRatio(parameterEntriesSection, 1f);
    }

    private VerticalLayout createParameterEntriesLayout() {
        VerticalLayout parameterEntriesLayout = new VerticalLayout();
        parameterEntriesLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        parameterEntriesLayout.setHeight(100f, Sizeable.Unit.PERCENTAGE);
        parameterEntriesLayout.setMargin(true);
        return parameterEntriesLayout;
    }

    /**
     * Created with expand ratio 1 like the entries section. Whether it is visible is decided later
     * by refreshView or showExternalSourceComponent.
     */
    private void createExternalSourceSection() {
        externalSourceSection = new ExternalSourceComponent(this, createExternalSourceLayout(), message("parametrization.parameters.external.source.form"), true);
        mainLayout.addComponent(externalSourceSection);
        mainLayout.setExpandRatio(externalSourceSection, 1f);
    }

    private VerticalLayout createExternalSourceLayout() {
        VerticalLayout externalSourceLayout = new VerticalLayout();
        externalSourceLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        externalSourceLayout.setHeight(100f, Sizeable.Unit.PERCENTAGE);
        externalSourceLayout.setMargin(true);
        externalSourceLayout.setSpacing(true);
        return externalSourceLayout;
    }

    /**
     * A new parameter gets the newParameter message. Otherwise the result is code plus id, for
     * example code "RATE" with id 42 gives "RATE (ID: 42)", with the archive message appended when
     * the presenter reports an archived parameter.
     */
    private String getParameterName() {
        return parameterPresenter.isNew() ? message("parametrization.parameters.newParameter") : String.format("%s (ID: %d)", getParameter().getCode(), getParameter().getId()) + (parameterPresenter.isArchive() ? message("parametrization.parameters.archive") : "");
    }


    /**
     * All three count forms are formatted with rowsCount, and LexicalHelper.sayEnding picks one
     * for that count. The filtered suffix is appended whenever any entries filter is active.
     */
    void updateMatrixTitle(int rowsCount) {
        String caption = LexicalHelper.sayEnding(rowsCount,
                message("parametrization.parameters.entries.matrix.form1", rowsCount),
                message("parametrization.parameters.entries.matrix.form2", rowsCount),
                message("parametrization.parameters.entries.matrix.form3", rowsCount)
        );
        if (!allFiltersAreEmpty()) {
            caption += message("parametrization.parameters.entries.matrix.viewFiltered");
        }
        parameterEntriesSection.setCaption(caption);
    }

    private boolean allFiltersAreEmpty() {

        return parameterEntriesSection.hasNoActiveFilters();
    }

    void updateEntriesFilter(Collection<LevelValue> filters) {
        parameterEntriesSection.updateFilters(filters);
    }

    List<String> getMasterParameterUniqueCodes() {
        return parameterPresenter.getMasterParameterUniqueCodes();
    }

    void setSlaveParamLevelColumnNameFromMasterLevel(String code) {
        parameterPresenter.setSlaveParamLevelColumnNameFromMasterLevel(code);
    }

    Collection<String> getFuncParamDictionaryType() {
        return parameterPresenter.getFuncParamDictionaryType();
    }

    Collection<String> getSandboxPaths() {
        return parameterPresenter.getSandboxPaths();
    }

    /**
     * Shows one of the two sections and hides the other. The external section is refreshed even
     * when it is being hidden. The null checks let this run before a section has been created.
     */
    void showExternalSourceComponent(boolean show) {
        if (parameterEntriesSection != null) {
            parameterEntriesSection.setVisible(!show);
        }
        if (externalSourceSection != null) {
            externalSourceSection.setVisible(show);
            externalSourceSection.refresh();
        }
    }

    int countAllEntries(Collection<PropertyFilterable<?>> filterValues) {
        return parameterPresenter.countAllEntries(filterValues);
    }

    /**
     * Together with countAllEntries, this serves the entries grid page by page: offset and limit
     * select the window, filterValues restrict the rows, and the presenter resolves both.
     */
    Stream<EntryListingDto> fetchEntries(int offset, int limit, Collection<PropertyFilterable<?>> filterValues) {
        return parameterPresenter.fetchEntries(offset, limit, filterValues);
    }

    void removeParameterEntry(int entityId) {
        parameterPresenter.removeParameterEntry(entityId);
    }

    int copyRow(String[] row) {
        return parameterPresenter.copyRow(row);
    }


    void updateCell(int entityId, int levelIndex, String value) {
        parameterPresenter.updateCell(entityId, levelIndex, value);
    }

    void navigateToCascade(String value) {
        parameterPresenter.navigateToCascade(value);
    }

    void switchEntriesEdited() {
        parameterPresenter.switchEntriesEdited();
    }

    /**
     * Unlike startEditing, this has no access check and always passes definitionEdited as false.
     */
    void startEditingEntries() {
        IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.addToSessionProgressPopup.title"), true);
        parameterPresenter.edit(progressWindow, false);
    }

    int addRow() {
        return parameterPresenter.addRow();
    }


    /**
     * A code-change dialog for the parameter on screen, starting from the current bean's code. On
     * accept, it checks write access again and passes the new code to presenter.changeCode after
     * trimToEmpty, so a null value becomes "".
     */
    private class EditParameterCodeDialogBox extends ChangeCodeEditorDialogBox {

        private static final long serialVersionUID = 3111896106995419119L;

        EditParameterCodeDialogBox(ParameterDetailsPresenter presenter) {
            super(Messages.message("parametrization.parameters.editCodePopup.title"), ParameterDetailsView.this.getParameter().getCode(),
                    presenter, (newValue, valueType) -> {
                        if (presenter.hasWriteAccess()) {
                            IntegerProgressWindow progressWindow = new IntegerProgressWindow(Messages.message("parametrization.parameters.editCode.progressPopup.title"), true);
                            presenter.changeCode(progressWindow, StringUtils.trimToEmpty(newValue));
                        } else {
                            Notification.show(Messages.message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
                        }
                    });
        }

        /**
         * Shows an overwrite dialog comparing this parameter's region version with
         * existingVersion. The superclass acceptChanges runs only when the user confirms;
         * otherwise nothing further happens here.
         */
        @Override
        protected void askForConfirmation(String newCode, RegionVersionDto existingVersion) {
            new OverwriteParameterConfirmationDialog(newCode, ParameterDetailsView.this.getParameter().getRegionVersion(), existingVersion).open(result -> {
                if (result) {
                    super.acceptChanges();
                }
            });

        }
    }

    List<LevelValue> getMatrixFilter() {
        return parameterEntriesSection.getLevelFilters();
    }

    /**
     * After the presenter discards the changes, the binder is pointed at the presenter's DTO again
     * so that the fields show its values.
     */
    void cancelChanges() {
        parameterPresenter.cancelChanges();
        binder.setBean(parameterPresenter.getParameterDto());
    }

    /**
     * Builds a non-global filter named after the parameter, holding the current level filters
     * serialized by the presenter, and passes it to the dashboard factory wrapped in an
     * OrganizerParameter.
     */
    void saveToDashboard() {
        ParameterFilterDto dto = new ParameterFilterDto();
        dto.setGlobal(false);
        dto.setName(getParameter().getName());
        dto.setFilter(parameterPresenter.serialize(parameterEntriesSection.getLevelFilters()));
        RedesignedComponentsFactory.processDashboardNewElement(new OrganizerParameter(dto, parameterPresenter.getParameterFilterService()));
    }

    /**
     * The clone window receives the result of ParameterDto.copy, not the bound bean itself.
     */
    void copyParameter() {
        ParameterDto clone = getParameter().copy();
        ParameterCloneWindow window = new ParameterCloneWindow(parameterPresenter, clone);
        window.open();
    }

    void showHistory() {
        new ParametrizationHistoryWindow(
                message("parametrization.parameters.historyPopup.title", getParameter().getCode()),
                parameterPresenter.getHistoryDataProvider(), parameterPresenter.getHistoryFilters(),
                parameterPresenter.getOpenElement(), MpElementType.PARAMETER, parameterPresenter.getEventBus()).open();
    }

    void showEditCodeDialog() {
        new EditParameterCodeDialogBox(parameterPresenter).open();
    }

    /**
     * Any exception thrown while starting the export is logged and shown as an error notification
     * instead of propagating to the caller.
     */
    void exportParameter() {
        ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(parameterPresenter.getExcelParameterToFileProcessor());
        try {
            progressBar.start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            Notification.show(message("common.error"), message("parametrization.parameters.export.error"), Type.ERROR_MESSAGE);
        }
    }


    /**
     * Access is denied only when the user lacks both the SUPERPACK_IMPORT right and write access;
     * either one is enough to import.
     */
    void importParameter() {
        if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT) && !parameterPresenter.hasWriteAccess()) {
            Notification.show(message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
        } else {
            parameterPresenter.importParameter();
        }
    }

    /**
     * Asks for a CSV delimiter, defaulting to "|" with at most 3 characters, in a confirm dialog.
     * On confirmation, the export runs with a processor built from the field's value at that
     * moment.
     */
    void exportParameterToCSV() {
        if (parameterPresenter.hasWriteAccess()) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setMargin(new MarginInfo(true, false, true, false));
            layout.setSpacing(true);
            layout.addComponent(new Label(message("parametrization.parameters.csv.delimiter.label")));
            TextField delimiter = new com.vaadin.v7.ui.TextField();
            delimiter.setValue("|");
            delimiter.setMaxLength(3);
            delimiter.setWidth(50, Sizeable.Unit.PIXELS);
            // The intersection cast makes the lambda serializable, as components kept in the
            // session need to be. The check reads the field's current value and rejects a blank
            // delimiter.
            delimiter.addValidator((Validator & Serializable) value -> {
                if (StringUtils.isBlank(delimiter.getValue())) {
                    throw new InvalidValueException(message("parametrization.parameters.csv.delimiter.error"));
                }
            });
            layout.addComponent(delimiter);
            CustomMeessageBox dialog = new CustomMeessageBox(result -> {
                if (result) {
                    ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(parameterPresenter.getCSVParameterToFileProcessor(delimiter.getValue()));
                    try {
                        progressBar.start();
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        Notification.show(message("common.error"), message("parametrization.parameters.export.error"), Type.ERROR_MESSAGE);
                    }
                }
            });
            dialog.resize(400, 150);
            dialog.setCaption(message("parametrization.parameters.csv.delimiter.title"));
            dialog.addComponent(layout);
            // Registers the delimiter field with the dialog as required.
            dialog.setRequired(delimiter);
            dialog.open();

        } else {
            Notification.show(message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
        }
    }

    void importParameterFromCSV() {
        parameterPresenter.importParameterFromCSV();
    }


    /**
     * Deletion runs only after the confirmation returns true, and the parameter is identified by
     * its code.
     */
    void removeParameter() {
        if (parameterPresenter.hasWriteAccess()) {
            openConfirm(
                    message("common.deletePopup.title"),
                    message("parametrization.parameters.deletePopup.confirmationMessage"),
                    (MessageBoxResultHandler) result -> {
                        if (result) {
                            parameterPresenter.deleteParameters(getParameter().getCode());
                        }
                    }
            );
        } else {
            Notification.show(message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
        }
    }

    boolean hasParameterRegion() {
        return getParameter().getRegion() != null;
    }

    /**
     * Toggles the region: a parameter that has one has it detached, and one without it goes
     * through the attach flow.
     */
    void changeRegion() {
        if (parameterPresenter.hasWriteAccess()) {
            if (hasParameterRegion()) {
                detachRegion();
            } else {
                attachRegion();
            }
        } else {
            Notification.show(message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
        }
    }

    void addSlave() {
        if (parameterPresenter.hasWriteAccess()) {
            parameterPresenter.addNewSlave();
        } else {
            Notification.show(message("authentication.login.accessDenied"), Type.WARNING_MESSAGE);
        }
    }

    /**
     * The popup reads its list back through getAliases, which returns the presenter's slave
     * parameters.
     */
    void showSlaveList() {
        new AliasListPopup(this).open();
    }

    List<ParameterDto> getAliases() {
        return parameterPresenter.getSlaves();
    }

    void showParameter(String parameterCode, int pid) {
        parameterPresenter.showParameter(parameterCode, pid);
    }

    void findUsages() {
        parameterPresenter.findUsages();
    }

    /**
     * Passes a progress window titled with the archive publish message to
     * presenter.fetchFromHistory.
     */
    void restoreParameter() {
        IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.archivePublishPopup.title"), true);
        parameterPresenter.fetchFromHistory(progressWindow);
    }

    boolean isArchivedParameter() {
        return parameterPresenter.isArchive();
    }

    boolean hasWriteAccess() {
        return parameterPresenter.hasWriteAccess();
    }

    boolean isSlaveParameter() {
        return parameterPresenter.isSlaveParameter();
    }

    boolean isEdited() {
        return parameterPresenter.isEdited();
    }

    boolean isNewParameter() {
        return parameterPresenter.isNew();
    }

    boolean areEntriesEdited() {
        return parameterPresenter.areEntriesEdited();
    }

    String getParameterCode() {
        return getParameter().getCode();
    }


    /**
     * Entry point for saving. Without write access, the missing rights are listed with
     * Arrays.toString, for example "[A, B]". A ValidationException from the checks is logged and
     * shown as a warning.
     */
    void saveParameter() {
        try {
            ParameterDto parameter = getParameter();

            if (parameterPresenter.hasWriteAccess()) {
                saveParameter(parameter);
            } else {
                Set<String> missingRights = parameterPresenter.getUserMissingWriteRights();
                Notification.show(message("parametrization.parameters.import.error.noRights", Arrays.toString(missingRights.toArray())), Notification.Type.ERROR_MESSAGE);
            }
        } catch (ValidationException e) {
            LOGGER.error("", e);
            Notification.show(e.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
    }

    /**
     * Runs the checks in order: level uniqueness, then the definition levels and binder validity,
     * then an existence check for new parameters only.
     */
    private void saveParameter(ParameterDto parameter) throws ValidationException {
        // Collects validation errors against the bean under the object name "parameter".
        BindException errors = new BindException(parameter, "parameter");
        LevelsUniqueValidator validator = new LevelsUniqueValidator();
        validator.validate(parameter, errors);
        if (errors.hasErrors()) {
            // Thrown to the public saveParameter, which turns it into a warning notification.
            throw new ValidationException(message("parametrization.parameters.import.error.duplicatedLevels", validator.getMessage(errors)));
        }
        // Short-circuits, so the binder is not checked when the level definitions are already
        // invalid.
        if (definitionSection.areLevelsDefinitionValid() && binder.isValid()) {
            if (parameterPresenter.isNew()) {
                ExistenceStatus status = parameterPresenter.getStatus(getEnteredCode());
                if (parameterWithGivenNameAlreadyExists(status)) {
                    askForOverwriteConfirmation(status);
                    // Saving is left to the confirmation callback, so nothing is saved here when
                    // the code already exists.
                    return;
                }
            }
            saveChanges();
        } else {
            Notification.show(Messages.message("common.validation.error"), Type.WARNING_MESSAGE);
        }
    }

    private boolean parameterWithGivenNameAlreadyExists(ExistenceStatus status) {
        return status.isExist();
    }

    private void askForOverwriteConfirmation(ExistenceStatus status) {
        new OverwriteParameterConfirmationDialog(getEnteredCode(), getEnteredRegionVersion(), status.getRegionVersion()).open(result -> {
            if (result) {
                saveChanges();
            }
        });
    }

    /**
     * Writes the bound field values into the presenter's DTO, replaces the description with its
     * sanitized form, and only then asks the presenter to save. A Vaadin binding failure is shown
     * as a warning, and any runtime error as an error with its message.
     */
    private void saveChanges() {
        try {
            ParameterDto parameter = parameterPresenter.getParameterDto();
            binder.writeBean(parameter);
            sanitizeUntrustedHTMLTags(parameter);
            parameterPresenter.saveChanges();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            Notification.show(Messages.message("common.errorOccurred"), e.getMessage(), Type.ERROR_MESSAGE);
        } catch (com.vaadin.data.ValidationException e) {
            LOGGER.error(e.getMessage(), e);
            Notification.show(e.getMessage(), Type.WARNING_MESSAGE);
        }
    }

    /**
     * Stores the output of HtmlUtils.sanitizeUntrustedTags back into the description before
     * saving.
     */
    private void sanitizeUntrustedHTMLTags(ParameterDto parameter) {
        parameter.setDescription(HtmlUtils.sanitizeUntrustedTags(parameter.getDescription()));
    }

    /**
     * Gives access to the single binder whose bean is the parameter on screen; getParameter reads
     * the same bean.
     */
    Binder<ParameterDto> getBinder() {
        return binder;
    }

    ParameterDto getParameter() {
        return binder.getBean();
    }


    List<CategoryDto> getAllCategories() {
        return parameterPresenter.getActiveCategories();
    }

    void showMasterParameter() {
        parameterPresenter.showMasterParameter();
    }

    List<RegionVersionDto> getVersions() {
        return parameterPresenter.getMyVersion();
    }

    String getMasterCode() {
        return parameterPresenter.getMasterCode();
    }

    Collection<String> getExternalDataSources() {
        return parameterPresenter.getExternalDataSources();
    }

    /**
     * Shown at top center of the current page with a 200 ms delay, unlike errorNotification, which
     * uses the error type and 2000 ms.
     */
    void topNotification(String message) {
        Notification n = new Notification(message);
        n.setPosition(TOP_CENTER);
        n.setDelayMsec(200);
        n.show(Page.getCurrent());
    }

    void errorNotification(String message) {
        Notification n = new Notification(message, Type.ERROR_MESSAGE);
        n.setPosition(TOP_CENTER);
        n.setDelayMsec(2000);
        n.show(Page.getCurrent());
    }
}
