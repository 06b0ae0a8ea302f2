/*
 * Backs the policy value simulation screen. showView checks read rights, starts a fresh parameter
 * set and builds the view, and the view then calls back here to load, save, delete and run
 * simulations. The parameters field is the one working set that the view, the suspense account
 * window and calculateSimulation all read and change, and opening a saved simulation replaces it.
 * Calls that look up parameters or run a simulation bind the current work session to
 * SessionManager for their duration and unbind it in a finally block. view is assigned only in
 * showView, so the methods that use it expect showView to have run first.
 */
package pl.dormezo.mpp.ui.simulation.life;

import com.google.common.base.Throwables;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.ParameterValueNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.InvestPolicyValueResultBuilder;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SimulationResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.simulation.LifeSimulationService;
import pl.dormezo.mpp.mp.service.simulation.SimulationExecutionService;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.simulation.LifeSimulationDto;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.simulation.SimulationSelection;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartColorFactory;

/**.
 *
 * Ekran symulacji wartości polisy
 *
 */
@SpringComponent
@UIScope
@Navigateable("/lifeSimulation")
public class LifeSimulationPresenter implements ShowablePresenter, SimulationSelection {

    private static final Logger LOGGER = LoggerFactory.getLogger(LifeSimulationPresenter.class);

    /**
     * Created anew on each successful showView and null before that; several methods below read
     * from it or refresh it.
     */
    private LifeSimulationView view;

    @Autowired
    private SimulationExecutionService simulationExecutionService;

    @Autowired
    private LifeSimulationService lifeSimulationService;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private ObjectReaderWriter readerWriter;

    @Autowired
    private MppChartColorFactory colorFactory;

    /**
     * Working simulation parameters. init and openSimulationParameters replace them, while the
     * suspense account methods and isInvalidParameter change them in place.
     */
    private PolicyValueSimulationParameters parameters;

    /**
     * Eksport wyników symulacji.
     *
     * @param simulationParameters parametry symulacji
     * @param result wynik symulacji
     * @throws IOException wyjątek {@link IOException}
     */
    public void exportResults(ByteArrayOutputStream outputStream, SimulationResult result,
                              PolicyValueSimulationParameters simulationParameters) throws IOException {
        // A new exporter is made per call and writes the given parameters and result into the
        // caller's stream; the stream is not closed here.
        LifeSimulationExcelExporter exporter = new LifeSimulationExcelExporter();
        exporter.export(outputStream, simulationParameters, result);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without any parameter read right the user sees a warning, the navigation is marked
        // forbidden and the existing view and parameters are left untouched.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        // Parameters are reset before the view is built, so any parameters not saved are lost each
        // time this screen is shown again.
        init();
        view = new LifeSimulationView(this);
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing this screen keeps the navigation tree on its current path.
        return UpdateTreeParameters.createUnchangedPath();
    }

    protected void init() {
        parameters = new PolicyValueSimulationParameters();
    }

    /**
     * Sprawdzenie czy istnieje symulacja o zadanej nazwie..
     */
    public boolean existsSimulationWithName(String value) {
        return lifeSimulationService.checkIfExistsByName(value);
    }

    /**
     * Zapis aktualnie wykorzystywanych parametrów symulacji.
     *
     * @param simulationName nazwa symulacji
     */
    public void saveSimulationParameters(final String simulationName) {
        LifeSimulationDto dto = new LifeSimulationDto();
        dto.setParameters(parameters);
        dto.setSimulationName(simulationName);
        lifeSimulationService.save(dto);
        Notification.show(Messages.message("simulation.life.save.success"));
    }

    /**
     * Zmiana załadowanych parametrów symulacji na parametry wskazane przez użytkownika, pobrane  z systemu.
     *
     * @param simulationName nazwa symulacji
     */
    @Override
    public void openSimulationParameters(final String simulationName) {
        LifeSimulationDto dto = lifeSimulationService.findByName(simulationName);
        // The loaded parameters replace the working set as a whole, so nothing from the previous
        // set carries over.
        parameters = dto.getParameters();
        Notification.show(Messages.message("simulation.life.open.success"));

        // The view is refreshed only after the swap, so it reads the newly loaded parameters.
        view.updateParametersView(dto.getSimulationName());
    }

    /**
     * Zwraca liste dostepnych zapisanych symulacji.
     */
    @Override
    public List<SimulationDescriptorDto> getAvailableSimulations() {
        return lifeSimulationService.findAvailableSimulation();
    }

    /**
     * Usunięcie wskazanej symulacji.
     *
     * @param id id symulacji
     */
    @Override
    public void removeSimulation(Integer id) {
        lifeSimulationService.removeById(id);
    }

