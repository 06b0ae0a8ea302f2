/*
 * Creates a parameter whose input level reads policy.country inside a bound admin work session,
 * then builds the inspection report and checks the entry for that parameter. The report is scanned
 * by code, so entries of other parameters in the store do not affect the result. The parameter
 * must be created before createReport runs so that the report sees it.
 */
package pl.dormezo.mpp.mp.service.sonar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * The inspection report (inspection screen, /sonar pages): a parameter reading a context path that
 * the context model does not define is reported with its issue.
 */
public class SonarReportTest extends BackendTest {

    @Autowired
    private SonarService sonar;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private WorkSessionService sessions;

    @Test
    public void parameterWithAnUndefinedContextPathIsReportedWithItsIssue() {
        as("admin", () -> {
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                // The created parameter is returned but not used; only its presence in the store
                // matters for the report.
                return parameters.createParameter(parameter("insp.rate", "policy.country"));
            } finally {
                SessionManager.unbind();
            }
        });

        // findFirst().get() throws NoSuchElementException if the report has no entry with this
        // code, which fails the test.
        SonarReportResult result = as("admin", () -> sonar.createReport()).getSonarReportsResults().stream()
                .filter(r -> "insp.rate".equals(r.getCode())).findFirst().get();

        assertEquals("ERR", result.getStatus());
        assertEquals(1, result.getIssuesCount());
        String message = result.getMessages().get(0).getMessage();
        assertTrue(message, message.contains("policy.country"));
    }

    /**
     * Builds a parameter with one string input level, country, reading the given source path, and
     * one number output level, rate.
     */
    private static ParameterDto parameter(String code, String source) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        InputLevelDto country = new InputLevelDto();
        country.setCode("country");
        country.setType("string");
        country.setSource(source);
        parameter.addInputLevel(country);
        OutputLevelDto rate = new OutputLevelDto();
        rate.setCode("rate");
        rate.setType("number");
        parameter.addOutputLevel(rate);
        return parameter;
    }
}
