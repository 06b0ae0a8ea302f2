/*
 * Drives the function screens' backend operations end to end. It covers creating and editing Rhino
 * and Groovy functions, running them in the tester, filtered listing, cloning, renaming, deleting,
 * tagging, and an Excel export and import round trip. Most calls go through inSession, which runs
 * the action as a given user with that user's work session bound to SessionManager and unbinds it
 * in a finally block, so changes land in a session and become visible through PerspectiveProvider.
 * Each test uses its own user and code prefix (f1 to f6), so one test's data never matches another
 * test's filters.
 */
package pl.dormezo.mpp.mp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.exports.processor.ExcelFunctionToFileProcessor;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.superpack.imports.function.FunctionDeserializer;

/**
 * The jobs of the function screens, run on the program's backend as the screens call it.
 */
public class FunctionJobsTest extends BackendTest {

    @Autowired
    private FunctionManager functions;
    @Autowired
    private MpService mpService;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private List<TestInvoker> testInvokers;
    @Autowired
    private CategoryManagementService categories;
    @Autowired
    private FunctionImportFacade imports;

    @Test
    public void editedRhinoAndGroovyFunctionsRunInTheTester() {
        // The stored body subtracts and the edit below changes it to add, so a tester result of 5
        // proves the edited version runs.
        int add = inSession("fa", () -> functions.createOrUpdateFunction(function("f1.add", new RhinoFunctionDto(), "return a - b;")));
        inSession("fa", () -> functions.createOrUpdateFunction(function("f1.mul", new GroovyFunctionDto(), "return a * b")));

        FunctionDto edited = functions.getFunction(add).copy();
        ((RhinoFunctionDto) edited.getImpl()).setBody("return a + b;");
        // Saving the edited copy returns the same id, so an edit updates the function rather than
        // adding one.
        assertEquals(add, (int) inSession("fa", () -> functions.createOrUpdateFunction(edited)));

        // The script calls both functions with null first and then 2 and 3: add gives 5 and mul
        // gives 6, and the two results are joined by "|".
        assertEquals(Arrays.asList("5|6"), Arrays.asList(
                run("fa", FunctionType.RHINO, "log.info(mpp.call('f1.add', null, 2, 3) + '|' + mpp.call('f1.mul', null, 2, 3))")));
        // When called from Groovy, the Rhino result is printed as 5.0 and the Groovy one as 6, and
        // the assertion fixes that formatting.
        assertEquals(Arrays.asList("5.0|6"), Arrays.asList(
                run("fa", FunctionType.GROOVY, "log.info(mpp.call('f1.add', null, 2, 3) + '|' + mpp.call('f1.mul', null, 2, 3))")));
    }

    @Test
    public void listingFiltersByCodeTypeTagAndBody() {
        CategoryDto tag = tag("f2tag");
        inSession("fb", () -> {
            functions.createOrUpdateFunction(function("f2.one", new RhinoFunctionDto(), "return 1;"));
            FunctionDto two = function("f2.two", new GroovyFunctionDto(), "return 2");
            two.addCategory(tag);
            functions.createOrUpdateFunction(two);
            return null;
        });

        // The code filter "f2" matches both functions, and codes sorts the result so the order
        // does not depend on the listing.
        assertEquals(Arrays.asList("f2.one", "f2.two"), codes("fb", new FunctionFilter("f2")));
        // Each narrowing keeps one function: only f2.two is Groovy and tagged, and only f2.one's
        // body contains "return 1".
        assertEquals(Arrays.asList("f2.two"), codes("fb", new FunctionFilter("f2").withType("groovy")));
        assertEquals(Arrays.asList("f2.two"), codes("fb", new FunctionFilter("f2").withCategories("f2tag")));
        assertEquals(Arrays.asList("f2.one"), codes("fb", new FunctionFilter("f2").withBody("return 1")));
    }

    @Test
    public void cloneChangeCodeHistoryAndDelete() {
        int id = inSession("fc", () -> functions.createOrUpdateFunction(function("f3.fun", new RhinoFunctionDto(), "return 3;")));
        FunctionDto clone = functions.getFunction(id).copy();
        clone.setName("f3.clone");
        // With the id reset to 0 and a new name, the save is expected to create the clone as a
        // separate function.
        clone.setId(0);
        int cloneId = inSession("fc", () -> functions.createOrUpdateFunction(clone));
        inSession("fc", () -> {
            // After the rename the old code f3.fun no longer resolves, while f3.moved does.
            functions.changeName(id, "f3.moved");
            return null;
        });

        assertEquals("return 3;", ((RhinoFunctionDto) functions.getFunction(cloneId).getImpl()).getBody());
        assertNull(inSession("fc", () -> perspective.getFunction("f3.fun")));
        int moved = inSession("fc", () -> perspective.getFunction("f3.moved").getId());
        // The history is looked up under the new code, in the first page of ten, and holds one
        // entry.
        assertEquals(1, sessions.findHistoryOfElement("f3.moved", MpElementType.FUNCTION, new PageRequest(0, 10)).size());

        inSession("fc", () -> {
            // After the function is marked for deletion in the session, the perspective no longer
            // returns it.
            functions.markFunctionToDelete(moved);
            return null;
        });
        assertNull(inSession("fc", () -> perspective.getFunction("f3.moved")));
    }

    @Test
    public void newFunctionUnderACodeInUseOverwritesIt() {
        inSession("ff", () -> functions.createOrUpdateFunction(function("f6.fun", new RhinoFunctionDto(), "return 6;")));
        // A second new DTO with the same code and no id replaces the first in the perspective
        // rather than failing.
        inSession("ff", () -> functions.createOrUpdateFunction(function("f6.fun", new RhinoFunctionDto(), "return 7;")));

        FunctionDto visible = inSession("ff", () -> perspective.getFunction("f6.fun"));
        assertEquals("return 7;", ((RhinoFunctionDto) visible.getImpl()).getBody());
    }

