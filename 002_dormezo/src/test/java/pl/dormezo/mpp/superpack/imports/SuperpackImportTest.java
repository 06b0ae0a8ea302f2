/*
 * Checks the superpack import from start to end with no database. A pack naming every step type is
 * validated against the schema, read through JAXB into MppPack, and turned into one executor per
 * element by StepFactoryImpl. A pack zipped into a temp directory is then run by TestImporter,
 * which answers the user-facing callbacks itself and stubs services through dynamic proxies, so an
 * open session is always reported. Each test gets a fresh temp directory from createDir, removed
 * by deleteDir, and zip and write put their files there.
 */
package pl.dormezo.mpp.superpack.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportException;
import pl.dormezo.mpp.superpack.imports.steps.PackUtils;
import pl.dormezo.mpp.superpack.imports.steps.StepFactoryImpl;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.xml.XMLValidator;

public class SuperpackImportTest {

    /**
     * One element of each step kind in a fixed order, so a list index picks a step: 9 is
     * scheduleVersion, 10 loadDomain, 12 loadParams and 20 multiLoadParams, 25 steps in all.
     * loadDomain sets no onSystemError, which lets the test see the default.
     */
    private static final String EVERY_STEP = "<mpp-pack>\n"
            + "<checkNoActiveSession message=\"busy\"/><createProfile code=\"p1\"/><setProfile profile=\"p1\"/>"
            + "<commitSession description=\"done\"/><rollBackSession/><createRegion code=\"R1\" initialVersionCode=\"1\"/>"
            + "<createVersion region=\"R1\" srcVersion=\"1\" dstVersion=\"2\"/><setVersion region=\"R1\" version=\"2\"/><resetVersions/>"
            + "<scheduleVersion region=\"R1\" version=\"2\" validFrom=\"2030-01-01T00:00:00.000+01:00\"/>"
            + "<loadDomain file=\"domain_1.zip\" removeNotInFile=\"true\"><filter><![CDATA[{profileCode=P1}]]></filter></loadDomain>"
            + "<loadFunctions file=\"f.zip\"/><loadParams file=\"p.zip\" onSystemError=\"IGNORE\"/><loadSandbox file=\"s.zip\"/>"
            + "<loadRegions file=\"r.zip\" dontOverrideVersions=\"true\"/><loadRolesAndRights file=\"rr.zip\"/><loadUsers file=\"u.zip\"/>"
            + "<loadTags file=\"t.zip\"/><deleteFunctions file=\"df.zip\" leftSelected=\"false\"/><deleteParams file=\"dp.zip\"/>"
            + "<multiLoadParams files=\"a.zip,b.zip\" versions=\"2,3\">"
            + "<filter><![CDATA[{p}multiloadRegion=R1,multiloadVersions=[[fromVersion=1;toVersion=2]]]]></filter></multiLoadParams>"
            + "<multiLoadFunctions files=\"c.zip\" versions=\"2\"/><multiLoadDomain files=\"d.zip\" versions=\"2\"/>"
            + "<setOnSystemErrorOnPack defaultValue=\"STOP\"/><setOnBusinessErrorOnPack defaultValue=\"IGNORE\"/>\n"
            + "</mpp-pack>";

    private Path dir;

    @Before
    public void createDir() throws Exception {
        dir = Files.createTempDirectory("superpack-test");
    }

    @After
    public void deleteDir() throws Exception {
        FileUtils.deleteDirectory(dir.toFile());
    }

