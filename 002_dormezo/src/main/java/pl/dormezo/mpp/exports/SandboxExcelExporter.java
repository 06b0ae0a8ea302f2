/*
 * Builds a workbook with three sheets from a profile's sandbox model and writes it to a byte
 * stream: types, attributes, and suggested values. export looks up the sandbox through the
 * service, sorts it, and stores both the service and the entity list in fields. The three write
 * methods then read those fields, so they depend on export having set them first. When no sandbox
 * exists, the workbook still gets the same three sheets with header rows only. The workbook, cell
 * and header helpers, and column-width setup come from the parent exporter.
 */
package pl.dormezo.mpp.exports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxAttribute;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxEntity;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxSuggestedValue;
import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;

public class SandboxExcelExporter extends AbstractExcelExporter {
    private static final Logger log = LoggerFactory.getLogger(SandboxExcelExporter.class);

    /**
     * Assigned only in export. writeSandboxSuggestedValue later uses it to turn stored suggested
     * values into DTOs.
     */
    private SandboxTypesDefinitionService service;
    /**
     * The sorted sandbox's entities, shared by all three write methods. It stays null when export
     * finds no sandbox, and in that case none of the write methods run.
     */
    private List<GmoSandboxEntity> entities;

    /**
     * Produces the whole workbook in a single call. It loads, sorts and caches the sandbox, fills
     * the types, attributes and suggested-values sheets in that order, and then writes the
     * workbook once to the stream.
     */
    public void export(ByteArrayOutputStream outputStream, String profileCode, SandboxTypesDefinitionService service) throws IOException {
        log.debug("enter export sandbox to excel, profile={}", profileCode);
        long t = System.currentTimeMillis();
        this.service = service;
        GmoSandbox sandbox = service.getSandbox(profileCode);
        // A missing sandbox is not an error. It only logs a warning and returns early with
        // header-only sheets, so callers still get a workbook.
        if (sandbox == null) {
            log.warn("exporting empty sandbox, profile={}", profileCode);
            createEmptyWorksheet(outputStream);
            return;
        }
        // Sorting runs before the entity list is taken, so every sheet uses the same order.
        sandbox.sort();
        this.entities = sandbox.getEntities();
        // Sheets are created in this order, and each write method creates its own sheet, so this
        // call order also sets the sheet order in the workbook.
        writeSandboxTypes();
        writeSandboxAttributes();
        writeSandboxSuggestedValue();

        workBook.write(outputStream);
        log.debug("leave export sandbox to excel, profile={}, time={}", profileCode, System.currentTimeMillis() - t);
    }

    /**
     * Creates the same three sheets that a populated export has, but with only their header rows,
     * so the file layout does not depend on whether a sandbox exists.
     */
    private void createEmptyWorksheet(ByteArrayOutputStream outputStream) throws IOException {
        createTypesSheet();
        createAttributesSheet();
        createSuggestedValuesSheet();
        workBook.write(outputStream);
    }

    /**
     * Writes one row per entity, starting at row 1 under the header. The root flag is shown as the
     * localized capital yes or no text.
     */
    private void writeSandboxTypes() {
        Sheet typesSheet = createTypesSheet();
        int rowIndex = 1;
        for (GmoSandboxEntity object : entities) {
            Row row = typesSheet.createRow(rowIndex++);
            createDataCell(0, object.getName(), row);
            createDataCell(1, object.getDesc(), row);
            createDataCell(2, object.isRoot() ?
                    message("common.capital.yes") :
                    message("common.capital.no"), row);
            createDataCell(3, object.getTableName(), row);
        }
    }


    /**
     * Creates the types sheet with a four-column header in row 0. The header order must stay in
     * step with the data columns written by writeSandboxTypes.
     */
    private Sheet createTypesSheet() {
        Sheet typesSheet = workBook.createSheet(message("sandbox.model.excel.typesSheet"));
        initColumnsWidth(4, typesSheet);
        Row header = typesSheet.createRow(0);
        createHeaderCell(0, message("sandbox.model.excel.typesSheet.headers.name"), header);
        createHeaderCell(1, message("sandbox.model.excel.typesSheet.headers.description"), header);
        createHeaderCell(2, message("sandbox.model.excel.typesSheet.headers.isContextModel"), header);
        createHeaderCell(3, message("sandbox.model.excel.typesSheet.headers.typeGmoTableName"), header);
        return typesSheet;
    }

