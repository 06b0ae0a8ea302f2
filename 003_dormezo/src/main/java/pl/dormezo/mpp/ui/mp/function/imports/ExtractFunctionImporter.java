/*
 * Collects a digest entry for every function that matches the filter, keyed by function code, so
 * the base importer can compare them against an uploaded extract file. The constructor stores the
 * total from countFunctions as the expected number of entries. getShaForCurrentList then fills
 * currentParameters and allParametersCodes and reports progress for each function.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import java.security.GeneralSecurityException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.imports.AbstractExtractImporter;

/**
 * Importer of file with the extracted functions details.
 */
public class ExtractFunctionImporter extends AbstractExtractImporter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtractFunctionImporter.class);

	private FunctionFilter filter;
	private MpService mpService;

	public ExtractFunctionImporter(String uploadedFilename, FunctionFilter filter, MpService mpService, ImportResultHandler handler) {
		super(uploadedFilename, handler);
		this.filter = filter;
		this.mpService = mpService;
		howManyParameters = mpService.countFunctions(filter);
	}


	@Override
	protected void getShaForCurrentList() {
		stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.function");
		// A single page of size Integer.MAX_VALUE loads all matching functions at once. The raw
		// cast treats the elements as FunctionDto.
		for (FunctionDto function : (List<FunctionDto>) (List) mpService.findFunctions(filter, new PageRequest(0, Integer.MAX_VALUE))) {
			updateStatus(function.getCode(), 0);
			try {
				currentParameters.put(function.getCode(), new ExtractedData(function.getCode(), function.getDigest(), function.getRegionCode()));
			}
			catch (GeneralSecurityException e) {
				LOGGER.error("function " + function.getCode() + " skipped - sha error", e);
			}
			// Added even when the digest failed, so a skipped function still counts as a known
			// code.
			allParametersCodes.add(function.getCode());
			// Checked after each function, so the current one is recorded before the loop stops
			// early.
			if (importStatus.isInterrupted()) {
				return;
			}
		}
	}

}
