package pl.dormezo.mpp.ui;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;

import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * An empty current UI for tests that build screens without a servlet: its session is always
 * locked, runs access() at once and numbers the connectors it is given; and a walk over a screen's
 * components, with the first button of a caption among them.
 */
public final class TestUi {

    /** Vaadin holds the current UI weakly: this keeps the one entered until another is. */
    private static UI entered;

    private TestUi() {
    }

    public static UI enter() {
        return enter(new UI() {
            @Override
            protected void init(VaadinRequest request) {
                // nothing to build
            }
        });
    }

    /**
     * Makes the given UI current in the same way, e.g. one that shows views as the program's does.
     */
    public static <T extends UI> T enter(T ui) {
        ui.setSession(new VaadinSession(null) {
            private final Lock lock = new ReentrantLock();
            private int connectors;

            @Override
            public boolean hasLock() {
                return true;
            }

            @Override
            public String createConnectorId(ClientConnector connector) {
                return String.valueOf(++connectors);
            }

            @Override
            public Future<Void> access(Runnable command) {
                command.run();
                return null;
            }

            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public void lock() {
                // one thread only
            }

            @Override
            public void unlock() {
                // one thread only
            }
        });
        UI.setCurrent(ui);
        entered = ui;
        return ui;
    }

    /**
     * The component and everything inside it, depth first.
     */
    public static Stream<Component> components(Component root) {
        if (!(root instanceof HasComponents)) {
            return Stream.of(root);
        }
        return Stream.concat(Stream.of(root),
                StreamSupport.stream(((HasComponents) root).spliterator(), false).flatMap(TestUi::components));
    }

    /**
     * The first button inside the component with the caption.
     */
    public static Button button(Component root, String caption) {
        return components(root).filter(c -> c instanceof Button && caption.equals(c.getCaption())).map(Button.class::cast)
                .findFirst().get();
    }
}
