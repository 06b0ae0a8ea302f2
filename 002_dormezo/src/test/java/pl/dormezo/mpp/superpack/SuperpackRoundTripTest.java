/*
 * Runs against the backend context: creates parameter sp.rate with two rows and exports a
 * superpack holding one loadParams step filtered to that parameter. It then changes the matrix and
 * imports the pack. The import must execute exactly that one step without interruption and leave
 * only the exported rows. Each service call runs through inSession, as admin with a work session
 * bound, and the Importer subclass turns every user-facing prompt into a test failure.
 */
package pl.dormezo.mpp.superpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.superpack.export.SuperpackProcessor;
import pl.dormezo.mpp.superpack.imports.AbstractSuperpackImporter;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.PropertiesController;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * A superpack built from a pack definition (pack.xml plus the exported parameter file) and run
 * again: its loadParams step brings the parameter back to the rows it had at export.
 */
public class SuperpackRoundTripTest extends BackendTest {

    @Autowired
    private ExportServiceProvider exportServices;
    @Autowired
    private ServiceProvider importServices;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private MpService mpService;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private WorkSessionService sessions;

    @Test
    public void exportedPackLoadsItsParametersBack() throws Exception {
        ParameterDto p = inSession(() -> parameters.createParameter(ageRateParameter("sp.rate", "string", "policy.age")));
        inSession(() -> {
            // Rows are added in a separate session after the parameter exists, using the id it was
            // created with.
            crud.addRows(p.getId(), Arrays.<String[]>asList(new String[]{"18", "1.5"}, new String[]{"65", "2"}));
            return null;
        });

        MppPack.LoadParams load = new MppPack.LoadParams();
        load.setFile("params.zip");
        // The step's export filter selects only sp.rate, and the pack XML below names the same
        // file as the step.
        BasicPackStepBean step = new BasicPackStepBean(load);
        step.setExportFilter(new ParamFilter("sp.rate"));
        SuperpackProcessor processor = new SuperpackProcessor("<mpp-pack><loadParams file=\"params.zip\"/></mpp-pack>",
                Collections.singletonList(step), exportServices);
        processor.setProcessProgressListener(new FakeProcessProgressListener());
        // The processor supplies the pack files, which the exporter writes as one zip under the
        // temporary directory; the export runs as admin.
        BasicExporter exporter = new BasicExporter(BasicExporter.FileType.ZIP);
        exporter.addFilesProvider(processor);
        Path dir = Files.createTempDirectory("superpack");
        Path pack = as("admin", () -> exporter.exportToFile(Paths.get("superpack.zip"), dir));

        // A row added after the export; the final assertion shows the import removes it.
        inSession(() -> {
            crud.addRows(p.getId(), Arrays.<String[]>asList(new String[]{"99", "9"}));
            return null;
        });
        Importer importer = new Importer(pack);
        inSession(() -> {
            importer.importSuperpack();
            return null;
        });

        PackImportStatus status = importer.nodes.getImportStatus();
        assertFalse(status.isInterruptedBySystem());
        assertEquals(1, status.getHowManyExecuted());
        // The value written as 1.5 is expected back as 1,5, and the row starting with 99 is gone.
        assertEquals(Arrays.asList("18|1,5", "65|2"), cells(inSession(() -> perspective.getParameter("sp.rate")).getId()));
    }

    /**
     * Joins the first two levels of each row with a bar and sorts them in natural order, so the
     * assertion does not depend on the order find returns rows in.
     */
    private List<String> cells(int parameterId) {
        List<String> cells = new ArrayList<>();
        for (ParameterEntryDto row : mpService.find(parameterId, new MatrixFilter(), null)) {
            cells.add(row.getLevels()[0] + "|" + row.getLevels()[1]);
        }
        cells.sort(null);
        return cells;
    }


    /**
     * As the administrator, with the administrator's work session bound, as the screens do.
     */
    private <T> T inSession(Supplier<T> action) {
        // Unbinding in finally keeps a failing action from leaving the work session bound for the
        // next call.
        return as("admin", () -> {
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                return action.get();
            } finally {
                SessionManager.unbind();
            }
        });
    }

    /**
     * Importer with no screens: every prompt or problem report throws AssertionError, progress
     * goes to listeners that show nothing, and execute keeps the pack nodes so the test can read
     * their import status afterwards.
     */
    private final class Importer extends AbstractSuperpackImporter {
        private PackNodes nodes;

        private Importer(Path pack) {
            super(new SuperpackFile(pack.toString()), importServices);
        }

        @Override
        public void presentProblemMessageAndStop(String message) {
            throw new AssertionError(message);
        }

        @Override
        public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController controller) {
            throw new AssertionError("the pack has no properties");
        }

        @Override
        public void presentPropertiesErrors(List<String> problems) {
            throw new AssertionError(problems.toString());
        }

        @Override
        protected ProgressListener initProgressListener() {
            return new FakeProgressListener();
        }

        @Override
        protected IntegerProgressListener initDetailProgressListener() {
            return (current, overall) -> { };
        }

        @Override
        protected void execute(PackNodes packNodes) {
            // Kept before executing, because execute returns nothing and the status is read from
            // these nodes.
            nodes = packNodes;
            packNodes.execute(superpackFile);
        }
    }
}
