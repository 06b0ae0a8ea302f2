/*
 * Builds, once in the constructor, the component for one test case's cell in the results table. A
 * null result gets an empty light panel. Otherwise each test element becomes a grid row holding a
 * details button, a status label, a rows count label and the element name. The first click on a
 * button builds a two-tab sheet with the results view and the log list. Later clicks reuse that
 * sheet and show it in a new modal window each time.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.test.UIHelper;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Generates test case result component for the cell in the results table.
 *
 *
 */
public class TestCasesResultCellGenerator {

    private final TestCaseResult result;
    private Component cellComponent;
    /**
     * Stays null for an empty cell and is read only by createResultCell.
     */
    private Collection<TestElement> testElements;

    public TestCasesResultCellGenerator(TestCaseResult result) {
        this.result = result;
        if (result == null) {
            cellComponent = createEmptyPanel();
        } else {
            testElements = result.getTestElements();
            cellComponent = createResultCell();
        }
    }

    private Component createEmptyPanel() {
        Panel emptyPanel = new Panel();
        emptyPanel.setStyleName("light");
        return emptyPanel;
    }

    private Component createResultCell() {
        UIToolKit.GridLayoutBuilder gridBuilder = UIToolKit.newGridLayout().withDefaultComponentAlignment(Alignment.MIDDLE_LEFT).withSpacing();
        for (final TestElement te : testElements) {
            // The listener captures ter, so the details show the element result as it was when the
            // cell was built.
            final TestElementResult ter = result.getTestElementResult(te);
            List<Component> resultRow = createResultDescription(te, ter);
            final Button showResultDetailsButton = RedesignedComponentsFactory.inTableBtn(FontAwesome.SEARCH);
            showResultDetailsButton.setDescription(Messages.message("test.runner.table.resultCell"));
            showResultDetailsButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -1256775729181917811L;
                // Kept per button, so each test element's tab sheet is built at most once.
                private TabSheet resultWindowContent;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    if (resultWindowContent == null) {
                        createWindowContent();
                    }
                    showResultDetailsWindow(resultWindowContent, te);
                }

                public void createWindowContent() {
                    Component resultView = new TestElementResultView(ter, 5).generateComponent();
                    VerticalLayout logItemsList = new ErrorLogView(ter).getMessagesListComponent();
                    resultView.setCaption(Messages.message("test.runner.results"));
                    resultView.setSizeFull();
                    Panel logScrollPanel = new Panel(logItemsList);
                    logScrollPanel.setSizeFull();
                    // The constructor makes the results view tab 0, so the logs tab added next is
                    // tab 1.
                    resultWindowContent = new TabSheet(resultView);
                    resultWindowContent.addTab(logScrollPanel, Messages.message("test.runner.logs"));
                    resultWindowContent.setSizeFull();
                    // For an ERROR result the logs tab is selected first, where the exception row
                    // heads the list.
                    if (ter.getResultType() == TestResultType.ERROR) {
                        resultWindowContent.setSelectedTab(1);
                    }
                }
            });
            // Inserted at index 0 so the button sits leftmost, before the status, rows count and
            // name that createResultDescription added.
            resultRow.add(0, showResultDetailsButton);
            gridBuilder.addRow(resultRow);
        }
        return gridBuilder.build();
    }

    private void showResultDetailsWindow(Component resultWindowContent, TestElement te) {
        // The window is a resizable, centred modal of 900 by 800 px, titled with the test
        // element's name.
        Window resultWindow = new Window(Messages.message("test.runner.resultPopup.title", te.getName()));
        resultWindow.setWidth(900, Sizeable.Unit.PIXELS);
        resultWindow.setHeight(800, Sizeable.Unit.PIXELS);
        resultWindow.setResizable(true);
        resultWindow.setContent(resultWindowContent);
        resultWindow.center();
        resultWindow.setModal(true);
        UI.getCurrent().addWindow(resultWindow);
    }

    private List<Component> createResultDescription(TestElement te, TestElementResult ter) {
        List<Component> ret = new ArrayList<>();
        addStatusLabel(ter, ret);
        addRowsCountLabel(ter, ret);
        addNameLabel(te, ret);
        return ret;
    }

    private void addStatusLabel(TestElementResult ter, List<Component> ret) {
        // The status shows the enum constant's name, not a translated message, and takes its style
        // from the type's labelStyleName.
        Label statusLabel = new Label(ter.getResultType().name());
        statusLabel.setWidth(90, Sizeable.Unit.PIXELS);
        statusLabel.setStyleName(ter.getResultType().labelStyleName);
        ret.add(statusLabel);
    }

    private void addNameLabel(TestElement te, List<Component> ret) {
        // The name is HTML-escaped before it is wrapped in italics, because the label renders
        // HTML; characters such as < or & then show literally.
        Label name = new Label("<i>" + StringEscapeUtils.escapeHtml4(te.getName()) + "</i>");
        name.setContentMode(ContentMode.HTML);
        ret.add(name);
    }

    private void addRowsCountLabel(TestElementResult ter, List<Component> ret) {
        // The rows count label comes from UIHelper in its one-row layout and is held to a fixed 55
        // px width.
        Label rowsCountLabel = UIHelper.getRowsCountLabel(ter, UIHelper.RowsCountLabelComposition.ONE_ROW);
        rowsCountLabel.setWidth(55, Sizeable.Unit.PIXELS);
        ret.add(rowsCountLabel);
    }

    public Component getCellComponent() {
        return cellComponent;
    }
}
