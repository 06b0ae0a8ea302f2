/*
 * Dialog that shows every chart type as an image button in a two-by-two grid. Clicking a button
 * stores that type in the presenter and closes the dialog. The constructor highlights the
 * presenter's current chart by finding the button whose caption contains that type's localized
 * name.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.SelectableButtonGridDialogBox;
import pl.dormezo.mpp.ui.layout.main.VerticalButton;

public class ChartTypeSelection extends SelectableButtonGridDialogBox<SimulationChartType> {
    private static final long serialVersionUID = 1904150194609641475L;

    private static final int COLUMNS = 2;
    private static final int ROWS = 2;
    private transient SimulationPresenter presenter;

    public ChartTypeSelection(SimulationPresenter presenter) {
        super();
        setCaption(Messages.message("simulation.chartTypePopup.title"));
        this.presenter = presenter;
        setWidth("560px");
        setSelected(presenter.getSelectedChart());
    }

    @Override
    protected int getRows() {
        return ROWS;
    }

    @Override
    protected int getColumns() {
        return COLUMNS;
    }

    @Override
    protected List<SimulationChartType> getSelectableList() {
        // The grid offers every enum constant, in declaration order.
        return Arrays.asList(SimulationChartType.values());
    }

    @Override
    protected Button createButton(SimulationChartType chartType) {
        Button button = new VerticalButton(Messages.enumMessage(chartType), chartType.getImage());
        button.addStyleName("top-view-button_window");
        button.addStyleName("iconButton");
        button.setSizeFull();
        // Set after setSizeFull, so the button ends up 175 px high and 100% wide.
        button.setHeight(175, Sizeable.Unit.PIXELS);
        button.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addClickEvent(button, chartType);
        return button;
    }

    @Override
    protected void addClickEvent(Button button, SimulationChartType chartType) {
        // The intersection cast makes the lambda serializable, so the listener can be serialized
        // along with the component.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            presenter.setSelectedChart(chartType);
            close();
        });
    }

    private void setSelected(SimulationChartType selected) {
        for (Component comp : getLayout()) {
            // Matching is by substring of the localized caption. The loop stops at the first hit,
            // so when one name is contained in another, the button that comes earlier gets the
            // highlight.
            if (comp.getCaption().contains(Messages.enumMessage(selected))) {
                comp.addStyleName("top-view-button_window_selected");
                break;
            }
        }
    }
}
