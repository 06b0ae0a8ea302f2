/*
 * Builds the cell for one test element result: a colored bullet chosen by result type, an info
 * button that opens an ErrorLogView window for the result, and a row-count label shown only when
 * it has text. A null result yields just a white bullet and nothing else.
 * generateTestElementResultIndicator is the entry point. addLogsButton and getElementResultIcon
 * read the result passed to the constructor, and they are reached only on the non-null branch.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Image;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.test.UIHelper;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class TestElementResultIndicator {

    /**
     * May be null. The null case is handled before any method that calls getResultType on it.
     */
    private final TestElementResult result;

    public TestElementResultIndicator(TestElementResult result) {
        this.result = result;
    }

    public VerticalLayout generateTestElementResultIndicator() {

        VerticalLayout cellLayout = new VerticalLayout();
        cellLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);

        // Both the icon lookup and the tooltips call result.getResultType(), so this check must
        // come before any of them.
        if (result == null) {
            addEmptyIndicator(cellLayout);
        } else {

            Image indicator = new Image();
            indicator.setSource(getElementResultIcon());
            indicator.setDescription(Messages.message("test.designer.resultIndicator.tooltip", Messages.enumMessage(result.getResultType())));
            // The bullet and the details button share one horizontal bar, and the row-count label
            // goes beneath that bar.
            cellLayout.addComponent(addLogsButton(indicator));

            Label rows = UIHelper.getRowsCountLabel(result, UIHelper.RowsCountLabelComposition.TWO_ROWS);
            // Results with no row count give a blank label, so the cell then shows only the icon
            // bar.
            if (StringUtils.isNotBlank(rows.getValue())) {
                cellLayout.addComponent(rows);
            }

        }
        return cellLayout;
    }

    private void addEmptyIndicator(VerticalLayout cellLayout) {
        Image indicator = new Image();
        indicator.setSource(UITheme.ICON_BULLET_WHITE);
        cellLayout.addComponent(indicator);
    }

    private Component addLogsButton(Image indicator) {

        HorizontalLayout topBar = new HorizontalLayout();
        topBar.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        topBar.addComponent(indicator);

        Button details = RedesignedComponentsFactory.inTableBtn(FontAwesome.INFO);
        details.setDescription(Messages.message("test.designer.resultIndicator.detailsTooltip", Messages.enumMessage(result.getResultType())));
        // Each click builds a new ErrorLogView from the held result and opens it in its own
        // window.
        details.addClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = -5407625020267690763L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                showResultMessagesWindow();
            }
        });
        topBar.addComponent(details);

        return topBar;
    }

    private void showResultMessagesWindow() {
        new ErrorLogView(result).openWindow();
    }

    private ThemeResource getElementResultIcon() {
        // ERROR and FAILURE both map to red. Any type not listed falls through to white, which is
        // the same bullet used for a missing result.
        switch (result.getResultType()) {
            case ERROR:
            case FAILURE:
                return UITheme.ICON_BULLET_RED;
            case SUCCESS:
                return UITheme.ICON_BULLET_GREEN;
            case NO_EXPECTED:
                return UITheme.ICON_BULLET_YELLOW;
            default:
                return UITheme.ICON_BULLET_WHITE;
        }
    }

}
