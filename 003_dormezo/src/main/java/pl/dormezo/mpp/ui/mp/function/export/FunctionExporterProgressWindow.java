/*
 * Shows the progress window for exporting the given functions as a ZIP, then lists any
 * per-function errors under the window's top content. The constructor builds an
 * ExcelFunctionToFileProcessor from the ids and presenter before calling init, and
 * initMassExporter registers that same processor with a ZIP MassExporter. Once the export is done,
 * actionAfterExport reads the processor's error list and, if it has entries, adds a two-column
 * table of them.
 */
package pl.dormezo.mpp.ui.mp.function.export;

import com.vaadin.ui.Alignment;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.function.ExportErrorDetails;
import pl.dormezo.mpp.exports.processor.ExcelFunctionToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * The progress bar window for function export.
 */
public class FunctionExporterProgressWindow extends
		AbstractExporterProgressWindow {


	private static final long serialVersionUID = -9126057052219034994L;

	/**
	 * Shared by initMassExporter, which registers it, and actionAfterExport, which reads its
	 * errors. It is transient, so it is not serialized with the window.
	 */
	private transient ExcelFunctionToFileProcessor functionProcessor;
	private Table errorTable;

	public FunctionExporterProgressWindow(List<Integer> parameterIDs, FunctionExporter presenter) {
		super(Messages
						.message("parametrization.functions.export.progressWindow.title"),
				false, true);
		// Assigned before super.init() is called, so the field is already set for any overridable
		// method that init invokes.
		functionProcessor = new ExcelFunctionToFileProcessor(parameterIDs, presenter);
		super.init();
	}

	@Override
	protected String getExportedResourceTypeName() {
		return "functions";
	}

	@Override
	protected MassExporter initMassExporter() {
		MassExporter massExporter = new MassExporter(BasicExporter.FileType.ZIP);
		massExporter.addExcelToZipProcessor(functionProcessor);
		return massExporter;
	}

	@Override
	protected void actionAfterExport() {
		List<ExportErrorDetails> errorList = functionProcessor.getErrorList();
		// When the list is null or empty, nothing is added to the layout.
		if (CollectionUtils.isNotEmpty(errorList)) {
			VerticalLayout layout = getTopContent();
			layout.setMargin(true);
			errorTable = new Table(
					Messages.message("parametrization.functions.export.errorExportFunctions"));
			errorTable.addContainerProperty(Messages.message("parametrization.inspection.type.function"),
					String.class, null);
			errorTable.addContainerProperty(
					Messages.message("common.error"),
					String.class, null);
			errorTable.setWidth("100%");
			errorTable.setPageLength(errorTable.size());
			layout.addComponent(errorTable);
			layout.setComponentAlignment(errorTable, Alignment.TOP_CENTER);
			// The counter is pre-incremented, so the first error row gets item id 2, the second
			// gets 3, and so on, and each row gets a distinct id.
			int index = 1;
			for (ExportErrorDetails error : errorList) {
				errorTable.addItem(
						new Object[] { error.getErronousClassName(),
								error.getErrorDescription() }, ++index);
			}

		}
	}

}
