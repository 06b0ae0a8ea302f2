/*
 * Builds a newline-separated import report for function files. Most add methods resolve a message
 * key through Messages and append the text, and blank text is dropped, so separators fall only
 * between non-empty entries. addReadSaveMessage merges one file's reading result with its saving
 * result. It uses the detailed messages already recorded when there are any, and otherwise falls
 * back to generic reading or saving messages chosen by status. toString returns the report built
 * so far.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.utils.Messages;

public class ImportMessageComposer {

    public static final String MESSAGE_SEPARATOR = "\n";
    /**
     * Quotes each valid extension and joins them in the collection's stream order, e.g. extensions
     * a and b become 'a', 'b'.
     */
    private static final String VALID_EXTENSION_LIST = FunctionElementImporter.VALID_LOWERCASE_EXTENSIONS.stream()
                .collect(Collectors.joining("', '", "'", "'"));
    private StringBuilder messageBuilder = new StringBuilder();

    @Override
    public String toString() {
        return messageBuilder.toString();
    }

    void addInvalidExtensionMessage(String extension, Path file) {
        addResourceMessage("parametrization.functions.import.file.skip.invalidExtension", file, extension, VALID_EXTENSION_LIST);
    }

    void addUnprocessedFileMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.skip.alreadyImported", file);
    }

    void addNoFileWithCorrectExtensionMessage() {
        addResourceMessage("parametrization.functions.import.file.noCorrectExtension");
    }

    void addFileReadingErrorMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.reading.exception", file);
    }

    void addInvalidFunctionAttrCommentMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.invalid", file);
    }

    void addMissingFunctionArgumentsMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.noArguments", file);
    }

    void addMissingFunctionCategoriesMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.noCategories", file);
    }

    void addMissingFunctionAttrCommentMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.missing", file);
    }

    void addReadSaveMessage(@NotNull FunctionReadingResult readingResult, FunctionImportResult savingResult) {
        Path file = readingResult.getSourcePath();
        GeneralImportStatus readingStatus = readingResult.getStatus();
        // Captured before this file adds anything, so it reflects only text from earlier calls on
        // this composer.
        boolean hasEarlierMessages = messageBuilder.length() > 0;

        // With an OK read only the file's own recorded messages are added, and nothing is added if
        // there are none. Other statuses fall back to a generic status message when nothing was
        // recorded.
        if (readingStatus == GeneralImportStatus.OK) {
            addMessage(readingResult.getMessage());
        } else {
            addVerboseReadingMessage(readingResult);
        }

        // A null saving result has no status or message here. The verbose helper later reports it
        // as a saving error.
        GeneralImportStatus savingStatus = savingResult == null ? null : savingResult.getImportStatus();
        String savingMessage = savingResult == null ? null : savingResult.getMessage();
        if (readingStatus == GeneralImportStatus.OK && savingStatus == GeneralImportStatus.OK) {
            addMessage(savingMessage);
        } else if (readingStatus == GeneralImportStatus.OK || readingStatus == GeneralImportStatus.WARNING || savingResult != null) {
            addMessage(getVerboseMessage(savingResult, file));
        }
        // The success line is added only when the composer already held text before this call. A
        // first file that reads and saves OK therefore gets no success line.
        if (readingStatus == GeneralImportStatus.OK && savingStatus == GeneralImportStatus.OK && hasEarlierMessages) {
            addResourceMessage("parametrization.functions.import.file.success", file);
        }
    }

    void addVerboseReadingMessage(@NotNull FunctionReadingResult readingResult) {
        addMessage(getVerboseMessage(readingResult));
    }

    /**
     * Recorded text wins; the generic message keyed by status is used only when that text is
     * blank.
     */
    private String getVerboseMessage(@NotNull FunctionReadingResult readingResult) {
        String message = readingResult.getMessage();
        Path file = readingResult.getSourcePath();

        if (!StringUtils.isBlank(message)) {
            return message;
        }

        switch (readingResult.getStatus()) {
            case OK:
                return Messages.message("parametrization.functions.import.file.reading.success", file);
            case WARNING:
                return Messages.message("parametrization.functions.import.file.reading.warning", file);
            case SKIP:
                return Messages.message("parametrization.functions.import.file.reading.skip", file);
            case ERROR:
                return Messages.message("parametrization.functions.import.file.reading.error", file);
            default:
                // Any other value ends in IllegalStateException. A null status makes the switch
                // throw NullPointerException before this point.
                throw new IllegalStateException("Unknown GeneralImportStatus: " + readingResult.getStatus());
        }
    }

    /**
     * Same rule as the reading variant, except that a missing result counts as a saving error.
     */
    private String getVerboseMessage(FunctionImportResult savingResult, @NotNull Path file) {

        if (savingResult == null) {
            return Messages.message("parametrization.functions.import.saving.error", file);
        }
        if (!StringUtils.isBlank(savingResult.getMessage())) {
            return savingResult.getMessage();
        }

        switch (savingResult.getImportStatus()) {
            case OK:
                return Messages.message("parametrization.functions.import.saving.success", file);
            case WARNING:
                return Messages.message("parametrization.functions.import.saving.warning", file);
            case SKIP:
                return Messages.message("parametrization.functions.import.saving.skip", file);
            case ERROR:
                return Messages.message("parametrization.functions.import.saving.error", file);
            default:
                throw new IllegalStateException("Unknown GeneralImportStatus: " + savingResult.getImportStatus());
        }
    }

    /**
     * A null key is silently ignored, and the parameters are forwarded to Messages.message
     * unchanged.
     */
    private void addResourceMessage(String key, Object... parameters) {
        if (key != null) {
            addMessage(Messages.message(key, parameters));
        }
    }

    /**
     * StringUtils.isBlank treats null, empty and whitespace-only text alike, so none of them
     * changes the report.
     */
    void addMessage(String message) {
        if (!StringUtils.isBlank(message)) {
            if (messageBuilder.length() > 0) {
                messageBuilder.append(MESSAGE_SEPARATOR);
            }
            messageBuilder.append(message);
        }
    }


}
