/*
 * Shows a dialog listing the aliases that the owning ParameterDetailsView returns, or a message
 * label when that list is empty. For a non-empty list, each ParameterDto becomes a private row
 * object holding its name, its comma-joined input and output level codes, and its id. Those rows
 * feed a single-selection grid through a list data provider, and the dialog then sizes itself to
 * the grid. Clicking a row asks the view to show that parameter by name and id, then closes the
 * dialog.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.ui.DialogBox2;

class AliasListPopup extends DialogBox2 {

    private VerticalLayout layout;
    private ParameterDetailsView view;

    AliasListPopup(ParameterDetailsView view) {
        super(message("parametrization.parameters.details.slave.list.popup.title"), 300.0f, 100.0f);

        this.view = view;
        this.layout = initLayout();

        // The list is read once, when the popup is built. Later changes in the view appear only in
        // a newly created popup.
        List<ParameterDto> aliases = view.getAliases();
        if (aliases.isEmpty()) {
            layout.addComponent(new Label(message("parametrization.parameters.details.slave.list.popup.empty")));
        } else {
            Grid<AliasDto> aliasGrid = createAliasListingGrid();
            aliasGrid.setDataProvider(createAliasDataProvider(aliases));
            layout.addComponent(aliasGrid);
            // Only the grid branch resets the dialog to an undefined size. In the empty case the
            // dialog keeps the size set through the super constructor.
            setSizeUndefined();
        }

        setContent(layout);
        setResizable(false);
    }

    private VerticalLayout initLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeUndefined();
        return layout;
    }

    private Grid<AliasDto> createAliasListingGrid() {
        Grid<AliasDto> grid = new Grid<>();
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.addStyleNames("hyperon-grid", "with-hoover");
        grid.addColumn(AliasDto::getName).setMinimumWidth(150d).setCaption(message("parametrization.parameters.details.slave.list.table.column.name"));
        grid.addColumn(AliasDto::getInputLevels).setMinimumWidth(150d).setCaption(message("parametrization.parameters.details.slave.list.table.column.inputLevels"));
        grid.addColumn(AliasDto::getOutputLevels).setMinimumWidth(150d).setCaption(message("parametrization.parameters.details.slave.list.table.column.outputLevels"));

        // The intersection cast makes the lambda Serializable, which Vaadin components need when
        // the session holding them is serialized.
        grid.addItemClickListener((ItemClickListener<AliasDto> & Serializable) event -> {
            AliasDto slave = event.getItem();
            // The view is told which parameter to show before the dialog closes, using the id
            // stored in the clicked row.
            view.showParameter(slave.getName(), slave.getId());
            this.close();
        });

        return grid;
    }

    /**
     * Joins the level codes with ", " and adds no separator after the last one. For example, codes
     * A, B and C give "A, B, C", and an empty list gives an empty string.
     */
    private String getLevelsCodes(List<? extends ParameterLevelDto> levelList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levelList.size(); i++) {
            sb.append(levelList.get(i).getCode());
            if (i != levelList.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    private ListDataProvider<AliasDto> createAliasDataProvider(List<ParameterDto> aliases) {
        // The rows are collected into a new list, so the data provider does not hold the view's
        // ParameterDto list.
        return new ListDataProvider<>(aliases.stream()
            .map(p -> new AliasDto(p.getName(),
                getLevelsCodes(p.getInputLevels()),
                getLevelsCodes(p.getOutputLevels()),
                p.getId()))
            .collect(Collectors.toList()));
    }

    /**
     * Grid row holding ready-to-display strings, so each column reads a plain value. Equality and
     * hashing use all four fields, so two rows are equal only when the name, both code strings and
     * the id all match.
     */
    private class AliasDto {
        private String name;
        private String inputLevels;
        private String outputLevels;
        private int id;

        AliasDto(String name, String inputLevels, String outputLevels, int id) {
            this.name = name;
            this.inputLevels = inputLevels;
            this.outputLevels = outputLevels;
            this.id = id;
        }

        String getName() {
            return name;
        }

        String getInputLevels() {
            return inputLevels;
        }

        String getOutputLevels() {
            return outputLevels;
        }

        int getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AliasDto aliasDto = (AliasDto) o;
            return id == aliasDto.id &&
                Objects.equals(name, aliasDto.name) &&
                Objects.equals(inputLevels, aliasDto.inputLevels) &&
                Objects.equals(outputLevels, aliasDto.outputLevels);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, inputLevels, outputLevels, id);
        }
    }
}
