/*
 * Shows the import progress window for a CSV file tied to one given parameter, and adds a text
 * field where the user picks the column delimiter. The constructor stores the parameter and the
 * services. addExtraParameters builds the delimiter field, with "|" as its default.
 * initMassImporter then creates a CSVParameterImporter from the parameter, the inherited
 * uploadedFilename and the services, and hands it the delimiter text. addExtraParameters must run
 * before initMassImporter, because the delimiter field is only created there and is null until
 * then.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Okno rozpoczynające import z pliku CSV.
 */
public class ParameterCSVImporterProgressWindow extends AbstractFileImporterProgressWindow {

	private static final Logger LOGGER = LoggerFactory.getLogger(ParameterCSVImporterProgressWindow.class);

	private static final long serialVersionUID = 8257915077300639462L;

	/**
	 * Like the service fields below, this field is transient, so Java serialization of the window
	 * leaves it out.
	 */
	private final transient ParameterDto parameter;
	
	private transient ParameterExcelImportService excelImportService;
	
	private transient ImportResultHandler handler;
	
	private transient ParameterImportFacade facade;

	private TextField delimiter;
	
	public ParameterCSVImporterProgressWindow(ParameterDto parameterDto, ParameterExcelImportService excelImportService,
			ParameterImportFacade facade, ImportResultHandler handler) {
		super(Messages.message("parametrization.parameters.import.progressWindow.title"));
		this.excelImportService = excelImportService;
		this.facade = facade;
		this.handler = handler;
		this.parameter = parameterDto;
	}

	@Override
	protected MassImporter initMassImporter() {
		LOGGER.info("parameters import");
		CSVParameterImporter importer = new CSVParameterImporter(parameter, uploadedFilename, excelImportService,
				facade, handler);
		// The delimiter is read when the importer is built, so later edits to the field do not
		// reach this importer.
		importer.setDelimiter(delimiter.getValue());
		return importer;
	}
	
	@Override
	protected void addExtraParameters(VerticalLayout layout) {
		HorizontalLayout horizontal = new HorizontalLayout();
		
		horizontal.addComponent(new Label(Messages.message("parametrization.parameters.csv.delimiter.label")));

		delimiter = new TextField();
		// Limits the delimiter to three characters.
		delimiter.setMaxLength(3);
		delimiter.setWidth(50f, Sizeable.Unit.PIXELS);
		delimiter.setValue("|");
		horizontal.addComponent(delimiter);
		
		layout.addComponent(horizontal);
	}

}
