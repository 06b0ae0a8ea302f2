/*
 * Checks the work-session lifecycle of a parameter: create, edit, change of definition, delete,
 * publish and reject. Each change lives as its session's own element, with a base pointing at the
 * head it started from. Most tests begin from `published`, which creates a head through a
 * publisher user unique to the code. What each user sees is checked through
 * `perspective.getParameter`, while stored rows are read straight from the entry repository. This
 * file's `inSession` binds only a session the user already has.
 */
package pl.dormezo.mpp.mp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionInvalidStatusException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Parameters are changed within work sessions: a change is the session's own copy, which only its
 * user sees until the session is published; rejecting drops it. Runs the program's beans on the
 * embedded database.
 */
public class ParameterWorkSessionTest extends BackendTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private MppFacade facade;
    @Autowired
    private ParameterRepository parameterRepository;
    @Autowired
    private ParameterEntryRepository entries;

    @Test
    public void createdParameterIsSeenOnlyInItsSessionUntilPublished() {
        ParameterDto created = as("alice", () -> parameters.createParameter(ageRateParameter("t1.rate", "integer", null)));
        as("alice", () -> {
            crud.addRows(created.getId(), Arrays.asList(row("18", "1.5"), row("65", "2.5")));
            return null;
        });
        int sid = as("alice", () -> sessions.getWorkSession(false).getId());

        // The session must hold exactly one element: a CREATE pointing at the new parameter.
        WorkSessionElement element = single(sessions.getElementsForWorkSession(sid));
        assertEquals(MpOperation.CREATE, element.getOperation());
        assertEquals(created.getId(), element.getElementId());
        assertEquals(created.getId(), (int) inSession("alice", () -> perspective.getParameter("t1.rate").getId()));
        // A user with no part in the session gets null, since the parameter is not yet published.
        assertNull(as("bob", () -> perspective.getParameter("t1.rate")));
        // A second create with the same code fails, even though the first is still unpublished.
        assertThrows(MpException.class, () -> as("alice", () -> parameters.createParameter(ageRateParameter("t1.rate", "integer", null))));

        as("alice", () -> {
            facade.publishWorkSession(sid, null);
            return null;
        });

        assertEquals(WorkSessionStatus.PUBLISHED, sessions.get(sid).getStatus());
        ParameterDto seenByBob = as("bob", () -> perspective.getParameter("t1.rate"));
        assertEquals(created.getId(), seenByBob.getId());
        // After publishing, another user sees the same id as the head, with both rows.
        assertTrue(seenByBob.isHead());
        assertEquals(Arrays.asList("18|1.5", "65|2.5"), rows(seenByBob));
        // Page 1 of size 1 read straight from the repository is the second row, whose first level
        // is "65".
        List<ParameterEntry> secondPage = entries.find(created.getId(), new MatrixFilter(), new PageRequest(1, 1));
        assertEquals("65", single(secondPage).getLevelValue(0));
    }

    @Test
    public void changeOfPublishedParameterIsSessionCopyAndRejectDropsIt() {
        ParameterDto head = published("t2.rate", row("18", "1.5"));

        ParameterDto copy = as("bob", () -> parameters.beginEdit("t2.rate", false));
        // Editing a published parameter yields a new id that is not the head. The head itself
        // stays unchanged.
        assertNotEquals(head.getId(), copy.getId());
        assertFalse(copy.isHead());
        as("bob", () -> {
            crud.addRows(copy.getId(), Arrays.<String[]>asList(row("30", "9.9")));
            return null;
        });
        int sid = as("bob", () -> sessions.getWorkSession(false).getId());

        WorkSessionElement element = single(sessions.getElementsForWorkSession(sid));
        assertEquals(MpOperation.UPDATE, element.getOperation());
        // The element is an UPDATE whose base is the head the copy started from.
        assertEquals(head.getId(), (int) element.getBaseElementId());
        assertEquals(copy.getId(), (int) inSession("bob", () -> perspective.getParameter("t2.rate").getId()));
        // The copy holds the head's row plus the new one, while the head keeps only its own row.
        assertEquals(Arrays.asList("18|1.5", "30|9.9"), rows(copy));
        assertEquals(head.getId(), (int) inSession("alice", () -> perspective.getParameter("t2.rate").getId()));
        assertEquals(Arrays.asList("18|1.5"), rows(head));

        // Rejection is called outside any user.
        sessions.rejectWorkSession(sid, "not needed");

        assertEquals(WorkSessionStatus.REJECTED, sessions.get(sid).getStatus());
        // The rejected copy is archived, and its owner sees the head again.
        assertTrue(parameterRepository.findOne(copy.getId()).isArchive());
        assertEquals(head.getId(), (int) as("bob", () -> perspective.getParameter("t2.rate").getId()));
        // Once rejected, the session accepts neither a second reject nor a publish.
        assertThrows(WorkSessionInvalidStatusException.class, () -> sessions.rejectWorkSession(sid, "again"));
        assertThrows(WorkSessionInvalidStatusException.class, () -> sessions.publishWorkSessionTx(sid, "late", null));
    }

    @Test
    public void definitionChangeCarriesRowsByLevelAndPublishReplacesHead() {
        ParameterDto head = published("t3.rate", row("18", "1.5"));
        ParameterDto copy = as("dave", () -> parameters.beginEdit("t3.rate", false));

        ParameterDto changed = copy.copy();
        InputLevelDto sex = new InputLevelDto();
        sex.setCode("sex");
        sex.setType("string");
        // The new level goes in at position 0. Rows are carried over by level, so the old row gets
        // no value in the new first column and reads "null|18|1.5".
        changed.getInputLevels().add(0, sex);
        ParameterDto saved = inSession("dave", () -> parameters.updateParameterDefinition(changed));

        // A definition change saves a new parameter and archives the copy. The session element
        // then points at the new one, still based on the head.
        assertNotEquals(copy.getId(), saved.getId());
        assertEquals(Arrays.asList("null|18|1.5"), rows(saved));
        assertTrue(parameterRepository.findOne(copy.getId()).isArchive());
        int sid = as("dave", () -> sessions.getWorkSession(false).getId());
        WorkSessionElement element = single(sessions.getElementsForWorkSession(sid));
        assertEquals(saved.getId(), element.getElementId());
        assertEquals(head.getId(), (int) element.getBaseElementId());

        as("dave", () -> {
            facade.publishWorkSession(sid, null);
            return null;
        });

        assertFalse(parameterRepository.findOne(head.getId()).isHead());
        ParameterDto seenByAlice = as("alice", () -> perspective.getParameter("t3.rate"));
        assertEquals(saved.getId(), seenByAlice.getId());
        // Three levels: sex, age and rate.
        assertEquals(3, seenByAlice.getLevelCount());
    }

    @Test
    public void publishOfCopyOfOutdatedHeadWaitsForDecision() {
        ParameterDto head = published("t4.rate", row("18", "1.5"));
        ParameterDto franksCopy = as("frank", () -> parameters.beginEdit("t4.rate", false));
        // Both copies are taken from the same head. Once carol's copy is published, frank's copy
        // rests on a head that is no longer current.
        ParameterDto carolsCopy = as("carol", () -> parameters.beginEdit("t4.rate", false));
        int franksSession = as("frank", () -> sessions.getWorkSession(false).getId());
        int carolsSession = as("carol", () -> sessions.getWorkSession(false).getId());
        as("carol", () -> {
            facade.publishWorkSession(carolsSession, null);
            return null;
        });

        List<WorkSessionChangedElementDto> conflicts = new ArrayList<>();
        as("frank", () -> {
            // With `deciding`, frank's publish reports the changed elements and stops for a
            // decision that never comes.
            facade.publishWorkSession(franksSession, deciding(conflicts));
            return null;
        });

        WorkSessionChangedElementDto conflict = single(conflicts);
        // The reported change is carol's copy, the version published since frank's copy was taken.
        // Frank's session stays OPEN and his copy does not become head.
        assertEquals(carolsCopy.getId(), conflict.getElementId());
        assertEquals(WorkSessionStatus.OPEN, sessions.get(franksSession).getStatus());
        assertFalse(parameterRepository.findOne(franksCopy.getId()).isHead());
        assertFalse(parameterRepository.findOne(head.getId()).isHead());
    }

    @Test
    public void deleteIsMarkedInSessionUntilPublishedOrReverted() {
        ParameterDto head = published("t5.rate", row("18", "1.5"));

        as("erin", () -> {
            // Marking is done through `as` alone. The mark still lands in the user's session, as
            // the DELETE element below shows.
            parameters.markParameterToDelete(head.getId());
            return null;
        });
        int sid = as("erin", () -> sessions.getWorkSession(false).getId());
        WorkSessionElement element = single(sessions.getElementsForWorkSession(sid));
        assertEquals(MpOperation.DELETE, element.getOperation());
        assertEquals(head.getId(), element.getElementId());
        // The marking user no longer sees the parameter, while others still see the head.
        assertNull(inSession("erin", () -> perspective.getParameter("t5.rate")));
        assertEquals(head.getId(), (int) as("alice", () -> perspective.getParameter("t5.rate").getId()));

        inSession("erin", () -> {
            parameters.revertParameterDelete(head.getId());
            return null;
        });
        // Reverting removes the element, leaving the session empty.
        assertTrue(sessions.getElementsForWorkSession(sid).isEmpty());
        assertEquals(head.getId(), (int) inSession("erin", () -> perspective.getParameter("t5.rate").getId()));

        as("erin", () -> {
            parameters.markParameterToDelete(head.getId());
            facade.publishWorkSession(sid, null);
            return null;
        });
        // Once the delete is published, the old head is no longer head and no one sees the code.
        assertFalse(parameterRepository.findOne(head.getId()).isHead());
        assertNull(as("alice", () -> perspective.getParameter("t5.rate")));
    }

    /* ------------------------------------------------------------------------------------------ */

    private ParameterDto published(String code, String[]... rows) {
        // Each code gets a publisher user of its own, so the session published here holds only
        // this parameter and its rows.
        String user = "publisher-" + code;
        ParameterDto created = as(user, () -> parameters.createParameter(ageRateParameter(code, "integer", null)));
        as(user, () -> {
            crud.addRows(created.getId(), Arrays.asList(rows));
            facade.publishWorkSession(sessions.getWorkSession(false).getId(), null);
            return null;
        });
        return as(user, () -> perspective.getParameter(code));
    }


    /**
     * Collects its cells into the `String[]` row shape that `addRows` takes.
     */
    private static String[] row(String... cells) {
        return cells;
    }

    private List<String> rows(ParameterDto parameter) {
        List<String> rows = new ArrayList<>();
        // Reads every stored row of the parameter through the repository callback, as many cells
        // as the parameter has levels, joined with "|". Rows are sorted so storage order does not
        // matter.
        entries.readRows(parameter, null, read -> read.forEach(e -> rows.add(String.join("|", cells(e, parameter.getLevelCount())))), false);
        rows.sort(null);
        return rows;
    }

    private static String[] cells(ParameterEntry entry, int levels) {
        String[] cells = new String[levels];
        for (int i = 0; i < levels; i++) {
            // `String.valueOf` turns a missing value into "null", which is how an added level
            // shows in the expected rows.
            cells[i] = String.valueOf(entry.getLevelValue(i));
        }
        return cells;
    }

    /**
     * A controller that wants the details of the changes and never lets the publish go on.
     */
    private static ChangedElementController deciding(List<WorkSessionChangedElementDto> conflicts) {
        return new ChangedElementController() {
            @Override
            public void setHandler(ProcessHandler handler) {
                // the decision is never taken here
            }

            @Override
            public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                                      Collection<WorkSessionChangedElementDto> toRebaseElements) {
                conflicts.addAll(changedElements);
            }

            @Override
            public boolean needDetails() {
                return true;
            }

            @Override
            public void refresh() {
                // nothing shown
            }
        };
    }

    private static <T> T single(Collection<T> items) {
        // On failure the message shows the collection's contents.
        assertEquals(String.valueOf(items), 1, items.size());
        return items.iterator().next();
    }

    /**
     * As the user, with the user's open session bound, as the screens read.
     */
    private <T> T inSession(String user, Supplier<T> action) {
        return as(user, () -> {
            // Passing false means this helper relies on a session the user already has, unlike a
            // helper that opens one.
            WorkSession session = sessions.getWorkSession(false);
            SessionManager.bind(session);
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
