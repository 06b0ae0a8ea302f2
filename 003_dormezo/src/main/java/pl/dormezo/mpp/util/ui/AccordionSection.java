/*
 * A collapsible section: a header bar holding an arrow image, an optional maximize icon, the
 * title, optional clipboard controls, tags and a right-hand tray, with a body component that is
 * added to the layout to open the section and removed to close it. Arrow clicks go through
 * resolveBodyVisibility to open or close. Those swap the arrows, save and restore the body's
 * expand ratio, fire events on the optional EventBus and, once withStateSaving has run, store or
 * remove a per-user preference. The blockSectionBar flag makes the next arrow click only sync the
 * max/min icon instead of toggling the body.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.event.FieldEvents;
import com.vaadin.event.MouseEvents;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Image;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.bus.EventBus;

public class AccordionSection extends VerticalLayout {

    private static final long serialVersionUID = -6744281324324634964L;

    /**
     * Children in order: one arrow, the optional max/min icon, the title, optional clipboard label
     * and button, a stretching spacer, any tags, then buttonTray.
     */
    private HorizontalLayout sectionBar = new HorizontalLayout();
    private HorizontalLayout buttonTray = new HorizontalLayout();

    private Component body;
    /**
     * Read by init and initTitle to choose the initial layout and arrow, so constructors must
     * assign it before calling init.
     */
    private boolean showBody;

    private Image arrowRight;
    private Image arrowDown;
    /**
     * Stays null until the first close; close stores the body's ratio here and open reapplies it,
     * overriding the default 1.0.
     */
    private Float bodyExpandRatio = null;

    private transient EventBus eventBus;
    private Label title;
    private ClipboardButton clipboardButton;

    /**
     * When null, no maximize icon is built, so maxIcon and minIcon stay null and replaceMaxMinIcon
     * does nothing.
     */
    private transient MaximizeAccordionHandler maximizeHandler;
    private MaximizeIcon maxIcon;
    private MaximizeIcon minIcon;
    private boolean maximized = false;
    /**
     * Set by a resize click or a combo-box focus in the tray; the next arrow click consumes it
     * instead of toggling the body.
     */
    private boolean blockSectionBar = false;
    /**
     * Keyed by tag text; removeTag looks labels up here.
     */
    private Map<String, Label> tags = new HashMap<>();
    private String propertyKey;
    private transient UserManagementService userService;

    public AccordionSection(Component body, String caption, boolean showBody) {
        this(body, caption, showBody, false);
    }

    public AccordionSection(Component body, String caption, boolean showBody, boolean copyToClipboard) {
        this.body = body;
        this.showBody = showBody;

        init(caption, copyToClipboard);
    }

    public AccordionSection(Component body, String caption, boolean showBody, EventBus eventBus, String id) {
        this(body, caption, showBody, false, eventBus, id);
    }

    public AccordionSection(Component body, String caption, boolean showBody, boolean copyToClipboard, EventBus eventBus, String id) {
        // The delegated constructor already ran init, which does not read eventBus, so assigning
        // it afterwards is enough; maximizeHandler stays null here, so this section gets no
        // maximize icon.
        this(body, caption, showBody, copyToClipboard);
        this.eventBus = eventBus;
        setId(id);
    }

    public AccordionSection(Component body, String caption, boolean showBody, EventBus eventBus, String id, MaximizeAccordionHandler handler) {
        this(body, caption, showBody, false, eventBus, id, handler);
    }

    public AccordionSection(Component body, String caption, boolean showBody, boolean copyToClipboard, EventBus eventBus, String id, MaximizeAccordionHandler handler) {
        this.body = body;
        this.showBody = showBody;
        // Assigned before init because initTitle checks it to decide whether to build the maximize
        // icons.
        maximizeHandler = handler;
        this.eventBus = eventBus;
        setId(id);

        init(caption, copyToClipboard);
    }

    public AccordionSection withStateSaving(String propertyKey, UserManagementService userService) {
        // close stores "true" under this key and open removes it, so any stored preference means
        // the section was left closed.
        SystemUserPreference preference = UserRoleChecker.currentUser().getPreference(propertyKey);
        if (preference != null) {
            // Runs before userService is assigned, so this close does not write the preference
            // again; if the body is already detached it does nothing.
            close();
        }
        this.propertyKey = propertyKey;
        this.userService = userService;
        return this;
    }

    @Override
    public void setCaption(String caption) {
        title.setValue(caption);
    }

    public void close() {
        // Guard makes repeated close calls no-ops, so events and preference writes happen once per
        // state change.
        if (getComponentIndex(body) != -1) {
            // Must happen before removeComponent, because the ratio can only be read while the
            // body is still attached.
            saveExpandRatio();
            removeComponent(body);
            sectionBar.replaceComponent(arrowDown, arrowRight);
            if (eventBus != null) {
                eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newAccordionSelectionClose(getId()));
            }
            saveSystemUserPreference("true");
            showBody = false;
        }
    }

    public void open() {
        // Only acts when the body is detached, so opening an open section fires no event.
        if (getComponentIndex(body) == -1) {
            addComponent(body);
            setExpandRatio(body, 1.0f);
            sectionBar.replaceComponent(arrowRight, arrowDown);
            // Applied after the default 1.0 so that a ratio saved by an earlier close wins.
            restoreExpandRatio();
            if (eventBus != null) {
                eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newAccordionSelectionOpen(getId()));
            }
            // A null value makes saveSystemUserPreference remove the stored key, which
            // withStateSaving later reads as "open".
            saveSystemUserPreference(null);
            showBody = true;
        }
    }

    public void openWithoutMaximized() {
        // Resets the flag and shows the maximize icon again without calling
        // maximizeHandler.refresh.
        maximized = false;
        replaceMaxMinIcon();
        this.open();
    }

    public void closeWithoutMaximized() {
        maximized = false;
        replaceMaxMinIcon();
        this.close();
    }

    private void init(String caption, boolean copyToClipboard) {
        setSizeUndefined();
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        setStyleName("mpp-accordion");

        // The section bar is added first, so the body always sits below it.
        initSectionBar(caption, copyToClipboard);

        if (showBody) {
            addComponent(body);
            setExpandRatio(body, 1.0f);
        }
    }

    private void initSectionBar(String caption, boolean copyToClipboard) {
        initTitle(caption, copyToClipboard);

        sectionBar.setWidth(100, Sizeable.Unit.PERCENTAGE);
        sectionBar.setStyleName("section-bar");

        buttonTray.setWidthUndefined();
        // Added after initTitle's spacer, which has expand ratio 1, so the tray is pushed to the
        // right edge.
        sectionBar.addComponent(buttonTray);

        addComponent(sectionBar);
    }

    private void restoreExpandRatio() {
        if (bodyExpandRatio != null) {
            this.setExpandRatio(body, bodyExpandRatio);
        }
    }

    private void saveExpandRatio() {
        bodyExpandRatio = getExpandRatio(body);
    }

    private void initTitle(String caption, boolean copyToClipboard) {
        // Both arrows are built, but only one is ever in the bar; open and close swap them with
        // replaceComponent.
        arrowRight = new Image(null, UITheme.ARROW_RIGHT);
        arrowRight.addClickListener((MouseEvents.ClickListener & Serializable) event -> resolveBodyVisibility(true));
        arrowRight.setStyleName("arrow");

        arrowDown = new Image(null, UITheme.ARROW_DOWN);
        arrowDown.setStyleName("arrow");
        arrowDown.addClickListener((MouseEvents.ClickListener & Serializable) event -> resolveBodyVisibility(false));

        if (showBody) {
            sectionBar.addComponent(arrowDown);
        } else {
            sectionBar.addComponent(arrowRight);
        }

        if (maximizeHandler != null) {
            maxIcon = new MaximizeIcon(UITheme.MAXIMIZE);
            // minIcon is created but only placed in the bar by replaceMaxMinIcon once maximized is
            // true.
            minIcon = new MaximizeIcon(UITheme.MINIMAZE);
            sectionBar.addComponent(this.maxIcon);
        }

        title = new Label(caption);
        title.setSizeUndefined();
        title.setStyleName("title");
        sectionBar.addComponent(title);

        if (copyToClipboard) {
            // Appends a hidden label with the caption and its button directly after the title.
            clipboardButton = ClipboardUtils.addCopyToClipboardButton(sectionBar, caption, true);
            clipboardButton.addStyleName("clipboard-panel-header");
        }

        Label space = new Label();
        sectionBar.addComponent(space);
        sectionBar.setExpandRatio(space, 1.0f);
    }

    private void resolveBodyVisibility(boolean show) {
        // Example: after a resize click, maximized becomes true and the flag is set; the next
        // arrow click clears the flag and swaps maxIcon for minIcon, leaving the body as it was.
        if (blockSectionBar) {
            blockSectionBar = false;
            replaceMaxMinIcon();
            return;
        }
        showBody = show;
        if (showBody) {
            open();
        } else {
            close();
        }
    }

    /**
     * The button finds its text through the hidden label's unique id. The label goes right after
     * the title, and the button right after the label.
     */
    public void addCopyToClipboardButton(String value, String description) {
        String copyId = "copyToClipboard-" + UUID.randomUUID();

        Label label = RedesignedComponentsFactory.hiddenLabel(value);
        label.setId(copyId);
        // Inserted just after the title, so repeated calls put the newest label and button nearest
        // the title; the clipboardButton field keeps only the newest button.
        sectionBar.addComponent(label, sectionBar.getComponentIndex(title) + 1);

        this.clipboardButton = RedesignedComponentsFactory.clipboardButton(copyId, true);
        this.clipboardButton.addStyleName("clipboard-panel-header");
        this.clipboardButton.setDescription(description);
        this.sectionBar.addComponent(clipboardButton, sectionBar.getComponentIndex(label) + 1);
    }

    public void addSectionButton(Button button) {
        button.addStyleName("mpp-button");
        buttonTray.addComponent(button);
        // Any tray button also opens the section; open does nothing if it is already open.
        button.addClickListener((Button.ClickListener & Serializable) event -> open());
    }

    public void addSectionComponent(Component component) {
        buttonTray.addComponent(component);

        if (component instanceof ComboBox) {
            ((ComboBox) component).addFocusListener((FieldEvents.FocusListener & Serializable) event -> blockSectionBar = true);
        }

        buttonTray.setComponentAlignment(component, Alignment.MIDDLE_RIGHT);
    }

    private void replaceMaxMinIcon() {
        if (maxIcon == null) {
            return;
        }
        // Each branch checks which icon is currently in the bar, so calling this when the right
        // icon is already shown changes nothing.
        if (maximized && (sectionBar.getComponentIndex(maxIcon) != -1)) {
            sectionBar.replaceComponent(maxIcon, minIcon);
        } else if (!maximized && (sectionBar.getComponentIndex(minIcon) != -1)) {
            sectionBar.replaceComponent(minIcon, maxIcon);
        }
    }

    public void addTag(String title) {
        Label tag = new Label(title);
        tag.setSizeUndefined();
        tag.setStyleName("tag");
        addTagToSectionBar(tag);
        // A second tag with the same text overwrites the map entry, so removeTag then reaches only
        // the newest label.
        tags.put(title, tag);
    }

    public void addTag(String title, String styleName) {
        Label tag = new Label(title);
        tag.setSizeUndefined();
        tag.setStyleName(styleName);
        addTagToSectionBar(tag);
        tags.put(title, tag);
    }

    private void addTagToSectionBar(Label tag) {
        // Inserting at the tray's index places each new tag just before the tray, so later tags
        // appear to the right of earlier ones.
        sectionBar.addComponent(tag, sectionBar.getComponentIndex(buttonTray));
        sectionBar.setComponentAlignment(tag, Alignment.MIDDLE_CENTER);
    }

    public void removeTag(String title) {
        // The map entry is kept after removal; removing an unknown title does nothing.
        Label tag = tags.get(title);
        if (tag != null) {
            sectionBar.removeComponent(tag);
        }
    }

    public void setSectionBarReadOnlyStyle() {
        sectionBar.addStyleName("read-only");
        addTag(Messages.message("parametrization.parameters.readonly"));
    }

    /**
     * Resize icon whose clicks go to ResizeListener; its tooltip is a fixed text.
     */
    class MaximizeIcon extends Image {

        private static final long serialVersionUID = 890138719100917981L;

        MaximizeIcon(ThemeResource icon) {
            super(null, icon);
            setDescription("Zmiana wielko\u015bci sekcji");
            this.addClickListener(new ResizeListener());
        }
    }

    /**
     * Only attached to icons built when maximizeHandler is set, so refresh never runs on a null
     * handler; it flips maximized but leaves the icon swap to replaceMaxMinIcon.
     */
    private final class ResizeListener implements MouseEvents.ClickListener {

        private static final long serialVersionUID = 2220869544234341452L;

        @Override
        public void click(MouseEvents.ClickEvent event) {
            blockSectionBar = true;
            maximized = !maximized;
            maximizeHandler.refresh(maximized);
        }
    }

    private void saveSystemUserPreference(String value) {
        // Without withStateSaving there is no service, so open and close never persist state.
        if (userService == null) {
            return;
        }
        String login = UserRoleChecker.currentUser().getUsername();
        SystemUser user;
        // A non-blank value creates or updates the preference; null or blank removes it.
        if (StringUtils.isNotBlank(value)) {
            user = userService.modifyOrCreateSystemUserPreference(login, propertyKey, value);
        } else {
            user = userService.removeSystemUserPreference(login, propertyKey, value);
        }
        // Refreshes the current user's in-memory data with the returned user, so a later
        // getPreference in withStateSaving sees the change.
        UserRoleChecker.currentUser().refresh(user, userService.getUserCacheEntry(login));
    }

    public boolean isClosed() {
        // Based on whether the body is attached, not on showBody.
        return getComponentIndex(body) == -1;
    }

    public interface MaximizeAccordionHandler {
        void refresh(boolean maximized);
    }
}
