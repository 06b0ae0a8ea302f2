/*
 * Imports domain elements into the element component from lines of the form "code;name" and
 * records one status per line in its ImportStatus. Most of the MassImporter callbacks are empty or
 * return fixed values. importElements splits each line and checks it with DomainElementValidator.
 * It then checks uniqueness in the collection through the component. A line that passes is added
 * to the component; any other line is recorded as a validation error with its code.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import java.io.IOException;
import java.util.Collection;

import org.springframework.validation.BindException;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

class CSVDomainElementImporter implements MassImporter {

    private static final String SEPARATOR = ";";

    /**
     * Holds the status entries from every importElements call on this instance. getImportStatus
     * returns this same object.
     */
    private ImportStatus importStatus = new ImportStatus();

    private DomainCollectionElementComponent elementComponent;

    CSVDomainElementImporter(DomainCollectionElementComponent elementComponent) {
        this.elementComponent = elementComponent;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
    }

    @Override
    public void processUploadedFile() throws IOException, InterruptedException {
    }

    @Override
    public ImportStatus getImportStatus() {
        return importStatus;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "domain.element.code";
    }

    @Override
    public void handleResult() {
    }

    /**
     * All elements go to the collection id read once from the component at the start.
     */
    void importElements(Collection<String> codeWithNames) {
        int collectionId = elementComponent.getCollectionId();
        for (String codeWithName : codeWithNames) {
            String[] splittedPair = codeWithName.split(SEPARATOR);
            // Only exactly two parts are accepted. "A1;Alpha" passes. "A1" and "A1;Alpha;x" are
            // rejected, and so is "A1;", because String.split drops trailing empty strings and
            // leaves one part. The first part is still recorded as the code of the error.
            if (splittedPair.length != 2) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(null,
                        Messages.message("domain.validation.element.file.import.invalid.delimiter", ";"), false,
                        ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR).withCode(splittedPair[0]));
                continue;
            }
            DomainElementBasicDto dto = createDomainElementBasicDto(collectionId, splittedPair);
            ValidationStatus validationStatus = validate(dto);
            if (validationStatus.isValid()) {
                processValidElement(splittedPair[0], dto);
            } else {
                processInvalidElement(splittedPair[0], validationStatus.errorMessage);
            }
        }
    }

    private void processInvalidElement(String elementCode, String errorMessage) {
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(null, errorMessage, false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                ImportStatus.FileImportStatus.Status.ERROR).withCode(elementCode));
    }

    /**
     * Part 0 becomes the code and part 1 the name.
     */
    private DomainElementBasicDto createDomainElementBasicDto(int collectionId, String[] splittedPair) {
        DomainElementBasicDto dto = new DomainElementBasicDto(splittedPair[0], collectionId);
        dto.setName(splittedPair[1]);
        return dto;
    }

    /**
     * Field errors are reported through the BindException message, and uniqueness is checked only
     * when the validator finds none. A duplicate gets the "not unique" message with the element's
     * code.
     */
    private ValidationStatus validate(DomainElementBasicDto element) {
        BindException errors = new BindException(element, "element");
        DomainElementValidator elementValidator = new DomainElementValidator();
        elementValidator.validate(element, errors);
        if (errors.hasErrors()) {
            return new ValidationStatus(false, errors.getMessage());
        }
        boolean uniqueCode = elementComponent.isElementUniqueInCollection(element);
        return new ValidationStatus(uniqueCode,
                uniqueCode ? null : Messages.message("domain.validation.element.not.unique", element.getCode()));
    }

    /**
     * The element is added to the component before its success status is recorded.
     */
    private void processValidElement(String code, DomainElementBasicDto dto) {
        elementComponent.addElement(dto);
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(true).withCode(code));
    }

    /**
     * Pairs the outcome with its message. The message is null when the element is valid.
     */
    private class ValidationStatus {
        private boolean validated;
        private String errorMessage;

        ValidationStatus(boolean validated, String errorMessage) {
            this.validated = validated;
            this.errorMessage = errorMessage;
        }

        boolean isValid() {
            return validated;
        }
    }

}
