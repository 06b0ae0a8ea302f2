package pl.dormezo.mpp.ui;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.util.concurrent.Future;

/**
 * An empty current UI for tests that build screens without a servlet: its session is always
 * locked, runs access() at once and numbers the connectors it is given.
 */
public final class TestUi {

    private TestUi() {
    }

    public static UI enter() {
        UI ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
                // nothing to build
            }
        };
        ui.setSession(new VaadinSession(null) {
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
            public void lock() {
                // one thread only
            }

            @Override
            public void unlock() {
                // one thread only
            }
        });
        UI.setCurrent(ui);
        return ui;
    }
}