    /**
     * Writes one row per attribute of every entity, with rowIndex running on across entities. For
     * example, an entity with 2 attributes followed by one with 3 fills rows 1 to 5. Each row
     * repeats its owning type's name in column 0.
     */
    private void writeSandboxAttributes() {
        Sheet attributesSheet = createAttributesSheet();
        int rowIndex = 1;
        for (GmoSandboxEntity type : entities) {
            for (GmoSandboxAttribute attribute : type.getAttributes()) {
                Row row = attributesSheet.createRow(rowIndex++);

                createDataCell(0, type.getName(), row);
                createDataCell(1, attribute.getName(), row);
                // The column whose header key is attributeType holds the origin label from
                // getDefinedBy. The attribute's own type goes into the next column.
                createDataCell(2, getDefinedBy(attribute), row);
                createDataCell(3, attribute.getType(), row);
                createDataCell(4, attribute.isCollection() ?
                        message("common.capital.yes") :
                        message("common.capital.no"), row);
                createDataCell(5, attribute.getDescription(), row);
                createDataCell(6, gmoPersistenceText(attribute), row);
                createDataCell(7, attribute.getColumnName(), row);
            }
        }
    }


    /**
     * Creates the attributes sheet with an eight-column header in row 0. Its order must match the
     * cells written in writeSandboxAttributes.
     */
    private Sheet createAttributesSheet() {
        Sheet attributesSheet = workBook.createSheet(message("sandbox.model.excel.attributesSheet"));
        initColumnsWidth(8, attributesSheet);
        Row header = attributesSheet.createRow(0);
        createHeaderCell(0, message("sandbox.model.excel.attributesSheet.headers.typeName"), header);
        createHeaderCell(1, message("sandbox.model.excel.attributesSheet.headers.attributeName"), header);
        createHeaderCell(2, message("sandbox.model.excel.attributesSheet.headers.attributeType"), header);
        createHeaderCell(3, message("sandbox.model.excel.attributesSheet.headers.attributeTypeName"), header);
        createHeaderCell(4, message("sandbox.model.excel.attributesSheet.headers.many"), header);
        createHeaderCell(5, message("sandbox.model.excel.attributesSheet.headers.description"), header);
        createHeaderCell(6, message("sandbox.model.excel.attributesSheet.headers.isGmoPersistent"), header);
        createHeaderCell(7, message("sandbox.model.excel.attributesSheet.headers.attributeGmoColName"), header);
        return attributesSheet;
    }

    /**
     * Uses the attribute's binding text when one is set. A null binding is exported as the name of
     * the NO constant.
     */
    private String gmoPersistenceText(GmoSandboxAttribute attr) {
        return attr.getGmoBinding() != null ? attr.getGmoBinding() : SandboxAttrGmoPersistence.NO.name();
    }

    /**
     * Simple-type attributes are labelled SMART_PARAM and all others SANDBOX.
     */
    private String getDefinedBy(GmoSandboxAttribute attribute) {
        return attribute.isSimpleType() ? "SMART_PARAM" : "SANDBOX";
    }


    /**
     * Only attributes with a suggested value contribute rows. Each one is converted to a DTO and
     * expanded into one row per provider-settings key, so rows continue numbering across all
     * attributes and entities.
     */
    private void writeSandboxSuggestedValue() {
        Sheet suggestedValuesSheet = createSuggestedValuesSheet();
        int rowIndex = 1;
        for (GmoSandboxEntity type : entities) {
            for (GmoSandboxAttribute attr : type.getAttributes()) {
                GmoSandboxSuggestedValue suggestedValue = attr.getSuggestedValue();
                if (suggestedValue == null) continue;
                // Relies on the service field stored by export. The DTO, not the raw suggested
                // value, supplies the provider name and settings written below.
                SuggestedValueConfigurationDto dto = service.toDto(attr.getId(), suggestedValue.getValueProviderName(), suggestedValue.getValueProviderSettings());
                // There is one row per provider-settings key, so an empty settings map adds no
                // row.
                for (String value : dto.getValueProviderSettings().keySet()) {
                    Row row = suggestedValuesSheet.createRow(rowIndex++);
                    createDataCell(0, type.getName(), row);
                    createDataCell(1, attr.getName(), row);
                    createDataCell(2, dto.getValueProviderName(), row);
                    createDataCell(3, value, row);
                    // The setting's value is looked up again by the current key, so column 3 holds
                    // the key and column 4 holds its value.
                    createDataCell(4, dto.getValueProviderSettings().get(value), row);
                }
            }
        }

    }

    /**
     * Creates the suggested-values sheet with a five-column header in row 0. The column order
     * matches writeSandboxSuggestedValue.
     */
    private Sheet createSuggestedValuesSheet() {
        Sheet suggestedValuesSheet = workBook.createSheet(message("sandbox.model.excel.suggestedValuesSheet"));
        initColumnsWidth(5, suggestedValuesSheet);
        Row header = suggestedValuesSheet.createRow(0);
        createHeaderCell(0, message("sandbox.model.excel.suggestedValuesSheet.headers.typeName"), header);
        createHeaderCell(1, message("sandbox.model.excel.suggestedValuesSheet.attributeName"), header);
        createHeaderCell(2, message("sandbox.model.excel.suggestedValuesSheet.parameterName"), header);
        createHeaderCell(3, message("sandbox.model.excel.suggestedValuesSheet.valueName"), header);
        createHeaderCell(4, message("sandbox.model.excel.suggestedValuesSheet.value"), header);
        return suggestedValuesSheet;
    }

}
