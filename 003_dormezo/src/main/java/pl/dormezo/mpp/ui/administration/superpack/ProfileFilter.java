/*
 * A labelled combo box for picking one profile code, preselected with the logged-in user's
 * profile. It writes its choice as a "{profileCode=...}" filter string, can be set back from such
 * a string, and lets callers listen for selection changes.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.ComboBox;

import java.util.List;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.ui.Messages;

public class ProfileFilter extends CustomComponent {

    private static final long serialVersionUID = -4566374484031418698L;

    private ComboBox selectedProfile;

    /**
     * Package-private, so instances come from this package, where FilterFactory builds them.
     */
    ProfileFilter(List<String> allProfiles) {
        initLayout(allProfiles);
    }

    private void initLayout(List<String> allProfiles) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        Label label = new Label(Messages.message("profileFilter.profile.label"));
        label.setWidth(170, Sizeable.Unit.PIXELS);
        layout.addComponent(label);

        selectedProfile = new ComboBox();
        // With null selection turned off, the user cannot clear the choice once a profile is
        // selected.
        selectedProfile.setNullSelectionAllowed(false);
        selectedProfile.addItems(allProfiles);
        selectedProfile.select(LoginHelper.getCurrentProfileCode());
        layout.addComponent(selectedProfile);

        setCompositionRoot(layout);
    }

    String getFilterString() {
        return filterResolver(selectedProfile.getValue());
    }

    /**
     * Wraps the value as "{profileCode=VALUE}", so "ABC" gives "{profileCode=ABC}" and a null
     * value gives "{profileCode=null}".
     */
    private static String filterResolver(Object value) {
        return "{profileCode=" + value + "}";
    }

    public String getValue() {
        return (String) this.selectedProfile.getValue();
    }

    /**
     * Inverse of filterResolver: keeps the text after the first '=' up to but not including the
     * last character, so "{profileCode=ABC}" selects "ABC". The argument must be non-null.
     */
    public void setValue(String profileFilterString) {
        this.selectedProfile
                .select(profileFilterString.substring(profileFilterString.indexOf('=') + 1,
                        profileFilterString.length() - 1));
    }

    /**
     * FilterFactory uses this to forward each selection change to a RegionVersionTable.
     */
    void addChangeProfileListener(Property.ValueChangeListener listener) {
        this.selectedProfile.addValueChangeListener(listener);
    }
}
