/*
 * Imports a parameter's entries by copying all rows of a source parameter into the target
 * parameter. importEntries looks up the target definition by id through ParameterManager. It then
 * passes the source and target definitions, and the progress listener given at construction, to
 * MpCrudService2.copyRows.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.service.IntegerProgressListener;

public class CopyEntriesImportExecutor implements ImportParameterEntriesExecutor {
	/**
	 * Logs under the ImportParameterEntriesExecutor category, like the other executors in this
	 * package, so their output shares one logger name.
	 */
	private static Logger log = LoggerFactory.getLogger(ImportParameterEntriesExecutor.class);
	private ParameterDto sourceParameter;
	private ParameterManager parameterManager;
	private MpCrudService2 crudService;
	private IntegerProgressListener progressListener;

	public CopyEntriesImportExecutor(ParameterDto sourceParameter, IntegerProgressListener progressListener,
									 ParameterManager parameterManager, MpCrudService2 crudService) {
		this.sourceParameter = sourceParameter;
		this.parameterManager = parameterManager;
		this.crudService = crudService;
		this.progressListener = progressListener;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return null;
	}

	@Override
	public String getEntriesDigest() {
		return null;
	}

	@Override
	public void importEntries(int pid) {
		// The target definition is looked up by id on every call; only the source definition is
		// kept in a field.
		ParameterDto def = parameterManager.getFreshParameter(pid);
		log.debug("copying rows from param:{} to:{}", sourceParameter, def);
		crudService.copyRows(sourceParameter, def, null, progressListener);
	}
}
