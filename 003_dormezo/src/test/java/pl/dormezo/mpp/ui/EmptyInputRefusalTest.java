/*
 * Runs real presenters inside a UI with no servlet. Each test signs in a user with parameter, user
 * and configuration rights and lets a presenter build its view on a plain main screen. It clicks
 * save with nothing filled in, then fills in the required input and clicks again. Services are
 * dynamic proxies or anonymous subclasses that record what would be saved in one shared list, so
 * the first click must leave it empty and the last must leave exactly one value. Controls are
 * found by caption or type through a depth-first walk of the component tree.
 */
package pl.dormezo.mpp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.mpp.ui.TestUi.components;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextArea;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.dao.category.CategoryManagementDao;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementServiceImpl;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.authorization.configparams.ConfigParamsPresenter;
import pl.dormezo.mpp.ui.authorization.profiles.DomainProfileEditorPresenter;
import pl.dormezo.mpp.ui.authorization.users.UserManagementPresenter;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.category.CategoryDetailsPresenter;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.layout.main.MainView;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.resetpassword.PasswordTokenConfiguration;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Editors opened by their presenters, as the menu opens them: saving empty input is refused with
 * the editor's own message and nothing is saved; filled in, it is saved.
 */
public class EmptyInputRefusalTest {

    /**
     * The shared required-field message; the profile code and the pin description have their own
     * texts, asserted directly.
     */
    private static final String EMPTY = "The value must not be empty";

    /**
     * Filled by the fake services in call order; each test method starts with an empty list
     * because JUnit creates a new instance for every test.
     */
    private final List<Object> saved = new ArrayList<>();
    private EditorUi ui;

