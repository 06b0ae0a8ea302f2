/*
 * Vaadin view shown when a user reached the application but was refused access. It offers a button
 * that sends the browser to the given logout URL and ends the UI and the security context.
 */
package pl.dormezo.mpp.ui.security;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.ui.Messages;

class AccessDeniedView extends VerticalLayout {
    private static final long serialVersionUID = 7155863903588320872L;

    private String logoutUrl;

    AccessDeniedView(String logoutUrl) {
        this.logoutUrl = logoutUrl;
        init();
    }

    private void init() {
        setMargin(true);
        setSpacing(true);
        Label info = new Label(Messages.message("authentication.accessDenied"));

        final Button leavePageBtn = new Button(Messages.message("authentication.accessDenied.leaveSite"));
        leavePageBtn.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 5862009660720624301L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Sets the redirect while UI.getCurrent() still refers to the open UI, then closes
                // that UI. After that it clears the Spring Security context held for the current
                // thread.
                UI.getCurrent().getPage().setLocation(logoutUrl);
                UI.getCurrent().close();
                SecurityContextHolder.clearContext();
            }
        });

        addComponents(new Component[]{info, leavePageBtn});

    }
}
