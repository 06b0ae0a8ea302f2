/*
 * Modal window, 1000 by 500 pixels, listing the invalid element results of one import job. Its
 * caption is the localized name of the job's element. The content is a one-cell layout holding a
 * grid with three columns: a status icon, the path and the message.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.HtmlRenderer;

import pl.dormezo.mpp.ui.Messages;

class InvalidResultsWindow extends Window {

	InvalidResultsWindow(final GridJobResultDto gridJobResultDto) {
		initWindowSettings(gridJobResultDto);
		init(gridJobResultDto);
	}

	private void initWindowSettings(final GridJobResultDto gridJobResultDto) {
		setCaption(Messages.enumMessage(gridJobResultDto.getName()));
		center();
		setHeight(500, Unit.PIXELS);
		setWidth(1000, Unit.PIXELS);
		setModal(true);
	}

	private void init(final GridJobResultDto gridJobResultDto) {
		GridLayout layout = createImportGridLayout();
		layout.addComponent(createImportGrid(gridJobResultDto));
		setContent(layout);
	}

	private GridLayout createImportGridLayout() {
		GridLayout layout = new GridLayout(1, 1);
		layout.setSizeFull();
		layout.setSpacing(true);
		layout.setMargin(true);
		layout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
		return layout;
	}

	private Grid<GridImportResultDto> createImportGrid(final GridJobResultDto gridJobResultDto) {
		Grid<GridImportResultDto> importGrid = new Grid<>();
		importGrid.setItems(gridJobResultDto.getImportResultDtos());
		importGrid.setSizeFull();
		importGrid.addStyleNames("snapshot-hyperon-grid", "hyperon-grid");
		// The status renderer returns icon HTML, so HtmlRenderer is needed to show an icon instead
		// of raw markup.
		importGrid
				.addColumn(GridImportResultDto::getStatus)
				.setCaption(Messages.message("snapshot.window.import.grid.status"))
				.setRenderer(status -> CommonIconImportStatusResolver
						.getIcon(status), new HtmlRenderer())
				.setMinimumWidth(80)
				.setStyleGenerator(cellStyle -> "v-align-center")
				.setResizable(false);
		// Beyond their minimum widths, the path and message columns share the extra width in a 1
		// to 2 ratio.
		importGrid
				.addColumn(GridImportResultDto::getImportPath)
				.setCaption(Messages.message("snapshot.window.import.grid.path"))
				.setMinimumWidth(260)
				.setExpandRatio(1);
		importGrid
				.addColumn(GridImportResultDto::getMessage)
				.setCaption(Messages.message("snapshot.window.import.grid.message"))
				.setMinimumWidth(215)
				.setExpandRatio(2);
		return importGrid;
	}
}
