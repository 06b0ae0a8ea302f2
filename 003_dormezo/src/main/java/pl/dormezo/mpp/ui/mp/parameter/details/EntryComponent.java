/*
 * An accordion section that owns the parameter entries grid and the freeze, edit and add buttons
 * in the section header. The buttons read access, editing and archive state from
 * ParameterDetailsView, and the edit and add buttons call back into it to toggle editing or add a
 * row. refresh() sets the buttons for archived or normal mode and then rebuilds the grid.
 * reloadEntries() replaces the grid instance, so the filter accessors always act on the most
 * recently built grid.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.ui.UIToolKit.newButton;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.ui.mp.parameter.filter.LevelInfo;
import pl.dormezo.mpp.ui.mp.parameter.filter.LevelValue;
import pl.dormezo.mpp.util.ui.AccordionSection;

/**
 * Accordion section containing parameter entries grid.
 */
class EntryComponent extends AccordionSection {

    private ParameterDetailsView view;
    private ParameterEntriesGrid entriesGrid;
    private VerticalLayout rootLayout;
    private Button editButton, addButton, freezeInColumnsButton;

    EntryComponent(ParameterDetailsView view, VerticalLayout body, String caption, boolean showBody) {
        super(body, caption, showBody);
        this.view = view;
        // rootLayout is the same body handed to the accordion section, so swapping components in
        // it changes what the section shows.
        this.rootLayout = body;

        // This grid is not added to the body. Only a later refresh or reloadEntries puts a grid
        // into rootLayout.
        entriesGrid = new ParameterEntriesGrid(view);
        setSizeFull();

        addButtons();
    }

    private void addButtons() {
        // freeze in columns button
        freezeInColumnsButton = createFreezeButton();
        addSectionButton(freezeInColumnsButton);

        // edit entries button
        editButton = createEditButton();
        addSectionButton(editButton);

        // add new entry button
        addButton = createAddButton();
        addSectionButton(addButton);
    }

    private Button createFreezeButton() {
        Button freezeButton = newButton().withCaption(message("parametrization.parameters.entry.freeze.in.columns.button")).build();
        freezeButton.addClickListener((ClickListener & Serializable) (event) -> {
            // The grid's frozen column count serves as the toggle state: any positive count means
            // the columns are frozen. Freezing pins the input-level count plus one, so three input
            // levels freeze four columns.
            if (entriesGrid.getFrozenColumnCount() > 0) {
                entriesGrid.setFrozenColumnCount(0);
                freezeButton.setCaption(message("parametrization.parameters.entry.freeze.in.columns.button"));
            } else {
                entriesGrid.setFrozenColumnCount(view.getParameter().getInputLevelCount() + 1);
                freezeButton.setCaption(message("parametrization.parameters.entry.unfreeze.in.columns.button"));
            }
        });
        // The freeze button is enabled only for users with write access to the view.
        freezeButton.setEnabled(view.hasWriteAccess());
        freezeButton.setIcon(FontAwesome.PENCIL);
        return freezeButton;
    }

    private Button createEditButton() {
        Button editButton = newButton().withCaption(message("common.edit")).build();
        editButton.addClickListener((ClickListener & Serializable) (event) -> {
            // startEditing flips the view's flag first, so areEntriesEdited then reports the new
            // state that the style should show.
            startEditing();
            if (view.areEntriesEdited()) {
                editButton.addStyleName("select-action");
            } else {
                editButton.removeStyleName("select-action");
            }
        });
        editButton.setEnabled(view.hasWriteAccess());
        editButton.setIcon(FontAwesome.PENCIL);
        return editButton;
    }

    private void startEditing() {
        // The edited flag is toggled before the access check. Only the call to startEditingEntries
        // and the warning depend on write access.
        view.switchEntriesEdited();
        if (view.hasWriteAccess()) {
            view.startEditingEntries();
        } else {
            Notification.show(message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
        }
    }

    private Button createAddButton() {
        Button addEntry = new Button(message("common.add"));
        addEntry.addClickListener((ClickListener & Serializable) event -> {
            // addRow returns the new row's index, which the current grid then selects.
            int newEntry = view.addRow();
            entriesGrid.selectNewRow(newEntry);
        });
        addEntry.setIcon(FontAwesome.PLUS);
        return addEntry;
    }

    void refresh() {
        // Archived mode takes precedence. In both modes the grid is rebuilt afterwards.
        if (view.isArchivedParameter()) {
            setInArchivedMode();
        } else {
            setInDefaultMode();
        }

        reloadEntries();
    }

    private void setInArchivedMode() {
        // In archived mode the edit button stays visible but disabled. The add button is disabled,
        // but its visibility is left as the last default-mode pass set it.
        editButton.setVisible(true);
        editButton.setEnabled(false);

        addButton.setEnabled(false);
    }

    private void setInDefaultMode() {
        if (view.isSlaveParameter()) {
            // hide edit button for slave parameter
            editButton.setVisible(false);
        } else {
            // For non-slave parameters, the edit button is hidden while view.isEdited() is true.
            editButton.setVisible(!view.isEdited());
        }

        // The add button's visibility, the edit caption and the edit icon all follow
        // areEntriesEdited. The pencil icon is removed while entries are being edited.
        addButton.setVisible(view.areEntriesEdited());
        editButton.setCaption(view.areEntriesEdited() ? message("common.stopEditing") : message("common.startEditing"));
        editButton.setIcon(view.areEntriesEdited() ? null : VaadinIcons.PENCIL);
    }

    void reloadEntries() {
        // Clearing the body first leaves exactly one grid in it. An expand ratio of 1 gives that
        // grid all spare space.
        rootLayout.removeAllComponents();
        entriesGrid = new ParameterEntriesGrid(view);
        rootLayout.addComponent(entriesGrid);
        rootLayout.setExpandRatio(entriesGrid, 1);
    }

    boolean hasNoActiveFilters() {
        return this.entriesGrid.hasNoActiveFilters();
    }

    List<LevelValue> getLevelFilters() {
        // Each grid filter entry becomes a LevelValue: the map key is wrapped by
        // createUniqueLevelInfo and the filter's own value is taken. The list follows the map's
        // iteration order.
        return this.entriesGrid.getLevelFilters().entrySet().stream()
            .map(entry -> new LevelValue(
                LevelInfo.createUniqueLevelInfo(entry.getKey()),
                entry.getValue().getValue()
            ))
            .collect(Collectors.toList());
    }

    void updateFilters(Collection<LevelValue> filters) {
        this.entriesGrid.updateFilters(filters);
    }
}
