package pl.dormezo.mpp.mp.service.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestResultType;

/**
 * The tester and the mass test runner on the program's backend: a test case of a parameter the
 * user is editing is run, saved and opened, and a list of cases with results goes to Excel and back.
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

    @Test
    public void testCaseRunsAgainstTheSessionParameterAndIsSavedAndOpened() {
        rateParameter("tc1.rate");
        TestCase testCase = new TestCase();
        TestElement right = testCase.addTestElement(TestElementType.PARAMETER, "tc1.rate", "2.5");
        testCase.addSandboxArgument("client.age", "integer", "40");

        TestCaseResult passed = inSession(() -> runner.runTestCase(testCase));
        right.setExpectedValue("9");
        TestCaseResult failed = inSession(() -> runner.runTestCase(testCase));
        as("tina", () -> {
            repository.save("tc1", testCase);
            return null;
        });
        TestCase opened = repository.getTestCaseById(descriptor(repository.getAvailableTestCases(), "tc1").getId());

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
        List<TestCaseWithResult> list = Arrays.asList(new TestCaseWithResult(first), new TestCaseWithResult(second));
        for (TestCaseWithResult tc : list) {
            tc.setTestResult(inSession(() -> runner.runTestCase(tc.getTestCase(), true, null)));
        }
        ByteArrayOutputStream excel = new ByteArrayOutputStream();

        readerWriter.write(excel, list, new TestCaseReaderWriterConfig(VerificationType.NO_TOLERANCE));
        List<TestCase> read = inSession(() -> readerWriter.read(new ByteArrayInputStream(excel.toByteArray())));

        assertEquals(2, read.size());
        assertEquals("3", read.get(1).getTestElement("parameter", "tc2.rate").getExpectedValue());
        assertEquals("50", read.get(1).getTestParameters().get(0).getValue());
    }

    /** Parameter "code": client.age 30 gives 1.5, 40 gives 2.5, 50 gives 3, in the session of "tina". */
    private void rateParameter(String code) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        InputLevelDto age = new InputLevelDto();
        age.setCode("age");
        age.setType("integer");
        age.setSource("client.age");
        parameter.addInputLevel(age);
        OutputLevelDto rate = new OutputLevelDto();
        rate.setCode("rate");
        rate.setType("number");
        parameter.addOutputLevel(rate);
        inSession(() -> {
            crud.addRows(parameters.createParameter(parameter).getId(),
                    Arrays.asList(new String[]{"30", "1.5"}, new String[]{"40", "2.5"}, new String[]{"50", "3"}));
            return null;
        });
    }

    private static TestDescriptor descriptor(List<TestDescriptor> descriptors, String name) {
        return descriptors.stream().filter(d -> name.equals(d.getName())).findFirst().get();
    }

    private <T> T inSession(Supplier<T> action) {
        return as("tina", () -> {
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                return action.get();
            } finally {
                SessionManager.unbind();
            }
        });
    }
}
