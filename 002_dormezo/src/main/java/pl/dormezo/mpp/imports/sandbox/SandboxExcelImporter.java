/*
 * Imports sandbox type definitions, attributes and suggested-value settings from an .xlsx held in
 * memory and writes them through SandboxTypesDefinitionService. Calls depend on order.
 * validatedata parses the workbook and fills importTypes, importAttributes, attributeKeys and
 * importSuggestedValues, which getAllErrors and isSandboxExcelEmpty then read. saveData writes
 * types, then attributes, then suggested values, because each step looks up ids that the previous
 * step recorded in typesIds and attributesIds. Existing attributes missing from the import are
 * deleted, and so are missing types when removeOldTypes is set.
 */
package pl.dormezo.mpp.imports.sandbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.sandbox.validation.SandboxExcelValidator;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.Messages;

public class SandboxExcelImporter {

    private static final Logger log = LoggerFactory.getLogger(SandboxExcelImporter.class);

    /**
     * Never assigned in this class, so it must be set before validatedata's results are saved.
     */
    protected SandboxTypesDefinitionService service;
    protected ProgressListener progressListener;
    protected IntegerProgressListener detailProgressListener;

    protected XSSFWorkbook workbook;

    protected List<SandboxTypeDto> importTypes;
    protected Set<SandboxExcelValidator.ValidatedSandboxAttribute> importAttributes;
    /**
     * Looked up with keys built as typeName + '-' + attributeName, so entries are expected in that
     * form.
     */
    protected Set<String> attributeKeys;
    protected Set<SandboxExcelValidator.ValidatedSandboxSuggestedValue> importSuggestedValues;

    /**
     * Maps each imported type name to its database id. saveTypes fills it, and attributes use it
     * to resolve both their containing type and sandbox-typed references.
     */
    protected Map<String, Integer> typesIds;
    /**
     * Maps "typeName-attributeName" to an attribute id. saveAttributes fills it and
     * saveSuggestedValues reads it.
     */
    protected Map<String, Integer> attributesIds;

    /**
     * A snapshot of the types and attributes in the database, taken before anything is written.
     */
    protected Map<SandboxTypeDto, List<SandboxAttributeDto>> existingSandboxMap;


    /**
     * When true, saveTypes deletes existing types that the import does not contain.
     */
    protected boolean removeOldTypes;

    protected void validatedata(ByteArrayOutputStream baos) throws IOException {
        // The import refuses to run without a current profile code.
        String profile = LoginHelper.getCurrentProfileCode();
        if (profile == null) {
            throw new MpException(Messages.message("sandbox.model.import.error.noProfile"));
        }
        workbook = new XSSFWorkbook(new ByteArrayInputStream(baos.toByteArray()));
        SandboxExcelValidator importer = new SandboxExcelValidator(workbook);
        // A failed context-model check throws before any types, attributes or suggested values are
        // validated.
        if (!importer.validateContextModel()) {
            throw new IOException("Import file has more than 1 ContextModel");
        }
        importTypes = importer.validateTypes();
        importAttributes = importer.validateAttributes();
        attributeKeys = importer.getAttributeKeys();
        importSuggestedValues = importer.validateSuggestedValue();

    }

    /**
     * Collects error descriptions only from attributes and suggested values; types add none here.
     */
    protected List<String> getAllErrors() {
        List<String> errors = new ArrayList<>();
        for (SandboxExcelValidator.ValidatedSandboxAttribute vsa : importAttributes) {
            if (!vsa.isCorrect()) {
                errors.add(vsa.getErrorDescription());
            }
        }
        for (SandboxExcelValidator.ValidatedSandboxSuggestedValue vsv : importSuggestedValues) {
            if (!vsv.isCorrect()) {
                errors.add(vsv.getErrorDescription());
            }
        }
        return errors;
    }

    protected void saveData() {
        // Each of the three phases reports with the same total of 3.
        int howMany = 3;
        // The snapshot must be taken before saveTypes, because its key set decides which types to
        // delete.
        prepareSandBoxMap();
        updateProgressListener("Typy", howMany);
        saveTypes();
        updateProgressListener("Atrybuty", howMany);
        saveAttributes();
        updateProgressListener("Sugerowane wartości", howMany);
        saveSuggestedValues();
    }

    private void prepareSandBoxMap() {
        //init map of existing sandbox types and attributes in db
        List<SandboxTypeDto> existingTypes = service.getAllTypes();
        existingSandboxMap = new HashMap<>();
        for (SandboxTypeDto existingType : existingTypes) {
            List<SandboxAttributeDto> existingAttr = service.getAllAttributes(existingType.getId());
            existingSandboxMap.put(existingType, existingAttr);
        }
    }

    private void updateProgressListener(String message, int howMany) {
        if (progressListener != null) {
            progressListener.nextFile(message, howMany);
        }
    }

    private void saveTypes() {
        typesIds = new HashMap<>();
        int stepNo = 1;
        if (removeOldTypes) {
            //delete types that are missing from import data
            List<SandboxTypeDto> deleteTypes = new ArrayList<>(existingSandboxMap.keySet());
            // removeAll relies on SandboxTypeDto equality, so any existing type that compares
            // equal to an imported one is kept.
            deleteTypes.removeAll(importTypes);
            for (SandboxTypeDto delType : deleteTypes) {
                service.deleteTypeAndItsAttributes(delType.getId());
                log.debug("type {} is going to be deleted", delType);
                existingSandboxMap.remove(delType);
            }
        }
        for (SandboxTypeDto type : importTypes) {
            updateDetailProgress(stepNo++, importTypes.size());
            // Matching is by name. A new type gets the id returned by defineType under the current
            // profile, while an existing type keeps its id and is updated with changeType.
            SandboxTypeDto exiting = service.getTypeByName(type.getName());
            if (exiting == null) {
                typesIds.put(type.getName(), service.defineType(service.getCurrentProfile(), type));
            } else {
                type.setId(exiting.getId());
                service.changeType(type);
                typesIds.put(type.getName(), exiting.getId());
            }
        }
    }

