/*
 * Keeps an ordered list of test cases, each paired with its latest result, and drives a
 * test-runner screen over it. The list is filled from saved packages, from single saved cases, or
 * by streaming an imported file through the TestCaseReadingHandler callbacks. Import and execution
 * each run on a new thread that first takes over the caller's security context, current UI and
 * work session, and in finally resets the context and unbinds the session. The config built by the
 * tolerance and verification-type callbacks is passed to the view on every reset and can be handed
 * to export.
 */
package pl.dormezo.mpp.ui.test;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriter;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriter.TestCaseReadingHandler;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.utils.BigDecimalValidator;

@SpringComponent
@UIScope
@Navigateable("/testRunner")
public class TestCasesRunnerPresenter extends BaseTestPresenter implements ShowablePresenter, TestCaseReadingHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(TestCasesRunnerPresenter.class);
	@Autowired
	private TestRunningService runner;
	@Autowired
	private TestCaseReaderWriter readerWriter;
	@Autowired
	private WorkSessionService workSessionService;
	@Autowired
	private EventBus eventBus;

	/**
	 * Shared between the UI thread, the import thread (which appends to it) and the executor
	 * thread (which copies it and writes results into its elements).
	 */
	private List<TestCaseWithResult> testCases;
	/**
	 * Created on the first showView and reused after that; methods that call view directly need
	 * showView to have run first.
	 */
	private TestCasesRunnerView view = null;
	private FileTestCaseImporterWindow importerView;
	/**
	 * Read by the executor only between test cases, so a case already running finishes before the
	 * loop stops.
	 */
	private boolean shouldStopExecution = false;
	/**
	 * Stays null until clear, open or an import callback assigns it; setTolerance reads it, so one
	 * of those must run first.
	 */
	private TestCaseReaderWriterConfig config;

	public TestCasesRunnerPresenter() {
		this.testCases = new ArrayList<>();
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	/**
	 * Security context, UI and work session are read here on the calling thread because they are
	 * thread-bound and would be missing on the new thread; the reader then calls back into this
	 * presenter's handler methods.
	 */
	void importTestCasesFromFile(InputStream input, FileTestCaseImporterWindow importerWindow) {
		LOGGER.debug("enter importTestCasesFromFile()");
		importerView = importerWindow;
		SecurityContext sc = SecurityHelper.getSecurityContext();
		UI ui = UI.getCurrent();
		WorkSession session = workSessionService.getWorkSession(false);
		new Thread(() -> {
			try {
				SecurityHelper.setSecurityContext(sc);
				UI.setCurrent(ui);
				SessionManager.bind(session);
				readerWriter.read(input, this);
			} finally {
				SecurityHelper.resetSecurityContext();
				SessionManager.unbind();
			}
		}).start();

	}

	void exportTestCasesWithResults(OutputStream os, TestCaseReaderWriterConfig config) {
		readerWriter.write(os, testCases, config);
	}

	/**
	 * Loads the full case by the descriptor's id and tells the view about the one added entry
	 * instead of resetting it.
	 */
	void addTestCaseFromSaved(TestDescriptor desc) {
		TestCase tc = testRespository.getTestCaseById(desc.getId());
		TestCaseWithResult tcwr = new TestCaseWithResult(tc);
		testCases.add(tcwr);
		view.testCaseAdded(tcwr);
	}

	/**
	 * Also resets the config to NO_TOLERANCE, which drops any tolerance chosen earlier.
	 */
	void clearTestCasesList() {
		testCases.clear();
		this.config = new TestCaseReaderWriterConfig(VerificationType.NO_TOLERANCE);
		view.resetView(testCases, config);
	}

	private List<TestCase> getTestCasesList() {
		List<TestCase> tcs = new ArrayList<>();
		for (TestCaseWithResult tcwr : testCases) {
			tcs.add(tcwr.getTestCase());
		}
		return tcs;
	}

	/**
	 * Entries are removed by equals, so every entry equal to one in cases goes.
	 */
	void removeTestCases(Collection<TestCaseWithResult> cases) {
		testCases.removeAll(cases);
		view.refreshList();
	}

	/**
	 * Argument types are filled in before the show event fires, so the designer receives the case
	 * already completed.
	 */
	void openTestCaseInDesigner(TestCase testCase) {
		fillFunctionArgumentsTypes(testCase);
		eventBus.fireEvent(Event.newShowEvent(TestCaseDesignerPresenter.class, testCase));
	}

	boolean existWithName(String name) {
		return this.testRespository.existsTestPackageWithName(name);
	}

	public void save(String name) {
		try {
			this.testRespository.save(name, getTestCasesList());
			UIToolKit.showInfo(message("common.success"), message("test.runner.save.success", name));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			UIToolKit.showError(message("common.error"), message("test.runner.save.error", e.getLocalizedMessage()));
		}
	}

	/**
	 * Replaces the whole list with fresh entries that have no results, keeps an existing config,
	 * and on any failure falls back to an empty list with a default config.
	 */
	@Override
	public void open(TestDescriptor descriptor) {
		try {
			List<TestCase> cases = this.testRespository.getTestPackageById(descriptor.getId());
			this.testCases.clear();
			for (TestCase tc : cases) {
				testCases.add(new TestCaseWithResult(tc));
			}
			view.setName(descriptor.getName());
			if (this.config == null) {
				this.config = new TestCaseReaderWriterConfig(VerificationType.NO_TOLERANCE);
			}
			view.resetView(testCases, config);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			clearTestCasesList();
			UIToolKit.showError(message("common.error"), message("test.runner.open.error", e.getLocalizedMessage()));
		}
	}

	/**
	 * The flag is cleared before the thread starts, so a stop from an earlier run does not abort
	 * this one.
	 */
	void startTestCasesExecution(boolean verifyResultValue, SimulationTolerance tolerance) {
		shouldStopExecution = false;
		SecurityContext sc = SecurityHelper.getSecurityContext();
		new TestCasesExecutor(sc, UI.getCurrent(), tolerance, verifyResultValue).start();

	}

	void stopTestCasesExecution() {
		shouldStopExecution = true;
	}

	@Override
	public void readingStarted() {

	}

	@Override
	public void testCaseReaded(TestCase testCase, int idx, int total) {
		TestCaseWithResult testCaseWithResult = new TestCaseWithResult(testCase);
		testCases.add(testCaseWithResult);
		// Progress is sent only on every tenth index to limit UI updates; for idx 20 of total 80
		// the window gets 0.25.
		if (idx % 10 == 0) {
			importerView.updateReadingStatus((float) idx / (float) total);
		}
	}

	/**
	 * The window is closed and forgotten before the view reset, so later callbacks cannot reach a
	 * closed importer.
	 */
	@Override
	public void readingSuccessed(int readed) {
		importerView.closeWithMessage(message("test.runner.import.success.title"),
				message("test.runner.import.success.message", readed));
		importerView = null;
		view.resetView(testCases, config);
	}

	@Override
	public void readingFailed(Throwable e, int readed) {
		importerView.closeWithMessage(message("test.runner.import.error"), e.getLocalizedMessage());
		LOGGER.error(e.getMessage(), e);
		importerView = null;
		view.resetView(testCases, config);
	}

	void onViewAttached() {
	}

	void onViewDetached() {

	}

	void importerWindowOpened(FileTestCaseImporterWindow importerView) {
		this.importerView = importerView;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbiden(true);
			return;
		}

		// Navigating back reuses the same view, so its state and the list survive leaving the
		// screen.
		this.view = this.view == null ? new TestCasesRunnerView(this) : this.view;
		TestCase testCase = getTestCaseFromEventParameters(parameters);

		// A case passed in the event parameters has its stored result cleared, since its old
		// result may no longer match it.
		if (testCase != null) {
			getForTestCase(testCase).ifPresent(tcwr -> tcwr.setTestResult(null));
		}
		this.view.refreshList();

		UIUtils.setMainContent(this.view);
	}

	private Optional<TestCaseWithResult> getForTestCase(TestCase tc) {
		for (TestCaseWithResult tcwr : testCases) {
			if (tcwr.getTestCase().equals(tc)) {
				return Optional.of(tcwr);
			}
		}

		return Optional.empty();
	}

	/**
	 * destinationIndex counts positions before the removal, so it shifts down by one when the case
	 * moves down. With [A,B,C,D], dragging A (index 0) to 3 removes it to give [B,C,D] and inserts
	 * at 2, giving [B,C,A,D]. Dragging D (index 3) to 1 inserts at 1, giving [A,D,B,C].
	 */
	void moveTestCase(TestCaseWithResult draggedCase, int destinationIndex) {
		int removedIndex = testCases.indexOf(draggedCase);
		testCases.remove(draggedCase);
		testCases.add(removedIndex < destinationIndex ? destinationIndex - 1 : destinationIndex, draggedCase);

		view.resetView(testCases, config);
	}

	@Override
	public void setTolerance(String tolerance) {
		// Invalid strings are only logged, leaving config unchanged. A valid one first turns a
		// NO_TOLERANCE config into PERCENT, so a tolerance is never attached to NO_TOLERANCE,
		// while other types are kept.
		if (BigDecimalValidator.isValid(tolerance)) {
			setCompatibleConfig();
			config = config.withTolerance(tolerance);
		} else {
			LOGGER.error("invalid tolerance skip during import: {}", tolerance);
		}
	}

	private void setCompatibleConfig() {
		if (config.getVerificationType() == VerificationType.NO_TOLERANCE) {
			this.config = new TestCaseReaderWriterConfig(VerificationType.PERCENT);
		}
	}

	@Override
	public void setVerificationType(VerificationType verificationType) {
		// Replaces the whole config with one built from the type alone, rather than changing the
		// type inside the existing config.
		config = new TestCaseReaderWriterConfig(verificationType);
	}

	/**
	 * Runs every listed case in order on its own thread and reports progress to the view after
	 * each one.
	 */
	private final class TestCasesExecutor extends Thread {
		private final SecurityContext sc;
		private final UI ui;
		private final SimulationTolerance tolerance;
		private final boolean verifyResultValue;

		private TestCasesExecutor(SecurityContext sc, UI ui, SimulationTolerance tolerance, boolean verifyResultValue) {
			this.sc = sc;
			this.ui = ui;
			this.tolerance = tolerance;
			this.verifyResultValue = verifyResultValue;
		}

		@Override
		public void run() {
			try {
				SecurityHelper.setSecurityContext(sc);
				UI.setCurrent(ui);
				WorkSession session = workSessionService.getWorkSession(false);
				SessionManager.bind(session);
				beforeExecution();
				// Iterates over a copy, so list edits made on the UI thread during the run do not
				// disturb the loop. Results are still written into the shared entry objects, so
				// they show up in the list.
				List<TestCaseWithResult> list = new ArrayList<>(testCases);
				int total = list.size();
				LOGGER.info("starting mass testcase execution, tests={}", total);
				long t = System.currentTimeMillis();
				for (int i = 0; i < total && !shouldStopExecution; i++) {
					TestCaseWithResult testCaseWithResult = list.get(i);
					testCaseWithResult
							.setTestResult(runner.runTestCase(testCaseWithResult.getTestCase(), verifyResultValue, tolerance));
					afterTestCase(i, total);
				}
				LOGGER.info("finished mass testcase, time={}", System.currentTimeMillis() - t);
				afterExecution();
			} finally {
				SecurityHelper.resetSecurityContext();
				SessionManager.unbind();
			}
		}

		/**
		 * The view may not exist yet if execution starts before showView, so each progress hook
		 * skips it when null.
		 */
		private void beforeExecution() {
			if (view != null) {
				view.executionStarted();
			}
		}

		private void afterTestCase(int idx, int total) {
			if (view != null) {
				view.testCaseExecuted(idx, total);
			}
		}

		private void afterExecution() {
			if (view != null) {
				view.executionEnded();
			}
		}
	}
}
