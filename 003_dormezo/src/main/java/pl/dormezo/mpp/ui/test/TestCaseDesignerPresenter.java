/*
 * UI-scoped presenter for the test case designer screen. Each fresh show builds a new view and
 * designer; after that the presenter sits between the view and the repository and services,
 * adding, moving and removing test elements and saving, running and opening test cases. It listens
 * on the global event bus for function and parameter changes and reloads the view's available
 * elements under the security context captured when the bean was created. Mocking functions are
 * listed from the TestArgumentProvider category. New mocking functions are created there through
 * the function editor, and the resulting name is written back into the test argument. The
 * designer-facing methods rely on showView having already created view and designer.
 */
package pl.dormezo.mpp.ui.test;

import com.google.common.collect.Collections2;
import com.vaadin.server.Page;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.details.EditFunctionRequest;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.function.details.FunctionEditPresenter;

@SpringComponent
@UIScope
@Navigateable("/testDesigner")
public class TestCaseDesignerPresenter extends BaseTestPresenter implements ShowablePresenter, EventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestCaseDesignerPresenter.class);
    /**
     * Used both to search for mocking functions and to look up or create the category that new
     * mocking functions are placed in.
     */
    private static final String TEST_ARGUMENT_PROVIDER_CATEGORY = "TestArgumentProvider";
    private static final String TEST_ARGUMENT_PROVIDER_CATEGORY_DESCRIPTION = Messages.message("test.designer.argumentProviderDescription");
    @Autowired private MpService mpService;
    @Autowired private SandboxTypesDefinitionService service;
    @Autowired private TestRunningService testRunner;
    @Autowired private EventBus eventBus;
    @Autowired private WorkSessionService workSessionService;
    @Autowired private PerspectiveProvider perspectiveProvider;
    @Autowired private CategoryManagementService categoryService;
    @Autowired private EventBusGlobal eventBusGlobal;
    @Autowired private DomainCacheService dcService;
    private TestCaseDesigner designer;
    private TestCaseSource testCaseSource;
    /**
     * Null until the first permitted showView; onEvent checks for null, while the other methods
     * that use the view assume it exists.
     */
    private TestCaseDesignerView view = null;
    /**
     * Captured on the thread that creates this bean and installed in onEvent while the view reloads,
     * so global events are handled under this user's security context; the caller's is put back after.
     */
    private SecurityContext sc = SecurityContextHolder.getContext();
    /**
     * Always the first entry of the mocking function list, added ahead of the fetched names on
     * every fetch.
     */
    final String NEW_FUNCTION_STRING= Messages.message("test.designer.newMockingFunction");

    /**
     * Registration follows the bean's lifecycle: it is added after injection and removed before
     * destruction, so a disposed UI scope stops receiving reload events.
     */
    @PostConstruct
    public void registerAsListeners() {
        eventBusGlobal.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBusGlobal.unregister(this);
    }

    /**
     * Reads view once into a local so the null check and the reload lambda use the same instance
     * even if showView replaces the field meanwhile; only PAR_FUN_CHANGE_TO_RELOAD events sent by
     * this user or by PUBLISH cause a reload.
     */
    @Override
    public void onEvent(Event event) {
        final TestCaseDesignerView current = view;
        if(event.getType() == Event.Type.PAR_FUN_CHANGE_TO_RELOAD && current != null && isSendByMeOrPublish(event.getSourceId())) {
            // Installs this bean's security context for the reload and restores the caller's in
            // finally, so the thread's context is put back even when reloading throws.
            Runnable reload = () -> {
                SecurityContext callers = SecurityContextHolder.getContext();
                SecurityContextHolder.setContext(sc);
                try {
                    current.reloadAvailableElements();
                } finally {
                    SecurityContextHolder.setContext(callers);
                }
            };
            // An attached view reloads through ui.access, which runs the task while holding the
            // Vaadin session lock; a detached view has no UI, so the reload runs on the calling
            // thread.
            UI ui = current.getUI();
            if (ui != null) {
                ui.access(reload);
            } else {
                reload.run();
            }
        }
    }

    /**
     * Assumes the captured context holds an authentication whose principal is MppUserDetails,
     * otherwise this throws; the source id must equal that user name or the literal PUBLISH.
     */
    private boolean isSendByMeOrPublish(String sourceId) {
        Authentication auth = sc.getAuthentication();
        String login = ((MppUserDetails) auth.getPrincipal()).getUsername();
        return StringUtils.equals(login, sourceId) || StringUtils.equals("PUBLISH", sourceId);
    }

    List<MpElementDecorator<?>> getAvailableElements() {
        return MpElementDecorator.getAvailableElements(mpService);
    }

    boolean existsTestCaseWithName(String name) {
        return testRespository.existsTestCaseWithName(name);
    }

    @Override
    public void removeTestCase(TestDescriptor descriptor) {
        super.removeTestCase(descriptor);
        UIToolKit.showInfo(Messages.message("common.success"), Messages.message("test.designer.caseDeleted", descriptor.getName()));
    }

    /**
     * The type string comes from the decorator subclass, and anything that is neither a function
     * nor a parameter counts as an attribute; for example, a ParameterDecorator named x is checked
     * as ("parameter", "x"), and a duplicate only shows a warning.
     */
    void addTestElement(MpElementDecorator<?> descriptor) {
        String elementName = descriptor.getName();
        String elementType = descriptor instanceof MpElementDecorator.FunctionDecorator ? "function"
                : descriptor instanceof MpElementDecorator.ParameterDecorator ? "parameter" : "attribute";
        if (designer.containsTestElement(elementType, elementName)) {
            UIToolKit.showWarning(Messages.message("common.error"), Messages.message("test.designer.elementAlreadyUsed", elementName, elementType));
        } else {
            if (descriptor instanceof MpElementDecorator.FunctionDecorator) {
                designer.addFunctionToTest(((MpElementDecorator.FunctionDecorator) descriptor).getInstance());
            } else if (descriptor instanceof MpElementDecorator.ParameterDecorator) {
                designer.addParameterToTest(((MpElementDecorator.ParameterDecorator) descriptor).getInstance());
            } else if (descriptor instanceof MpElementDecorator.AttributeDecorator) {
                // A decorator of none of the three subclasses passes the duplicate check as
                // "attribute" but adds nothing.
                designer.addAttributeToTest((HyperonDomainAttribute) descriptor.getInstance());
            }
        }
    }

    void removeTestElement(TestElement element) {
        designer.removeTestElement(element);
    }

    void removeTestArgument(TestArgument argument) {
        designer.removeTestArgument(argument);
    }

    TestElementResult getTestElementResult(TestElement element) {
        return designer.getTestElementResult(element);
    }

    String getTestCaseName() {
        return designer.getTestCase().getName();
    }

    /**
     * Any exception from saving is logged and shown as an error notification instead of
     * propagating.
     */
    void saveTestCase(String testName, ColumnDelimiter columnDelimiter) {
        try {
            doSaveTestCase(testName, columnDelimiter);
            UIToolKit.showInfo(Messages.message("common.success"), Messages.message("test.designer.save.success", testName));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            UIToolKit.showError(Messages.message("common.error"), Messages.message("test.designer.save.error", e.getLocalizedMessage()));
        }
    }

    /**
     * Name and delimiter are set on the live test case before the save, so they stay changed in
     * the designer even if the repository save throws.
     */
    private void doSaveTestCase(String testName, ColumnDelimiter columnDelimiter) throws Exception {
        TestCase tc = designer.getTestCase();
        tc.setName(testName);
        tc.setColumnDelimiter(columnDelimiter);
        testRespository.save(testName, tc);
    }

    /**
     * A null or empty element list only shows a warning; otherwise the designer runs against the
     * current work session, and a failure while notifying the view is only logged.
     */
    void runTestCase(boolean verify, SimulationTolerance tolerance) {
        if (CollectionUtils.isEmpty(designer.getTestElements())) {
            UIToolKit.showWarning(Messages.message("common.error"), Messages.message("test.designer.noElementsChosen"));
        } else {
            designer.runTestCase(workSessionService.getWorkSession(false), verify, tolerance);
            try {
                view.testsDone();
            } catch (Exception ex) {
                LOGGER.error("", ex);
            }
        }
    }

    /**
     * Renames the current test case and hands it to TestCasesRunnerPresenter through a show event.
     */
    void backToRunner(String name) {
        TestCase tc = designer.getTestCase();
        tc.setName(name);
        eventBus.fireEvent(Event.newShowEvent(TestCasesRunnerPresenter.class, tc));
    }

    /**
     * Function argument types are filled in before opening; on any failure the designer falls back
     * to a fresh test case and the error is shown.
     */
    @Override
    public void open(TestDescriptor descriptor) {
        try {
            TestCase tc = testRespository.getTestCaseById(descriptor.getId());
            fillFunctionArgumentsTypes(tc);
            openTestCase(tc, TestCaseSource.DESIGNER);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            createNewTestCase();
            UIToolKit.showError(Messages.message("common.error"), Messages.message("test.designer.caseOpeningError", e.getLocalizedMessage()));
        }
    }

    /**
     * The designer must open the case before the view is notified, because the view receives the
     * designer's elements and the form properties built from its arguments.
     */
    private void openTestCase(TestCase testCase, TestCaseSource source) {
        designer.openTestCase(testCase);
        testCaseSource = source;
        view.testCaseOpened(testCaseSource, designer.getTestElements(), getTestFormProperties());
    }

    void createNewTestCase() {
        designer.createNewTestCase();
        testCaseSource = TestCaseSource.DESIGNER;
        view.testCaseCreated(testCaseSource, designer.getTestElements(), getTestFormProperties());
    }

    /**
     * Builds one entry per test argument, pairing it with the sandbox type definition's form
     * property for the argument's code; null or empty arguments give an empty list.
     */
    private List<TestFormProperty> getTestFormProperties() {
        List<TestFormProperty> result = new ArrayList<TestFormProperty>();
        Collection<TestArgument> params = designer.getTestArguments();
        if (CollectionUtils.isNotEmpty(params)) {
            for (TestArgument p : params) {
                result.add(getTestFormProperty(p));
            }
        }
        return result;
    }

    TestFormProperty getTestFormProperty(final TestArgument param) {
        return new TestFormProperty(param, service.getFormProperty(param.getCode()));
    }

    /**
     * Without any parameter read right, the user gets a warning and navigation is marked
     * forbidden. Mocking functions are refetched on every permitted show. A NAVIGATED_BACK show
     * reuses the existing view and designer. Any other show builds new ones and opens either the
     * test case passed in the parameters (source RUNNER) or a new one.
     */
    @Override
    public void showView(ShowEventParameters parameters) {
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        fetchMockingFunctions();
        if (!"NAVIGATED_BACK".equals(parameters.getOther())) {
            view = new TestCaseDesignerView(this);
            designer = new TestCaseDesigner(testRunner, view);
            TestCase testCase = getTestCaseFromEventParameters(parameters);
            if (testCase != null) {
                openTestCase(testCase, TestCaseSource.RUNNER);
            } else {
                createNewTestCase();
            }
        }
        // A resize listener is added on every show, including navigating back, and each one is
        // removed by its own bus listener.
        UIUtils.setMainContent(view);
        addBrowserResizeListener();
    }
    /**
     * The one-shot bus listener removes the resize listener and unregisters itself on the next
     * SHOW event fired on this bus.
     */
    private void addBrowserResizeListener() {
        Page.BrowserWindowResizeListener browserWindowResizeListener = new Page.BrowserWindowResizeListener() {
            private static final long serialVersionUID = 7431574957051086654L;
            @Override
            public void browserWindowResized(Page.BrowserWindowResizeEvent event) {
                // Reads the view field when the resize happens, so it repaints whichever view is
                // current at that moment.
                UIToolKit.repaint(()-> view.markAsDirtyRecursive());
            }
        };
        Page.getCurrent().addBrowserWindowResizeListener(browserWindowResizeListener);
        eventBus.register(new EventListener() {
            @Override
            public void onEvent(Event event) {
                Event.Type type = event.getType();
                if (type == Event.Type.SHOW) {
                    Page.getCurrent().removeBrowserWindowResizeListener(browserWindowResizeListener);
                    eventBus.unregister(this);
                }
            }
        });
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * Binds the current work session for the perspective lookup and unbinds in finally, so the
     * binding never outlives the call, even when the lookup throws.
     */
    ParameterDto getParameterDto(TestElement element) {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            return perspectiveProvider.getParameter(element.getName());
        } finally {
            SessionManager.unbind();
        }
    }

    void moveTestElement(TestElement testElement, int destinationIndex) {
        designer.moveTestElement(testElement, destinationIndex);
    }

    List<? extends TestElement> getTestElements() {
        return designer.getTestElements();
    }

    List<String> getMockingFunctions() {
        return mockingFunctions;
    }

    private final List<String> mockingFunctions = new ArrayList<>();
    /**
     * Cleared and refilled rather than replaced, so a list obtained earlier from
     * getMockingFunctions sees the update; all matching functions are fetched in one page of
     * Integer.MAX_VALUE size.
     */
    private void fetchMockingFunctions() {
        mockingFunctions.clear();
        List<FunctionDto> funs = mpService.findFunctions(new FunctionFilter().
                withCategories(new String[]{TEST_ARGUMENT_PROVIDER_CATEGORY}), new PageRequest(0, Integer.MAX_VALUE));
        mockingFunctions.add(NEW_FUNCTION_STRING);
        mockingFunctions.addAll(Collections2.transform(funs, function -> function.getName()));
    }

    /**
     * Uses the same bind and unbind pattern as getParameterDto, then opens
     * FunctionDetailsPresenter with the function's id, code and id again.
     */
    void navigateToFunction(String functionName) {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            FunctionDto functionDto = perspectiveProvider.getFunction(functionName);
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(
                    functionDto.getId(), functionDto.getCode(), functionDto.getId())));
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Names the function "mock." plus the simple name of the argument's formal type, for example
     * mock.BigDecimal for a BigDecimal argument, and gives it a rhino implementation with a
     * default context argument.
     */
    void newMockingFunctionFor(final FunctionArgumentValueSource argument) {
        FunctionDto newMockingFunction = new FunctionDto();
        newMockingFunction.setName("mock." + argument.getFormalArgument().getType().getSimpleName());
        CategoryDto mockingCategory = getMockingCategory();
        newMockingFunction.addCategory(mockingCategory);
        newMockingFunction.setType("rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto();
        impl.withArg(FunctionFormalArgumentDto.newDefaultContext());
        newMockingFunction.setImpl(impl);
        EditFunctionRequest editFunctionRequest = new EditFunctionRequest(newMockingFunction, new Property.ValueChangeListener() {
            private static final long serialVersionUID = 7084735118529360914L;

            // Looks the argument up again by code in the designer, sets it to the returned
            // function's name or to null when the editor returns null, and fires a modification in
            // both cases.
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                FunctionDto result = (FunctionDto) event.getProperty().getValue();
                final TestArgument modified = designer.getTestArgument(argument.getCode());
                if (result == null) {
                    modified.setValue(null);
                    designer.fireParameterModified(modified);
                } else {
                    modified.setValue(result.getName());
                    designer.fireParameterModified(modified);
                }
            }
        });
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class, editFunctionRequest));
    }

    /**
     * The first mocking function created finds no category, so it is added here with the localized
     * description.
     */
    private CategoryDto getMockingCategory() {
        CategoryDto ret = categoryService.getByName(TEST_ARGUMENT_PROVIDER_CATEGORY);
        if (ret == null) {
            ret = new CategoryDto();
            ret.setName(TEST_ARGUMENT_PROVIDER_CATEGORY);
            ret.setDescription(TEST_ARGUMENT_PROVIDER_CATEGORY_DESCRIPTION);
            categoryService.add(ret);
        }
        return ret;
    }

    /**
     * DESIGNER is used for new test cases and those opened from the repository; RUNNER is used
     * when the case arrives in the show parameters.
     */
    public enum TestCaseSource {
        DESIGNER, RUNNER
    }

    List<HyperonDomainAttribute> getAvaliableAttributes(){
        return dcService.findAllAttributes();
        }

    /**
     * ExpectedValueEditClickListener reads this through the view to choose the delimiter used when
     * reformatting expected values.
     */
    ColumnDelimiter getColumnDelimiterFromTestCase(){
        return designer.getTestCase().getColumnDelimiter();
    }
    /**
     * Sets the delimiter on the test case first, then has the view reformat expected values with
     * it; nothing is persisted until saveTestCase.
     */
    void updateColumnDelimiter(ColumnDelimiter columnDelimiter) {
        designer.getTestCase().setColumnDelimiter(columnDelimiter);
        view.reformatExpectedValues(columnDelimiter);
    }
}
