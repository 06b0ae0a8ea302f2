/*
 * A clickable panel showing a localized header with the element count of the presenter's open work
 * session, styled "ws-active" while a session is open. The constructor builds the label from the
 * session passed in, while later reloads and clicks re-read the session from the presenter. A
 * click refreshes the caption, then opens the element list view for the current session, or drops
 * the active style when there is none.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.worksession.elements.WorkSessionElementListPresenter;

class WorkSessionInfo extends CssLayout {
    private static final long serialVersionUID = -2697019766191813407L;

    private transient MainPresenter presenter;
    private transient WorkSession workSession;
    private Label info;

    WorkSessionInfo(MainPresenter presenter, WorkSession workSession) {
        this.presenter = presenter;
        this.workSession = workSession;
        init();
    }

    public void reload() {
        info.setValue(getSessionCaption(false));
    }

    private void init() {
        this.setStyleName("session");
        this.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
            private static final long serialVersionUID = 7663153971574495651L;

            @Override
            public void layoutClick(LayoutEvents.LayoutClickEvent event) {

                WorkSession ws = presenter.getWorkSession();
                reload();
                // Without a current session there is no view to open, so only the active style is
                // cleared.
                if (ws != null) {
                    showSessionView(ws);
                } else {
                    removeStyleName("ws-active");
                }
            }
        });

        String caption = getSessionCaption(true);
        info = new Label(caption, ContentMode.HTML);
        info.setImmediate(true);
        info.setSizeFull();
        addComponent(info);
    }

    /**
     * Returns the header text with the element count, or 0 when no session is open, and as a side
     * effect adds or removes the "ws-active" style. With init true it counts the constructor's
     * session, otherwise the presenter's current one. For example, an open session with 3 elements
     * yields the message formatted with 3.
     */
    private String getSessionCaption(boolean init) {
        long count = 0;
        if (presenter.isWorksessionOpen()) {
            WorkSession ws = init ? workSession : presenter.getWorkSession();
            count = ws.getElements().size();
            addStyleName("ws-active");
        } else {
            removeStyleName("ws-active");
        }
        return Messages.message("workSession.header.session", count);
    }


    private void showSessionView(WorkSession workSession) {
        presenter.showView(WorkSessionElementListPresenter.class, workSession);
    }

}
