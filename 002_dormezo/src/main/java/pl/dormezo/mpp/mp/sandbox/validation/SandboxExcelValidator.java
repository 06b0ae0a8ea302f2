/*
 * Reads a three-sheet XLSX workbook that describes sandbox types, their attributes and suggested
 * values, and turns each sheet's data rows into type DTOs or into wrappers flagged correct or
 * incorrect with localized, HTML-escaped error messages. Sheet 0 yields the types and fills a set
 * of type names. Sheet 1 yields attributes, which are checked against those names, and fills a set
 * of "type-attribute" keys. Sheet 2 yields suggested-value groups, checked against both sets.
 * Because the sets live in fields filled by earlier reads, validateTypes must run before
 * validateAttributes, and both before validateSuggestedValue. validateContextModel separately
 * checks that at most one type is flagged as a context model.
 */
package pl.dormezo.mpp.mp.sandbox.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.service.converter.BooleanToYesNoStringConverter;
import pl.dormezo.mpp.utils.Messages;

public class SandboxExcelValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxExcelValidator.class);
    /**
     * Held for the validator's lifetime; each public call reads its sheet again from the start.
     */
    private XSSFWorkbook workbook;
    /**
     * A single DataFormatter renders every cell as its displayed text, so flags and numbers arrive
     * as strings; a missing cell is read as an empty string.
     */
    private DataFormatter cellFormater = new DataFormatter();

    /**
     * Names from column 0 of sheet 0, rebuilt on each readTypes call; it is null until then, and
     * both later readers look names up in it.
     */
    private Set<String> typesCodes;
    /**
     * Keys joining type and attribute name with a dash, for example "Car" and "color" give
     * "Car-color"; rebuilt by readAttributes and read by readSuggestedValue and getAttributeKeys.
     */
    private Set<String> attributeCodes;

    /**
     * Turns the formatted text of the flag columns (contextModel, multi) into a boolean.
     */
    private BooleanToYesNoStringConverter booleanConverter = new BooleanToYesNoStringConverter();

    public SandboxExcelValidator(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Returns one DTO per data row of sheet 0, in row order, and refills typesCodes as a side
     * effect.
     */
    public List<SandboxTypeDto> validateTypes() {
        return readTypes();
    }

    /**
     * Depends on typesCodes from validateTypes, and refills attributeCodes for the suggested-value
     * check.
     */
    public Set<ValidatedSandboxAttribute> validateAttributes() {
        return readAttributes();
    }

    /**
     * Depends on both typesCodes and attributeCodes, so the two other validate calls must come
     * first.
     */
    public Set<ValidatedSandboxSuggestedValue> validateSuggestedValue() {
        return readSuggestedValue();
    }

    /**
     * Returns false as soon as a second data row of sheet 0 has its column 2 flag set; zero or one
     * flagged row gives true. For flags no, yes, yes it stops at the third row. It reads no shared
     * state, so it may run at any time.
     */
    public boolean validateContextModel() {
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();
        // The sheet needs at least this header row: next() on an empty sheet throws
        // NoSuchElementException.
        rowIterator.next(); // skip header row

        boolean importHasContextModel = false;
        while( rowIterator.hasNext() ) {
            Row row = rowIterator.next();
            if (booleanConverter.toModel(cellFormater.formatCellValue(row.getCell(2)))) {
                // A flag was already seen on an earlier row, so this row would be a second context
                // model.
                if (importHasContextModel) {
                    return false;
                }

                importHasContextModel = true;
            }
        }
        return true;
    }

    // --------------------------------------------------------------------------
    // Reading / import
    // --------------------------------------------------------------------------

    /*
     * 1. typeName; description; contextModel; gmoTableName (optional)
     */
    private List<SandboxTypeDto> readTypes() {
        List<SandboxTypeDto> types = new ArrayList<>();
        // A fresh set per call keeps repeated calls from mixing in names from an earlier read; a
        // duplicated name gives two DTOs but one set entry.
        typesCodes = new HashSet<>();

        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();
        rowIterator.next(); // skip header row

        while( rowIterator.hasNext() ) {
            Row row = rowIterator.next();

            SandboxTypeDto type = new SandboxTypeDto();

            String name = cellFormater.formatCellValue(row.getCell(0));
            type.setName(name);
            type.setDescription(cellFormater.formatCellValue(row.getCell(1)));
            type.setContextModel(booleanConverter.toModel(cellFormater.formatCellValue(row.getCell(2))));
            // getLastCellNum is the last cell index plus one, so a value of 4 or more means column
            // index 3 lies within the row. Shorter rows, and an empty cell, leave gmoTableName unset.
            if (row.getLastCellNum() >= 4) {
                // trimToNull drops surrounding whitespace and turns a whitespace-only value into
                // null.
                type.setGmoTableName(StringUtils.trimToNull(cellFormater.formatCellValue(row.getCell(3))));
            }

            types.add(type);
            typesCodes.add(name);
        }

        return types;
    }

    /*
     * 2. typeName; attributeName; attributeType; attributeTypeName; multi; description; gmoPersistence, gmoColumn (optional)
     */
    private Set<ValidatedSandboxAttribute> readAttributes() {
        attributeCodes = new HashSet<>();
        // Attributes compare by type and attribute name only, and HashSet.add keeps the element
        // already present, so for a duplicated pair the first row wins.
        Set<ValidatedSandboxAttribute> result = new HashSet<>();
        XSSFSheet sheet = workbook.getSheetAt(1);
        Iterator<Row> rowIterator = sheet.iterator();
        rowIterator.next(); // skip header row
        // Counts data rows from 1 (the header is excluded) and is only used to point at the row in
        // error messages.
        int rowIndex = 1;

        while( rowIterator.hasNext() ) {
            Row row = rowIterator.next();

            String typeName = cellFormater.formatCellValue(row.getCell(0));
            String attributeName = cellFormater.formatCellValue(row.getCell(1));
            String attributeType = cellFormater.formatCellValue(row.getCell(2));
            String attributeTypeName = cellFormater.formatCellValue(row.getCell(3));
            boolean isMany = booleanConverter.toModel(cellFormater.formatCellValue(row.getCell(4)));
            String description = cellFormater.formatCellValue(row.getCell(5));

            ValidatedSandboxAttribute vsa = new ValidatedSandboxAttribute(typeName, attributeName, attributeType,
                    attributeTypeName, isMany, description);

            // Columns 6 and 7 are read only when the row reaches cell index 7; shorter rows leave
            // gmoPersistence and gmoColumn null.
            if (row.getLastCellNum() >= 8) {
                String gmoPersistence = cellFormater.formatCellValue(row.getCell(6));
                String gmoColumn = StringUtils.trimToNull(cellFormater.formatCellValue(row.getCell(7)));

                // A blank persistence cell defaults to NO.
                if (StringUtils.isBlank(gmoPersistence)) {
                    gmoPersistence = SandboxAttrGmoPersistence.NO.name();
                }

                // Upper-casing lets "no" match NO, and the stored value is the upper-cased form.
                gmoPersistence = gmoPersistence.toUpperCase();
                if (validPersistenceType(gmoPersistence)) {
                    vsa.setGmoPersistence(gmoPersistence);
                } else {
                    // An unknown value leaves gmoPersistence null and marks the row incorrect;
                    // gmoColumn below is still stored.
                    vsa.setCorrect(false);
                    vsa.setErrorDescription(Messages.message(
                            "sandbox.model.import.error.attributes.incorrectGmoPersistence",
                            rowIndex, StringEscapeUtils.escapeHtml4(gmoPersistence)));
                }
                vsa.setGmoColumn(gmoColumn);
            }

            // Each failing check sets correct to false and replaces the previous message, so when
            // several checks fail the description is the last one's.
            if (!typesCodes.contains(typeName)) {
                vsa.setCorrect(false);
                vsa.setErrorDescription(Messages.message(
                        "sandbox.model.import.error.attributes.incorrectTypeInRowNr0ContainingAttribute1",
                        rowIndex, StringEscapeUtils.escapeHtml4(vsa.toString())));
            }

            // Only attributes whose type is exactly "SANDBOX" (case-sensitive) must name a type
            // from sheet 0 in column 3; other attribute types are not checked here.
            if (attributeType.equals("SANDBOX") && !typesCodes.contains(attributeTypeName)) {
                vsa.setCorrect(false);
                vsa.setErrorDescription(Messages.message(
                        "sandbox.model.import.error.attributes.incorrectAttributeTypeInRowNr0ContainingAttribute1",
                        rowIndex, StringEscapeUtils.escapeHtml4(vsa.toString())));
            }

            // The key is recorded even for rows marked incorrect, so suggested values may still
            // refer to them.
            attributeCodes.add(typeName + "-" + attributeName);
            rowIndex++;

            result.add(vsa);
        }//while( rowIterator.hasNext() )

        return result;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a name that is not a constant; that is
     * logged with its stack trace and reported as false.
     */
    private boolean validPersistenceType(String gmoPersistence) {
        try {
            SandboxAttrGmoPersistence.valueOf(gmoPersistence.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            LOGGER.error("", e);
            return false;
        }
    }

    /*
     * 3. typeName; attributeName; parameterName; key; value
     */
    private Set<ValidatedSandboxSuggestedValue> readSuggestedValue() {
        Set<ValidatedSandboxSuggestedValue> result = new HashSet<>();
        XSSFSheet sheet = workbook.getSheetAt(2);
        Iterator<Row> rowIterator = sheet.iterator();
        rowIterator.next(); // skip header row

        int rowIndex = 1;
        // The previous-row names identify the open group; they start empty so the first data row
        // always opens a group.
        String previousType = "";
        String previousAttribute = "";
        String previousParameter = "";
        // Collects key to value pairs for the open group.
        Map<String, String> values = new HashMap<>();
        // Error flags and messages for the open group, computed once on the group's first row and
        // reset when a new group starts.
        boolean typeError = false;
        String typeErrorDesc = null;
        boolean attributeError = false;
        String attributeErrorDesc = null;

        while( rowIterator.hasNext() ) {
            Row row = rowIterator.next();

            String typeName = cellFormater.formatCellValue(row.getCell(0));
            String attributeName = cellFormater.formatCellValue(row.getCell(1));
            String parameterName = cellFormater.formatCellValue(row.getCell(2));

            // Consecutive rows sharing type, attribute and parameter form one group. Rows
            // (A,x,p,k1,v1), (A,x,p,k2,v2), (A,y,p,k3,v3) give A/x/p with {k1=v1, k2=v2} and A/y/p
            // with {k3=v3}.
            if (!typeName.equals(previousType) || !attributeName.equals(previousAttribute) || !parameterName.equals(previousParameter)) {
                // Closes the finished group before the new one starts; skipped on the first data
                // row.
                if (wasAtLeastOneRowProcessed(previousType)) {
                    ValidatedSandboxSuggestedValue vsv = new ValidatedSandboxSuggestedValue(previousType, previousAttribute, previousParameter, values);
                    if (typeError) {
                        vsv.setCorrect(false);
                        vsv.setErrorDescription(typeErrorDesc);
                    }
                    if (attributeError) {
                        vsv.setCorrect(false);
                        // When both checks failed, the attribute message replaces the type
                        // message.
                        vsv.setErrorDescription(attributeErrorDesc);
                    }
                    // Groups compare by their three names, so a later non-adjacent block with the
                    // same names is not added; the set keeps the first.
                    result.add(vsv);
                }

                previousType = typeName;
                previousAttribute = attributeName;
                previousParameter = parameterName;
                typeError = false;
                attributeError = false;
                // A new map is needed because each group object keeps the map it was given.
                values = new HashMap<>();

                // rowIndex here is the group's first row, so messages point at where the group
                // begins.
                if (!typesCodes.contains(typeName)) {
                    typeError = true;
                    typeErrorDesc = Messages.message(
                            "sandbox.model.import.error.suggestedValues.incorrectTypeInRowNr0ContainingAttribute1",
                            rowIndex, StringEscapeUtils.escapeHtml4(typeName));
                }

                // Built the same way as the keys in readAttributes so the lookup matches.
                if (!attributeCodes.contains(typeName + "-" + attributeName)) {
                    attributeError = true;
                    attributeErrorDesc = Messages.message(
                            "sandbox.model.import.error.suggestedValues.incorrectAttributeInRow0",
                            rowIndex, StringEscapeUtils.escapeHtml4(attributeName));
                }
            }

            // Column 3 is the key and column 4 the value; a repeated key within one group
            // overwrites the earlier value.
            values.put(cellFormater.formatCellValue(row.getCell(3)), cellFormater.formatCellValue(row.getCell(4)));

            rowIndex++;
        }//while( rowIterator.hasNext() )

        // The last group has no following row to trigger its flush, so it is closed here; a sheet
        // with only a header gives an empty set.
        if (wasAtLeastOneRowProcessed(previousType)) {
            ValidatedSandboxSuggestedValue vsv = new ValidatedSandboxSuggestedValue(previousType, previousAttribute, previousParameter, values);
            if (typeError) {
                vsv.setCorrect(false);
                vsv.setErrorDescription(typeErrorDesc);
            }
            if (attributeError) {
                vsv.setCorrect(false);
                vsv.setErrorDescription(attributeErrorDesc);
            }
            result.add(vsv);
        }

        return result;
    }

    /**
     * True once the group tracking has taken a name from a data row.
     */
    private boolean wasAtLeastOneRowProcessed(Object previousType) {
        return !"".equals(previousType);
    }

    // --------------------------------------------------------------------------
    // Nested classes
    // --------------------------------------------------------------------------

    public static class ValidatedSandboxAttribute {
        private String typeName;
        private String attributeName;
        private String attributeType;
        private String attributeTypeName;
        private boolean multi;
        /**
         * Null unless the optional columns were present and held a valid persistence name.
         */
        private String gmoPersistence;
        private String gmoColumn;
        private String description;

        /**
         * Starts true in the constructor and is only set to false by the reader; errorDescription
         * stays empty for correct rows.
         */
        private boolean correct;
        private String errorDescription = "";

        /**
         * Package-private, so instances are created by the reader in this package.
         */
        ValidatedSandboxAttribute(String typeName, String attributeName,
                String attributeType, String attributeTypeName,
                boolean multi, String description) {
            this.typeName = typeName;
            this.attributeName = attributeName;
            this.attributeType = attributeType;
            this.attributeTypeName = attributeTypeName;
            this.multi = multi;
            this.description = description;
            this.correct = true;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getAttributeType() {
            return attributeType;
        }

        public void setAttributeType(String attributeType) {
            this.attributeType = attributeType;
        }

        public String getAttributeTypeName() {
            return attributeTypeName;
        }

        public void setAttributeTypeName(String attributeTypeName) {
            this.attributeTypeName = attributeTypeName;
        }

        public boolean isMulti() {
            return multi;
        }

        public void setMulti(boolean multi) {
            this.multi = multi;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }


        public void setGmoPersistence(String gmoPersistence) {
            this.gmoPersistence = gmoPersistence;
        }

        public String getGmoPersistence() {
            return gmoPersistence;
        }

        public String getGmoColumn() {
            return gmoColumn;
        }

        public void setGmoColumn(String gmoColumn) {
            this.gmoColumn = gmoColumn;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
            result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ValidatedSandboxAttribute other = (ValidatedSandboxAttribute) obj;
            if (attributeName == null) {
                if (other.attributeName != null) {
                    return false;
                }
            } else if (!attributeName.equals(other.attributeName)) {
                return false;
            }
            if (typeName == null) {
                if (other.typeName != null) {
                    return false;
                }
            } else if (!typeName.equals(other.typeName)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "[" +
                    "typeCode='" + typeName + '\'' +
                    ", attributeCode='" + attributeName + '\'' +
                    ']';
        }

    }

    /**
     * One group of consecutive suggested-value rows sharing type, attribute and parameter name,
     * with its validation state.
     */
    public static class ValidatedSandboxSuggestedValue {
        private String typeName;
        private String attributeName;
        private String parameterName;
        /**
         * Holds the map passed to the constructor or setter itself, so later changes to that map
         * show through getValues.
         */
        private Map<String, String> values;

        private boolean correct;
        private String errorDescription = "";

        ValidatedSandboxSuggestedValue(String typeName, String attributeName, String parameterName, Map<String, String> values) {
            this.typeName = typeName;
            this.attributeName = attributeName;
            this.parameterName = parameterName;
            this.values = values;
            this.correct = true;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getParameterName() {
            return parameterName;
        }

        public void setParameterName(String parameterName) {
            this.parameterName = parameterName;
        }

        public Map<String, String> getValues() {
            return values;
        }

        public void setValues(Map<String, String> values) {
            this.values = values;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
            result = prime * result + ((parameterName == null) ? 0 : parameterName.hashCode());
            result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ValidatedSandboxSuggestedValue other = (ValidatedSandboxSuggestedValue) obj;
            if (attributeName == null) {
                if (other.attributeName != null) {
                    return false;
                }
            } else if (!attributeName.equals(other.attributeName)) {
                return false;
            }
            if (parameterName == null) {
                if (other.parameterName != null) {
                    return false;
                }
            } else if (!parameterName.equals(other.parameterName)) {
                return false;
            }
            if (typeName == null) {
                if (other.typeName != null) {
                    return false;
                }
            } else if (!typeName.equals(other.typeName)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "[" +
                    "typeCode='" + typeName + '\'' +
                    ", attributeCode='" + attributeName + '\'' +
                    ", parameterCode='" + parameterName + '\'' +
                    ']';
        }

    }

    /**
     * Null until validateAttributes has run at least once.
     */
    public Set<String> getAttributeKeys() {
        return attributeCodes;
    }

}