    private void updateDetailProgress(int current, int overall) {
        if (detailProgressListener != null) {
            detailProgressListener.nextStep(current, overall);
        }
    }

    private void saveAttributes() {
        attributesIds = new HashMap<>();
        int stepNo = 1;
        // Records the type names already cleaned, so stale attributes of a type are removed once,
        // on that type's first attribute.
        Set<String> typeForWhichDeleteRun = new HashSet<>();
        for (SandboxExcelValidator.ValidatedSandboxAttribute vsa : importAttributes) {
            updateDetailProgress(stepNo++, importAttributes.size());
            // Cleanup runs before the isCorrect check, so a type's unlisted attributes are removed
            // even when all of its imported attributes are invalid.
            deleteExistingNotIncludedInImport(typeForWhichDeleteRun, vsa);
            if (!vsa.isCorrect()) {
                continue;
            }
            // The attribute's type name must be among the types saved in saveTypes for this lookup
            // to yield an id.
            int typeId = typesIds.get(vsa.getTypeName());
            SandboxAttributeDto attribute = service.getAttributeByTypeIdAndName(typeId, vsa.getAttributeName());
            if (attribute == null) {
                attribute = new SandboxAttributeDto();
                attribute.setName(vsa.getAttributeName());
                attribute.setContainingTypeId(typeId);
            }
            attribute.setMultivalue(vsa.isMulti());
            attribute.setDescription(vsa.getDescription());
            SandboxDataTypeDto typeDto;
            // A SANDBOX attribute points to another imported type and takes that type's id from
            // typesIds; every other type is stored as SMART_PARAM with no id.
            if ("SANDBOX".equals(vsa.getAttributeType())) {
                typeDto = new SandboxDataTypeDto("SANDBOX", vsa.getAttributeTypeName(), typesIds.get(vsa.getAttributeTypeName()));
            } else {
                typeDto = new SandboxDataTypeDto("SMART_PARAM", vsa.getAttributeTypeName(), null);
            }
            attribute.setDataType(typeDto);
            attribute.setGmoColumnName(vsa.getGmoColumn());
            // The persistence text must equal a SandboxAttrGmoPersistence constant name for
            // Enum.valueOf to accept it, and null stays null.
            attribute.setGmoPersistence(vsa.getGmoPersistence() != null ? SandboxAttrGmoPersistence.valueOf(vsa.getGmoPersistence()) : null);
            String mapKey = vsa.getTypeName() + '-' + vsa.getAttributeName();
            // A null id means no attribute was found above, so defineAttribute creates it and
            // supplies the id. For type "Car" and attribute "color" the key is "Car-color".
            if (attribute.getId() == null) {
                attributesIds.put(mapKey, service.defineAttribute(attribute));
            } else {
                attributesIds.put(mapKey, attribute.getId());
                service.changeAttribute(attribute);
            }
        }
    }

    private void deleteExistingNotIncludedInImport(Set<String> typeForWhichDeleteRun, SandboxExcelValidator.ValidatedSandboxAttribute vsa) {
        if (!typeForWhichDeleteRun.contains(vsa.getTypeName())) {
            //delete attributes that are missing from import data
            List<SandboxAttributeDto> attributes = service.getAllAttributes(typesIds.get(vsa.getTypeName()));
            for (SandboxAttributeDto attr : attributes) {
                if (!attributeKeys.contains(vsa.getTypeName() + '-' + attr.getName())) {
                    service.deleteAttribute(attr.getId());
                }
            }
            typeForWhichDeleteRun.add(vsa.getTypeName());
        }
    }

    private void saveSuggestedValues() {
        int stepNo = 1;
        // Each correct suggested value overwrites the attribute's configuration with the provider
        // name and settings, or creates one when none exists.
        for (SandboxExcelValidator.ValidatedSandboxSuggestedValue value : importSuggestedValues) {
            updateDetailProgress(stepNo++, importSuggestedValues.size());
            if (!value.isCorrect()) {
                continue;
            }
            // Only attributes saved during this run have an entry in attributesIds.
            int attributeId = attributesIds.get(value.getTypeName() + '-' + value.getAttributeName());
            SuggestedValueConfigurationDto existing = service.getAttributeSuggestedValueConfigurationById(attributeId);
            if (existing == null) {
                existing = new SuggestedValueConfigurationDto();
            }
            existing.setAttributeId(attributeId);
            existing.setValueProviderName(value.getParameterName());
            existing.setValueProviderSettings(value.getValues());
            service.changeAttributeSuggestedValuesConfiguration(existing);
        }
    }

    protected boolean isSandboxExcelEmpty() {
        // True only when all three collections are empty, so validatedata must have run first.
        return importTypes.isEmpty() && importAttributes.isEmpty() && importSuggestedValues.isEmpty();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setDetailProgressListener(IntegerProgressListener detailProgressListener) {
        this.detailProgressListener = detailProgressListener;
    }
}
