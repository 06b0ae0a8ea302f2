/*
 * Shows a LevelsGrid as its only content and adds new input or output levels to both the view's
 * parameter and the grid. New levels get a default label from the message bundle. refresh and
 * isValid pass straight through to the grid.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CustomComponent;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;

class LevelsComponent extends CustomComponent {
    private ParameterDetailsView view;
    private LevelsGrid levelsGrid;


    LevelsComponent(ParameterDetailsView view) {
        this.view = view;
        // init must run before setCompositionRoot, since levelsGrid stays null until init creates
        // it.
        init();
        this.setCompositionRoot(levelsGrid);
    }

    void addInputLevel() {
        InputLevelDto level = new InputLevelDto();
        level.setLabel(message("parametrization.parameters.levels.newInputLevelLabel"));
        level.setNewTmpId();
        // The same instance goes into the parameter first and then into the grid, so edits in the
        // grid change the level that the parameter holds.
        view.getParameter().addInputLevel(level);
        levelsGrid.addNewLevel(level);
    }

    void addOutputLevel() {
        OutputLevelDto level = new OutputLevelDto();
        level.setLabel(message("parametrization.parameters.levels.newOutputLevelLabel"));
        level.setNewTmpId();
        view.getParameter().addOutputLevel(level);
        levelsGrid.addNewLevel(level);
    }

    private void init() {
        levelsGrid = new LevelsGrid(view);
        levelsGrid.init();
        levelsGrid.setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    void refresh() {
        levelsGrid.refresh();
    }

    boolean isValid() {
        return levelsGrid.isValid();
    }
}
