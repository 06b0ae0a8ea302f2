/*
 * Runs a snapshot's parameter import by driving a ParFunImporter with an inner element importer,
 * then gathering the importer's results into one job result. For each parameter, the element
 * importer parses the definition with the TOML converter and converts it through the snapshot
 * param service. It reads and decodes the matrix into entry rows and passes both to the service's
 * import. Aliases are recognised by reading the definition early, so the importer can postpone
 * them. A failure of the walk makes the whole job one error result. A problem with one parameter
 * becomes that parameter's error result, and the walk goes on.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContext;

import com.univocity.parsers.common.processor.RowListProcessor;
import com.univocity.parsers.csv.CsvParser;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.EmptyEntriesImportExecutor;
import pl.dormezo.mpp.imports.parameter.entry.executor.PreFetchedParameterEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.constants.FileExtension;
import pl.dormezo.mpp.snapshot.csv.CsvUtils;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunElementImporter;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunImporter;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import pl.dormezo.mpp.snapshot.util.MatrixEntryUtil;
import pl.dormezo.mpp.utils.Messages;

/**
 * Imports the parameters of a snapshot: each parameter is the TOML definition {@code <code>.def}
 * and, unless it has no matrix of its own (an alias or an external source), the matrix
 * {@code <code>.mat} beside it. Aliases are imported after every other parameter, so their masters
 * exist by then.
 */
public class ParameterImportJob extends ImportJob {

    /**
     * Extensions without the dot, matching the keys of the files-by-extension maps.
     */
    private static final String DEFINITION = FileExtension.getDotlessExtension(FileExtension.DEF);
    private static final String MATRIX = FileExtension.getDotlessExtension(FileExtension.MAT);

    /**
     * Converts and stores parameters and supplies the import helper; shared by every parameter of
     * this job.
     */
    private final SnapshotImportParamService paramService;

    public ParameterImportJob(SnapshotImportParamService paramService, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.paramService = paramService;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.PARAM;
    }

    @Override
    public ImportJobResult importElements() {
        // A new importer for each run, so its results hold only this run's elements.
        ParFunImporter<ParameterImportResult> importer = new ParFunImporter<>(new ParameterElementImporter());
        ParameterJobResult jobResult = new ParameterJobResult();
        try {
            importer.importElements(rootJobDirectoryPath);
            // Results are added only after the whole walk ends; if the walk throws, the results
            // gathered so far are dropped in favour of a single error.
            jobResult.addImportResults(importer.getImportResults());
        } catch (Exception e) {
            log.error("", e);
            // The exception's message is put into the user message, so a broken zip structure is
            // reported as one job-level error.
            return new ParameterJobResult(GeneralImportStatus.ERROR,
                    Messages.message("parametrization.functions.import.zipStructureError", e.getMessage()));
        }
        return jobResult;
    }

    private class ParameterElementImporter implements ParFunElementImporter<ParameterImportResult> {

        /**
         * One converter and one entry decoder per element importer, reused for every parameter of
         * the run.
         */
        private final SnapshotModelConverter<ParameterModel> converter =
                new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);
        private final MatrixEntryUtil entryUtil = MatrixEntryUtil.createWithDefaultStringsToEscape();

        @Override
        public ParameterImportResult importGlobalElement(String code, Map<String, Path> filesByExtension) {
            return importParameter(code, null, filesByExtension);
        }

