/*
 * No-op entries executor: importEntries does nothing, and getResult builds a new OK result on each
 * call, so an import that uses it succeeds without adding any entries.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;

public class EmptyEntriesImportExecutor implements ImportParameterEntriesExecutor {
	public EmptyEntriesImportExecutor() {
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return new ParameterEntryImportResult(GeneralImportStatus.OK);
	}

	@Override
	public String getEntriesDigest() {
		return "";
	}

	@Override
	public void importEntries(int pid) {
	}
}
