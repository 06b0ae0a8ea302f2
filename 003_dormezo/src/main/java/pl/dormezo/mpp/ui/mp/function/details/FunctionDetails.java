/*
 * Builds the read-only detail screen for one function: a toolbar with edit, dashboard, clone and
 * history buttons plus a popup of further actions, where each click handler either calls
 * FunctionDetailsPresenter or opens a window. Whether a button is enabled depends on
 * presenter.isArchive() and on write access for the bound function's categories, and both are read
 * once while the buttons are built. addButtons creates and adds every button, then sets the
 * enabled flags, then calls buildButtons. additionalActionButton stores the popup in the
 * additionalActionBtn field, and addButtons needs that field before its non-archive branch enables
 * it.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.util.ui.RedesignedComponentsFactory.processDashboardNewElement;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.mp.function.details.history.ParametrizationHistoryWindow;
import pl.dormezo.mpp.ui.mp.function.export.FunctionExporterProgressWindow;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetach;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class FunctionDetails extends AbstractFunctionView {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionDetails.class);

    private static final long serialVersionUID = 6991927175619094544L;

    /**
     * Popup holding the secondary actions; it stays null until additionalActionButton runs during
     * addButtons.
     */
    private PopupButton additionalActionBtn;

    FunctionDetails(FunctionDetailsPresenter presenter, FunctionDto f) {
        super(presenter, f, true, true);
    }

    @Override
    protected void addButtons() {
        Button editBtn = editButton();
        addButton(editBtn);
        addButton(getDashboardButton());
        Button cloneBtn = cloneButton();
        addButton(cloneBtn);
        Button historyButton = historyButton();
        addButton(historyButton);
        // additionalActionButton must run before the if below, because it assigns the
        // additionalActionBtn field that the else branch enables.
        addButton(additionalActionButton());

        // In archive mode edit and clone are off and history stays on, while the popup keeps the
        // state the factory gave it; outside archive mode, edit and clone follow write access to
        // the function's categories.
        if (presenter.isArchive()) {
            historyButton.setEnabled(true);
            editBtn.setEnabled(false);
            cloneBtn.setEnabled(false);
        }
        else {
            historyButton.setEnabled(true);
            editBtn.setEnabled(presenter.isWriteAccess(getBoundedFunction().getCategories()));
            cloneBtn.setEnabled(presenter.isWriteAccess(getBoundedFunction().getCategories()));
            additionalActionBtn.setEnabled(true);
        }

        // Called only after every button has been added and its enabled state set.
        buildButtons();
    }

    @Override
    void registerCategoryEventListener() {
        // The cast holds because the constructor only accepts a FunctionDetailsPresenter; category
        // add and remove events then reach its categoryAddedEvent and categoryRemovedEvent, which
        // change the bound function.
        categories.setListener((FunctionDetailsPresenter) presenter);
    }

    private Button getDashboardButton() {
        Button toDashboardButton = RedesignedComponentsFactory.toDashboardPanelBtn(message("parametrization.functions.dashboard"));
        // The intersection cast (ClickListener & Serializable) makes the lambda serializable, so
        // the listener can be serialized together with the Vaadin component that holds it.
        toDashboardButton.addClickListener((ClickListener & Serializable) event -> {
            // Builds a non-global filter named after the function code; the presenter's
            // ParameterFilterDto branch reads such a filter back with deserializeFun and looks the
            // function up by its single function code.
            ParameterFilterDto dto = new ParameterFilterDto();
            dto.setGlobal(false);
            dto.setName(getBoundedFunction().getCode());
            dto.setFilter(presenter.getFilterSerializator().serializeFunction(getBoundedFunction().getCode()));
            processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
        });
        return toDashboardButton;
    }

    private Button additionalActionButton() {
        additionalActionBtn = RedesignedComponentsFactory.additionalPanelBtn();
        // Assumes the factory's popup content is a VerticalLayout; any other layout type throws
        // ClassCastException here.
        VerticalLayout popupLayout = ((VerticalLayout) additionalActionBtn.getContent());

        popupLayout.addComponent(changeCodeButton());
        popupLayout.addComponent(exportButton());
        // The publish-from-archive entry is added only in archive mode, so the popup's contents
        // differ between the two modes.
        if (presenter.isArchive()) {
            popupLayout.addComponent(archivePublishButton());
        }
        popupLayout.addComponent(regionButton());
        popupLayout.addComponent(themeButton());
        popupLayout.addComponent(removeButton());
        popupLayout.addComponent(findUsagesButton());

        return additionalActionBtn;
    }

    private Button regionButton() {

        // The label is picked once at build time, but the click handler checks getRegion() again
        // when clicked. For example, a function that has a region shows the detach label and calls
        // detachRegion.
        String message = getBoundedFunction().getRegion() != null ? message("parametrization.functions.detachRegion")
            : message("parametrization.functions.setRegion");

        Button button = RedesignedComponentsFactory.linkButton(message);
        button.setIcon(FontAwesome.GEAR);
        button.addClickListener(new ClickListener() {
            private static final long serialVersionUID = -4812024329864789416L;

            @Override
            public void buttonClick(ClickEvent event) {
                if (getBoundedFunction().getRegion() != null) {
                    detachRegion();
                }
                else {
                    attachRegion();
                }
            }

            private void attachRegion() {
                List<Integer> ids = new ArrayList<>();
                ids.add(getBoundedFunction().getId());
                // Rights and existing-region checks run on a one-element id list; after the attach
                // finishes, presenter.processBack runs.
                boolean hasRights = presenter.hasRightsFor(ids);
                boolean hasRegion = presenter.functionsWithRegion(ids);

                RegionAttachDetach.attachRegionFunction(ids, hasRights, hasRegion, presenter.getRegionService(), result -> presenter.processBack());
            }

            private void detachRegion() {
                RegionAttachDetach reg = new RegionAttachDetach();
                reg.detachRegionFunction(presenter, getBoundedFunction()
                    .getId(), result -> presenter.processBack());
            }

        });
        // Disabled in archive mode or without write access to the function's categories.
        button.setEnabled(!presenter.isArchive() && presenter.isWriteAccess(getBoundedFunction().getCategories()));
        return button;
    }

    private Button archivePublishButton() {
        Button button = RedesignedComponentsFactory.linkButton(message("parametrization.functions.archive.publish"));
        button.setIcon(FontAwesome.GEAR);
        // Publishes whatever bean the binder holds at click time.
        button.addClickListener((ClickListener & Serializable) event -> presenter.fetchFromHistory(binder.getBean()));
        return button;
    }

    private Button removeButton() {
        Button button = RedesignedComponentsFactory.linkButton(message("common.remove"));
        button.setIcon(FontAwesome.REMOVE);
        button.addClickListener((ClickListener & Serializable) event ->
            DialogBox.openConfirm(
                message("common.deletePopup.title"),
                message("parametrization.functions.deletePopup.confirmationSingle"),
                (DialogBox.MessageBoxResultHandler) result -> {
                    // Removal happens only when the confirmation result is true; a negative result
                    // does nothing.
                    if (result) {
                        presenter.remove(getBoundedFunction());
                    }
                })
        );
        button.setEnabled(!presenter.isArchive() && presenter.isWriteAccess(getBoundedFunction().getCategories()));
        return button;
    }

    private Button findUsagesButton() {
        Button button = RedesignedComponentsFactory.linkButton(message("global.search.find.usages.button"));
        button.setIcon(FontAwesome.SEARCH);
        button.setDescription(message("global.search.find.usages.button.description"));
        button.addClickListener((ClickListener & Serializable) event -> presenter.findUsages());
        return button;
    }

    private Button themeButton() {
        Button button = RedesignedComponentsFactory.linkButton(message("parametrization.functions.theme.button"));
        button.setIcon(FontAwesome.GEAR);
        // Opens the theme editor with the name of the inherited lastTheme value, read when the
        // button is clicked.
        button.addClickListener((ClickListener & Serializable) event -> new FunctionEditorThemeEdit(presenter, lastTheme.name()).open());
        // Enabled state depends only on archive mode.
        button.setEnabled(!presenter.isArchive());
        return button;
    }

    private Button exportButton() {
        Button button = RedesignedComponentsFactory.linkButton(message("common.exportToXLSx"));
        button.setIcon(FontAwesome.UPLOAD);
        button.addClickListener(new ClickListener() {
            private static final long serialVersionUID = -4641239491561376217L;

            @Override
            public void buttonClick(ClickEvent event) {
                List<Integer> ids = new ArrayList<>();
                // Exports a one-element list holding the id of the binder's current bean.
                ids.add(binder.getBean().getId());

                FunctionExporterProgressWindow progressBar = new FunctionExporterProgressWindow(ids, presenter);
                // If the progress window fails to start, the exception is logged and an error
                // notification is shown, and the detail view stays open.
                try {
                    progressBar.start();
                }
                catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    Notification.show(
                        message("common.error"),
                        message("parametrization.functions.export.error"),
                        Type.ERROR_MESSAGE);
                }
            }
        });

        return button;
    }

    private Button changeCodeButton() {
        Button button = RedesignedComponentsFactory.linkButton(message("parametrization.functions.editCode"));
        button.setDescription(message("parametrization.functions.editName"));
        button.setIcon(FontAwesome.PENCIL);
        button.addClickListener((ClickListener & Serializable) event -> newFunctionCodeEditorDialogBox().open());
        // Same rule as remove and region: disabled in archive mode or without write access.
        button.setEnabled(!presenter.isArchive() && presenter.isWriteAccess(getBoundedFunction().getCategories()));
        return button;
    }

    private Button historyButton() {
        Button button = RedesignedComponentsFactory.mppButton(message("common.history"));
        button.setIcon(FontAwesome.HISTORY);
        button.setDescription(message("parametrization.functions.history.tooltip"));
        button.addClickListener(new ClickListener() {
            private static final long serialVersionUID = 8823049311745507566L;

            @Override
            public void buttonClick(ClickEvent event) {
                // In archive mode the history window gets the presenter's active id as its third
                // argument, otherwise the function's own id. For example, archived version 12
                // whose active id is 9 gives OpenElementDto(12, code, 9).
                FunctionDto function = getBoundedFunction();
                new ParametrizationHistoryWindow(
                    message("parametrization.functions.history", function.getName()),
                    presenter.getHistoryDataProvider(),
                    presenter.getHistoryFilters(function.getName()),
                    new OpenElementDto(
                        function.getId(),
                        function.getCode(),
                        presenter.isArchive() ? presenter.getActiveId() : function.getId()),
                    MpElementType.FUNCTION, presenter.getEventBus()).open();
            }
        });
        return button;
    }

    private Button cloneButton() {
        Button button = RedesignedComponentsFactory.mppButton(message("parametrization.functions.clone"));
        button.setDescription(message("parametrization.functions.clone.tooltip"));
        button.setIcon(FontAwesome.COPY);
        button.addClickListener((ClickListener & Serializable) event -> {
            FunctionDto functionDto = getBoundedFunction();
            // FunctionCloneWindow receives the result of copy(), not the bound instance.
            new FunctionCloneWindow(presenter, functionDto.copy()).open();
        });
        return button;
    }

    private Button editButton() {
        Button button = RedesignedComponentsFactory.mppButton(message("common.edit"));
        button.setIcon(FontAwesome.PENCIL);
        button.setDescription(message("common.edit"));
        button.addClickListener((ClickListener & Serializable) event -> {
            // The tester's current value is stored on the presenter before it switches to editing
            // the binder's bean.
            presenter.setTesterValue(tester.getValue());
            presenter.editFunction(binder.getBean());
        });
        return button;
    }
}
