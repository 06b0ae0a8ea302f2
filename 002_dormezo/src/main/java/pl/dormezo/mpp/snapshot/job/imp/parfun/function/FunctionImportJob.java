/*
 * Runs the function part of a snapshot import. It builds a FunctionElementImporter over a
 * FunctionFileReader and the injected function service, wraps it in a ParFunImporter, and lets
 * that importer walk the job's root directory. The importer's collected results are then copied
 * into a FunctionJobResult. Any exception from the walk or the copy discards those results and
 * yields a single ERROR result with a zip-structure message.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunImporter;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.utils.Messages;

public class FunctionImportJob extends ImportJob {

    private SnapshotImportFunctionService functionService;

    public FunctionImportJob(SnapshotImportFunctionService functionService, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.functionService = functionService;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.FUNCTION;
    }

    @Override
    public ImportJobResult importElements() {
        // A fresh importer chain is built on every call, so results from an earlier run never leak
        // into this one.
        FunctionElementImporter elementImporter
                = new FunctionElementImporter(new FunctionFileReader(), functionService);
        ParFunImporter<FunctionImportResult> importer = new ParFunImporter<>(elementImporter);
        FunctionJobResult jobResult = new FunctionJobResult();

        try {
            importer.importElements(rootJobDirectoryPath);
            // Results are read only after the whole walk succeeds, so a failure part-way leaves
            // jobResult unused.
            jobResult.addImportResults(importer.getImportResults());
        } catch (Exception e) {
            // The caught exception is passed as the message parameter, so its text can appear in
            // the error report.
            return new FunctionJobResult(
                    GeneralImportStatus.ERROR, Messages.message("parametrization.functions.import.zipStructureError", e));
        }
        return jobResult;
    }
}