    /**
     * Przeliczenie symulacji.
     *
     * @return obiekt z danymi wynikowymi symulacjii
     */
    public SimulationResult calculateSimulation() {
        try {
            // The simulation needs the work session bound to SessionManager while it runs; the
            // outer finally unbinds it even when the simulation throws.
            WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);

            // The listener builds the result while the simulation runs, so whatever it collected
            // is still readable after a failure.
            InvestPolicyValueResultBuilder listener = new InvestPolicyValueResultBuilder();
            try {
                simulationExecutionService.executeSimulation(parameters, new SimulationListener[]{listener});
            } catch (Exception e) {
                // gdy wystąpi już poprawny wynik to wyrzuc
                if ((Throwables.getRootCause(e) instanceof ParameterValueNotFoundException) && !listener.getSimulationResult().isAllPathsVallid()) {
                    // When the root cause is ParameterValueNotFoundException and not all paths are
                    // valid, the exception is only logged and the partial result is returned. Any
                    // other failure, or that exception once all paths are valid, is rethrown.
                    LOGGER.info("cause will be set as discovered parameter", Throwables.getRootCause(e));
                } else {
                    throw e;
                }
            }
            return listener.getSimulationResult();
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Pobranie danych na temat wszystkich dostępnych fundszy.
     * Zwraca listę [kod, nazwa, inicjały]
     *
     * @return tablica z danymi
     */
    List<String[]> getAllFundsData() {
        // Fund data is read for the funds parameter code the view currently holds, as of the
        // current date.
        return lifeSimulationService.getFundsData(view.getFundsParam(), new Date());
    }

    /**
     * Zwraca aktualnie wykorzystywane parametry symulacji.
     *
     * @return obiekt parametrów
     */
    PolicyValueSimulationParameters getParameters() {
        return parameters;
    }

    void addSuspenseAccountDefinitionIfNeed(SuspenseAccountDefinition definition) {
        // contains relies on SuspenseAccountDefinition equality, so a definition the window edited
        // in place is not added twice; the table is refreshed in both cases.
        if (!parameters.getSuspenseAccountDefinitions().contains(definition)) {
            parameters.withSuspenseAcountDefinition(definition);
        }
        view.refreshSuspenseAccountDefinitionTable();
    }

    void removeSuspenseAccountDefinition(SuspenseAccountDefinition definition) {
        // Removes a matching definition straight from the parameters' collection, then redraws the
        // table.
        parameters.getSuspenseAccountDefinitions().remove(definition);
        view.refreshSuspenseAccountDefinitionTable();
    }

    boolean isInvalidParameter() {
        // Checks the view's funds parameter code without falling back to functions.
        return isInvalidParameter(view.getFundsParam(), false);
    }

    /**
     * Sprawdzenie czy parametr o podanym kodzie istenieje. Jeśli nie istenieje sprawdzana jest
     * funkcja matematyczna o danym kodzie.
     *
     * @param paramCode kod parametru
     */
    public boolean isInvalidParameter(String paramCode, boolean checkFunction) {
        // Starts as invalid, so if the lookup throws, the error is logged and the code is reported
        // as invalid.
        boolean parameterNotOK = true;
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            parameterNotOK = perspectiveProvider.getParameter(paramCode)==null;
            // A function of the same code is tried only when the parameter is missing and
            // checkFunction is set. The function's name, or null if none exists, is stored as the
            // algorithm function name, so this check also changes parameters.
            if (parameterNotOK && checkFunction) {
                FunctionDto function = perspectiveProvider.getFunction(paramCode);
                parameterNotOK = function == null;
                parameters.setAlgorithmFunctionName(function == null ? null : function.getName());
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            SessionManager.unbind();
        }
        return parameterNotOK;
    }

    /**
     * Pobranie listy parametrów MPP o wskazanym kodzie.
     *
     * @param categoryCode kod kategorii
     * @return lista kodów parametrów
     */
    public List<String> getMppParameters(String categoryCode) {
        return lifeSimulationService.findMppParameterByCategoryCode(categoryCode);
    }

    public boolean isParameter(String paramCode) {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            // Unlike isInvalidParameter, exceptions from the lookup propagate to the caller here,
            // though the session is still unbound.
            return perspectiveProvider.getParameter(paramCode)!=null;
        } finally {
            SessionManager.unbind();
        }
    }

    public ObjectReaderWriter getObjectReaderWriter() {
        return readerWriter;
    }

    public String getColor(int index) {
        // Colour for a chart series index, taken from colorFactory.
        return colorFactory.getColor(index);
    }
}