    @Before
    public void signInAndOpenTheMainScreen() {
        SystemUser admin = new SystemUser();
        admin.setLogin("admin");
        UserCacheEntry rights = new UserCacheEntry();
        // Each area gets both its read and its write right, added to the cache entry under the
        // enum constant's name.
        for (SystemRights right : new SystemRights[]{SystemRights.PAR_R, SystemRights.PAR_W, SystemRights.SYSCONFIG_USERS_R,
                SystemRights.SYSCONFIG_USERS_W, SystemRights.CONF_PARAMS_R, SystemRights.CONF_PARAMS_W}) {
            rights.addRight(right.name());
        }
        // Set before the UI is entered, so any code run while views are built sees this user.
        SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(new MppUserDetails(admin, rights)));
        // enter makes the UI current with a session that always counts as locked, and the main
        // screen gives presenters a place to show their view.
        ui = TestUi.enter(new EditorUi());
        ui.setMainContent(new MainScreen());
    }

    @After
    public void leave() {
        // Both are bound to the thread; clearing them keeps this test's user and UI out of the
        // next test run on the same thread.
        SecurityContextHolder.clearContext();
        UI.setCurrent(null);
    }

    @Test
    public void profileWithoutCode() {
        // The anonymous subclass replaces save, so only the presenter's validation stands between
        // the click and the recorded code.
        new DomainProfileEditorPresenter() {
            @Override
            public void save(DomainProfileDto bean) {
                saved.add(bean.getCode());
            }
        }.showView(show(DomainProfileEditorPresenter.class, null));

        click(ui, Messages.message("common.save"));
        assertRefused(field(Messages.message("settings.profiles.properties.code")), "The code must be from 1 to 30 characters long");

        // P20 has three characters, inside the one-to-thirty range the refusal message names.
        field(Messages.message("settings.profiles.properties.code")).setValue("P20");
        click(ui, Messages.message("common.save"));
        assertEquals(List.of("P20"), saved);
    }

    @Test
    public void configurationParameterWithoutAreaAndCode() {
        // saveAll records each row's info text; every other method answers an empty list, so
        // loading gives an empty table to start from.
        ConfigParamsService configParams = service(ConfigParamsService.class, (proxy, method, args) -> {
            if ("saveAll".equals(method.getName())) {
                ((List<?>) args[0]).forEach(p -> saved.add(((ConfigParamsDto) p).getInfo()));
                return null;
            }
            return new ArrayList<>();
        });
        new ConfigParamsPresenter(configParams).showView(show(ConfigParamsPresenter.class, null));
        // New is clicked after Edit. click() only finds visible buttons, and cell() reads the
        // table's first item.
        click(ui, Messages.message("common.edit"));
        click(ui, Messages.message("common.new"));

        click(ui, Messages.message("common.save"));
        // No confirmation window opens while cells are invalid, unlike the valid save below.
        assertTrue(ui.getWindows().isEmpty());
        assertRefused(cell("area"), EMPTY);
        assertRefused(cell("paramCode"), EMPTY);

        cell("area").setValue("T20");
        cell("paramCode").setValue("probe");
        click(ui, Messages.message("common.save"));
        // A valid save opens a confirmation window first, and only its accept button leads to
        // saveAll.
        click(ui.getWindows().iterator().next(), Messages.message("common.accept"));
        // The recorded info joins area and code with a dot: T20 and probe give T20.probe.
        assertEquals(List.of("T20.probe"), saved);
    }

    @Test
    public void userWithEmptyForm() {
        // Records the login passed to add; every other call answers null.
        UserManagementService users = service(UserManagementService.class, (proxy, method, args) -> {
            if ("add".equals(method.getName())) {
                saved.add(((SystemUser) args[0]).getLogin());
            }
            return null;
        });
        SystemRoleManagementService roles = service(SystemRoleManagementService.class, (proxy, method, args) -> new ArrayList<>());
        // Built through its first declared constructor, with a base address and a flag as its two
        // arguments in order.
        PasswordTokenConfiguration tokens = (PasswordTokenConfiguration) BeanUtils.instantiateClass(
                PasswordTokenConfiguration.class.getDeclaredConstructors()[0], "http://localhost/app", false);
        new UserManagementPresenter(null, users, roles, null, tokens).showView(show(UserManagementPresenter.class, null));

        click(ui, Messages.message("common.save"));
        assertRefused(field(Messages.message("settings.users.properties.login")), EMPTY);

        field(Messages.message("settings.users.properties.login")).setValue("jan20");
        // Password and repeat get the same text, so only the login decides whether the save goes
        // through.
        field(Messages.message("settings.users.properties.password")).setValue("secret");
        field(Messages.message("settings.users.repeatPassword")).setValue("secret");
        click(ui, Messages.message("common.save"));
        assertEquals(List.of("jan20"), saved);
    }

    @Test
    public void tagWithoutName() {
        // A real service whose DAO is a proxy that answers null to every call, put by reflection
        // into the field named categoryDao.
        CategoryManagementServiceImpl tags = new CategoryManagementServiceImpl();
        ReflectionTestUtils.setField(tags, "categoryDao", service(CategoryManagementDao.class, (proxy, method, args) -> null));
        // save is replaced as in the profile test; the payload is a fresh CategoryDto with no
        // name.
        new CategoryDetailsPresenter(null, tags, null, null) {
            @Override
            public void save(CategoryDto tag) {
                saved.add(tag.getName());
            }
        }.showView(show(CategoryDetailsPresenter.class, new CategoryDto()));

        click(ui, Messages.message("common.save"));
        assertRefused(field(Messages.message("common.column.name")), EMPTY);

        field(Messages.message("common.column.name")).setValue("tag20");
        click(ui, Messages.message("common.save"));
        assertEquals(List.of("tag20"), saved);
    }

    @Test
    public void dashboardPinWithoutDescription() {
        // Every call is taken as the save: argument 0 is recorded as a ParameterFilterDto and 1 is
        // returned.
        ParameterFilterService pins = service(ParameterFilterService.class, (proxy, method, args) -> {
            saved.add(((ParameterFilterDto) args[0]).getDescription());
            return 1;
        });
        // Opens the new-pin dialog as a window of the current UI; it is the first window, read
        // next.
        RedesignedComponentsFactory.processDashboardNewElement(new OrganizerParameter(new ParameterFilterDto(), pins));
        Window dialog = ui.getWindows().iterator().next();
        TextArea description = components(dialog).filter(TextArea.class::isInstance).map(TextArea.class::cast).findFirst().get();

        click(dialog, Messages.message("common.accept"));
        // A refusal keeps the dialog open and never reaches the service.
        assertTrue(ui.getWindows().contains(dialog));
        assertTrue(saved.isEmpty());
        // Only the field's own message is checked here, not the notification that assertRefused
        // checks.
        assertEquals("The description must not be empty", text(description));

        description.setValue("rates");
        click(dialog, Messages.message("common.accept"));
        assertEquals(List.of("rates"), saved);
    }

    /**
     * The field shows the message, the notification tells of a validation error and nothing is
     * saved.
     */
    private void assertRefused(AbstractField<?> field, String message) {
        assertEquals(message, text(field));
        List<Notification> notes = notifications();
        // Only the most recent notification counts, so any shown while the view was opened do not
        // matter; with no notification at all, get(-1) throws.
        assertEquals(Messages.validationMessage("validationError"), notes.get(notes.size() - 1).getCaption());
        assertTrue(saved.isEmpty());
    }

    private static String text(AbstractField<?> field) {
        // Strips tags from the error's HTML, unescapes entities and trims, so "<div>A &amp;
        // B</div> " compares as "A & B".
        return StringEscapeUtils.unescapeHtml4(field.getErrorMessage().getFormattedHtmlMessage().replaceAll("<[^>]*>", "")).trim();
    }

    private List<Notification> notifications() {
        List<Notification> notes = new ArrayList<>();
        // A notification shown on a UI is attached to it as an extension, so they are collected
        // here in attachment order.
        ui.getExtensions().stream().filter(Notification.class::isInstance).forEach(n -> notes.add((Notification) n));
        return notes;
    }

    @SuppressWarnings("unchecked")
    private AbstractField<Object> field(String caption) {
        // Takes the first field in depth-first order whose caption is exactly this text, and
        // throws when there is none.
        return components(ui).filter(c -> c instanceof AbstractField && caption.equals(c.getCaption()))
                .map(AbstractField.class::cast).findFirst().get();
    }

    /**
     * The field of the table's only row that edits the given property.
     */
    @SuppressWarnings("unchecked")
    private AbstractField<Object> cell(String propertyId) {
        Table table = components(ui).filter(Table.class::isInstance).map(Table.class::cast).findFirst().get();
        // Takes the table's first item id and that item's Property for the column; the editing
        // field is the one bound to this same Property object.
        Property<?> property = table.getContainerProperty(table.getItemIds().iterator().next(), propertyId);
        // Compares by identity, so only the field whose data source is this exact Property
        // matches.
        return components(table).filter(c -> c instanceof AbstractField && ((AbstractField<?>) c).getPropertyDataSource() == property)
                .map(AbstractField.class::cast).findFirst().get();
    }

    private static ShowEventParameters show(Class<? extends ShowablePresenter> presenter, Object payload) {
        // Builds the same show event a menu entry sends and takes its parameters, so showView gets
        // the presenter class and the payload.
        return (ShowEventParameters) Event.newShowEvent(presenter, payload).getParameter();
    }

    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, InvocationHandler answers) {
        // Every interface method call goes to answers, which tells methods apart by name and
        // arguments.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, answers);
    }

    private static void click(Component root, String caption) {
        // Hidden buttons are skipped, so a caption shared by a hidden and a visible button finds
        // the visible one; click() runs the listeners at once on this thread.
        components(root).filter(c -> c instanceof Button && c.isVisible() && caption.equals(c.getCaption()))
                .map(Button.class::cast).findFirst().get().click();
    }

    /**
     * The program's UI as far as the presenters use it: its main screen shows one view at a time.
     */
    private static class EditorUi extends UI implements UIView {
        /**
         * TestUi.enter never calls init, so nothing is built here.
         */
        @Override
        protected void init(VaadinRequest request) {
            // the main screen is set by the test
        }

        @Override
        public void setMainContent(Component newComponent) {
            // The main content is the UI's whole content, so a presenter that replaces it replaces
            // the whole screen.
            setContent(newComponent);
        }

        @Override
        public Component getMainContent() {
            return getContent();
        }
    }

    private static class MainScreen extends VerticalLayout implements MainView {
        @Override
        public void init(MainPresenter mainPresenter, BuildVersionLabel buildVersionLabel) {
            // no menu or header
        }

        @Override
        public void showView(Component view) {
            // Cleared first so that getView, at index 0, always returns the latest view.
            removeAllComponents();
            addComponent(view);
        }

        @Override
        public Component getView() {
            // Throws while no view has been shown, since the layout is then empty.
            return getComponent(0);
        }
    }
}
