/*
 * Shows converted job results in a fixed-size modal window: a tree grid in the top cell of a
 * one-column, two-row grid layout and a close button in the bottom cell. Each row shows a status
 * icon, the translated element name, counters and a button that opens InvalidResultsWindow for
 * that row. Optional counters print as "-" when the row has no value, so a missing count is told
 * apart from a zero.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.util.Collection;
import java.util.OptionalInt;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class SnapshotImportWindow extends Window {

    /**
     * Printed in place of a deleted, skipped or unpublished counter that is absent.
     */
    private static final String UNSUPPORTED_SIGN = "-";

    SnapshotImportWindow(Collection<GridJobResultDto> gridJobResultDtos) {
        initWindowSettings();
        init(gridJobResultDtos);
    }

    private void initWindowSettings() {
        setCaption(Messages.message("snapshot.window.import.results"));
        center();
        setHeight(300, Unit.PIXELS);
        setWidth(900, Unit.PIXELS);
        setModal(true);
        setResizable(false);
    }

    private void init(Collection<GridJobResultDto> gridJobResultDtos) {
        GridLayout gridLayout = createGridLayout();
        Button closeButton = createButton(this);
        TreeGrid<GridJobResultDto> treeGrid = createTreeGrid(gridJobResultDtos);
        // Placed by explicit column and row, so adding the button before the grid does not change
        // the layout.
        gridLayout.addComponent(closeButton, 0, 1);
        gridLayout.addComponent(treeGrid, 0, 0);
        setContent(gridLayout);
    }

    private GridLayout createGridLayout() {
        GridLayout gridLayout = new GridLayout(1, 2);
        gridLayout.setSizeFull();
        gridLayout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        gridLayout.setMargin(false);
        return gridLayout;
    }

    private TreeGrid<GridJobResultDto> createTreeGrid(Collection<GridJobResultDto> gridJobResultDtos) {
        String centerStyle = "v-align-center";

        TreeGrid<GridJobResultDto> treeGrid = new TreeGrid<>();
        treeGrid.setHeight(175, Unit.PIXELS);
        treeGrid.setWidth(880, Unit.PIXELS);
        treeGrid.addStyleNames("snapshot-hyperon-grid", "hyperon-grid");

        treeGrid.addColumn(GridJobResultDto::getStatus)
                .setCaption(Messages.message("snapshot.window.import.grid.status"))
                .setWidth(90)
                .setRenderer(row -> CommonIconImportStatusResolver.getIcon(row), new HtmlRenderer())
                .setResizable(false);

        treeGrid.addColumn(row -> Messages.enumMessage(row.getName()))
                .setCaption(Messages.message("snapshot.window.import.grid.element"))
                .setWidth(150)
                .setResizable(false);

        treeGrid.addColumn(GridJobResultDto::getImportCounter)
                .setCaption(Messages.message("snapshot.window.import.grid.imported"))
                .setStyleGenerator(row -> centerStyle)
                .setWidth(110)
                .setResizable(false);

        treeGrid.addColumn(row -> getDeletedCountOrNotSupportedSign(row))
                .setCaption(Messages.message("snapshot.window.import.grid.deleted"))
                .setStyleGenerator(row -> centerStyle)
                .setWidth(100)
                .setResizable(false);

        treeGrid.addColumn(GridJobResultDto::getInvalidResultCounter)
                .setCaption(Messages.message("snapshot.window.import.grid.errors"))
                .setStyleGenerator(row -> centerStyle)
                .setWidth(100)
                .setResizable(false);

        treeGrid.addColumn(row -> getSkippedCountOrNotSupportedSign(row))
                .setCaption(Messages.message("snapshot.window.import.grid.skipped"))
                .setStyleGenerator(row -> centerStyle)
                .setWidth(100)
                .setResizable(false);

        treeGrid.addColumn(row -> getUnpublishedCounterOrNotSupportedSign(row))
                .setCaption(Messages.message("snapshot.window.import.grid.unpublished"))
                .setStyleGenerator(row -> centerStyle)
                .setWidth(130)
                .setResizable(false);

        // A new button is built for each row, bound to that row's DTO.
        treeGrid.addComponentColumn(row -> buildInvalidResultsButton(row))
                .setCaption(Messages.message("snapshot.window.import.grid.message"))
                .setWidth(100)
                .setStyleGenerator(row -> centerStyle)
                .setResizable(false);
        // Given as a flat collection, every row becomes a root item with no children.
        treeGrid.setItems(gridJobResultDtos);

        return treeGrid;
    }

    private String getSkippedCountOrNotSupportedSign(GridJobResultDto dto) {
        return getUnsupportedSignOrNumber(dto.getSkipCounter());
    }

    private String getDeletedCountOrNotSupportedSign(GridJobResultDto dto) {
        return getUnsupportedSignOrNumber(dto.getDeletedCounter());
    }

    private String getUnpublishedCounterOrNotSupportedSign(GridJobResultDto dto) {
        return getUnsupportedSignOrNumber(dto.getUnpublishedCounter());
    }

    private String getUnsupportedSignOrNumber(OptionalInt possibleCounter) {
        if (possibleCounter.isPresent()) {
            // OptionalInt.of(0) prints "0" and OptionalInt.of(7) prints "7"; only an empty
            // OptionalInt gives "-".
            return String.valueOf(possibleCounter.getAsInt());
        }
        return UNSUPPORTED_SIGN;
    }

    private Button buildInvalidResultsButton(GridJobResultDto gridJobResultDto) {
        return createReportButton(gridJobResultDto);
    }

    private Button createReportButton(GridJobResultDto gridJobResultDto) {
        Button reportButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.SEARCH);
        reportButton.setDescription(Messages.message("snapshot.window.import.grid.errors.report"));
        // Each click opens another InvalidResultsWindow, even if one for the same row is already
        // open.
        reportButton.addClickListener(event -> {
            InvalidResultsWindow invalidResultsWindow = new InvalidResultsWindow(gridJobResultDto);
            UI.getCurrent().addWindow(invalidResultsWindow);
        });
        return reportButton;
    }

    /**
     * Called with this window, so the button closes only the results window.
     */
    private Button createButton(Window window) {
        Button button = UIToolKit.newButton().withCaption(Messages.message("common.close")).build();
        button.addClickListener(event -> window.close());
        return button;
    }
}
