/*
 * Tests the publish action of the work session elements view. In the first test a presenter
 * subclass stubs the element and rights lookups, demands a message and records each publish as
 * "sid:message". The test clicks publish, accepts the dialog empty, then types a message and
 * accepts again. A second test opens a published session and checks that the publish button is
 * hidden.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.mpp.ui.TestUi.button;
import static pl.dormezo.mpp.ui.TestUi.components;

import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.TestUi;

/**
 * The publish dialog of the session screen under mpp.session.message.required=true: accepting it
 * without a message leaves it open, with one it publishes with that message. A published session
 * of another user opens without its actions.
 */
public class WorkSessionElementsListViewTest {

    @After
    public void leaveUi() {
        UI.setCurrent(null);
    }

    @Test
    public void publishWaitsForTheRequiredMessage() {
        // enter returns the UI, whose window list is where the publish dialog appears.
        UI ui = TestUi.enter();
        List<String> published = new ArrayList<>();
        WorkSessionElementListPresenter presenter = new WorkSessionElementListPresenter() {
            @Override
            List<WorkSessionElement> getWorkSessionElements(int idWorkSession) {
                return new ArrayList<>();
            }

            @Override
            List<String> checkRightsToSessionElements(int sid) {
                return Collections.emptyList();
            }

            // Forcing the message requirement makes the empty accept below a refusal.
            @Override
            boolean isMessageRequired() {
                return true;
            }

            // Records the session id and message instead of publishing anything.
            @Override
            void publishChanges(int sid, String message) {
                published.add(sid + ":" + message);
            }
        };
        WorkSessionElementsListView view = new WorkSessionElementsListView(presenter,
                new WorkSession(7, new Date(), null, WorkSessionStatus.OPEN, "alice", false));

        button(view, Messages.message("workSession.publish")).click();
        // The first window is taken as the publish dialog, since no other window is opened here.
        Window dialog = ui.getWindows().iterator().next();
        button(dialog, Messages.message("common.accept")).click();
        // With an empty message the dialog stays among the UI's windows and publishChanges is not
        // called.
        assertTrue(ui.getWindows().contains(dialog));
        assertTrue(published.isEmpty());

        // The message goes into the first TextArea found in the dialog.
        components(dialog).filter(TextArea.class::isInstance).map(TextArea.class::cast).findFirst().get().setValue("new rates");
        button(dialog, Messages.message("common.accept")).click();
        // Session id 7 and the typed text reach publishChanges exactly once, as "7:new rates".
        assertEquals(Collections.singletonList("7:new rates"), published);
    }

    @Test
    public void publishedSessionOfAnotherUserOpensWithoutActions() {
        TestUi.enter();
        // Only the element lookup is stubbed here, so the rights and message hooks keep their own
        // behaviour.
        WorkSessionElementListPresenter presenter = new WorkSessionElementListPresenter() {
            @Override
            List<WorkSessionElement> getWorkSessionElements(int idWorkSession) {
                return new ArrayList<>();
            }
        };

        WorkSessionElementsListView view = new WorkSessionElementsListView(presenter,
                new WorkSession(7, new Date(), null, WorkSessionStatus.PUBLISHED, "alice", false));

        // Status PUBLISHED; the check is on visibility, not on the enabled state, so a button that
        // is only disabled fails it.
        assertFalse(button(view, Messages.message("workSession.publish")).isVisible());
    }
}