        @Override
        public ParameterImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo,
                                                              Map<String, Path> filesByExtension) {
            return importParameter(code, regionInfo, filesByExtension);
        }

        /**
         * An alias waits for the whole walk. A definition that cannot be read is not postponed; its
         * import reports the problem.
         */
        @Override
        public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
            Path definition = filesByExtension.get(DEFINITION);
            // With no definition there is nothing to inspect.
            if (definition == null) {
                return false;
            }
            try {
                ParameterModel model = converter.createModel(definition);
                // Either the slave flag or a non-blank master name marks an alias.
                return model.isSlave() || StringUtils.isNotBlank(model.getMasterName());
            } catch (IOException | RuntimeException e) {
                // Logged at debug only; the same failure reaches the user as the read error of
                // importParameter, which parses the definition again.
                log.debug("definition {} cannot be read", definition, e);
                return false;
            }
        }

        private ParameterImportResult importParameter(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
            // With no region info the identifier is global; otherwise it carries the region info.
            ParameterIdentifier identifier = regionInfo == null ? new ParameterIdentifier(code) : new ParameterIdentifier(code, regionInfo);
            // Computed before any check, so every result, success or error, carries the same path.
            String path = getPath(filesByExtension);
            Path definition = filesByExtension.get(DEFINITION);
            // A matrix without a definition fails here, and the matrix is never read.
            if (definition == null) {
                return new ParameterImportResult(GeneralImportStatus.ERROR, identifier,
                        Messages.message("snapshot.import.parameter.noDefinition", code, path)).withPath(path);
            }
            ParameterDto parameter;
            ImportParameterEntriesExecutor entriesExecutor;
            try {
                ParameterModel model = converter.createModel(definition);
                // The code taken from the file name overrides any code in the definition.
                model.setCode(code);
                parameter = paramService.convertParameterModelToDto(model, regionInfo);
                // The matrix is read and decoded in full before the service's import is called, so
                // a bad matrix fails the parameter first.
                entriesExecutor = createEntriesExecutor(filesByExtension.get(MATRIX));
            } catch (IOException | RuntimeException e) {
                log.error("parameter {} cannot be read from {}", code, path, e);
                return new ParameterImportResult(GeneralImportStatus.ERROR, identifier,
                        Messages.message("snapshot.import.parameter.readError", code, path, e.getMessage())).withPath(path);
            }
            log.debug("importing parameter {} from {}", code, path);
            // The service's own result gets the same path attached as the error results.
            return paramService.importParameter(new EntriesFetchExecutorImportConfiguration(entriesExecutor, parameter, true))
                    .withPath(path);
        }

        /**
         * Without a matrix file, or with one that has no rows, the parameter gets no entries.
         */
        private ImportParameterEntriesExecutor createEntriesExecutor(Path matrix) throws IOException {
            // A missing matrix counts as no rows, so an alias or external-source parameter goes
            // through the empty executor.
            Collection<String[]> entries = matrix == null ? new ArrayList<>() : readMatrix(matrix);
            if (entries.isEmpty()) {
                return new EmptyEntriesImportExecutor();
            }
            // The rows are already in memory; the callback only traces progress, e.g. "entries
            // imported: 50/200".
            return new PreFetchedParameterEntriesImportExecutor(paramService.getImportHelper(), entries,
                    (current, overall) -> log.trace("entries imported: {}/{}", current, overall));
        }

        /**
         * The matrix as {@code ParamMatrixWriter} writes it: a comment, the level codes as header,
         * then one row of encoded level values per entry.
         */
        private List<String[]> readMatrix(Path matrix) throws IOException {
            RowListProcessor processor = new RowListProcessor();
            // The row processor keeps every row the parser delivers in memory.
            CsvParser parser = CsvUtils.getCsvParser(processor);
            // Files.newBufferedReader reads UTF-8, and the try block closes the reader even when
            // parsing fails.
            try (BufferedReader reader = Files.newBufferedReader(matrix)) {
                parser.parse(reader);
            }
            List<String[]> rows = new ArrayList<>();
            for (String[] row : processor.getRows()) {
                // Each row is decoded separately by the entry util created with the default
                // strings to escape.
                rows.add(entryUtil.decodeEntry(row));
            }
            return rows;
        }

        /**
         * The file's path, or "dir/code.*" when there are several files.
         */
        private String getPath(Map<String, Path> filesByExtension) {
            // No files give a null path in every result.
            if (filesByExtension.isEmpty()) {
                return null;
            }
            // Any entry serves, since the element's files share one directory and base name.
            Path any = filesByExtension.values().iterator().next();
            if (filesByExtension.size() == 1) {
                return any.toString();
            }
            String baseName = FilenameUtils.getBaseName(any.toString());
            Path parent = any.getParent();
            // A bare file name with no parent gives just P_AGE.*.
            return parent == null ? baseName + ".*" : parent.resolve(baseName).toString() + ".*";
        }
    }
}
