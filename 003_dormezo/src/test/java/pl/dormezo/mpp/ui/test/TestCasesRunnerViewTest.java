/*
 * Tests the mass test runner view and its file import window. The first test loads one case with a
 * result and one without, finds the checkbox table among the view's components and reads each
 * row's evaluationTime by case id. The second simulates an upload finishing with no file and
 * checks that cancel stays enabled.
 */
package pl.dormezo.mpp.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.mpp.ui.TestUi.button;
import static pl.dormezo.mpp.ui.TestUi.components;

import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.Upload;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.TestUi;

/**
 * The mass test runner screen lists the cases it is given, one row each, with the time of their
 * last run.
 */
public class TestCasesRunnerViewTest {

    @After
    public void leaveUi() {
        UI.setCurrent(null);
    }

    @Test
    public void listsEveryCaseWithItsRunTime() {
        TestUi.enter();
        TestCase run = new TestCase();
        // The single parameter element p1 with value 1 is what the result below refers to.
        TestElement element = run.addTestElement(TestElementType.PARAMETER, "p1", "1");
        TestCaseResult result = new TestCaseResult();
        // The last argument, 12, is the time the table is expected to show as evaluationTime 12L.
        result.addTestElementResult(element, new TestElementResult(TestResultType.SUCCESS, null, "1", 12));
        TestCaseWithResult ran = new TestCaseWithResult(run);
        ran.setTestResult(result);
        // A case with no result must get a null evaluation time, not zero.
        TestCaseWithResult notRun = new TestCaseWithResult(new TestCase());

        TestCasesRunnerView view = new TestCasesRunnerView(new TestCasesRunnerPresenter());
        view.resetView(Arrays.asList(ran, notRun), new TestCaseReaderWriterConfig(TestCaseReaderWriterConfig.VerificationType.NO_TOLERANCE));

        // The first TableWithCheckbox among the view's components is taken as the case list; get
        // fails the test if none exists.
        Table table = components(view).filter(TableWithCheckbox.class::isInstance).map(Table.class::cast).findFirst().get();
        assertEquals(2, table.size());
        assertEquals(12L, table.getContainerProperty(ran.getId(), "evaluationTime").getValue());
        assertEquals(null, table.getContainerProperty(notRun.getId(), "evaluationTime").getValue());
    }

    @Test
    public void importWithoutAFileLeavesCancelEnabled() {
        TestUi.enter();
        FileTestCaseImporterWindow window = new FileTestCaseImporterWindow(new TestCasesRunnerPresenter());
        Upload upload = components(window).filter(Upload.class::isInstance).map(Upload.class::cast).findFirst().get();

        // An upload event with an empty file name, an empty MIME type and a length of 0 models
        // accepting the dialog without choosing a file.
        window.new FileTestCaseHandler().uploadSucceeded(new Upload.SucceededEvent(upload, "", "", 0));

        // Cancel must stay usable after such an upload.
        assertTrue(button(window, Messages.message("common.cancel")).isEnabled());
    }
}
