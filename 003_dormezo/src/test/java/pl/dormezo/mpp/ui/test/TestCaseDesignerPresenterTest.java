/*
 * Tests how TestCaseDesignerPresenter reacts to a parameter-or-function change event on the global
 * bus, and how the expected-value editor formats delimited values. The event tests inject a fresh
 * EventBusGlobal by reflection, register the presenter and fire the event. A presenter subclass
 * records the security context that each element reload runs under. The formatting test passes a
 * vertical-bar string through the edit listener in both directions.
 */
package pl.dormezo.mpp.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.test.util.ReflectionTestUtils;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.ui.TestUi;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * A Tester screen reloads its elements under its own sign-in when a parameter or function is saved
 * elsewhere, and the saving request keeps its own sign-in afterwards. Before the screen is shown
 * such a change is ignored.
 */
public class TestCaseDesignerPresenterTest {

    @After
    public void leave() {
        // The security context and the current UI are both bound to the thread, so both are
        // cleared to keep tests independent.
        SecurityContextHolder.clearContext();
        UI.setCurrent(null);
    }

    @Test
    public void changeEventLeavesTheCallersSignIn() {
        TestUi.enter();
        SecurityContext tester = signIn();
        SecurityContextHolder.setContext(tester);
        List<SecurityContext> reloadedUnder = new ArrayList<>();
        TestCaseDesignerPresenter presenter = recordingReloads(reloadedUnder);
        EventBusGlobal bus = new EventBusGlobal();
        // Fields are set by name through reflection; renaming eventBusGlobal or view in the
        // presenter breaks these calls only at run time.
        ReflectionTestUtils.setField(presenter, "eventBusGlobal", bus);
        // Giving the presenter a view marks the screen as shown; the second test leaves it unset
        // and expects no reload.
        ReflectionTestUtils.setField(presenter, "view", new TestCaseDesignerView(presenter));
        presenter.registerAsListeners();
        // Reloads made during setup are discarded, so the count below covers the event alone.
        reloadedUnder.clear();

        // A second, distinct context for the same login stands for the request that saved the
        // change.
        SecurityContext saving = signIn();
        SecurityContextHolder.setContext(saving);
        bus.fireEvent(Event.parFunChanged("admin"));

        // One reload ran under the tester's context from setup, and afterwards the thread again
        // holds the saving request's context.
        assertEquals(1, reloadedUnder.size());
        assertSame(tester, reloadedUnder.get(0));
        assertSame(saving, SecurityContextHolder.getContext());
    }

    @Test
    public void changeEventBeforeTheScreenIsShownIsIgnored() {
        SecurityContextHolder.setContext(signIn());
        List<SecurityContext> reloadedUnder = new ArrayList<>();
        TestCaseDesignerPresenter presenter = recordingReloads(reloadedUnder);
        EventBusGlobal bus = new EventBusGlobal();
        ReflectionTestUtils.setField(presenter, "eventBusGlobal", bus);
        // No view is set, so the presenter counts as not yet shown.
        presenter.registerAsListeners();

        bus.fireEvent(Event.parFunChanged("admin"));

        assertEquals(0, reloadedUnder.size());
    }

    @Test
    public void reformatSpacesAndCollapsesTheColumnDelimiter() {
        TestUi.enter();
        TestCaseDesignerPresenter presenter = new TestCaseDesignerPresenter() {
            @Override
            List<MpElementDecorator<?>> getAvailableElements() {
                return new ArrayList<>();
            }

            @Override
            ColumnDelimiter getColumnDelimiterFromTestCase() {
                return ColumnDelimiter.VERTICAL_BAR;
            }
        };
        // The listener wraps the inner generator of a real view; the two nulls are left unset
        // because only formatting is exercised.
        ExpectedValueEditClickListener listener = new ExpectedValueEditClickListener(
                new TestCaseDesignerView(presenter).new ExpectedValueEditGenerator(), null, null);

        // With a vertical bar delimiter, formatting adds two spaces after each bar and a line
        // break after each semicolon: "1|2;3|4" becomes "1|  2;\n3|  4".
        assertEquals("1|  2;\n3|  4", listener.formatParamValueString("1|2;3|4", false));
        // The same call with the same flag turns the formatted text back into "1|2;3|4".
        assertEquals("1|2;3|4", listener.formatParamValueString("1|  2;\n3|  4", false));
    }

    /** A presenter whose element reload records the security context it runs under. */
    private static TestCaseDesignerPresenter recordingReloads(List<SecurityContext> reloadedUnder) {
        return new TestCaseDesignerPresenter() {
            @Override
            List<MpElementDecorator<?>> getAvailableElements() {
                // getContext is read when the reload runs, so it captures whichever context is
                // current on the thread at that moment.
                reloadedUnder.add(SecurityContextHolder.getContext());
                return new ArrayList<>();
            }
        };
    }

    /**
     * Each call builds a new context for login admin, so assertSame can tell the tester's context
     * from the saving one.
     */
    private static SecurityContext signIn() {
        SystemUser admin = new SystemUser();
        admin.setLogin("admin");
        SecurityContext context = new SecurityContextImpl();
        context.setAuthentication(new SimpleAuthentication(new MppUserDetails(admin, new UserCacheEntry())));
        return context;
    }
}