    @Test
    public void packIsValidatedAndReadIntoMppPackAndTheFactoryBuildsAnExecutorForEachStep() throws Exception {
        XMLValidator.validate(new ByteArrayInputStream(EVERY_STEP.getBytes(StandardCharsets.UTF_8)), SuperpackFile.CONFIG_XSD);

        List<java.io.Serializable> steps = JAXB.unmarshal(new StringReader(EVERY_STEP), MppPack.class)
                .getCheckNoActiveSessionOrCreateProfileOrSetProfile();
        // The pack holds one element per nested class of MppPack, so equal counts show the pack
        // reaches every step type the binding declares.
        assertEquals(MppPack.class.getClasses().length, steps.size());
        MppPack.LoadDomain loadDomain = (MppPack.LoadDomain) steps.get(10);
        assertEquals("domain_1.zip", loadDomain.getFile());
        assertTrue(loadDomain.isRemoveNotInFile());
        assertEquals("{profileCode=P1}", loadDomain.getFilter());
        // No onSystemError attribute was given on loadDomain, so STOP here comes from the default,
        // not from the XML.
        assertEquals(ErrorType.STOP, loadDomain.getOnSystemError());
        assertEquals(ErrorType.IGNORE, ((MppPack.LoadParams) steps.get(12)).getOnSystemError());
        MppPack.MultiLoadParams multi = (MppPack.MultiLoadParams) steps.get(20);
        // The region is taken out of the filter text: R1 from multiloadRegion=R1, ahead of the
        // version list.
        assertEquals("R1", PackUtils.getMultiLoadRegion(multi.getFilter()));
        assertEquals(2030, ((MppPack.ScheduleVersion) steps.get(9)).getValidFrom().getYear());

        // Null services are enough because getStep only builds executors and none of them runs
        // here.
        StepFactoryImpl factory = new StepFactoryImpl(null, null, null, null);
        // The DOM is read from a file written to the temp directory. Its child list also holds the
        // whitespace text nodes between elements, which the node-type check skips.
        NodeList nodes = XMLTools.getDocument(write("pack.xml", EVERY_STEP).toString()).getDocumentElement().getChildNodes();
        int built = 0;
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                String step = nodes.item(i).getNodeName();
                String executor = factory.getStep(step).getClass().getSimpleName();
                // The executor class name must match the element name once case is ignored.
                // LoadParametersStepExecutor lowercases to loadparametersstepexecutor, loses
                // stepexecutor to give loadparameters, and the replace turns that into loadparams,
                // equal to loadParams lowercased.
                assertEquals(step.toLowerCase(), executor.toLowerCase().replace("stepexecutor", "").replace("parameters", "params"));
                built++;
            }
        }
        // Every JAXB step also got an executor, so the two readings of the pack agree in count.
        assertEquals(steps.size(), built);
    }

    @Test
    public void packRunsWithItsPropertyValuesAndPackDefaultsUntilAStepStopsIt() throws Exception {
        // The property msg is substituted into both messages. Because the proxied service always
        // reports an open session, both checks fail: the first under the pack default IGNORE, the
        // second under its own STOP.
        String pack = "<mpp-pack>\n"
                + "<properties><property code=\"msg\" label=\"Message\" type=\"TEXT\" format=\".+\" formatValidationMsg=\"not empty\"/></properties>\n"
                + "<setOnSystemErrorOnPack defaultValue=\"STOP\"/>\n"
                + "<setOnBusinessErrorOnPack defaultValue=\"IGNORE\"/>\n"
                + "<checkNoActiveSession message=\"${msg}\"/>\n"
                + "<checkNoActiveSession message=\"still ${msg}\" onBusinessError=\"STOP\"/>\n"
                + "<commitSession description=\"never run\"/>\n"
                + "</mpp-pack>";
        TestImporter importer = new TestImporter(zip(pack));

        importer.importSuperpack();

        assertEquals("msg", importer.properties.get(0).getCode());
        PackImportStatus status = importer.nodes.getImportStatus();
        // Five steps are counted, because the properties block is not a step. Four are executed
        // because the second check stops the pack before commitSession.
        assertEquals(5, status.getHowManySteps());
        assertEquals(4, status.getHowManyExecuted());
        // The STOP surfaces as a PackImportException, which TestImporter.execute records as an
        // interruption by the system with the exception message. Here that is the second check's
        // text after substitution.
        assertTrue(status.isInterruptedBySystem());
        assertTrue(status.getSystemMessage(), status.getSystemMessage().contains("still a session is open"));
        List<PackImportStatus.StepStatus> steps = status.getStatuses();
        // Indices 0 and 1 are the two default setters, which must succeed for their defaults to
        // apply.
        assertTrue(steps.get(0).isSucceed() && steps.get(1).isSucceed());
        // the pack default IGNORE let the first check record its problem and go on
        assertEquals("checkNoActiveSession", steps.get(2).getStepName());
        assertEquals("a session is open", steps.get(2).getProblemsString());
        // The check that stopped the pack is recorded as failed.
        assertFalse(steps.get(3).isSucceed());
    }

    @Test
    public void packAgainstTheSchemaIsRejectedBeforeAnyStepRuns() throws Exception {
        // checkNoActiveSession lacks its message attribute and dropEverything is no step at all,
        // so schema validation must fail.
        TestImporter importer = new TestImporter(zip("<mpp-pack><checkNoActiveSession/><dropEverything/></mpp-pack>"));

        importer.importSuperpack();

        // The report arrives through presentProblemMessageAndStop or presentPropertiesErrors and
        // names the missing attribute. nodes stays null because execute was never called.
        assertTrue(importer.problem, importer.problem.contains("message"));
        assertNull(importer.nodes);
    }

    /**
     * Packs the XML as the single entry named SuperpackFile.CONFIG_FILE in pack.zip, overwriting
     * any earlier pack.zip in the directory. Returns the zip's path for SuperpackFile.
     */
    private String zip(String packXml) throws Exception {
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry(SuperpackFile.CONFIG_FILE));
            out.write(packXml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toString();
    }

    private Path write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fills in the callbacks of AbstractSuperpackImporter without any window. It records the
     * properties, problems and PackNodes it is given, so tests can read what happened after
     * importSuperpack returns.
     */
    private static final class TestImporter extends AbstractSuperpackImporter {
        private List<Properties.Property> properties;
        private PackNodes nodes;
        private String problem;

        private TestImporter(String uploadedFile) {
            super(new SuperpackFile(uploadedFile), serviceProvider());
        }

        private static ServiceProvider serviceProvider() {
            // The handler returns true only for isActiveSession and false for every other call, so
            // every session check meets an open session.
            RegionService regionService = (RegionService) Proxy.newProxyInstance(RegionService.class.getClassLoader(),
                    new Class<?>[]{RegionService.class}, (proxy, method, args) -> "isActiveSession".equals(method.getName()));
            // Every ServiceProvider method answers with the same RegionService proxy.
            return (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                    new Class<?>[]{ServiceProvider.class}, (proxy, method, args) -> regionService);
        }

        @Override
        public void presentProblemMessageAndStop(String message) {
            problem = message;
        }

        @Override
        public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController controller) {
            // Plays the user's part in the window: sets the first property, writes the values into
            // the pack config (which must succeed), then runs the pack at once inside this call.
            this.properties = properties;
            properties.get(0).setPropertyValue("a session is open");
            assertTrue(controller.replacePropertiesInConfig());
            processPack();
        }

        @Override
        public void presentPropertiesErrors(List<String> problems) {
            problem = problems.toString();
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
            // Keeps the nodes for the test. It turns a PackImportException into a system
            // interruption on the status, so the run ends normally instead of throwing out of
            // importSuperpack.
            nodes = packNodes;
            try {
                packNodes.execute(superpackFile);
            } catch (PackImportException e) {
                packNodes.setInteruptedBySystem(e.getMessage());
            }
        }
    }
}
