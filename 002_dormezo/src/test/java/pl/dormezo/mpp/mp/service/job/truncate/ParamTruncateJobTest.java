/*
 * Checks the parameter truncate job end to end on one parameter. The test writes the system rules
 * parameter with one row aimed at tr.rate. It then publishes tr.rate twice, so its first published
 * version is superseded. analyze and archive must put that version in the archive list, and the
 * remover must then offer it for removal, delete its single row and drop the emptied version.
 * Every edit runs through inSession, which binds the test user's work session around the block,
 * and is followed by publish, so the job only ever sees published versions.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * The truncate job: its rules come from the system parameter, a published version that falls out of
 * the tail is archived, and once past the safety period its rows and the version are removed.
 */
public class ParamTruncateJobTest extends BackendTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private MppFacade facade;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private ParamTruncateService truncate;
    @Autowired
    private ParamRemover remover;

    @Test
    public void aVersionOutOfTheTailIsArchivedAndLaterRemoved() {
        inSession(() -> {
            // The rules row, read by the column order declared here: priority 1, parameter code
            // tr.rate, min and max tail 0, max interval 1d, archive true. The archive expectation
            // below relies on this row selecting the older version of tr.rate.
            ParameterDto rules = parameters.createParameter(parameter("system.job.param.truncate",
                    "priority:integer", "param code:string", "min tail:integer", "max tail:integer",
                    "max interval:string", "archive:boolean"));
            crud.addRow(new ParameterEntryDto(rules.getId(), new String[]{"1", "tr.rate", "0", "0", "1d", "true"}));
            ParameterDto rate = parameters.createParameter(parameter("tr.rate", "rate:number"));
            return crud.addRow(new ParameterEntryDto(rate.getId(), new String[]{"1"}));
        });
        publish();
        // Read between the two publishes, so this is the id of the version the second publish
        // supersedes.
        int first = as("tom", () -> parameters.getCurrentParameter("tr.rate").getId());
        // beginEdit gives the session's editable copy, and the row added to it makes the next
        // publish a second version.
        inSession(() -> crud.addRow(new ParameterEntryDto(parameters.beginEdit("tr.rate", false).getId(), new String[]{"2"})));
        publish();

        ParamTruncateJobSetup setup = truncate.analyze();
        truncate.archive(setup);

        assertEquals(Collections.singletonList(first), ids(setup.getToArchive()));
        // Three days ahead, the test's point past the safety period, so the archived version
        // already qualifies for removal.
        Date afterSafetyPeriod = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
        assertTrue(ids(remover.findToRemove(afterSafetyPeriod)).contains(first));
        // Exactly one row is removed, because the first version held only the row "1".
        assertEquals(1, remover.removeEntries(first, 300));
        remover.removeEmptyParam(first);
        assertFalse(ids(remover.findToRemove(afterSafetyPeriod)).contains(first));
    }

    private static List<Integer> ids(List<ParameterDto> params) {
        return params.stream().map(ParameterDto::getId).collect(Collectors.toList());
    }

    /**
     * Each output spec is code:type, and the code doubles as the label; a spec without a colon
     * fails on index 1.
     */
    private static ParameterDto parameter(String code, String... outputs) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        for (String output : outputs) {
            OutputLevelDto level = new OutputLevelDto();
            level.setCode(output.split(":")[0]);
            level.setLabel(output.split(":")[0]);
            level.setType(output.split(":")[1]);
            parameter.addOutputLevel(level);
        }
        return parameter;
    }

    private void publish() {
        as("tom", () -> {
            facade.publishWorkSession(sessions.getWorkSession(false).getId(), null);
            return null;
        });
    }

    /**
     * Unbinding in finally keeps a failed action from leaving the session bound for later calls.
     */
    private <T> T inSession(Supplier<T> action) {
        return as("tom", () -> {
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                return action.get();
            } finally {
                SessionManager.unbind();
            }
        });
    }
}
