/*
 * Mutable outcome of reading one function file. It holds the file path, a status that can change
 * while reading goes on, the parsed FunctionModel once set, and a per-file ImportMessageComposer.
 * getMessage returns the composer's newline-joined text at the moment of the call.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import java.nio.file.Path;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

final class FunctionReadingResult {
    private GeneralImportStatus status;
    private final Path sourcePath;
    private final ImportMessageComposer messageComposer = new ImportMessageComposer();
    /**
     * Stays null until setFunctionModel is called.
     */
    private FunctionModel functionModel;

    FunctionReadingResult(GeneralImportStatus status, Path sourcePath) {
        this.status = status;
        this.sourcePath = sourcePath;
    }

    Path getSourcePath() {
        return sourcePath;
    }

    FunctionModel getFunctionModel() {
        return functionModel;
    }

    GeneralImportStatus getStatus() {
        return status;
    }

    void setFunctionModel(FunctionModel functionModel) {
        this.functionModel = functionModel;
    }

    void setStatus(GeneralImportStatus status) {
        this.status = status;
    }

    ImportMessageComposer getMessageComposer() {
        return messageComposer;
    }

    String getMessage() {
        return messageComposer.toString();
    }

}
