/*
 * Builds a SimulationPresenter inside a test UI and drives SimulationView and
 * DataSetPropertiesWindow directly. It finds fields in the component tree walked by
 * TestUi.components, by type and, where needed, by their Messages caption. enterUi sets the
 * current UI before the presenter is built and initialised, and leaveUi unsets it after each test.
 */
package pl.dormezo.mpp.ui.simulation;

import static org.junit.Assert.assertEquals;
import static pl.dormezo.mpp.ui.TestUi.components;

import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.TextField;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.TestUi;

/**
 * A saved simulation with listed samples opens with its samples as the comma-separated values the
 * field reads back.
 */
public class SimulationViewTest {

    private SimulationPresenter presenter;

    @After
    public void leaveUi() {
        UI.setCurrent(null);
    }

    @Before
    public void enterUi() {
        // The UI is entered first so that the presenter's init and the views built on it run with
        // a current UI.
        TestUi.enter();
        presenter = new SimulationPresenter();
        presenter.init();
    }

    @Test
    public void openedListSamplesReadBackAsSaved() {
        SimulationView view = new SimulationView(presenter);
        SamplesDefinition samples = new SamplesDefinition();
        samples.setSamplesType(Samples.Type.LIST_BASED);
        samples.setSettings(Arrays.asList("30", "40", "50"));
        SimulationDto simulation = new SimulationDto();
        simulation.setSimulationName("vis1");
        simulation.setSamples(samples);

        view.reloadSamples(simulation, null);

        // The list field is matched on its caption text from Messages. If that key or its text
        // changes, findFirst() is empty and get() throws NoSuchElementException.
        TextField list = components(view).filter(c -> c instanceof TextField && Messages.message(
                "simulation.xaxis.form.samplesType.listCommaSeparated").equals(c.getCaption())).map(TextField.class::cast).findFirst().get();
        // The three settings "30", "40" and "50" come back joined by commas with no spaces.
        assertEquals("30,40,50", list.getValue());
    }

    /** A data series just added (no name, no element yet) opens its properties window. */
    @Test
    public void newDataSeriesOpensItsProperties() {
        // A new DataSetDefinition carries no name, and the first TextField of the window must read
        // back the empty string, not null.
        DataSetPropertiesWindow window = new DataSetPropertiesWindow(new DataSetDefinition(), presenter);

        assertEquals("", components(window).filter(c -> c instanceof TextField).map(TextField.class::cast).findFirst().get().getValue());
    }
}