    @Test
    public void tagsAreAssignedToSelectedFunctions() {
        CategoryDto tag = tag("f4tag");
        int id = inSession("fd", () -> functions.createOrUpdateFunction(function("f4.fun", new RhinoFunctionDto(), "return 4;")));

        inSession("fd", () -> {
            // Only the list of function ids and the tag set are given; the remaining arguments are
            // null or empty.
            categories.changeCategories(MpElementType.FUNCTION, Arrays.asList(id), Collections.singleton(tag), null,
                    Collections.emptyMap(), null);
            return null;
        });

        assertEquals(Arrays.asList("f4.fun"), codes("fd", new FunctionFilter("f4").withCategories("f4tag")));
    }

    @Test
    public void functionsExportedToExcelAreImportedBack() throws Exception {
        CategoryDto tag = tag("f5tag");
        FunctionDto form = function("f5.fun", new RhinoFunctionDto(), "return 5;");
        form.addCategory(tag);
        int id = inSession("admin", () -> functions.createOrUpdateFunction(form));
        File dir = Files.createTempDirectory("f5").toFile();
        // The processor loads each function through getFunction, writes report files into dir, and
        // returns their names relative to dir.
        List<String> files = new ExcelFunctionToFileProcessor(Arrays.asList(id), functions::getFunction)
                .createReportAsFile(dir.getPath() + File.separator, new FakeProgressListener());
        File zip = new File(dir, "f5.zip");
        // The files are packed into a zip because FunctionDeserializer reads from a ZipFile.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String file : files) {
                out.putNextEntry(new ZipEntry(file));
                out.write(Files.readAllBytes(new File(dir, file).toPath()));
            }
        }
        // The body is changed to "return 6;" after the export, so finding "return 5;" after the
        // import shows that the file's version wins.
        FunctionDto changed = functions.getFunction(id).copy();
        changed.getImpl().setBody("return 6;");
        inSession("admin", () -> functions.createOrUpdateFunction(changed));

        Map<String, FunctionDto> read;
        try (ZipFile in = new ZipFile(zip)) {
            // The active categories are passed so that f5tag in the file can be matched to the
            // stored tag; the first two inputs are empty lists.
            read = new FunctionDeserializer(Collections.emptyList(), Collections.emptyList(), categories.getAllActiveCategories())
                    .deserialize(in, new ImportStatus());
        }
        // an import needs the right to write functions, which the seeded administrator has
        inSession("admin", () -> imports.importFunctions(read.values()));

        FunctionDto imported = inSession("admin", () -> perspective.getFunction("f5.fun"));
        assertEquals("return 5;", ((RhinoFunctionDto) imported.getImpl()).getBody());
        // The tag survives the round trip and is matched by name.
        assertEquals(Arrays.asList("f5tag"), imported.getCategories().stream().map(CategoryDto::getName).collect(Collectors.toList()));
    }

    private String[] run(String user, FunctionType type, String script) {
        // Takes the first invoker of the requested type; get fails the test if none is registered.
        TestInvoker invoker = testInvokers.stream().filter(i -> i.getType() == type).findFirst().get();
        // Each output line is cut after its first "]" and trimmed, so only the text after that
        // point is compared.
        return as(user, () -> invoker.invoke(script)).getOutput().stream()
                .map(line -> line.substring(line.indexOf(']') + 1).trim()).toArray(String[]::new);
    }

    private CategoryDto tag(String name) {
        // The tag is saved through the category service, so it exists before any function refers
        // to it.
        CategoryDto tag = new CategoryDto();
        tag.setName(name);
        categories.add(tag);
        return tag;
    }

    private List<String> codes(String user, FunctionFilter filter) {
        // Reads one page of up to 100 functions and sorts their codes, which gives a stable
        // comparison.
        return inSession(user, () -> mpService.findFunctions(filter, new PageRequest(0, 100))).stream()
                .map(FunctionDto::getCode).sorted().collect(Collectors.toList());
    }

    private static FunctionDto function(String code, FunctionImplDto impl, String body) {
        FunctionDto function = new FunctionDto();
        function.setName(code);
        // The type string follows the implementation class: "groovy" for GroovyFunctionDto and
        // "rhino" for anything else.
        function.setType(impl instanceof GroovyFunctionDto ? "groovy" : "rhino");
        // Every test function takes the default context argument first and then Integer a and b,
        // matching tester calls that pass null before 2 and 3.
        List<FunctionFormalArgumentDto> arguments = Arrays.asList(FunctionFormalArgumentDto.newDefaultContext(),
                new FunctionFormalArgumentDto(Integer.class, "a"), new FunctionFormalArgumentDto(Integer.class, "b"));
        // setArguments is called on the concrete class, and anything that is not Groovy is cast to
        // RhinoFunctionDto.
        if (impl instanceof GroovyFunctionDto) {
            ((GroovyFunctionDto) impl).setArguments(arguments);
        } else {
            ((RhinoFunctionDto) impl).setArguments(arguments);
        }
        impl.setBody(body);
        function.setImpl(impl);
        return function;
    }

    /**
     * As the user, with the user's work session (opened when needed) bound, as the screens do.
     */
    private <T> T inSession(String user, Supplier<T> action) {
        return as(user, () -> {
            // The session is bound inside as, so it belongs to the user the action runs as.
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                return action.get();
            } finally {
                // Unbinding in finally keeps a failing action from leaving the session bound for
                // later calls.
                SessionManager.unbind();
            }
        });
    }
}
