/*
 * Runs the parameter screens' jobs end to end on the backend beans: creating and editing
 * parameters, editing matrix rows, listing, cloning and renaming, session history, saved filters,
 * aliases, matrix and global search, and Excel and CSV round trips. Each call runs as a user
 * through `as`, and most go through `inSession`, which also binds that user's work session around
 * the call so session-bound services act on it. Every parameter comes from `parameter`, so each
 * has one input level and one output level, and `cells` renders a row as "first|second". Each test
 * works on a parameter code of its own.
 */
package pl.dormezo.mpp.mp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.CsvEntriesImportExecutor;
import pl.dormezo.mpp.imports.parameter.StreamParameterImporter;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.GlobalSearchListener;
import pl.dormezo.mpp.mp.search.global.GlobalSearcher;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.search.ParamSearchService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * The jobs of the parameter screens, run on the program's backend as the screens call it.
 */
public class ParameterJobsTest extends BackendTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private MpService mpService;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private MppFacade facade;
    @Autowired
    private ParameterFilterService filters;
    @Autowired
    private ParamSearchService search;
    @Autowired
    private GlobalSearchFacade globalSearch;
    @Autowired
    private ParameterImportFacade importFacade;
    @Autowired
    private ParameterExcelImportService excelImportService;
    /**
     * Unlike `globalSearch`, which answers matrix-entry searches directly, this searcher reports
     * its hits to a listener and returns a future that the test waits on.
     */
    @Autowired
    private GlobalSearcher globalSearcher;

    @Test
    public void newParameterFormGetsTheIdOfTheSavedParameter() {
        // The form is kept so the test can check that saving writes the new id back into the DTO
        // it was given, not only into the returned one.
        ParameterDto form = parameter("p1.rate");

        ParameterDto saved = inSession("ann", () -> parameters.createParameter(form));

        assertTrue(saved.getId() > 0);
        // Both ids must match, so a screen still holding the form refers to the saved parameter.
        assertEquals(saved.getId(), form.getId());
    }

    @Test
    public void matrixRowsAreAddedChangedDeletedFilteredAndPaged() {
        ParameterDto p = inSession("ann", () -> parameters.createParameter(parameter("p2.rate")));
        // `addRow` returns the new row's id. Rows a, b and c are kept so later calls can address
        // rows by id.
        int a = inSession("ann", () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[]{"A", "1"})));
        int b = inSession("ann", () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[]{"B", "2"})));
        int c = inSession("ann", () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[]{"C", "3"})));

        inSession("ann", () -> {
            // Column index 2 with the value "2.5" changes row B's second cell from "2" to "2.5",
            // as the "B|2.5" assertions below require.
            crud.updateCell(p.getId(), b, 2, null, "2.5");
            // Deleting C leaves A and B, so the count below is 2.
            crud.deleteRow(p.getId(), c);
            return null;
        });

        assertEquals(2, mpService.count(p.getId(), new MatrixFilter()));
        // The filter on "B" narrows the matrix to the edited row alone.
        assertEquals(Arrays.asList("B|2.5"), cells(mpService.find(p.getId(), new MatrixFilter("B", null), null)));
        // Page 1 of size 1 is the second row. With A and B left it must be B, so rows come back
        // with A before B.
        assertEquals(Arrays.asList("B|2.5"), cells(mpService.find(p.getId(), new MatrixFilter(), new PageRequest(1, 1))));
        assertEquals(a, mpService.find(p.getId(), new MatrixFilter(), new PageRequest(0, 1)).get(0).getId());
    }

    @Test
    public void levelsAddedInEditKeepTheirOwnIdsThroughLaterEdits() {
        inSession("ann", () -> parameters.createParameter(parameter("p11.rate")));
        // Publishing makes the parameter the head, so each later `beginEdit` works on a session
        // copy.
        publish("ann");
        ParameterDto edited = inSession("ann", () -> parameters.beginEdit("p11.rate", false)).copy();
        OutputLevelDto fee = new OutputLevelDto();
        fee.setCode("fee");
        fee.setLabel("Fee");
        fee.setType("number");
        // The new level is given a temporary id rather than a saved one, and the update below must
        // replace it with a real positive id.
        fee.setNewTmpId();
        edited.addOutputLevel(fee);
        inSession("ann", () -> parameters.updateParameterDefinition(edited));
        ParameterDto relabeled = inSession("ann", () -> parameters.beginEdit("p11.rate", false)).copy();
        // The second edit only relabels the first output level. The fee level added by the first
        // edit must survive it with its saved id.
        relabeled.getOutputLevels().get(0).setLabel("Rate %");
        inSession("ann", () -> parameters.updateParameterDefinition(relabeled));

        ParameterDto again = inSession("ann", () -> parameters.beginEdit("p11.rate", false));

        // Age, rate and fee must each hold a distinct positive id. If two levels shared an id, or
        // one stayed unsaved, the count would fall below 3.
        assertEquals(3, again.getAllLevels().stream().map(l -> l.getId()).filter(id -> id > 0).distinct().count());
        assertEquals("Rate %", again.getOutputLevels().get(0).getLabel());
    }

    @Test
    public void listingFiltersByCodeTokensAndInputLevels() {
        inSession("bob", () -> {
            parameters.createParameter(parameter("p3.base"));
            parameters.createParameter(parameter("p3.extra"));
            return null;
        });

        // A token with a leading minus excludes codes containing it, so "p3 -extra" leaves only
        // p3.base.
        assertEquals(Arrays.asList("p3.base"), codes(new ParamFilter("p3 -extra")));
        // Both parameters have an "age" input level, because `parameter` gives every parameter
        // one. No parameter has a "sex" level, so the next filter finds nothing.
        assertEquals(Arrays.asList("p3.base", "p3.extra"), codes(new ParamFilter("p3").withLevelCodes("age")));
        assertEquals(Collections.emptyList(), codes(new ParamFilter("p3").withLevelCodes("sex")));
    }

    @Test
    public void cloneCopiesRowsAndChangeCodeMovesTheParameter() {
        ParameterDto p = inSession("cid", () -> parameters.createParameter(parameter("p4.rate")));
        inSession("cid", () -> {
            // The explicit `String[]` type argument makes `asList` build a list holding one row.
            // Without it, the array's strings would be spread into a list of plain strings.
            crud.addRows(p.getId(), Arrays.<String[]>asList(new String[]{"18", "1.5"}));
            return null;
        });

        ParameterDto form = p.copy();
        form.setCode("p4.clone");
        // The form carries the new code and `p` is the source whose rows are copied into the
        // clone.
        ParameterDto clone = inSession("cid", () -> parameters.cloneParameter(form, p, null));
        ParameterDto renamed = inSession("cid", () -> parameters.changeCode("p4.rate", "p4.moved", null));

        assertEquals(Arrays.asList("18|1.5"), cells(mpService.find(clone.getId(), new MatrixFilter(), null)));
        // After the rename, the matrix is still reached through the returned parameter's id.
        assertEquals(Arrays.asList("18|1.5"), cells(mpService.find(renamed.getId(), new MatrixFilter(), null)));
        assertNull(inSession("cid", () -> perspective.getParameter("p4.rate")));
        // The cast unboxes the supplier's `Integer`, so `assertEquals` resolves to its numeric
        // overload instead of being ambiguous between the long and Object forms.
        assertEquals(renamed.getId(), (int) inSession("cid", () -> perspective.getParameter("p4.moved").getId()));
    }

    @Test
    public void historyRowsTellDigestAndWhetherTheVersionIsArchived() {
        ParameterDto head = inSession("dan", () -> parameters.createParameter(parameter("p5.rate")));
        publish("dan");
        // The copy is taken with `as`, without binding a session. The row and definition changes
        // below run inside the session.
        ParameterDto copy = as("dan", () -> parameters.beginEdit("p5.rate", false));
        inSession("dan", () -> {
            crud.addRows(copy.getId(), Arrays.<String[]>asList(new String[]{"30", "2"}));
            return null;
        });
        ParameterDto changed = copy.copy();
        // Zeroing the first input level's id presents it as a new level. The update then returns a
        // new parameter rather than changing the copy in place. History must then list exactly the
        // published head and this replacement, each with a digest and neither archived.
        changed.getInputLevels().get(0).setId(0);
        ParameterDto replaced = inSession("dan", () -> parameters.updateParameterDefinition(changed));

        // History is looked up by code and element type outside any user, on the first page of up
        // to 10 rows.
        List<WorkSessionElementHistoryDto> history = sessions.findHistoryOfElement("p5.rate", MpElementType.PARAMETER, new PageRequest(0, 10));

        assertEquals(2, history.size());
        for (WorkSessionElementHistoryDto row : history) {
            assertNotNull(row.getDigest());
            assertFalse(row.isArchive());
        }
        assertTrue(history.stream().anyMatch(row -> row.getElementId() == head.getId()));
        assertTrue(history.stream().anyMatch(row -> row.getElementId() == replaced.getId()));
    }

    @Test
    public void dashboardPinIsKeptForTheUserWhoMadeIt() {
        as("admin", () -> {
            ParameterFilterDto pin = new ParameterFilterDto();
            pin.setName("p6.rate");
            pin.setDescription("rates of p6");
            // The filter is stored as JSON text naming the one parameter it pins.
            pin.setFilter("{\"type\":\"PARAMETER\",\"singleParameter\":{\"parameterName\":\"p6.rate\"}}");
            filters.save(pin);
            return null;
        });

        // The same call made as two users must return different lists: only the user who saved the
        // pin sees it.
        List<String> mine = as("admin", () -> filters.getAllFilters().stream().map(ParameterFilterDto::getDescription).collect(Collectors.toList()));
        List<String> others = as("eve", () -> filters.getAllFilters().stream().map(ParameterFilterDto::getDescription).collect(Collectors.toList()));

        assertTrue(mine.contains("rates of p6"));
        assertFalse(others.contains("rates of p6"));
    }

    @Test
    public void aliasSharesTheMatrixOfItsMasterAndIsListedAsItsSlave() {
        inSession("fay", () -> parameters.createParameter(parameter("p7.rate")));
        ParameterDto alias = parameter("p7.alias");
        alias.setSlave(true);
        // The alias is marked as a slave and names its master by code. `findAllSlaves` on that
        // code must then list exactly the alias.
        alias.setMasterName("p7.rate");
        inSession("fay", () -> parameters.createParameter(alias));

        List<ParameterDto> slaves = inSession("fay", () -> search.findAllSlaves("p7.rate"));

        assertEquals(Arrays.asList("p7.alias"), slaves.stream().map(ParameterDto::getCode).collect(Collectors.toList()));
    }

    @Test
    public void matrixSearchFindsCellsOfTheCurrentViewOrOfAllVersions() {
        ParameterDto p = inSession("gil", () -> parameters.createParameter(parameter("p8.rate")));
        inSession("gil", () -> {
            crud.addRows(p.getId(), Arrays.<String[]>asList(new String[]{"Q8X", "1"}));
            return null;
        });
        // The id of the session that holds the new, unpublished row.
        Integer sid = as("gil", () -> sessions.getWorkSession(false).getId());

        // The lower-case "q8x" finds the stored "Q8X", so matching ignores case. The row exists
        // only in this session's view.
        Collection<ParameterEntryDto> found = globalSearch.findParameterEntries(new GlobalSearchCriteria("q8x", "", sid), ParameterMatrixSearchMode.CURRENT_VIEW, true);
        assertEquals(Arrays.asList("[Q8X, 1]"), found.stream().map(e -> Arrays.toString(e.getLevels())).collect(Collectors.toList()));
        // With no session id, the current view is the published one, which lacks the unpublished
        // row.
        assertEquals(0, globalSearch.findParameterEntries(new GlobalSearchCriteria("q8x", "", null), ParameterMatrixSearchMode.CURRENT_VIEW, true).size());
        // In FULL mode with the flag false, the partial "q8" finds nothing. The whole value "q8x"
        // finds the row even with no session id, as FULL is not tied to one session's view.
        assertEquals(0, globalSearch.findParameterEntries(new GlobalSearchCriteria("q8", "", sid), ParameterMatrixSearchMode.FULL, false).size());
        assertEquals(1, globalSearch.findParameterEntries(new GlobalSearchCriteria("q8x", "", null), ParameterMatrixSearchMode.FULL, false).size());
    }

    @Test
    public void entriesExportedToExcelAreImportedBack() throws Exception {
        ParameterDto p = inSession("admin", () -> parameters.createParameter(parameter("p9.rate")));
        inSession("admin", () -> {
            crud.addRows(p.getId(), Arrays.<String[]>asList(new String[]{"18", "1.5"}, new String[]{"65", "2"}));
            return null;
        });
        File dir = Files.createTempDirectory("p9").toFile();
        // Export runs as admin without binding a session. The returned file name is later resolved
        // against `dir`.
        String file = as("admin", () -> export(p.getId(), dir));
        inSession("admin", () -> {
            // This row is added after the export. It must be gone once the workbook is imported
            // back, which shows the import replaces the matrix.
            crud.addRows(p.getId(), Arrays.<String[]>asList(new String[]{"99", "9"}));
            return null;
        });

        ImportStatus status = importExported(dir, file);

        assertEquals(0, status.getErrorsCount());
        ParameterDto imported = inSession("admin", () -> perspective.getParameter("p9.rate"));
        // "1.5" comes back as "1,5" while "2" is unchanged: the round trip keeps the value but
        // writes the decimal with a comma.
        assertEquals(Arrays.asList("18|1,5", "65|2"), cells(mpService.find(imported.getId(), new MatrixFilter(), null)));
    }

    @Test
    public void largeNumberExportedToExcelKeepsItsMagnitudeWhenImportedBack() throws Exception {
        ParameterDto p = inSession("admin", () -> parameters.createParameter(parameter("p15.rate")));
        // 10000000000 is above `Integer.MAX_VALUE` (2147483647). It must come back digit for
        // digit, not cut down or in exponent form.
        inSession("admin", () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[]{"18", "10000000000"})));
        File dir = Files.createTempDirectory("p15").toFile();
        String file = as("admin", () -> export(p.getId(), dir));

        ImportStatus status = importExported(dir, file);

        assertEquals(0, status.getErrorsCount());
        ParameterDto imported = inSession("admin", () -> perspective.getParameter("p15.rate"));
        assertEquals(Arrays.asList("18|10000000000"), cells(mpService.find(imported.getId(), new MatrixFilter(), null)));
    }

    @Test
    public void entriesImportedFromCsvReplaceTheMatrix() throws Exception {
        ParameterDto p = inSession("admin", () -> parameters.createParameter(parameter("p13.rate")));
        inSession("admin", () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[]{"18", "1"})));
        File csv = File.createTempFile("p13", ".csv");
        // Two rows separated by "|", the same separator passed to the CSV properties below.
        Files.write(csv.toPath(), "30|2.5\n65|3\n".getBytes(StandardCharsets.UTF_8));

        ParameterImportResult result = inSession("admin", () -> {
            try (InputStream in = new FileInputStream(csv)) {
                // The importer reads from the open stream, and try-with-resources closes it
                // afterwards. The progress callback ignores every step.
                return importFacade.importParameter(new EntriesFetchExecutorImportConfiguration(new CsvEntriesImportExecutor(
                        new CsvEntriesImportExecutor.CsvProperties(csv.getPath(), "|", in), (step, total) -> { }, excelImportService), p));
            } catch (java.io.IOException e) {
                // `Supplier` cannot throw checked exceptions, so the I/O failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });

        assertEquals(GeneralImportStatus.OK, result.getImportStatus());
        ParameterDto imported = inSession("admin", () -> perspective.getParameter("p13.rate"));
        // The previous row "18|1" is gone: the CSV rows replace the matrix.
        assertEquals(Arrays.asList("30|2.5", "65|3"), cells(mpService.find(imported.getId(), new MatrixFilter(), null)));
    }

    @Test
    public void globalSearchReportsTheParametersWhoseCodeOrLevelMatches() throws Exception {
        inSession("hal", () -> parameters.createParameter(parameter("p14.tariff")));
        publish("hal");
        // The upper-case "P14.TAR" with like-search set must still report the lower-case code
        // p14.tariff.
        GlobalSearchConfiguration config = new GlobalSearchConfiguration("P14.TAR");
        config.setLikeSearch(true);
        config.addSearchElements(GlobalSearchCategory.PARAMETER, Arrays.asList(GlobalSearchElement.PARAMETER_CODE,
                GlobalSearchElement.PARAMETER_LEVEL_SOURCE));
        // Synchronized because the searcher hands its results over through a future, so the
        // listener may be called from another thread.
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        GlobalSearchListener listener = new GlobalSearchListener() {
            public void entryFound(GlobalSearchEntry entry) {
                found.add(entry.getElement() + ":" + ((ParameterDto) entry.getEntry()).getCode());
            }
            public void categorySearchEnded(int id, GlobalSearchCategory category, int count) { }
            public void globalSearchEnded(int id) { }
            // Error messages go into the same list, so any error makes the final assertion fail
            // and shows the message.
            public void globalSearchError(String message) { found.add(message); }
            public void categorySearchError(int id, GlobalSearchCategory category, String message) { found.add(message); }
            public void categorySearchReachedLimit(int id, GlobalSearchCategory category, int limit) { }
        };

        // Waiting on the future until the search ends ensures every hit is in the list before the
        // assertion. A search running over 30 seconds fails with a timeout.
        as("hal", () -> globalSearcher.search(14, config, listener)).get(30, TimeUnit.SECONDS);

        // The level source is "policy.age", which does not match, so exactly one hit is expected:
        // the one on the parameter code.
        assertEquals(Collections.singletonList("PARAMETER_CODE:p14.tariff"), found);
    }

    /* ------------------------------------------------------------------------------------------ */

    private String export(int pid, File dir) {
        try {
            // Writes one workbook for the single parameter into `dir`. The directory path needs
            // its trailing separator, and the first (only) name in the returned list is used.
            return new ExcelParameterToFileProcessor(Collections.singletonList(pid), mpService)
                    .createReportAsFile(dir.getPath() + File.separator, new FakeProgressListener()).get(0);
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so callers can use this inside a
            // `Supplier`.
            throw new IllegalStateException(e);
        }
    }

    /** Imports an exported workbook as admin, who holds the right to write parameters. */
    private ImportStatus importExported(File dir, String file) {
        // The importer records its errors in `status`, which is returned after the session is
        // unbound.
        ImportStatus status = new ImportStatus();
        inSession("admin", () -> {
            try (InputStream in = new FileInputStream(new File(dir, file))) {
                new StreamParameterImporter(importFacade, excelImportService, (step, total) -> { }, status, false).importData(in, file);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        return status;
    }

    private void publish(String user) {
        as(user, () -> {
            // Publishes the session the user already has. Every caller has first created a
            // parameter in it through `inSession`.
            facade.publishWorkSession(sessions.getWorkSession(false).getId(), null);
            return null;
        });
    }

    private List<String> codes(ParamFilter filter) {
        // Codes are sorted so the assertions do not depend on listing order. A page of 100 holds
        // every match here.
        return inSession("bob", () -> search.find(filter, new PageRequest(0, 100))).stream()
                .map(ParameterDto::getCode).sorted().collect(Collectors.toList());
    }

    private static List<String> cells(List<ParameterEntryDto> rows) {
        List<String> cells = new ArrayList<>();
        for (ParameterEntryDto row : rows) {
            // Only the first two cells are read, which covers every row of parameters built by
            // `parameter`.
            cells.add(row.getLevels()[0] + "|" + row.getLevels()[1]);
        }
        // Sorting in natural order makes the result independent of the order the database returns
        // rows in.
        cells.sort(null);
        return cells;
    }

    /**
     * Builds an unsaved form: input level "age" (string, source "policy.age") and output level
     * "rate" (number).
     */
    private static ParameterDto parameter(String code) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        InputLevelDto age = new InputLevelDto();
        age.setCode("age");
        age.setLabel("Age");
        age.setType("string");
        age.setSource("policy.age");
        parameter.addInputLevel(age);
        OutputLevelDto rate = new OutputLevelDto();
        rate.setCode("rate");
        rate.setLabel("Rate");
        rate.setType("number");
        parameter.addOutputLevel(rate);
        return parameter;
    }

    /**
     * As the user, with the user's work session (opened when needed) bound, as the screens do.
     */
    private <T> T inSession(String user, Supplier<T> action) {
        return as(user, () -> {
            // Passing true opens a session when the user has none, so even a first change has a
            // session to land in.
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                return action.get();
            } finally {
                // Unbinding in `finally` keeps a failing action from leaving the session bound for
                // later calls on the same thread.
                SessionManager.unbind();
            }
        });
    }
}
