/*
 * Chart types offered for a simulation, each paired with the theme image shown on its selection
 * button.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.server.ThemeResource;

public enum SimulationChartType {
    LINIOWY(new ThemeResource("img/simulation_charts/liniowy.png")),
    KOLUMNOWY(new ThemeResource("img/simulation_charts/kolumnowy.png"));

    private ThemeResource image;

    SimulationChartType(ThemeResource image) {
        this.image = image;
    }

    public ThemeResource getImage() {
        return image;
    }


}
