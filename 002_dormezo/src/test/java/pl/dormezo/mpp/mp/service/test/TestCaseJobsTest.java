/*
 * Exercises the test-case runner, its repository and the Excel reader and writer against
 * parameters, functions and domain attributes that each test creates. Every call that needs a work
 * session goes through inSession, which binds the user's session around the call and unbinds it
 * afterwards, so the parameters and functions created there are the ones the runner later
 * evaluates. rateParameter gives several tests the same age-to-rate table: 1.5, 2.5 and 3 for ages
 * 30, 40 and 50. diff reads back the Diff column of a written workbook, and descriptor picks a
 * saved test by name.
 */
package pl.dormezo.mpp.mp.service.test;

import static org.junit.Assert.assertEquals;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.collection;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.profile;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.objects.DtaType;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.utils.Messages;

/**
 * The tester and the mass test runner on the program's backend: a test case of a parameter the
 * user is editing is run, saved and opened, a function is tested with a mocking function giving its
 * argument, and a list of cases with results goes to Excel and back.
 */
public class TestCaseJobsTest extends BackendTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private TestRunningService runner;
    @Autowired
    private TestRepository repository;
    @Autowired
    private TestCaseReaderWriter readerWriter;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private DomainCacheService domain;
    @Autowired
    private PlatformTransactionManager transactions;
    /**
     * A container-managed EntityManager, used only inside the transaction template of the domain
     * attribute test.
     */
    @PersistenceContext
    private EntityManager em;

    @Test
    public void testCaseRunsAgainstTheSessionParameterAndIsSavedAndOpened() {
        rateParameter("tc1.rate");
        TestCase testCase = new TestCase();
        TestElement right = testCase.addTestElement(TestElementType.PARAMETER, "tc1.rate", "2.5");
        // Age 40 maps to 2.5 in rateParameter, so the first run matches its expected value.
        testCase.addSandboxArgument("client.age", "integer", "40");

        TestCaseResult passed = inSession(() -> runner.runTestCase(testCase));
        // The same element is reused: changing its expected value to 9 makes the second run fail,
        // and saving afterwards stores 9, which the reopened case must show.
        right.setExpectedValue("9");
        TestCaseResult failed = inSession(() -> runner.runTestCase(testCase));
        as("tina", () -> {
            repository.save("tc1", testCase);
            return null;
        });
        // The saved case is reopened by the id of the descriptor named tc1 in the available list.
        TestCase opened = repository.getTestCaseById(descriptor(repository.getAvailableTestCases(), "tc1").getId());

        // Results are looked up by the TestElement object right, so this one instance serves both
        // runs.
        assertEquals(TestResultType.SUCCESS, passed.getTestElementResult(right).getResultType());
        assertEquals(TestResultType.FAILURE, failed.getTestElementResult(right).getResultType());
        assertEquals("9", opened.getTestElement("parameter", "tc1.rate").getExpectedValue());
        assertEquals("40", opened.getTestParameters().get(0).getValue());
    }

    @Test
    public void runnerListGoesToExcelWithItsResultsAndIsReadBack() {
        rateParameter("tc2.rate");
        TestCase first = new TestCase();
        first.setName("first");
        first.addTestElement(TestElementType.PARAMETER, "tc2.rate", "1.5");
        first.addSandboxArgument("client.age", "integer", "30");
        TestCase second = new TestCase();
        second.setName("second");
        second.addTestElement(TestElementType.PARAMETER, "tc2.rate", "3");
        second.addSandboxArgument("client.age", "integer", "50");
        // Each case is wrapped together with its result, because the writer exports cases along
        // with the outcome of their runs.
        List<TestCaseWithResult> list = Arrays.asList(new TestCaseWithResult(first), new TestCaseWithResult(second));
        for (TestCaseWithResult tc : list) {
            // Each run happens in its own bound session; the expected values 1.5 and 3 match ages
            // 30 and 50.
            tc.setTestResult(inSession(() -> runner.runTestCase(tc.getTestCase(), true, null)));
        }
        ByteArrayOutputStream excel = new ByteArrayOutputStream();

        readerWriter.write(excel, list, new TestCaseReaderWriterConfig(VerificationType.NO_TOLERANCE));
        // The workbook is read back from the bytes just written; reading runs inside a session,
        // while writing does not.
        List<TestCase> read = inSession(() -> readerWriter.read(new ByteArrayInputStream(excel.toByteArray())));

        assertEquals(2, read.size());
        // Index 1 is the second case, so the assertion also checks that rows come back in the
        // order they were written.
        assertEquals("3", read.get(1).getTestElement("parameter", "tc2.rate").getExpectedValue());
        assertEquals("50", read.get(1).getTestParameters().get(0).getValue());
    }

    @Test
    public void runnerListWithAnExpectedZeroGoesToExcelWithItsPercentDiff() throws Exception {
        rateParameter("tc5.rate");
        TestCase testCase = new TestCase();
        testCase.setName("zero");
        // The expected value is 0, while age 30 gives an actual 1.5.
        testCase.addTestElement(TestElementType.PARAMETER, "tc5.rate", "0");
        testCase.addSandboxArgument("client.age", "integer", "30");
        TestCaseWithResult withResult = new TestCaseWithResult(testCase);
        withResult.setTestResult(inSession(() -> runner.runTestCase(testCase, true, null)));
        ByteArrayOutputStream excel = new ByteArrayOutputStream();

        // Under PERCENT verification the test expects the Diff cell to read 1.500000, which is the
        // actual 1.5 written with six decimals, for the zero expected value.
        readerWriter.write(excel, Collections.singletonList(withResult), new TestCaseReaderWriterConfig(VerificationType.PERCENT));

        assertEquals("1.500000", diff(excel));
    }

    @Test
    public void expectedValueWithACellTooManyFailsAndGoesToExcel() throws Exception {
        rateParameter("tc6.rate");
        TestCase testCase = new TestCase();
        testCase.setName("surplus");
        // The comma-separated expected text holds more cells than the single value the parameter
        // returns. The comparison therefore fails on size, and the Diff cell carries the
        // differentMatrixSize message.
        TestElement rate = testCase.addTestElement(TestElementType.PARAMETER, "tc6.rate", "1,5,9");
        testCase.addSandboxArgument("client.age", "integer", "30");
        TestCaseWithResult withResult = new TestCaseWithResult(testCase);
        withResult.setTestResult(inSession(() -> runner.runTestCase(testCase, true, null)));
        ByteArrayOutputStream excel = new ByteArrayOutputStream();

        readerWriter.write(excel, Collections.singletonList(withResult), new TestCaseReaderWriterConfig(VerificationType.NO_TOLERANCE));

        assertEquals(TestResultType.FAILURE, withResult.getTestResult().getTestElementResult(rate).getResultType());
        assertEquals(Messages.message("test.runner.export.differentMatrixSize"), diff(excel));
    }

    @Test
    public void functionArgumentOfAClassTakesTheValueOfItsMockingFunction() {
        // items has the class java.util.LinkedList, so its test value comes from a function
        // instead of a literal.
        FunctionFormalArgumentDto items = new FunctionFormalArgumentDto("java.util.LinkedList", "items");
        function("tc3.size", new RhinoFunctionDto().withArg(FunctionFormalArgumentDto.newDefaultContext()).withArg(items)
                .withBody("return items.size()"));
        // The mocking function builds a list of two elements, so tc3.size returns 2 and matches
        // the expected value "2".
        function("mock.LinkedList", new RhinoFunctionDto().withArg(FunctionFormalArgumentDto.newDefaultContext())
                .withBody("var l = new java.util.LinkedList(); l.add(1); l.add(2); return l;"));
        TestCase testCase = new TestCase();
        TestElement size = testCase.addTestElement(TestElementType.FUNCTION, "tc3.size", "2");
        // Links the items argument of tc3.size to mock.LinkedList, whose result is passed as that
        // argument when the case runs.
        testCase.addFunctionArgument(new FunctionArgumentValueSource("tc3.size", items, "mock.LinkedList"));

        TestCaseResult result = inSession(() -> runner.runTestCase(testCase));

        assertEquals(TestResultType.SUCCESS, result.getTestElementResult(size).getResultType());
    }

    @Test
    public void domainAttributeChosenInTheTesterGivesItsValue() {
        // persist needs an active transaction; the template commits when the callback returns, so
        // the profile, element and value exist for the later service calls.
        new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, "TCA");
            DomainType product = type(em, profile, "product");
            // collection returns an id, which em.find turns into the managed DomainTypeCollection
            // that the element must reference.
            DomainTypeCollection products = em.find(DomainTypeCollection.class,
                    collection(em, type(em, profile, "root"), product, "products"));
            DomainTypeAttribute price = new DomainTypeAttribute();
            price.setType(product);
            price.setAttrtype(DtaType.business);
            price.setCode("price");
            price.setName("price");
            em.persist(price);
            DomainElement element = new DomainElement();
            element.setProfile(profile);
            element.setCollection(products);
            element.setCode("P1");
            element.setName("P1");
            // The element is marked as head, and the value below gives its price as the literal
            // 12.5 held in refName.
            element.setHead(true);
            em.persist(element);
            DomainElementAttribute value = new DomainElementAttribute();
            value.setDomainElement(element);
            value.setTypeAttribute(price);
            value.setRefType(DomainObjectTypeAttributeValueType.LITERAL);
            value.setRefName("12.5");
            em.persist(value);
            return null;
        });
        // the "Choose attributes" window of the tester lists the attributes of the profile
        HyperonDomainAttribute price = as("tina", () -> domain.findAllAttributes(Collections.singleton("TCA"))).get(0);
        TestCase testCase = new TestCase();
        // The path selects attribute price of element P1 in collection products, and its stored
        // 12.5 equals the expected value; get(0) above assumes price is the first attribute found
        // for TCA.
        TestElement tested = testCase.addTestElement(price, "/products[P1]{price}", "12.5");

        TestCaseResult result = inSession(() -> runner.runTestCase(testCase));

        assertEquals(TestResultType.SUCCESS, result.getTestElementResult(tested).getResultType());
    }

    /**
     * Creates a rhino function named by code inside the bound session.
     */
    private void function(String code, RhinoFunctionDto impl) {
        FunctionDto function = new FunctionDto();
        function.setName(code);
        function.setType("rhino");
        function.setImpl(impl);
        inSession(() -> functions.createOrUpdateFunction(function));
    }

    /** Parameter "code": client.age 30 gives 1.5, 40 gives 2.5, 50 gives 3, in the session of "tina". */
    private void rateParameter(String code) {
        ParameterDto parameter = ageRateParameter(code, "integer", "client.age");
        inSession(() -> {
            // createParameter returns the stored parameter, whose id receives the three
            // age-to-rate rows in the same session.
            crud.addRows(parameters.createParameter(parameter).getId(),
                    Arrays.asList(new String[]{"30", "1.5"}, new String[]{"40", "2.5"}, new String[]{"50", "3"}));
            return null;
        });
    }

    /** The Diff cell of the first case in the workbook written by the runner. */
    private static String diff(ByteArrayOutputStream excel) throws IOException {
        // try-with-resources closes the workbook; the bytes are parsed as an XLSX workbook.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel.toByteArray()))) {
            Sheet sheet = workbook.getSheet("CASES");
            // Scans the header row for the first cell starting with "Diff:" and returns the cell
            // under it in row 1, the first case; returns null when there is no such header.
            for (Cell header : sheet.getRow(0)) {
                if (header.getStringCellValue().startsWith("Diff:")) {
                    return sheet.getRow(1).getCell(header.getColumnIndex()).getStringCellValue();
                }
            }
            return null;
        }
    }

    private static TestDescriptor descriptor(List<TestDescriptor> descriptors, String name) {
        // findFirst().get() throws NoSuchElementException when no descriptor has the name.
        return descriptors.stream().filter(d -> name.equals(d.getName())).findFirst().get();
    }

    private <T> T inSession(Supplier<T> action) {
        return as("tina", () -> {
            // unbind runs in finally, so the binding is released even when action throws.
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                return action.get();
            } finally {
                SessionManager.unbind();
            }
        });
    }
}
